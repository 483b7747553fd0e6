package com.briroza.common.utils.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON syntax check: one well-formed value, nothing but white space around it.
 */
public class JsonValidator {

    /**
     * @return true only when text is one well-formed JSON value; false for null
     */
    public boolean validate(String text) {
        return text != null && JSON.isValid(text);
    }
}
