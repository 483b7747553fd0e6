/*
 * Holds a ranking page: the user's own ranks, totals and profile, plus the list of ranked users.
 */
package com.briroza.nuskin.model.exchanged;

import com.briroza.common.utils.MathUtils;
import com.briroza.nuskin.model.Ranking;

import java.util.List;

public class RankingMaker {
    public int countRanks;
    public String headPic;
    public List<Ranking> lstUserVO;
    public double fatReduceNum;
    public int rankInFriend;
    public int rankInSystem;
    public int sex;
    public String userName;
    public int totalPoint;
    public int stepNum;

    /**
     * Picks the value by type: 10 for totalPoint, 11 for fatReduceNum and 12 for stepNum, each
     * passed to MathUtils.roundToString with 1; any other type gives an empty string.
     */
    public String getValue(int type) {
        if (type == 11) {
            return MathUtils.roundToString(fatReduceNum, 1);
        } else if (type == 10) {
            return MathUtils.roundToString(totalPoint, 1);
        } else if (type == 12) {
            return MathUtils.roundToString(stepNum, 1);
        }
        return "";
    }
}
