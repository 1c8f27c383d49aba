package com.lorredex.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The three publish forms reach their subscribers; a slash in channel or user is refused
 * through the callback; a publish made while offline goes out on the next connect. One that fails on
 * the connection is kept in the offline cache as topic_:_payload_:_1_:_retained, and what the cache
 * holds is published again on the next connect, where one refused again is kept once more.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends PushTestBase {

    @Test
    public void publishFormsSlashesAndOffline() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        Live.login("alice");
        Live.Inbox inbox = new Live.Inbox();
        PushTestBase.Result<Object> news = new PushTestBase.Result<>();
        // Waits for the subscription first, so the inbox receives all three publishes.
        client.subscribe("news", news);
        Host.await(news::done);

        PushTestBase.Result<Object> one = new PushTestBase.Result<>();
        PushTestBase.Result<Object> two = new PushTestBase.Result<>();
        PushTestBase.Result<Object> three = new PushTestBase.Result<>();
        client.publish("news", "one", one);
        // Publishing to a user and a channel arrives with the channel "alice/default".
        client.publish("alice", "default", "two", two);
        PushMessage message = new PushMessage();
        message.setId("m3");
        // User "*" together with channel "news" reaches the subscriber of "news".
        message.setUser("*");
        message.setChannel("news");
        message.setBody("three");
        client.publish(message, three);
        Host.await(() -> inbox.has("one") && inbox.has("two") && inbox.has("three"));
        // Each publish form reports true on success.
        assertArrayEquals(new Object[]{true, true, true}, new Object[]{one.value, two.value, three.value});
        assertEquals("alice/default", inbox.messages.stream().filter(m -> m.getBody().equals("two")).findFirst().get().getChannel());

        PushTestBase.Result<Object> slashInChannel = new PushTestBase.Result<>();
        PushTestBase.Result<Object> slashInUser = new PushTestBase.Result<>();
        client.publish("a/b", "x", slashInChannel);
        client.publish("bob/x", "news", "x", slashInUser);
        // Checked without waiting: a slash is refused through the callback before publish returns.
        assertNotNull(slashInChannel.failure);
        assertNotNull(slashInUser.failure);

        PushServer.stop();
        Host.await(() -> Live.status() == ConnectionStatus.DISCONNECTED);
        PushTestBase.Result<Object> offline = new PushTestBase.Result<>();
        // Made while the connection is down. It must go out once the connection is back.
        client.publish("news", "offline", offline);
        server = PushServer.start();
        // Advancing 8 s lets the pending reconnect alarm fire against the restarted server.
        Host.advance(Duration.ofSeconds(8));
        Host.await(() -> inbox.has("offline") && offline.done());

        // MQTT refuses '+' in a topic one publishes to.
        PushTestBase.Result<Object> refused = new PushTestBase.Result<>();
        client.publish("bad+", "x", refused);
        SharedPreferences prefs = InstallSaveCallback.getSharedPreferences(Host.app());
        // Waits both for the refusal and for the entry to be written to the cache.
        Host.await(() -> refused.failure != null && prefs.getStringSet("offlineCache", null) != null);
        // Only one entry is expected here, so the first one the iterator returns is that entry.
        String kept = prefs.getStringSet("offlineCache", null).iterator().next();
        String[] parts = kept.split("_:_");
        // The cached topic is app/acme/publish/public/ followed by the channel. The fields after
        // it are "1" and retained false.
        assertEquals("app/acme/publish/public/bad+", parts[0]);
        assertEquals("x", new JSONObject(parts[1]).getString("body"));
        assertArrayEquals(new String[]{"1", "false"}, new String[]{parts[2], parts[3]});

        Set<String> cache = new HashSet<>(prefs.getStringSet("offlineCache", null));
        // Adds a hand-made entry in the same format, to be published on the next connect.
        cache.add("app/acme/publish/public/news_:_{\"id\":\"c1\",\"body\":\"cached\"}_:_1_:_false");
        prefs.edit().putStringSet("offlineCache", cache).commit();
        // RESTART reconnects, and that publishes everything the cache holds.
        PushService.performAction(Host.app(), "RESTART");
        // The refused one is kept again for the next connect.
        Host.await(() -> inbox.has("cached") && prefs.getStringSet("offlineCache", null).equals(Set.of(kept)));
    }
}
