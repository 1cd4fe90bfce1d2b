package device;

import java.util.Map;

class MapCommands {

    static void register(Map<String, Console.Command> commands) {
    }
}
