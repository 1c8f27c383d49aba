/*
 * Turns the intent's flags into one of three action types, closes the notification, and then
 * splits. A dismissal is only reported. A tap records influence, reports "opened" and asks the
 * handlers; when they let the SDK go on, it opens the URL if there is one, else the target or
 * launcher activity with the message extras.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Receives the taps on the SDK's notifications and their action buttons, and their dismissal.
 * Tells the handlers, reports the message opened or dismissed, records the notification's
 * influence, and, unless a handler takes over, opens the action's URL or the target activity.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationActionReceiver.class.getName();

    static final String EXTRA_MESSAGE = "com.lorredex.push.NOTIFICATION_MESSAGE";

    static final String EXTRA_NOTIFICATION_ID = "com.lorredex.push.NOTIFICATION_ID";

    static final String EXTRA_TARGET = "com.lorredex.push.NOTIFICATION_TARGET";

    @Override
    public void onReceive(Context context, Intent intent) {
        AdpPushClient client = AdpPushClient.get();
        Bundle message = intent.getBundleExtra(EXTRA_MESSAGE);
        // The intent must carry EXTRA_MESSAGE, because getString is called on that bundle
        // directly; messageId itself may be null.
        String messageId = message.getString("messageId");
        String url = intent.getStringExtra(PushConstants.ACTION_URL);

        ChabokNotificationAction action;
        // The dismiss flag is checked first, so an intent carrying both flags counts as DISMISSED.
        if (intent.getBooleanExtra(PushConstants.CHABOK_DISMISS_NOTIFICATION, false)) {
            action = new ChabokNotificationAction(ChabokNotificationAction.ActionType.DISMISSED, null, null, null);
        } else if (intent.getBooleanExtra(PushConstants.CHABOK_ACTION_BUTTON, false)) {
            action = new ChabokNotificationAction(ChabokNotificationAction.ActionType.ACTION_TAKEN,
                    intent.getStringExtra(PushConstants.ACTION_ID), intent.getStringExtra(PushConstants.ACTION_TITLE), url);
        } else {
            action = new ChabokNotificationAction(ChabokNotificationAction.ActionType.CLICKED, null, null, url);
        }
        Logger.d(TAG, "Notification " + action.getType() + " of message " + messageId);

        // A tapped action button does not close its notification by itself.
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));

        if (action.getType() == ChabokNotificationAction.ActionType.DISMISSED) {
            client.publishMessageEvent("dismissed", messageId);
            // On dismissal the handlers' answer is ignored and no influence is recorded.
            client.notificationOpened(message, action);
            return;
        }

        // Influence is recorded before the handlers run, so it is kept even when a handler takes
        // over.
        InfluenceTracker.setInfluence(context, messageId, true);
        client.publishMessageEvent("opened", messageId);
        if (!client.notificationOpened(message, action)) {
            Logger.d(TAG, "A notification handler took over message " + messageId);
            return;
        }

        // A URL takes precedence over the target activity; the action type's name, CLICKED or
        // ACTION_TAKEN, goes with it.
        if (url != null) {
            client.launchSingleTaskUri(url, action.getType().name());
            return;
        }
        String target = intent.getStringExtra(EXTRA_TARGET);
        // EXTRA_TARGET names an activity class in this package; without it the launcher activity
        // is used, which can be null.
        Intent launch = target != null ? new Intent().setClassName(context, target)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            Logger.w(TAG, "No activity to open for message " + messageId);
            return;
        }
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses the
        // activity when it is already on top.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtras(message);
        context.startActivity(launch);
    }
}
