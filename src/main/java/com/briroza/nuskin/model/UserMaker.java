/*
 * Unpacks a combined response. maker copies the separate friend counts into userinfo and returns
 * it, or returns null when userinfo is absent. getBlob sets global's id to 0 before returning it.
 */
package com.briroza.nuskin.model;

public class UserMaker {

    public Blob global;

    public User userinfo;

    public int friends;
    public int unReadFriendsApply;

    public User maker() {
        if(userinfo==null)
            return null;
        userinfo.setFriendsCount(friends);
        userinfo.unReadFriendsApply = unReadFriendsApply;
        return userinfo;
    }

    public Blob getBlob(){
        global.setId(0L);
        return global;
    }
}
