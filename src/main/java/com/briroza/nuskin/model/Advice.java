package com.briroza.nuskin.model;

/**
 * Advice for the record screen: good 0 hides the status row, 2 is the bad state, any other value
 * the good state.
 */
public class Advice {
    public String advice;
    public int good;
}
