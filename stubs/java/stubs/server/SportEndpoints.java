package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the app's HTTP server: sport records and the wristband's uploads. Days are
 * calendar days in UTC+8 (yyyyMMdd). Tables: "bandDays" {userId, day, stepNum, lightTime,
 * deepTime (minutes), synchroDate}, one row per user and day from uploadSportRecord /
 * uploadMultiSportRecord; "sports" {userId, day, sportsType 1..10, timeContinued (minutes),
 * calorie}, a day's manual list as uploadSport last sent it (rows with time only).
 * Chart flags: 1 steps, 2 distance in km (steps x stride from the height), 3 kcal (the manual
 * sports plus KCAL_PER_STEP per step), 4 sleep minutes (itemValue light, itemValueB deep); buckets
 * of more than one day hold the mean of the days with data, "" where there is none. A friend's
 * records need the friend's sport privacy (type 2) toward the caller.
 */
public class SportEndpoints {

    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final int PRIVACY_SPORT = 2;
    private static final float KCAL_PER_STEP = 0.04f;
    /** Stride length as a share of the height, and the height used when the user gave none. */
    private static final float STRIDE_PER_HEIGHT = 0.415f;
    private static final float DEFAULT_TALL = 170f;

    public static void register(final NuskinServer server) {
        server.add("uploadSportRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                saveBandDay(request.getStore(), request.user().getString("id"), request.getParams());
                return null;
            }
        });
        server.add("uploadMultiSportRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                JSONArray list = request.getParams().getJSONArray("list");
                if (list == null) {
                    throw ApiException.failed("Missing parameter: list");
                }
                for (int i = 0; i < list.size(); i++) {
                    saveBandDay(request.getStore(), userId, list.getJSONObject(i));
                }
                return null;
            }
        });
        server.add("uploadSport", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                String day = dayOf(longParam(request.getParams(), "day"));
                JSONArray list = request.getParams().getJSONArray("list");
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; list != null && i < list.size(); i++) {
                    JSONObject sport = list.getJSONObject(i);
                    int type = sport.getIntValue("sportsType");
                    int minutes = number(sport, "timeContinued").intValue();
                    if (type < 1 || type > 10 || minutes == 0) {
                        continue;
                    }
                    if (minutes < 0 || minutes > 24 * 60) {
                        throw ApiException.failed("A sport lasts 0 to 1440 minutes");
                    }
                    JSONObject row = new JSONObject(true);
                    row.put("userId", userId);
                    row.put("day", day);
                    row.put("sportsType", type);
                    row.put("timeContinued", String.valueOf(minutes));
                    row.put("calorie", String.valueOf(Math.round(number(sport, "calorie").floatValue())));
                    rows.add(row);
                }
                Store store = request.getStore();
                store.table("sports").removeAll(sportsOf(store, userId, day));
                for (JSONObject row : rows) {
                    store.insert("sports", row);
                    PointEndpoints.grant(request, "sport", day);
                }
                return null;
            }
        });
        server.add("getSportData", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String day = dayOf(longParam(request.getParams(), "day"));
                return sportList(sportsOf(request.getStore(), request.user().getString("id"), day));
            }
        });
        server.add("getSportInfo", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String userId = request.user().getString("id");
                String today = dayOf(System.currentTimeMillis());
                JSONObject band = bandDay(store, userId, today);
                int deep = band == null ? 0 : band.getIntValue("deepTime");
                int light = band == null ? 0 : band.getIntValue("lightTime");
                JSONObject step = new JSONObject(true);
                step.put("stepNum", band == null ? 0 : band.getIntValue("stepNum"));
                step.put("deepTime", deep);
                step.put("lightTime", light);
                step.put("calorie", Math.round(kcal(store, userId, today)));
                step.put("sleepTotalTime", deep + light);
                JSONObject maker = new JSONObject(true);
                maker.put("step", step);
                maker.put("list", sportList(sportsOf(store, userId, today)));
                return maker;
            }
        });
        for (final String friend : new String[]{"", "Friend"}) {
            server.add("get" + friend + "SportWeekRecord", new Endpoint() {
                @Override
                public Object handle(Request request) throws ApiException {
                    return chart(request, friend, todayMinus(6), 7, 1);
                }
            });
            server.add("get" + friend + "SportMonthRecord", new Endpoint() {
                @Override
                public Object handle(Request request) throws ApiException {
                    return chart(request, friend, todayMinus(29), 30, 1);
                }
            });
            server.add("get" + friend + "SportSeasonRecord", new Endpoint() {
                @Override
                public Object handle(Request request) throws ApiException {
                    return chart(request, friend, todayMinus(13 * 7 - 1), 13, 7);
                }
            });
            server.add("get" + friend + "SportCustomRecord", new Endpoint() {
                @Override
                public Object handle(Request request) throws ApiException {
                    Calendar start = calendar(longParam(request.getParams(), "startTime"));
                    Calendar end = calendar(longParam(request.getParams(), "endTime"));
                    int days = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / DAY) + 1;
                    if (days < 1) {
                        throw ApiException.failed("The start date is after the end date");
                    } else if (days > 366) {
                        throw ApiException.failed("Choose a range of at most one year");
                    }
                    int size = days <= 31 ? 1 : 7;
                    return chart(request, friend, start, (days + size - 1) / size, size);
                }
            });
        }
    }

    /** Upserts the band's totals of one day: the day of synchroDate, else debugTime (yyyyMMdd). */
    private static void saveBandDay(Store store, String userId, JSONObject data) throws ApiException {
        long synchroDate = data.getLongValue("synchroDate");
        String day = synchroDate > 0 ? dayOf(synchroDate) : data.getString("debugTime");
        if (day == null || !day.matches("\\d{8}")) {
            throw ApiException.failed("Missing parameter: synchroDate");
        }
        int steps = number(data, "stepNum").intValue();
        int light = number(data, "lightTime").intValue();
        int deep = number(data, "deepTime").intValue();
        if (steps < 0 || light < 0 || deep < 0) {
            throw ApiException.failed("Steps and sleep cannot be negative");
        }
        JSONObject row = bandDay(store, userId, day);
        if (row == null) {
            row = new JSONObject(true);
            row.put("userId", userId);
            row.put("day", day);
            store.insert("bandDays", row);
        }
        row.put("stepNum", steps);
        row.put("lightTime", light);
        row.put("deepTime", deep);
        row.put("synchroDate", synchroDate);
    }

    /** ChartEntry rows for the caller or, with friend = "Friend", for the friendId given. */
    private static JSONArray chart(Request request, String friend, Calendar start, int buckets, int size)
            throws ApiException {
        Store store = request.getStore();
        String ownerId = request.user().getString("id");
        if (!friend.isEmpty()) {
            String friendId = request.requireParam("friendId");
            if (!FriendEndpoints.allows(store, friendId, ownerId, PRIVACY_SPORT)) {
                throw new ApiException(ApiException.GONE, "This friend does not share sport records with you");
            }
            ownerId = friendId;
        }
        int flag = request.intParam("flag", 1);
        if (flag < 1 || flag > 4) {
            throw ApiException.failed("Unknown chart: " + flag);
        }
        JSONObject owner = store.find("users", "id", ownerId);
        float tall = DEFAULT_TALL;
        try {
            tall = Float.parseFloat(owner.getString("tall"));
        } catch (RuntimeException e) {
            // no height given: the default stride
        }
        SimpleDateFormat label = new SimpleDateFormat("MM-dd", Locale.US);
        label.setTimeZone(ZONE);
        Calendar day = (Calendar) start.clone();
        JSONArray entries = new JSONArray();
        for (int b = 0; b < buckets; b++) {
            JSONObject entry = new JSONObject(true);
            entry.put("itemName", label.format(day.getTime()));
            float a = 0;
            float bValue = 0;
            int count = 0;
            for (int i = 0; i < size; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                String key = dayOf(day);
                JSONObject band = bandDay(store, ownerId, key);
                if (flag == 3 ? band == null && sportsOf(store, ownerId, key).isEmpty() : band == null) {
                    continue;
                }
                count++;
                if (flag == 1) {
                    a += band.getIntValue("stepNum");
                } else if (flag == 2) {
                    a += band.getIntValue("stepNum") * tall * STRIDE_PER_HEIGHT / 100000f;
                } else if (flag == 3) {
                    a += kcal(store, ownerId, key);
                } else {
                    a += band.getIntValue("lightTime");
                    bValue += band.getIntValue("deepTime");
                }
            }
            if (count == 0) {
                entry.put("itemValue", "");
            } else if (flag == 2) {
                entry.put("itemValue", String.format(Locale.US, "%.3f", a / count));
            } else {
                entry.put("itemValue", String.valueOf(Math.round(a / count)));
            }
            if (flag == 4) {
                entry.put("itemValueB", count == 0 ? "" : String.valueOf(Math.round(bValue / count)));
            }
            entries.add(entry);
        }
        return entries;
    }

    /** The day's calories: the manual sports plus the band's steps. */
    private static float kcal(Store store, String userId, String day) {
        JSONObject band = bandDay(store, userId, day);
        float kcal = band == null ? 0 : band.getIntValue("stepNum") * KCAL_PER_STEP;
        for (JSONObject sport : sportsOf(store, userId, day)) {
            kcal += sport.getFloatValue("calorie");
        }
        return kcal;
    }

    private static JSONObject bandDay(Store store, String userId, String day) {
        for (JSONObject row : store.findAll("bandDays", "userId", userId)) {
            if (day.equals(row.getString("day"))) {
                return row;
            }
        }
        return null;
    }

    private static List<JSONObject> sportsOf(Store store, String userId, String day) {
        List<JSONObject> rows = store.findAll("sports", "userId", userId);
        for (Iterator<JSONObject> it = rows.iterator(); it.hasNext(); ) {
            if (!day.equals(it.next().getString("day"))) {
                it.remove();
            }
        }
        return rows;
    }

    private static JSONArray sportList(List<JSONObject> rows) {
        JSONArray list = new JSONArray();
        for (JSONObject row : rows) {
            JSONObject sport = new JSONObject(true);
            sport.put("id", row.getString("id"));
            sport.put("sportsType", row.getIntValue("sportsType"));
            sport.put("timeContinued", row.getString("timeContinued"));
            sport.put("calorie", row.getString("calorie"));
            list.add(sport);
        }
        return list;
    }

    /** A number sent as a number or as text; absent or empty counts as 0. */
    private static Number number(JSONObject data, String key) throws ApiException {
        String text = data.getString(key);
        try {
            return text == null || text.trim().isEmpty() ? 0 : Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            throw ApiException.failed("Not a number: " + key);
        }
    }

    private static long longParam(JSONObject params, String key) throws ApiException {
        String text = params.getString(key);
        if (text == null || text.isEmpty()) {
            throw ApiException.failed("Missing parameter: " + key);
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw ApiException.failed("Not a number: " + key);
        }
    }

    /** The start of the day of time, in UTC+8. */
    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance(ZONE);
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar todayMinus(int days) {
        Calendar c = calendar(System.currentTimeMillis());
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    private static String dayOf(long time) {
        return dayOf(calendar(time));
    }

    private static String dayOf(Calendar c) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(ZONE);
        return format.format(c.getTime());
    }
}
