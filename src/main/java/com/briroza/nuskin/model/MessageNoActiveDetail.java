package com.briroza.nuskin.model;

/**
 * Detail of an inactive-user message; useProdDate is milliseconds as text.
 */
public class MessageNoActiveDetail {
    public String headPic;
    public String username;
    public String useProdDate;
    public String content;

    public String getHeadPic() {
        return headPic;
    }

    public String getUsername() {
        return username;
    }

    public String getUseProdDate() {
        return useProdDate;
    }

    public String getContent() {
        return content;
    }
}
