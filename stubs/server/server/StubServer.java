/*
 * Stand-in for the servers the app, the SDK and the push client talk to: one HTTP server on the
 * JDK's com.sun.net.httpserver, on 127.0.0.1 and a free port, serving from stubs/data. Each area
 * registers its own routes (AppApi, SdkApi, PushApi) and records what was posted.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** stubs/data, found from the working directory (the project root) or a system property. */
    public static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));

    private final HttpServer http;
    /** What was posted, by kind ("metrics", "logs", ...), so a run can read it back. */
    private final Map<String, List<String>> recorded = new ConcurrentHashMap<>();
    /** SDK API paths ("logs", "metrics", ...) answered 401 whatever the token, while listed. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AppApi.register(this);
        SdkApi.register(this);
        PushApi.register(this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String prefix, HttpHandler handler) {
        http.createContext(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public void record(String kind, String what) {
        recorded.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(what);
    }

    public List<String> recorded(String kind) {
        List<String> list = recorded.get(kind);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static void json(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A text file of stubs/data with each "{server}" replaced by this server's url(). */
    public String text(String path) throws IOException {
        byte[] data = java.nio.file.Files.readAllBytes(new File(DATA, path).toPath());
        return new String(data, StandardCharsets.UTF_8).replace("{server}", url());
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        System.out.println(server.url());
    }
}
