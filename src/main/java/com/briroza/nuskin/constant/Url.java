/*
 * Builds every server endpoint address from one shared, mutable base URL held in a static field.
 * init sets that base from a resource, setServerUrl may later replace it, and each endpoint method
 * reads it at call time through api. Because nothing caches a result, an address fetched before an
 * area change still points at the old server, while any address fetched afterwards points at the
 * new one. withSlash keeps the base ending in a slash, so api can append a method name without a
 * separator.
 */
package com.briroza.nuskin.constant;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Area;

/**
 * Server addresses. The first base URL is the string resource server_url; once an area is known,
 * setServerUrl switches to that area's url. Each endpoint is the base URL plus the method name.
 */
public class Url {

    private static final String TAG = "Url";

    /**
     * Every write to this field goes through withSlash, so once set it ends with a slash; it is
     * null until init has run.
     */
    private static String sBaseUrl;

    /**
     * Must run before any endpoint method, since api concatenates whatever this field holds;
     * calling it again also drops any area URL chosen since.
     */
    public static void init(Context context) {
        // getString reads the resource for the context's current configuration, so the starting
        // server can differ between resource qualifiers.
        sBaseUrl = withSlash(context.getString(R.string.server_url));
    }

    /**
     * A null area or an area without url leaves the current base URL.
     */
    public static void setServerUrl(Area area) {
        // TextUtils.isEmpty is true for both null and "", so an area with a blank url keeps the
        // current server instead of producing the base "/".
        if (area == null || TextUtils.isEmpty(area.url)) {
            // Only logs; no exception or callback tells the caller that the switch did not happen.
            Log.i(TAG, "setServerUrl: no area url, keep " + sBaseUrl);
            return;
        }
        // From here on, every endpoint method resolves against the area's server until init or
        // another setServerUrl call replaces it.
        sBaseUrl = withSlash(area.url);
    }

    /**
     * Returns the slash-terminated base, or null before init.
     */
    public static String getBaseUrl() {
        return sBaseUrl;
    }

    private static String withSlash(String url) {
        // Appends a slash only when it is missing, so "api/v1" and "api/v1/" both become "api/v1/"
        // and a second call changes nothing.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Plain concatenation with no encoding or separator: with the base "host/app/",
     * api("addFriend") returns "host/app/addFriend". The name must therefore not start with a
     * slash, or the address would contain "//".
     */
    private static String api(String name) {
        return sBaseUrl + name;
    }

    /** The fixed picture shared to WeChat Moments. */
    public static String sharePicURL() {
        // Unlike the other endpoints this name is a file, but it is built the same way, so it also
        // follows the current area's server.
        return api("share_pic.png");
    }

    /**
     * Every endpoint method from here to the end of the class returns the current base followed by
     * exactly the method name given to api, evaluated fresh on each call.
     */
    public static String acceptOrRejectFriend() {
        return api("acceptOrRejectFriend");
    }

    public static String addFriend() {
        return api("addFriend");
    }

    public static String addOrUpdateGroup() {
        return api("addOrUpdateGroup");
    }

    public static String calendarList() {
        return api("calendarList");
    }

    public static String cancelExchange() {
        return api("cancelExchange");
    }

    public static String cancelFavAdvisory() {
        return api("cancelFavAdvisory");
    }

    public static String cancelFavDailyRecord() {
        return api("cancelFavDailyRecord");
    }

    public static String changePhone() {
        return api("changePhone");
    }

    public static String changeReadStatus() {
        return api("changeReadStatus");
    }

    public static String commentDailyRecord() {
        return api("commentDailyRecord");
    }

    public static String deleteComment() {
        return api("deleteComment");
    }

    public static String deleteDailyRecord() {
        return api("deleteDailyRecord");
    }

    public static String deleteFriend() {
        return api("deleteFriend");
    }

    public static String deleteGroup() {
        return api("deleteGroup");
    }

    public static String exchangeGift() {
        return api("exchangeGift");
    }

    public static String exchangeGiftHistory() {
        return api("exchangeGiftHistory");
    }

    public static String favAdvisory() {
        return api("favAdvisory");
    }

    public static String favDailyRecord() {
        return api("favDailyRecord");
    }

    public static String getAdvice() {
        return api("getAdvice");
    }

    public static String getAdvisoryCate() {
        return api("getAdvisoryCate");
    }

    public static String getAdvisoryDetail() {
        return api("getAdvisoryDetail");
    }

    public static String getAdvisoryList() {
        return api("getAdvisoryList");
    }

    public static String getAdvisoryPVUV() {
        return api("getAdvisoryPVUV");
    }

    public static String getAgreementUrl() {
        return api("getAgreementUrl");
    }

    public static String getAllMyFriends() {
        return api("getAllMyFriends");
    }

    public static String getApplyFriendList() {
        return api("getApplyFriendList");
    }

    public static String getCoupon() {
        return api("getCoupon");
    }

    public static String getCustomRecord() {
        return api("getCustomRecord");
    }

    public static String getDailyRecordComments() {
        return api("getDailyRecordComments");
    }

    public static String getDailyRecordDetail() {
        return api("getDailyRecordDetail");
    }

    public static String getEatingAdvisoryInfo() {
        return api("getEatingAdvisoryInfo");
    }

    public static String getFatRanking() {
        return api("getFatRanking");
    }

    public static String getFoodCookType() {
        return api("getFoodCookType");
    }

    public static String getFoodRecord() {
        return api("getFoodRecord");
    }

    public static String getForgetPasswordUrl() {
        return api("getForgetPasswordUrl");
    }

    public static String getFriendDailyRecords() {
        return api("getFriendDailyRecords");
    }

    public static String getFriendFatRatio() {
        return api("getFriendFatRatio");
    }

    public static String getFriendFoodRecord() {
        return api("getFriendFoodRecord");
    }

    public static String getFriendInfo() {
        return api("getFriendInfo");
    }

    public static String getFriendSportCustomRecord() {
        return api("getFriendSportCustomRecord");
    }

    public static String getFriendSportMonthRecord() {
        return api("getFriendSportMonthRecord");
    }

    public static String getFriendSportSeasonRecord() {
        return api("getFriendSportSeasonRecord");
    }

    public static String getFriendSportWeekRecord() {
        return api("getFriendSportWeekRecord");
    }

    /**
     * The path segment is "getGetFollower", including the doubled "Get"; only this string is sent,
     * whatever the method is called.
     */
    public static String getGetFollower() {
        return api("getGetFollower");
    }

    public static String getGiftList() {
        return api("getGiftList");
    }

    public static String getGroupDetail() {
        return api("getGroupDetail");
    }

    public static String getGroupList() {
        return api("getGroupList");
    }

    public static String getHasNewMessage() {
        return api("getHasNewMessage");
    }

    public static String getHelps() {
        return api("getHelps");
    }

    public static String getHistoryData() {
        return api("getHistoryData");
    }

    public static String getHome() {
        return api("getHome");
    }

    public static String getIndicatorInfo() {
        return api("getIndicatorInfo");
    }

    public static String getInvestigationResult() {
        return api("getInvestigationResult");
    }

    public static String getInvestigationResultById() {
        return api("getInvestigationResultById");
    }

    public static String getJiFenRanking() {
        return api("getJiFenRanking");
    }

    public static String getJiFenRule() {
        return api("getJiFenRule");
    }

    public static String getLoginUrl() {
        return api("getLoginUrl");
    }

    public static String getMessageList() {
        return api("getMessageList");
    }

    public static String getMineDailyRecords() {
        return api("getMineDailyRecords");
    }

    public static String getModifyPasswordUrl() {
        return api("getModifyPasswordUrl");
    }

    public static String getMonthRecord() {
        return api("getMonthRecord");
    }

    public static String getNoActiveResultById() {
        return api("getNoActiveResultById");
    }

    public static String getNotifyInfo() {
        return api("getNotifyInfo");
    }

    public static String getPrivacyToFriend() {
        return api("getPrivacyToFriend");
    }

    public static String getQuarterRecord() {
        return api("getQuarterRecord");
    }

    public static String getRegistUrl() {
        return api("getRegistUrl");
    }

    public static String getReportCate() {
        return api("getReportCate");
    }

    public static String getSaveRecord() {
        return api("getSaveRecord");
    }

    /**
     * Like all other endpoints, this one uses whatever base is current, so before any area has
     * been set it resolves against the init base.
     */
    public static String getSelectAreas() {
        return api("getSelectAreas");
    }

    public static String getSendVerifyCode() {
        return api("getSendVerifyCode");
    }

    public static String getSportAdvisoryInfo() {
        return api("getSportAdvisoryInfo");
    }

    public static String getSportCustomRecord() {
        return api("getSportCustomRecord");
    }

    public static String getSportData() {
        return api("getSportData");
    }

    public static String getSportInfo() {
        return api("getSportInfo");
    }

    public static String getSportMonthRecord() {
        return api("getSportMonthRecord");
    }

    public static String getSportRanking() {
        return api("getSportRanking");
    }

    public static String getSportSeasonRecord() {
        return api("getSportSeasonRecord");
    }

    public static String getSportWeekRecord() {
        return api("getSportWeekRecord");
    }

    public static String getStoreAreas() {
        return api("getStoreAreas");
    }

    public static String getStores() {
        return api("getStores");
    }

    public static String getSuggestion() {
        return api("getSuggestion");
    }

    public static String getUnReadDailyRecordMessageCount() {
        return api("getUnReadDailyRecordMessageCount");
    }

    public static String getUnReadDailyRecordMessages() {
        return api("getUnReadDailyRecordMessages");
    }

    public static String getUpdateUserinfo() {
        return api("getUpdateUserinfo");
    }

    public static String getUpdateVersion() {
        return api("getUpdateVersion");
    }

    public static String getWeekRecord() {
        return api("getWeekRecord");
    }

    /**
     * The path segment is taken as written here; the server must answer under this exact spelling.
     */
    public static String listDailyRecrod() {
        return api("listDailyRecrod");
    }

    /** Ends the session of the token in the request header. */
    public static String logout() {
        return api("logout");
    }

    public static String postDailyRecrod() {
        return api("postDailyRecrod");
    }

    public static String receiveGift() {
        return api("receiveGift");
    }

    public static String report() {
        return api("report");
    }

    public static String savePrivacyToFriend() {
        return api("savePrivacyToFriend");
    }

    public static String searchUserByKeyWord() {
        return api("searchUserByKeyWord");
    }

    public static String searchUserByPhone() {
        return api("searchUserByPhone");
    }

    public static String setNotifyInfo() {
        return api("setNotifyInfo");
    }

    public static String updateFood() {
        return api("updateFood");
    }

    public static String updateInvestigation() {
        return api("updateInvestigation");
    }

    public static String updateUnReadFriendApply() {
        return api("updateUnReadFriendApply");
    }

    public static String uploadFood() {
        return api("uploadFood");
    }

    public static String uploadInvestigation() {
        return api("uploadInvestigation");
    }

    public static String uploadMultiSportRecord() {
        return api("uploadMultiSportRecord");
    }

    public static String uploadSport() {
        return api("uploadSport");
    }

    public static String uploadSportRecord() {
        // As with the endpoints above, the returned string depends on the base in place when the
        // method is called, not on when the class was loaded.
        return api("uploadSportRecord");
    }
}
