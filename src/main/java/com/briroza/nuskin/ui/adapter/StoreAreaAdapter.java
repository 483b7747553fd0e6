/*
 * Shows each StoreArea's name as the whole row of a simple list.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.StoreArea;

/**
 * Store regions in the bottom selection sheet, one name per row.
 */
public class StoreAreaAdapter extends ListAdapter<StoreArea, StoreAreaAdapter.ViewHolder> {

    public StoreAreaAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        // onBindViewHolder casts the item view to TextView, so this layout's root must be a
        // TextView.
        View view = mLayoutInflater.inflate(R.layout.select_dialog_item, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        ((TextView) holder.getItemView()).setText(getItem(position).name);
    }

    /**
     * Keeps no child views; the row itself is the text view that binding writes to.
     */
    public class ViewHolder extends ListAdapter.Holder {

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
}
