package device;

import java.util.Map;

class SdkCommands {

    static void register(Map<String, Console.Command> commands) {
    }
}
