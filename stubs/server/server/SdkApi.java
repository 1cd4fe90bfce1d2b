/*
 * Serves the SDK's OAuth, API and coupon-file routes from the JSON files under sdk, rereading
 * those files on each request, so edits to them take effect without a restart. Issued tokens are
 * random UUIDs kept in a set for the server's whole life; nothing removes them. Geofence checks
 * use a fixed 50 km great-circle radius, and each coupon's expiry is computed from its validDays
 * at request time.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stub server's routes for the SDK's API (OAuth token, /api/v2.1.2/...) and its coupon files,
 * from stubs/data/sdk. Tokens are issued for the clients in clients.json and checked as Bearer
 * headers; an unknown token gets 401 once per request, and the SDK then asks for a new token
 * (a path in StubServer.refused gets 401 every time).
 * Recorded kinds: "sdk" (each request, "METHOD path"), "oauth", "metrics", "realtime",
 * "location-update", "geofence-enter", "device-token", "sysinfo", "logs".
 */
class SdkApi {

    static final String API = "/api/v2.1.2/";
    static final File DATA = new File(StubServer.DATA, "sdk");

    static void register(StubServer server) {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        server.route("/oauth/", exchange -> token(server, exchange, tokens));
        server.route(API, exchange -> api(server, exchange, tokens));
        server.route("/sdk/", exchange -> file(server, exchange));
    }

    private static JsonElement data(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    /** POST /oauth/client (client id and secret) or /oauth/demo (pin). */
    private static void token(StubServer server, HttpExchange exchange, Set<String> tokens) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(StubServer.body(exchange), StandardCharsets.UTF_8);
        server.record("sdk", exchange.getRequestMethod() + " " + path);
        server.record("oauth", body);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject clients = data("clients.json").getAsJsonObject();
        boolean granted = false;
        if (path.equals("/oauth/client")) {
            for (JsonElement client : clients.getAsJsonArray("clients")) {
                JsonObject c = client.getAsJsonObject();
                granted |= c.get("client_id").getAsString().equals(string(request, "client_id"))
                        && c.get("client_secret").getAsString().equals(string(request, "client_secret"));
            }
        } else if (path.equals("/oauth/demo")) {
            for (JsonElement pin : clients.getAsJsonArray("pins")) {
                granted |= pin.getAsString().equals(string(request, "demo_token"));
            }
        } else {
            StubServer.json(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token_type", "Bearer");
        if (granted) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply.addProperty("access_token", token);
            // The lifetime is only reported to the client: unlike an OAuth server that honours
            // expires_in, this stub never expires the token, and api accepts it until the server
            // stops unless the path is in refused.
            reply.addProperty("expires_in", clients.get("token_lifetime").getAsLong());
        } else {
            // The SDK reads a zero lifetime as refused credentials.
            reply.addProperty("access_token", "");
            reply.addProperty("expires_in", 0);
        }
        StubServer.json(exchange, 200, reply.toString());
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void api(StubServer server, HttpExchange exchange, Set<String> tokens) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(API.length());
        server.record("sdk", method + " " + path);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)) || server.refused.contains(path)) {
            StubServer.json(exchange, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        String body = new String(StubServer.body(exchange), StandardCharsets.UTF_8);
        JsonObject account = data("account.json").getAsJsonObject();
        if (method.equals("GET") && path.equals("uuids")) {
            JsonArray uuids = new JsonArray();
            for (JsonElement uuid : account.getAsJsonArray("uuids")) {
                JsonObject item = new JsonObject();
                item.add("uuid", uuid);
                uuids.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("uuids", uuids);
            StubServer.json(exchange, 200, reply.toString());
        } else if (method.equals("GET") && path.equals("tags")) {
            JsonObject reply = new JsonObject();
            reply.add("tags", account.get("tags"));
            StubServer.json(exchange, 200, reply.toString());
        } else if (method.equals("GET") && path.equals("beacons/contents")) {
            StubServer.json(exchange, 200, contents(server, exchange.getRequestURI().getRawQuery()).toString());
        } else if (method.equals("POST") && path.equals("metrics")) {
            server.record("metrics", body);
            StubServer.json(exchange, 200, "{\"couponMetrics\":{\"result\":true},\"eventLog\":{\"result\":true},"
                    + "\"timings\":{\"result\":true,\"msg\":\"\"},\"userMetrics\":{\"result\":true,\"msg\":\"\"}}");
        } else if (method.equals("POST") && path.equals("realtime")) {
            server.record("realtime", body);
            StubServer.json(exchange, 200, "{\"timings\":{\"result\":true,\"msg\":\"\"}}");
        } else if (method.equals("POST") && path.equals("beacons/location-update")) {
            server.record("location-update", body);
            StubServer.json(exchange, 200, "{\"result\":" + JsonParser.parseString(body).isJsonArray() + "}");
        } else if (method.equals("POST") && path.equals("locations/regions/check")) {
            JsonObject at = JsonParser.parseString(body).getAsJsonObject();
            StubServer.json(exchange, 200, nearbyGeofences(at.get("lat").getAsDouble(), at.get("lng").getAsDouble()).toString());
        } else if (method.equals("POST") && path.equals("locations/regions/enter")) {
            server.record("geofence-enter", body);
            StubServer.json(exchange, 200, "{\"status\":\"success\"}");
        } else if (method.equals("POST") && path.equals("consumer/save-device-token")) {
            server.record("device-token", body);
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            JsonObject reply = new JsonObject();
            if (string(request, "device_token") == null) {
                reply.addProperty("status", "error");
            } else {
                reply.addProperty("status", "success");
                JsonObject app = account.getAsJsonObject("bluemix_app").deepCopy();
                app.addProperty("appRoute", server.url());
                reply.add("bluemix_app", app);
            }
            StubServer.json(exchange, 200, reply.toString());
        } else if (method.equals("POST") && path.matches("beacons/[^/]+/info")) {
            server.record("sysinfo", body);
            StubServer.json(exchange, 200, "{\"result\":true}");
        } else if (method.equals("POST") && path.equals("logs")) {
            server.record("logs", body);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/form-data") && body.contains("name=\"logFile\"");
            StubServer.json(exchange, 200, "{\"result\":" + multipart + "}");
        } else {
            StubServer.json(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /**
     * The settings, coupons and triggers of the beacons asked for in the PHP-style query
     * beacons[i][uuid|major|minor]; beacons the account doesn't have are left out.
     */
    private static JsonObject contents(StubServer server, String query) throws IOException {
        Map<Integer, Map<String, String>> asked = new TreeMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = URLDecoder.decode(pair, "UTF-8").split("=", 2);
                if (kv.length == 2 && kv[0].matches("beacons\\[\\d+]\\[\\w+]")) {
                    int index = Integer.parseInt(kv[0].substring(8, kv[0].indexOf(']')));
                    String key = kv[0].substring(kv[0].lastIndexOf('[') + 1, kv[0].length() - 1);
                    asked.computeIfAbsent(index, i -> new TreeMap<>()).put(key, kv[1]);
                }
            }
        }
        JsonObject coupons = new JsonObject();
        for (JsonElement coupon : data("coupons.json").getAsJsonArray()) {
            coupons.add(coupon.getAsJsonObject().get("id").getAsString(), coupon);
        }
        JsonArray beacons = new JsonArray();
        for (JsonElement element : data("beacons.json").getAsJsonArray()) {
            JsonObject beacon = element.getAsJsonObject();
            boolean wanted = false;
            for (Map<String, String> b : asked.values()) {
                wanted |= beacon.get("uuid").getAsString().equalsIgnoreCase(b.get("uuid"))
                        && beacon.get("major").getAsString().equals(b.get("major"))
                        && beacon.get("minor").getAsString().equals(b.get("minor"));
            }
            if (!wanted) {
                continue;
            }
            JsonObject settings = beacon.deepCopy();
            settings.remove("triggers");
            JsonObject ids = new JsonObject();
            ids.add("uuid", beacon.get("uuid"));
            ids.add("major", beacon.get("major"));
            ids.add("minor", beacon.get("minor"));
            JsonArray content = new JsonArray();
            JsonArray triggers = new JsonArray();
            for (JsonElement t : beacon.getAsJsonArray("triggers")) {
                JsonObject trigger = t.getAsJsonObject().deepCopy();
                trigger.add("beacon", ids);
                triggers.add(trigger);
                JsonObject coupon = coupons.getAsJsonObject(trigger.get("couponId").getAsString());
                if (coupon != null) {
                    content.add(coupon(server, coupon));
                }
            }
            JsonObject item = new JsonObject();
            item.add("beacon", settings);
            item.add("content", content);
            item.add("triggers", triggers);
            beacons.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("beacons", beacons);
        return reply;
    }

    /** A coupon as the SDK reads it: urls on this server, expiry validDays from now. */
    private static JsonObject coupon(StubServer server, JsonObject data) {
        JsonObject coupon = new JsonObject();
        coupon.add("id", data.get("id"));
        coupon.add("name", data.get("name"));
        coupon.add("desc", data.get("desc"));
        coupon.add("type", data.get("type"));
        coupon.addProperty("typeText", data.get("type").getAsInt() == 1 ? "image" : "web");
        coupon.add("msg", data.get("msg"));
        if (data.has("image")) {
            coupon.addProperty("content", server.url() + "/sdk/images/" + data.get("image").getAsString());
            coupon.addProperty("contentThumb", server.url() + "/sdk/images/" + data.get("image").getAsString());
        }
        if (data.has("page")) {
            coupon.addProperty("url", server.url() + "/sdk/pages/" + data.get("page").getAsString());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        coupon.addProperty("expires", format.format(new Date(System.currentTimeMillis() + data.get("validDays").getAsLong() * 86400000L)));
        return coupon;
    }

    /** The account's geofences within 50 km of the position. */
    private static JsonObject nearbyGeofences(double lat, double lng) throws IOException {
        JsonArray regions = new JsonArray();
        for (JsonElement element : data("geofences.json").getAsJsonArray()) {
            JsonObject geofence = element.getAsJsonObject();
            if (distance(lat, lng, geofence.get("lat").getAsDouble(), geofence.get("lng").getAsDouble()) <= 50000) {
                regions.add(geofence);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.add("regions", regions);
        return reply;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** GET /sdk/images/... and /sdk/pages/...: coupon images and pages. */
    private static void file(StubServer server, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/sdk/".length());
        server.record("sdk", exchange.getRequestMethod() + " /sdk/" + path);
        File file = new File(DATA, path);
        if (path.contains("..") || !(path.startsWith("images/") || path.startsWith("pages/")) || !file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.send(exchange, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
    }
}
