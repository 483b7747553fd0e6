/*
 * Shows groups with check boxes and tracks which groups the user has selected. A row's Group is
 * stored as the row view's tag when the row is bound. A tap on the row toggles the check box and
 * the group's state, and adds the group and its id to the two selection lists or removes them.
 * Callers can preset both lists through the setters; later taps then change the lists they passed
 * in.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Group;

import java.util.ArrayList;

public class SelectGroupAdapter extends ListAdapter<Group, SelectGroupAdapter.ViewHolder> {
    /**
     * Kept parallel to mSelectedGroup: each toggle changes both lists together.
     */
    private ArrayList<String> mSelectId = new ArrayList<>();
    private ArrayList<Group> mSelectedGroup = new ArrayList<>();

    public SelectGroupAdapter(Context context) {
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
        holder.state.setChecked(group.state);

        holder.getItemView().setTag(group);
    }

    public ArrayList<String> getSelectIds() {
        return mSelectId;
    }

    /**
     * Replaces the list by reference; later taps add to or remove from the caller's list.
     */
    public void setSelectIds(ArrayList<String> ids) {
        mSelectId = ids;
    }

    public void setSelectedGroup(ArrayList<Group> groups) {
        mSelectedGroup = groups;
    }

    public ArrayList<Group> getSelectedGroup() {
        return mSelectedGroup;
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {

        CheckBox state;
        TextView name;
        TextView count;

        public ViewHolder(View view, int viewType) {
            super(view, viewType);
            view.setOnClickListener(this);

            state = (CheckBox) view.findViewById(R.id.state);
            state.setVisibility(View.VISIBLE);
            name = (TextView) view.findViewById(R.id.name);
            count = (TextView) view.findViewById(R.id.count);
        }

        /**
         * Toggles from the check box's current state, so the box is treated as display only and
         * every change goes through a tap on the row.
         */
        @Override
        public void onClick(View v) {
            boolean value = !state.isChecked();
            state.setChecked(value);

            Group group = (Group) v.getTag();
            group.state = value;
            if (value) {
                mSelectId.add(group.id);
                mSelectedGroup.add(group);
            } else {
                mSelectId.remove(group.id);
                mSelectedGroup.remove(group);
            }
        }
    }
}
