package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ibm.mobile.services.push.IBMPushIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

/**
 * The push client (com.ibm): a GCM push message, the boot broadcast and the push alarm reach
 * IBMPushBroadcastReceiver as on a phone; these commands then play the host for the
 * IBMPushIntentService it starts and show what came of it.
 */
class PushCommands {

    static void register(Map<String, Console.Command> commands) {
        // push <text...>: a push message with that alert text; shows the notification it gave.
        commands.put("push", (device, args) -> {
            Application app = RuntimeEnvironment.getApplication();
            app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                    .setPackage(app.getPackageName()).putExtra("alert", String.join(" ", args)), null);
            runPushService(app);
            List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications();
            for (Notification notification : shown) {
                System.out.println("notification: " + shadowOf(notification).getContentTitle() + ": "
                        + shadowOf(notification).getContentText());
            }
        });
        // boot: the phone has booted; the push client sets its alarm (once the device is registered).
        commands.put("boot", (device, args) -> {
            Application app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager.ScheduledAlarm alarm = pushAlarm(app);
            System.out.println(alarm == null ? "no push alarm set" : "push alarm every " + alarm.interval / 60000 + " min");
        });
        // alarm: the push alarm goes off now; the device registers again (see the server's push-registrations).
        commands.put("alarm", (device, args) -> {
            Application app = RuntimeEnvironment.getApplication();
            ShadowAlarmManager.ScheduledAlarm alarm = pushAlarm(app);
            if (alarm == null) {
                System.out.println("no push alarm set");
                return;
            }
            alarm.operation.send();
            runPushService(app);
            System.out.println("push alarm fired");
        });
    }

    private static ShadowAlarmManager.ScheduledAlarm pushAlarm(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && "AlarmAction".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Delivers the broadcasts, then runs the push service for the intents the receiver started. */
    private static void runPushService(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null
                && IBMPushIntentService.class.getName().equals(intent.getComponent().getClassName()); ) {
            shadowOf(app).getNextStartedService();
            Robolectric.buildService(IBMPushIntentService.class, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
