/*
 * Drives one logged-in client through the event API against the test server. It subscribes two
 * names and checks that a name the broker refuses fails both subscribe and unsubscribe. It then
 * publishes in both payload forms while another installation publishes too, drops one name, and
 * checks that only the other still arrives. A single Live.Inbox collects every EventMessage on the
 * bus, and the server's recorded events show what left the device.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorredex.push.example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

/**
 * PublishEvent (JSONObject, or Bundle stored and cached) goes to app/acme/event/NAME/<installation>;
 * subscribeEvent(NAME) hears every installation publishing NAME, each as an EventMessage naming its
 * publisher; unsubscribeEvent stops that; publishBackground is kept and sent on as a clientEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends PushTestBase {

    /**
     * Publishes on the broker as a second installation would, so the event arrives with publisher
     * other-installation and item bag.
     */
    private void sendFromOther(String event, String id) {
        server.publish("app/acme/event/" + event + "/other-installation", "{\"id\":\"" + id + "\",\"data\":{\"item\":\"bag\"}}");
    }

    /**
     * Used both to wait for an event and to assert that one never came.
     */
    private static boolean heard(Live.Inbox inbox, String id) {
        return inbox.events.stream().anyMatch(e -> e.getId().equals(id));
    }

    @Test
    public void publishSubscribeAndUnsubscribe() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        Live.login("alice");
        // The inbox registers itself as a listener in its constructor, so it is in place before
        // anything is published.
        Live.Inbox events = new Live.Inbox();
        PushTestBase.Result<Object> buy = new PushTestBase.Result<>();
        PushTestBase.Result<Object> sell = new PushTestBase.Result<>();
        client.subscribeEvent("buy", buy);
        client.subscribeEvent("sell", sell);
        Host.await(() -> buy.done() && sell.done());
        // MQTT refuses '+' inside a topic level; the refusal reaches the callback on the main thread.
        PushTestBase.Result<Object> refused = new PushTestBase.Result<>();
        PushTestBase.Result<Object> notLeft = new PushTestBase.Result<>();
        client.subscribeEvent("c++", refused);
        client.unsubscribeEvent("c++", notLeft);
        Host.await(() -> refused.failure != null && notLeft.failure != null);
        assertTrue(refused.failedOnMain && notLeft.failedOnMain);

        client.publishEvent("buy", new JSONObject().put("item", "shoe"));
        Bundle hat = new Bundle();
        hat.putString("item", "hat");
        client.publishEvent("buy", hat, false, true);
        sendFromOther("buy", "o1");
        // Three events: the shoe and the hat come back through this client's own buy subscription,
        // plus o1.
        Host.await(() -> events.events.size() == 3);
        String me = client.getInstallationId();
        assertEquals("buy:other-installation:bag", events.events.stream().filter(e -> e.getId().equals("o1"))
                .map(e -> e.getEventName() + ":" + e.getPublisherId() + ":" + e.getData().optString("item")).findFirst().get());
        // Sorted because the two own events may arrive in either order.
        assertEquals("[hat, shoe]", events.events.stream().filter(e -> e.getPublisherId().equals(me))
                .map(e -> e.getData().optString("item")).sorted().collect(Collectors.toList()).toString());
        assertEquals(2, server.events().stream().filter(e -> e.optString("name").equals("buy")
                && e.optString("installationId").equals(me)).count());

        PushTestBase.Result<Object> stopped = new PushTestBase.Result<>();
        client.unsubscribeEvent("buy", stopped);
        Host.await(stopped::done);
        // o2 is sent before o3, so once o3 has arrived o2 has had its chance, and its absence
        // means the buy subscription is gone.
        sendFromOther("buy", "o2");
        sendFromOther("sell", "o3");
        Host.await(() -> heard(events, "o3"));
        assertFalse(heard(events, "o2"));

        client.publishBackground("geo", new JSONObject().put("lat", 35.7));
        Host.await(() -> server.events().stream().anyMatch(e -> e.optString("name").equals("clientEvent")
                && e.toString().contains("geo")));
    }
}
