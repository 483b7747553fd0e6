/*
 * User profile mapped to JSON through fastjson annotations, plus static input checks for
 * registration and password forms. Numeric profile values are held as strings, and the getters
 * parse them, giving 0 or "" for empty text. Each derived getter is marked serialize = false, so
 * it is not written out as an extra JSON property. On the first failure a validator shows a
 * one-button BaseDialog with the matching message and returns false or null, so callers only test
 * the result. Meal flags count only while saveTime falls on today.
 */
package com.briroza.nuskin.model;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.briroza.common.utils.PhoneNumberUtils;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User {

	public String id;

	public String username;

	public String tall;

	public String initialWeigth;

	public String intialFatRatio;

	public String targetFatRatio;

	public String targetWeight;

	public String phone;

	public String phoneCode;

	public String email;

	public String sex;

	public String birthday;

	public String headPic;

	public int areaId;

	public String areaName;

	public String follower;

	public String followerPhone;

	public String cmCode;

	public long useProdDate;

	public int isEatBreakfast;
	public int isEatLunch;
	public int isEatDinner;
	//	交易积分
	public int totalPoint;

	//	已使用积分
	public int usedPoint;
	
	public int age;

	public long firstStartDate;
	
	public int unReadFriendsApply;
	
	public long saveTime;

	public String token;

	/**
	 * 是否吃过早餐
	 */
	@JSONField(serialize = false)
	public boolean isEatingBreakfast() {
		// A meal counts as eaten only if the flag is EAT and saveTime is today according to
		// TimeUtil.isToday, so flags left from an earlier day read as false without being reset.
		return isEatBreakfast == Configure.EAT && TimeUtil.isToday(saveTime);
	}
	/**
	 * 是否吃过午餐
	 */
	@JSONField(serialize = false)
	public boolean isEatingLunch() {
		return isEatLunch == Configure.EAT&& TimeUtil.isToday(saveTime);
	}
	/**
	 * 是否吃过晚餐
	 */
	@JSONField(serialize = false)
	public boolean isEatingDinner() {
		return isEatDinner == Configure.EAT&& TimeUtil.isToday(saveTime);
	}

	/**
	 * Codes 1, 2 and 3 set breakfast, lunch and dinner to EAT; other codes do nothing. saveTime is
	 * not touched here, so the today check in the readers still depends on its current value.
	 */
	public void setAlreadyEat(int time){
		switch (time){
			case 1:
				isEatBreakfast = Configure.EAT;
				break;
			case 2:
				isEatLunch = Configure.EAT;
				break;
			case 3:
				isEatDinner = Configure.EAT;
				break;
			default:

				break;
		}
	}

	/**
	 * Checks run in order: empty password, empty confirmation, mismatch, then length, so only the
	 * first failure is shown. Length must be 6 to 16 inclusive: 5 characters fail with
	 * password_length_error, and 16 pass.
	 */
	@JSONField(serialize = false)
	public static boolean ensurePassword(Context context, String password, String ensurePassword) {
		if (TextUtils.isEmpty(password)) {
			dialog(context, R.string.password_length_error);
			return false;
		}
		if (TextUtils.isEmpty(ensurePassword)) {
			dialog(context, R.string.please_input_ensure_password);
			return false;
		}
		if (!TextUtils.equals(password, ensurePassword)) {
			dialog(context, R.string.password_not_equals_ensure_password);
			return false;
		}
		if (password.length() >= Configure.MIN_PASSWORD && password.length() <= Configure.MAX_PASSWORD)
			return true;
		else {
			dialog(context, R.string.password_length_error);
			return false;
		}
	}



	/**
	 * Only the four listed area codes are checked, each with its own PhoneNumberUtils rule; any
	 * other code skips the switch and returns true.
	 */
	@JSONField(serialize = false)
	public static boolean isValidNumber(int cnCode, String phoneNumber) {
		switch (cnCode) {
			case Area.Key.MAINLAND:
				if (!PhoneNumberUtils.isValidNumber(phoneNumber))
					return false;
				break;

			case Area.Key.HONGKONG:
				if (!PhoneNumberUtils.isValidHKNumber(phoneNumber))
					return false;
				break;
			case Area.Key.TAIWAN:
				if (!PhoneNumberUtils.isValidTWNumber(phoneNumber))
					return false;
				break;
			case Area.Key.MACAO:
				if (!PhoneNumberUtils.isValidMCNumber(phoneNumber))
					return false;
				break;
		}
		return true;
	}

	/**
	 * Shows dialogs by default; the result is the number unchanged when it is valid and null
	 * otherwise.
	 */
	@JSONField(serialize = false)
	public static String checkPhoneNumber(Context context, int cnCode, String phoneNumber) {
		return checkPhoneNumber(context, cnCode, phoneNumber, true);
	}

	/**
	 * An empty number gives please_input_phonenumber and an invalid one gives
	 * please_valid_phonenumber; with showDialog false, both cases return null without a dialog.
	 */
	@JSONField(serialize = false)
	public static String checkPhoneNumber(Context context, int cnCode, String phoneNumber, boolean showDialog) {
		if (TextUtils.isEmpty(phoneNumber)) {
			if (showDialog) {
				dialog(context, R.string.please_input_phonenumber);
			}
			return null;
		}
		if (!isValidNumber(cnCode, phoneNumber)) {
			if (showDialog) {
				dialog(context, R.string.please_valid_phonenumber);
			}
			return null;
		}
		return phoneNumber;
	}

	/**
	 * Same order and 6 to 16 length rule as ensurePassword, but empty or wrong-length input shows
	 * new_password_length_error instead.
	 */
	@JSONField(serialize = false)
	public static boolean ensureNewPassword(Context context, String password, String ensurePassword) {
		if (TextUtils.isEmpty(password)) {
			dialog(context, R.string.new_password_length_error);
			return false;
		}
		if (TextUtils.isEmpty(ensurePassword)) {
			dialog(context, R.string.please_input_ensure_password);
			return false;
		}
		if (!TextUtils.equals(password, ensurePassword)) {
			dialog(context, R.string.password_not_equals_ensure_password);
			return false;
		}
		if (password.length() >= Configure.MIN_PASSWORD && password.length() <= Configure.MAX_PASSWORD)
			return true;
		else {
			dialog(context, R.string.new_password_length_error);
			return false;
		}
	}

	/**
	 * The length limit comes from the name_max_length integer resource. The pattern then allows
	 * only ASCII letters, digits, space, underscore and CJK ideographs U+4E00 to U+9FA5, so "ab
	 * c_2" passes and "a-b" fails.
	 */
	@JSONField(serialize = false)
	public static boolean checkUsername(Context context, String username) {
		int max = context.getResources().getInteger(R.integer.name_max_length);
		if (TextUtils.isEmpty(username) || username.length() > max) {
			dialog(context, R.string.error_input_name);
			return false;
		}
		String regex = "^[a-zA-Z0-9 _\u4e00-\u9fa5]+$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(username);
		boolean isMatch = matcher.matches();
		if (!isMatch) {
			dialog(context, R.string.user_name_effective);
			return false;
		}
		return true;

	}

	/**
	 * Points still available: 500 earned and 120 used give 380.
	 */
	@JSONField(serialize = false)
	public int getPoint() {
		return totalPoint - usedPoint;
	}

	@JSONField(serialize = false)
	public String getPointString() {
		return String.valueOf(getPoint());
	}

	/**
	 * Builds and shows the dialog at once, with no listener attached to the positive button; the
	 * dialog is returned, but the callers here ignore it.
	 */
	@JSONField(serialize = false)
	private static Dialog dialog(Context context, @StringRes int massegeId) {
		BaseDialog d = new BaseDialog.Builder(context).setMessage(massegeId)
				.setPositiveButton(R.string.yes, null).create();
		d.show();
		return d;
	}

	@JSONField(serialize = false)
	public int getSex() {
		if (TextUtils.isEmpty(sex))
			return Configure.SEX_BOY;
		sex = sex.trim();
		if (TextUtils.isEmpty(sex))
			return Configure.SEX_BOY;
		return Integer.valueOf(sex);
	}

	/**
	 * birthday holds milliseconds as text; empty text or "0" falls back to the default birth date
	 * from getDefautlBirth.
	 */
	@JSONField(serialize = false)
	public long getBirthDay() {
		long time = TextUtils.isEmpty(birthday) ? 0 : Long.valueOf(birthday);
		return time == 0 ? getDefautlBirth() : time;
	}

	@JSONField(serialize = false)
	public String getFormatBirthDay(Context aty) {
		return TimeUtil.format(getBirthDay(), aty.getString(R.string.date_format));
	}

	@JSONField(serialize = false)
	public String getFormat4BirthDay() {
		return TimeUtil.format(getBirthDay(), TimeUtil.Format4);
	}

	@JSONField(serialize = false)
	public long getTR90StartTime() {
		return useProdDate;
	}

	/**
	 * An unset useProdDate (0) gives "" rather than a formatted epoch date.
	 */
	@JSONField(serialize = false)
	public String getFormatTR90StartTime(Context mContext) {
		if (useProdDate == 0)
			return "";
		return TimeUtil.format(getTR90StartTime(), mContext.getString(R.string.date_format));
	}

	/**
	 * clear() drops all current time fields, so the result is 1 January 1980 at midnight in the
	 * default time zone, not today's hour and minute carried over.
	 */
	@JSONField(serialize = false)
	private long getDefautlBirth() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		
		calendar.set(Calendar.YEAR, 1980);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}

	/**
	 * tall is parsed as a whole number, so empty gives 0 and "170.5" throws NumberFormatException.
	 */
	@JSONField(serialize = false)
	public int getTall() {
		return TextUtils.isEmpty(tall) ? 0 : Integer.valueOf(tall);
	}
	
	@JSONField(serialize = false)
	public String getTallString() {
		return TextUtils.isEmpty(tall) ? "" : tall;
	}

	/**
	 * The numeric getters give 0 for empty text and the String getters give ""; of the String
	 * getters, only the two target ones trim.
	 */
	@JSONField(serialize = false)
	public double getInitWeigth() {
		return TextUtils.isEmpty(initialWeigth) ? 0 : Double.valueOf(initialWeigth);
	}

	@JSONField(serialize = false)
	public String getInitWeigthString() {
		return TextUtils.isEmpty(initialWeigth) ? "" : initialWeigth;
	}

	@JSONField(serialize = false)
	public double getTargetWeight() {
		return TextUtils.isEmpty(targetWeight) ? 0 : Double.valueOf(targetWeight);
	}

	@JSONField(serialize = false)
	public String getTargetWeightString() {
		return TextUtils.isEmpty(targetWeight) ? "" : targetWeight.trim();
	}

	@JSONField(serialize = false)
	public double getInitFatRatio() {
		return TextUtils.isEmpty(intialFatRatio) ? 0 : Double.valueOf(intialFatRatio);
	}

	@JSONField(serialize = false)
	public String getInitFatRatioString() {
		return TextUtils.isEmpty(intialFatRatio) ? "" : intialFatRatio;
	}

	@JSONField(serialize = false)
	public double getTargetFatRatio() {
		return TextUtils.isEmpty(targetFatRatio) ? 0 : Double.valueOf(targetFatRatio);
	}
	
	@JSONField(serialize = false)
	public String getTargetFatRatioString() {
		return TextUtils.isEmpty(targetFatRatio) ? "" : targetFatRatio.trim();
	}

	/**
	 * True when any of these eight profile fields is empty; a field holding only spaces counts as
	 * filled.
	 */
	@JSONField(serialize = false)
	public boolean isNeedPerfectinformation() {

		return TextUtils.isEmpty(username) || TextUtils.isEmpty(tall) || TextUtils.isEmpty(sex)
				|| TextUtils.isEmpty(birthday) || TextUtils.isEmpty(initialWeigth) || TextUtils.isEmpty(targetWeight)
				|| TextUtils.isEmpty(intialFatRatio) || TextUtils.isEmpty(targetFatRatio);
	}


	/**
	 * friends is a public field that UserMaker.maker sets through setFriendsCount; these accessors
	 * only wrap it.
	 */
	@JSONField(serialize = false)
	public void setFriendsCount(int count) {
		friends = count;
	}
	public int friends;
	
	@JSONField(serialize = false)
	public int getFriendsCount() {
		return friends;
	}

	@JSONField(serialize = false)
	public String getFriendsCountString() {
		return String.valueOf(friends);
	}

	/**
	 * SEX_BOY is also the fallback for a blank sex in both this getSex and Friend.getSex.
	 */
	public final static class Configure {

		public final static int SEX_BOY = 1;
		public final static int SEX_GIRL = 0;

		public final static int UN_EAT = 0;
		public final static int EAT = 1;

		public final static int MAX_PASSWORD = 16;
		public final static int MIN_PASSWORD = 6;

	}

	/**
	 * Request and storage key names; most match this class's field names, misspellings included,
	 * such as intialFatRatio and initialWeigth.
	 */
	public final static class Key {
		public final static String ID = "id";
		public final static String TOKEN = "token";
		public final static String TALL = "tall";
		public final static String USER_NAME = "username";
		public final static String PASS_WORD = "password";
		public final static String SEX= "sex";
		public final static String INIT_FAT_RATE = "intialFatRatio";
		public final static String INIT_WEIGHT = "initialWeigth";
		public final static String KEY_CURRENT_WEIGHT = "key_current_weight";
		public final static String BIRTH_DAY = "birthday";
		public final static String FOLLOW_NAME = "follower";
		public final static String FOLLOW_PHONE_NUMBER = "followerPhone";
		public final static String HEADER_IMAGE = "headPic";
		public final static String TARGET_FAT_RATE = "targetFatRatio";
		public static final String TR90_START_TIME = "useProdDate";

		public final static String TARGET_WEIGHT = "targetWeight";
		public final static String PHONE_CODE = "phoneCode";

		public final static String EMAIL = "email";
		public final static String PHONE = "phone";
		public final static String NEW_PASS_WORD = "newpassword";
		public final static String VERIFY_CODE = "code";
		public static final String KEY_USER_CACHE = "key_user_cache";
		public final static String KEY_PHONE_NUMBER = "key_save_login_phone_number";
		public final static String CN_NUMBER = "cmCode";
		public final static String AREA = "area";
	}

	/**
	 * Same text as Key.KEY_USER_CACHE.
	 */
	public static final String KEY_CACHE = "key_user_cache";
}
