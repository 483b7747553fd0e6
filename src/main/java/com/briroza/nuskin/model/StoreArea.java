package com.briroza.nuskin.model;

/**
 * A region of stores.
 */
public class StoreArea {
    public String id;
    public String name;
}
