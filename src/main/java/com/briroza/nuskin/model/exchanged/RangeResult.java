package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.Group;

import java.util.ArrayList;

/**
 * The visibility chosen for a journal, passed between screens as JSON: range 0 public, 1 only me,
 * 2 the selected groups; rangeName is the text shown for it.
 */
public class RangeResult {
    public int range;
    public String rangeName;
    public ArrayList<String> groupids = new ArrayList<>();
    public ArrayList<Group> groups = new ArrayList<>();

    public int getRange() {
        return range;
    }

    /**
     * Never null, so callers can iterate it directly.
     */
    public ArrayList<String> getGroupids() {
        if (groupids == null) {
            groupids = new ArrayList<>();
        }
        return groupids;
    }

    public ArrayList<Group> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }
}
