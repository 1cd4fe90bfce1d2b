/*
 * Robolectric tests of the push client against a stub server, where each test gets a fresh Device
 * whose server is stopped afterwards. Tests initialize the client with the app id, a secret and
 * the server's url, then send a registration or a raw request and block on the returned Task. They
 * check what the server recorded under "push-registrations", the Task's result or error, or the
 * notifications and alarms the shadows hold.
 */
package com.ibm.mobile.services.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMBluemixUtils;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import device.Device;
import server.StubServer;

/** The push client: push messages, boot and the alarm, and the push server's errors. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static final String APP_ID = "cysanex-push-app";
    /**
     * Tests using this value register successfully; the error test swaps in another value and gets
     * 401.
     */
    static final String SECRET = "push-secret-19ab";

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    @Test
    public void pushMessageShowsItsNotification() throws Exception {
        // The receive action is given the app's package as both category and target, and the alert
        // extra must become the notification text.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(device.app.getPackageName())
                .setPackage(device.app.getPackageName()).putExtra("alert", "20% off in aisle 4");
        device.app.sendOrderedBroadcast(message, null);
        device.idle();

        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("20% off in aisle 4", shadowOf(shown.get(0)).getContentText());
    }

    @Test
    public void bootSchedulesTheAlarmAndTheAlarmRegistersAgain() throws Exception {
        StubServer pushServer = device.server;
        IBMBluemix.initialize(device.app, APP_ID, SECRET, pushServer.url());
        Task<JSONObject> first = IBMPush.initializeService().register();
        first.waitForCompletion();
        // The first recorded registration must carry the app id passed to initialize.
        assertEquals(APP_ID, new JSONObject(pushServer.recorded("push-registrations").get(0)).getString("appId"));

        // The phone restarts: a new process, the app's data kept.
        Device rebooted = new Device();
        // Only the first device's server keeps running, so the re-registration must reach the url
        // stored before the restart.
        rebooted.server.stop();
        rebooted.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(rebooted.app.getPackageName()));
        rebooted.idle();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) rebooted.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);

        // Firing the alarm's PendingIntent registers again in the background; until polls for a
        // second record for up to 5000 ms.
        alarm.operation.send();
        assertTrue(rebooted.until(() -> pushServer.recorded("push-registrations").size() == 2, 5000));
        // The re-registration reuses the device id that the first registration returned.
        assertEquals(first.getResult().getString("deviceId"),
                new JSONObject(pushServer.recorded("push-registrations").get(1)).getString("deviceId"));
    }

    @Test
    public void pushServerErrorReachesTheCallerWithItsMessage() throws Exception {
        // With a wrong secret the server refuses with 401 and records no registration.
        IBMBluemix.initialize(device.app, APP_ID, "not-the-secret", device.server.url());
        Task<JSONObject> register = IBMPush.initializeService().register();
        register.waitForCompletion();

        assertTrue(register.getError() instanceof IBMPushException);
        assertEquals("Application secret is not valid", register.getError().getMessage());
        // The exception keeps the server's status code as well as its message.
        assertEquals(401, ((IBMPushException) register.getError()).getStatusCode());
        assertTrue(device.server.recorded("push-registrations").isEmpty());
    }

    /** A registration of this device id, as a push client sends it. */
    private IBMMutableHttpRequest registration(String deviceId) throws Exception {
        IBMBluemix.initialize(device.app, APP_ID, SECRET, device.server.url());
        IBMMutableHttpRequest request = new IBMMutableHttpRequest(IBMPush.getService());
        request.setMethod(IBMMutableHttpRequest.IBMHttpMethod.POST);
        request.setUrl(new URL(device.server.url() + "/imfpush/v1/apps/" + APP_ID + "/devices"));
        // A registration body; the stub's reply carries the deviceId sent, which the next test
        // reads back.
        request.setContentStream(new ByteArrayInputStream(
                ("{\"deviceId\":\"" + deviceId + "\",\"platform\":\"G\",\"token\":\"t\"}").getBytes("UTF-8")));
        return request;
    }

    @Test
    public void replyCanBeReadAfterTheSendHasEnded() throws Exception {
        Task<IBMHttpResponse> reply = registration("d1").sendRequest();
        reply.waitForCompletion();
        // The sleep makes the read happen after the sending thread has finished, so the body must
        // still be readable then.
        Thread.sleep(300); // the sending thread is done with the connection
        assertEquals("d1", IBMBluemixUtils.parseJsonStream(reply.getResult().getInputStream()).getString("deviceId"));
    }

    @Test
    public void requestSentTwiceSendsItsBodyBothTimes() throws Exception {
        IBMMutableHttpRequest request = registration("d2");
        request.sendRequest().waitForCompletion();
        // The same request object is sent again, and the server must record the full body with d2
        // the second time too.
        request.sendRequest().waitForCompletion();
        List<String> sent = device.server.recorded("push-registrations");
        assertEquals(2, sent.size());
        assertEquals("d2", new JSONObject(sent.get(1)).getString("deviceId"));
    }

    @Test
    public void overlappingSecurityTokensEachGetTheirOwnUser() throws Exception {
        IBMBluemix.initialize(device.app, APP_ID, SECRET, device.server.url());
        Task<IBMCurrentUser> first = IBMBluemixConfig.getInstance().setSecurityToken(IBMBluemix.IBMSecurityProvider.GOOGLE, "first");
        // Both tokens are set before either task is waited on, so the two exchanges overlap.
        Task<IBMCurrentUser> second = IBMBluemixConfig.getInstance().setSecurityToken(IBMBluemix.IBMSecurityProvider.GOOGLE, "second");
        first.waitForCompletion();
        second.waitForCompletion();
        assertEquals("first", first.getResult().getSecurityToken());
        assertEquals("second", second.getResult().getSecurityToken());
        // The uuid is the name-based UUID of the provider name, a colon and the token, taken as
        // UTF-8 bytes.
        assertEquals(java.util.UUID.nameUUIDFromBytes("GOOGLE:first".getBytes("UTF-8")).toString(), first.getResult().getUuid());
    }
}
