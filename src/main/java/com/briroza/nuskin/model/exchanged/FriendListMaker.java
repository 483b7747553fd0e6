/*
 * Holds a page of friends from the server with their total, and marks which of them are already
 * chosen.
 */
package com.briroza.nuskin.model.exchanged;

import android.text.TextUtils;

import com.briroza.nuskin.model.Friend;

import java.util.ArrayList;
import java.util.List;

public class FriendListMaker {
    public List<Friend> lstUserVO;
    public int totalFriends;


    /**
     * For each friend in the given list, finds the server entry with the same userId, sets its
     * state to true and puts that entry into the given list in its place; returns the server list,
     * or a new empty list if that is null.
     */
    public List<Friend> makeStateFriendList(List<Friend> list) {
        if (lstUserVO == null) {
            return new ArrayList<>();
        }
        if (list == null) {
            return lstUserVO;
        }
        for (int i = 0; i < list.size(); i++) {
            Friend friend = list.get(i);
            for (Friend item : lstUserVO) {
                if (TextUtils.equals(friend.userId, item.userId)) {
                    item.state = true;
                    list.set(i, item);
                    break;
                }
            }
        }
        return lstUserVO;
    }
}
