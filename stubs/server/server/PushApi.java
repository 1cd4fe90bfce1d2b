package server;

/** The stub server's routes for the push and MAS endpoints. */
class PushApi {

    static void register(StubServer server) {
    }
}
