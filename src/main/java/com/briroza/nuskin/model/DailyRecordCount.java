package com.briroza.nuskin.model;

/**
 * Unread comments and praises on my journals, with the avatar of the latest sender.
 */
public class DailyRecordCount {
    public int count;
    public String imgUrl;

    public int getCount() {
        return count;
    }
}
