package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the app's HTTP server: one request. params holds the query string of GET and POST
 * and the keys of a JSON object or form body (the body wins on a clash); a multipart body stays
 * raw in getBody(). The app does not URL-encode its query values, so a value that does not decode
 * is kept as sent.
 */
public class Request {

    private final NuskinServer mServer;
    private final String mMethod;
    private final String mPath;
    private final String mToken;
    private final String mLanguage;
    private final String mHost;
    private final JSONObject mParams = new JSONObject(true);
    private final String mContentType;
    private final byte[] mBody;

    Request(NuskinServer server, HttpExchange exchange, String path) throws IOException, ApiException {
        mServer = server;
        mMethod = exchange.getRequestMethod();
        mPath = path;
        mToken = exchange.getRequestHeaders().getFirst("token");
        mLanguage = exchange.getRequestHeaders().getFirst("language");
        mHost = exchange.getRequestHeaders().getFirst("Host");
        readForm(exchange.getRequestURI().getRawQuery());
        mBody = read(exchange.getRequestBody());
        mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(mBody, StandardCharsets.UTF_8).trim();
        if (mContentType != null && mContentType.startsWith("application/x-www-form-urlencoded")) {
            readForm(body);
        } else if (!body.isEmpty() && (mContentType == null || !mContentType.startsWith("multipart/"))) {
            try {
                mParams.putAll(JSON.parseObject(body, Feature.OrderedField));
            } catch (RuntimeException e) {
                throw ApiException.failed("The request body is not a JSON object");
            }
        }
    }

    private void readForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (!key.isEmpty()) {
                mParams.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The raw body; a multipart body (an upload) is left unparsed here. */
    public byte[] getBody() {
        return mBody;
    }

    public String getContentType() {
        return mContentType;
    }

    public NuskinServer getServer() {
        return mServer;
    }

    public Store getStore() {
        return mServer.getStore();
    }

    public String getMethod() {
        return mMethod;
    }

    public String getPath() {
        return mPath;
    }

    public JSONObject getParams() {
        return mParams;
    }

    /** The text of a parameter; null when absent, empty or the text "null". */
    public String param(String key) {
        String value = mParams.getString(key);
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }

    public String requireParam(String key) throws ApiException {
        String value = param(key);
        if (value == null) {
            throw ApiException.failed("Missing parameter: " + key);
        }
        return value;
    }

    public int intParam(String key, int defaultValue) throws ApiException {
        String value = param(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw ApiException.failed("Not a number: " + key);
        }
    }

    public String getToken() {
        return mToken;
    }

    /** The language header: 1 zh, 2 zh-HK, 3 zh-TW, 4 en; 4 when absent. */
    public int getLanguage() {
        try {
            return mLanguage == null ? 4 : Integer.parseInt(mLanguage.trim());
        } catch (NumberFormatException e) {
            return 4;
        }
    }

    /** The caller's user, from the token header; code 1 when the token is missing or unknown. */
    public JSONObject user() throws ApiException {
        JSONObject user = getStore().userByToken(mToken);
        if (user == null) {
            throw new ApiException(ApiException.TOKEN_INVALID, "Your login has expired, please log in again");
        }
        return user;
    }

    /** The base URL the client reached this server under, so URLs handed out work for it. */
    public String baseUrl() {
        return mHost == null ? mServer.getBaseUrl() : "http://" + mHost + "/";
    }

    /** A full URL for a stored path or file name; full URLs and empty values stay as they are. */
    public String absoluteUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return baseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** A seed text that may be kept per language ({"1": .., "4": ..}): the caller's, else English. */
    public Object text(Object value) {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject texts = (JSONObject) value;
        Object text = texts.get(String.valueOf(getLanguage()));
        return text != null ? text : texts.get("4");
    }
}
