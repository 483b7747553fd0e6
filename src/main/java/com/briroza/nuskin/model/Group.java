/*
 * Group entry whose equality depends only on id. TextUtils.equals treats two null ids as equal,
 * and any argument that is not a Group, including null, is logged and returns false.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;
import android.util.Log;

public class Group {

	private static final String TAG = "Group";

	public String id;
	
	public String title;
	
	public String userNum;

	public boolean state;
	
	public String createBy;

	public String groupFlag;

	public static final class Key {

		public final static String ID = "groupId";
	}


	@Override
	public boolean equals(Object o) {

		if(!(o instanceof Group)) {
			Log.i(TAG, "equals: is not same");
			return false;
		}
		Group other = (Group) o;
		return TextUtils.equals(this.id, other.id);
	}
}
