package com.briroza.nuskin.model.exchanged;

import java.util.List;

/**
 * Body for creating (no groupId) or updating a group with its member ids.
 */
public class GroupParamMaker {
    public String groupId;
    public String name;
    public List<String> lstUserIds;
}
