package com.briroza.nuskin.model;

/**
 * One day of band data; debugTime is the day as yyyyMMdd, the times are minutes.
 */
public class WristbandData {
    public String debugTime;
    public long synchroDate;
    public int stepNum;
    public int lightTime;
    public int deepTime;
}
