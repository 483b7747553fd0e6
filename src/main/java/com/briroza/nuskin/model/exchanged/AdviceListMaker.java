package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.Advisory;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of articles; countNews is the number of articles in the category.
 */
public class AdviceListMaker {
    public List<Advisory> list;
    public int countNews;

    /**
     * A null list gives an empty one, so the adapter always gets a list.
     */
    public List<Advisory> getAdvisoryList() {
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }
}
