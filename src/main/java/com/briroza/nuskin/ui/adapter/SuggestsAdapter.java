/*
 * Shows each String of the list as the text of one row.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;

/**
 * Advice texts under the record chart, one per row.
 */
public class SuggestsAdapter extends ListAdapter<String, SuggestsAdapter.ViewHolder> {

    public SuggestsAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        // The root of this layout is cast to TextView when binding, so it must be one.
        View view = mLayoutInflater.inflate(R.layout.item_suggests, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        ((TextView) holder.getItemView()).setText(getItem(position));
    }

    /**
     * No fields are needed, since the item view is the only view the row binds.
     */
    public class ViewHolder extends ListAdapter.Holder {

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
}
