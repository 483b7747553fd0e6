package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the app's HTTP server: its state, in memory. Each feature keeps its records as
 * JSON objects in a named table; ids are strings counted per table. Users live in the table
 * "users", sessions map a token to a user id. The server handles one request at a time.
 */
public class Store {

    private static final long CODE_LIFETIME = 10 * 60 * 1000L;

    private final Map<String, List<JSONObject>> mTables = new HashMap<>();
    private final Map<String, Integer> mLastIds = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, String[]> mCodes = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> table = mTables.get(name);
        if (table == null) {
            table = new ArrayList<>();
            mTables.put(name, table);
        }
        return table;
    }

    /** Adds the record with a new "id" and returns it. */
    public synchronized JSONObject insert(String tableName, JSONObject record) {
        Integer last = mLastIds.get(tableName);
        int id = last == null ? 1 : last + 1;
        mLastIds.put(tableName, id);
        record.put("id", String.valueOf(id));
        table(tableName).add(record);
        return record;
    }

    public synchronized JSONObject find(String tableName, String key, Object value) {
        for (JSONObject record : table(tableName)) {
            if (value != null && value.toString().equals(record.getString(key))) {
                return record;
            }
        }
        return null;
    }

    public synchronized List<JSONObject> findAll(String tableName, String key, Object value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : table(tableName)) {
            if (value != null && value.toString().equals(record.getString(key))) {
                found.add(record);
            }
        }
        return found;
    }

    public synchronized String newSession(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(token, userId);
        return token;
    }

    public synchronized JSONObject userByToken(String token) {
        String userId = token == null ? null : mSessions.get(token);
        return userId == null ? null : find("users", "id", userId);
    }

    public synchronized void endSession(String token) {
        mSessions.remove(token);
    }

    /** A new six-digit code for (type, phone or e-mail), valid for ten minutes. */
    public synchronized String newVerifyCode(int type, String account) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(type + ":" + account, new String[]{code,
                String.valueOf(System.currentTimeMillis() + CODE_LIFETIME)});
        return code;
    }

    /** The code last sent for (type, account), or null: what the SMS would have carried. */
    public synchronized String getVerifyCode(int type, String account) {
        String[] entry = mCodes.get(type + ":" + account);
        return entry == null ? null : entry[0];
    }

    /** Checks and uses up the code; a wrong or expired code is refused. */
    public synchronized void useVerifyCode(int type, String account, String code) throws ApiException {
        String[] entry = mCodes.get(type + ":" + account);
        if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()) {
            throw ApiException.failed("The verification code has expired, please get a new one");
        }
        if (!entry[0].equals(code)) {
            throw ApiException.failed("Wrong verification code");
        }
        mCodes.remove(type + ":" + account);
    }

    /** Passwords arrive as md5 text; they are stored as a salted SHA-256 of it. */
    public String hashPassword(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((salt + password).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String newSalt() {
        return Long.toHexString(mRandom.nextLong());
    }
}
