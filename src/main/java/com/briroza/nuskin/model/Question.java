/*
 * One questionnaire question. getChs replaces a missing choice list with an empty one and keeps
 * it, so later calls and any additions share that list.
 */
package com.briroza.nuskin.model;

import java.util.ArrayList;

/**
 * One questionnaire question with its choices.
 */
public class Question {
    public String questionId;
    public String questionName;
    public ArrayList<QuestionAnswer> chs;

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionName() {
        return questionName;
    }

    public ArrayList<QuestionAnswer> getChs() {
        if (chs == null) {
            chs = new ArrayList<>();
        }
        return chs;
    }
}
