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
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
}
