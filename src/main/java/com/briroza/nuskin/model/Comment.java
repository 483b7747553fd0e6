package com.briroza.nuskin.model;

import com.briroza.common.utils.TimeUtil;

/**
 * A comment on a journal or an article. toUsername is set only for replies.
 */
public class Comment {
    public String id;
    public String uerId;
    public String username;
    public String userHeadImg;
    public String toUsername;
    public String content;
    public long createDate;

    public String getFormatDate() {
        return TimeUtil.format(createDate, TimeUtil.FORMAT_TIME);
    }
}
