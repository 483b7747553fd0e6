/*
 * Adapter for advisory categories: each row shows the category name from itemName and loads the
 * image at itemNameB with Glide, fitted to the centre and cross-faded in.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.AdvisoryCate;

public class AdvisoryCateAdapter extends ListAdapter<AdvisoryCate, AdvisoryCateAdapter.ViewHolder> {
	
	public AdvisoryCateAdapter(Context context) {
        super(context);
	}

	@Override
	public ViewHolder onCreateViewHolder(int position, int viewType) {
		View view = mLayoutInflater.inflate(R.layout.item_advisory_cate, null);
		return new ViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
		AdvisoryCate cate = getItem(position);
		holder.cate.setText(cate.itemName);
        // itemNameB is used as the image source for the icon, not as text.
        Glide.with(mContext).load(cate.itemNameB).fitCenter().crossFade().into(holder.icon);
	}
	
	public class ViewHolder extends ListAdapter.Holder {
		ImageView icon;
		TextView cate;
		
		public ViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			cate = (TextView) itemView.findViewById(R.id.cate);
		}
	}

}
