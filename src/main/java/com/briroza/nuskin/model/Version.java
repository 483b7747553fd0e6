package com.briroza.nuskin.model;

/**
 * Update check: whether the installed version is the newest, the newest version name, its
 * download address and whether the update is forced.
 */
public class Version {
    public boolean newest;
    public String newestVersion;
    public String androidDownload;
    public boolean force;
}
