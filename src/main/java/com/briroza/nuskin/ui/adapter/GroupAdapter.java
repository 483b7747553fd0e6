/*
 * Backs a selection list of groups headed by an "all" row. getCount adds one, and position 0 is
 * view type 0 showing the all string. Later positions show the title of the group at position
 * minus one. getPositionById turns a group id back into such a list position.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Group;

public class GroupAdapter extends ListAdapter<Group, GroupAdapter.ViewHolder>{

    public GroupAdapter(Context context) {
        super(context);
    }

    /**
     * Returns the list position (data index plus the "all" row) of the first group whose id
     * equals groupId, or 0 when none matches.
     */
    public int getPositionById(String groupId){
        // super.getCount() counts only groups, so the loop stays within the data. For example, a
        // match at data index 2 returns 3, and an id matching no group falls back to 0, the all
        // row.
        int count = super.getCount();
        for(int i = 0; i < count; i++){
            Group group = getItem(i);
            if(TextUtils.equals(groupId,group.id)){
                return i + 1;
            }
        }
        return  0;
    }

    @Override
    public int getCount() {
        return super.getCount()+1;
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        // The layout root itself is cast to TextView, and onBindViewHolder reuses it through
        // holder.getItemView() without any further lookups.
        TextView view = (TextView) mLayoutInflater.inflate(R.layout.select_dialog_item, null);
        return new ViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        TextView textView = (TextView) holder.getItemView();
        if(viewType == 0){
            textView.setText(R.string.all);
        } else {
            Group data = getItem(position-1);
            textView.setText(data.title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position==0 ? 0 : 1;
    }

    public class ViewHolder extends ListAdapter.Holder {

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }
}
