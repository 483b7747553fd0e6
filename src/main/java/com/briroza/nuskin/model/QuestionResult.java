/*
 * Holds the answered questions of a submitted questionnaire, each with its name and chosen
 * answers. The getters return the lists as parsed, so they may be null.
 */
package com.briroza.nuskin.model;

import java.util.List;

/**
 * The answers of one submitted questionnaire.
 */
public class QuestionResult {
    public List<QuestionResultTotal> ques;

    public List<QuestionResultTotal> getQues() {
        return ques;
    }

    public static class QuestionResultTotal {
        public String questionName;
        public List<QuestionResultAnswer> chsans;

        public String getQuestionName() {
            return questionName;
        }

        public List<QuestionResultAnswer> getChsans() {
            return chsans;
        }
    }
}
