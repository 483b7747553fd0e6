package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Stands in for the app's HTTP server: body measurements, home and records. getSaveRecord keeps
 * one record per user and day (days in UTC+8) in the table "bodyRecords" ({userId, day yyyyMMdd,
 * weighingDate, the nine values as numbers with lactone in tenths, isAuto}). The other endpoints
 * read them: the latest record with its level codes (getHome), pages or one day (getHistoryData),
 * the days of a month (calendarList), one value per day or week of a period (the chart endpoints)
 * and the trend (getAdvice). The advice texts, indicator pages and home banner are seed data
 * under "body".
 */
public class BodyEndpoints {

    static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");
    private static final long DAY = 24 * 3600 * 1000L;
    /** The values of a record, in the order of the app's indicator index 1..9. */
    private static final String[] VALUES = {"currentWeight", "fatRatio", "lactone", "skeletalRatio",
            "muscleRatio", "metabolism", "bmi", "moisture", "bodyAge"};

    public static void register(final NuskinServer server) {
        server.add("getSaveRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.user();
                long date = number(request, "weighingDate").longValue();
                request.requireParam("currentWeight");
                request.requireParam("fatRatio");
                JSONObject record = null;
                for (JSONObject row : records(request.getStore(), user)) {
                    if (row.getString("day").equals(day(date))) {
                        record = row;
                    }
                }
                boolean added = record == null;
                if (added) {
                    record = new JSONObject(true);
                    record.put("userId", user.getString("id"));
                }
                record.put("day", day(date));
                record.put("weighingDate", date);
                for (String key : VALUES) {
                    Double value = request.param(key) == null ? 0d : number(request, key);
                    record.put(key, "bodyAge".equals(key) ? (Object) value.intValue() : value);
                }
                record.put("isAuto", request.intParam("isAuto", 1));
                if (added) {
                    request.getStore().insert("bodyRecords", record);
                }
                PointEndpoints.grant(request, "body", record.getString("id"));
                return null;
            }
        });
        server.add("getHome", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                return home(request, request.user());
            }
        });
        server.add("getHistoryData", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.user();
                List<JSONObject> rows = records(request.getStore(), user);
                String time = request.param("seachTime");
                List<JSONObject> page = new ArrayList<>();
                if (time != null) {
                    String day = day(number(request, "seachTime").longValue());
                    for (JSONObject row : rows) {
                        if (row.getString("day").equals(day)) {
                            page.add(row);
                        }
                    }
                    rows = page;
                } else {
                    int size = request.intParam("pageSize", 10);
                    int from = request.intParam("pageNo", 0) * size;
                    page = rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
                }
                JSONArray list = new JSONArray();
                for (JSONObject row : page) {
                    list.add(indicators(user, row));
                }
                JSONObject data = new JSONObject(true);
                data.put("countModuleIndicatorsDay", rows.size());
                data.put("lstModuleIndicatorsDay", list);
                return data;
            }
        });
        server.add("calendarList", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String month = request.requireParam("month");
                TreeSet<Integer> days = new TreeSet<>();
                for (JSONObject row : records(request.getStore(), request.user())) {
                    if (row.getString("day").startsWith(month)) {
                        days.add(Integer.parseInt(row.getString("day").substring(6)));
                    }
                }
                JSONArray list = new JSONArray();
                for (Integer day : days) {
                    list.add(String.valueOf(day));
                }
                return list;
            }
        });
        addChart(server, "getWeekRecord", 7);
        addChart(server, "getMonthRecord", 30);
        addChart(server, "getQuarterRecord", 91);
        addChart(server, "getCustomRecord", 0);
        server.add("getAdvice", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                List<JSONObject> rows = records(request.getStore(), request.user());
                JSONObject texts = server.getSeed().getJSONObject("body").getJSONObject("advice");
                JSONObject advice = new JSONObject(true);
                if (rows.size() < 2) {
                    advice.put("good", 0);
                    advice.put("advice", request.text(texts.get("none")));
                    return advice;
                }
                JSONObject latest = rows.get(0);
                JSONObject before = rows.get(1);
                double weight = latest.getDoubleValue("currentWeight") - before.getDoubleValue("currentWeight");
                double fat = latest.getDoubleValue("fatRatio") - before.getDoubleValue("fatRatio");
                int good = weight < 0 || fat < 0 ? 1 : 2;
                advice.put("good", good);
                advice.put("advice", String.format(Locale.US, (String) request.text(texts.get(good == 1 ? "falling" : "rising")),
                        format(before.getLongValue("weighingDate"), "yyyy-MM-dd"), signed(weight), signed(fat)));
                return advice;
            }
        });
        server.add("getIndicatorInfo", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Object page = server.getSeed().getJSONObject("body").getJSONObject("indicatorInfo")
                        .get(String.valueOf(request.intParam("indicatoCode", 0)));
                if (page == null) {
                    throw ApiException.failed("There is no information about this indicator");
                }
                return request.text(page);
            }
        });
    }

    /**
     * A chart over the last days (today included), or with days 0 over startTime..endTime: one
     * entry per day, or per week beyond 31 days, holding the mean of the indicator in it.
     */
    private static void addChart(NuskinServer server, String name, final int days) {
        server.add(name, new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                int index = request.intParam("indicator", 0);
                if (index < 1 || index > VALUES.length) {
                    throw ApiException.failed("Unknown indicator: " + index);
                }
                long end = dayStart(days > 0 ? System.currentTimeMillis() : number(request, "endTime").longValue());
                long start = days > 0 ? end - (days - 1) * DAY : dayStart(number(request, "startTime").longValue());
                if (start > end) {
                    throw ApiException.failed("The start date is after the end date");
                } else if (end - start >= 366 * DAY) {
                    throw ApiException.failed("The period can be one year at most");
                }
                Map<String, JSONObject> byDay = new HashMap<>();
                for (JSONObject row : records(request.getStore(), request.user())) {
                    byDay.put(row.getString("day"), row);
                }
                int step = end - start < 31 * DAY ? 1 : 7;
                JSONArray chart = new JSONArray();
                for (long bucket = start; bucket <= end; bucket += step * DAY) {
                    double sum = 0;
                    int count = 0;
                    for (long d = bucket; d < bucket + step * DAY && d <= end; d += DAY) {
                        JSONObject row = byDay.get(day(d));
                        if (row != null && row.getDoubleValue(VALUES[index - 1]) != 0) {
                            sum += row.getDoubleValue(VALUES[index - 1]);
                            count++;
                        }
                    }
                    chart.add(entry(format(bucket, "MM-dd"), count == 0 ? "" : round(sum / count)));
                }
                return chart;
            }
        });
    }

    /**
     * The home data of a user: the programme day (day 1 = the day of useProdDate, 0 when unset or
     * later), the fat ratio every 7 days of the programme (and today) with the profile's initial
     * ratio for a start day without a record, the latest record with its levels and the banner.
     */
    public static JSONObject home(Request request, JSONObject user) {
        List<JSONObject> rows = records(request.getStore(), user);
        long start = dayStart(user.getLongValue("useProdDate"));
        long today = dayStart(System.currentTimeMillis());
        int usedDay = user.getLongValue("useProdDate") == 0 || start > today ? 0 : (int) ((today - start) / DAY) + 1;
        JSONObject home = new JSONObject(true);
        home.put("usedDay", usedDay);
        if (usedDay > 0) {
            int last = Math.min(usedDay - 1, 90);
            JSONArray series = new JSONArray();
            for (int k = 0, previous = -1; previous < last; previous = k, k = Math.min(k + 7, last)) {
                JSONObject latest = null;
                for (JSONObject row : rows) {
                    long offset = (row.getLongValue("weighingDate") - start) / DAY;
                    if (latest == null && offset > previous && offset <= k && row.getLongValue("weighingDate") >= start) {
                        latest = row;
                    }
                }
                String value = latest != null ? round(latest.getDoubleValue("fatRatio"))
                        : k == 0 ? user.getString("intialFatRatio") : "";
                series.add(entry(String.valueOf(k), value == null ? "" : value));
            }
            home.put("fatRatio", series);
        }
        home.put("indicators", rows.isEmpty() ? null : indicators(user, rows.get(0)));
        home.put("banner", request.absoluteUrl(request.getServer().getSeed().getJSONObject("body").getString("banner")));
        return home;
    }

    /** The user's records, newest first. */
    private static List<JSONObject> records(Store store, JSONObject user) {
        List<JSONObject> rows = store.findAll("bodyRecords", "userId", user.getString("id"));
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.getLongValue("weighingDate"), a.getLongValue("weighingDate"));
            }
        });
        return rows;
    }

    /** A record as the app's BodyIndicators, with the level codes of fat ratio, lactone and BMI. */
    private static JSONObject indicators(JSONObject user, JSONObject row) {
        JSONObject indicators = new JSONObject(true);
        for (String key : VALUES) {
            indicators.put(key, row.get(key));
        }
        indicators.put("weighingDate", row.get("weighingDate"));
        double fat = row.getDoubleValue("fatRatio");
        double lactone = row.getDoubleValue("lactone") / 10;
        double bmi = row.getDoubleValue("bmi");
        JSONObject levels = new JSONObject(true);
        levels.put("fatRatio", fat <= 0 ? "" : level(fat, fatBands(user)));
        levels.put("lactone", lactone <= 0 ? "" : lactone < 10 ? "0" : lactone < 15 ? "1" : "2");
        levels.put("bmi", bmi <= 0 ? "" : level(bmi, new double[]{18.5, 24, 28}));
        indicators.put("indicators", levels);
        return indicators;
    }

    /** -1 below the first bound, 0 below the second, 1 below the third, else 2. */
    private static String level(double value, double[] bounds) {
        int level = -1;
        while (level < 2 && value >= bounds[level + 1]) {
            level++;
        }
        return String.valueOf(level);
    }

    /** Healthy body fat ranges by sex (1 = male) and age band: low, normal, high bounds. */
    private static double[] fatBands(JSONObject user) {
        int age = 0;
        if (user.getLongValue("birthday") != 0) {
            Calendar now = Calendar.getInstance(ZONE);
            Calendar born = Calendar.getInstance(ZONE);
            born.setTimeInMillis(user.getLongValue("birthday"));
            age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        }
        int band = age < 40 ? 0 : age < 60 ? 1 : 2;
        double[][] bands = "1".equals(user.getString("sex"))
                ? new double[][]{{8, 20, 25}, {11, 22, 28}, {13, 25, 30}}
                : new double[][]{{21, 33, 39}, {23, 34, 40}, {24, 36, 42}};
        return bands[band];
    }

    private static Double number(Request request, String key) throws ApiException {
        try {
            return Double.valueOf(request.requireParam(key).trim());
        } catch (NumberFormatException e) {
            throw ApiException.failed("Not a number: " + key);
        }
    }

    private static JSONObject entry(String name, String value) {
        JSONObject entry = new JSONObject(true);
        entry.put("itemName", name);
        entry.put("itemValue", value);
        return entry;
    }

    private static String round(double value) {
        return String.valueOf(Math.round(value * 10) / 10.0);
    }

    private static String signed(double value) {
        return (value > 0 ? "+" : "") + round(value);
    }

    static long dayStart(long millis) {
        long offset = ZONE.getOffset(millis);
        return Math.floorDiv(millis + offset, DAY) * DAY - offset;
    }

    static String day(long millis) {
        return format(millis, "yyyyMMdd");
    }

    static String format(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(ZONE);
        return format.format(new Date(millis));
    }
}
