/*
 * Connects Firebase Cloud Messaging to the push client: new tokens are wrapped and posted to the
 * client, and cloud messages that carry a messageId are posted only while the app is not in the
 * foreground. While the service is alive it is registered with the client, and onEvent takes the
 * client's MessageReceivedEvent and, unless the message was received already, turns its extras
 * into a ChabokNotification. sendNotification records the message id, builds the notification with
 * tap, dismiss and button PendingIntents aimed at NotificationActionReceiver, lets handlers change
 * or veto it, then shows it and increments the badge. The static subscribe and unsubscribe helpers
 * map SDK channel names to cloud topics.
 */
package com.lorredex.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorredex.push.notification.BigTextNotificationBuilder;
import com.lorredex.push.notification.SimpleNotificationBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The cloud-messaging side of the SDK: hands new tokens and background messages to the client,
 * mirrors public channels to cloud topics, and builds and shows the SDK's notifications.
 *
 * A message's data may carry "title", "clickUrl" (opened on tap) and "actions", a JSON array of
 * {"id", "title", "url"} objects shown as buttons (at most three).
 */
public class ChabokFirebaseMessaging extends FirebaseMessagingService {

    private static final String TAG = ChabokFirebaseMessaging.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is registered with the client for as long as it lives, which is how onEvent
        // can be reached; it is removed again before super.onDestroy.
        AdpPushClient.get().addListener(this);
    }

    @Override
    public void onDestroy() {
        AdpPushClient.get().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        Logger.d(TAG, "onNewToken: " + token);
        // The wrapper carries the token plus this class's canonical name as caller id, and the
        // client receives it through notify.
        NotificationUtil deviceToken = new NotificationUtil(token);
        deviceToken.setCallerId(ChabokFirebaseMessaging.class.getCanonicalName());
        AdpPushClient.get().notify(deviceToken);
    }

    /**
     * In the foreground the realtime connection delivers the SDK's messages, so a cloud message is
     * only passed on while the app is not in front; the client then answers with a
     * {@link MessageReceivedEvent}.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = remoteMessage.toIntent();
        // The id is needed further on, both as the de-duplication key in sendNotification and
        // inside the PendingIntent request codes.
        if (intent.getExtras().getString("messageId") == null) {
            Logger.d(TAG, "Ignore a cloud message without messageId");
            return;
        }
        AdpPushClient client = AdpPushClient.get();
        if (client.isForeground()) {
            Logger.d(TAG, "In foreground, the realtime connection delivers message " + intent.getExtras().getString("messageId"));
            return;
        }
        client.notify(new IntentWrapper(intent));
    }

    /**
     * Shows a cloud message that the realtime connection has not delivered already.
     */
    public void onEvent(MessageReceivedEvent event) {
        Bundle data = event.getIntent().getExtras();
        // The message already arrived on the realtime connection, so a second notification is
        // skipped.
        if (event.isReceived()) {
            Logger.i(TAG, "Message " + data.getString("messageId") + " was received before, no notification");
            return;
        }
        String title = data.getString("title");
        // A message without a "title" falls back to its "messageFrom" extra.
        if (title == null) {
            title = data.getString("messageFrom");
        }
        try {
            // If the activity class cannot be resolved, the exception is logged and no
            // notification is built.
            Class target = event.getClient().getNotifActivityClass(data);
            // The extras bundle itself becomes the notification's extras, so toBundle later
            // returns it unchanged; a missing "androidBadge" defaults to 0.
            sendNotification(this, target, new ChabokNotification(data.getString("messageId"), title,
                    data.getString("message"), Integer.valueOf(data.getString("androidBadge", "0")), data));
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "Couldn't find the notification activity", e);
        }
    }

    /**
     * Builds and shows the notification, once per message id. Handlers may change or suppress it.
     * @param target activity to open on tap, or null for the app's launcher activity
     */
    static void sendNotification(Context context, Class target, ChabokNotification notification) {
        AdpPushClient client = AdpPushClient.get();
        // The id is recorded before any handler runs, so a notification that prepareNotification
        // later suppresses still counts as shown and is not tried again.
        if (!client.addNotifiedMessage(notification.getId())) {
            Logger.i(TAG, "Notification of message " + notification.getId() + " has been shown before");
            return;
        }

        Bundle message = toBundle(notification);
        String title = notification.getTitle();
        String text = notification.getText();
        // Equal message ids map to the same system notification slot, so reposting an id replaces
        // the earlier notification rather than adding another.
        int notificationId = notification.getId().hashCode();

        int icon = client.getNotificationIconSilhouette();
        int color = client.getDefaultNotificationColorFromMetadata();

        // BigTextStyle is the default; it is swapped for the custom views below when the message
        // has buttons.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId(client, message.getString("channel")))
                .setSmallIcon(icon > 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(actionIntent(context, notificationId, target, message, "open", null))
                .setDeleteIntent(actionIntent(context, notificationId, target, message, "dismiss", null));
        // -1 means no color was configured, and the system default is kept.
        if (color != -1) {
            builder.setColor(color);
        }
        // A badge of 0 or less sets no number.
        if (notification.getBadge() > 0) {
            builder.setNumber(notification.getBadge());
        }

        ArrayList<NotificationCompat.Action> actions = getActions(context, notificationId, target, message);
        if (!actions.isEmpty()) {
            // Text that IntentWrapper does not classify as left-to-right lays the buttons out
            // right-to-left.
            boolean rtl = !IntentWrapper.isLTR(text);
            int buttonColor = color != -1 ? color : Color.DKGRAY;
            // The collapsed and the expanded view each get their own copy of the action list.
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(new SimpleNotificationBuilder(context)
                            .setTitle(title).setBody(text).setColor(buttonColor)
                            .setShowActionRtl(rtl).setAlignActionsRtl(rtl)
                            .setActions(new ArrayList<>(actions))
                            .remoteViewsBuilder())
                    .setCustomBigContentView(new BigTextNotificationBuilder(context)
                            .setTitle(title).setBody(text).setColor(buttonColor)
                            .setShowActionRtl(rtl).setAlignActionsRtl(rtl)
                            .setActions(new ArrayList<>(actions))
                            .remoteViewsBuilder());
        }

        // Handlers get the finished builder and may still change it before it is built.
        if (!client.prepareNotification(notification, builder)) {
            Logger.i(TAG, "A notification handler suppressed the notification of message " + notification.getId());
            return;
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        Logger.i(TAG, "Notification shown for message " + notification.getId());
        // The badge only grows after the notification has actually been posted.
        client.incBadge();
    }

    /**
     * The message as the bundle a cloud message arrives in, which is what the tap handling reads.
     */
    private static Bundle toBundle(ChabokNotification notification) {
        // Cloud messages already arrive as a bundle and are reused as they are.
        if (notification.getExtras() != null) {
            return notification.getExtras();
        }
        PushMessage msg = notification.getMessage();
        Bundle bundle = new Bundle();
        JSONObject data = msg.getData();
        if (data != null) {
            // Each data value is stored as a string, so a nested object becomes its JSON text.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, data.optString(key));
            }
        }
        // These fields are written after the data, so they win over equal keys: data "title" "A"
        // with a notification title "B" gives "B"; a null title leaves the data's title in place.
        bundle.putString("messageId", notification.getId());
        if (notification.getTitle() != null) {
            bundle.putString("title", notification.getTitle());
        }
        bundle.putString("message", notification.getText());
        bundle.putString("androidBadge", String.valueOf(notification.getBadge()));
        bundle.putString("channel", msg.getChannel());
        return bundle;
    }

    private static ArrayList<NotificationCompat.Action> getActions(Context context, int notificationId, Class target, Bundle message) {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        // "actions" holds a JSON array encoded as a string.
        String json = message.getString("actions");
        if (json == null) {
            return actions;
        }
        try {
            // On a JSON error, buttons built before the failing item are kept: if item 2 is not an
            // object, items 0 and 1 remain.
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // These extras mark the broadcast as a button tap; a missing "id" or "url" is
                // stored as null, whereas a missing title becomes an empty string.
                Intent extras = new Intent()
                        .putExtra(PushConstants.CHABOK_ACTION_BUTTON, true)
                        .putExtra(PushConstants.ACTION_ID, item.optString("id", null))
                        .putExtra(PushConstants.ACTION_TITLE, item.optString("title"))
                        .putExtra(PushConstants.ACTION_URL, item.optString("url", null));
                // The kind "action" + i gives every button its own request code.
                actions.add(new NotificationCompat.Action(0, item.optString("title"),
                        actionIntent(context, notificationId, target, message, "action" + i, extras)));
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Invalid notification actions: " + json, e);
        }
        return actions;
    }

    /**
     * A pending broadcast to {@link NotificationActionReceiver}. Each kind gets its own request
     * code, so the intents of one notification do not replace each other.
     */
    private static PendingIntent actionIntent(Context context, int notificationId, Class target, Bundle message, String kind, Intent extras) {
        // The kind is also part of the intent action, so intents for different kinds differ by
        // action as well as by request code.
        Intent intent = new Intent(context, NotificationActionReceiver.class)
                .setAction(NotificationActionReceiver.class.getName() + "." + kind)
                .putExtra(NotificationActionReceiver.EXTRA_MESSAGE, message)
                .putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        if (target != null) {
            intent.putExtra(NotificationActionReceiver.EXTRA_TARGET, target.getName());
        }
        // A tap carries the message's click URL under ACTION_URL; a dismiss carries only the
        // dismiss flag.
        if (kind.equals("open")) {
            intent.putExtra(PushConstants.ACTION_URL, message.getString(PushConstants.CLICK_URL));
        } else if (kind.equals("dismiss")) {
            intent.putExtra(PushConstants.CHABOK_DISMISS_NOTIFICATION, true);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        // FLAG_UPDATE_CURRENT lets a repost with the same request code refresh the extras; from
        // API 23 on the intent is made immutable as well.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Example request codes: "m1/open".hashCode() for a tap and "m1/action0".hashCode() for
        // the first button of message m1.
        return PendingIntent.getBroadcast(context, (message.getString("messageId") + "/" + kind).hashCode(), intent, flags);
    }

    /**
     * The notification channel for a message's channel ("public/x" or "user/x"): the one created
     * when subscribing to it, else the default channel, created when missing.
     */
    private static String getNotificationChannelId(AdpPushClient client, String channel) {
        if (channel != null) {
            // "public/news" becomes "news" and "user/news" becomes "private/news"; a name with no
            // slash, such as "news", has indexOf -1, so the result is "private/news".
            String subscribed = channel.startsWith("public/") ? channel.substring("public/".length())
                    : "private/" + channel.substring(channel.indexOf('/') + 1);
            // The exact name is tried first, then the derived name, then the default.
            if (client.hasNotificationChannel(channel)) {
                return channel;
            }
            if (client.hasNotificationChannel(subscribed)) {
                return subscribed;
            }
        }
        // The default channel is created on first need, named after the last part of
        // DEFAULT_CHANNEL.
        if (!client.hasNotificationChannel(PushConstants.DEFAULT_CHANNEL)) {
            client.setDefaultNotificationChannel(getChannelDisplayName(PushConstants.DEFAULT_CHANNEL));
        }
        return PushConstants.DEFAULT_CHANNEL;
    }

    static void subscribe(String channel) {
        FirebaseMessaging.getInstance().subscribeToTopic(getTopic(channel));
    }

    static void unsubscribe(String channel) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(getTopic(channel));
    }

    /**
     * "public/x" and "x" are the same public channel, the cloud topic "x".
     */
    private static String getTopic(String channel) {
        // "public/news" and "news" both map to the topic "news"; any other name is used unchanged.
        return channel.startsWith("public/") ? channel.substring("public/".length()) : channel;
    }

    /**
     * The channel's last part ("private/news" is "news"); never empty.
     */
    static String getChannelDisplayName(String channel) {
        // With no slash, lastIndexOf returns -1 and the whole name is kept; a trailing slash, as
        // in "a/", leaves an empty name, which is replaced by DEFAULT_CHANNEL.
        String name = channel.substring(channel.lastIndexOf('/') + 1);
        return name.isEmpty() ? PushConstants.DEFAULT_CHANNEL : name;
    }
}
