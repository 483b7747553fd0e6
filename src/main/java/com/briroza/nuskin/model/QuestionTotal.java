/*
 * Wraps the questionnaire response. success and msg are text, and investigation holds the id and
 * the questions to show.
 */
package com.briroza.nuskin.model;

import java.util.List;

/**
 * The questionnaire: success "true"/"false", msg shown on failure, and the investigation.
 */
public class QuestionTotal {
    public String success;
    public String msg;
    public Investigation investigation;

    public String getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Investigation getInvestigation() {
        return investigation;
    }

    public static class Investigation {
        public String investigationId;
        /**
         * Unlike Question.getChs, getQuestions does not replace a missing list, so it may return
         * null.
         */
        public List<Question> questions;

        public String getInvestigationId() {
            return investigationId;
        }

        public List<Question> getQuestions() {
            return questions;
        }
    }
}
