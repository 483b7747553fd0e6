package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.utils.TimeUtil;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.MessageList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One kind of message of the message centre, page by page. Unread messages carry a dot.
 */
public class MessageListAdapter extends ListAdapter<MessageList, MessageListAdapter.ViewHolder> {

    private static final String UNREAD = "0";
    private static final int PAGE_SIZE = 10;

    private String mType;
    private String mIsQuestion;

    /**
     * @param type       message type the list asks the server for
     * @param isQuestion "1" or "0", whether the messages are questionnaire messages
     */
    public MessageListAdapter(Context context, String type, String isQuestion) {
        super(context);
        mType = type;
        mIsQuestion = isQuestion;
    }

    /**
     * Request body of the current page (0-based).
     */
    @Override
    public String getParam() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("pageNo", getPagerNumber());
            jo.put("pageSize", PAGE_SIZE);
            jo.put("type", mType);
            jo.put("isQuestion", mIsQuestion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_message_list, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        MessageList message = getItem(position);
        holder.dot.setVisibility(UNREAD.equals(message.getIsRead()) ? View.VISIBLE : View.INVISIBLE);
        holder.content.setText(message.getContent());
        holder.date.setText(TimeUtil.format(message.getCreateDate(), mContext.getString(R.string.date_format)));
    }

    public class ViewHolder extends ListAdapter.Holder {
        View dot;
        TextView content;
        TextView date;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            dot = itemView.findViewById(R.id.message_list_dot);
            content = (TextView) itemView.findViewById(R.id.message_list_content);
            date = (TextView) itemView.findViewById(R.id.message_list_date);
        }
    }
}
