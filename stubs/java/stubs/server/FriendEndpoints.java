package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stands in for the app's HTTP server: friends, groups, privacy and rankings.
 * Tables: "friends" {userId, friendId} one row per direction; "friendApplies" {fromId, toId,
 * state 0 pending / 1 accepted / 2 rejected, isRead, groupIds (the applicant's groups for the
 * new friend), createDate}, one row per direction; "privacy" {userId (owner), friendId (viewer),
 * privacyType 0 journal / 1 fat record / 2 sport / 3 eating, privacyValue 1 visible / 0 hidden};
 * "groups" {createBy, title, members [user ids], createDate}, each owned by its creator.
 */
public class FriendEndpoints {

    private static final int NOT_FRIENDS = 4;
    private static final int ALREADY_APPLY = 3;
    /** The sport ranking counts the steps of this many days up to today. */
    private static final int RANK_DAYS = 7;

    public static void register(final NuskinServer server) {
        server.add("searchUserByKeyWord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject me = request.user();
                String key = request.requireParam("searchKey").toLowerCase();
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject user : request.getStore().table("users")) {
                    if (!user.getString("id").equals(me.getString("id")) && matches(user, key)) {
                        found.add(user);
                    }
                }
                return relations(request, me, found);
            }
        });
        server.add("searchUserByPhone", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject me = request.user();
                JSONArray phones = request.getParams().getJSONArray("lstPhone");
                String key = request.param("searchKey");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject user : request.getStore().table("users")) {
                    String phone = user.getString("phone");
                    String code = user.getString("phoneCode");
                    if (phones != null && !user.getString("id").equals(me.getString("id"))
                            && (phones.contains(phone) || phones.contains("+" + code + phone) || phones.contains(code + phone))
                            && (key == null || matches(user, key.toLowerCase()))) {
                        found.add(user);
                    }
                }
                return relations(request, me, found);
            }
        });
        server.add("addFriend", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String me = request.user().getString("id");
                JSONObject other = otherUser(request);
                String otherId = other.getString("id");
                if (otherId.equals(me)) {
                    throw ApiException.failed("You cannot add yourself as a friend");
                }
                if (areFriends(store, me, otherId)) {
                    throw ApiException.failed(other.getString("username") + " is already your friend");
                }
                JSONObject apply = apply(store, me, otherId);
                if (apply == null) {
                    apply = new JSONObject(true);
                    apply.put("fromId", me);
                    apply.put("toId", otherId);
                    store.insert("friendApplies", apply);
                }
                apply.put("state", 0);
                apply.put("isRead", 0);
                apply.put("groupIds", request.param("groupIds"));
                apply.put("createDate", System.currentTimeMillis());
                savePrivacy(store, me, otherId, request.getParams().getJSONArray("lstPrivacyVO"));
                return null;
            }
        });
        server.add("getApplyFriendList", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                List<JSONObject> applies = new ArrayList<>(store.findAll("friendApplies", "toId", request.user().getString("id")));
                Collections.sort(applies, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Long.compare(b.getLongValue("createDate"), a.getLongValue("createDate"));
                    }
                });
                JSONArray list = new JSONArray();
                for (JSONObject apply : page(request, applies, 0)) {
                    JSONObject vo = friendVO(request, store.find("users", "id", apply.getString("fromId")));
                    vo.put("flag", apply.getIntValue("state"));
                    list.add(vo);
                }
                return listMaker(list, applies.size());
            }
        });
        server.add("acceptOrRejectFriend", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String me = request.user().getString("id");
                String otherId = otherUser(request).getString("id");
                JSONObject apply = apply(store, otherId, me);
                if (apply == null || apply.getIntValue("state") != 0) {
                    throw new ApiException(ApiException.GONE, "This friend request no longer exists");
                }
                int state = request.intParam("state", 0);
                if (state == 2) {
                    apply.put("state", 2);
                    return null;
                }
                if (state != 1) {
                    throw ApiException.failed("Unknown state: " + state);
                }
                apply.put("state", 1);
                JSONObject mine = apply(store, me, otherId);
                if (mine != null && mine.getIntValue("state") == 0) {
                    mine.put("state", 1);
                }
                link(store, me, otherId);
                link(store, otherId, me);
                savePrivacy(store, me, otherId, request.getParams().getJSONArray("lstPrivacyVO"));
                joinGroups(store, me, otherId, request.param("groupIds"));
                joinGroups(store, otherId, me, apply.getString("groupIds"));
                return null;
            }
        });
        server.add("updateUnReadFriendApply", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                for (JSONObject apply : request.getStore().findAll("friendApplies", "toId", request.user().getString("id"))) {
                    apply.put("isRead", 1);
                }
                return null;
            }
        });
        server.add("getAllMyFriends", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String key = request.param("searchKey");
                List<JSONObject> friends = new ArrayList<>();
                for (JSONObject row : store.findAll("friends", "userId", request.user().getString("id"))) {
                    JSONObject friend = store.find("users", "id", row.getString("friendId"));
                    if (key == null || matches(friend, key.toLowerCase())) {
                        friends.add(friend);
                    }
                }
                JSONArray list = new JSONArray();
                for (JSONObject friend : page(request, friends, 0)) {
                    list.add(friendVO(request, friend));
                }
                return listMaker(list, friends.size());
            }
        });
        server.add("getFriendInfo", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject friend = requireFriend(request, "friendUserId");
                JSONObject vo = friendVO(request, friend);
                vo.put("lstPrivacyVo", privacyList(request.getStore(), friend.getString("id"), request.user().getString("id")));
                return vo;
            }
        });
        server.add("getFriendFatRatio", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject friend = requireFriend(request, "moduleUserId");
                if (!allows(request.getStore(), friend.getString("id"), request.user().getString("id"), 1)) {
                    throw new ApiException(ApiException.GONE, "Your friend does not share this record with you");
                }
                JSONObject record = new JSONObject(true);
                record.put("indexResponse", BodyEndpoints.home(request, friend));
                record.put("moduleUser", AccountEndpoints.userInfo(request, friend, null));
                return record;
            }
        });
        server.add("getPrivacyToFriend", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject friend = requireFriend(request, "friendUserId");
                return privacyList(request.getStore(), request.user().getString("id"), friend.getString("id"));
            }
        });
        server.add("savePrivacyToFriend", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject friend = requireFriend(request, "friendUserId");
                savePrivacy(request.getStore(), request.user().getString("id"), friend.getString("id"),
                        request.getParams().getJSONArray("lstPrivacyVO"));
                return null;
            }
        });
        server.add("deleteFriend", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String me = request.user().getString("id");
                String otherId = requireFriend(request, "friendUserId").getString("id");
                unlink(store, me, otherId);
                unlink(store, otherId, me);
                return null;
            }
        });
        server.add("getGroupList", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONArray list = new JSONArray();
                for (JSONObject group : request.getStore().findAll("groups", "createBy", request.user().getString("id"))) {
                    JSONObject vo = new JSONObject(true);
                    vo.put("id", group.getString("id"));
                    vo.put("title", group.getString("title"));
                    vo.put("userNum", String.valueOf(group.getJSONArray("members").size()));
                    vo.put("createBy", group.getString("createBy"));
                    list.add(vo);
                }
                return list;
            }
        });
        server.add("getGroupDetail", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject group = ownGroup(request, request.requireParam("id"));
                JSONArray members = new JSONArray();
                for (Object id : group.getJSONArray("members")) {
                    members.add(friendVO(request, request.getStore().find("users", "id", id)));
                }
                JSONObject maker = new JSONObject(true);
                maker.put("groupId", group.getString("id"));
                maker.put("name", group.getString("title"));
                maker.put("lstUserVO", members);
                return maker;
            }
        });
        server.add("addOrUpdateGroup", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                String me = request.user().getString("id");
                String name = request.requireParam("name").trim();
                JSONArray ids = request.getParams().getJSONArray("lstUserIds");
                if (name.isEmpty()) {
                    throw ApiException.failed("Please enter a group name");
                }
                if (ids == null || ids.isEmpty()) {
                    throw ApiException.failed("Please add at least one friend to the group");
                }
                JSONArray members = new JSONArray();
                for (Object id : ids) {
                    if (!areFriends(store, me, String.valueOf(id))) {
                        throw new ApiException(ApiException.GONE, "A selected user is no longer your friend");
                    }
                    if (!members.contains(String.valueOf(id))) {
                        members.add(String.valueOf(id));
                    }
                }
                String groupId = request.param("groupId");
                JSONObject group = groupId == null ? new JSONObject(true) : ownGroup(request, groupId);
                group.put("title", name);
                group.put("members", members);
                if (groupId == null) {
                    group.put("createBy", me);
                    group.put("createDate", System.currentTimeMillis());
                    store.insert("groups", group);
                }
                return null;
            }
        });
        addRanking(server, "getJiFenRanking", "totalPoint");
        addRanking(server, "getFatRanking", "fatReduceNum");
        addRanking(server, "getSportRanking", "stepNum");
        server.add("deleteGroup", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                request.getStore().table("groups").remove(ownGroup(request, request.requireParam("groupId")));
                return null;
            }
        });
    }

    private static void addRanking(NuskinServer server, final String name, final String metric) {
        server.add(name, new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                JSONObject me = request.user();
                List<JSONObject> all = new ArrayList<>();
                for (JSONObject user : store.table("users")) {
                    all.add(rankingVO(request, user));
                }
                Collections.sort(all, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Double.compare(b.getDoubleValue(metric), a.getDoubleValue(metric));
                    }
                });
                String myId = me.getString("id");
                List<JSONObject> circle = new ArrayList<>();
                JSONObject mine = null;
                for (JSONObject vo : all) {
                    String id = vo.getString("userId");
                    if (id.equals(myId)) {
                        mine = vo;
                        circle.add(vo);
                    } else if (areFriends(store, myId, id)) {
                        circle.add(vo);
                    }
                }
                JSONObject maker = new JSONObject(true);
                maker.put("countRanks", circle.size());
                maker.put("lstUserVO", page(request, circle, 1));
                maker.put("headPic", mine.getString("headPic"));
                maker.put("userName", mine.getString("userName"));
                maker.put("sex", me.getString("sex") == null ? 1 : me.getIntValue("sex"));
                maker.put("totalPoint", mine.getIntValue("totalPoint"));
                maker.put("fatReduceNum", mine.getDoubleValue("fatReduceNum"));
                maker.put("stepNum", mine.getIntValue("stepNum"));
                maker.put("rankInFriend", circle.indexOf(mine) + 1);
                maker.put("rankInSystem", all.indexOf(mine) + 1);
                return maker;
            }
        });
    }

    /**
     * A user's ranking values: totalPoint; fatReduceNum = fat mass (kg) at the start (the
     * profile's initial weight and fat ratio, else the first record) less that of the latest
     * body record, 0 when none was lost; stepNum = wristband steps of the last RANK_DAYS days.
     */
    private static JSONObject rankingVO(Request request, JSONObject user) {
        Store store = request.getStore();
        String id = user.getString("id");
        JSONObject first = null;
        JSONObject latest = null;
        for (JSONObject row : store.findAll("bodyRecords", "userId", id)) {
            if (first == null || row.getLongValue("weighingDate") < first.getLongValue("weighingDate")) {
                first = row;
            }
            if (latest == null || row.getLongValue("weighingDate") > latest.getLongValue("weighingDate")) {
                latest = row;
            }
        }
        double lost = 0;
        if (latest != null) {
            double start = user.getDoubleValue("initialWeigth") * user.getDoubleValue("intialFatRatio") / 100;
            if (start == 0) {
                start = first.getDoubleValue("currentWeight") * first.getDoubleValue("fatRatio") / 100;
            }
            lost = Math.max(0, start - latest.getDoubleValue("currentWeight") * latest.getDoubleValue("fatRatio") / 100);
        }
        String since = BodyEndpoints.day(System.currentTimeMillis() - (RANK_DAYS - 1) * 24 * 3600 * 1000L);
        int steps = 0;
        for (JSONObject row : store.findAll("bandDays", "userId", id)) {
            if (row.getString("day").compareTo(since) >= 0) {
                steps += row.getIntValue("stepNum");
            }
        }
        JSONObject vo = new JSONObject(true);
        vo.put("userId", id);
        vo.put("userName", user.getString("username"));
        vo.put("headPic", request.absoluteUrl(user.getString("headPic")));
        vo.put("phone", user.getString("phone"));
        vo.put("totalPoint", user.getIntValue("totalPoint"));
        vo.put("fatReduceNum", Math.round(lost * 10) / 10.0);
        vo.put("stepNum", steps);
        return vo;
    }

    /** True when a and b are friends (a "friends" row {userId: a, friendId: b} exists). */
    public static boolean areFriends(Store store, String a, String b) {
        for (JSONObject row : store.findAll("friends", "userId", a)) {
            if (row.getString("friendId").equals(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether viewerId may see ownerId's records of privacyType (0 journal, 1 fat-ratio record,
     * 2 sport, 3 eating): always for oneself; for a friend when the owner's switch of that type
     * toward the viewer is 1 (a missing switch counts as hidden); never for anyone else.
     */
    public static boolean allows(Store store, String ownerId, String viewerId, int privacyType) {
        if (ownerId.equals(viewerId)) {
            return true;
        }
        if (!areFriends(store, ownerId, viewerId)) {
            return false;
        }
        JSONObject row = privacyRow(store, ownerId, viewerId, privacyType);
        return row != null && row.getIntValue("privacyValue") == 1;
    }

    private static JSONObject privacyRow(Store store, String ownerId, String viewerId, int privacyType) {
        for (JSONObject row : store.findAll("privacy", "userId", ownerId)) {
            if (row.getString("friendId").equals(viewerId) && row.getIntValue("privacyType") == privacyType) {
                return row;
            }
        }
        return null;
    }

    /** The owner's four switches toward the viewer, as [{privacyType, privacyValue}]. */
    private static JSONArray privacyList(Store store, String ownerId, String viewerId) {
        JSONArray list = new JSONArray();
        for (int type = 0; type < 4; type++) {
            JSONObject row = privacyRow(store, ownerId, viewerId, type);
            JSONObject vo = new JSONObject(true);
            vo.put("privacyType", type);
            vo.put("privacyValue", row == null ? 0 : row.getIntValue("privacyValue"));
            list.add(vo);
        }
        return list;
    }

    private static void savePrivacy(Store store, String ownerId, String viewerId, JSONArray privacies) throws ApiException {
        if (privacies == null) {
            return;
        }
        for (int i = 0; i < privacies.size(); i++) {
            JSONObject privacy = privacies.getJSONObject(i);
            int type = privacy.getIntValue("privacyType");
            if (type < 0 || type > 3) {
                throw ApiException.failed("Unknown privacy type: " + type);
            }
            JSONObject row = privacyRow(store, ownerId, viewerId, type);
            if (row == null) {
                row = new JSONObject(true);
                row.put("userId", ownerId);
                row.put("friendId", viewerId);
                row.put("privacyType", type);
                store.insert("privacy", row);
            }
            row.put("privacyValue", privacy.getIntValue("privacyValue") == 1 ? 1 : 0);
        }
    }

    private static JSONObject apply(Store store, String fromId, String toId) {
        for (JSONObject apply : store.findAll("friendApplies", "fromId", fromId)) {
            if (apply.getString("toId").equals(toId)) {
                return apply;
            }
        }
        return null;
    }

    private static void link(Store store, String userId, String friendId) {
        if (!areFriends(store, userId, friendId)) {
            JSONObject row = new JSONObject(true);
            row.put("userId", userId);
            row.put("friendId", friendId);
            row.put("createDate", System.currentTimeMillis());
            store.insert("friends", row);
        }
    }

    /** Ends the friendship in one direction: the row, the owner's switches, application, groups. */
    private static void unlink(Store store, String userId, String friendId) {
        removeWhere(store.table("friends"), "userId", userId, "friendId", friendId);
        removeWhere(store.table("privacy"), "userId", userId, "friendId", friendId);
        removeWhere(store.table("friendApplies"), "fromId", userId, "toId", friendId);
        for (JSONObject group : store.findAll("groups", "createBy", userId)) {
            group.getJSONArray("members").remove(friendId);
        }
    }

    private static void removeWhere(List<JSONObject> table, String key1, String value1, String key2, String value2) {
        for (Iterator<JSONObject> it = table.iterator(); it.hasNext(); ) {
            JSONObject row = it.next();
            if (value1.equals(row.getString(key1)) && value2.equals(row.getString(key2))) {
                it.remove();
            }
        }
    }

    /** Puts the friend into those of the owner's groups named in the comma-joined ids. */
    private static void joinGroups(Store store, String ownerId, String friendId, String groupIds) {
        if (groupIds == null) {
            return;
        }
        for (String id : groupIds.split(",")) {
            JSONObject group = store.find("groups", "id", id.trim());
            if (group != null && ownerId.equals(group.getString("createBy")) && !group.getJSONArray("members").contains(friendId)) {
                group.getJSONArray("members").add(friendId);
            }
        }
    }

    private static JSONObject ownGroup(Request request, String groupId) throws ApiException {
        JSONObject group = request.getStore().find("groups", "id", groupId);
        if (group == null || !request.user().getString("id").equals(group.getString("createBy"))) {
            throw new ApiException(ApiException.GONE, "This group no longer exists");
        }
        return group;
    }

    private static JSONObject otherUser(Request request) throws ApiException {
        JSONObject user = request.getStore().find("users", "id", request.requireParam("friendUserId"));
        if (user == null) {
            throw new ApiException(ApiException.GONE, "This user no longer exists");
        }
        return user;
    }

    private static JSONObject requireFriend(Request request, String key) throws ApiException {
        String friendId = request.requireParam(key);
        if (!areFriends(request.getStore(), request.user().getString("id"), friendId)) {
            throw new ApiException(ApiException.GONE, "This user is not your friend");
        }
        return request.getStore().find("users", "id", friendId);
    }

    private static boolean matches(JSONObject user, String key) {
        return user.getString("phone").contains(key) || user.getString("username").toLowerCase().contains(key);
    }

    /** The users found, with their relation to me in flag (Friend.Configure), paged. */
    private static JSONObject relations(Request request, JSONObject me, List<JSONObject> users) throws ApiException {
        Store store = request.getStore();
        String myId = me.getString("id");
        JSONArray list = new JSONArray();
        for (JSONObject user : page(request, users, 0)) {
            String id = user.getString("id");
            JSONObject toMe = apply(store, id, myId);
            JSONObject fromMe = apply(store, myId, id);
            JSONObject vo = friendVO(request, user);
            if (areFriends(store, myId, id)) {
                vo.put("flag", 1);
            } else if (toMe != null && toMe.getIntValue("state") == 0) {
                vo.put("flag", 0);
            } else if (fromMe != null && fromMe.getIntValue("state") == 0) {
                vo.put("flag", ALREADY_APPLY);
            } else {
                vo.put("flag", NOT_FRIENDS);
            }
            list.add(vo);
        }
        return listMaker(list, users.size());
    }

    private static JSONObject friendVO(Request request, JSONObject user) {
        JSONObject vo = new JSONObject(true);
        vo.put("userId", user.getString("id"));
        vo.put("userName", user.getString("username"));
        vo.put("headPic", request.absoluteUrl(user.getString("headPic")));
        vo.put("sex", user.getString("sex"));
        vo.put("phone", user.getString("phone"));
        return vo;
    }

    private static JSONObject listMaker(JSONArray list, int total) {
        JSONObject maker = new JSONObject(true);
        maker.put("lstUserVO", list);
        maker.put("totalFriends", total);
        return maker;
    }

    /** The page pageNo (counted from base) of pageSize rows, 10 by default. */
    private static <T> List<T> page(Request request, List<T> rows, int base) throws ApiException {
        int size = Math.max(1, request.intParam("pageSize", 10));
        int from = Math.max(0, request.intParam("pageNo", base) - base) * size;
        return rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
    }
}
