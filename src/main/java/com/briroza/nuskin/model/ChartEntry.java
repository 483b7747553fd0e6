/*
 * Carries one chart point: a label and up to two values kept as text, with helpers that read each
 * value as minutes and return hours.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;

public class ChartEntry {
    public String itemName;
    public String itemValue;
    public String itemValueB;

    public ChartEntry() {
    }

    public ChartEntry(String name, String value) {
        this.itemName = name;
        this.itemValue = value;
    }

    /**
     * 转化为小时
     * @return 小时 单位 : 小时
     */
    public Float getFormatToHour() {
        // Empty text gives 0; otherwise minutes are divided by 60, e.g. "90" gives 1.5f.
        if (TextUtils.isEmpty(itemValue)) {
            return 0f;
        }
        float minute = Float.valueOf(itemValue);
        return minute / 60f;
    }


    /**
     * Same conversion for the second value, itemValueB.
     */
    public Float getBFormatToHour() {
        if (TextUtils.isEmpty(itemValueB)) {
            return 0f;
        }
        float minute = Float.valueOf(itemValueB);
        return minute / 60f;
    }


}
