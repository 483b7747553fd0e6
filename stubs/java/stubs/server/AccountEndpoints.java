package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;

/**
 * Stands in for the app's HTTP server: accounts. getSendVerifyCode writes the code to the log
 * instead of sending an SMS; getRegistUrl creates a user; getLoginUrl checks the phone (or e-mail)
 * and password, or a token, and answers the UserMaker with a session token; the password, phone
 * and log-out calls change the user or end the session. The friend counters
 * come from the tables "friends" (rows {userId, friendId}, one per direction) and
 * "friendApplies" (rows {fromId, toId, state, isRead}).
 */
public class AccountEndpoints {

    public static final int CODE_REGISTER = 1;
    public static final int CODE_FORGET_PASSWORD = 2;
    public static final int CODE_CHANGE_PHONE = 3;

    public static void register(NuskinServer server) {
        server.add("getSendVerifyCode", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String phone = request.requireParam("phone");
                int type = request.intParam("type", 0);
                Store store = request.getStore();
                boolean known = findAccount(store, phone) != null;
                if ((type == CODE_REGISTER || type == CODE_CHANGE_PHONE) && known) {
                    throw ApiException.failed("This phone number is already registered");
                } else if (type == CODE_FORGET_PASSWORD && !known) {
                    throw ApiException.failed("This account is not registered");
                } else if (type < CODE_REGISTER || type > CODE_CHANGE_PHONE) {
                    throw ApiException.failed("Unknown verification type: " + type);
                }
                NuskinServer.log("verification code for " + phone + ": " + store.newVerifyCode(type, phone));
                return null;
            }
        });
        server.add("getRegistUrl", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String phone = request.requireParam("phone");
                String username = request.requireParam("username");
                String password = request.requireParam("password");
                if (store.find("users", "phone", phone) != null) {
                    throw ApiException.failed("This phone number is already registered");
                }
                store.useVerifyCode(CODE_REGISTER, phone, request.requireParam("code"));
                JSONObject user = new JSONObject(true);
                int areaId = request.intParam("area", 1);
                user.put("username", username);
                user.put("phone", phone);
                user.put("phoneCode", request.param("phoneCode"));
                user.put("email", "");
                user.put("areaId", areaId);
                user.put("areaName", areaName(request, areaId));
                user.put("salt", store.newSalt());
                user.put("password", store.hashPassword(user.getString("salt"), password));
                user.put("deviceId", request.param("deviceId"));
                user.put("firstStartDate", System.currentTimeMillis());
                user.put("totalPoint", 0);
                user.put("usedPoint", 0);
                store.insert("users", user);
                NuskinServer.log("registered user " + user.getString("id") + " " + phone);
                return userMaker(request, user, store.newSession(user.getString("id")));
            }
        });
        server.add("getLoginUrl", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String token = request.param("token");
                if (token != null && request.param("username") == null) {
                    JSONObject user = store.userByToken(token);
                    if (user == null) {
                        throw new ApiException(ApiException.TOKEN_INVALID, "Your login has expired, please log in again");
                    }
                    return userMaker(request, user, token);
                }
                JSONObject user = findAccount(store, request.requireParam("username"));
                String password = request.requireParam("password");
                if (user == null || !store.hashPassword(user.getString("salt"), password).equals(user.getString("password"))) {
                    throw ApiException.failed("Wrong account or password");
                }
                user.put("deviceId", request.param("deviceId"));
                return userMaker(request, user, store.newSession(user.getString("id")));
            }
        });
        server.add("getForgetPasswordUrl", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String account = request.requireParam("phone");
                JSONObject user = findAccount(store, account);
                if (user == null) {
                    throw ApiException.failed("This account is not registered");
                }
                store.useVerifyCode(CODE_FORGET_PASSWORD, account, request.requireParam("code"));
                setPassword(store, user, request.requireParam("password"));
                return null;
            }
        });
        server.add("getModifyPasswordUrl", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                JSONObject user = request.user();
                String old = store.hashPassword(user.getString("salt"), request.requireParam("password"));
                if (!old.equals(user.getString("password"))) {
                    throw ApiException.failed("The old password is wrong");
                }
                setPassword(store, user, request.requireParam("newpassword"));
                return null;
            }
        });
        server.add("changePhone", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                JSONObject user = request.user();
                String phone = request.requireParam("phone");
                if (findAccount(store, phone) != null) {
                    throw ApiException.failed("This phone number is already registered");
                }
                store.useVerifyCode(CODE_CHANGE_PHONE, phone, request.requireParam("code"));
                user.put("phone", phone);
                user.put("phoneCode", request.param("phoneCode"));
                // The app drops its token and logs in again with the new number.
                store.endSession(request.getToken());
                NuskinServer.log("user " + user.getString("id") + " changed phone to " + phone);
                return null;
            }
        });
        server.add("logout", new Endpoint() {
            @Override
            public Object handle(Request request) {
                request.getStore().endSession(request.getToken());
                return null;
            }
        });
    }

    /** Stores a new salt and the hash of the md5 password text. */
    private static void setPassword(Store store, JSONObject user, String password) {
        user.put("salt", store.newSalt());
        user.put("password", store.hashPassword(user.getString("salt"), password));
    }

    /** The user whose phone or e-mail is the given account name. */
    public static JSONObject findAccount(Store store, String account) {
        JSONObject user = store.find("users", "phone", account);
        return user != null ? user : store.find("users", "email", account);
    }

    private static Object areaName(Request request, int areaId) {
        for (Object item : request.getServer().getSeed().getJSONArray("areas")) {
            JSONObject area = (JSONObject) item;
            if (String.valueOf(areaId).equals(area.getString("id"))) {
                return request.text(area.get("name"));
            }
        }
        return "";
    }

    /** The login answer: upload settings, the user with its token, and the friend counters. */
    public static JSONObject userMaker(Request request, JSONObject user, String token) {
        Store store = request.getStore();
        String id = user.getString("id");
        int unread = 0;
        for (JSONObject apply : store.findAll("friendApplies", "toId", id)) {
            if (apply.getIntValue("isRead") != 1) {
                unread++;
            }
        }
        JSONObject global = new JSONObject(true);
        global.put("uploadUrl", request.baseUrl() + "upload");
        JSONObject maker = new JSONObject(true);
        maker.put("global", global);
        maker.put("userinfo", userInfo(request, user, token));
        maker.put("friends", store.findAll("friends", "userId", id).size());
        maker.put("unReadFriendsApply", unread);
        return maker;
    }

    /** The user as the app sees it: no password, the session token, full picture URL, age, meals eaten today. */
    public static JSONObject userInfo(Request request, JSONObject user, String token) {
        JSONObject info = new JSONObject(true);
        info.putAll(user);
        info.remove("password");
        info.remove("salt");
        info.remove("deviceId");
        info.put("token", token);
        info.put("headPic", request.absoluteUrl(user.getString("headPic")));
        FoodEndpoints.putEatenToday(request.getStore(), user.getString("id"), info);
        Long birthday = user.getLong("birthday");
        if (birthday != null) {
            Calendar now = Calendar.getInstance();
            Calendar born = Calendar.getInstance();
            born.setTimeInMillis(birthday);
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            info.put("age", age);
        }
        return info;
    }
}
