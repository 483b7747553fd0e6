package com.briroza.nuskin.model;

/**
 * One choice of a question. optionType "1" shows imgUrl, "0" the text chsValue. isSelect is the
 * user's choice on this device.
 */
public class QuestionAnswer {
    public String chsId;
    public String chsValue;
    public String optionType;
    public String imgUrl;
    public boolean isSelect;

    public String getChsId() {
        return chsId;
    }

    public String getChsValue() {
        return chsValue;
    }

    public String getOptionType() {
        return optionType;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }
}
