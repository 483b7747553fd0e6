/*
 * Pairs a friend's home summary with that friend's profile. The getters read through to the
 * summary and give 0, null or a zero-filled five-point fat series when no summary is present.
 */
package com.briroza.nuskin.model;

import java.util.List;

public class FriendFatRecord {
    public Home indexResponse;
    public User moduleUser;

    public int getUsedDate() {
        if (indexResponse==null)
            return 0;
        return indexResponse.usedDay;
    }

    public BodyIndicators getBodyIndicators() {
        if (indexResponse==null)
            return null;
        return indexResponse.indicators;
    }

    public List<ChartEntry> getFatRatio() {
        if (indexResponse==null)
            return new Home().getFatRatio();
        return indexResponse.getFatRatio();
    }
}
