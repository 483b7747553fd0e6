package com.briroza.nuskin.model;

/**
 * Whether unread messages exist, as "true"/"false": questionnaire results and inactive users.
 */
public class MessageCenterHasRemind {
    public String investigation;
    public String noactive;

    public String getInvestigation() {
        return investigation;
    }

    public String getNoactive() {
        return noactive;
    }
}
