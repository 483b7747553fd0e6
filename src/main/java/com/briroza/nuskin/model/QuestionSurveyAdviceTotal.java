/*
 * Wraps the questionnaire answer. The nested advice and article types are Serializable as well, so
 * the whole answer can be passed between screens as one object.
 */
package com.briroza.nuskin.model;

import java.io.Serializable;

/**
 * Answer to a submitted questionnaire: success "true"/"false", the advice and the diet, motion
 * and product articles.
 */
public class QuestionSurveyAdviceTotal implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is text rather than a boolean, so callers must compare it with "true".
     */
    public String success;
    public QuestionSurveyAdvice answer;
    public QuestionSurveyAdviceIntent dietNew;
    public QuestionSurveyAdviceIntent motionNew;
    public QuestionSurveyAdviceIntent productNew;

    public String getSuccess() {
        return success;
    }

    public QuestionSurveyAdvice getAnswer() {
        return answer;
    }

    public QuestionSurveyAdviceIntent getDietNew() {
        return dietNew;
    }

    public QuestionSurveyAdviceIntent getMotionNew() {
        return motionNew;
    }

    public QuestionSurveyAdviceIntent getProductNew() {
        return productNew;
    }
}
