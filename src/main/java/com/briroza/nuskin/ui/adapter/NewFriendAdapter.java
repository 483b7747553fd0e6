package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.briroza.common.utils.Utils;
import com.briroza.nuskin.model.Friend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The new-friend list in two modes: TYPE_APPLY lists the friend applications sent to me (the
 * request goes to getUrl() with the page in the query), TYPE_SEARCH lists the users found by
 * getParamKey() (the page and key go in the request body).
 */
public class NewFriendAdapter extends FriendRelationAdapter {

    public static final int TYPE_APPLY = 1;
    public static final int TYPE_SEARCH = 2;
    private static final int PAGE_SIZE = 10;

    private int mAdapterType = TYPE_APPLY;

    public NewFriendAdapter(Context context) {
        super(context);
    }

    public int getAdapterType() {
        return mAdapterType;
    }

    public void setAdapterType(int adapterType) {
        mAdapterType = adapterType;
    }

    /**
     * The request URL of the current page (0-based) for applications; the search body for a
     * search, or "" when there is no key to search for.
     */
    @Override
    public String getParam() {
        if (mAdapterType == TYPE_APPLY) {
            return Utils.plusString(getUrl(), "?pageNo=", getPagerNumber(), "&pageSize=", PAGE_SIZE);
        }
        if (TextUtils.isEmpty(getParamKey())) {
            return "";
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("pageNo", getPagerNumber());
            jo.put("pageSize", PAGE_SIZE);
            jo.put(Friend.Key.SEARCH_KEY, getParamKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
