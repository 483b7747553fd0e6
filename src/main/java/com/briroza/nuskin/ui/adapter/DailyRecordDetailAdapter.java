/*
 * Adapter for a single daily record's detail list: row 0 shows the record itself (images, author,
 * text and the praise list), and each later row shows one comment. All rows come from a
 * DailyRecordDetailMaker, and the list stays empty until setDailyRecordDetailMaker supplies one,
 * which also sets the comment data. Because of the header row, comment positions are shifted by
 * one in bindBody. getParam builds the paging body for loading comments, and removeComment drops a
 * single comment from the list.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.briroza.nuskin.model.DailyRecord;
import com.briroza.nuskin.model.DailyRecordDetailMaker;
import com.briroza.nuskin.ui.activity.CateListDailyRecordActivity;
import com.briroza.nuskin.ui.activity.FriendCircleHomeActivity;
import com.briroza.nuskin.ui.widget.ApproveListView;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyRecordDetailAdapter extends ListAdapter<Comment, DailyRecordDetailAdapter.ViewHolder> {

    private DailyRecordDetailMaker mDailyRecordDetailMaker;
    private boolean isMyDailyRecord;
    private boolean isClickable;

    public DailyRecordDetailAdapter(Context context) {
        super(context);
        resetPagerNumber();
    }

    @Override
    public int getCount() {
        // With no maker the list has no rows at all, not even the header; otherwise it has one
        // header plus one row per comment.
        return mDailyRecordDetailMaker == null ? 0 : super.getCount() + 1;
    }

    public void isMyDailyRecord(boolean isMyDailyRecord) {
        this.isMyDailyRecord = isMyDailyRecord;
    }

    /**
     * Read only when a header holder is created, so it has to be set before the header row is
     * first built.
     */
    public void isHeaderClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

    @Override
    public String getParam() {
        JSONObject param = new JSONObject();
        try {
            // The param key is sent as the journal id, together with the current comment page.
            param.put("journalId", getParamKey());
            param.put("pageNo", getPagerNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    public DailyRecord getDailyRecord() {
        // Reads the maker directly, so it needs setDailyRecordDetailMaker to have been called
        // first.
        return mDailyRecordDetailMaker.jornal;
    }

    @Override
    public void resetPagerNumber() {
        mPagerNumber = 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(int positions, int viewType) {
        View view = viewType == 0 ? mLayoutInflater.inflate(R.layout.item_comment_header, null)
                : mLayoutInflater.inflate(R.layout.item_comment, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int positions, int viewType) {
        if (viewType == 0) {
            bindHeader(holder);
        } else {
            bindBody(holder, positions);
        }
    }

    public void setDailyRecordDetailMaker(DailyRecordDetailMaker makers) {
        mDailyRecordDetailMaker = makers;
        // Comments replace the adapter data, and the header row is drawn from the same maker.
        setData(mDailyRecordDetailMaker.comments.list);
        notifyDataSetChanged();
    }

    private void bindHeader(ViewHolder holder) {
        DailyRecord jornal = mDailyRecordDetailMaker.jornal;
        // The detail header shows the large images in its grid, not the medium ones used in the
        // feed.
        holder.adapter.setData(jornal.largeImgs);
        GlideUtils.loadHeader(mContext, jornal.headPic, holder.header);
        // The tag is the source of the record that onClick reads.
        holder.header.setTag(jornal);
        holder.name.setText(jornal.username);
        holder.date.setText(jornal.getFormatDate());
        holder.content.setText(jornal.content);
        // The praise list is hidden when the total is zero or negative and otherwise gets both the
        // users and the total count.
        if (mDailyRecordDetailMaker.praiseTotal <= 0) {
            holder.favList.setVisibility(View.GONE);
        } else {
            holder.favList.setVisibility(View.VISIBLE);
            holder.favList.setData(mDailyRecordDetailMaker.praiseUsers, mDailyRecordDetailMaker.praiseTotal);
        }
    }

    private void bindBody(ViewHolder holder, int positions) {
        // Comment rows start at position 1, so position 1 binds comment 0.
        Comment comment = getItem(positions - 1);
        if (positions == 1) {
            // The tip icon appears only on the first comment; INVISIBLE keeps its space on the
            // other rows so that they stay aligned.
            holder.tip.setVisibility(View.VISIBLE);
        } else {
            holder.tip.setVisibility(View.INVISIBLE);
        }
        GlideUtils.loadHeader(mContext, comment.userHeadImg, holder.header);
        holder.name.setText(comment.username);
        holder.date.setText(comment.getFormatDate());
        // A comment with no target user is shown as plain text; otherwise it is shown as a reply
        // with the target name highlighted.
        if (TextUtils.isEmpty(comment.toUsername)) {
            holder.content.setText(comment.content);
        } else {
            holder.content.setText(formatContent(comment.toUsername, comment.content));
        }
    }

    // Highlights the replied user's name in the reply text
    private SpannableString formatContent(String toUser, String content) {
        String reply = mContext.getResources().getString(R.string.reply_comment, toUser);
        // The span covers the first occurrence of the name in the formatted reply prefix, and the
        // comment text is appended after a space so the offsets stay valid.
        int start = reply.indexOf(toUser);
        int end = start + toUser.length();
        String org = Utils.plusString(new String[]{reply, " ", content});
        return TextViewUtils.getForegroundColorSpan(mContext, org, start, end, R.color.grey_deep_6);
    }

    public void removeComment(Comment comment) {
        // Null is ignored, so no redraw happens.
        if (comment != null) {
            mData.remove(comment);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    public class ViewHolder extends Holder implements View.OnClickListener {
        public ApproveListView favList;
        public ImageView header;
        public TextView name;
        public GridView photos;
        public PhotoAdapter adapter;
        public TextView date;
        public TextView content;
        public ImageView tip;

        public ViewHolder(View view, int viewType) {
            super(view, viewType);
            if (viewType == 0) {
                createHeader(view);
            } else {
                createBody(view);
            }
        }

        private void createHeader(View view) {
            final int screenWidth = Utils.getScreenSize(mContext)[0];
            final int spacing = mContext.getResources().getDimensionPixelOffset(R.dimen.daily_record_spacing);
            final int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.daily_record_padding);
            header = (ImageView) view.findViewById(R.id.header);
            // The clickable flag is fixed per holder at creation time, so a later call to
            // isHeaderClickable has no effect on a header that already exists.
            if (isClickable) {
                header.setOnClickListener(this);
            } else {
                header.setOnClickListener(null);
            }
            name = (TextView) view.findViewById(R.id.name);
            date = (TextView) view.findViewById(R.id.date);
            content = (TextView) view.findViewById(R.id.content);
            photos = (GridView) view.findViewById(R.id.photos);
            adapter = new PhotoAdapter(photos, mContext, screenWidth, spacing, padding, 3);
            // The fav_list view is the praise list that bindHeader shows or hides.
            favList = (ApproveListView) view.findViewById(R.id.fav_list);
        }

        private void createBody(View view) {
            tip = (ImageView) view.findViewById(R.id.tip);
            header = (ImageView) view.findViewById(R.id.header);
            name = (TextView) view.findViewById(R.id.name);
            date = (TextView) view.findViewById(R.id.date);
            content = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public void onClick(View v) {
            DailyRecord dailyRecord = (DailyRecord) v.getTag();
            // The target screen depends on the isMyDailyRecord flag, not on comparing user ids;
            // both screens receive the same extras.
            if (isMyDailyRecord) {
                Intent intentMy = new Intent(mContext, CateListDailyRecordActivity.class);
                intentMy.putExtra("headPic", dailyRecord.headPic);
                intentMy.putExtra("userName", dailyRecord.username);
                intentMy.putExtra("sex", dailyRecord.getSexForInt());
                intentMy.putExtra("friendUserId", dailyRecord.userId);
                mContext.startActivity(intentMy);
            } else {
                Intent intentOther = new Intent(mContext, FriendCircleHomeActivity.class);
                intentOther.putExtra("headPic", dailyRecord.headPic);
                intentOther.putExtra("userName", dailyRecord.username);
                intentOther.putExtra("sex", dailyRecord.getSexForInt());
                intentOther.putExtra("friendUserId", dailyRecord.userId);
                mContext.startActivity(intentOther);
            }
        }
    }
}
