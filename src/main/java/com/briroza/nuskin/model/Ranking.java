/*
 * Leaderboard row. getValue picks the number by type code: 10 gives points, 11 fat reduction and
 * 12 steps, each rounded to one decimal; any other code gives an empty string.
 */
package com.briroza.nuskin.model;

import com.briroza.common.utils.MathUtils;

public class Ranking {

	public int totalPoint;
	
	public int stepNum;
	
	public String userName;

	public String phone;

	public String headPic;

	public double fatReduceNum;

	public String getValue(int type) {

		if (type == 11) {
			return MathUtils.roundToString(fatReduceNum, 1);
		} else if (type == 10) {
			return MathUtils.roundToString(totalPoint, 1);
		} else if (type == 12) {
			return MathUtils.roundToString(stepNum, 1);
		} else return "";
	}
}
