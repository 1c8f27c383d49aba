/*
 * Follows one message from the broker to the tray and back. The client sends notification settings
 * for news, subscribes and goes to the background, and then the test server publishes a notify
 * message on the public news topic. The test checks the posted notification, the tap that reaches
 * the recorder handler and opens the app, and the badge dropping to zero when the activity
 * returns. A listener keeps every BadgeUpdate so the last two values can be compared.
 */
package com.lorredex.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.lorredex.push.example.Host;
import com.lorredex.push.example.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** A message marked notify is shown, counted on the badge, and its tap handled. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends NotificationTestBase {

    /** Waits for the call's callback and returns what it got: the value or the failure. */
    private static <T> Object result(Consumer<Callback<T>> call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // Both outcomes go into one reference, so the wait below ends on whichever callback runs
        // first.
        call.accept(new Callback<T>() {
            public void onSuccess(T value) {
                result.set(value);
            }

            public void onFailure(Throwable t) {
                result.set(t);
            }
        });
        Host.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aNotifyMessageInTheBackgroundIsShownCountedAndItsTapReachesTheHandler() throws Exception {
        List<Integer> badges = new ArrayList<>();
        // Registered like Live.Inbox; it records each badge value in the order the updates arrive.
        client.addListener(new Object() {
            public void onEvent(BadgeUpdate update) {
                badges.add(update.getBadge());
            }
        });
        Host.await(() -> PushServiceManager.getInstance(Host.app()).isConnected());
        client.updateNotificationSettings("news", "nil", true);
        // The saved installation must hold the settings before the sound is read back.
        Host.await(() -> server.installations().get(client.getInstallationId()).has("notificationSettings"));
        JSONObject settings = server.installations().get(client.getInstallationId()).getJSONObject("notificationSettings");
        assertEquals("nil", settings.getJSONObject("news").getString("sound"));
        // A successful subscribe hands back the string true.
        assertEquals("true", result(callback -> client.subscribe("news", callback)));
        background();
        // notify true asks for a notification, and data.title becomes its title.
        server.publish("app/acme/user/public/news", new JSONObject().put("id", "m1").put("body", "hello")
                .put("createdAt", System.currentTimeMillis()).put("notify", true)
                .put("data", new JSONObject().put("title", "Greeting")).toString());
        // The badge goes up after the notification is posted, on the same background thread.
        Host.await(() -> tray().size() == 1 && client.getBadge() == 1);

        Notification n = tray().get(0);
        assertEquals("news", n.getChannelId());
        assertEquals("Greeting", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.ic_dialog_email, n.getSmallIcon().getResId());
        assertEquals(Host.app().getColor(android.R.color.holo_orange_dark), n.color);

        n.contentIntent.send();
        shadowOf(getMainLooper()).idle();
        // Neither handler picks an activity, so the tap opens the example app's MainActivity,
        // checked below.
        assertEquals(List.of("m1 CLICKED"), recorder.opened);
        assertEquals(ChabokNotificationAction.ActionType.CLICKED, client.getLastNotificationAction().getType());
        assertEquals("Greeting", client.getLastNotificationData().getTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tray().isEmpty());
        // The tap is recorded as a direct influence by message m1.
        assertEquals("m1", InfluenceTracker.getInfluenceData().getString("messageId"));
        assertTrue(InfluenceTracker.isDirect());
        Host.await(() -> server.events().stream().anyMatch(e -> e.optString("topic").endsWith("/event/opened/m1")));

        // Returning to the foreground resets the badge, and the last two updates are 1 then 0.
        Host.activity.restart().resume();
        assertEquals(0, client.getBadge());
        assertEquals(List.of(1, 0), badges.subList(badges.size() - 2, badges.size()));
    }
}
