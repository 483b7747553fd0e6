package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the app's HTTP server: the message centre. A user's messages are made, when he
 * asks for them, from what the server stores about the users who named him as follower (their
 * followerPhone is his phone): type "0" for each of their questionnaire results (typeId = the row
 * of QuestionEndpoints' table "questionResults"), type "1" when one of them has been inactive for
 * INACTIVE_DAYS days, that is, neither started the product (useProdDate) nor weighed (BodyEndpoints'
 * table "bodyRecords") since (typeId = that user's id, one message per inactive spell). They are
 * kept in the table "messages" {userId, fromId, type, typeId, since, content, isRead "0"/"1",
 * createDate} and listed while their user (fromId) still names the reader as follower.
 */
public class MessageEndpoints {

    private static final String MESSAGES = "messages";
    private static final int INACTIVE_DAYS = 3;
    private static final long DAY = 24 * 3600 * 1000L;

    public static void register(final NuskinServer server) {
        server.add("getHasNewMessage", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                List<JSONObject> messages = messages(request, request.user());
                JSONObject remind = new JSONObject(true);
                remind.put("investigation", String.valueOf(hasUnread(messages, "0")));
                remind.put("noactive", String.valueOf(hasUnread(messages, "1")));
                return remind;
            }
        });
        server.add("getMessageList", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String type = request.requireParam("type");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject message : messages(request, request.user())) {
                    if (type.equals(message.getString("type"))) {
                        rows.add(message);
                    }
                }
                Collections.sort(rows, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        int byDate = Long.compare(b.getLongValue("createDate"), a.getLongValue("createDate"));
                        return byDate != 0 ? byDate : Integer.compare(b.getIntValue("id"), a.getIntValue("id"));
                    }
                });
                int size = Math.max(1, request.intParam("pageSize", 10));
                int from = Math.max(0, request.intParam("pageNo", 0)) * size;
                JSONArray list = new JSONArray();
                for (int i = from; i < Math.min(rows.size(), from + size); i++) {
                    JSONObject row = new JSONObject(true);
                    for (String key : new String[]{"id", "typeId", "isRead", "content", "createDate"}) {
                        row.put(key, rows.get(i).get(key));
                    }
                    list.add(row);
                }
                JSONObject total = new JSONObject(true);
                total.put("list", list);
                total.put("lastPage", String.valueOf(from + size >= rows.size()));
                return total;
            }
        });
        server.add("changeReadStatus", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                own(request, request.user()).put("isRead", "1");
                return null;
            }
        });
        server.add("getNoActiveResultById", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject message = own(request, request.user());
                if (!"1".equals(message.getString("type"))) {
                    throw new ApiException(ApiException.GONE, "This message no longer exists");
                }
                JSONObject user = request.getStore().find("users", "id", message.getString("typeId"));
                long start = user.getLongValue("useProdDate");
                JSONObject detail = new JSONObject(true);
                detail.put("headPic", request.absoluteUrl(user.getString("headPic")));
                detail.put("username", user.getString("username"));
                detail.put("useProdDate", start == 0 ? "" : String.valueOf(start));
                detail.put("content", message.getString("content"));
                return detail;
            }
        });
        server.add("getInvestigationResultById", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.user();
                return QuestionEndpoints.answers(request, QuestionEndpoints.visibleResult(request, user,
                        request.requireParam("id")));
            }
        });
    }

    /** The reader's messages, after adding those that what the server stores now calls for. */
    private static List<JSONObject> messages(Request request, JSONObject reader) {
        Store store = request.getStore();
        List<JSONObject> messages = new ArrayList<>();
        List<JSONObject> users = store.findAll("users", "followerPhone", reader.getString("phone"));
        for (JSONObject message : store.findAll(MESSAGES, "userId", reader.getString("id"))) {
            if (users.contains(store.find("users", "id", message.getString("fromId")))) {
                messages.add(message);
            }
        }
        long now = System.currentTimeMillis();
        for (JSONObject user : users) {
            String name = user.getString("username");
            for (JSONObject result : store.findAll(QuestionEndpoints.RESULTS, "userId", user.getString("id"))) {
                if (find(messages, "0", result.getString("id"), 0) == null) {
                    messages.add(add(store, reader, user, "0", result.getString("id"), 0,
                            result.getLongValue("createDate"), name + " answered the questionnaire: rank " + result.getString("rank")));
                }
            }
            long since = user.getLongValue("useProdDate");
            for (JSONObject record : store.findAll("bodyRecords", "userId", user.getString("id"))) {
                since = Math.max(since, record.getLongValue("weighingDate"));
            }
            if (since > 0 && now - since >= INACTIVE_DAYS * DAY && find(messages, "1", user.getString("id"), since) == null) {
                messages.add(add(store, reader, user, "1", user.getString("id"), since, since + INACTIVE_DAYS * DAY,
                        name + " has not weighed since " + BodyEndpoints.format(since, "yyyy-MM-dd")
                                + ". A word from you may help to keep going."));
            }
        }
        return messages;
    }

    private static JSONObject add(Store store, JSONObject reader, JSONObject from, String type, String typeId,
                                  long since, long createDate, String content) {
        JSONObject message = new JSONObject(true);
        message.put("userId", reader.getString("id"));
        message.put("fromId", from.getString("id"));
        message.put("type", type);
        message.put("typeId", typeId);
        message.put("since", since);
        message.put("content", content);
        message.put("isRead", "0");
        message.put("createDate", createDate);
        return store.insert(MESSAGES, message);
    }

    private static JSONObject find(List<JSONObject> messages, String type, String typeId, long since) {
        for (JSONObject message : messages) {
            if (type.equals(message.getString("type")) && typeId.equals(message.getString("typeId"))
                    && since == message.getLongValue("since")) {
                return message;
            }
        }
        return null;
    }

    private static boolean hasUnread(List<JSONObject> messages, String type) {
        for (JSONObject message : messages) {
            if (type.equals(message.getString("type")) && "0".equals(message.getString("isRead"))) {
                return true;
            }
        }
        return false;
    }

    /** The reader's listed message named by the parameter id; code 2 for another's or a missing one. */
    private static JSONObject own(Request request, JSONObject reader) throws ApiException {
        JSONObject message = request.getStore().find(MESSAGES, "id", request.requireParam("id"));
        JSONObject from = message == null ? null : request.getStore().find("users", "id", message.getString("fromId"));
        if (from == null || !reader.getString("id").equals(message.getString("userId"))
                || !reader.getString("phone").equals(from.getString("followerPhone"))) {
            throw new ApiException(ApiException.GONE, "This message no longer exists");
        }
        return message;
    }
}
