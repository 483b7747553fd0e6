package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Stands in for the app's HTTP server: the questionnaire, its results and advice. The seed key
 * "questionnaire" holds the questions (each choice with its score), the ranks (the highest total
 * score of each rank, its advice texts and the ids of its diet, motion and product articles of the
 * table "advisories") and the pictures of the picture choices, which are served as uploads.
 * Each submission is a row of the table "questionResults" {id, userId, investigationId,
 * answers:[{questionId, chsIds:[chsId]}], score, rank, createDate (ms)}, at most one a day per
 * user; the newest row of a user is "my result". The message centre lists these rows as
 * questionnaire messages (typeId = the row id) for the owner's follower (the user whose phone is
 * the owner's followerPhone) and shows one with visibleResult and answers.
 */
public class QuestionEndpoints {

    static final String RESULTS = "questionResults";
    private static final String ANSWERED_TODAY =
            "You have already answered the questionnaire today. You can answer it again tomorrow.";

    public static void register(final NuskinServer server) {
        final JSONObject seed = server.getSeed().getJSONObject("questionnaire");
        JSONObject images = seed.getJSONObject("images");
        for (String name : images.keySet()) {
            JSONObject upload = new JSONObject(true);
            upload.put("name", name);
            upload.put("type", "image/png");
            upload.put("bytes", images.getBytes(name));
            server.getStore().insert("uploads", upload);
        }
        server.add("uploadInvestigation", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject total = new JSONObject(true);
                if (answeredToday(request.getStore(), request.user())) {
                    total.put("success", "false");
                    total.put("msg", ANSWERED_TODAY);
                    return total;
                }
                JSONArray questions = new JSONArray();
                for (Object item : seed.getJSONArray("questions")) {
                    JSONObject question = (JSONObject) item;
                    JSONArray chs = new JSONArray();
                    for (Object choice : question.getJSONArray("chs")) {
                        chs.add(choice(request, (JSONObject) choice));
                    }
                    JSONObject row = new JSONObject(true);
                    row.put("questionId", question.getString("questionId"));
                    row.put("questionName", request.text(question.get("questionName")));
                    row.put("chs", chs);
                    questions.add(row);
                }
                JSONObject investigation = new JSONObject(true);
                investigation.put("investigationId", seed.getString("investigationId"));
                investigation.put("questions", questions);
                total.put("success", "true");
                total.put("msg", "");
                total.put("investigation", investigation);
                return total;
            }
        });
        server.add("updateInvestigation", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.user();
                Store store = request.getStore();
                if (!seed.getString("investigationId").equals(request.param("investigationId"))) {
                    throw new ApiException(ApiException.GONE, "This questionnaire has been replaced, please open it again");
                }
                if (answeredToday(store, user)) {
                    throw ApiException.failed(ANSWERED_TODAY);
                }
                JSONArray posted = request.getParams().getJSONArray("questions");
                JSONArray answers = new JSONArray();
                int score = 0;
                for (Object item : seed.getJSONArray("questions")) {
                    JSONObject question = (JSONObject) item;
                    JSONObject answer = answerOf(posted, question.getString("questionId"));
                    JSONArray chsIds = answer == null ? null : answer.getJSONArray("chsIds");
                    if (chsIds == null || chsIds.isEmpty()) {
                        throw ApiException.failed("Please answer every question");
                    }
                    for (Object id : chsIds) {
                        JSONObject choice = choiceOf(question, String.valueOf(id));
                        if (choice == null) {
                            throw ApiException.failed("Unknown answer: " + id);
                        }
                        score += choice.getIntValue("score");
                    }
                    JSONObject row = new JSONObject(true);
                    row.put("questionId", question.getString("questionId"));
                    row.put("chsIds", chsIds);
                    answers.add(row);
                }
                JSONObject result = new JSONObject(true);
                result.put("userId", user.getString("id"));
                result.put("investigationId", seed.getString("investigationId"));
                result.put("answers", answers);
                result.put("score", score);
                result.put("rank", rankOf(seed, score).getString("rank"));
                result.put("createDate", System.currentTimeMillis());
                store.insert(RESULTS, result);
                NuskinServer.log("user " + user.getString("id") + " answered the questionnaire: rank "
                        + result.getString("rank"));
                return suggestion(request, result);
            }
        });
        server.add("getInvestigationResult", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                return answers(request, latest(request.getStore(), request.user()));
            }
        });
        server.add("getSuggestion", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.user();
                String id = request.param("investigationId");
                JSONObject result = id == null ? latest(request.getStore(), user) : visibleResult(request, user, id);
                if (result == null) {
                    JSONObject none = new JSONObject(true);
                    none.put("success", "false");
                    return none;
                }
                return suggestion(request, result);
            }
        });
    }

    private static JSONObject latest(Store store, JSONObject user) {
        List<JSONObject> results = store.findAll(RESULTS, "userId", user.getString("id"));
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    private static boolean answeredToday(Store store, JSONObject user) {
        JSONObject result = latest(store, user);
        return result != null && BodyEndpoints.day(result.getLongValue("createDate"))
                .equals(BodyEndpoints.day(System.currentTimeMillis()));
    }

    /** A result the user may see: an own one or one of a user who named him as follower; else code 2. */
    static JSONObject visibleResult(Request request, JSONObject user, String id) throws ApiException {
        Store store = request.getStore();
        JSONObject result = store.find(RESULTS, "id", id);
        if (result == null) {
            throw new ApiException(ApiException.GONE, "This questionnaire result no longer exists");
        }
        JSONObject owner = store.find("users", "id", result.getString("userId"));
        if (!owner.getString("id").equals(user.getString("id"))
                && !user.getString("phone").equals(owner.getString("followerPhone"))) {
            throw new ApiException(ApiException.GONE, "You are not allowed to see this questionnaire result");
        }
        return result;
    }

    /** The QuestionResult of a result row: each question with its chosen answers; none for null. */
    static JSONObject answers(Request request, JSONObject result) {
        JSONObject seed = request.getServer().getSeed().getJSONObject("questionnaire");
        JSONArray ques = new JSONArray();
        for (Object item : result == null ? new JSONArray() : result.getJSONArray("answers")) {
            JSONObject answer = (JSONObject) item;
            JSONObject question = null;
            for (Object q : seed.getJSONArray("questions")) {
                if (((JSONObject) q).getString("questionId").equals(answer.getString("questionId"))) {
                    question = (JSONObject) q;
                }
            }
            JSONArray chsans = new JSONArray();
            for (Object id : answer.getJSONArray("chsIds")) {
                chsans.add(choice(request, choiceOf(question, String.valueOf(id))));
            }
            JSONObject row = new JSONObject(true);
            row.put("questionName", request.text(question.get("questionName")));
            row.put("chsans", chsans);
            ques.add(row);
        }
        JSONObject questionResult = new JSONObject(true);
        questionResult.put("ques", ques);
        return questionResult;
    }

    /** The advice of the result's rank with its three articles (null when missing or withdrawn). */
    private static JSONObject suggestion(Request request, JSONObject result) {
        JSONObject rank = null;
        for (Object item : request.getServer().getSeed().getJSONObject("questionnaire").getJSONArray("ranks")) {
            if (((JSONObject) item).getString("rank").equals(result.getString("rank"))) {
                rank = (JSONObject) item;
            }
        }
        JSONObject answer = new JSONObject(true);
        for (String key : new String[]{"suggestContent", "aerobicExercise", "anaerobicExercise"}) {
            answer.put(key, request.text(rank.get(key)));
        }
        JSONObject total = new JSONObject(true);
        total.put("success", "true");
        total.put("answer", answer);
        total.put("dietNew", article(request, rank.getString("dietNew")));
        total.put("motionNew", article(request, rank.getString("motionNew")));
        total.put("productNew", article(request, rank.getString("productNew")));
        return total;
    }

    private static JSONObject article(Request request, String id) {
        JSONObject article = id == null ? null : request.getStore().find("advisories", "id", id);
        if (article == null) {
            return null;
        }
        JSONObject intent = new JSONObject(true);
        intent.put("id", id);
        intent.put("newTitle", article.getString("newTitle"));
        intent.put("createDate", BodyEndpoints.format(article.getLongValue("createDate"), "yyyy-MM-dd"));
        intent.put("imgurl", request.absoluteUrl(article.getString("imgurl")));
        return intent;
    }

    /** The first rank whose maxScore is not below the score; ranks are listed by rising maxScore. */
    private static JSONObject rankOf(JSONObject seed, int score) {
        JSONArray ranks = seed.getJSONArray("ranks");
        for (Object item : ranks) {
            if (score <= ((JSONObject) item).getIntValue("maxScore")) {
                return (JSONObject) item;
            }
        }
        return ranks.getJSONObject(ranks.size() - 1);
    }

    private static JSONObject answerOf(JSONArray posted, String questionId) {
        for (int i = 0; posted != null && i < posted.size(); i++) {
            if (questionId.equals(posted.getJSONObject(i).getString("questionId"))) {
                return posted.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject choiceOf(JSONObject question, String chsId) {
        for (Object item : question.getJSONArray("chs")) {
            if (((JSONObject) item).getString("chsId").equals(chsId)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    /** A choice as the app reads it: optionType "1" shows the picture imgUrl, "0" the text. */
    private static JSONObject choice(Request request, JSONObject choice) {
        JSONObject row = new JSONObject(true);
        row.put("chsId", choice.getString("chsId"));
        row.put("chsValue", request.text(choice.get("chsValue")));
        row.put("optionType", choice.getString("optionType"));
        row.put("imgUrl", request.absoluteUrl(choice.getString("imgUrl")));
        return row;
    }
}
