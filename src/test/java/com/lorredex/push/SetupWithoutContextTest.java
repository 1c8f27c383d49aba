/*
 * Uses a plain Application instead of the example app, so the SDK starts unconfigured and the test
 * does the setup by hand. Order matters: configureEnvironment fails before setApplicationContext,
 * and the server is started only after configuring, after which the test waits for the
 * installation by its id.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorredex.push.config.Environment;
import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Set up by hand: without setApplicationContext, configureEnvironment throws as documented;
 * with it, a fresh install registers as the guest id it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetupWithoutContextTest {

    @Test
    public void configureEnvironmentNeedsAContextAndTakesAGuestId() throws Exception {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> AdpPushClient.configureEnvironment(Environment.SANDBOX));
        // The message names setApplicationContext, the call that was skipped.
        assertTrue(e.getMessage().contains("setApplicationContext"));

        AdpPushClient.setApplicationContext(RuntimeEnvironment.getApplication());
        // The second argument becomes the user id of the fresh install.
        AdpPushClient.configureEnvironment(Environment.SANDBOX, "guest-7");
        AdpPushClient client = AdpPushClient.get();
        PushServer server = Host.start();
        Host.await(() -> server.installations().containsKey(String.valueOf(client.getInstallationId())));
        assertEquals("guest-7", client.getUserId());
        // A given guest id still leaves the client not logged in.
        assertFalse(client.isLoggedIn());
        assertEquals("guest-7", server.installations().get(client.getInstallationId()).getString("userId"));
    }
}
