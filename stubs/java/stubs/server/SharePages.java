package stubs.server;

import com.alibaba.fastjson.JSONObject;

/**
 * Stands in for the app's HTTP server: the pages that shared links open. share/home shows the
 * user's name, programme day and fat lost as the home tab works them out; share/journal a journal
 * that the sharing user may see, with its author, text and photos; share/advisory an article's
 * title and text. Each is one plain HTML page from the server's state; an unknown id is not found.
 */
public class SharePages {

    public static void register(NuskinServer server) {
        server.addPage("share/home", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.getStore().find("users", "id", request.requireParam("userId"));
                if (user == null) {
                    throw ApiException.failed("No such user: " + request.param("userId"));
                }
                JSONObject home = BodyEndpoints.home(request, user);
                JSONObject latest = home.getJSONObject("indicators");
                // Fat mass is weight times fat ratio; what was lost is never below 0.
                double lost = latest == null ? 0 : Math.max(0, user.getDoubleValue("initialWeigth")
                        * user.getDoubleValue("intialFatRatio") / 100
                        - latest.getDoubleValue("currentWeight") * latest.getDoubleValue("fatRatio") / 100);
                return page(user.getString("username"), "<p>Day " + home.getIntValue("usedDay")
                        + " of the programme</p>\n<p>Fat lost: " + Math.round(lost * 10) / 10.0 + " kg</p>");
            }
        });
        server.addPage("share/journal", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject journal = JournalEndpoints.journal(request, request.requireParam("userId"));
                JSONObject author = request.getStore().find("users", "id", journal.getString("userId"));
                StringBuilder body = new StringBuilder("<p>").append(escape(journal.getString("content"))).append("</p>");
                for (Object pic : journal.getJSONArray("pics")) {
                    body.append("\n<img src=\"").append(escape(request.absoluteUrl(String.valueOf(pic)))).append("\">");
                }
                return page(author.getString("username"), body.toString());
            }
        });
        server.addPage("share/advisory", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject article = AdvisoryEndpoints.article(request);
                return page(article.getString("newTitle"),
                        article.getString("content").replaceAll("(?i)</?(html|body)>", ""));
            }
        });
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head>\n<body><h1>" + escape(title) + "</h1>\n" + body + "\n</body></html>";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
