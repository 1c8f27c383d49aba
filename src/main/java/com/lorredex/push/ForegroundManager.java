package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground from the Application's activity lifecycle callbacks.
 * The app is in the foreground while at least one of its activities is started. Listeners are told
 * on each background to foreground change and after the last activity stops; an activity that is
 * only being recreated for a configuration change does not count as leaving.
 */
class ForegroundManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Guarded by the synchronized get.
     */
    private static ForegroundManager instance;

    /**
     * Copy-on-write lets listeners be added or cleared while a notification loop runs.
     */
    private final List<AppListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Lifecycle callbacks arrive on the main thread; volatile lets other threads read the state.
     */
    private volatile int startedActivities;
    private volatile String activeActivityClassName;
    private volatile boolean changingConfigurations;

    private ForegroundManager() {
    }

    /**
     * The single instance; the first call registers it on the context's Application.
     */
    static synchronized ForegroundManager get(Context context) {
        if (instance == null) {
            instance = new ForegroundManager();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    void addListener(AppListener listener) {
        listeners.add(listener);
    }

    void removeListeners() {
        listeners.clear();
    }

    boolean isForeground() {
        return startedActivities > 0 || changingConfigurations;
    }

    boolean isBackground() {
        return !isForeground();
    }

    /**
     * Class name of the resumed activity, or null while none is resumed.
     */
    String getActiveActivityClassName() {
        return activeActivityClassName;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Read before the increment. A start that follows a configuration-change stop clears the
        // flag without telling listeners.
        boolean becameForeground = startedActivities == 0 && !changingConfigurations;
        startedActivities++;
        changingConfigurations = false;
        if (becameForeground) {
            Logger.d(Logger.TAG, "became foreground with " + activity.getClass().getName());
            for (AppListener listener : listeners) {
                try {
                    listener.onBecameForeground(activity.getClass());
                } catch (Exception e) {
                    Logger.e(Logger.TAG, "AppListener.onBecameForeground failed", e);
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // On rotation the count reaches 0 with this flag true, so isForeground stays true until
        // the recreated activity starts.
        changingConfigurations = activity.isChangingConfigurations();
        if (startedActivities == 0 && !changingConfigurations) {
            Logger.d(Logger.TAG, "became background");
            for (AppListener listener : listeners) {
                try {
                    listener.onBecameBackground();
                } catch (Exception e) {
                    Logger.e(Logger.TAG, "AppListener.onBecameBackground failed", e);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activeActivityClassName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The next activity resumes after this pause, so the name is null only between the two
        // calls.
        activeActivityClassName = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
