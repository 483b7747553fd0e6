package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.HelpCate;

/**
 * Help categories, one name per row.
 */
public class HelpCateAdapter extends ListAdapter<HelpCate, HelpCateAdapter.ViewHolder> {

    public HelpCateAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_help_cate, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        // The inflated TextView is the whole row.
        ((TextView) holder.getItemView()).setText(getItem(position).name);
    }

    public class ViewHolder extends ListAdapter.Holder {

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
}
