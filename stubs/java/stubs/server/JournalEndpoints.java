package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the app's HTTP server: the journal, the friend circle and uploads.
 * Tables: "journals" {userId, content, pics [uploaded file names], range 0 all friends / 1 only me /
 * 2 groups, groupIds, createDate}; "journalComments" {journalId, userId, type 0 comment / 1 reply,
 * replyTo (comment id), toUserId, content, createDate}; "journalPraises" {journalId, userId};
 * "journalReports" {journalId, userId, reportTypeIds, createDate}; "journalMessages" (what the
 * author has not read yet) {ownerId, fromId, journalId, type 0 comment / 1 praise, commentId,
 * content, createDate, isRead}; "uploads" {userId, name, type, bytes}, served at /name.
 * A friend sees a journal when the author's journal privacy (type 0) toward them is on and the
 * range is 0, or 2 with the friend in one of the author's chosen groups.
 */
public class JournalEndpoints {

    private static final int PAGE_SIZE = 10;

    public static void register(final NuskinServer server) {
        server.add("upload", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                JSONObject part = filePart(request);
                String name = part.getString("name");
                Store store = request.getStore();
                JSONObject upload = store.find("uploads", "name", name);
                if (upload != null && !userId.equals(upload.getString("userId"))) {
                    throw ApiException.failed("A file with this name exists already");
                }
                if (upload == null) {
                    upload = new JSONObject(true);
                    upload.put("userId", userId);
                    upload.put("name", name);
                    store.insert("uploads", upload);
                }
                upload.put("type", part.getString("type"));
                upload.put("bytes", part.get("bytes"));
                return request.absoluteUrl(name);
            }
        });
        server.add("postDailyRecrod", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                Store store = request.getStore();
                JSONObject params = request.getParams();
                String content = params.getString("content") == null ? "" : params.getString("content").trim();
                JSONArray pics = params.getJSONArray("pics") == null ? new JSONArray() : params.getJSONArray("pics");
                JSONArray groupIds = params.getJSONArray("groupIds") == null ? new JSONArray() : params.getJSONArray("groupIds");
                int range = request.intParam("range", 0);
                if (content.isEmpty() && pics.isEmpty()) {
                    throw ApiException.failed("Please write something or add a photo");
                }
                for (Object pic : pics) {
                    JSONObject upload = store.find("uploads", "name", pic);
                    if (upload == null || !userId.equals(upload.getString("userId"))) {
                        throw ApiException.failed("The photo " + pic + " has not been uploaded");
                    }
                }
                if (range < 0 || range > 2) {
                    throw ApiException.failed("Unknown share range: " + range);
                }
                if (range == 2 && groupIds.isEmpty()) {
                    throw ApiException.failed("Please choose at least one group");
                }
                for (Object groupId : groupIds) {
                    JSONObject group = store.find("groups", "id", groupId);
                    if (group == null || !userId.equals(group.getString("createBy"))) {
                        throw ApiException.failed("This group no longer exists");
                    }
                }
                JSONObject journal = new JSONObject(true);
                journal.put("userId", userId);
                journal.put("content", content);
                journal.put("pics", pics);
                journal.put("range", range);
                journal.put("groupIds", range == 2 ? groupIds : new JSONArray());
                journal.put("createDate", System.currentTimeMillis());
                store.insert("journals", journal);
                PointEndpoints.grant(request, "journal", journal.getString("id"));
                return null;
            }
        });
        server.add("listDailyRecrod", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                Store store = request.getStore();
                String key = request.param("journalKey");
                String groupId = request.param("groupId");
                JSONArray members = null;
                if (groupId != null) {
                    JSONObject group = store.find("groups", "id", groupId);
                    if (group == null || !userId.equals(group.getString("createBy"))) {
                        throw ApiException.failed("This group no longer exists");
                    }
                    members = group.getJSONArray("members");
                }
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject journal : newestFirst(store)) {
                    if (visible(store, journal, userId)
                            && (members == null || contains(members, journal.getString("userId")))
                            && (key == null || journal.getString("content").toLowerCase(Locale.ROOT)
                            .contains(key.toLowerCase(Locale.ROOT)))) {
                        found.add(journal);
                    }
                }
                return page(request, found, request.intParam("pageNo", 1) - 1, userId);
            }
        });
        server.add("getMineDailyRecords", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                return page(request, byAuthor(request.getStore(), userId, userId), request.intParam("pageNo", 0), userId);
            }
        });
        server.add("getFriendDailyRecords", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                String friendId = request.requireParam("friendUserId");
                if (!FriendEndpoints.allows(request.getStore(), friendId, userId, 0)) {
                    throw new ApiException(ApiException.GONE, "This friend does not share journals with you");
                }
                return page(request, byAuthor(request.getStore(), friendId, userId), request.intParam("pageNo", 0), userId);
            }
        });
        server.add("getDailyRecordDetail", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                Store store = request.getStore();
                JSONObject journal = journal(request, userId);
                List<JSONObject> praises = store.findAll("journalPraises", "journalId", journal.getString("id"));
                Collections.reverse(praises);
                JSONArray users = new JSONArray();
                for (JSONObject praise : praises) {
                    JSONObject user = store.find("users", "id", praise.getString("userId"));
                    JSONObject brief = new JSONObject(true);
                    brief.put("id", user.getString("id"));
                    brief.put("username", user.getString("username"));
                    brief.put("headPic", request.absoluteUrl(user.getString("headPic")));
                    users.add(brief);
                }
                JSONObject detail = new JSONObject(true);
                detail.put("jornal", record(request, journal, userId));
                detail.put("comments", comments(request, journal, 0));
                detail.put("praiseUsers", users);
                detail.put("praiseTotal", users.size());
                return detail;
            }
        });
        server.add("getDailyRecordComments", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject journal = journal(request, request.user().getString("id"));
                return comments(request, journal, request.intParam("pageNo", 1) - 1);
            }
        });
        server.add("commentDailyRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                Store store = request.getStore();
                JSONObject journal = journal(request, userId);
                String content = request.param("content");
                if (content == null || content.trim().isEmpty()) {
                    throw ApiException.failed("Please write a comment");
                }
                JSONObject comment = new JSONObject(true);
                comment.put("journalId", journal.getString("id"));
                comment.put("userId", userId);
                int type = request.intParam("type", 0);
                comment.put("type", type);
                if (type == 1) {
                    JSONObject replied = store.find("journalComments", "id", request.requireParam("commentId"));
                    if (replied == null || !journal.getString("id").equals(replied.getString("journalId"))) {
                        throw ApiException.failed("The comment you reply to has been deleted");
                    }
                    comment.put("replyTo", replied.getString("id"));
                    comment.put("toUserId", replied.getString("userId"));
                }
                comment.put("content", content.trim());
                comment.put("createDate", System.currentTimeMillis());
                store.insert("journalComments", comment);
                notifyAuthor(store, journal, userId, 0, comment);
                return null;
            }
        });
        server.add("deleteComment", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                Store store = request.getStore();
                JSONObject comment = store.find("journalComments", "id", request.requireParam("commentId"));
                if (comment == null) {
                    throw new ApiException(ApiException.GONE, "This comment has been deleted");
                }
                if (!userId.equals(comment.getString("userId"))) {
                    throw new ApiException(ApiException.GONE, "You can only delete your own comments");
                }
                store.table("journalComments").remove(comment);
                store.table("journalMessages").removeAll(store.findAll("journalMessages", "commentId", comment.getString("id")));
                return null;
            }
        });
        server.add("deleteDailyRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                Store store = request.getStore();
                JSONObject journal = journal(request, userId);
                if (!userId.equals(journal.getString("userId"))) {
                    throw new ApiException(ApiException.GONE, "You can only delete your own journals");
                }
                String id = journal.getString("id");
                store.table("journals").remove(journal);
                for (String table : new String[]{"journalComments", "journalPraises", "journalMessages"}) {
                    store.table(table).removeAll(store.findAll(table, "journalId", id));
                }
                return null;
            }
        });
        server.add("favDailyRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                Store store = request.getStore();
                JSONObject journal = journal(request, userId);
                if (praise(store, journal, userId) == null) {
                    JSONObject praise = new JSONObject(true);
                    praise.put("journalId", journal.getString("id"));
                    praise.put("userId", userId);
                    store.insert("journalPraises", praise);
                    notifyAuthor(store, journal, userId, 1, null);
                }
                return null;
            }
        });
        server.add("cancelFavDailyRecord", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                Store store = request.getStore();
                JSONObject journal = journal(request, userId);
                store.table("journalPraises").remove(praise(store, journal, userId));
                // A like taken back before the author has seen it is no news any more.
                for (JSONObject message : store.findAll("journalMessages", "journalId", journal.getString("id"))) {
                    if (message.getIntValue("type") == 1 && userId.equals(message.getString("fromId"))
                            && message.getIntValue("isRead") == 0) {
                        store.table("journalMessages").remove(message);
                    }
                }
                return null;
            }
        });
        server.add("report", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                JSONObject journal = journal(request, userId);
                JSONArray types = request.getParams().getJSONArray("reportTypeIds");
                if (types == null || types.isEmpty()) {
                    throw ApiException.failed("Please choose what is wrong with this journal");
                }
                JSONObject report = new JSONObject(true);
                report.put("journalId", journal.getString("id"));
                report.put("userId", userId);
                report.put("reportTypeIds", types);
                report.put("createDate", System.currentTimeMillis());
                request.getStore().insert("journalReports", report);
                NuskinServer.log("journal " + journal.getString("id") + " reported by " + userId + ": " + types);
                return null;
            }
        });
        server.add("getUnReadDailyRecordMessageCount", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                List<JSONObject> unread = unread(request.getStore(), request.user().getString("id"));
                JSONObject count = new JSONObject(true);
                count.put("count", unread.size());
                if (!unread.isEmpty()) {
                    JSONObject from = request.getStore().find("users", "id", unread.get(0).getString("fromId"));
                    count.put("imgUrl", request.absoluteUrl(from.getString("headPic")));
                }
                return count;
            }
        });
        server.add("getUnReadDailyRecordMessages", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                Store store = request.getStore();
                JSONArray messages = new JSONArray();
                for (JSONObject message : unread(store, request.user().getString("id"))) {
                    message.put("isRead", 1);
                    JSONObject out = new JSONObject(true);
                    out.put("journalId", message.getString("journalId"));
                    out.put("type", message.getIntValue("type"));
                    out.put("username", store.find("users", "id", message.getString("fromId")).getString("username"));
                    out.put("content", message.getString("content"));
                    out.put("createDate", message.getLongValue("createDate"));
                    messages.add(out);
                }
                return messages;
            }
        });
    }

    /** The part named "file" of a multipart body: {name (its file name), type, bytes}. */
    private static JSONObject filePart(Request request) throws ApiException {
        String contentType = request.getContentType();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at >= 0) {
            String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
            // ISO-8859-1 maps each byte to one char, so the file's bytes survive the round trip.
            String body = new String(request.getBody(), StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                String head = headEnd < 0 ? "" : new String(part.substring(0, headEnd)
                        .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                String name = headerValue(head, "filename=\"");
                if (name != null && "file".equals(headerValue(head, " name=\"")) && !name.isEmpty()) {
                    String data = part.substring(headEnd + 4, part.lastIndexOf("\r\n"));
                    String type = headerValue(head.toLowerCase(Locale.ROOT) + "\r\n", "content-type:");
                    JSONObject file = new JSONObject(true);
                    file.put("name", name);
                    file.put("type", type == null ? "application/octet-stream" : type.trim());
                    file.put("bytes", data.getBytes(StandardCharsets.ISO_8859_1));
                    return file;
                }
            }
        }
        throw ApiException.failed("No file was uploaded");
    }

    private static String headerValue(String head, String prefix) {
        int start = head.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        int end = head.indexOf(prefix.endsWith("\"") ? "\"" : "\r\n", start);
        return end < 0 ? null : head.substring(start, end);
    }

    /** The journal named by journalId that the user may see; code 2 when it is gone or hidden. */
    static JSONObject journal(Request request, String userId) throws ApiException {
        JSONObject journal = request.getStore().find("journals", "id", request.requireParam("journalId"));
        if (journal == null) {
            throw new ApiException(ApiException.GONE, "This journal has been deleted");
        }
        if (!visible(request.getStore(), journal, userId)) {
            throw new ApiException(ApiException.GONE, "You cannot see this journal");
        }
        return journal;
    }

    private static boolean visible(Store store, JSONObject journal, String viewerId) {
        String authorId = journal.getString("userId");
        if (authorId.equals(viewerId)) {
            return true;
        }
        int range = journal.getIntValue("range");
        if (range == 1 || !FriendEndpoints.allows(store, authorId, viewerId, 0)) {
            return false;
        }
        if (range == 0) {
            return true;
        }
        for (Object groupId : journal.getJSONArray("groupIds")) {
            JSONObject group = store.find("groups", "id", groupId);
            if (group != null && authorId.equals(group.getString("createBy"))
                    && contains(group.getJSONArray("members"), viewerId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JSONArray ids, String id) {
        for (Object item : ids == null ? new JSONArray() : ids) {
            if (String.valueOf(item).equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> newestFirst(Store store) {
        List<JSONObject> journals = new ArrayList<>(store.table("journals"));
        Collections.reverse(journals);
        return journals;
    }

    private static List<JSONObject> byAuthor(Store store, String authorId, String viewerId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject journal : newestFirst(store)) {
            if (authorId.equals(journal.getString("userId")) && visible(store, journal, viewerId)) {
                found.add(journal);
            }
        }
        return found;
    }

    /** DailyRecordResult: the 0-based page pageNo of the journals, pageSize rows (10 when absent). */
    private static JSONObject page(Request request, List<JSONObject> journals, int pageNo, String viewerId)
            throws ApiException {
        int size = request.intParam("pageSize", PAGE_SIZE);
        int from = Math.max(0, pageNo) * size;
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(journals.size(), from + size); i++) {
            list.add(record(request, journals.get(i), viewerId));
        }
        JSONObject result = new JSONObject(true);
        result.put("count", journals.size());
        result.put("lastPage", from + size >= journals.size());
        result.put("list", list);
        return result;
    }

    /** A journal as the app's DailyRecord, with the author's current name and picture. */
    private static JSONObject record(Request request, JSONObject journal, String viewerId) {
        Store store = request.getStore();
        String id = journal.getString("id");
        JSONObject author = store.find("users", "id", journal.getString("userId"));
        JSONArray urls = new JSONArray();
        for (Object pic : journal.getJSONArray("pics")) {
            urls.add(request.absoluteUrl(String.valueOf(pic)));
        }
        JSONObject record = new JSONObject(true);
        record.put("id", id);
        record.put("userId", author.getString("id"));
        record.put("username", author.getString("username"));
        record.put("headPic", request.absoluteUrl(author.getString("headPic")));
        record.put("sex", author.getString("sex"));
        record.put("content", journal.getString("content"));
        record.put("createDate", journal.getLongValue("createDate"));
        record.put("mediumImgs", urls);
        record.put("largeImgs", urls);
        record.put("praiseNum", store.findAll("journalPraises", "journalId", id).size());
        record.put("commentNum", store.findAll("journalComments", "journalId", id).size());
        record.put("isPraise", praise(store, journal, viewerId) == null ? 0 : 1);
        record.put("flag", 1);
        return record;
    }

    /** CommentMaker: the 0-based page of the journal's comments, newest first. */
    private static JSONObject comments(Request request, JSONObject journal, int pageNo) throws ApiException {
        Store store = request.getStore();
        List<JSONObject> all = store.findAll("journalComments", "journalId", journal.getString("id"));
        Collections.reverse(all);
        int size = request.intParam("pageSize", PAGE_SIZE);
        int from = Math.max(0, pageNo) * size;
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) {
            JSONObject comment = all.get(i);
            JSONObject user = store.find("users", "id", comment.getString("userId"));
            JSONObject out = new JSONObject(true);
            out.put("id", comment.getString("id"));
            out.put("uerId", user.getString("id"));
            out.put("username", user.getString("username"));
            out.put("userHeadImg", request.absoluteUrl(user.getString("headPic")));
            if (comment.getString("toUserId") != null) {
                out.put("toUsername", store.find("users", "id", comment.getString("toUserId")).getString("username"));
            }
            out.put("content", comment.getString("content"));
            out.put("createDate", comment.getLongValue("createDate"));
            list.add(out);
        }
        JSONObject maker = new JSONObject(true);
        maker.put("list", list);
        maker.put("lastPage", from + size >= all.size());
        return maker;
    }

    private static JSONObject praise(Store store, JSONObject journal, String userId) {
        for (JSONObject praise : store.findAll("journalPraises", "journalId", journal.getString("id"))) {
            if (userId.equals(praise.getString("userId"))) {
                return praise;
            }
        }
        return null;
    }

    /** A comment (type 0) or like (type 1) by someone else becomes unread news for the author. */
    private static void notifyAuthor(Store store, JSONObject journal, String fromId, int type, JSONObject comment) {
        if (fromId.equals(journal.getString("userId"))) {
            return;
        }
        JSONObject message = new JSONObject(true);
        message.put("ownerId", journal.getString("userId"));
        message.put("fromId", fromId);
        message.put("journalId", journal.getString("id"));
        message.put("type", type);
        message.put("commentId", comment == null ? null : comment.getString("id"));
        message.put("content", comment == null ? null : comment.getString("content"));
        message.put("createDate", System.currentTimeMillis());
        message.put("isRead", 0);
        store.insert("journalMessages", message);
    }

    /** The user's unread news, newest first. */
    private static List<JSONObject> unread(Store store, String userId) {
        List<JSONObject> unread = new ArrayList<>();
        for (JSONObject message : store.findAll("journalMessages", "ownerId", userId)) {
            if (message.getIntValue("isRead") == 0) {
                unread.add(message);
            }
        }
        Collections.reverse(unread);
        return unread;
    }
}
