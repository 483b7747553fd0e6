/*
 * Maps a sport type to one index into the parallel KEYS, KCALS and sport_names tables and fills a
 * new Sport from them, so all three tables must keep the same order.
 */
package com.briroza.nuskin.util.factory;

import android.content.Context;

import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Sport;
import com.briroza.nuskin.model.Sport.Configure;

/**
 * Builds the Sport row of one sport type: title from R.array.sport_names (index 0 is the step
 * type 100, then types 1..10), key, kcal rate and aerobic flag from Sport.Configure.
 */
public class SportFactory {

    private static final String[] KEYS = {"step", "walk", "run", "bike", "dance", "ball", "swim",
            "push_up", "plank", "yoga", "weight_training"};

    /**
     * The step entry has a kcal rate of 0.
     */
    private static final float[] KCALS = {0, Configure.KCAL_WALK, Configure.KCAL_RUN,
            Configure.KCAL_BIKE, Configure.KCAL_DANCE, Configure.KCAL_BALL, Configure.KCAL_SWIM,
            Configure.KCAL_FWC, Configure.KCAL_PBZC, Configure.KCAL_YOGA, Configure.KCAL_ZL};

    public static Sport create(Context context, int type) {
        // Other types are used directly as the index, e.g. type 3 gives KEYS[3] "bike".
        int index = type == Configure.TYPE_STEP ? 0 : type;
        if (index < 0 || index >= KEYS.length) {
            throw new IllegalArgumentException("unknown sport type " + type);
        }
        Sport sport = new Sport();
        sport.sportsType = type;
        sport.type = KEYS[index];
        sport.title = context.getResources().getStringArray(R.array.sport_names)[index];
        sport.ruleKcal = KCALS[index];
        // Types from TYPE_FWC up to TYPE_ZL, inclusive, are marked NO_OXYGEN; all others are
        // marked OXYGEN.
        sport.isOxygen = type >= Configure.TYPE_FWC && type <= Configure.TYPE_ZL
                ? Configure.NO_OXYGEN : Configure.OXYGEN;
        return sport;
    }
}
