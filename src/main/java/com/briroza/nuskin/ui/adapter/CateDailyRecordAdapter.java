/*
 * Feeds a list view with one header row followed by one row per daily record, for either the
 * user's own records or a friend's. The header shows the avatar, name and sex icon given to
 * setHeader. For the own type it also shows three ranking buttons that open a rankings screen.
 * Body rows show date, text, a photo grid, a like toggle and a comment button. The like toggle
 * posts to the server and re-enables itself when the call ends. Nothing is listed until setHeader
 * supplies a non-empty name.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.DailyRecord;
import com.briroza.nuskin.ui.activity.DailyRecordDetailActivity;
import com.briroza.nuskin.ui.activity.RankingsActivty;
import com.briroza.nuskin.ui.widget.RankingButton;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class CateDailyRecordAdapter extends ListAdapter<DailyRecord, CateDailyRecordAdapter.ViewHolder> {
	public static final int TYPE_MINE = 1;
	public static final int TYPE_OTHERS = 2;
	
	/**
	 * Holds TYPE_MINE or TYPE_OTHERS. It picks which URL the request builders produce and whether
	 * the header shows the ranking buttons.
	 */
	public int mAdapterType;
	
	public String mHeaderPic;
	public String mName;
	public int mSex;
	
	public CateDailyRecordAdapter(Context cx, int type) {
		super(cx);
		mAdapterType = type;
	}
	
	public void setHeader(String headerPic, String name, int sex) {
		mHeaderPic = headerPic;
		mName = name;
		mSex = sex;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Loaded records stay hidden until setHeader gives a name. After that the count is the
		// records plus the header, so 4 records give 5 rows.
		if (TextUtils.isEmpty(mName)) {
			return 0;
		}
		return mData.size() + getAdapterHeaderCount();
	}
	
	/**
	 * Counts only records, without the header row that getCount adds.
	 */
	public int getRealCount() {
		return mData.size();
	}

	@Override
    public String getParam() {
        // Page size is fixed at 10. The friend variant also appends friendUserId taken from
        // getParamKey.
        if (mAdapterType == TYPE_OTHERS) {
            return Utils.plusString(Url.getFriendDailyRecords(), "?pageNo=", getPagerNumber(), "&pageSize=10&friendUserId=", getParamKey());
        }
        return Utils.plusString(Url.getMineDailyRecords(), "?pageNo=", getPagerNumber(), "&pageSize=10");
    }
	
	public String getRefreshParam() {
		// Uses getCount, which includes the header row, so the request asks for all rows on screen
		// at once. With 12 records loaded the page size is 13. Below 10 it is raised to 10, so an
		// empty name, which gives a count of 0, still asks for 10.
		int pageSize = getCount();
		if (pageSize < 10) {
			pageSize = 10;
		}
		if (mAdapterType == TYPE_OTHERS) {
            return Utils.plusString(Url.getFriendDailyRecords(), "?pageNo=", getPagerNumber(), "&pageSize=", pageSize, "&friendUserId=", getParamKey());
        }
        return Utils.plusString(Url.getMineDailyRecords(), "?pageNo=", getPagerNumber(), "&pageSize=", pageSize);
	}

    /**
     * Overwrites the base adapter's page counter mPagerNumber, which the request builders read
     * through getPagerNumber.
     */
    public void setPagerNumber(int pagerNumber) {
        mPagerNumber = pagerNumber;
    }

    @Override
	public ViewHolder onCreateViewHolder(int position, int viewType) {
		View view = null;
		// View type 0 gets the header layout and every other type gets the record layout. Both are
		// inflated without a parent.
		if (viewType == 0) {
			view = mLayoutInflater.inflate(R.layout.item_mine_friend_circle_header, null);
		}else{
			view = mLayoutInflater.inflate(R.layout.item_daily_record, null);
		}
		return new ViewHolder(view, viewType);
	}

    /**
     * This fixed count of one is what getCount adds and what bindBody subtracts. Changing it means
     * changing getItemViewType too.
     */
    public int getAdapterHeaderCount(){
        return 1;
    }

	@Override
    public void onBindViewHolder(ViewHolder mHolder, int position, int viewType) {
		if (viewType == 0) {
			bindHeader(mHolder);
		}else{
			bindBody(mHolder, position);
		}
    }

	public void bindHeader(ViewHolder holder) {
		GlideUtils.loadHeader(mContext, mHeaderPic, holder.header);
		holder.name.setText(mName);
		// Sex 1 picks the boy icon. Any other value, including 0 before setHeader runs, picks the
		// girl icon.
		Drawable drawable = mSex == 1 ? mContext.getResources().getDrawable(R.drawable.icon_boy) : mContext.getResources().getDrawable(R.drawable.icon_girl);
		holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		// Ranking buttons appear only on the user's own records.
		if (mAdapterType == TYPE_MINE) {
			holder.rankingContent.setVisibility(View.VISIBLE);
		}else{
			holder.rankingContent.setVisibility(View.GONE);
		}
	}

    private void bindBody(ViewHolder holder, int position){

		// Shifts past the header, so row 1 shows record 0 and row 5 shows record 4.
		DailyRecord dailyRecord = mData.get(position-getAdapterHeaderCount());
        holder.date.setText(dailyRecord.getFormatDate());
		holder.content.setText(dailyRecord.content);

        holder.fav.setSelected(dailyRecord.isPraiseforBoolean());
        // Holders are reused across rows. The tag always points at the record bound last, which
        // the click handler and the request callbacks read.
        holder.fav.setTag(dailyRecord);

        // Grid cells use the medium images, and the large URLs are passed for full-size viewing.
        holder.adapter.setData(dailyRecord.mediumImgs);
        holder.adapter.setLargePhotosUrls(dailyRecord.largeImgs);

        holder.comment.setTag(dailyRecord);
    }

	@Override
	public int getItemViewType(int position) {
		// Only position 0 is the header. The values 0 and 1 must match the checks in
		// onCreateViewHolder, onBindViewHolder and the ViewHolder constructor.
		if (position == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * One holder class serves both row kinds. Only the fields of its own kind are assigned, and
	 * the others stay null.
	 */
	public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener{

		public ImageView header;
		public TextView name;

		//content
		public TextView date;
		public TextView content;

		public GridView photos;
		public ImageView fav, comment;
		public PhotoAdapter adapter;

		public View nameInfo;
		//head
		public View rankingContent;

		public RankingButton integral;
		public RankingButton fatratio;
		public RankingButton sport;

		public ViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
			// This tests for 1 while the other methods test for 0. They agree only because
			// getItemViewType returns nothing but 0 or 1.
			if (viewType == 1) {
				initBody(itemView);
			}else{
				initHeader(itemView);
			}
		}

		private void initHeader(View view){
			header = (ImageView) view.findViewById(R.id.header);
			name = (TextView) view.findViewById(R.id.name);
			rankingContent = view.findViewById(R.id.ranking_content);
			integral = (RankingButton) view.findViewById(R.id.ranking_integral);
			integral.setOnClickListener(this);
			fatratio = (RankingButton) view.findViewById(R.id.ranking_fat_reduction);
			fatratio.setOnClickListener(this);
			sport = (RankingButton) view.findViewById(R.id.ranking_sport);
			sport.setOnClickListener(this);
		}

		private void initBody(View view) {
			final Context cx = mContext;
			// Spacing, padding and screen width, together with the literal 3, are handed to
			// PhotoAdapter to size the grid.
			final int gap = cx.getResources().getDimensionPixelOffset(R.dimen.daily_record_spacing);
			final int padding = cx.getResources().getDimensionPixelOffset(R.dimen.daily_record_padding);

			int result[] = Utils.getScreenSize(mContext);
			int width=result[0];
			header = (ImageView) view.findViewById(R.id.header);
			// Body rows hide their own avatar, name and name block; the single header row carries
			// the user's identity.
			header.setVisibility(View.GONE);
			name = (TextView) view.findViewById(R.id.name);
			name.setVisibility(View.GONE);
			date = (TextView) view.findViewById(R.id.date);
			content = (TextView) view.findViewById(R.id.content);
			photos = (GridView) view.findViewById(R.id.photos);
			adapter = new PhotoAdapter(photos, mContext, width, gap, padding, 3);
			fav = (ImageView) view.findViewById(R.id.fav);
			fav.setOnClickListener(this);
			comment = (ImageView) view.findViewById(R.id.comment);
			comment.setOnClickListener(this);
			nameInfo = view.findViewById(R.id.name_info);
			nameInfo.setVisibility(View.GONE);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fav:
				DailyRecord dailyRecord = (DailyRecord) v.getTag();
				// Clearing the listener stops repeat taps from sending a second request while one
				// is pending. Every success and error callback below sets it back.
				fav.setOnClickListener(null);
				// The button's selected state decides the action: unselected sends a like and
				// selected cancels it.
				if(!fav.isSelected()){
					favDailyRecord(dailyRecord);
				}else{
					cancelFavDailyRecord(dailyRecord);
				}
				break;
			case R.id.comment:
				final DailyRecord record = (DailyRecord) v.getTag();
				Intent intent = new Intent(mContext, DailyRecordDetailActivity.class);
				// The detail screen gets the id, like state and author id separately, plus the
				// whole record serialized to JSON. key_comment is set to true.
				intent.putExtra("journalId", record.id);
				intent.putExtra("isPraise", record.isPraiseforBoolean());
				intent.putExtra("userId", record.userId);
				intent.putExtra("detail", JSON.toJSONString(record));
				intent.putExtra("key_comment", true);
				mContext.startActivity(intent);
				break;
				case R.id.ranking_integral:
					// The three ranking cases differ only in activity_type. Each passes the
					// header's picture, name and sex.
					Intent intent1 = new Intent(mContext, RankingsActivty.class);
					intent1.putExtra("activity_type", RankingsActivty.TYPE_JIFEN);
					intent1.putExtra("headPic", mHeaderPic);
					intent1.putExtra("userName", mName);
					intent1.putExtra("sex", mSex);
					mContext.startActivity(intent1);
					break;
				case R.id.ranking_fat_reduction:
					Intent intent2 = new Intent(mContext, RankingsActivty.class);
					intent2.putExtra("activity_type", RankingsActivty.TYPE_FAT);
					intent2.putExtra("headPic", mHeaderPic);
					intent2.putExtra("userName", mName);
					intent2.putExtra("sex", mSex);
					mContext.startActivity(intent2);
					break;
				case R.id.ranking_sport:
					Intent intent3 = new Intent(mContext, RankingsActivty.class);
					intent3.putExtra("activity_type", RankingsActivty.TYPE_SPORT);
					intent3.putExtra("headPic", mHeaderPic);
					intent3.putExtra("userName", mName);
					intent3.putExtra("sex", mSex);
					mContext.startActivity(intent3);
					break;
			default:
				break;
			}
		}
		
		private String getFavParam(String id){
			// Builds a body of the form {"journalId": id}. The catch only logs, so a string is
			// returned either way.
			JSONObject obj = new JSONObject();
			try {
				obj.put("journalId", id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj.toString();
		}
		
		public void favDailyRecord(final DailyRecord record){
			NuskinHttp.post(Url.favDailyRecord(), getFavParam(record.id), new HttpCallBack(mContext) {
				
				@Override
				public void onSuccess(String t) {
					// The record keeps the new state for the next bind; the row shows it only if it
					// was not rebound to another record meanwhile.
					record.isPraise = 1;
					fav.setSelected(((DailyRecord) fav.getTag()).isPraiseforBoolean());
					fav.setOnClickListener(ViewHolder.this);
				}
				
				@Override
				public boolean onError(String message, int type, Exception e) {
					fav.setOnClickListener(ViewHolder.this);
					// business error: the record is gone, offer to remove it
					if (type == 2) {
						dialog(record, message);
						return true;
					}
					// Other error types fall through to the base callback, and its return value is
					// passed on.
					return super.onError(message, type, e);
				}
				
			});
		}
		
		public void cancelFavDailyRecord(final DailyRecord record){
			NuskinHttp.post(Url.cancelFavDailyRecord(), getFavParam(record.id), new HttpCallBack(mContext) {
				
				@Override
				public void onSuccess(String t) {
					// Mirrors the like callback: the record is marked not liked, and the button
					// follows whichever record the row now shows.
					record.isPraise = 0;
					fav.setSelected(((DailyRecord) fav.getTag()).isPraiseforBoolean());
					fav.setOnClickListener(ViewHolder.this);
				}
				
				@Override
				public boolean onError(String message, int type, Exception e) {
					// Re-enabled before anything else so the toggle works again even when the
					// failure dialog opens.
					fav.setOnClickListener(ViewHolder.this);
					if (type == 2) {
						dialog(record, message);
						return true;
					}
					return super.onError(message, type, e);
				}
				
			});
		}
		
		private void dialog(final DailyRecord record, String message){
			// The dialog is not cancelable and offers only the yes button.
			BaseDialog dialog = new BaseDialog.Builder(mContext)
					.setMessage(message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the record by identity from the shared list and redraws the
							// list, which shifts every later row up by one.
							mData.remove(record);
							notifyDataSetChanged();
						}
					})
					.setCancelable(false).create();
			dialog.show();
		}

	}
	
}
