/*
 * Checks three parts of the SDK's storage against Robolectric's app: carrying preferences over
 * from an earlier version, device-bound encryption of stored values, and reading configuration per
 * environment. The migration test plants two old preference files with different modification
 * times. It expects the user id lookup to pick the newer one and move it to the SDK's own file
 * name. It then starts a local PushServer and the client, and checks what the server receives and
 * what the SDK writes back afterwards.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.lorredex.push.config.ConnectionClient;
import com.lorredex.push.config.Environment;
import com.lorredex.push.config.PushConfiguration;
import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The SDK's secure storage and its configuration. The app here does not set the
 * SDK up in onCreate, so a test can leave an earlier version's preferences behind first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageTest {

    /**
     * Writes one earlier-version preference file with an encrypted app id, an encrypted user id
     * and a launch count of 3, then sets its modification time so the caller decides which file
     * counts as newest; commit() writes synchronously, so the file exists by the time its time is
     * set.
     */
    private static void olderPreferences(Context app, String name, String user, long modified) {
        app.getSharedPreferences(name, 0).edit()
                .putString("host", "sandbox.push.example").putString("port", ":4443")
                .putString(PbeCrypto.decodeHex("6170706c69636174696f6e4964"), PbeCrypto.encrypt(app, "acme"))
                .putString(PbeCrypto.decodeHex("757365724964"), PbeCrypto.encrypt(app, user))
                .putInt(AdpPushClient.APPLICATION_LAUNCH, 3).putBoolean("chabokInstallation", true).commit();
        new File(app.getApplicationInfo().dataDir, "shared_prefs/" + name + ".xml").setLastModified(modified);
    }

    @Test
    public void anUpdatedAppKeepsTheNewestOlderPreferences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        olderPreferences(app, "first", "ann", 1000000L);
        // The second file is newer (2,000,000 ms against 1,000,000 ms), so its user "ben" is the
        // one the lookup must return.
        olderPreferences(app, "second", "ben", 2000000L);
        assertEquals("ben", InstallSaveCallback.getUserId(app));
        File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        assertTrue(new File(prefs, "com.MRR.NZV.NZV.LMH.xml").exists());
        assertFalse(new File(prefs, "second.xml").exists());

        PushServer server = PushServer.start();
        AdpPushClient.setApplicationContext(app);
        AdpPushClient.configureEnvironment(Environment.SANDBOX);
        AdpPushClient client = AdpPushClient.get();
        Host.start();
        Host.await(RegistrationTest::connected);
        JSONObject saved = server.installations().get(client.getInstallationId());
        assertEquals("ben", saved.getString("userId"));
        // Because preferences from the earlier version were found, the server is told this is not
        // a new installation.
        assertFalse(saved.getBoolean("newInstall"));
        // The stored count of 3 plus this launch gives 4.
        assertEquals(4, client.getAppLaunchCount());
        // What the SDK writes later lands in the renamed file, which the next launch loads.
        Host.await(() -> new String(Files.readAllBytes(new File(prefs, "com.MRR.NZV.NZV.LMH.xml").toPath()))
                .contains("\"" + AdpPushClient.APPLICATION_LAUNCH + "\" value=\"4\""));
        assertFalse(new File(prefs, "second.xml").exists());
    }

    @Test
    public void storedValuesAreEncryptedForThisDevice() {
        Application app = RuntimeEnvironment.getApplication();
        String stored = PbeCrypto.encrypt(app, "secret");
        assertNotEquals("secret", stored);
        assertEquals("secret", PbeCrypto.decrypt(app, stored));
        // A value that was never encrypted comes back unchanged.
        assertEquals("plain", PbeCrypto.decrypt(app, "plain"));
        // Changing the device id after encrypting means the old value no longer decrypts to the
        // secret, so the key depends on ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertNotEquals("secret", PbeCrypto.decrypt(app, stored));
    }

    @Test
    public void eachEnvironmentReadsItsConfigurationStrings() {
        AdpPushClient.setApplicationContext(RuntimeEnvironment.getApplication());
        PushConfiguration sandbox = ConnectionClient.getConfiguration(Environment.SANDBOX);
        assertEquals("sandbox", sandbox.environment());
        assertEquals("acme", sandbox.appId());
        assertEquals("example-api-key", sandbox.apiKey());
        assertEquals("example-user", sandbox.username());
        assertEquals("example-password", sandbox.password());
        assertTrue(sandbox.realtime() && sandbox.pushNotification());
        assertEquals("production", ConnectionClient.getConfiguration(Environment.PRODUCTION).environment());
        // A null environment falls back to the development configuration.
        assertEquals("development", ConnectionClient.getConfiguration(null).environment());
    }
}
