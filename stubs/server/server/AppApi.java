package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The stub server's routes for the app's API (/api/...) and its files. */
class AppApi {

    static void register(StubServer server) {
        // {"error":false,"items":[...]} from stubs/data/app; any api_key is taken
        server.route("/api/storeList", ex -> items(server, ex, "app/stores.json"));
        server.route("/api/categoryList", ex -> items(server, ex, "app/categories.json"));
        // map archives and icons: /files/app/maps/<Store_Name>.zip, /files/app/icons/c<id>.png
        server.route("/files/app/", ex -> {
            File file = new File(StubServer.DATA, ex.getRequestURI().getPath().substring("/files/".length()));
            if (!file.isFile()) {
                StubServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String name = file.getName();
            StubServer.send(ex, 200, name.endsWith(".zip") ? "application/zip" : name.endsWith(".png") ? "image/png"
                    : "application/octet-stream", Files.readAllBytes(file.toPath()));
        });
        registerBeacons(server);
        registerHelpers(server);
    }

    private static void items(StubServer server, HttpExchange ex, String path) throws IOException {
        StubServer.body(ex);
        StubServer.json(ex, 200, "{\"error\":false,\"items\":" + server.text(path) + "}");
    }

    /**
     * beacon/all: the store's beacons; beacon/filter: those of them at one of the subcategories in
     * the categories list ("[11,12]"), in the filter's shape. From data/app/beacons.json, promo images under
     * /files/app/promo/.
     */
    static void registerBeacons(StubServer server) {
        server.route("/api/beacon/all", exchange -> {
            StubServer.body(exchange);
            Map<String, String> query = beaconQuery(exchange.getRequestURI().getRawQuery());
            JsonArray items = new JsonArray();
            for (JsonElement e : beacons(server)) {
                JsonObject beacon = e.getAsJsonObject();
                if (String.valueOf(beacon.get("store_id").getAsInt()).equals(query.get("store_id"))) items.add(beacon);
            }
            StubServer.json(exchange, 200, answer(items));
        });
        server.route("/api/beacon/filter", exchange -> {
            StubServer.body(exchange);
            Map<String, String> query = beaconQuery(exchange.getRequestURI().getRawQuery());
            Set<Integer> wanted = new HashSet<>();
            for (JsonElement id : JsonParser.parseString(query.getOrDefault("categories", "[]")).getAsJsonArray()) {
                wanted.add(id.getAsInt());
            }
            JsonArray items = new JsonArray();
            for (JsonElement e : beacons(server)) {
                JsonObject beacon = e.getAsJsonObject();
                if (!String.valueOf(beacon.get("store_id").getAsInt()).equals(query.get("store_id"))) continue;
                JsonObject category = beacon.getAsJsonObject("category");
                boolean chosen = false;
                for (JsonElement sub : category.getAsJsonArray("subcategories")) {
                    chosen |= wanted.contains(sub.getAsJsonObject().get("id").getAsInt());
                }
                if (!chosen) continue;
                JsonObject filter = beacon.deepCopy();
                filter.remove("category");
                filter.addProperty("category_id", category.get("id").getAsInt());
                items.add(filter);
            }
            StubServer.json(exchange, 200, answer(items));
        });
    }

    private static JsonArray beacons(StubServer server) throws IOException {
        return JsonParser.parseString(server.text("app/beacons.json")).getAsJsonArray();
    }

    private static String answer(JsonArray items) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.add("items", items);
        return new Gson().toJson(answer);
    }

    private static Map<String, String> beaconQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** The helpers' routes: the multipart upload (/api/), get_user.php, and files under /helpers/. */
    static void registerHelpers(final StubServer server) {
        final File data = new File(StubServer.DATA, "helpers");
        final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
        final Map<Integer, JsonObject> users = new LinkedHashMap<>();
        try {
            for (JsonElement user : JsonParser.parseString(new String(Files.readAllBytes(new File(data, "users.json").toPath()), StandardCharsets.UTF_8)).getAsJsonArray())
                users.put(user.getAsJsonObject().get("id").getAsInt(), user.getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // Photo, video and audio uploads: the part "file" is kept and served back under /helpers/uploads/.
        server.route("/api/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/api/") || !"POST".equals(exchange.getRequestMethod())) {
                StubServer.json(exchange, 404, "{\"error\":true}");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String[] part = type == null || !type.contains("boundary=") ? null
                    : filePart(StubServer.body(exchange), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            if (part == null || part[1].isEmpty()) {
                server.record("uploads", "failed");
                StubServer.json(exchange, 200, "{\"success\":0}");
                return;
            }
            String name = uploads.size() + 1 + "_" + part[0];
            uploads.put(name, part[1].getBytes(StandardCharsets.ISO_8859_1));
            server.record("uploads", name);
            String url = server.url() + "/helpers/uploads/" + name;
            JsonObject answer = new JsonObject();
            answer.addProperty("file", url);
            answer.addProperty("thumbnail", url);
            answer.addProperty("file_big", url);
            answer.addProperty("success", 1);
            StubServer.json(exchange, 200, answer.toString());
        });

        // GET ?user_id=N answers that user; POST (a JSON User, or form fields) finds the user by
        // id or email, or adds a new one.
        server.route("/api/get_user.php", exchange -> {
            Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
            JsonObject posted = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(StubServer.body(exchange), StandardCharsets.UTF_8);
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (type.contains("json")) posted = JsonParser.parseString(body).getAsJsonObject();
                else fields.putAll(form(body));
                server.record("users", posted != null ? posted.toString() : fields.toString());
            }
            if (posted == null) posted = new Gson().toJsonTree(fields).getAsJsonObject();
            JsonObject user = null;
            synchronized (users) {
                for (JsonObject u : users.values())
                    if (posted.has("user_id") && u.get("id").getAsString().equals(posted.get("user_id").getAsString())
                            || posted.has("id") && u.get("id").getAsString().equals(posted.get("id").getAsString())
                            || posted.has("email") && u.get("email").getAsString().equalsIgnoreCase(posted.get("email").getAsString()))
                        user = u;
                if (user == null && "POST".equals(exchange.getRequestMethod()) && posted.has("email")) {
                    user = posted.deepCopy();
                    user.remove("user_id");
                    user.addProperty("id", users.size() + 1);
                    users.put(users.size() + 1, user);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("error", user == null);
            answer.addProperty("message", user == null ? "no such user" : "ok");
            if (user != null) answer.addProperty("user_id", user.get("id").getAsString());
            if (user != null) answer.add("user", user);
            StubServer.json(exchange, 200, answer.toString());
        });

        server.route("/helpers/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/helpers/".length());
            byte[] bytes = name.startsWith("uploads/") ? uploads.get(name.substring(8)) : null;
            File file = new File(data, name);
            if (bytes == null && !name.contains("..") && file.isFile()) bytes = Files.readAllBytes(file.toPath());
            server.record("files", name);
            if (bytes == null) StubServer.send(exchange, 404, "text/plain", new byte[0]);
            else StubServer.send(exchange, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", bytes);
        });
    }

    /** The file name and content (ISO-8859-1) of the multipart part named "file", or null. */
    private static String[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"file\"")) continue;
            String headers = part.substring(0, end);
            int at = headers.indexOf("filename=\"");
            String name = at < 0 ? "file" : headers.substring(at + 10, headers.indexOf('"', at + 10));
            String content = part.substring(end + 4);
            return new String[]{name, content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content};
        }
        return null;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return fields;
    }
}
