package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.Sport;

import java.util.List;

/**
 * Body of the sport requests: the day in milliseconds and, for an upload, its sports.
 */
public class SportMaker {
    public long day;
    public List<Sport> list;
}
