package com.briroza.nuskin.model;

/**
 * Advice after a meal is saved, one tip per food colour.
 */
public class FoodRecordTip {
    public Tip green;
    public Tip red;
    public Tip yellow;

    public Tip getGreen() {
        return green;
    }

    public Tip getRed() {
        return red;
    }

    public Tip getYellow() {
        return yellow;
    }

    public static class Tip {
        public String title;
        public String rate;

        public String getTitle() {
            return title;
        }

        public String getRate() {
            return rate;
        }
    }
}
