/*
 * Holds the band data as a list with one WristbandData per day.
 */
package com.briroza.nuskin.model;

import java.util.List;

public class ListWristbandData {
    public List<WristbandData> list;
}
