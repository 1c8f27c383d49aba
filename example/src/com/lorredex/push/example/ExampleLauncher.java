/*
 * Drives the example host app through a scripted session under Robolectric. It first prints every
 * broadcast, event and deferred-link callback the SDK gives, then splits the system property into
 * words. Deferred deep links go to the service before the host starts, and then each word runs in
 * turn. After each word the host is pumped so services, alarms and the main looper catch up, and
 * the tray is re-read so notifications keep the order they were first seen. The service handle is
 * state shared by the words: broker-start replaces it, and server-send, verify, server-events,
 * mqtt-stop, mqtt-start and server-installation use whichever one is current.
 */
package com.lorredex.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.BadgeUpdate;
import com.lorredex.push.Callback;
import com.lorredex.push.ChabokNotification;
import com.lorredex.push.ChabokNotificationAction;
import com.lorredex.push.DeferredDataListener;
import com.lorredex.push.DeliveryMessage;
import com.lorredex.push.EventMessage;
import com.lorredex.push.NotificationHandler;
import com.lorredex.push.PushMessage;
import com.lorredex.push.server.PushServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Runs the example host app under Robolectric; {@link Host} does the host's part (the stand-in push
 * service, the activity in front, the services and alarms the SDK asks Android for, the loopers). Then it does what the words in -Dexample.args say (comma separated):
 * login USER | logout | status | wait SECONDS | subscribe CHANNEL | unsubscribe CHANNEL |
 * publish CHANNEL TEXT | publish-to USER CHANNEL TEXT | delivery-topic | subscribe-event NAME | event NAME JSON |
 * server-send USER CHANNEL TEXT [notify] [DATA-JSON] (the service sends a message) | notifications |
 * tap [N | swipe] (the newest notification, its N-th action button, or swiped away) |
 * firebase-send CHANNEL TEXT [DATA-JSON] (a cloud message) | background | foreground | badge | channels |
 * track NAME [JSON] | attr-set KEY VALUE | attr-inc KEY N | attrs | tag-add TAG | tag-remove TAG |
 * verify-request MOBILE | verify MOBILE CODE|last | server-events | broker-stop | broker-start |
 * mqtt-stop | mqtt-start (only the service's MQTT broker; its REST routes stay up) |
 * open URL (the app is opened by a deep link) | server-installation (what the service holds for it) |
 * deeplink URL LABEL (the service's deferred deep link for new installs, given before the app
 * first registers, wherever the word stands).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * The current service handle. It is first set by the deeplink pass, replaced by Host.start and
     * again by every broker-start; broker-stop leaves it as it is.
     */
    private PushServer server;
    private Application app;
    /**
     * Notifications seen in the tray, in first-seen order, so the last entry is the newest one
     * still shown; tray() keeps it in step with what the manager holds.
     */
    private final List<Notification> posted = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The receiver and listeners are added before the host starts, so output from startup and
        // registration is printed too.
        app = Host.app();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        }, new IntentFilter(AdpPushClient.PUSH_MSG_RECEIVED_INTENT), Context.RECEIVER_EXPORTED);
        // One onEvent overload per message type this session prints; each just formats the fields
        // it reads.
        AdpPushClient.get().addListener(new Object() {
            public void onEvent(PushMessage message) {
                print("message on " + message.getChannel() + ": " + message.getBody());
            }

            public void onEvent(EventMessage event) {
                print("event " + event.getEventName() + " from " + event.getPublisherId() + ": " + event.getData());
            }

            public void onEvent(BadgeUpdate update) {
                print("badge " + update.getBadge());
            }

            public void onEvent(DeliveryMessage delivery) {
                print("delivered " + delivery.getMessageId());
            }
        });
        AdpPushClient.get().setDeferredDataListener(new DeferredDataListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri link) {
                print("deferred deep link " + link);
                return false;
            }

            @Override
            public void onReferralReceived(String label) {
                print("referral " + label);
            }
        });
        // With example.args unset the session is the single word status.
        List<String> commands = commands(System.getProperty("example.args", "status"));
        server = PushServer.start();
        // This pass acts only on deeplink words, so their links reach the service before
        // Host.start, wherever they stand in the list. In "deeplink URL my label" the label is "my
        // label", rejoined by rest().
        for (String command : commands) {
            String[] words = command.trim().split(" +");
            if (words[0].equals("deeplink")) {
                server.setDeferredDeepLink(words[1], rest(words, 2));
            }
        }
        // Host.start returns a service handle that replaces the one used above, and puts
        // MainActivity in front; the 3-second pump lets the app's startup run before any word.
        server = Host.start();
        Host.pump(3000);
        AdpPushClient.get().addNotificationHandler(new NotificationHandler() {
            @Override
            public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
                print("handler: notification " + notification.getId() + " " + action.getType()
                        + (action.getTitle() == null ? "" : " " + action.getTitle()));
                return true;
            }
        });
        // Each word is echoed, run, then pumped for 3 wall-clock seconds. After wait the pump gets
        // 0, but pump is a do-while, so it still takes one step. tray() then records any new
        // notifications in the order they appeared.
        for (String command : commands) {
            String[] words = command.trim().split(" +");
            print("> " + command.trim());
            run(words);
            Host.pump(words[0].equals("wait") ? 0 : 3000);
            tray();
        }
        PushServer.stop();
    }

    /** The words split at commas outside JSON brackets. */
    private static List<String> commands(String args) {
        List<String> commands = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
            if (c == ',' && depth == 0) {
                commands.add(args.substring(start, i));
                start = i + 1;
            }
        }
        commands.add(args.substring(start));
        return commands;
    }

    /**
     * Words after index from, joined by single spaces; runs of spaces were already collapsed by
     * the split on " +". For example, publish news hi all with from 2 gives "hi all", and from
     * equal to the word count gives "".
     */
    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    private void run(String[] w) throws Exception {
        // A word missing one of its arguments throws ArrayIndexOutOfBoundsException, which is not
        // caught here, so it ends the whole session.
        AdpPushClient client = AdpPushClient.get();
        switch (w[0]) {
            case "login":
                client.login(w[1], new Printer<String>("login"));
                break;
            case "logout":
                client.logout();
                break;
            case "status":
                // The ids and login state are read directly; the connection state comes back
                // through the Printer callback instead.
                print("installation " + client.getInstallationId() + ", user " + client.getUserId()
                        + (client.isLoggedIn() ? ", logged in" : ", guest"));
                client.getStatus(new Printer<>("connection"));
                print("subscriptions " + Arrays.toString(client.getSubscriptions()));
                break;
            case "subscribe":
                client.subscribe(w[1], new Printer<>("subscribe " + w[1]));
                break;
            case "unsubscribe":
                client.unsubscribe(w[1], new Printer<>("unsubscribe " + w[1]));
                break;
            case "publish":
                client.publish(w[1], rest(w, 2), new Printer<>("publish"));
                break;
            case "publish-to":
                client.publish(w[1], w[2], rest(w, 3), new Printer<>("publish"));
                break;
            case "delivery-topic":
                client.enableDeliveryTopic();
                break;
            case "subscribe-event":
                client.subscribeEvent(w[1], new Printer<>("subscribe-event " + w[1]));
                break;
            case "event":
                client.publishEvent(w[1], new JSONObject(rest(w, 2)));
                break;
            case "server-send":
                // The topic is app/APPID/user/USER/CHANNEL, and the body is the single word w[3].
                // notify is true only when w[4] is exactly "notify". Data is parsed only when
                // there are more than four words and the last ends in "}", starting after notify
                // if present. For example, server-send bob news hi notify {"k":"v"} gives notify
                // true and data {"k":"v"}.
                server.publish("app/" + client.getAppId() + "/user/" + w[1] + "/" + w[2], new JSONObject()
                        .put("id", UUID.randomUUID().toString()).put("body", w[3])
                        .put("createdAt", System.currentTimeMillis()).put("notify", w.length > 4 && w[4].equals("notify"))
                        .put("data", w.length > 4 && w[w.length - 1].endsWith("}") ? new JSONObject(rest(w, w[4].equals("notify") ? 5 : 4)) : null)
                        .toString());
                break;
            case "firebase-send":
                // The channel is sent as public/CHANNEL and the message is the single word w[2].
                // Each key of the optional JSON becomes a string data entry read with getString,
                // and the built message goes straight to the cloud-messaging service's
                // onMessageReceived on this thread.
                RemoteMessage.Builder cloud = new RemoteMessage.Builder(client.getAppId()).addData("messageId", UUID.randomUUID().toString())
                        .addData("channel", "public/" + w[1]).addData("message", w[2]);
                if (w.length > 3) {
                    JSONObject data = new JSONObject(rest(w, 3));
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        cloud.addData(key, data.getString(key));
                    }
                }
                Host.firebase().onMessageReceived(cloud.build());
                break;
            case "background":
                // The app sees background and foreground only through the activity's lifecycle, so
                // these words drive MainActivity's controller.
                Host.activity.pause().stop();
                break;
            case "foreground":
                Host.activity.restart().resume();
                break;
            case "badge":
                print("badge " + client.getBadge());
                break;
            case "channels":
                for (NotificationChannel c : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels()) {
                    print("channel " + c.getId() + " \"" + c.getName() + "\", lights " + c.shouldShowLights() + ", sound " + c.getSound());
                }
                break;
            case "notifications":
                for (Notification n : tray()) {
                    print("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", actions "
                            + Host.actionButtons(n).stream().map(b -> b.getText().toString()).toList());
                }
                break;
            case "tap":
                List<Notification> shown = tray();
                if (shown.isEmpty()) {
                    print("no notification to tap");
                    break;
                }
                // "tap" fires the newest notification's content intent, "tap N" clicks its N-th
                // action button (from 1), "tap swipe" swipes it away.
                Notification last = shown.get(shown.size() - 1);
                if (w.length > 1 && w[1].equals("swipe")) {
                    last.deleteIntent.send();
                } else if (w.length > 1) {
                    // N counts from 1, so tap 1 clicks the button at index 0; an N past the last
                    // button throws IndexOutOfBoundsException.
                    Host.actionButtons(last).get(Integer.parseInt(w[1]) - 1).performClick();
                } else {
                    last.contentIntent.send();
                }
                // The main looper is idled so work queued by the intent or click runs before the
                // last action is read.
                shadowOf(Looper.getMainLooper()).idle();
                print("tapped; last action " + (client.getLastNotificationAction() == null ? null : client.getLastNotificationAction().getType()));
                break;
            case "track":
                // The properties are optional; track NAME alone passes null.
                client.track(w[1], w.length > 2 ? new JSONObject(rest(w, 2)) : null);
                break;
            case "attr-set":
                HashMap<String, Object> attributes = new HashMap<>();
                // The value is kept as the word's String, even when it looks like a number.
                attributes.put(w[1], w[2]);
                client.setUserAttributes(attributes);
                break;
            case "attr-inc":
                // The amount is parsed as a double, so attr-inc score 1.5 adds 1.5.
                client.incrementUserAttribute(w[1], Double.parseDouble(w[2]));
                break;
            case "attrs":
                print("attributes " + client.getUserAttributes());
                break;
            case "tag-add":
                client.addTag(w[1], new Printer<>("tag-add"));
                break;
            case "tag-remove":
                client.removeTag(w[1], new Printer<>("tag-remove"));
                break;
            case "verify-request":
                client.requestVerificationCode(w[1], new Printer<>("verify-request"));
                break;
            case "verify":
                // With "last", the code is taken from the service's lastCode for that mobile
                // rather than from the word itself.
                client.verifyUserCode(w[1], w[2].equals("last") ? server.lastCode(w[1]) : w[2], new Printer<>("verify"));
                break;
            case "server-events":
                for (JSONObject event : server.events()) {
                    print("service holds " + event);
                }
                break;
            case "broker-stop":
                // Stops the service through the static PushServer.stop and leaves the handle
                // unchanged; only broker-start sets a new one.
                PushServer.stop();
                break;
            case "broker-start":
                server = PushServer.start();
                break;
            case "mqtt-stop":
                server.stopBroker();
                break;
            case "mqtt-start":
                server.startBroker();
                break;
            case "open":
                client.appWillOpenUrl(Uri.parse(w[1]));
                break;
            case "server-installation":
                print("service holds " + server.installations().get(client.getInstallationId()));
                break;
            case "deeplink":
                // A deeplink word was already applied in the pass before startup, so it does
                // nothing here.
                break;
            case "wait":
                // Advances the main looper's clock one second at a time, stepping services and
                // alarms after each second; no wall-clock pump follows.
                Host.advance(Duration.ofSeconds(Integer.parseInt(w[1])));
                break;
            default:
                print("unknown word " + Arrays.toString(w));
        }
    }

    /** The notifications in the tray, oldest first (in the order they were first seen after a word). */
    private List<Notification> tray() {
        // Entries gone from the manager are dropped by retainAll, and new ones are appended, so
        // older ones keep their positions. A copy is returned, so callers cannot change posted.
        List<Notification> now = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : now) {
            if (!posted.contains(n)) {
                posted.add(n);
            }
        }
        posted.retainAll(now);
        return new ArrayList<>(posted);
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * One callback type serves every SDK call here; it prints the label given at construction with
     * either the value's string form or the failure.
     */
    static class Printer<T> implements Callback<T> {
        private final String what;

        Printer(String what) {
            this.what = what;
        }

        @Override
        public void onSuccess(T value) {
            print(what + ": " + value);
        }

        @Override
        public void onFailure(Throwable t) {
            print(what + " failed: " + t);
        }
    }
}
