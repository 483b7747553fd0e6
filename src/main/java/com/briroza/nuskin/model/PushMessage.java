/*
 * Carries the fields of a push message or a local meal reminder, all as text. Being Serializable,
 * it can be placed in an Intent or Bundle as a single object.
 */
package com.briroza.nuskin.model;

import java.io.Serializable;

/**
 * A push message or a local meal reminder. type: 1 and 3 open the main screen, 2 the article id.
 */
public class PushMessage implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized copies readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String type;
    public String id;
    public String remind;
    public String notificationContent;
    public String logo;
    public String remindToEat;
    public String remindEatType;

    public String getType() {
        return type;
    }

    /**
     * type is the only field with a setter; the others are read through getters or the public
     * fields.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getRemind() {
        return remind;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public String getLogo() {
        return logo;
    }

    public String getRemindToEat() {
        return remindToEat;
    }

    public String getRemindEatType() {
        return remindEatType;
    }

}
