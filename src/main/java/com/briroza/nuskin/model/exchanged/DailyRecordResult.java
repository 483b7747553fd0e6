/*
 * Holds one page of daily records with a total count and a last-page flag; getDailyRecordCount
 * treats a null list as zero records.
 */
package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.DailyRecord;

import java.util.List;

public class DailyRecordResult {
    public int count;
    public boolean lastPage;//是否为最后一页（true：是，false：不是）
    public List<DailyRecord> list;

    public int getDailyRecordCount() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }
}
