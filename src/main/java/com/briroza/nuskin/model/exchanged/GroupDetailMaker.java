/*
 * Holds a friend group's id, name and members; getFriendIds collects the members' userIds in list
 * order, so members u1 and u2 give [u1, u2], and a null member list gives an empty list.
 */
package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组信息实体类
 */
public class GroupDetailMaker {
    /**
     * 分组id
     */
    public String groupId;
    /**
     * 分组名称
     */
    public String name;
    /**
     * 分组的好友列表
     */
    public List<Friend> lstUserVO;

    public List<String> getFriendIds(){
        List<String> ids = new ArrayList<>();
        if (lstUserVO == null){
            return ids;
        }
        for (Friend friend : lstUserVO) {
            ids.add(friend.userId);
        }
        return ids;
    }
}
