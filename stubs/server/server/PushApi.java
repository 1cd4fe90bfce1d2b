/*
 * Serves the push and MAS routes for the single app read from sdk/account.json, checking only that
 * the path's app id and the secret header match it. The security token itself is never verified:
 * any token and provider pair is accepted, and the user uuid is derived by name from
 * "provider:token", so the same pair always gives the same uuid. Registered devices live only in
 * an in-memory map for the server's life.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stub server's routes for the push and MAS endpoints. The push app they know is the one the
 * SDK route consumer/save-device-token hands out (stubs/data/sdk/account.json, "bluemix_app").
 * Recorded: "mas-users" (user uuids), "push-registrations" (appId + the device posted). Errors
 * answer exactly "application/json" with message/code/docUrl, as the push client reads them.
 */
class PushApi {

    private static final String DOC_URL = "http://127.0.0.1/docs/push-errors";

    static void register(StubServer server) throws IOException {
        JsonObject app = JsonParser.parseString(new String(Files.readAllBytes(
                new File(StubServer.DATA, "sdk/account.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("bluemix_app");
        String appId = app.get("appId").getAsString();
        String secret = app.get("appSecret").getAsString();
        Map<String, JsonObject> devices = new ConcurrentHashMap<>();

        server.route("/mas/v1/apps/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String token = exchange.getRequestHeaders().getFirst("IBM-Security-Token");
            String provider = exchange.getRequestHeaders().getFirst("IBM-Security-Provider");
            if (path.length != 6 || !"users".equals(path[5]) || !"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 404, "No such resource", "MAS404");
            } else if (!checkApp(exchange, path[4], appId, secret)) {
                // answered by checkApp
            } else if (token == null || provider == null) {
                error(exchange, 401, "Security token and provider are required", "MAS401");
            } else {
                String user = UUID.nameUUIDFromBytes((provider + ":" + token).getBytes(StandardCharsets.UTF_8)).toString();
                String device = UUID.nameUUIDFromBytes(String.valueOf(exchange.getRequestHeaders().getFirst("IBM-Device-ID"))
                        .getBytes(StandardCharsets.UTF_8)).toString();
                server.record("mas-users", user);
                StubServer.send(exchange, 200, "application/json", ("{\"user\":{\"uuid\":\"" + user + "\"},\"device\":{\"uuid\":\""
                        + device + "\"}}").getBytes(StandardCharsets.UTF_8));
            }
        });

        server.route("/imfpush/v1/apps/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 6 || !"devices".equals(path[5]) || !"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 404, "No such resource", "FPWSE0404E");
            } else if (checkApp(exchange, path[4], appId, secret)) {
                JsonObject device = JsonParser.parseString(new String(StubServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!device.has("deviceId") || !device.has("token") || !device.has("platform")) {
                    error(exchange, 400, "deviceId, token and platform are required", "FPWSE0400E");
                    return;
                }
                boolean known = devices.put(device.get("deviceId").getAsString(), device) != null;
                JsonObject recorded = device.deepCopy();
                recorded.addProperty("appId", path[4]);
                server.record("push-registrations", recorded.toString());
                StubServer.send(exchange, known ? 200 : 201, "application/json", device.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The app id must be the push app's and the secret header its secret; else answers the error. */
    private static boolean checkApp(HttpExchange exchange, String pathAppId, String appId, String secret) throws IOException {
        if (!appId.equals(pathAppId)) {
            error(exchange, 404, "Application " + pathAppId + " not found", "FPWSE0001E");
            return false;
        }
        if (!secret.equals(exchange.getRequestHeaders().getFirst("IBM-Application-Secret"))) {
            error(exchange, 401, "Application secret is not valid", "FPWSE0002E");
            return false;
        }
        return true;
    }

    private static void error(HttpExchange exchange, int code, String message, String errorCode) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.addProperty("code", errorCode);
        body.addProperty("docUrl", DOC_URL);
        StubServer.send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
