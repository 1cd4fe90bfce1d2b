/*
 * The phone's part and the start of the program: starts the stub server, points the app at it,
 * runs the app under Robolectric from its launcher activity and reads typed commands, one a line.
 * Each area adds its commands in its own file (ScreenCommands, BleCommands, SdkCommands,
 * PushCommands, MapCommands).
 */
package device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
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

    /** Runs the phone (Session) under Robolectric; it reads commands from stdin until quit or EOF. */
    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(Session.class).getFailures())
            System.out.println(failure.getTrace());
        System.exit(0);
    }

    /** The session as a Robolectric test: Robolectric builds the phone, the loop drives it. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            Device device = new Device();
            System.out.println("stub server " + device.server.url() + "; commands: " + COMMANDS.keySet() + ", quit");
            device.launch();
            ScreenCommands.show(device);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; prompt() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty()) continue;
                if (System.console() == null) System.out.println(line.trim());
                Command command = COMMANDS.get(words[0]);
                try {
                    if (command == null) throw new IllegalArgumentException("unknown command " + words[0] + "; commands: " + COMMANDS.keySet());
                    command.run(device, Arrays.copyOfRange(words, 1, words.length));
                    device.idle();
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
            device.server.stop();
        }

        private static boolean prompt() {
            System.out.print("> ");
            System.out.flush();
            return true;
        }
    }
}
