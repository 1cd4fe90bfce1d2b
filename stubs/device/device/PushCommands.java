package device;

import java.util.Map;

class PushCommands {

    static void register(Map<String, Console.Command> commands) {
    }
}
