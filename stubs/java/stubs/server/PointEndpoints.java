package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the app's HTTP server: points, gifts, stores and coupons. A user's points are
 * users.totalPoint (earned) and users.usedPoint (spent); the balance is their difference.
 * {@link #grant} gives the points of the seed's points.rules for what the user records (table
 * "pointGrants", one row per rewarded record) and getJiFenRule states the same rules. Gifts, store
 * areas, stores and the coupon page of each area are seed data; exchanges are the table
 * "exchanges" (status 0 waiting at the store, 1 collected).
 */
public class PointEndpoints {

    public static void register(final NuskinServer server) {
        final JSONObject seed = server.getSeed().getJSONObject("points");
        server.add("getJiFenRule", new Endpoint() {
            @Override
            public Object handle(Request request) {
                StringBuilder html = new StringBuilder("<html><body><h3>")
                        .append(request.text(seed.get("title"))).append("</h3><ul>");
                String line = (String) request.text(seed.get("line"));
                for (Object item : seed.getJSONArray("rules")) {
                    JSONObject rule = (JSONObject) item;
                    html.append("<li>").append(String.format(Locale.US, line, request.text(rule.get("name")),
                            rule.getIntValue("points"), rule.getIntValue("perDay"))).append("</li>");
                }
                html.append("</ul><p>").append(request.text(seed.get("note"))).append("</p></body></html>");
                JSONObject rule = new JSONObject(true);
                rule.put("content", html.toString());
                return rule;
            }
        });
        server.add("getGiftList", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                List<JSONObject> gifts = new ArrayList<>();
                for (Object item : seed.getJSONArray("gifts")) {
                    JSONObject gift = (JSONObject) item;
                    if (gift.getLongValue("endDate") >= System.currentTimeMillis()) {
                        JSONObject served = (JSONObject) gift.clone();
                        served.put("name", request.text(gift.get("name")));
                        served.put("description", request.text(gift.get("description")));
                        served.put("mediumImgurl", request.absoluteUrl(gift.getString("mediumImgurl")));
                        served.remove("remarks");
                        gifts.add(served);
                    }
                }
                return page(request, gifts);
            }
        });
        server.add("exchangeGift", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.user();
                JSONObject gift = find(seed.getJSONArray("gifts"), "id", request.requireParam("goodsId"));
                if (gift == null) {
                    throw new ApiException(ApiException.GONE, "This gift is no longer offered");
                }
                long now = System.currentTimeMillis();
                if (now < gift.getLongValue("startDate")) {
                    throw ApiException.failed("This gift can be exchanged from " + date(gift.getLongValue("startDate")));
                } else if (now > gift.getLongValue("endDate")) {
                    throw ApiException.failed("The exchange period of this gift has ended");
                }
                int num = request.intParam("num", 0);
                if (num < 1) {
                    throw ApiException.failed("Please choose how many to exchange");
                }
                JSONObject store = find(seed.getJSONArray("stores"), "id", request.requireParam("storeId"));
                if (store == null || !store.getJSONArray("goods").contains(gift.getString("id"))) {
                    throw ApiException.failed("This store does not offer this gift");
                }
                int held = 0;
                for (JSONObject record : request.getStore().findAll("exchanges", "userId", user.getString("id"))) {
                    if (gift.getString("id").equals(record.getString("goodsId"))) {
                        held += record.getIntValue("goodsNum");
                    }
                }
                if (held + num > gift.getIntValue("maxApply")) {
                    throw ApiException.failed("You can exchange at most " + gift.getIntValue("maxApply")
                            + " of this gift" + (held > 0 ? ", you have exchanged " + held : ""));
                }
                int cost = gift.getIntValue("exchangePoint") * num;
                int balance = user.getIntValue("totalPoint") - user.getIntValue("usedPoint");
                if (cost > balance) {
                    throw ApiException.failed("Not enough points: this exchange needs " + cost
                            + " points and you have " + balance);
                }
                user.put("usedPoint", user.getIntValue("usedPoint") + cost);
                JSONObject record = new JSONObject(true);
                record.put("userId", user.getString("id"));
                record.put("goodsId", gift.getString("id"));
                record.put("goodname", gift.get("name"));
                record.put("goodnum", gift.getString("num"));
                record.put("mediumImgurl", gift.getString("mediumImgurl"));
                record.put("remarks", gift.get("remarks"));
                record.put("exchangePoint", gift.getString("exchangePoint"));
                record.put("goodsNum", String.valueOf(num));
                record.put("surplusPoint", String.valueOf(balance - cost));
                record.put("storeId", store.getString("id"));
                record.put("storename", store.getString("name"));
                record.put("address", store.getString("address"));
                record.put("status", 0);
                record.put("pickDate", 0);
                record.put("createDate", now);
                request.getStore().insert("exchanges", record);
                NuskinServer.log("user " + user.getString("id") + " exchanged " + num + " x gift " + gift.getString("id")
                        + " for " + cost + " points");
                return null;
            }
        });
        server.add("exchangeGiftHistory", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                List<JSONObject> records = new ArrayList<>();
                for (JSONObject record : request.getStore().findAll("exchanges", "userId", request.user().getString("id"))) {
                    JSONObject served = (JSONObject) record.clone();
                    served.put("goodname", request.text(record.get("goodname")));
                    served.put("remarks", request.text(record.get("remarks")));
                    served.put("mediumImgurl", request.absoluteUrl(record.getString("mediumImgurl")));
                    records.add(served);
                }
                Collections.reverse(records);
                return page(request, records);
            }
        });
        server.add("cancelExchange", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.user();
                JSONObject record = ownRecord(request, user);
                if (record.getIntValue("status") == 1) {
                    throw ApiException.failed("This gift has been collected, the exchange cannot be cancelled");
                }
                request.getStore().table("exchanges").remove(record);
                user.put("usedPoint", user.getIntValue("usedPoint")
                        - record.getIntValue("exchangePoint") * record.getIntValue("goodsNum"));
                return null;
            }
        });
        server.add("receiveGift", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject record = ownRecord(request, request.user());
                if (record.getIntValue("status") == 1) {
                    throw ApiException.failed("This gift has already been collected");
                }
                record.put("status", 1);
                record.put("pickDate", System.currentTimeMillis());
                return null;
            }
        });
        server.add("getStoreAreas", new Endpoint() {
            @Override
            public Object handle(Request request) {
                JSONArray areas = new JSONArray();
                for (Object item : seed.getJSONArray("storeAreas")) {
                    JSONObject area = new JSONObject(true);
                    area.put("id", ((JSONObject) item).getString("id"));
                    area.put("name", request.text(((JSONObject) item).get("name")));
                    areas.add(area);
                }
                return areas;
            }
        });
        server.add("getStores", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String areaId = request.requireParam("areaId");
                String goodsId = request.param("goodsId");
                JSONArray stores = new JSONArray();
                for (Object item : seed.getJSONArray("stores")) {
                    JSONObject store = (JSONObject) item;
                    if (areaId.equals(store.getString("areaId"))
                            && (goodsId == null || store.getJSONArray("goods").contains(goodsId))) {
                        JSONObject served = new JSONObject(true);
                        served.put("id", store.getString("id"));
                        served.put("name", request.text(store.get("name")));
                        served.put("address", request.text(store.get("address")));
                        stores.add(served);
                    }
                }
                return stores;
            }
        });
        server.add("getCoupon", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Each area's server has its own coupon page; here the area is the caller's, or
                // the app's default area 1 before login.
                JSONObject user = request.getStore().userByToken(request.getToken());
                String areaId = user == null ? "1" : user.getString("areaId");
                String page = seed.getJSONObject("coupons").getString(areaId);
                if (page == null) {
                    throw ApiException.failed("There are no coupons in this area");
                }
                return request.absoluteUrl(page);
            }
        });
    }

    /**
     * Gives the caller the points of the rule for a record (recordKey names it within the rule):
     * once per record, and for at most the rule's perDay records a day.
     */
    public static void grant(Request request, String rule, String recordKey) throws ApiException {
        JSONObject user = request.user();
        JSONObject points = find(request.getServer().getSeed().getJSONObject("points").getJSONArray("rules"), "rule", rule);
        Store store = request.getStore();
        String today = date(System.currentTimeMillis());
        int todays = 0;
        for (JSONObject grant : store.findAll("pointGrants", "userId", user.getString("id"))) {
            if (rule.equals(grant.getString("rule"))) {
                if (recordKey.equals(grant.getString("recordKey"))) {
                    return;
                }
                todays += today.equals(grant.getString("day")) ? 1 : 0;
            }
        }
        if (todays >= points.getIntValue("perDay")) {
            return;
        }
        JSONObject grant = new JSONObject(true);
        grant.put("userId", user.getString("id"));
        grant.put("rule", rule);
        grant.put("recordKey", recordKey);
        grant.put("day", today);
        grant.put("points", points.getIntValue("points"));
        store.insert("pointGrants", grant);
        user.put("totalPoint", user.getIntValue("totalPoint") + points.getIntValue("points"));
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (Object item : items) {
            JSONObject object = (JSONObject) item;
            if (value.equals(object.getString(key))) {
                return object;
            }
        }
        return null;
    }

    private static JSONObject ownRecord(Request request, JSONObject user) throws ApiException {
        JSONObject record = request.getStore().find("exchanges", "id", request.requireParam("recordId"));
        if (record == null || !user.getString("id").equals(record.getString("userId"))) {
            throw new ApiException(ApiException.GONE, "This exchange no longer exists");
        }
        return record;
    }

    /** {list, count} of the page pageNo (from 0) of pageSize rows. */
    private static JSONObject page(Request request, List<JSONObject> rows) throws ApiException {
        int size = Math.max(1, request.intParam("pageSize", 10));
        int from = Math.max(0, request.intParam("pageNo", 0)) * size;
        JSONObject maker = new JSONObject(true);
        maker.put("list", from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(rows.size(), from + size)));
        maker.put("count", rows.size());
        return maker;
    }

    /** The day of a time in the areas' zone, UTC+8. */
    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date(time));
    }
}
