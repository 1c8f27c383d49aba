/*
 * Runs one ordered sequence over the service's actions, timing alarms against elapsedRealtime with
 * a one-second tolerance. Installing a package named for Play services makes shouldBeSticky false,
 * and the background timer at the end needs that. Each action is followed by a wait on the
 * connection status. RESTART is checked by comparing the connection's client object before and
 * after it, and a listener counts the outcomes of two quick RESTARTs.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.lorredex.push.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PushService's other actions: KEEP_ALIVE from its alarm, DISCONNECT, START, RESTART, and, when the
 * service is not sticky (Play services present), BackgroundTimeExceeded 170 s after the app left the
 * front.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceActionsTest extends PushTestBase {

    @Test
    public void keepAliveDisconnectRestartAndBackgroundTimer() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(Host.app().getPackageManager()).installPackage(playServices);
        Live.login("alice");
        assertFalse(AdpPushClient.get().shouldBeSticky());

        long keepAlive = Live.alarm("KEEP_ALIVE").getTriggerAtMs();
        // The first keep-alive is set 180 s ahead.
        assertEquals(180000, keepAlive - SystemClock.elapsedRealtime(), 1000);
        Host.advance(Duration.ofSeconds(181));
        Host.await(() -> Live.alarm("KEEP_ALIVE") != null);
        // After 181 s the alarm has fired, and a new one is again 180 s ahead, so each keep-alive
        // sets the next.
        assertEquals(SystemClock.elapsedRealtime() + 180000, Live.alarm("KEEP_ALIVE").getTriggerAtMs(), 1000);
        assertEquals(ConnectionStatus.CONNECTED, Live.status());

        PushService.performAction(Host.app(), "DISCONNECT");
        Host.await(() -> Live.status() == ConnectionStatus.DISCONNECTED);
        // DISCONNECT also cancels the keep-alive alarm.
        assertNull(Live.alarm("KEEP_ALIVE"));
        PushService.performAction(Host.app(), "START");
        // Also waits for isConnecting to be false, so the RESTART below does not land in the
        // middle of this connect.
        Host.await(() -> Live.status() == ConnectionStatus.CONNECTED && !PushServiceManager.connection.isConnecting());
        Object client = PushServiceManager.connection.client;
        PushService.performAction(Host.app(), "RESTART");
        // A different client object shows that RESTART built a new connection instead of reusing
        // the old one.
        Host.await(() -> PushServiceManager.connection.client != client && Live.status() == ConnectionStatus.CONNECTED
                && !PushServiceManager.connection.isConnecting());

        // A second RESTART while the first still connects starts no second connect.
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        // Records only CONNECTED and any PushStatus, so a second connect or a failed one would add
        // a second entry.
        Object listener = new Object() {
            public void onEvent(ConnectionStatus status) {
                if (status == ConnectionStatus.CONNECTED) {
                    outcomes.add(status);
                }
            }

            public void onEvent(PushStatus status) {
                outcomes.add(status);
            }
        };
        AdpPushClient.get().addListener(listener);
        PushService.performAction(Host.app(), "RESTART");
        PushService.performAction(Host.app(), "RESTART");
        Host.await(() -> !outcomes.isEmpty());
        // Pumps 3 s more, so a late second outcome would have time to show up before the check.
        Host.pump(3000);
        AdpPushClient.get().removeListener(listener);
        assertEquals(List.of(ConnectionStatus.CONNECTED), outcomes);

        Host.activity.pause().stop();
        // Still connected 169 s after leaving the front; two more seconds pass the 170 s limit.
        Host.advance(Duration.ofSeconds(169));
        assertEquals(ConnectionStatus.CONNECTED, Live.status());
        Host.advance(Duration.ofSeconds(2));
        Host.await(() -> Live.status() == ConnectionStatus.DISCONNECTED);
        // The timer stops the service and its keep-alive alarm, not only the connection.
        assertFalse(PushService.isRunning(Host.app()));
        assertNull(Live.alarm("KEEP_ALIVE"));
        Host.activity.start().resume();
        Host.await(() -> Live.status() == ConnectionStatus.CONNECTED);
        // Returning to the front starts the service, the connection and the keep-alive again.
        assertTrue(PushService.isRunning(Host.app()) && PushServiceManager.isRunning(Host.app()));
        assertNotNull(Live.alarm("KEEP_ALIVE"));
    }
}
