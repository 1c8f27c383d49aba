/*
 * Publishes tracked events through a connected client and reads them back from PushTestBase's
 * server, whose events() holds every topic. tracked() keeps only those on a track topic, and
 * tracked(name) returns the first matching body or null, so Host.await can poll until each one has
 * arrived.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorredex.push.example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** Tracked events reach the service on the track topic, with influence, dates and revenue. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends PushTestBase {

    private List<JSONObject> tracked() {
        return server.events().stream().filter(e -> e.optString("topic").contains("/track/")).collect(Collectors.toList());
    }

    private JSONObject tracked(String name) {
        return tracked().stream().filter(e -> name.equals(e.optString("name"))).map(e -> e.optJSONObject("body"))
                .findFirst().orElse(null);
    }

    @Test
    public void trackPublishesOnTheTrackTopic() throws Exception {
        AdpPushClient client = loginAndConnect("alice");
        // What tapping a notification records.
        InfluenceTracker.setInfluence(Host.app(), "m-1", true);
        client.track("", new JSONObject());
        client.track(null, new Bundle());
        client.track("buy", new JSONObject().put("item", "book"));
        Bundle visit = new Bundle();
        // A Datetime value is sent as its millis, 1000, with a __meta entry that types the key as
        // "date".
        visit.putSerializable("at", new Datetime(1000));
        client.track("visit", visit);
        // Revenue is published as an event named "Purchase" with isRevenue true and value 9.5.
        client.trackRevenue(9.5);
        // Only these three are awaited; the calls with an empty and a null name must never arrive,
        // which the final count checks.
        Host.await(() -> tracked("buy") != null && tracked("visit") != null && tracked("Purchase") != null);

        JSONObject buy = tracked("buy");
        assertEquals("book", buy.getJSONObject("data").getString("item"));
        assertEquals("m-1", buy.getJSONObject("influence").getString("messageId"));
        assertTrue(buy.getJSONObject("influence").getBoolean("direct"));
        JSONObject at = tracked("visit");
        assertEquals(1000, at.getJSONObject("data").getLong("at"));
        assertEquals("date", at.getJSONObject("__meta").getJSONObject("keys").getJSONObject("at").getString("type"));
        JSONObject purchase = tracked("Purchase").getJSONObject("data");
        assertTrue(purchase.getBoolean("isRevenue"));
        assertEquals(9.5, purchase.getDouble("value"), 0);
        // The empty and the null name published nothing.
        assertEquals(3, tracked().size());
    }
}
