package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorredex.push.example.Host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Fallback: events that can't be published are kept and sent over REST or with the installation. */
@RunWith(RobolectricTestRunner.class)
public class FallbackTest extends PushTestBase {
    /**
     * The listener may be called off the test thread while the test polls this list.
     */
    private final List<PushStatus> statuses = new CopyOnWriteArrayList<>();

    public void onEvent(PushStatus status) {
        statuses.add(status);
    }

    private static String onlyKept(RetryPolicy policy) throws JSONException {
        // Exactly one event must be kept. Its data id is what later assertions look for.
        JSONArray kept = policy.getReadyToSendEventData();
        assertEquals(1, kept.length());
        return kept.getJSONObject(0).getJSONObject("data").getString("id");
    }

    @Test
    public void keptEventsGoOverRestOrWithTheInstallation() throws Exception {
        AdpPushClient client = loginAndConnect("alice");
        RetryPolicy policy = RetryPolicy.getInstance();
        server.stopBroker();
        // With the broker down, track() cannot publish, so the event is kept for retry.
        Host.await(() -> !connected());

        client.track("buy", new JSONObject().put("item", "pen"));
        String buy = onlyKept(policy);
        // A failed reconnect publishes the kept events as a clientEvent, which asks for the fallback request.
        PushService.performAction(Host.app(), "RECONNECT");
        Host.await(() -> policy.getReadyToSendEventData() == null);
        assertTrue(server.events().toString().contains("\"rest\""));
        assertTrue(server.events().toString().contains(buy));
        // Their own publishes, waiting for the connection, are skipped.
        assertTrue(policy.ignoreRetryPublishEvent(new JSONObject().put("id", buy).toString()));

        // The service forgets the installation: the fallback request fails and the event stays.
        server.reset();
        client.addListener(this);
        client.track("later");
        String later = onlyKept(policy);
        PushService.performAction(Host.app(), "RECONNECT");
        Host.await(() -> statuses.contains(PushStatus.NeedToSendWithFallbackRequest));
        // Leaves time for the failing fallback request to finish before checking that the event is
        // still kept.
        Host.pump(2000);
        assertEquals(later, onlyKept(policy));
        // reset() cleared the server's events, so an empty list means nothing arrived over REST.
        assertTrue(server.events().isEmpty());

        // An installation update carries the kept events; its success drops them.
        client.updateNotificationSettings("news", null, true);
        Host.await(() -> statuses.contains(PushStatus.InstallationSuccessfullySent));
        assertEquals(null, policy.getReadyToSendEventData());
        assertTrue(server.installations().get(client.getInstallationId()).getJSONArray("eventData").toString().contains(later));
    }
}
