/*
 * Holds one paired wristband's address, name and status, and builds its display name from the name
 * plus a bracketed tag cut from the address; the nested Key class groups constant keys, a default
 * name and index numbers.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;

import com.briroza.common.utils.Utils;

public class Wristband {

    public String address;
    public String name;
    public String flag;
    public int status;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Builds the tag by splitting the address on colons: with two or more pieces it passes the
     * last two between brackets to Utils.plusString, so AA:BB:CC:DD:EE:FF gives the pieces EE and
     * FF; an empty or null address gives an empty tag.
     */
    public String getFlag() {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        String[] split = address.split(":");
        if (split.length >= 2) {
            return Utils.plusString("(", split[split.length - 2], split[split.length - 1], ")");
        }
        return Utils.plusString("(", split, ")");
    }

    public String getShowName() {
        return Utils.plusString(getName(), getFlag());
    }

    public static final class Key {
        public static final String DEFAULT_NAME = "M6";
        public static final String ADDRESS = "wristband_address";
        public static final String NAME = "wristband_name";
        public static final String SLEEP_DEEP_TIME = "deepTime";
        public static final String SLEEP_LIGHT_TIME = "lightTime";
        public static final String SYNC_DATE = "synchroDate";
        public static final String STEP = "stepNum";
        public static final int INDEX_STEP = 1;
        public static final int INDEX_DISTANCE = 2;
        public static final int INDEX_CALORIE = 3;
        public static final int INDEX_SLEEP = 4;
    }
}
