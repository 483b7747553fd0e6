/*
 * Shows each group as one text row with its title. There are no extra rows, so a list position is
 * used directly as the data index. The inflated layout's root is the TextView that
 * onBindViewHolder fills.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Group;

public class ListSelectGroupAdapter extends ListAdapter<Group,ListSelectGroupAdapter.ViewHolder> {

    public ListSelectGroupAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_only_text,null);
        return new ViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        TextView tvTitle = (TextView)holder.getItemView();
        Group item = getItem(position);
        tvTitle.setText(item.title);
    }

    public class ViewHolder extends ListAdapter.Holder {

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
}
