package device;

import java.util.Map;

class ScreenCommands {

    static void register(Map<String, Console.Command> commands) {
    }
}
