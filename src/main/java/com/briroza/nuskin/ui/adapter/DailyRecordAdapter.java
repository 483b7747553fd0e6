/*
 * Adapter for a paged feed of daily records, with an optional first row that shows the
 * unread-message count and an avatar when that count is positive. Every position is shifted
 * through mDailyRecordCount: getCount, getItemViewType and bindBody all add or subtract the header
 * row, so they must agree whenever the count changes. Each body row chooses between advisory and
 * ordinary-record binding from the record's flag, and the same flag later routes praise clicks to
 * the matching endpoints. A praise request disables the fav button until its callback, updates the
 * record and, on error code 2, shows a dialog that can drop the record from the list. getParam and
 * getRefreshParam build the JSON request bodies from the page number, the key and the group id.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.DailyRecord;
import com.briroza.nuskin.model.DailyRecordCount;
import com.briroza.nuskin.ui.activity.CateListDailyRecordActivity;
import com.briroza.nuskin.ui.activity.DailyRecordDetailActivity;
import com.briroza.nuskin.ui.activity.FriendCircleHomeActivity;
import com.briroza.nuskin.ui.activity.ShowPhotoActivity;
import com.briroza.nuskin.ui.activity.UnreadDailyRecordMessageActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyRecordAdapter extends ListAdapter<DailyRecord, DailyRecordAdapter.ViewHolder> {
    /**
     * Optional group id sent with each page request; if it is null, org.json's put removes the
     * "groupId" name, so the key is left out of the body.
     */
    private String mGroupId;
    /**
     * Never null after construction or setMessageCount, so getCount, getItemViewType and bindBody
     * can call getCount() on it without a check.
     */
    private DailyRecordCount mDailyRecordCount;
    /**
     * Compared with each record's userId to decide which activity an avatar click opens.
     */
    private String mCurrentUserId;

    public DailyRecordAdapter(Context context) {
        super(context);
        // Paging starts at page 1 for this adapter.
        resetPagerNumber();
        mDailyRecordCount = new DailyRecordCount();
    }

    public void setUserId(String userId) {
        mCurrentUserId = userId;
    }

    @Override
    public ViewHolder onCreateViewHolder(int positions, int viewType) {
        // View type 0 gets the header layout and any other type gets the record item layout; both
        // are inflated without a parent.
        View view = viewType == 0 ? mLayoutInflater.inflate(R.layout.item_daily_record_header, null)
                : mLayoutInflater.inflate(R.layout.item_daily_record, null);
        // The holder looks up only the views of its own layout, so fields of the other row type
        // stay null.
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int positions, int viewType) {
        if (viewType == 0) {
            bindHeader(holder, positions);
        } else {
            bindBody(holder, positions);
        }
    }

    private void bindHeader(ViewHolder holder, int positions) {
        final String text = mContext.getString(R.string.unread_count_new_message, mDailyRecordCount.getCount());
        holder.content.setText(text);
        GlideUtils.loadHeader(mContext, mDailyRecordCount.imgUrl, holder.header);
    }

    private void bindBody(ViewHolder holder, int positions) {
        // When the header row is shown, list position 1 is data index 0; e.g. with 3 unread
        // messages, position 4 binds getItem(3).
        final int index = mDailyRecordCount.getCount() > 0 ? positions - 1 : positions;
        final DailyRecord record = getItem(index);
        // The grid shows medium images, while the large URLs are handed over separately so a
        // tapped photo can be opened at full size.
        holder.adapter.setData(record.mediumImgs);
        holder.adapter.setLargePhotosUrls(record.largeImgs);
        GlideUtils.loadHeader(mContext, record.headPic, holder.header);
        // The record is stored as the view tag so that onClick can read it back without a position
        // lookup.
        holder.header.setTag(record);
        holder.name.setText(record.username);
        holder.date.setText(record.getFormatDate());
        holder.content.setText(record.content);
        holder.comment.setTag(record);
        // Both branches set the visibility of every optional view, because a recycled row may last
        // have been bound to the other kind of record.
        if (record.flag == DailyRecord.Key.FLAG_DAILY_ADVISORY) {
            bindAdvisory(holder, record);
        } else {
            bindDailyRecord(holder, record);
        }
    }

    private void bindAdvisory(ViewHolder holder, DailyRecord record) {
        // Advisory rows open no profile, and the listener is cleared because the holder may still
        // carry the one set by bindDailyRecord.
        holder.header.setOnClickListener(null);
        // Advisory praise state is read from the second praise field, the same field that
        // favAdvisory and cancelFavAdvisory update.
        holder.fav.setSelected(record.isPraise2forBoolean());
        holder.fav.setTag(record);
        holder.comment.setVisibility(View.GONE);
        holder.zxname.setVisibility(View.VISIBLE);
        holder.zxname.setText(record.zxname);
        holder.photo.setVisibility(View.VISIBLE);
        holder.photo.setTag(record);
        // The large photo tag lets onClick open this record's news picture.
        Glide.with(mContext).load(record.newspic).crossFade().into(holder.photo);
        holder.zxicon.setVisibility(View.VISIBLE);
        Glide.with(mContext).load(record.zxurl).crossFade().fitCenter().into(holder.zxicon);
    }

    private void bindDailyRecord(ViewHolder holder, DailyRecord record) {
        // Restores the avatar click that a previous advisory binding may have removed.
        holder.header.setOnClickListener(holder);
        holder.comment.setVisibility(View.VISIBLE);
        holder.zxname.setVisibility(View.GONE);
        holder.zxicon.setVisibility(View.GONE);
        holder.photo.setVisibility(View.GONE);
        holder.fav.setSelected(record.isPraiseforBoolean());
        holder.fav.setTag(record);
    }

    /**
     * Holds the views of either row type and handles every click inside them, dispatching on the
     * clicked view's id.
     */
    public class ViewHolder extends Holder implements View.OnClickListener {
        public ImageView zxicon;
        public TextView zxname;
        public GridView photos;
        public PhotoAdapter adapter;
        public ImageView fav;
        public ImageView comment;
        public TextView date;
        public TextView content;
        public ImageView header;
        public TextView name;
        public View container;
        public ImageView photo;

        public ViewHolder(View view, int viewType) {
            super(view, viewType);
            // Type 1 is a record row; every other type is treated as the header.
            if (viewType == 1) {
                createBody(view);
            } else {
                createHeader(view);
            }
        }

        private void createHeader(View view) {
            container = view.findViewById(R.id.container);
            // The whole header row opens the unread-message screen.
            container.setOnClickListener(this);
            header = (ImageView) view.findViewById(R.id.header);
            content = (TextView) view.findViewById(R.id.content);
        }

        private void createBody(View view) {
            final int screenWidth = Utils.getScreenSize(mContext)[0];
            final int spacing = mContext.getResources().getDimensionPixelOffset(R.dimen.daily_record_spacing);
            final int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.daily_record_padding);
            header = (ImageView) view.findViewById(R.id.header);
            header.setOnClickListener(this);
            photo = (ImageView) view.findViewById(R.id.photo);
            photo.setOnClickListener(this);
            // Must run after photo is looked up, since it sets that view's layout params.
            updatePhotoSize();

            name = (TextView) view.findViewById(R.id.name);
            zxname = (TextView) view.findViewById(R.id.zxname);
            date = (TextView) view.findViewById(R.id.date);
            date.setOnClickListener(this);
            content = (TextView) view.findViewById(R.id.content);
            photos = (GridView) view.findViewById(R.id.photos);
            // The photo grid lays out its images in 3 columns, sized from the screen width,
            // spacing and padding.
            adapter = new PhotoAdapter(photos, mContext, screenWidth, spacing, padding, 3);
            fav = (ImageView) view.findViewById(R.id.fav);
            fav.setOnClickListener(this);
            zxicon = (ImageView) view.findViewById(R.id.zxicon);
            comment = (ImageView) view.findViewById(R.id.comment);
            comment.setOnClickListener(this);
        }

        // Photo spans the screen width minus padding, with a 16:9 ratio
        private void updatePhotoSize() {
            final int screenWidth = Utils.getScreenSize(mContext)[0];
            final int padding = mContext.getResources().getDimensionPixelSize(R.dimen.daily_record_padding);
            final int width = screenWidth - padding * 2;
            // E.g. a 1080-pixel screen with 30-pixel padding gives width 1020 and height 1020*9/16
            // = 573 after integer division.
            int height = width * 9 / 16;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            // The same padding is applied as a margin on all four sides, which matches the width
            // that was subtracted above.
            params.setMargins(padding, padding, padding, padding);
            photo.setLayoutParams(params);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.container:
                    Intent intent = new Intent(mContext, UnreadDailyRecordMessageActivity.class);
                    mContext.startActivity(intent);
                    break;
                case R.id.comment: {
                    final DailyRecord record = (DailyRecord) v.getTag();
                    Intent intentDailyRecord = new Intent(mContext, DailyRecordDetailActivity.class);
                    // The detail screen receives the record both as separate fields and as its
                    // full fastjson serialization, and key_comment marks that it was opened from
                    // the comment button.
                    intentDailyRecord.putExtra("journalId", record.id);
                    intentDailyRecord.putExtra("isPraise", record.isPraiseforBoolean());
                    intentDailyRecord.putExtra("userId", record.userId);
                    intentDailyRecord.putExtra("detail", JSON.toJSONString(record));
                    intentDailyRecord.putExtra("key_comment", true);
                    mContext.startActivity(intentDailyRecord);
                    break;
                }
                case R.id.date: {
                    Intent intentDateDailyRecord = new Intent(mContext, CateListDailyRecordActivity.class);
                    mContext.startActivity(intentDateDailyRecord);
                    break;
                }
                case R.id.header: {
                    DailyRecord dailyRecord = (DailyRecord) v.getTag();
                    // TextUtils.equals handles null on both sides, so the own-profile screen opens
                    // only when the ids match, including when both are null.
                    if (TextUtils.equals(dailyRecord.userId, mCurrentUserId)) {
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
                    break;
                }
                case R.id.photo: {
                    final DailyRecord record = (DailyRecord) v.getTag();
                    // The viewer takes an array of URLs, here holding only the single news
                    // picture.
                    String[] extra = {record.newspic};
                    Intent photoIntent = new Intent(mContext, ShowPhotoActivity.class);
                    photoIntent.putExtra("photo_url", extra);
                    mContext.startActivity(photoIntent);
                    break;
                }
                case R.id.fav: {
                    final DailyRecord record = (DailyRecord) v.getTag();
                    // Clears the listener so that further taps cannot send a second request; every
                    // success and error callback below restores it.
                    fav.setOnClickListener(null);
                    // The button's current selected state decides the request: unselected sends a
                    // praise, selected cancels it.
                    if (!fav.isSelected()) {
                        // Only flag 2 goes to the advisory endpoints, as in bindBody.
                        if (record.flag != DailyRecord.Key.FLAG_DAILY_ADVISORY) {
                            favDailyRecord(record);
                        } else {
                            favAdvisory(record);
                        }
                    } else {
                        if (record.flag != DailyRecord.Key.FLAG_DAILY_ADVISORY) {
                            cancelFavDailyRecord(record);
                        } else {
                            cancelFavAdvisory(record);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Builds the body {"journalId": id} that is shared by the record praise and cancel
         * requests.
         */
        private String getFavParam(String id) {
            JSONObject param = new JSONObject();
            try {
                param.put("journalId", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return param.toString();
        }

        public void favDailyRecord(DailyRecord record) {
            NuskinHttp.post(Url.favDailyRecord(), getFavParam(record.id), new HttpCallBack(mContext) {
                @Override
                public void onSuccess(String response) {
                    // The record keeps the new state for the next bind; the row shows it only if
                    // it was not rebound to another record meanwhile.
                    record.isPraise = 1;
                    if (fav.getTag() == record) {
                        fav.setSelected(true);
                    }
                    // Re-enables the button only after the record and the view have both been
                    // updated.
                    fav.setOnClickListener(ViewHolder.this);
                }

                @Override
                public boolean onError(String message, int error, Exception e) {
                    // The listener is restored before the error is handled, so the button works
                    // again even when a dialog is shown.
                    fav.setOnClickListener(ViewHolder.this);
                    // Error code 2 is handled here with a dialog and reported as consumed; any
                    // other code falls through to the default handling in HttpCallBack.
                    if (error == 2) {
                        dialog(record, message);
                        return true;
                    }
                    return super.onError(message, error, e);
                }
            });
        }

        public void cancelFavDailyRecord(DailyRecord record) {
            NuskinHttp.post(Url.cancelFavDailyRecord(), getFavParam(record.id), new HttpCallBack(mContext) {
                @Override
                public void onSuccess(String response) {
                    // Mirrors favDailyRecord: the record is updated in every case, while the view
                    // is updated only if it is still bound to that record.
                    record.isPraise = 0;
                    if (fav.getTag() == record) {
                        fav.setSelected(false);
                    }
                    fav.setOnClickListener(ViewHolder.this);
                }

                @Override
                public boolean onError(String message, int error, Exception e) {
                    fav.setOnClickListener(ViewHolder.this);
                    if (error == 2) {
                        dialog(record, message);
                        return true;
                    }
                    return super.onError(message, error, e);
                }
            });
        }

        public void favAdvisory(DailyRecord record) {
            // Advisory praise sends the id as a query parameter on the URL with an empty body,
            // unlike the JSON body used for records.
            NuskinHttp.post(Utils.plusString(new String[]{Url.favAdvisory(), "?id=", record.id}), "", new HttpCallBack(mContext) {
                @Override
                public void onSuccess(String response) {
                    // The advisory praise state lives in isPraise2, the field that bindAdvisory
                    // reads.
                    record.isPraise2 = 1;
                    if (fav.getTag() == record) {
                        fav.setSelected(true);
                    }
                    fav.setOnClickListener(ViewHolder.this);
                }

                @Override
                public boolean onError(String message, int error, Exception e) {
                    fav.setOnClickListener(ViewHolder.this);
                    if (error == 2) {
                        dialog(record, message);
                        return true;
                    }
                    return super.onError(message, error, e);
                }
            });
        }

        public void cancelFavAdvisory(DailyRecord record) {
            NuskinHttp.post(Utils.plusString(new String[]{Url.cancelFavAdvisory(), "?id=", record.id}), "", new HttpCallBack(mContext) {
                @Override
                public void onSuccess(String response) {
                    // Clears the advisory praise state; as in the other callbacks, the row changes
                    // only if it still shows this record.
                    record.isPraise2 = 0;
                    if (fav.getTag() == record) {
                        fav.setSelected(false);
                    }
                    fav.setOnClickListener(ViewHolder.this);
                }

                @Override
                public boolean onError(String message, int error, Exception e) {
                    fav.setOnClickListener(ViewHolder.this);
                    if (error == 2) {
                        dialog(record, message);
                        return true;
                    }
                    return super.onError(message, error, e);
                }
            });
        }


        /**
         * The dialog cannot be dismissed by back or by an outside tap, and it has only a positive
         * button, which removes the record from the adapter's data and refreshes the list.
         */
        private void dialog(final DailyRecord record, String msg) {
            BaseDialog.Builder builder = new BaseDialog.Builder(mContext);
            builder.setMessage(msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the record captured by the callback, not a position, so this
                            // still works if rows have shifted since the request was sent.
                            mData.remove(record);
                            notifyDataSetChanged();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    @Override
    public String getParam() {
        JSONObject param = new JSONObject();
        try {
            param.put("pageNo", getPagerNumber());
            param.put("journalKey", getParamKey());
            param.put("groupId", mGroupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    public String getRefreshParam() {
        // Asks for at least 10 items, or for as many as are shown now so that a refresh reloads
        // them; e.g. 24 records plus the header row give a page size of 25, while 3 records give
        // 10.
        int size = Math.max(10, getCount());
        JSONObject param = new JSONObject();
        try {
            param.put("pageNo", getPagerNumber());
            param.put("pageSize", size);
            param.put("journalKey", getParamKey());
            param.put("groupId", mGroupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    @Override
    public void resetPagerNumber() {
        mPagerNumber = 1;
    }

    public void setPagerNumber(int count) {
        mPagerNumber = count;
    }

    /**
     * A null count is replaced by a fresh object, and the list is redrawn in both cases because
     * the header row may appear or disappear.
     */
    public void setMessageCount(DailyRecordCount count) {
        if (count != null) {
            mDailyRecordCount = count;
            notifyDataSetChanged();
        } else {
            mDailyRecordCount = new DailyRecordCount();
            notifyDataSetChanged();
        }
    }

    public int getAdapterHeaderCount() {
        // Returns 1 exactly when getCount adds the extra header row.
        return mDailyRecordCount.getCount() > 0 ? 1 : 0;
    }

    @Override
    public int getCount() {
        final int size = mDailyRecordCount.getCount();
        // Adds one row for the unread-message header only when the unread count is positive.
        return size > 0 ? super.getCount() + 1 : super.getCount();
    }

    // 0: unread message header, 1: record item
    @Override
    public int getItemViewType(int position) {
        final int size = mDailyRecordCount.getCount();
        // Only position 0 becomes a header, and only while unread messages exist; otherwise every
        // row is a record.
        return (size > 0 && position == 0) ? 0 : 1;
    }
}
