/*
 * Adapter for a paged list of comments on one news item. getParam builds the JSON request body
 * from the param key and the current page number. Each row shows the commenter's avatar, name,
 * date and text. A reply to another user gets a prefix from a string resource, with the addressed
 * name coloured. Paging starts at page 1, both at construction and on every reset.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.TextViewUtils;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Comment;
import com.briroza.nuskin.ui.widget.ApproveListView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvisoryRecordDetailAdapter extends ListAdapter<Comment, AdvisoryRecordDetailAdapter.ViewHolder> {


    public AdvisoryRecordDetailAdapter(Context context) {
        super(context);
        resetPagerNumber();
    }

    @Override
    public String getParam() {
        JSONObject jsonObject = new JSONObject();
        try {
            // On page 2 this gives an object with newsId set to the param key and pageNo 2. A
            // JSONException is only printed, and whatever was put so far is returned.
            jsonObject.put("newsId", getParamKey());
            jsonObject.put("pageNo", getPagerNumber());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void resetPagerNumber() {
        mPagerNumber = 1;
    }


    @Override
    public ViewHolder onCreateViewHolder(int position, int type) {
        View itemView = mLayoutInflater.inflate(R.layout.item_advisory_comment, null);
        return new ViewHolder(itemView, type);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position, int type) {
        bindBody(viewHolder, position);
    }

    /**
     * Replaces the whole data set with the given list and redraws the rows.
     */
    public void setComment(List commentMaker) {
        setData(commentMaker);
        notifyDataSetChanged();
    }

    private void bindBody(ViewHolder viewHolder, int positon) {
        final Comment comment = getItem(positon);
        GlideUtils.loadHeader(mContext, comment.userHeadImg, viewHolder.header);
        viewHolder.name.setText(comment.username);
        viewHolder.date.setText(comment.getFormatDate());
        // A comment without a reply target shows plain text. Otherwise the reply prefix with the
        // highlighted name is placed before the text.
        if(TextUtils.isEmpty(comment.toUsername)) {
            viewHolder.content.setText(comment.content);
        } else {
            viewHolder.content.setText(formatContent(comment.toUsername, comment.content));
        }
    }

    private SpannableString formatContent(String name, String content) {
        String format = mContext.getResources().getString(R.string.reply_comment, name);
        // The name is searched for in the formatted prefix because its position depends on the
        // reply_comment template. The span indices stay valid in the joined text, since the space
        // and the content are appended after the prefix.
        int start = format.indexOf(name);
        int end = start + name.length();
        String total = Utils.plusString(new String[]{format, " ", content});
        return TextViewUtils.getForegroundColorSpan(mContext, total, start, end, R.color.grey_deep_6);
    }

    public class ViewHolder extends ListAdapter.Holder {
        public GridView photos;
        public ImageView header;
        public TextView name;
        public TextView content;
        public TextView date;
        public PhotoAdapter adapter;
        public ApproveListView favList;

        public ViewHolder(View itemView, int type) {
            super(itemView, type);
            createBody(itemView);
        }

        private void createBody(View item) {
            header = (ImageView) item.findViewById(R.id.header);
            name = (TextView) item.findViewById(R.id.name);
            date = (TextView) item.findViewById(R.id.date);
            content = (TextView) item.findViewById(R.id.content);
        }
    }

    /**
     * Removal matches by the comment's equals method. A null argument is ignored and leaves the
     * list and the view unchanged.
     */
    public void removeComment(Comment comment) {
        if(comment != null) {
            mData.remove(comment);
            notifyDataSetChanged();
        }
    }
}
