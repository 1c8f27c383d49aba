/*
 * Checks the launch counters, the client version, event listeners and foreground tracking once the
 * host has connected. The listener checks expect notify to deliver before it returns, because told
 * is a plain list read right after each call. App listener events follow the host activity's
 * lifecycle. The test ends by removing the launcher activity and calling dismiss, to see how focus
 * and foreground respond.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.lorredex.push.example.Host;
import com.lorredex.push.example.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Listeners and the app's state, as the SDK reports them. */
@RunWith(RobolectricTestRunner.class)
public class StateTest extends PushTestBase {

    /**
     * An empty event type; only its type routes notify to onEvent(Greeting).
     */
    static class Greeting {
    }

    @Test
    public void listenersAndStateFollowTheApp() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        long started = System.currentTimeMillis();
        Host.await(RegistrationTest::connected);
        assertEquals("acme", client.getAppId());
        assertEquals(client.getUserId(), server.installations().get(client.getInstallationId()).getString("userId"));
        assertEquals(1, client.getAppLaunchCount());
        assertTrue(client.getAppLaunchTime() <= started);
        // The first launch counts 1 and has no earlier launch, which reads as -1.
        assertEquals(-1, client.getLastAppLaunchTime());
        assertEquals("1.0", client.getClientVersion());
        client.setClientVersion("2.1.0");
        assertEquals("2.1.0", client.getClientVersion());

        List<Object> told = new ArrayList<>();
        Object listener = new Object() {
            public void onEvent(Greeting greeting) {
                told.add(greeting);
            }
        };
        client.addListener(listener).notify(new Greeting());
        // addListener and removeListener return the client for chaining; the notify after removal
        // is not received, so told holds 1.
        client.removeListener(listener).notify(new Greeting());
        assertEquals(1, told.size());

        told.clear();
        client.addAppListener(new AppListener() {
            @Override
            public void onBecameForeground(Class activity) {
                told.add(activity);
            }

            @Override
            public void onBecameBackground() {
                told.add("background");
            }
        });
        assertTrue(client.isForeground() && client.isFocused() && !client.isBackground());
        Host.activity.pause().stop();
        assertTrue(client.isBackground() && !client.isForeground() && !client.isFocused());
        Host.activity.restart().resume();
        assertTrue(client.isForeground() && client.isFocused());
        // Background comes first, then foreground with the activity class.
        assertEquals(List.of("background", MainActivity.class), told);
        // Without a launcher activity no activity is the main one.
        shadowOf(Host.app().getPackageManager()).removeActivity(new ComponentName(Host.app(), MainActivity.class));
        // Removing the launcher activity makes isFocused false even though the app is in front.
        assertFalse(client.isFocused());

        client.dismiss();
        Host.activity.pause().stop();
        assertFalse(client.isForeground());
        // After dismiss, leaving the front is not reported to the app listener, so told stays at
        // 2.
        assertEquals(2, told.size());
    }
}
