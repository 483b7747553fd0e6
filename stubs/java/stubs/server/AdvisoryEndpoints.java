package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the app's HTTP server: articles and help. The seed key "advisory" holds the
 * categories (cates), the ids of the sport and eating categories and the articles; at start the
 * articles are copied into the table "advisories" {id (1.. in seed order), newType (category id),
 * newTitle, content, imgurl, createDate, pv, uv}. An article removed from that table is withdrawn:
 * calls about it answer code 2. Praises are rows {advisoryId, userId} of "advisoryPraises", views
 * rows {advisoryId, userId} of "advisoryViews". The seed key "helps" holds the help categories.
 */
public class AdvisoryEndpoints {

    private static final String ARTICLES = "advisories";
    private static final String PRAISES = "advisoryPraises";
    private static final String VIEWS = "advisoryViews";

    public static void register(final NuskinServer server) {
        final JSONObject seed = server.getSeed().getJSONObject("advisory");
        for (Object item : seed.getJSONArray("articles")) {
            JSONObject article = (JSONObject) ((JSONObject) item).clone();
            article.put("pv", 0);
            article.put("uv", 0);
            server.getStore().insert(ARTICLES, article);
        }
        server.add("getAdvisoryCate", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                request.user();
                return seed.getJSONArray("cates");
            }
        });
        server.add("getSportAdvisoryInfo", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                request.user();
                return cate(seed, seed.getString("sportCate"));
            }
        });
        server.add("getEatingAdvisoryInfo", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                request.user();
                return cate(seed, seed.getString("eatingCate"));
            }
        });
        server.add("getAdvisoryList", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                request.user();
                String type = request.requireParam("newType");
                if (cate(seed, type) == null) {
                    throw new ApiException(ApiException.GONE, "This category no longer exists");
                }
                List<JSONObject> articles = new ArrayList<>(request.getStore().findAll(ARTICLES, "newType", type));
                Collections.sort(articles, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Long.compare(b.getLongValue("createDate"), a.getLongValue("createDate"));
                    }
                });
                int pageNo = request.intParam("pageNo", 0);
                int pageSize = request.intParam("pageSize", 10);
                JSONArray list = new JSONArray();
                for (int i = pageNo * pageSize; i < Math.min(articles.size(), (pageNo + 1) * pageSize); i++) {
                    JSONObject article = articles.get(i);
                    JSONObject row = new JSONObject(true);
                    row.put("id", article.getString("id"));
                    row.put("newTitle", article.getString("newTitle"));
                    row.put("imgurl", request.absoluteUrl(article.getString("imgurl")));
                    row.put("praiseNum", praiseCount(request.getStore(), article.getString("id")));
                    row.put("createDate", article.getLongValue("createDate"));
                    list.add(row);
                }
                JSONObject page = new JSONObject(true);
                page.put("list", list);
                page.put("countNews", articles.size());
                return page;
            }
        });
        server.add("getAdvisoryDetail", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject article = article(request);
                String id = article.getString("id");
                JSONObject news = new JSONObject(true);
                news.put("newTitle", article.getString("newTitle"));
                news.put("content", article.getString("content"));
                news.put("imgurl", request.absoluteUrl(article.getString("imgurl")));
                news.put("praiseNum", praiseCount(request.getStore(), id));
                news.put("isPraised", praise(request.getStore(), id, request.param("userId")) != null);
                news.put("createDate", article.getLongValue("createDate"));
                JSONObject detail = new JSONObject(true);
                detail.put("news", news);
                return detail;
            }
        });
        server.add("getAdvisoryPVUV", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject article = article(request);
                Store store = request.getStore();
                String userId = request.param("userId");
                article.put("pv", article.getIntValue("pv") + 1);
                if (userId != null && row(store, VIEWS, article.getString("id"), userId) == null) {
                    JSONObject view = new JSONObject(true);
                    view.put("advisoryId", article.getString("id"));
                    view.put("userId", userId);
                    store.insert(VIEWS, view);
                    article.put("uv", article.getIntValue("uv") + 1);
                }
                return null;
            }
        });
        server.add("favAdvisory", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                String id = article(request).getString("id");
                Store store = request.getStore();
                if (praise(store, id, userId) == null) {
                    JSONObject praise = new JSONObject(true);
                    praise.put("advisoryId", id);
                    praise.put("userId", userId);
                    praise.put("createDate", System.currentTimeMillis());
                    store.insert(PRAISES, praise);
                }
                return praiseCount(store, id);
            }
        });
        server.add("cancelFavAdvisory", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                String userId = request.user().getString("id");
                String id = article(request).getString("id");
                Store store = request.getStore();
                store.table(PRAISES).remove(praise(store, id, userId));
                return praiseCount(store, id);
            }
        });
        server.add("getHelps", new Endpoint() {
            @Override
            public Object handle(Request request) {
                return server.getSeed().getJSONArray("helps");
            }
        });
    }

    private static JSONObject cate(JSONObject seed, String id) {
        for (Object item : seed.getJSONArray("cates")) {
            if (((JSONObject) item).getString("itemValue").equals(id)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    /** The article named by the "id" parameter; code 2 when it was withdrawn. */
    static JSONObject article(Request request) throws ApiException {
        JSONObject article = request.getStore().find(ARTICLES, "id", request.requireParam("id"));
        if (article == null) {
            throw new ApiException(ApiException.GONE, "This article has been withdrawn");
        }
        return article;
    }

    static int praiseCount(Store store, String advisoryId) {
        return store.findAll(PRAISES, "advisoryId", advisoryId).size();
    }

    static JSONObject praise(Store store, String advisoryId, String userId) {
        return row(store, PRAISES, advisoryId, userId);
    }

    /** The row {advisoryId, userId} of the table, or null. */
    private static JSONObject row(Store store, String table, String advisoryId, String userId) {
        for (JSONObject row : store.findAll(table, "advisoryId", advisoryId)) {
            if (row.getString("userId").equals(userId)) {
                return row;
            }
        }
        return null;
    }
}
