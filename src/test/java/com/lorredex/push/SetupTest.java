/*
 * Checks the setup the example app does at start: the app id, the host saved for each environment,
 * re-init, the disable switch and log filtering. host() reads the host entry from the preferences
 * that InstallSaveCallback exposes, so each configureEnvironment call is checked through its
 * effect on that entry.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lorredex.push.config.Environment;
import com.lorredex.push.example.Host;
import com.lorredex.push.example.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The example app's Application sets the SDK up from its configuration strings. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends PushTestBase {

    private static String host() {
        return InstallSaveCallback.getSharedPreferences(Host.app()).getString("host", null);
    }

    @Test
    public void eachEnvironmentUsesItsService() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        assertEquals("acme", client.getAppId());
        assertEquals("sandbox.push.example", host());
        // Switching to production rewrites the saved host.
        AdpPushClient.configureEnvironment(Environment.PRODUCTION);
        assertEquals("acme.push.service.example", host());
        PushTestBase.Result<String> login = new PushTestBase.Result<>();
        client.login("pat", login);
        Host.await(login::done);
        // A login still reaches the server's installations after the switch.
        assertEquals("pat", server.installations().get(client.getInstallationId()).getString("userId"));
        // A null environment selects the dev host.
        AdpPushClient.configureEnvironment(null);
        assertEquals("dev.push.example", host());
        // init on a client that is already set up returns the same instance and keeps the app id
        // acme, ignoring the new arguments.
        assertSame(client, AdpPushClient.init(Host.app(), MainActivity.class, "other", "key", "user", "password"));
        assertEquals("acme", client.getAppId());
    }

    @Test
    public void aDisabledSdkDoesNothing() {
        AdpPushClient client = AdpPushClient.get();
        AdpPushClient.setDisableSdk(true);
        try {
            PushTestBase.Result<String> login = new PushTestBase.Result<>();
            client.login("nobody", login);
            // While disabled, login never calls back and leaves the user id unchanged.
            assertFalse(login.done());
            assertFalse(client.isConnected());
            assertNotEquals("nobody", client.getUserId());
        } finally {
            // Re-enabled in finally, so the switch is cleared even when an assertion fails.
            AdpPushClient.setDisableSdk(false);
        }
    }

    @Test
    public void theLogLevelFiltersTheSdksLog() {
        AdpPushClient client = AdpPushClient.get();
        try {
            AdpPushClient.setLogLevel(LogLevel.NONE);
            // An empty user id is invalid and is logged as an error unless the level is NONE.
            client.login("");
            assertFalse(loggedError());
            AdpPushClient.setLogLevel(LogLevel.ERROR);
            client.login("");
            assertTrue(loggedError());
        } finally {
            AdpPushClient.setLogLevel(LogLevel.INFO);
        }
    }

    /**
     * Logs under the tag pile up within the test, so the ERROR check after NONE proves something
     * only because the earlier check found no such log.
     */
    private static boolean loggedError() {
        return ShadowLog.getLogsForTag(AdpPushClient.TAG).stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith("Please provide a user ID"));
    }
}
