/*
 * Edits a group's members. Each member appears as a cell with avatar, name and delete button, and
 * one extra cell at the end, type 2, shows an add button. Deleting removes the member from both
 * the displayed data and the id list given through setMemberIds, then redraws. Tapping the add
 * cell serializes the current members to JSON and starts AddGroupFriendsActivity for a result with
 * ManagerGroupActivity.REQUEST_CODE_ADD_FRIEND, so the result returns to the hosting Activity.
 */
package com.briroza.nuskin.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Friend;
import com.briroza.nuskin.ui.activity.AddGroupFriendsActivity;
import com.briroza.nuskin.ui.activity.ManagerGroupActivity;

import java.util.List;

public class ManagerGroupAdapter extends ListAdapter<Friend, ManagerGroupAdapter.ViewHolder> {

    /**
     * This is the same list object passed to setMemberIds, and a delete tap removes from it
     * directly. setMemberIds must therefore be called before any member can be deleted.
     */
    private List<String> mAlreadyIds;

    public ManagerGroupAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The add cell always takes the last position. With 3 members getCount is 4, so position 3
        // gets type 2 and positions 0 to 2 get type 1. An empty member list leaves only the add
        // cell, at position 0.
        return position == getCount() - 1 ? 2 : 1;
    }

    public void setMemberIds(List<String> ids) {
        this.mAlreadyIds = ids;
    }

    public List<String> getMemberIds() {
        return mAlreadyIds;
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_manger_member, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        if (viewType == 1) {
            // Type 1 positions all precede the add cell, so position is the data index directly.
            // The add cell is never bound with data.
            Friend item = getItem(position);
            GlideUtils.loadHeader(mContext,item.headPic,holder.header);
            holder.name.setText(item.userName);
            holder.delete.setTag(item);
        }
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {

        TextView name;
        ImageView header;
        ImageView delete;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            name = (TextView) itemView.findViewById(R.id.name);
            header = (ImageView) itemView.findViewById(R.id.header);
            delete = (ImageView) itemView.findViewById(R.id.delete);
            // The delete listener is attached for both types, but the add cell hides the button.
            // The header listener is set only for the add cell, so tapping a member's avatar does
            // nothing.
            delete.setOnClickListener(this);
            if (viewType == 2) {
                header.setImageResource(R.drawable.btn_add);
                header.setOnClickListener(this);
                delete.setVisibility(View.INVISIBLE);
                name.setVisibility(View.INVISIBLE);
            } else {
                header.setOnClickListener(null);
                delete.setVisibility(View.VISIBLE);
                name.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.delete:
                    Friend friend = (Friend) v.getTag();
                    // mData.remove matches by the Friend's equals. mAlreadyIds.remove with a
                    // String resolves to List.remove(Object), which drops the first matching id
                    // rather than an index.
                    mData.remove(friend);
                    mAlreadyIds.remove(friend.userId);
                    notifyDataSetChanged();
                    break;
                case R.id.header:
                    String text = JSON.toJSONString(mData);
                    intent = new Intent(mContext, AddGroupFriendsActivity.class);
                    intent.putExtra("key_friends", text);
                    ((Activity) mContext).startActivityForResult(intent, ManagerGroupActivity.REQUEST_CODE_ADD_FRIEND);
                    break;
            }
        }
    }
}
