package com.lorredex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.lorredex.push.example.Host;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the realtime tests share: logging in, waiting for the connection, catching what arrives. */
final class Live {
    private Live() {
    }

    /** The alarm the SDK has set for the service action, or null. */
    static ScheduledAlarm alarm(String action) {
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches on the action of the saved intent. The first match wins.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    static ConnectionStatus status() {
        PushTestBase.Result<ConnectionStatus> status = new PushTestBase.Result<>();
        AdpPushClient.get().getStatus(status);
        // Read at once, so this relies on getStatus answering before it returns. Otherwise the
        // result is null.
        return status.value;
    }

    /**
     * Once the guest registered at start is connected, logs in and waits until the service is
     * connected as that user and has subscribed its topics.
     */
    static void login(String user) throws Exception {
        // Waits until the guest is connected with no pending subscription changes, so the login
        // does not race them.
        Host.await(() -> status() == ConnectionStatus.CONNECTED && !InstallSaveCallback.isSubscriptionDirty(Host.app()));
        PushTestBase.Result<String> login = new PushTestBase.Result<>();
        AdpPushClient.get().login(user, login);
        // The client id prefix "acme/<user>/" shows the service has reconnected as the new user,
        // not just that login returned.
        Host.await(() -> login.done() && status() == ConnectionStatus.CONNECTED
                && PushServiceManager.connection.client.getClientId().startsWith("acme/" + user + "/")
                && !InstallSaveCallback.isSubscriptionDirty(Host.app()));
    }

    /** Collects what the SDK posts on its bus. */
    static final class Inbox {
        /**
         * Lists are filled from the SDK's callbacks while tests poll them.
         */
        final List<PushMessage> messages = new CopyOnWriteArrayList<>();
        final List<EventMessage> events = new CopyOnWriteArrayList<>();
        final List<DeliveryMessage> deliveries = new CopyOnWriteArrayList<>();

        Inbox() {
            // Registers on construction, so an Inbox must exist before the messages it should
            // catch are sent.
            AdpPushClient.get().addListener(this);
        }

        public void onEvent(PushMessage message) {
            messages.add(message);
        }

        public void onEvent(EventMessage event) {
            events.add(event);
        }

        public void onEvent(DeliveryMessage delivery) {
            deliveries.add(delivery);
        }

        boolean has(String body) {
            return messages.stream().anyMatch(m -> m.getBody().equals(body));
        }
    }
}
