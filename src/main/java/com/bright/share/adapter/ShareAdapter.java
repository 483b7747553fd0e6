/*
 * Fills the share dialog's grid from Share items. ListAdapter's getView creates a holder only when
 * no recycled row is given, and onBindViewHolder then sets the row's text to the item's label and
 * puts its icon above the text as the top compound drawable. The inflated item layout is cast to
 * TextView, so its root must be one.
 */
package com.bright.share.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bright.common.R;
import com.bright.share.modle.Share;
import com.briroza.common.adapter.ListAdapter;

/**
 * Grid cells of the share dialog: each target's icon above its label.
 */
public class ShareAdapter extends ListAdapter<Share, ShareAdapter.ViewHolder> {

    public ShareAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.common_share_item, null), viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Share share = getItem(position);
        TextView view = (TextView) holder.getItemView();
        view.setText(share.getLabelRes());
        view.setCompoundDrawablesWithIntrinsicBounds(0, share.getIconRes(), 0, 0);
    }

    public static class ViewHolder extends ListAdapter.Holder {

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
}
