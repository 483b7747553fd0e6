/*
 * Lists friends beneath a fixed header row at position 0 that offers group and new-friend entries.
 * getCount adds one for the header, and getItemViewType marks position 0 as type 0.
 * onCreateViewHolder and onBindViewHolder therefore pick the header layout for it and shift friend
 * rows back by one into mData. getParam supplies a JSON paging body with the search key, and the
 * holder routes taps to three activities.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Friend;
import com.briroza.nuskin.ui.activity.FriendCircleHomeActivity;
import com.briroza.nuskin.ui.activity.GroupListActivity;
import com.briroza.nuskin.ui.activity.NewFriendActivity;
import com.briroza.nuskin.ui.widget.TipEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends ListAdapter<Friend, FriendListAdapter.ViewHolder> {

    /**
     * Read only when the header row is bound, so a change shows once the list is redrawn, for
     * example after notifyDataSetChanged.
     */
    private boolean hasNewFriend;

    public FriendListAdapter(Context context) {
        super(context);
    }

    public void hasNewFriend(boolean hasNewFriend) {
        this.hasNewFriend = hasNewFriend;
    }

    @Override
    public FriendListAdapter.ViewHolder onCreateViewHolder(int position, int viewType) {
        View view;
        if (viewType == 0) {
            view = mLayoutInflater.inflate(R.layout.item_friend_list_header, null);
        } else {
            view = mLayoutInflater.inflate(R.layout.item_friend_list, null);
        }

        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(FriendListAdapter.ViewHolder holder, int position, int viewType) {
        if (viewType == 0) {
            holder.newFriend.showTips(hasNewFriend);
            return;
        }
        // Position 1 maps to mData index 0 because the header takes position 0. The friend is also
        // stored as the row's tag so that onClick can read it.
        Friend item = mData.get(position - 1);
        GlideUtils.loadHeader(mContext,item.headPic,holder.header);
        holder.name.setText(item.userName);
        holder.getItemView().setTag(item);
    }

    @Override
    public String getParam() {
        // A JSONException here is only printed, and the method still returns whatever keys were
        // put before the failure, e.g. {"pageNo":1,"pageSize":10,"searchKey":...} when all
        // succeed.
        JSONObject jo = new JSONObject();
        try {
            jo.put("pageNo",getPagerNumber());
            jo.put("pageSize",10);
            jo.put("searchKey",getParamKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {

        ImageView header;
        TextView name;
        TipEditText group;
        TipEditText newFriend;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            if (viewType == 0) {
                // The header row's own listener is cleared so that only its group and new-friend
                // views react. Friend rows listen on the whole item view instead.
                itemView.setOnClickListener(null);
                group = (TipEditText) itemView.findViewById(R.id.group);
                group.setOnClickListener(this);
                newFriend = (TipEditText) itemView.findViewById(R.id.new_friend);
                newFriend.setOnClickListener(this);
            } else {
                itemView.setOnClickListener(this);
                header = (ImageView) itemView.findViewById(R.id.header);
                name = (TextView) itemView.findViewById(R.id.name);

            }
        }

        @Override
        public void onClick(View v) {
            Intent it = null;
            switch (v.getId()) {
                case R.id.new_friend:
                    it = new Intent(mContext, NewFriendActivity.class);
                    mContext.startActivity(it);
                    break;
                case R.id.group:
                    it = new Intent(mContext, GroupListActivity.class);
                    mContext.startActivity(it);
                    break;
                // Friend rows register their item view as the click source, so this case is
                // reached only when the row's root view carries the id list_friend_content. It
                // reads the Friend that onBindViewHolder stored as that view's tag and passes
                // headPic, userName, sex and userId to FriendCircleHomeActivity.
                case R.id.list_friend_content:
                    Friend friend = (Friend) v.getTag();
                    it = new Intent(mContext, FriendCircleHomeActivity.class);
                    it.putExtra("headPic", friend.headPic);
                    it.putExtra("userName", friend.userName);
                    it.putExtra("sex", friend.getSex());
                    it.putExtra("friendUserId", friend.userId);
                    mContext.startActivity(it);
                    break;
            }
        }
    }
}
