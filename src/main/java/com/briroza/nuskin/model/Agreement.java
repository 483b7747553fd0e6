package com.briroza.nuskin.model;

public class Agreement {
    /**
     * HTML of the user agreement.
     */
    public String agreementDetails;
}
