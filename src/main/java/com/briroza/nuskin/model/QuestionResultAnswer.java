package com.briroza.nuskin.model;

/**
 * A chosen answer; optionType "1" is a picture (imgUrl), "0" a text (chsValue).
 */
public class QuestionResultAnswer {
    public String chsValue;
    public String optionType;
    public String imgUrl;

    public String getChsValue() {
        return chsValue;
    }

    public String getOptionType() {
        return optionType;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
