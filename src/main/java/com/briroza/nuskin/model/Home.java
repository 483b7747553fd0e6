/*
 * Home screen summary. Both getters avoid returning null: missing indicators give a new
 * BodyIndicators on each call, and a missing fat series is replaced by five zero points.
 */
package com.briroza.nuskin.model;

import java.util.ArrayList;
import java.util.List;

public class Home {

    public int usedDay;
    public List<ChartEntry> fatRatio;
    public BodyIndicators indicators;

    public String banner;

    public BodyIndicators getBodyIndicators() {
        return indicators == null ? new BodyIndicators() : indicators;
    }

    /**
     * Fills the field once with labels "0", "7", "14", "21" and "28", each with value "0", so
     * later calls return that same stored list.
     */
    public List<ChartEntry> getFatRatio() {
        if (fatRatio == null) {
            fatRatio = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                fatRatio.add(new ChartEntry(String.valueOf(i * 7), 0 + ""));
            }
        }
        return fatRatio;
    }

    public final static String KEY_CACHE = "key_home_cache";

    public final static class Key {

        public final static String NEED_REFRESH = "home_info_need_refresh";
    }
}
