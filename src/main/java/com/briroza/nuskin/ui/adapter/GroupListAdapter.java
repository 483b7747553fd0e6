package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Group;

/**
 * My friend groups with their member counts. Taps are handled by the list's item listener.
 */
public class GroupListAdapter extends ListAdapter<Group, GroupListAdapter.ViewHolder> {

    public GroupListAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_group_list, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Group group = getItem(position);
        holder.name.setText(group.title);
        holder.count.setText(group.userNum);
    }

    public class ViewHolder extends ListAdapter.Holder {
        TextView name;
        TextView count;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            // The row is shared with the group picker; this list has no check box.
            itemView.findViewById(R.id.state).setVisibility(View.GONE);
            name = (TextView) itemView.findViewById(R.id.name);
            count = (TextView) itemView.findViewById(R.id.count);
        }
    }
}
