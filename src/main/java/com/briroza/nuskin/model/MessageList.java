package com.briroza.nuskin.model;

/**
 * One message of the message centre. isRead "0" is unread; typeId is the id of the thing the
 * message is about (the questionnaire result or the inactive user's record).
 */
public class MessageList {
    public String id;
    public String typeId;
    public String isRead;
    public String content;
    public long createDate;

    public String getId() {
        return id;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getIsRead() {
        return isRead;
    }

    public String getContent() {
        return content;
    }

    public long getCreateDate() {
        return createDate;
    }
}
