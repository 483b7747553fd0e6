package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Friend;
import com.briroza.nuskin.model.exchanged.FriendParamMaker;
import com.briroza.nuskin.ui.activity.AddFriendActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * Users with their relation to me (Friend.flag): a user who is not my friend can be added, an
 * application to me can be accepted or rejected, other relations are only shown.
 */
public abstract class FriendRelationAdapter extends ListAdapter<Friend, FriendRelationAdapter.ViewHolder> {

    public FriendRelationAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_new_friend, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Friend friend = getItem(position);
        GlideUtils.loadHeader(mContext, friend.headPic, holder.header);
        holder.name.setText(friend.userName);
        holder.action.setTag(friend);
        holder.reject.setTag(friend);
        holder.reject.setVisibility(View.GONE);
        holder.action.setVisibility(View.VISIBLE);
        holder.state.setVisibility(View.GONE);
        switch (friend.flag) {
            case Friend.Configure.NOT_FRIENDS:
                holder.action.setText(R.string.ui_friend_add);
                break;
            case Friend.Configure.APPLY_TO_CONFIRMED:
                holder.action.setText(R.string.accept_apply);
                holder.reject.setVisibility(View.VISIBLE);
                break;
            default:
                holder.action.setVisibility(View.GONE);
                holder.state.setVisibility(View.VISIBLE);
                holder.state.setText(getStateText(friend.flag));
                break;
        }
    }

    private int getStateText(int flag) {
        switch (flag) {
            case Friend.Configure.ALREADY_APPLY:
                return R.string.ui_friend_applied;
            case Friend.Configure.APPLY_ALREADY_REJECT:
                return R.string.ui_friend_rejected;
            default:
                return R.string.ui_friend_added;
        }
    }

    /**
     * Adding and accepting go through AddFriendActivity, where groups and privacy are chosen.
     */
    private void openAddFriend(Friend friend, int type) {
        Intent intent = new Intent(mContext, AddFriendActivity.class);
        intent.putExtra("activity_type", type);
        intent.putExtra(Friend.Key.FRIEND_ID, friend.userId);
        intent.putExtra(Friend.Key.USER_NAME, friend.userName);
        intent.putExtra(Friend.Key.HEADER, friend.headPic);
        intent.putExtra(Friend.Key.SEX, friend.getSex());
        mContext.startActivity(intent);
    }

    private void reject(final Friend friend) {
        FriendParamMaker maker = new FriendParamMaker();
        maker.friendUserId = friend.userId;
        maker.state = Friend.Configure.STATE_REJECT_APPLY;
        NuskinHttp.post(mContext, Url.acceptOrRejectFriend(), JSON.toJSONString(maker), new HttpCallBack(mContext) {
            @Override
            public void onSuccess(String data) {
                friend.flag = Friend.Configure.APPLY_ALREADY_REJECT;
                notifyDataSetChanged();
            }
        });
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {
        ImageView header;
        TextView name;
        TextView state;
        Button action;
        Button reject;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            header = (ImageView) itemView.findViewById(R.id.header);
            name = (TextView) itemView.findViewById(R.id.name);
            state = (TextView) itemView.findViewById(R.id.new_friend_state);
            action = (Button) itemView.findViewById(R.id.new_friend_action);
            action.setOnClickListener(this);
            reject = (Button) itemView.findViewById(R.id.new_friend_reject);
            reject.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Friend friend = (Friend) v.getTag();
            if (v.getId() == R.id.new_friend_reject) {
                reject(friend);
            } else if (friend.flag == Friend.Configure.APPLY_TO_CONFIRMED) {
                openAddFriend(friend, AddFriendActivity.TYPE_ACCEPT);
            } else {
                openAddFriend(friend, AddFriendActivity.TYPE_ADD);
            }
        }
    }
}
