package com.ibm.mobile.services.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import server.StubServer;

/** The push client: registration with the push server, push messages, boot and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static final String APP_ID = "cysanex-push-app";
    static final String SECRET = "push-secret-19ab";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The push client's configuration lives as long as the process; a test starts a fresh one. */
    public static void newProcess() throws Exception {
        Field instance = IBMBluemixConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Plays the host: runs the push service for what the receiver started. */
    private void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(IBMPushIntentService.class.getName())) {
                Robolectric.buildService(IBMPushIntentService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private List<String> awaitRegistrations(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.recorded("push-registrations").size() < count; i++) {
            Thread.sleep(50);
        }
        return server.recorded("push-registrations");
    }

    @Test
    public void pushMessageShowsItsNotification() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("alert", "20% off in aisle 4");
        app.sendOrderedBroadcast(message, null);
        runStartedServices();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("20% off in aisle 4", shadowOf(shown.get(0)).getContentText());
    }

    @Test
    public void bootSchedulesTheAlarmAndTheAlarmRegistersAgain() throws Exception {
        IBMBluemix.initialize(app, APP_ID, SECRET, server.url());
        Task<JSONObject> first = IBMPush.initializeService().register();
        first.waitForCompletion();
        assertEquals(APP_ID, new JSONObject(server.recorded("push-registrations").get(0)).getString("appId"));

        newProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);

        alarm.operation.send();
        runStartedServices();
        List<String> registrations = awaitRegistrations(2);
        assertEquals(2, registrations.size());
        assertEquals(first.getResult().getString("deviceId"), new JSONObject(registrations.get(1)).getString("deviceId"));
    }

    @Test
    public void pushServerErrorReachesTheCallerWithItsMessage() throws Exception {
        IBMBluemix.initialize(app, APP_ID, "not-the-secret", server.url());
        Task<JSONObject> register = IBMPush.initializeService().register();
        register.waitForCompletion();

        assertTrue(register.getError() instanceof IBMPushException);
        assertEquals("Application secret is not valid", register.getError().getMessage());
        assertEquals(401, ((IBMPushException) register.getError()).getStatusCode());
        assertTrue(server.recorded("push-registrations").isEmpty());
    }
}
