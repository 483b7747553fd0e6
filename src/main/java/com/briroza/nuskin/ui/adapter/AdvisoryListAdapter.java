/*
 * Paged list of advisory articles in one category. getParam builds a GET URL with page number,
 * fixed page size 10 and the key as newType. Each row shows the article picture, title, formatted
 * date and the category image set through setCatePhoto. Each holder resizes its picture once to a
 * 16:9 frame spanning the screen width minus margins.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Advisory;

public class AdvisoryListAdapter extends ListAdapter<Advisory, AdvisoryListAdapter.ViewHolder> {

    /**
     * One category image shared by every row; rows bind whatever value is current, so set it
     * before data is shown.
     */
    private String mCateImage;

    public AdvisoryListAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public String getParam() {
        // e.g. page 2 with key 5 gives the list URL followed by ?pageNo=2&pageSize=10&newType=5.
        return Utils.plusString(Url.getAdvisoryList(), "?pageNo=", getPagerNumber(), "&pageSize=10", "&newType=", getParamKey());
    }

    public void setCatePhoto(String photo_b) {
        mCateImage = photo_b;
    }

    @Override
	public ViewHolder onCreateViewHolder(int position, int viewType) {
		View view = mLayoutInflater.inflate(R.layout.item_advisory_list, null);
		return new ViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Advisory advisory = getItem(position);
        GlideUtils.load(mContext, advisory.imgurl, holder.photo);
        holder.title.setText(advisory.newTitle);
        holder.date.setText(advisory.getFormatDate());
        Glide.with(mContext).load(mCateImage).fitCenter().crossFade().into(holder.cate);
	}
	
	public class ViewHolder extends ListAdapter.Holder {
		ImageView cate;
		ImageView photo;
		TextView title;
		TextView date;
		
		public ViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
			cate = (ImageView) itemView.findViewById(R.id.cate);
			photo = (ImageView) itemView.findViewById(R.id.photo);
			title = (TextView) itemView.findViewById(R.id.title);
			date = (TextView) itemView.findViewById(R.id.date);

            updatePhotoSize();
		}

        // 16:9 photo spanning the screen width minus margins
        private void updatePhotoSize() {
            int screenWidth = Utils.getScreenSize(mContext)[0];
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.gap_grade_2);
            int width = screenWidth - padding * 2;
            // e.g. a 1080 px screen with 30 px padding gives width 1020 and height 1020 * 9 / 16 =
            // 573 with integer division.
            int height = width * 9 / 16;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            // Margins equal to the padding on all sides; these params assume the photo sits inside
            // a LinearLayout.
            params.setMargins(padding, padding, padding, padding);
            photo.setLayoutParams(params);
        }
	}
	
}
