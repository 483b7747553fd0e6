// Stand-in for JPush's cn.jpush.android.api.JPushInterface: the push service of this build. It
// keeps the registration id, alias and tags the app sets, answers TagAliasCallback on the main
// thread, and tells the app its registration id with the broadcast the real service sends. Push
// messages reach the app as broadcasts with the actions and extras below (a test sends them).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_stand_in";

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static String sAlias = "";
    private static Set<String> sTags = Collections.emptySet();
    private static int sTimeouts;

    /**
     * Creates the registration id on the first start (kept in preferences) and announces it to the
     * app, then reports the connection as up.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString("registration_id", id).apply();
        }
        Intent reg = new Intent(ACTION_REGISTRATION_ID);
        reg.setPackage(app.getPackageName());
        reg.putExtra(EXTRA_REGISTRATION_ID, id);
        app.sendBroadcast(reg);
        Intent conn = new Intent(ACTION_CONNECTION_CHANGE);
        conn.setPackage(app.getPackageName());
        conn.putExtra(EXTRA_CONNECTION_CHANGE, true);
        app.sendBroadcast(conn);
    }

    /** Empty until init has run once. */
    public static String getRegistrationID(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("registration_id", "");
    }

    /** Replaces the alias; "" clears it. The callback gets code 0 (6002 after timeOut) on the main thread. */
    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        if (timedOut(callback, alias, null)) {
            return;
        }
        sAlias = alias == null ? "" : alias;
        Log.i(TAG, "alias = " + sAlias);
        answer(callback, sAlias, null);
    }

    /** Replaces the whole tag set; an empty set clears it. */
    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        if (timedOut(callback, null, tags)) {
            return;
        }
        sTags = tags == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
        Log.i(TAG, "tags = " + sTags);
        answer(callback, null, sTags);
    }

    /** The next count alias or tag calls time out (for tests): they set nothing and answer 6002. */
    public static void timeOut(int count) {
        sTimeouts = count;
    }

    private static boolean timedOut(final TagAliasCallback callback, final String alias, final Set<String> tags) {
        if (sTimeouts == 0) {
            return false;
        }
        sTimeouts--;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(6002, alias, tags);
            }
        });
        return true;
    }

    /** The alias last set (for tests). */
    public static String getAlias() {
        return sAlias;
    }

    /** The tags last set (for tests). */
    public static Set<String> getTags() {
        return sTags;
    }

    private static void answer(final TagAliasCallback callback, final String alias, final Set<String> tags) {
        if (callback == null) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }
}
