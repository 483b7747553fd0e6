/*
 * History page of daily indicators; getBodyIndicators returns the first entry, or null when the
 * list is null or empty.
 */
package com.briroza.nuskin.model;

import java.util.List;

public class HistoryData {

    public int countModuleIndicatorsDay;

    public List<BodyIndicators> lstModuleIndicatorsDay;

    public BodyIndicators getBodyIndicators() {
        if (lstModuleIndicatorsDay == null || lstModuleIndicatorsDay.size() == 0)
            return null;
        return lstModuleIndicatorsDay.get(0);
    }
}
