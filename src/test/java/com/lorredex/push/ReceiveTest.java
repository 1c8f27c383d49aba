/*
 * Publishes raw JSON payloads from the server and checks what reaches the inbox, the MSGRECEIVE
 * broadcasts and the delivery list. It then steers keep-alive timing and in-app holding through
 * server commands and a flag set by reflection. Each check sends a marker message after the
 * messages under test and waits for it, so a message that should be dropped has had its chance to
 * arrive before the counts are read. The steps form one ordered sequence: later counts, such as 4
 * messages after the commands, build on the earlier ones.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.lorredex.push.example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A message on a topic the service subscribed at connect (a saved channel, the installation)
 * is parsed, broadcast as MSGRECEIVE with its topic and body and posted on the bus, once per id. An expired one is dropped; an in-app one arriving while the app is
 * freshly started is kept and delivered when the service is next created. Delivery reports arrive as
 * DeliveryMessage. The server commands in data: echo publishes back, set-ka-data / set-ka-wifi set the
 * keep-alive interval of the mobile / wifi network.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest extends PushTestBase {

    /**
     * Every payload goes to alice's default channel topic, whose channel reads back as
     * alice/default.
     */
    private void send(JSONObject payload) {
        server.publish("app/acme/user/alice/default", payload.toString());
    }

    /**
     * Time left until the KEEP_ALIVE alarm on the elapsedRealtime clock; integer division drops
     * any part of a second.
     */
    private static long keepAliveSeconds() {
        return (Live.alarm("KEEP_ALIVE").getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000;
    }

    @Test
    public void receivesOncePerIdWithItsRules() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        // A copy-on-write list, so the wait can read its size while the receiver adds to it.
        List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(AdpPushClient.PUSH_MSG_RECEIVED_INTENT), Context.RECEIVER_EXPORTED);
        // Called before the login, so it is already in effect for the connection that the login
        // brings up.
        client.enableDeliveryTopic();
        Live.login("alice");
        Live.Inbox inbox = new Live.Inbox();

        JSONObject hello = new JSONObject().put("id", "r1").put("body", "hello").put("createdAt", 123)
                .put("data", new JSONObject().put("k", "v"));
        send(hello);
        // The same id, r1, is sent twice, and only one copy may reach the inbox or the broadcasts.
        send(hello);
        // expireAt lies one second in the past, so this message is dropped.
        send(new JSONObject().put("id", "e1").put("body", "expired").put("expireAt", System.currentTimeMillis() - 1000));
        // Sent on the installation's own topic instead of the channel.
        server.publish("app/acme/user/alice/" + client.getInstallationId(), "{\"id\":\"r2\",\"body\":\"to this device\"}");
        send(new JSONObject().put("id", "r3").put("body", "marker"));
        // Five sends give three messages: r1 once, r2 and r3. The expired e1 and the repeated r1
        // add nothing, so the broadcasts stop at 3.
        Host.await(() -> inbox.has("to this device") && inbox.has("marker") && broadcasts.size() == 3);
        assertEquals(3, inbox.messages.size());
        PushMessage received = inbox.messages.get(0);
        assertEquals("v", received.getData().getString("k"));
        assertEquals(123, received.getCreatedAt());
        // Serialising, parsing back with the channel and serialising again must give the same
        // JSON.
        assertEquals(received.toJson(), PushMessage.fromJson(received.toJson(), "alice/default").toJson());
        assertEquals("alice/default", broadcasts.get(0).getStringExtra("com.lorredex.push.client.MSGRECVD_TOPIC"));
        // The broadcast carries the payload string exactly as sent.
        assertEquals(hello.toString(), broadcasts.get(0).getStringExtra("com.lorredex.push.client.MSGRECVD_MSGBODY"));

        PushMessage mine = new PushMessage();
        mine.setId("d1");
        mine.setUser("bob");
        mine.setChannel("default");
        // Only the delivery report is checked here, not the callback.
        client.publish(mine, new PushTestBase.Result<>());
        Host.await(() -> inbox.deliveries.size() == 1);
        assertEquals("d1", inbox.deliveries.get(0).getMessageId());

        // Each command travels as a string in data and has no body. Only the echo publishes a
        // message back ("pong"), which takes the inbox from 3 to 4.
        send(new JSONObject().put("id", "c1").put("data", new JSONObject().put("chabokCmd", "echo alice pong")));
        send(new JSONObject().put("id", "c2").put("data", new JSONObject().put("chabokCmd", "set-ka-data 60")));
        send(new JSONObject().put("id", "c3").put("data", new JSONObject().put("chabokCmd", "set-ka-wifi 90")));
        Host.await(() -> inbox.has("pong"));
        assertEquals(4, inbox.messages.size());
        // Waiting for a later message makes sure the set-ka commands were handled before the alarm
        // is read.
        send(new JSONObject().put("id", "r4").put("body", "on mobile"));
        Host.await(() -> inbox.has("on mobile"));
        assertEquals(60, keepAliveSeconds());
        // With wifi now the active network, the next keep-alive uses the 90 s wifi value instead
        // of the 60 s mobile one.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(new JSONObject().put("id", "r5").put("body", "on wifi"));
        Host.await(() -> inbox.has("on wifi"));
        assertEquals(90, keepAliveSeconds());

        // As when the service started the process before any activity was shown.
        Field freshStart = AdpPushClient.class.getDeclaredField("isFreshStart");
        freshStart.setAccessible(true);
        // With the flag set, the in-app message a1 is held back; marker 2 arriving shows that a1
        // was held, not just late.
        freshStart.set(client, true);
        send(new JSONObject().put("id", "a1").put("body", "in-app").put("inApp", true));
        send(new JSONObject().put("id", "r6").put("body", "marker 2"));
        Host.await(() -> inbox.has("marker 2"));
        assertFalse(inbox.has("in-app"));
        // The flag is cleared before the service is stopped and created again.
        freshStart.set(client, false);
        PushService.performAction(Host.app(), "BackgroundTimeExceeded");
        // Waiting until the service has stopped makes START below create a new service instead of
        // reaching the running one.
        Host.await(() -> !PushService.isRunning(Host.app()));
        PushService.performAction(Host.app(), "START");
        // The held in-app message arrives once the service has been created again.
        Host.await(() -> inbox.has("in-app"));
    }
}
