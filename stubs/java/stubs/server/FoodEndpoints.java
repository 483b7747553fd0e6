package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Stands in for the app's HTTP server: food records and food reminders.
 * Table "foods": one row per (userId, day, timeType 1 breakfast / 2 lunch / 3 dinner) with
 * createDate, the intakes corn, fruit, nonMeat, meat in half units (0..6, 8 = "3+"), their cook
 * keys (seed "food"."cookTypes"), isSigned 1/0 and imgUrl (an uploaded file's name).
 * Table "notifySettings": one row per user {userId, isClose, breakfastTime, lunchTime, dinnerTime}.
 * Days are calendar days in the server's time zone (the areas' zone where it runs for them).
 * A friend's history needs the owner's eating privacy (type 3) toward the caller.
 */
public class FoodEndpoints {

    private static final String[] FOODS = {"corn", "fruit", "nonMeat", "meat"};
    private static final String[] EATEN = {"isEatBreakfast", "isEatLunch", "isEatDinner"};
    private static final String[] REMINDERS = {"breakfastTime", "lunchTime", "dinnerTime"};
    private static final String[] MEALS = {"Breakfast", "Lunch", "Dinner"};
    /** The hours between which each meal's reminder may ring, both ends included. */
    private static final int[][] REMINDER_HOURS = {{6, 10}, {10, 14}, {16, 20}};
    private static final int TIP_DAYS = 7;

    public static void register(final NuskinServer server) {
        server.add("uploadFood", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject record = findMeal(request.getStore(), request.user().getString("id"),
                        dayOf(longParam(request, "createDate")), timeType(request));
                if (record == null) {
                    throw ApiException.failed("This meal has not been recorded yet");
                }
                JSONObject out = new JSONObject(true);
                out.put("recordTime", record.getLongValue("createDate"));
                out.put("createDate", record.getLongValue("createDate"));
                for (String food : FOODS) {
                    out.put(food, record.getIntValue(food));
                    out.put(food + "Cook", record.getString(food + "Cook"));
                }
                out.put("imgUrl", imageUrl(request, record));
                out.put("isSigned", record.getString("isSigned"));
                out.put("timeType", record.getString("timeType"));
                return out;
            }
        });
        server.add("getFoodCookType", new Endpoint() {
            @Override
            public Object handle(Request request) {
                JSONObject types = new JSONObject(true);
                JSONObject seed = cookTypes(server);
                for (String key : seed.keySet()) {
                    types.put(key, request.text(seed.get(key)));
                }
                return types;
            }
        });
        server.add("updateFood", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String userId = request.user().getString("id");
                long createDate = longParam(request, "createDate");
                if (createDate > System.currentTimeMillis()) {
                    throw ApiException.failed("A meal cannot be recorded in the future");
                }
                int timeType = timeType(request);
                JSONObject values = new JSONObject(true);
                for (String food : FOODS) {
                    int amount = request.intParam(food, 0);
                    if (amount < 0 || amount > 8 || amount == 7) {
                        throw ApiException.failed("Unknown amount for " + food + ": " + amount);
                    }
                    String cook = request.param(food + "Cook");
                    if (cook != null && !cookTypes(server).containsKey(cook)) {
                        throw ApiException.failed("Unknown cooking type: " + cook);
                    }
                    values.put(food, amount);
                    values.put(food + "Cook", cook);
                }
                JSONObject record = findMeal(store, userId, dayOf(createDate), timeType);
                if (record == null) {
                    record = new JSONObject(true);
                    record.put("userId", userId);
                    record.put("day", dayOf(createDate));
                    record.put("timeType", timeType);
                    store.insert("foods", record);
                }
                record.putAll(values);
                record.put("createDate", createDate);
                record.put("isSigned", request.intParam("isSigned", 0) == 1 ? 1 : 0);
                String image = request.param("imgUrl");
                record.put("imgUrl", image == null ? "" : image.substring(image.lastIndexOf('/') + 1));
                PointEndpoints.grant(request, "food", record.getString("id"));
                return tip(request, store, userId, dayOf(createDate));
            }
        });
        server.add("getFoodRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                return history(request, request.user().getString("id"));
            }
        });
        server.add("getFriendFoodRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String friendId = request.requireParam("moduleUserId");
                if (!FriendEndpoints.allows(request.getStore(), friendId, request.user().getString("id"), 3)) {
                    throw new ApiException(ApiException.GONE, "This friend does not share food records with you");
                }
                return history(request, friendId);
            }
        });
        server.add("getNotifyInfo", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject setting = new JSONObject(true);
                JSONObject stored = request.getStore().find("notifySettings", "userId", request.user().getString("id"));
                // Times of 0 are unset: the app then uses its own 9:00 / 12:00 / 18:00.
                setting.put("isClose", stored == null ? 0 : stored.getIntValue("isClose"));
                for (String key : REMINDERS) {
                    setting.put(key, stored == null ? 0 : stored.getLongValue(key));
                }
                JSONObject maker = new JSONObject(true);
                maker.put("modulePushSetting", setting);
                return maker;
            }
        });
        server.add("setNotifyInfo", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String userId = request.user().getString("id");
                int isClose = request.intParam("isClose", 0);
                if (isClose != 0 && isClose != 1) {
                    throw ApiException.failed("isClose must be 0 or 1");
                }
                long[] times = new long[REMINDERS.length];
                for (int i = 0; i < REMINDERS.length; i++) {
                    times[i] = longParam(request, REMINDERS[i]);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(times[i]);
                    int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                    if (minutes < REMINDER_HOURS[i][0] * 60 || minutes > REMINDER_HOURS[i][1] * 60) {
                        throw ApiException.failed(String.format(Locale.US, "%s reminders can be set between %02d:00 and %02d:00",
                                MEALS[i], REMINDER_HOURS[i][0], REMINDER_HOURS[i][1]));
                    }
                }
                JSONObject setting = store.find("notifySettings", "userId", userId);
                if (setting == null) {
                    setting = new JSONObject(true);
                    setting.put("userId", userId);
                    store.insert("notifySettings", setting);
                }
                setting.put("isClose", isClose);
                for (int i = 0; i < REMINDERS.length; i++) {
                    setting.put(REMINDERS[i], times[i]);
                }
                return null;
            }
        });
    }

    /** Puts isEatBreakfast / isEatLunch / isEatDinner (1 when that meal is recorded today) into a userinfo. */
    public static void putEatenToday(Store store, String userId, JSONObject info) {
        long today = dayOf(System.currentTimeMillis());
        for (int i = 0; i < EATEN.length; i++) {
            info.put(EATEN[i], findMeal(store, userId, today, i + 1) == null ? 0 : 1);
        }
    }

    private static JSONObject cookTypes(NuskinServer server) {
        return server.getSeed().getJSONObject("food").getJSONObject("cookTypes");
    }

    private static JSONObject findMeal(Store store, String userId, long day, int timeType) {
        for (JSONObject record : store.findAll("foods", "userId", userId)) {
            if (record.getLongValue("day") == day && record.getIntValue("timeType") == timeType) {
                return record;
            }
        }
        return null;
    }

    private static long dayOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long longParam(Request request, String key) throws ApiException {
        try {
            return Long.parseLong(request.requireParam(key).trim());
        } catch (NumberFormatException e) {
            throw ApiException.failed("Not a number: " + key);
        }
    }

    private static int timeType(Request request) throws ApiException {
        int timeType = request.intParam("timeType", 0);
        if (timeType < 1 || timeType > 3) {
            throw ApiException.failed("Unknown meal: " + timeType);
        }
        return timeType;
    }

    private static String imageUrl(Request request, JSONObject record) {
        String image = record.getString("imgUrl");
        return image == null || image.isEmpty() ? "" : request.absoluteUrl(image);
    }

    /** Half units as the app shows them: 3 is "1.5", 2 is "1", 8 is "3+". */
    private static String amount(int halves) {
        return halves >= 7 ? "3+" : halves % 2 == 0 ? String.valueOf(halves / 2) : (halves / 2) + ".5";
    }

    /** Where the app's advice dialog puts an intake: -1 too little, 0 just right, 1 too much. */
    private static int level(int halves) {
        return halves < 2 ? -1 : halves < 4 ? 0 : 1;
    }

    /**
     * The share of the meals of the TIP_DAYS days up to day that were balanced (green: every
     * food just right), had too much of something (red) or else too little of something (yellow).
     */
    private static JSONObject tip(Request request, Store store, String userId, long day) {
        long from = day - (TIP_DAYS - 1) * 24 * 3600 * 1000L;
        int[] counts = new int[3];
        int meals = 0;
        for (JSONObject record : store.findAll("foods", "userId", userId)) {
            long recordDay = record.getLongValue("day");
            if (recordDay < from || recordDay > day) {
                continue;
            }
            boolean tooMuch = false;
            boolean tooLittle = false;
            for (String food : FOODS) {
                int level = level(record.getIntValue(food));
                tooMuch |= level == 1;
                tooLittle |= level == -1;
            }
            counts[tooMuch ? 1 : tooLittle ? 2 : 0]++;
            meals++;
        }
        JSONObject titles = request.getServer().getSeed().getJSONObject("food").getJSONObject("tips");
        JSONObject tip = new JSONObject(true);
        String[] colours = {"green", "red", "yellow"};
        for (int i = 0; i < colours.length; i++) {
            JSONObject colour = new JSONObject(true);
            colour.put("title", request.text(titles.get(colours[i])));
            colour.put("rate", Math.round(counts[i] * 100f / meals) + "%");
            tip.put(colours[i], colour);
        }
        return tip;
    }

    /** The user's records grouped per day, newest day first, one page (pageNo from 0). */
    private static JSONObject history(Request request, String userId) throws ApiException {
        TreeMap<Long, List<JSONObject>> days = new TreeMap<>(Collections.<Long>reverseOrder());
        for (JSONObject record : request.getStore().findAll("foods", "userId", userId)) {
            long day = record.getLongValue("day");
            if (!days.containsKey(day)) {
                days.put(day, new ArrayList<JSONObject>());
            }
            days.get(day).add(record);
        }
        int pageNo = request.intParam("pageNo", 0);
        int pageSize = request.intParam("pageSize", 10);
        List<Long> keys = new ArrayList<>(days.keySet());
        JSONObject cookTypes = cookTypes(request.getServer());
        JSONArray list = new JSONArray();
        for (int i = pageNo * pageSize; i >= 0 && i < keys.size() && i < (pageNo + 1) * pageSize; i++) {
            JSONObject food = new JSONObject(true);
            for (JSONObject record : days.get(keys.get(i))) {
                String n = record.getString("timeType");
                for (String key : FOODS) {
                    food.put(key + n, amount(record.getIntValue(key)));
                    String cook = record.getString(key + "Cook");
                    food.put(key + "Cook" + n, cook == null ? "" : request.text(cookTypes.get(cook)));
                }
                food.put("imgUrl" + n, imageUrl(request, record));
                food.put("recordTime" + n, new SimpleDateFormat("HH:mm", Locale.US).format(new Date(record.getLongValue("createDate"))));
                food.put("isSigned" + n, record.getIntValue("isSigned"));
            }
            JSONObject item = new JSONObject(true);
            item.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(keys.get(i))));
            item.put("food", food);
            list.add(item);
        }
        JSONObject page = new JSONObject(true);
        page.put("list", list);
        page.put("total", String.valueOf(keys.size()));
        return page;
    }
}
