/*
 * Bundles a journal post with its comment page and the users who praised it, forwarding paging and
 * image queries to those parts.
 */
package com.briroza.nuskin.model;

import java.util.List;

public class DailyRecordDetailMaker {
    public DailyRecord jornal;
    public CommentMaker comments;
    public List<User> praiseUsers;
    public int praiseTotal;

    /**
     * @return 是否是最后一页
     */
    public boolean isLastPage() {
        // Reads lastPage from comments, so comments must be set before this is called.
        return comments.lastPage;
    }

    /**
     * @return 第一张中图
     * @see DailyRecord
     */
    public String getFirstMediumImags() {
        // Null when jornal is null; otherwise whatever DailyRecord returns, which may also be
        // null.
        if (jornal != null) {
            return jornal.getFirstMediumImags();
        }
        return null;
    }

    /**
     * @return 第一张大图
     * @see DailyRecord
     */
    public String getFirstLargeImags() {
        if (jornal != null) {
            return jornal.getFirstLargeImags();
        }
        return null;
    }
}
