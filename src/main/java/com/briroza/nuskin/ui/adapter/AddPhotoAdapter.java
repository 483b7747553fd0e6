/*
 * Grid adapter for up to MAX_COUNT photos. While fewer than nine are held, an extra cell at the
 * end opens the multiple photo picker; once nine are held that cell disappears. Picked photos come
 * back through the callback registered in setSelectPhotoUtil and are appended with plusData.
 * Tapping a photo opens ShowPhotoActivity, and tapping its delete icon removes that URL and
 * refreshes. All cells share square layout params computed once in the constructor, and getResult
 * turns the stored paths into file names.
 */
package com.briroza.nuskin.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.activity.ShowPhotoActivity;
import com.briroza.nuskin.util.FileUtils;
import com.briroza.nuskin.util.MultipleSelectPhotoUtils;

import java.util.ArrayList;
import java.util.List;

public class AddPhotoAdapter extends ListAdapter<String, AddPhotoAdapter.ViewHolder> {

	/**
	 * Upper bound on photos; it also caps how many the picker is asked for.
	 */
	public static final int MAX_COUNT = 9;

	public AbsListView.LayoutParams mLayoutParams;
	private MultipleSelectPhotoUtils mSelectPhotoUtils;

	public AddPhotoAdapter(Activity mContext) {
        super(mContext);
		int screenWidth = Utils.getScreenSize(mContext)[0];

		int spacing = mContext.getResources().getDimensionPixelOffset(R.dimen.daily_record_spacing);
		int columns = mContext.getResources().getInteger(R.integer.daily_record_columns);
		// Screen width minus outer spacing on both sides and the gaps between columns, split
		// evenly; e.g. a 1080 px screen with 10 px spacing and 3 columns gives (1080 - 20 - 20) /
		// 3 = 346 px per side.
		int length = (screenWidth - spacing * 2 - spacing * (columns - 1)) / columns;
		mLayoutParams = new AbsListView.LayoutParams(length, length);
	}

	/**
	 * Must be called before the add cell is tapped; it also registers the callback that appends
	 * picked photos.
	 */
	public void setSelectPhotoUtil(MultipleSelectPhotoUtils selectPhotoUtils) {
		mSelectPhotoUtils = selectPhotoUtils;
		mSelectPhotoUtils.setCallBack(mSelectPhotoCallBack);
	}

	private MultipleSelectPhotoUtils.CallBack mSelectPhotoCallBack = new MultipleSelectPhotoUtils.CallBack() {
		@Override
		public void onResult(List<String> photoList) {
			plusData(photoList);
		}
	};

	@Override
	public int getCount() {
		// e.g. 4 photos give 5 cells, the last being the add cell, while 9 photos give exactly 9
		// cells.
		return mData.size() >= MAX_COUNT ? MAX_COUNT : mData.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is a photo and type 2 the add cell; a full grid has no add cell.
		if (mData.size() >= MAX_COUNT) {
			return 1;
		} else if (position == mData.size()){
			// slot for adding a new photo
			return 2;
		}
		return 1;
	}

	@Override
	public ViewHolder onCreateViewHolder(int position, int viewType) {
		View view = mLayoutInflater.inflate(R.layout.item_add_photo, null);
		return new ViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position, final int viewType) {
		// The view type travels on the photo view's tag so onClick can tell a photo from the add
		// cell; only photo cells also get a URL.
		holder.photo.setTag(R.id.tag_1, viewType);
		if (viewType == 1) {
			String url = getItem(position);
            GlideUtils.load(mContext, url, holder.photo);
			holder.photo.setTag(R.id.tag_2, url);
			holder.delete.setTag(url);
		}
	}

	public List<String> getImages(){
		return mData;
	}
	
    public List<String> getResult() {
        List<String> images = new ArrayList<String>();
        for (String url : mData) {
            images.add(FileUtils.getFileName(url));
        }
        return images;
    }

	public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {
		ImageView photo;
		ImageView delete;

		public ViewHolder(View view, int viewType) {
			super(view, viewType);
			view.setLayoutParams(mLayoutParams);
			photo = (ImageView) view.findViewById(R.id.photo);
			photo.setOnClickListener(this);
			delete = (ImageView) view.findViewById(R.id.delete);
			delete.setOnClickListener(this);

			// The add cell keeps the delete icon's space but hides it.
			if (viewType == 2) {
				delete.setVisibility(View.INVISIBLE);
			} else {
				delete.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.photo:
				int viewType = (Integer) v.getTag(R.id.tag_1);
				String url = (String) v.getTag(R.id.tag_2);
				if (viewType == 1) {
					Intent intent = new Intent(mContext, ShowPhotoActivity.class);
					intent.putExtra("photo_url", new String[] { url });
					mContext.startActivity(intent);
				} else {
					// Only the free slots are requested, e.g. with 6 photos held the picker is
					// asked for 3.
					int count = MAX_COUNT - mData.size();
					mSelectPhotoUtils.select(count);
				}
				break;
			case R.id.delete:
				url = (String) v.getTag();
				// Removes the first entry equal to this URL; if the count drops below nine, the
				// add cell comes back on refresh.
				mData.remove(url);
				notifyDataSetChanged();
			}
		}
	}

}
