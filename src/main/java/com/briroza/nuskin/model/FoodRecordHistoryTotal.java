package com.briroza.nuskin.model;

import java.util.List;

/**
 * One page of the food history; total is the number of days as integer text.
 */
public class FoodRecordHistoryTotal {
    public List<FoodRecordHistory> list;
    public String total;

    public List<FoodRecordHistory> getList() {
        return list;
    }

    public String getTotal() {
        return total;
    }
}
