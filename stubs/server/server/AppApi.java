package server;

/** The stub server's routes for the app's API (/api/...) and its files. */
class AppApi {

    static void register(StubServer server) {
    }
}
