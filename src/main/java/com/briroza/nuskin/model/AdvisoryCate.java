package com.briroza.nuskin.model;

/**
 * Article category: itemName is the label, itemValue the category id, itemNameB its image.
 */
public class AdvisoryCate {
    public String itemName;
    public String itemValue;
    public String itemNameB;
}
