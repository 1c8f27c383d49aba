/*
 * Posts cloud messages while the app is stopped and checks how the SDK turns them into tray
 * notifications. The cases are duplicate ids, a handler's veto, which activity a tap opens when
 * two handlers answer, button order for right-to-left text, action taps and swipes, and channels
 * that follow topic subscriptions. Each test reads the shadow tray and badge after
 * NotificationTestBase.cloud has idled the main looper. The @Before here runs after the base
 * class's, so the handlers are already registered when the tray is emptied.
 */
package com.lorredex.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorredex.push.example.Host;
import com.lorredex.push.notification.SimpleNotificationBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** Notification rules, on cloud messages in the background: once per id, handlers, action buttons, channels. The views and channel builder for apps. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest extends NotificationTestBase {

    /** The SDK and the tray outlive each test of a class; start each with an empty tray and badge. */
    @Before
    public void emptyTray() {
        // Resetting the badge also clears the tray, as the first test shows.
        client.resetBadge();
        background();
    }

    @Test
    public void aMessageIsShownAndCountedOnceAndAHandlerMayVetoIt() {
        cloud("c1", "first");
        // The repeat of c1 posts nothing and leaves the badge at one.
        cloud("c1", "first");
        assertEquals(1, tray().size());
        assertEquals(1, client.getBadge());

        // With show false the handler vetoes c2: nothing is posted and the badge does not rise.
        recorder.show = false;
        cloud("c2", "second");
        assertEquals(1, tray().size());
        assertEquals(1, client.getBadge());
        recorder.show = true;
        // Sent again with show back on, c2 still posts nothing, so the vetoed id stays handled.
        cloud("c2", "second");
        assertEquals(1, tray().size());

        client.resetBadge();
        assertTrue(tray().isEmpty());
        assertEquals(0, client.getBadge());
    }

    @Test
    public void theLastNonNullActivityClassIsOpened() throws Exception {
        // The recorder is added before noChoice, whose null answer comes later and must not win.
        recorder.target = ListActivity.class;
        cloud("c3", "open me");
        tray().get(0).contentIntent.send();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), started.getComponent().getClassName());
        // The started intent carries the message id as messageId.
        assertEquals("c3", started.getStringExtra("messageId"));
    }

    @Test
    public void rightToLeftTextShowsAtMostThreeActionsReversedAtTheEnd() throws Exception {
        String actions = "[{\"id\":\"a\",\"title\":\"A\"},{\"id\":\"b\",\"title\":\"B\"},{\"id\":\"c\",\"title\":\"C\"},"
                + "{\"id\":\"d\",\"title\":\"D\",\"url\":\"https://example.com/d\"}]";
        cloud("c4", "سلام دنیا", "actions", actions);
        List<Button> buttons = Host.actionButtons(tray().get(0));
        // With right-to-left text the four actions are reversed and then cut to three, so D, C and
        // B remain; the left-to-right message below keeps A, B and C.
        assertEquals(List.of("D", "C", "B"), buttons.stream().map(b -> b.getText().toString()).collect(Collectors.toList()));
        LinearLayout layout = (LinearLayout) buttons.get(0).getParent();
        // Masking keeps only the relative horizontal bits, so the gravity compares as START or
        // END.
        assertEquals(Gravity.END, layout.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

        cloud("c5", "hello", "actions", actions);
        // Two notifications are in the tray now, so the left-to-right one is picked by its text.
        Notification ltr = tray().stream().filter(n -> "hello".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
        buttons = Host.actionButtons(ltr);
        assertEquals(List.of("A", "B", "C"), buttons.stream().map(b -> b.getText().toString()).collect(Collectors.toList()));
        assertEquals(Gravity.START, ((LinearLayout) buttons.get(0).getParent()).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void anActionOpensItsUrlAndASwipeIsReportedAsDismissed() throws Exception {
        cloud("c6", "pick", "actions", "[{\"id\":\"go\",\"title\":\"Go\",\"url\":\"example.com/go\"}]");
        Notification n = tray().get(0);
        fire(Host.actionButtons(n).get(0));
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/go", view.getDataString());
        assertEquals("go", client.getLastNotificationAction().getActionId());

        // The delete intent is what a swipe fires.
        n.deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        // A dismissal carries no action id and, as checked next, opens no activity.
        assertEquals(List.of("c6 ACTION_TAKEN go", "c6 DISMISSED"), recorder.opened);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void notificationChannelsFollowSubscriptions() {
        client.subscribe("news", ignore);
        client.subscribe("private/deals", ignore);
        // Each channel is named after the last topic segment, capitalised: news gives News, and
        // private/deals gives Deals.
        assertEquals("News", channel("news").getName().toString());
        assertEquals("Deals", channel("private/deals").getName().toString());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        // A private topic gets a channel but no cloud messaging topic.
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("private/deals"));
        cloud("c7", "deal", "channel", "alice/deals");
        // The message's user-scoped channel alice/deals lands in the private/deals channel.
        assertEquals("private/deals", tray().get(0).getChannelId());

        client.unsubscribe("news", ignore);
        assertNull(channel("news"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news"));
        client.setDefaultNotificationChannel("general");
        cloud("c8", "news", "channel", "public/news");
        // With the news channel deleted, c8 goes to the channel with id default, named General
        // after setDefaultNotificationChannel.
        assertEquals("General", channel("default").getName().toString());
        assertEquals(2, tray().stream().filter(n -> n.getChannelId().equals("default") || n.getChannelId().equals("private/deals")).count());
    }

    @Test
    public void anAppBuildsItsOwnChannelAndView() {
        // The name alerts is capitalised, and the sound nil leaves the channel silent, so getSound
        // is null.
        NotificationChannel alerts = new NotificationChannelBuilder("alerts", Host.app())
                .setChannelName("alerts").setSound("nil").setLightColor(Color.RED).build();
        assertEquals(alerts.getName(), channel("alerts").getName());
        assertEquals("Alerts", alerts.getName().toString());
        assertNull(alerts.getSound());
        assertTrue(alerts.shouldShowLights());
        assertEquals(Color.RED, alerts.getLightColor());

        View view = new SimpleNotificationBuilder(Host.app()).setTitle("").setBody("line one\nline two")
                .remoteViewsBuilder().apply(Host.app(), new FrameLayout(Host.app()));
        // An empty title hides the title view, a newline in the body becomes a space, and no
        // actions hide the actions layout.
        assertEquals(View.GONE, view.findViewById(R.id.titleTextView).getVisibility());
        assertEquals("line one line two", ((TextView) view.findViewById(R.id.bodyTextView)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.actionsLayout).getVisibility());
    }
}
