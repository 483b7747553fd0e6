package com.briroza.nuskin.model;

/**
 * A report reason; isChecked is the user's choice in the dialog.
 */
public class Report {
    public String id;
    public String remarks;
    public boolean isChecked;
}
