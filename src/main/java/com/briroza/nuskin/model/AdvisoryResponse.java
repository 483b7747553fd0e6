/*
 * Holds one advisory item together with its comment data, through getters and setters, though the
 * comments field is also public.
 */
package com.briroza.nuskin.model;

public class AdvisoryResponse {
    private Advisory news;
    public CommentMaker comments;

    public Advisory getNews() {
        return news;
    }

    public void setNews(Advisory news) {
        this.news = news;
    }

    public CommentMaker getComments() {
        return comments;
    }

    public void setComments(CommentMaker comments) {
        this.comments = comments;
    }
}
