package com.briroza.nuskin.model;

import java.io.Serializable;

/**
 * Advice after a questionnaire: the suggestion and the aerobic and anaerobic exercise texts.
 */
public class QuestionSurveyAdvice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String suggestContent;
    public String aerobicExercise;
    public String anaerobicExercise;

    public String getSuggestContent() {
        return suggestContent;
    }

    public String getAerobicExercise() {
        return aerobicExercise;
    }

    public String getAnaerobicExercise() {
        return anaerobicExercise;
    }
}
