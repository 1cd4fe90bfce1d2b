package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welbezo.WelbeZoApplication;

import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

/**
 * The push client (com.ibm): the device token through the SDK, and a GCM push message, the boot
 * broadcast and the push alarm reaching IBMPushBroadcastReceiver as on a phone. The Device hosts
 * the IBMPushIntentService the receiver starts; the push server records the registrations.
 */
class PushCommands {

    static void register(Map<String, Console.Command> commands) {
        // token <gcm id> <push device id>: WelbeZoManager.sendDeviceToken; the server's push app comes
        // back as the push_type broadcast, which ContentReceiver (registered while BeaconActivity
        // runs) hands to the push client, and this device registers with the push server.
        commands.put("token", (device, args) -> {
            WelbeZoApplication.getWelbeZoManager(device.app).sendDeviceToken(args[0], args[1]);
            device.until(() -> !device.server.recorded("push-registrations").isEmpty(), 5000);
            System.out.println("push registrations: " + device.server.recorded("push-registrations"));
        });
        // push <text...>: a push message with that alert text; shows the notifications.
        commands.put("push", (device, args) -> {
            device.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .addCategory(device.app.getPackageName()).setPackage(device.app.getPackageName())
                    .putExtra("alert", String.join(" ", args)), null);
            device.idle();
            NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("notification: " + shadowOf(notification).getContentTitle() + ": "
                        + shadowOf(notification).getContentText());
            }
        });
        // boot: the phone has booted; the push client sets its alarm (once this device is registered).
        commands.put("boot", (device, args) -> {
            device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(device.app.getPackageName()));
            device.idle();
            ShadowAlarmManager.ScheduledAlarm alarm = pushAlarm(device);
            System.out.println(alarm == null ? "no push alarm set" : "push alarm every " + alarm.interval / 60000 + " min");
        });
        // alarm: the push alarm goes off now, and this device registers again.
        commands.put("alarm", (device, args) -> {
            ShadowAlarmManager.ScheduledAlarm alarm = pushAlarm(device);
            if (alarm == null) {
                System.out.println("no push alarm set");
                return;
            }
            int before = device.server.recorded("push-registrations").size();
            alarm.operation.send();
            device.until(() -> device.server.recorded("push-registrations").size() > before, 5000);
            System.out.println("push registrations: " + device.server.recorded("push-registrations"));
        });
    }

    private static ShadowAlarmManager.ScheduledAlarm pushAlarm(Device device) {
        AlarmManager alarms = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && "AlarmAction".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
