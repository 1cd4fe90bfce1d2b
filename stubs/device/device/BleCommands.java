package device;

import java.util.Map;

class BleCommands {

    static void register(Map<String, Console.Command> commands) {
    }
}
