/*
 * Wraps the article detail response: news carries the title, HTML body, picture, praise count and
 * state, and creation time. Its getters return the parsed fields unchanged.
 */
package com.briroza.nuskin.model;

import com.briroza.common.utils.TimeUtil;

public class AdvisoryDetail {
    public NewsBean news;

    public NewsBean getNews() {
        return news;
    }

    public static class NewsBean {
        public String newTitle;
        /**
         * HTML of the article.
         */
        public String content;
        public String imgurl;
        public int praiseNum;
        public boolean isPraised;
        public long createDate;

        public String getNewTitle() {
            return newTitle;
        }

        public String getContent() {
            return content;
        }

        public String getImgurl() {
            return imgurl;
        }

        public int getPraiseNum() {
            return praiseNum;
        }

        public boolean isPraised() {
            return isPraised;
        }

        /**
         * Uses the same TimeUtil.Format4 as Advisory, so the list and the detail show a date in
         * one format.
         */
        public String getFormatDate() {
            return TimeUtil.format(createDate, TimeUtil.Format4);
        }
    }
}
