package com.lorredex.push;

import android.support.v4.app.NotificationCompat;

/**
 * Lets the app take part in showing and opening notifications; override what is needed.
 */
public abstract class NotificationHandler {

    /**
     * The activity to open for this notification, or null to leave the choice to the SDK.
     */
    public Class getActivityClass(ChabokNotification notification) {
        // null lets the SDK choose the target or launcher activity.
        return null;
    }

    /**
     * Called when a notification or one of its actions is tapped or it is dismissed.
     * @return true when the SDK should go on with its default handling
     */
    public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
        // Returning false skips opening the URL or activity. For a dismissal the return value is
        // not used.
        return true;
    }

    /**
     * May change the builder before the notification is shown.
     * @return false to suppress the notification
     */
    public boolean buildNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
        // The default shows the notification unchanged.
        return true;
    }
}
