package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.briroza.nuskin.model.Friend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Registered users among the phone-book contacts, with their relation to me. The request holds
 * every contact number, the search key and the page.
 */
public class PhoneBookFriendAdapter extends FriendRelationAdapter {

    private static final String TAG = "PhoneBookFriendAdapter";
    private static final int PAGE_SIZE = 10;

    public PhoneBookFriendAdapter(Context context) {
        super(context);
    }

    /**
     * Reads the contacts each time, so the list follows the phone book. With no contact number
     * there is nothing to look up and the result is "".
     */
    @Override
    public String getParam() {
        Set<String> phones = readPhoneNumbers();
        if (phones.isEmpty()) {
            Log.i(TAG, "getParam: no phone numbers");
            return "";
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put(Friend.Key.PHONE_NUMBERS, new JSONArray(phones));
            jo.put("pageNo", getPagerNumber());
            jo.put("pageSize", PAGE_SIZE);
            jo.put(Friend.Key.SEARCH_KEY, getParamKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Contact numbers without spaces, dashes or brackets, each once.
     */
    private Set<String> readPhoneNumbers() {
        Set<String> phones = new LinkedHashSet<>();
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return phones;
        }
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (!TextUtils.isEmpty(number)) {
                    number = number.replaceAll("[^0-9+]", "");
                    if (!TextUtils.isEmpty(number)) {
                        phones.add(number);
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return phones;
    }
}
