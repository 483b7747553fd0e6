/*
 * Holds one article of the advisory list; getFormatDate renders createDate with TimeUtil.Format4.
 */
package com.briroza.nuskin.model;

import com.briroza.common.utils.TimeUtil;

/**
 * One article of the advisory list.
 */
public class Advisory {
    public String id;
    public String newTitle;
    public String imgurl;
    public int praiseNum;
    public long createDate;

    public String getFormatDate() {
        return TimeUtil.format(createDate, TimeUtil.Format4);
    }
}
