/*
 * Request body for submitting a questionnaire: the investigation id plus one QuestionAnswers per
 * question. The fields are private and set through setters before the object is serialized.
 */
package com.briroza.nuskin.model;

import java.util.List;

/**
 * The answers sent for a questionnaire: one entry per question with the chosen ids.
 */
public class QuestionSurveyParam {
    private String investigationId;
    private List<QuestionAnswers> questions;

    public String getInvestigationId() {
        return investigationId;
    }

    public void setInvestigationId(String investigationId) {
        this.investigationId = investigationId;
    }

    public List<QuestionAnswers> getQuestions() {
        return questions;
    }

    public void setQuestions(List<QuestionAnswers> questions) {
        this.questions = questions;
    }

    /**
     * A non-static inner class: each instance needs an enclosing QuestionSurveyParam and is
     * created as param.new QuestionAnswers().
     */
    public class QuestionAnswers {
        private String questionId;
        /**
         * A list, so a question with several chosen answers sends all of their ids.
         */
        private List<String> chsIds;

        public String getQuestionId() {
            return questionId;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public List<String> getChsIds() {
            return chsIds;
        }

        public void setChsIds(List<String> chsIds) {
            this.chsIds = chsIds;
        }
    }
}
