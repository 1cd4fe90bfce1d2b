package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
    }

    private static void items(StubServer server, HttpExchange ex, String path) throws IOException {
        StubServer.body(ex);
        StubServer.json(ex, 200, "{\"error\":false,\"items\":" + server.text(path) + "}");
    }
}
