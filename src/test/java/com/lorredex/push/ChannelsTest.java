/*
 * Runs one scenario against a live test server as "alice". It subscribes to a public and a private
 * channel and waits until the server's saved installation lists them. It checks that an invalid
 * name fails on the main thread, that messages arrive on both channels, and that unsubscribing
 * stops delivery. Last, it subscribes while the server is down and expects delivery after the
 * restart.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * A public channel ("news") is app/acme/user/public/news, a private one ("private/inbox") the
 * user's own app/acme/user/alice/inbox; both are saved, sent with the installation and get a
 * notification channel; unsubscribe undoes that. A subscribe made while offline waits for CONNECTED.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends PushTestBase {

    private void send(String topic, String body) {
        // Publishes a minimal payload whose id and body are both the given text, under a topic
        // below app/acme/user/.
        server.publish("app/acme/user/" + topic, "{\"id\":\"" + body + "\",\"body\":\"" + body + "\"}");
    }

    private String savedChannels() throws Exception {
        // Reads the subscriptions the server stored for this installation; replace undoes JSON's
        // escaped slashes so that topics such as public/news match as plain text.
        return server.installations().get(AdpPushClient.get().getInstallationId())
                .get("subscriptions").toString().replace("\\/", "/");
    }

    @Test
    public void subscribeReceiveAndUnsubscribe() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Live.login("alice");
        Live.Inbox inbox = new Live.Inbox();
        PushTestBase.Result<Object> news = new PushTestBase.Result<>();
        PushTestBase.Result<Object> inboxChannel = new PushTestBase.Result<>();
        client.subscribe("news", news);
        client.subscribe("private/inbox", inboxChannel);
        // The local results alone do not show the server has the subscriptions, so this also waits
        // for the server's copy to list the private channel.
        Host.await(() -> news.done() && inboxChannel.done() && savedChannels().contains("inbox"));
        List<String> subscriptions = Arrays.asList(client.getSubscriptions());
        assertTrue(subscriptions.containsAll(Arrays.asList("news", "private/inbox")));
        assertTrue(savedChannels().contains("public/news"));
        assertNotNull(notifications.getNotificationChannel("news"));
        PushTestBase.Result<Object> refused = new PushTestBase.Result<>();
        PushTestBase.Result<Object> notLeft = new PushTestBase.Result<>();
        // An invalid name: both subscribe and unsubscribe must fail, with their failure callbacks
        // run on the main thread.
        client.subscribe("c++", true, refused);
        client.unsubscribe("c++", notLeft);
        Host.await(() -> refused.failure != null && notLeft.failure != null);
        assertTrue(refused.failedOnMain && notLeft.failedOnMain);

        send("public/news", "n1");
        send("alice/inbox", "i1");
        Host.await(() -> inbox.has("n1") && inbox.has("i1"));
        // The channel is reported as the topic below app/acme/user/, not as the name passed to
        // subscribe.
        assertEquals("public/news", inbox.messages.get(0).getChannel());

        PushTestBase.Result<Object> unsubscribed = new PushTestBase.Result<>();
        client.unsubscribe("news", unsubscribed);
        Host.await(() -> unsubscribed.done() && !savedChannels().contains("news"));
        assertFalse(Arrays.asList(client.getSubscriptions()).contains("news"));
        assertNull(notifications.getNotificationChannel("news"));
        // Waiting for i2, sent after n2, gives n2 time to arrive before the test asserts that it
        // did not.
        send("public/news", "n2");
        send("alice/inbox", "i2");
        Host.await(() -> inbox.has("i2"));
        assertFalse(inbox.has("n2"));

        // With the server stopped, this subscribe cannot complete until the client reconnects.
        PushServer.stop();
        Host.await(() -> Live.status() == ConnectionStatus.DISCONNECTED);
        PushTestBase.Result<Object> sport = new PushTestBase.Result<>();
        client.subscribe("sport", sport);
        // server is replaced so that send() publishes through the new instance; advancing the test
        // clock 8 seconds lets the client's reconnect happen.
        server = PushServer.start();
        Host.advance(Duration.ofSeconds(8));
        Host.await(() -> sport.done());
        send("public/sport", "s1");
        Host.await(() -> inbox.has("s1"));
    }
}
