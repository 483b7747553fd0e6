package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Stands in for the app's HTTP server (JDK HttpServer + fastjson, state in memory, seed content
 * from /seed.json). Every endpoint is the path after "/", named like the app's Url method, and
 * answers {"code":0,"msg":"","data":...} or {"code":n,"msg":"...","data":null}. Feature classes
 * register their endpoints with {@link #add}. Paths listed under "pages" in the seed data are
 * served as HTML, and uploaded files (Store table "uploads", rows {name, type, bytes}) as they
 * were sent. Pages registered with {@link #addPage} are HTML built per request; an ApiException
 * there answers the not-found page.
 */
public class NuskinServer {

    private final HttpServer mHttpServer;
    private final Store mStore = new Store();
    private final JSONObject mSeed;
    private final Map<String, Endpoint> mEndpoints = new HashMap<>();
    private final Map<String, Endpoint> mPages = new HashMap<>();

    private NuskinServer(int port) throws IOException {
        mSeed = loadSeed();
        mHttpServer = HttpServer.create(new InetSocketAddress(port), 0);
        mHttpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        StartupEndpoints.register(this);
        AccountEndpoints.register(this);
        ProfileEndpoints.register(this);
        BodyEndpoints.register(this);
        FriendEndpoints.register(this);
        JournalEndpoints.register(this);
        FoodEndpoints.register(this);
        SportEndpoints.register(this);
        AdvisoryEndpoints.register(this);
        MessageEndpoints.register(this);
        PointEndpoints.register(this);
        QuestionEndpoints.register(this);
        SharePages.register(this);
    }

    /** Starts a server on the port (0 picks a free one); requests are handled one at a time. */
    public static NuskinServer start(int port) throws IOException {
        NuskinServer server = new NuskinServer(port);
        server.mHttpServer.start();
        log("replacement server listening on " + server.getBaseUrl());
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public void stop() {
        mHttpServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://localhost:" + mHttpServer.getAddress().getPort() + "/";
    }

    public Store getStore() {
        return mStore;
    }

    public JSONObject getSeed() {
        return mSeed;
    }

    public void add(String path, Endpoint endpoint) {
        mEndpoints.put(path, endpoint);
    }

    /** A page whose endpoint answers the HTML text. */
    public void addPage(String path, Endpoint page) {
        mPages.put(path, page);
    }

    public static void log(String message) {
        System.out.println("[server] " + message);
    }

    private static JSONObject loadSeed() throws IOException {
        InputStream in = NuskinServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IOException("seed.json is not on the class path");
        }
        try {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return JSON.parseObject(scanner.hasNext() ? scanner.next() : "{}", Feature.OrderedField);
        } finally {
            in.close();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            Endpoint built = mPages.get(path);
            if (built != null) {
                try {
                    send(exchange, 200, "text/html;charset=UTF-8", (String) built.handle(new Request(this, exchange, path)));
                } catch (ApiException e) {
                    send(exchange, 404, "text/plain", "not found: " + e.getMessage());
                }
                return;
            }
            Endpoint endpoint = mEndpoints.get(path);
            JSONObject upload = endpoint == null ? mStore.find("uploads", "name", path) : null;
            if (upload != null) {
                send(exchange, 200, upload.getString("type"), (byte[]) upload.get("bytes"));
                return;
            }
            if (endpoint == null) {
                JSONObject pages = mSeed.getJSONObject("pages");
                String page = pages == null ? null : pages.getString(path);
                if (page == null) {
                    send(exchange, 404, "text/plain", "no such endpoint: " + path);
                } else {
                    send(exchange, 200, "text/html;charset=UTF-8", page);
                }
                return;
            }
            JSONObject envelope = new JSONObject(true);
            try {
                Request request = new Request(this, exchange, path);
                Object data = endpoint.handle(request);
                envelope.put("code", 0);
                envelope.put("msg", "");
                envelope.put("data", data);
            } catch (ApiException e) {
                log(path + " -> code " + e.getCode() + ": " + e.getMessage());
                envelope.put("code", e.getCode());
                envelope.put("msg", e.getMessage());
                envelope.put("data", null);
            }
            send(exchange, 200, "application/json;charset=UTF-8",
                    JSON.toJSONString(envelope, SerializerFeature.WriteMapNullValue));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
