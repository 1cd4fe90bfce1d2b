package server;

/** The stub server's routes for the SDK's API (OAuth token, /api/v2.1.2/...). */
class SdkApi {

    static void register(StubServer server) {
    }
}
