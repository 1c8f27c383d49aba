package com.lorredex.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lorredex.push.ChabokFirebaseMessaging;
import com.lorredex.push.PushService;
import com.lorredex.push.R;
import com.lorredex.push.server.PushServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What Android and the device do for the example app under Robolectric (the device's own settings,
 * there before the app starts, are in {@link DeviceSettings}): the launcher activity in front, the
 * services the SDK starts (and destroys when it stops them), its alarms when due, and the main looper.
 */
public final class Host {
    private static ServiceController<PushService> service;
    /**
     * Grows across starts, giving each startCommand a new start id as the platform does.
     */
    private static int startId;
    public static ActivityController<MainActivity> activity;
    /**
     * Keyed by instance, so each scheduled alarm keeps its own device-clock due time.
     */
    private static final Map<ShadowAlarmManager.ScheduledAlarm, Long> wallClockDue = new IdentityHashMap<>();
    private static ServiceController<ChabokFirebaseMessaging> firebase;

    /** Starts the stand-in push service and brings the example's activity to the front. */
    public static PushServer start() throws Exception {
        // The server starts before the activity, so the app's first registration finds it up.
        PushServer server = PushServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return server;
    }

    /** The app's cloud-messaging service, created once per app as the platform does to hand it a message or token. */
    public static ChabokFirebaseMessaging firebase() {
        // A new test brings a new Application; the service made for the old one is destroyed
        // first.
        if (firebase == null || firebase.get().getApplication() != app()) {
            if (firebase != null) {
                firebase.destroy();
            }
            firebase = Robolectric.buildService(ChabokFirebaseMessaging.class).create();
        }
        return firebase.get();
    }

    /** The action buttons of a notification's expanded custom view, as the tray shows them. */
    public static List<Button> actionButtons(Notification n) {
        List<Button> buttons = new ArrayList<>();
        // Notifications without an expanded custom view have no buttons.
        if (n.bigContentView != null) {
            ViewGroup actions = n.bigContentView.apply(app(), new FrameLayout(app())).findViewById(R.id.actionsLayout);
            for (int i = 0; i < actions.getChildCount(); i++) {
                buttons.add((Button) actions.getChildAt(i));
            }
        }
        return buttons;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Does the host's part for a while. */
    public static void pump(long millis) throws InterruptedException {
        // do-while, so even pump(0) does one step; the 20 ms sleeps let the SDK's other threads
        // move on.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Does the host's part until the condition holds, at most 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each step; after 20 seconds of real time this throws
        // AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            step();
            Thread.sleep(20);
        }
    }

    /** Moves the device's clock on, firing the alarms that fall due. */
    public static void advance(Duration duration) throws InterruptedException {
        step();
        // One step per second of looper time, so services and alarms started within a second are
        // handled before the next. Fractions of a second are dropped: 2.5 s moves 2 s.
        for (long s = 0; s < duration.getSeconds(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            step();
        }
    }

    private static void step() {
        // Posted work runs first, so the services it starts or stops are collected in this step.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            stopService(intent);
        }
        fireDueAlarms();
    }

    private static void startService(Intent intent) {
        // Only PushService is run; other started services are ignored.
        if (!PushService.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        // Created once; later starts only deliver startCommand, as on the platform.
        if (service == null) {
            service = Robolectric.buildService(PushService.class, intent).create();
        }
        // Listed as running each time, as a later test's Android starts with no services listed.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = intent.getComponent();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** A stopped service is destroyed and no longer listed as running; the next start creates it again. */
    private static void stopService(Intent intent) {
        if (service == null || !PushService.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        ServiceController<PushService> stopped = service;
        service = null;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of());
        stopped.destroy();
    }

    /**
     * The SDK sets wall-clock (RTC) alarms from System.currentTimeMillis(), which advance() does not
     * move; such an alarm falls due when its delay has passed on either clock. Its due time on the
     * device clock is fixed when it is first seen.
     */
    private static void fireDueAlarms() {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Forgets the due times of alarms no longer scheduled.
        wallClockDue.keySet().retainAll(alarms);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            long now = SystemClock.elapsedRealtime();
            long due = alarm.getTriggerAtMs();
            if (alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP) {
                // Example: an alarm set at wall time 1,000,000 for 1,060,000 and first seen at
                // elapsed 5,000 falls due at elapsed 65,000.
                due = wallClockDue.computeIfAbsent(alarm, a -> now + a.getTriggerAtMs() - System.currentTimeMillis());
                due = alarm.getTriggerAtMs() <= System.currentTimeMillis() ? now : due;
            }
            if (due > now) {
                continue;
            }
            PendingIntent operation = alarm.operation;
            // Cancelled before it fires, so each scheduled alarm fires once.
            alarmManager.cancel(operation);
            Intent intent = shadowOf(operation).getSavedIntent();
            // Operations that are neither services nor broadcasts are cancelled but not fired.
            if (shadowOf(operation).isServiceIntent()) {
                app().startService(intent);
            } else if (shadowOf(operation).isBroadcastIntent()) {
                app().sendBroadcast(intent);
            }
        }
    }
}
