/*
 * Keeps the friends picked for a group in two lists: their user ids and the Friend objects. The
 * add methods skip duplicates, ids by equals and friends by userId, while the two remove methods
 * act on one list each, so a caller must update both. makeByFriends rebuilds a maker whose ids
 * come only from the friends it holds.
 */
package com.briroza.nuskin.model.exchanged;

import android.text.TextUtils;

import com.briroza.nuskin.model.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends chosen for a group: their ids and the friends themselves, kept in step.
 */
public class SelectFriendMaker {
    public List<String> ids = new ArrayList<>();
    public List<Friend> friends = new ArrayList<>();

    public void addId(String id) {
        if (!ids.contains(id)) {
            ids.add(id);
        }
    }

    public void removeId(String id) {
        // List.remove(Object) drops only the first match; because addId refuses duplicates, that
        // is the only one.
        ids.remove(id);
    }

    public void addFriend(Friend friend) {
        // Friends are matched by userId through TextUtils.equals, so two friends whose userIds are
        // both null count as the same.
        if (indexOf(friend) < 0) {
            friends.add(friend);
        }
    }

    public void removeFriend(Friend friend) {
        int index = indexOf(friend);
        if (index >= 0) {
            friends.remove(index);
        }
    }

    /**
     * A new maker holding these friends and their user ids.
     */
    public SelectFriendMaker makeByFriends() {
        SelectFriendMaker maker = new SelectFriendMaker();
        if (friends != null) {
            for (Friend friend : friends) {
                // The ids are rebuilt from the friends, so an id that has no matching friend is
                // left out of the new maker.
                maker.addId(friend.userId);
                maker.addFriend(friend);
            }
        }
        return maker;
    }

    private int indexOf(Friend friend) {
        for (int i = 0; i < friends.size(); i++) {
            if (TextUtils.equals(friends.get(i).userId, friend.userId)) {
                return i;
            }
        }
        return -1;
    }
}
