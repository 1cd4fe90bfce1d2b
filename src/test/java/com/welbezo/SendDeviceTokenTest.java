package com.welbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.IntentFilter;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMCurrentDeviceImpl;
import com.welbezo.service.api.oauth.AuthenticationMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import eu.cysanex.beacons.beaconsUtils.ContentReceiver;

/**
 * The push job from its public call: the device token goes to the SDK's server, whose push app
 * comes back as the push_type broadcast, and the push client registers this device with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendDeviceTokenTest {

    Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Field config = IBMBluemixConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        phone.app.registerReceiver(ContentReceiver.getInstance(), new IntentFilter(phone.app.getPackageName() + ".content"));
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    @Test
    public void sendDeviceTokenEndsWithThisDeviceRegisteredOnThePushServer() throws Exception {
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(phone.app);
        manager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
        manager.sendDeviceToken("gcm-token-7", "bluemix-device-7");
        phone.waitFor("the push registration", () -> !phone.server.recorded("push-registrations").isEmpty());

        assertTrue(phone.server.recorded("device-token").get(0).contains("\"device_token\":\"gcm-token-7\""));
        JSONObject registration = new JSONObject(phone.server.recorded("push-registrations").get(0));
        assertEquals("cysanex-push-app", registration.getString("appId"));
        assertEquals(((IBMCurrentDeviceImpl) IBMBluemixConfig.getInstance().getCurrentDevice()).getHardwareId(),
                registration.getString("deviceId"));
    }
}
