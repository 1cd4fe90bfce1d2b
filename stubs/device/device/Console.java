/*
 * The phone's part and the start of the program: starts the stub server, points the app at it,
 * runs the app under Robolectric from its launcher activity and reads typed commands, one a line.
 * Each area adds its commands in its own file (ScreenCommands, BleCommands, SdkCommands,
 * PushCommands, MapCommands).
 */
package device;

import java.util.Map;
import java.util.TreeMap;

public class Console {

    /** One typed command: its words after the name. */
    public interface Command {
        void run(Device device, String[] args) throws Exception;
    }

    public static final Map<String, Command> COMMANDS = new TreeMap<>();

    static {
        ScreenCommands.register(COMMANDS);
        BleCommands.register(COMMANDS);
        SdkCommands.register(COMMANDS);
        PushCommands.register(COMMANDS);
        MapCommands.register(COMMANDS);
        TrackingCommands.register(COMMANDS);
    }
}
