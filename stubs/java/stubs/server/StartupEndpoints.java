package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stands in for the app's HTTP server: the start-up endpoints. getSelectAreas serves the seed
 * areas with this server as each area's url (and its page paths as full URLs),
 * getUpdateVersion compares the sent currentVersion with the seed's newest version, and
 * getAgreementUrl serves the agreement text in the caller's language.
 */
public class StartupEndpoints {

    public static void register(final NuskinServer server) {
        server.add("getSelectAreas", new Endpoint() {
            @Override
            public Object handle(Request request) {
                JSONArray areas = new JSONArray();
                for (Object item : server.getSeed().getJSONArray("areas")) {
                    JSONObject area = (JSONObject) ((JSONObject) item).clone();
                    area.put("name", request.text(area.get("name")));
                    area.put("url", request.baseUrl());
                    for (String key : new String[]{"tsz_url", "url_en", "reduce_fat_url"}) {
                        area.put(key, request.absoluteUrl(area.getString(key)));
                    }
                    areas.add(area);
                }
                return areas;
            }
        });
        server.add("getUpdateVersion", new Endpoint() {
            @Override
            public Object handle(Request request) {
                JSONObject seed = server.getSeed().getJSONObject("version");
                String current = request.param("currentVersion");
                boolean newest = compare(current, seed.getString("newestVersion")) >= 0;
                JSONObject version = new JSONObject(true);
                version.put("newestVersion", seed.getString("newestVersion"));
                version.put("androidDownload", request.absoluteUrl(seed.getString("androidDownload")));
                // Versions below the oldest supported one must update.
                version.put("force", !newest && compare(current, seed.getString("minVersion")) < 0);
                version.put("newest", newest);
                return version;
            }
        });
        server.add("getAgreementUrl", new Endpoint() {
            @Override
            public Object handle(Request request) {
                JSONObject agreement = new JSONObject(true);
                agreement.put("agreementDetails", request.text(server.getSeed().get("agreement")));
                return agreement;
            }
        });
    }

    /** Compares dotted version names part by part as numbers; a missing version is the oldest. */
    static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = part(pa, i) - part(pb, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
