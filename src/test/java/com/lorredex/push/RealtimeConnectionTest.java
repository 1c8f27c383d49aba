/*
 * Drives the realtime connection through a login, a server outage and a screen-off period, reading
 * the reconnect schedule from the pending RECONNECT alarm. reconnectDelay turns that alarm into
 * milliseconds from now. The loop rounds each delay up to whole seconds and advances the clock by
 * exactly that much, so each step fires the pending alarm and then reads the delay of the one set
 * after it.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorredex.push.config.ConnectionClient;
import com.lorredex.push.config.Environment;
import com.lorredex.push.config.PushConfiguration;
import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PushService connects as appId/userId/installationId with the configured credentials. A lost
 * connection comes back through RECONNECT alarms 4 s after the failed attempt, doubling to 2 min and
 * then starting over; with the screen off it waits until the screen is on and the network receiver fires.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeConnectionTest extends PushTestBase {

    /**
     * Null means no RECONNECT alarm is pending, which the waits below use to tell a scheduled
     * retry from a cancelled one; the delay is measured against wall-clock time.
     */
    private static Long reconnectDelay() {
        ScheduledAlarm alarm = Live.alarm("RECONNECT");
        return alarm == null ? null : alarm.getTriggerAtMs() - System.currentTimeMillis();
    }

    @Test
    public void connectsAndComesBackAfterALoss() throws Exception {
        Live.login("alice");
        PushConfiguration config = ConnectionClient.getConfiguration(Environment.SANDBOX);
        // The server keys the login by appId/userId/installationId, and the stored value is the
        // sandbox username and password joined by a colon.
        assertEquals(config.username() + ":" + config.password(),
                server.logins().get("acme/alice/" + AdpPushClient.get().getInstallationId()));
        assertTrue(PushServiceManager.getInstance(Host.app()).isConnected());

        PushServer.stop();
        // Waits for the first alarm as well as the status, because the loop unboxes
        // reconnectDelay() straight away and would fail on a null.
        Host.await(() -> Live.status() == ConnectionStatus.DISCONNECTED && reconnectDelay() != null);
        List<Long> seconds = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // (delay + 999) / 1000 rounds up, e.g. 7400 ms becomes 8 s, so the advance reaches the
            // trigger time instead of stopping just short of it.
            Host.advance(Duration.ofSeconds((reconnectDelay() + 999) / 1000));
            Host.await(() -> reconnectDelay() != null);
            seconds.add((reconnectDelay() + 999) / 1000);
        }
        // Each entry is the delay set after the previous alarm fired, so the list starts at 8, not
        // 4: 8, 16, 32, 64, then 128 capped to 120, then back to 4.
        assertEquals(Arrays.asList(8L, 16L, 32L, 64L, 120L, 4L), seconds);

        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen-off cancels the pending alarm instead of letting it fire.
        Host.await(() -> reconnectDelay() == null);
        server = PushServer.start();
        Host.advance(Duration.ofSeconds(10));
        // Ten seconds is longer than the 4 s first delay, yet nothing reconnected while the screen
        // was off.
        assertEquals(ConnectionStatus.DISCONNECTED, Live.status());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Both broadcasts are sent, because the reconnect needs the screen on and then the network
        // receiver to fire.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await(() -> Live.status() == ConnectionStatus.CONNECTED);
    }
}
