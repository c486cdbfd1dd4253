/*
 * Stand-in for the maker's back end, which cannot be had here: one small HTTP server on
 * 127.0.0.1 (JDK's com.sun.net.httpserver), started by a test or a run. Every answer is computed
 * from the request and the data it was given:
 *   GET /fraud?uid=&time=&hash=       "1" when hash = md5(uid + time + key) with its own key, else "0"
 *   GET /crm?user_id=&api_key=        the user's products as a JSON array of
 *                                     {"name", "chips", "consumable"}; a wrong api key gets 403
 *   GET /catalogue                    the catalogue it was given, the same JSON form with "sku"
 *   any /echo                         "METHOD|query|body" of the request itself
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackEndStandIn {
    private final String fraudControlKey;
    private final String apiKey;
    private final Map<String, List<String>> productsByUser = new HashMap<String, List<String>>();
    private final List<String> catalogue = new ArrayList<String>();
    private HttpServer server;

    public BackEndStandIn(String fraudControlKey, String apiKey) {
        this.fraudControlKey = fraudControlKey;
        this.apiKey = apiKey;
    }

    public void addProduct(String userId, String name, long chips, boolean consumable) {
        if (!productsByUser.containsKey(userId)) {
            productsByUser.put(userId, new ArrayList<String>());
        }
        productsByUser.get(userId).add(item("name", name, chips, consumable));
    }

    public void addCatalogueItem(String sku, long chips, boolean consumable) {
        catalogue.add(item("sku", sku, chips, consumable));
    }

    /**
     * Starts on a free port and returns the base URL, e.g. "http://127.0.0.1:41234".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fraud", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                String expected = md5(q.get("uid") + q.get("time") + fraudControlKey);
                answer(exchange, 200, expected.equals(q.get("hash")) ? "1" : "0");
            }
        });
        server.createContext("/crm", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                if (!apiKey.equals(q.get("api_key"))) {
                    answer(exchange, 403, "{\"error\":\"invalid api key\"}");
                    return;
                }
                List<String> products = productsByUser.get(q.get("user_id"));
                answer(exchange, 200, array(products == null ? new ArrayList<String>() : products));
            }
        });
        server.createContext("/catalogue", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, array(catalogue));
            }
        });
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String rawQuery = exchange.getRequestURI().getRawQuery();
                answer(exchange, 200, exchange.getRequestMethod() + "|" + (rawQuery == null ? "" : rawQuery) + "|"
                        + read(exchange.getRequestBody()));
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String item(String key, String name, long chips, boolean consumable) {
        return "{\"" + key + "\":\"" + name + "\",\"chips\":" + chips + ",\"consumable\":" + consumable + "}";
    }

    private static String array(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
