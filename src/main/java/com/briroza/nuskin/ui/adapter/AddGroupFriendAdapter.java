/*
 * List adapter for picking friends to add to a group, with a header image, name and visible
 * checkbox on each row. Tapping a row flips the checkbox and stores the new state on the Friend
 * itself. It also adds or removes that friend's id and object in a shared SelectFriendMaker.
 * getParam builds the paging request body, getResult serialises the collected selection to JSON,
 * and clear empties both the rows and the selection.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Friend;
import com.briroza.nuskin.model.exchanged.SelectFriendMaker;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupFriendAdapter extends ListAdapter<Friend, AddGroupFriendAdapter.ViewHolder> {

    /**
     * Holds the selection across pages and reloads; setSelectFriendMaker can replace it, and clear
     * empties its ids and friends lists in place rather than creating a new object.
     */
    private SelectFriendMaker mSelectFriendMaker = new SelectFriendMaker();

	public AddGroupFriendAdapter(Context mContext) {
        super(mContext);
	}
	
	@Override
	public ViewHolder onCreateViewHolder(int position, int viewType) {
		View view = mLayoutInflater.inflate(R.layout.item_friend_list, null);
		return new ViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
		Friend friend = getItem(position);
        GlideUtils.loadHeader(mContext, friend.headPic, holder.header);
		holder.name.setText(friend.userName);
		// The checked state comes from the Friend, not the recycled view, so a reused row shows
		// the right selection after scrolling.
		holder.state.setChecked(friend.state);
		// The row keeps its Friend as tag so the click handler can read and update it without
		// knowing the position.
		holder.getItemView().setTag(friend);
	}

    @Override
    public String getParam() {
        JSONObject object = new JSONObject();
        try {
            object.put("pageNo", getPagerNumber());
            // Page size is fixed at 10 in the request body, while pageNo and searchKey come from
            // the base adapter.
            object.put("pageSize", 10);
            object.put("searchKey", getParamKey());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public String getResult() {
        return JSON.toJSONString(mSelectFriendMaker);
    }

    public void setSelectFriendMaker(SelectFriendMaker maker) {
        this.mSelectFriendMaker = maker;
    }

    @Override
    public void clear() {
        super.clear();
        mSelectFriendMaker.ids.clear();
        mSelectFriendMaker.friends.clear();
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {
		ImageView header;
		TextView name;
		CheckBox state;

		public ViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
			itemView.setOnClickListener(this);
			state = (CheckBox) itemView.findViewById(R.id.state);
			state.setVisibility(View.VISIBLE);
			header = (ImageView) itemView.findViewById(R.id.header);
			name = (TextView) itemView.findViewById(R.id.name);
		}

		@Override
		public void onClick(View v) {
            // The new state is the checkbox toggled; it is also written into friend.state so a
            // rebind restores it.
            boolean state = !this.state.isChecked();
            this.state.setChecked(state);
            Friend friend = (Friend) v.getTag();
            friend.state = state;

            if (state) {
                mSelectFriendMaker.addId(friend.userId);
                mSelectFriendMaker.addFriend(friend);
            } else {
                mSelectFriendMaker.removeId(friend.userId);
                mSelectFriendMaker.removeFriend(friend);
            }
        }
    }

}
