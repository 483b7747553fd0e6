package com.briroza.nuskin.model;

import java.io.Serializable;

/**
 * An article recommended after a questionnaire; createDate is the date text shown with it.
 */
public class QuestionSurveyAdviceIntent implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String newTitle;
    public String createDate;
    public String imgurl;

    public String getId() {
        return id;
    }

    public String getNewTitle() {
        return newTitle;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getImgurl() {
        return imgurl;
    }
}
