package com.briroza.nuskin.model;

public class JifenRule {
    /**
     * HTML of the points rules.
     */
    public String content;
}
