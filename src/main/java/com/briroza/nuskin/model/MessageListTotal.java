package com.briroza.nuskin.model;

import java.util.List;

/**
 * One page of messages; lastPage is "true" on the last page.
 */
public class MessageListTotal {
    public List<MessageList> list;
    public String lastPage;

    public List<MessageList> getList() {
        return list;
    }

    public String getLastPage() {
        return lastPage;
    }
}
