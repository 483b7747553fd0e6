/*
 * One privacy setting: privacyType is one of the TYPE_ record kinds, and privacyValue is PRIVATE
 * (0) or PUBLIC (1).
 */
package com.briroza.nuskin.model;

public class Privacy {


    public int privacyType;



    public int privacyValue;


    /**
     * True only for exactly 1; 0 and any other stored value read as private.
     */
    public boolean getValueToBoolean() {
        return privacyValue == Configure.PUBLIC;
    }

    public Privacy() {
    }

    public Privacy(int privacyType, int privacyValue) {
        this.privacyType = privacyType;
        this.privacyValue = privacyValue;
    }

    public final static class Configure {
        public final static int TYPE_DAILY_RECORD = 0;
        public final static int TYPE_FAT_RECORD = 1;
        public final static int TYPE_SPOTR_RECORD = 2;
        public final static int TYPE_EATING_RECORD = 3;

//        公开值为1；私密值为0
        public final static int PRIVATE = 0;
        public final static int PUBLIC = 1;

    }
}
