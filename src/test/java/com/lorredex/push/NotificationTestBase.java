package com.lorredex.push;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.lorredex.push.example.Host;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/** The app's side of the notification tests: its handlers, the tray, cloud messages, the app in the background. */
public abstract class NotificationTestBase extends PushTestBase {

    /** The app's handler; the SDK keeps it across the tests of this class, so its choices are reset before each. */
    static class Recorder extends NotificationHandler {
        /**
         * Entries read "id TYPE", or "id TYPE actionId" when the action has an id.
         */
        final List<String> opened = new ArrayList<>();
        /**
         * Null means this handler picks no activity.
         */
        Class target;
        boolean show = true;

        @Override
        public Class getActivityClass(ChabokNotification notification) {
            return target;
        }

        @Override
        public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
            opened.add(notification.getId() + " " + action.getType() + (action.getActionId() == null ? "" : " " + action.getActionId()));
            return true;
        }

        @Override
        public boolean buildNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
            // Reset to true before each test.
            return show;
        }
    }

    /**
     * A callback that drops both the value and the failure.
     */
    static final Callback<Object> ignore = new Callback<Object>() {
        public void onSuccess(Object value) {
        }

        public void onFailure(Throwable t) {
        }
    };

    /**
     * Static, so the same handler instance is used by every test. Its fields are reset in
     * handlers().
     */
    static final Recorder recorder = new Recorder();
    /** A second handler that never picks an activity: its null must not undo the recorder's choice. */
    static final Recorder noChoice = new Recorder();

    AdpPushClient client;

    @Before
    public void handlers() {
        client = AdpPushClient.get();
        // Clear what the previous test left behind. The SDK keeps holding this same object.
        recorder.opened.clear();
        recorder.target = null;
        recorder.show = true;
        client.addNotificationHandler(recorder);
        // Added after the recorder. Its null activity must not override the recorder's target.
        client.addNotificationHandler(noChoice);
    }

    List<Notification> tray() {
        // The shadow lists every notification currently posted to the tray.
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    NotificationChannel channel(String id) {
        return ((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(id);
    }

    /** A cloud message as the platform hands it to the SDK's messaging service. */
    void cloud(String id, String text, String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("acme").addData("messageId", id).addData("message", text);
        // Extra data comes as key/value pairs. For example ("title", "T", "sound", "nil") adds two
        // entries. An odd count fails on the last key.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        Host.firebase().onMessageReceived(message.build());
        // Runs the work the service posted to the main thread before the caller checks anything.
        shadowOf(getMainLooper()).idle();
    }

    void background() {
        // Pause comes before stop, as in a real lifecycle.
        Host.activity.pause().stop();
    }

    static void fire(View button) throws Exception {
        button.performClick();
        // The click's effects are posted to the main thread, so they only happen once the looper
        // is idled.
        shadowOf(getMainLooper()).idle();
    }
}
