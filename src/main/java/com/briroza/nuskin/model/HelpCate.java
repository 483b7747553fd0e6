package com.briroza.nuskin.model;

import java.util.List;

/**
 * A help category; its entries are handed on as JSON to the help list.
 */
public class HelpCate {
    public String name;
    public List<Object> helps;
}
