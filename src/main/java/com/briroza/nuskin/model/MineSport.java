/*
 * Own activity totals. Sleep times are stored in minutes and shown in hours rounded to one
 * decimal, with zero shown as "0".
 */
package com.briroza.nuskin.model;

import com.briroza.common.utils.MathUtils;

public class MineSport {

	public int stepNum;

	public float deepTime;

	public float lightTime;
	
	public float calorie;

	public float sleepTotalTime;


	/**
	 * Parses and adds the two hour strings rather than the raw minutes, so each part is rounded
	 * before the sum is rounded again.
	 */
	public String getSleepTotalTime() {
		float time = Float.valueOf(getDeepTimeString()) + Float.valueOf(getLightTimeString());
		if (time == 0f) return "0";
		else return MathUtils.roundToString(time, 1);
	}

	public String getDeepTimeString() {
		if (deepTime == 0f) return "0";
		else return MathUtils.roundToString(deepTime / 60F, 1);
	}

	public String getLightTimeString() {
		if (lightTime == 0f) return "0";
		else return MathUtils.roundToString(lightTime / 60F, 1);
	}
}
