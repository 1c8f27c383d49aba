/*
 * Singleton client for a push and realtime messaging SDK. It keeps credentials, user and guest
 * ids, topics, badges and launch statistics in shared preferences, builds the server adapter, and
 * registers this device's installation for a user or a guest. Publishing, subscriptions, events,
 * tracking, tags and user attributes are handed to PushServiceManager or to installation requests.
 * setApplicationContext must run first; configureEnvironment then creates the instance through
 * init and starts registration, and get() throws until then. Calls that need an installation id
 * wait in one-shot EventBus subscribers until a CONNECTED, REGISTERED or
 * InstallationSuccessfullySent post arrives.
 */
package com.lorredex.push;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.MRR.NZV.NZV.KEM;
import com.MRR.NZV.NZV.LMH;
import com.MRR.NZV.NZV.NZV.YCE;
import com.MRR.NZV.NZV.UFF;
import com.lorredex.push.config.Environment;
import com.lorredex.push.config.ConnectionClient;
import com.lorredex.push.config.PushConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpPushClient {

    public final static String TAG = AdpPushClient.class.getName();

    /**
     * Sent as the installation's app version by updateRegistration, updateInstallation and
     * getLocalInstallation.
     */
    public final static String SDK_VERSION = "3.4.0";

    /**
     * Intent name to indicate delivery of a message
     */
    public static final String PUSH_DELIVERY_RECEIVED_INTENT = "com.lorredex.push.client.DLVRECEIVE";

    /**
     * Intent name to indicate a received message
     */
    public static final String PUSH_MSG_RECEIVED_INTENT = "com.lorredex.push.client.MSGRECEIVE";

    /**
     * Intent name to indicate the topic where the message is delivered to
     */
    public static final String PUSH_MSG_RECEIVED_TOPIC = "com.lorredex.push.client.MSGRECVD_TOPIC";

    /**
     * Intent name to indicate the body of a received message
     */
    public static final String PUSH_MSG_RECEIVED_MSG = "com.lorredex.push.client.MSGRECVD_MSGBODY";

    /**
     * Manifest meta-data key read by isBadgeEnabled; the value "disable", in any letter case,
     * turns launcher badge counts off.
     */
    public static final String USE_BADGE_COUNT = "com.lorredex.push.client.BadgeCount";

    /**
     * Manifest meta-data key read by isAdvertisingIdEnabled; the value "disable", in any letter
     * case, stops fetchAndSetAdId from reading the advertising id.
     */
    public static final String ADVERTISING_ID_ENABLED = "com.lorredex.push.client.ADVERTISING_ID_ENABLED";

    /**
     * Manifest meta-data key checked first by getDefaultNotificationIconIdFromMetadata; its value
     * wins whenever it is zero or more, otherwise the SDK's own icon key below is used.
     */
    public static final String FB_DEFAULT_NOTIFICATION_ICON = "com.google.firebase.messaging.default_notification_icon";

    public static final String CHABOK_DEFAULT_NOTIFICATION_ICON = "com.lorredex.push.client.default_notification_icon";

    /**
     * Manifest meta-data key checked first by getDefaultNotificationColorFromMetadata; a value of
     * zero or more is resolved as a colour resource, otherwise the SDK's own colour key below is
     * used.
     */
    public static final String FB_DEFAULT_NOTIFICATION_COLOR = "com.google.firebase.messaging.default_notification_color";

    public static final String CHABOK_DEFAULT_NOTIFICATION_COLOR = "com.lorredex.push.client.default_notification_color";

    public static final String SHOW_ONLY_CHABOK_NOTIFICATIONS = "com.lorredex.push.client.SHOW_ONLY_CHABOK_NOTIFICATIONS";

    /**
     * Manifest meta-data key that is no longer honoured: isEnabledRealtime only logs when it is
     * present and never reads its value.
     */
    public static final String DISABLE_REALTIME = "com.lorredex.push.client.DISABLE_REALTIME";

    /**
     * Static override read by shouldBeSticky. While true, foreground and background changes
     * neither arm nor cancel the background alarm. setSticky changes it for every instance.
     */
    private static boolean FORCE_STICKY = false;

    static final public int PUSH_NOTIFICATION_UPDATE = 2;

    /**
     * key for number of app launches, see {@link #getAppLaunchCount}
     */
    public static final String APPLICATION_LAUNCH = "AppLaunched";

    /**
     * key for time of app launch, see {@link #getAppLaunchTime}
     */
    public static final String APPLICATION_LAUNCH_TS = "AppLaunchTs";

    public static final String ACTIVITY_KEY = "MainActivityClassName";

    public static final String PURCHASE_EVENT_NAME = "purchase";

    /**
     * Cap for retryRegistrationBackoff: once the counter passes 10, further calls return without
     * scheduling anything.
     */
    private static final int TOTAL_RETRIES = 10;

    /**
     * Single-thread scheduler shared by doRegister's delayed attempt and retryRegistrationBackoff,
     * so registration attempts run one after another off the caller's thread.
     */
    private final static ScheduledExecutorService worker = Executors
            .newSingleThreadScheduledExecutor();

    /**
     * Filled by init from the static context just before the instance is built.
     */
    public static String packageName;

    /**
     * Handlers consulted by notifyNewMessage, getNotifActivityClass, notificationOpened and
     * prepareNotification. Because this is a HashSet, their iteration order is not defined, so
     * which handler's answer comes last is not defined either.
     */
    private Set<NotificationHandler> handlers = new HashSet<>();

    /**
     * Number of scheduled registration retries. _register resets it to 0 on every fresh
     * registration, which re-opens the retry budget.
     */
    static int installationRetries = 0;

    /**
     * Number of token retries, compared with a cap of 5 in retryGetTokenBackoff.
     */
    private static int tokenRetries = 0;

    boolean restartServiceState = false;

    /**
     * Ids of messages already notified, shared by all instances. validateAndPopulate preloads it
     * from the "notifs" preference and addNotifiedMessage writes it back.
     */
    private static Collection<String> notifs = new BoundedSet<>(200);

    /**
     * Singleton created by init and returned by get().
     */
    private static AdpPushClient pushClientInstance = null;

    /**
     * Static kill switch. Most public operations check it through isDisabledSdk and return early.
     */
    private static boolean disableSdk;

    /**
     * Server adapter that initializeAdapter rebuilds whenever the secure or development flag
     * changes. Installations and repositories are created from it.
     */
    private LMH adapter;

    /**
     * True from construction until the first onBecameForeground. That callback uses it so launch
     * statistics, LAUNCH/INSTALL events and the first registration happen only on the first
     * foreground.
     */
    private boolean isFreshStart = false;

    /**
     * Android application context.
     * Should be set before creating the AdpPushClient instance;
     * the application context is kept when available.
     */
    private static Context context;

    /**
     * _register resets this to false. When it is true, doRegister's delayed task stops without
     * registering.
     */
    boolean registeredOnce = false;

    /**
     * Guard against overlapping registrations. doRegister sets it and refuses to start again while
     * it is true, and _register queues the request until AppState.REGISTERED is posted.
     */
    boolean registering = false;

    /**
     * True when the "chabokInstallation" preference is missing or false. It triggers the INSTALL
     * state on the first foreground and is sent as newInstall.
     */
    boolean isNewInstall = false;

    /**
     * Previous launch timestamp, captured by updateLaunchStats before it stores the current one.
     * It stays 0 until the first foreground and is -1 when no earlier launch exists. Only positive
     * values are sent as lastLaunchTime.
     */
    private long lastLaunchTime;

    /**
     * First-run timestamp. It is written once, when the preference is absent, and sent with every
     * saveInstallation.
     */
    private long installDate;

    boolean isLaunched = false;

    /**
     * Default EventBus. The constructor registers this client, so onEvent(IntentWrapper) and
     * onEvent(NotificationUtil) receive posts of those argument types.
     */
    EventBus eventBus = EventBus.getDefault();

    /**
     * Launcher activity found by setApplicationContext, or the class given to setActivityClass.
     * Notifications open it unless a handler returns another class.
     */
    private static Class activityClass;

    /**
     * Most recently resumed activity, held weakly so the client does not keep it alive. It is used
     * for the Play Services error dialog and for the screen resolution.
     */
    private WeakReference<Activity> currentActivity;

    private ChabokNotificationAction lastNotificationAction;

    private ChabokNotification lastNotificationData;

    OnDeeplinkResponseListener onDeeplinkResponseListener;

    DeferredDataListener deferredDataListener;

    /**
     * Set by configureEnvironment. When present, its realtime and push-notification switches take
     * precedence over stored preferences.
     */
    private PushConfiguration config;

    /**
     * Static. When both the development and secure flags are set, initializeAdapter reads it to
     * pick a host: null selects the dev host, anything else the sandbox host.
     */
    static private Environment chabokEnvironment;

    /**
     * Sent as userHash when non-empty. login(userId, userHash) sets it and guest registration
     * clears it to "".
     */
    String userHash;

    /**
     * Set when a real user id replaces a stored guest id. It is sent as isLoggedIn and cleared
     * again by guest registration.
     */
    boolean _isLoggedInNow = false;

    /**
     * Static so that registerOnActivityLifeCycle registers the callbacks with the Application at
     * most once per process.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    final Object _installationLock = new Object();

    final Object _tokenLock = new Object();

    /**
     * Separate scheduler for token retries, so token backoff does not queue behind registration
     * work on worker.
     */
    private static final ScheduledExecutorService tokenWorker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Static tracker name attached as defaultTracker to saved installations when it is not blank.
     */
    private static String defaultTracker;

    /**
     * Unique ID for the current user
     */
    String userId;

    /**
     * Application Id
     */
    private String appId;

    /**
     * API Key
     */
    private String apiKey;

    /**
     * User attributes sent with the installation
     */
    private HashMap<String, Object> userInfo = new HashMap<>();

    /**
     * Channels which the device is subscribed to.
     * Default topic is `default`
     */
    private String[] channels = {"default"};

    /**
     * Per-topic sound and alert settings, as a JSON object keyed by topic name. It is loaded from
     * the "notificationSettings" preference and rewritten by updateNotificationSettings.
     */
    private JSONObject notificationSettings;

    private ForegroundManager foreground;

    /**
     * Defaults to true and only setSecure changes it. When true, initializeAdapter builds HTTPS
     * URLs on port 443 and stores :4443 as the port.
     */
    private boolean useSecure = true;

    /**
     * initializeAdapter overwrites this from the "useDev" preference (default true) each time it
     * runs. A new value therefore has to be stored before the adapter is rebuilt.
     */
    private boolean useDev = true;

    /**
     * -1 means unset. getNotificationIcon then falls back to manifest meta-data and finally to the
     * application icon.
     */
    private int notificationIcon = -1;

    /**
     * -1 means unset, in which case getNotificationIconSilhouette returns getNotificationIcon().
     */
    private int notificationIconSilhouette = -1;

    /**
     * Source of buffered event data. saveInstallation and updateInstallation attach its ready
     * events as eventData whenever it returns an array.
     */
    private RetryPolicy communicateFallbackMachine = RetryPolicy.getInstance();

    private static final String GUEST_TAG = "CHABOK_GUEST";

    /**
     * Key under which the Datetime type hints built by prepareMetaData travel inside event and
     * track payloads.
     */
    private static final String META_DATA = "__meta";

    /**
     * Callback of the latest _register call. reRegister hands it to the nested _register, so a
     * user switch still reports to the original caller.
     */
    Callback<String> registerCallback;

    public static void setLogLevel(LogLevel level) {
        Logger.setLogLevel(level);
    }

    /**
     * Must run before init or configureEnvironment. It keeps the application context when one
     * exists, otherwise the given context. It then registers the resume tracker when the stored
     * context is an Application and resolves the launcher activity class.
     */
    public static void setApplicationContext(Context ctx) {
        Logger.d(TAG, "setApplicationContext is called with context = " + ctx);
        if(ctx.getApplicationContext() == null){
            context = ctx;
        } else {
            context = ctx.getApplicationContext();
        }

        // Lifecycle tracking needs an Application. With any other context, currentActivity stays
        // unset unless setCurrentActivity is called.
        if (context instanceof Application) {
            registerOnActivityLifeCycle(((Application) context));
        }
        activityClass = getActivityClass(context);
    }

    /**
     * Tracks the resumed activity as {@code currentActivity}
     * @param application not simple {@link Context}
     */
    private static void registerOnActivityLifeCycle(Application application) {
        try {
            // The null check keeps repeated setApplicationContext calls from registering duplicate
            // lifecycle callbacks.
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // get() throws IllegalStateException while no instance exists, so this
                        // relies on init having run before any activity resumes.
                        AdpPushClient.get()
                                .currentActivity = new WeakReference<>(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity,
                                                            Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                };
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        } catch (Exception e) {
            Logger.e(TAG, "can not register activity life cycle listener", e);
        }
    }

    /**
     * Resolves the class of the package's launch activity. getLaunchIntentForPackage returns null
     * when the app has no launcher entry; the resulting exception is caught and logged, and null
     * is returned.
     */
    static Class getActivityClass(Context context) {
        Class clazz = null;
        try {
            PackageManager pm = context.getPackageManager();
            String activityName = pm.getLaunchIntentForPackage(
                    context.getPackageName()).getComponent().getClassName();
            clazz = Class.forName(activityName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "Could not find main activity class. Please before calling Chabok init method call AdpPushClient.setActivityClass(MainActivity.getClass())");
        }
        return clazz;
    }

    /**
     * Only init calls this constructor. validateAndPopulate needs the static context and fills
     * appId and apiKey, which initializeAdapter uses at the end. The foreground listener is
     * attached before any launch handling can run.
     */
    private AdpPushClient(String appId, String apiKey, String username, String password) {
        Logger.i(TAG, "Creating a new AdpPushClient instance");

        try {
            // Loads the AsyncTask class on the constructing thread; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        isFreshStart = true;
        validateAndPopulate(appId, apiKey, username, password);
        eventBus.register(this);

        // The stored flag is inverted: it is set to true when Play Services are missing, and
        // isPlayServicesSupported negates it back.
        if (!checkPlayServices()) {
            InstallSaveCallback.setIsSupportPlayServices(getApplicationContext(), true);
            Logger.w(TAG, "No valid Google Play Services found.");
        } else {
            InstallSaveCallback.setIsSupportPlayServices(getApplicationContext(), false);
        }

        // When sticky mode applies (forced, or no Play Services) and hasProtectedAppSupport
        // matches the manufacturer, PROTECTED_GRANT_NEEDED is posted for listeners.
        if (shouldBeSticky()) {
            if (hasProtectedAppSupport()) {
                eventBus.post(AppState.PROTECTED_GRANT_NEEDED);
            }
        }

        foreground = ForegroundManager.get(getApplicationContext());
        // Drives launch handling and registration from foreground changes. The first foreground
        // after construction counts a launch, posts LAUNCH (and INSTALL on a new install) and
        // starts registration. Every foreground then resets the badge if enabled, asks PushService
        // to START, cancels the background alarm and posts FOREGROUND.
        foreground.addListener(new AppListener() {
            private AdpPushClient client = AdpPushClient.this;
            @Override
            public void onBecameForeground(Class activity) {
                if (client.isFreshStart) {
                    Logger.i(TAG, "Application Launch");

                    client.updateLaunchStats();

                    client.eventBus.post(AppState.LAUNCH);

                    if (client.isNewInstall) {
                        client.eventBus.post(AppState.INSTALL);
                    }

                    // doRegister's delayed task registers only while the app is in foreground, and
                    // this callback runs exactly when it becomes foreground.
                    client.doRegister();

                    client.isFreshStart = false;
                }


                if(client.isAutoResetBadge()) {
                    client.resetBadge();
                }

                // Runs on every foreground, not only the first, so the service is restarted after
                // each return from background.
                PushService.performAction(client.getApplicationContext(), "START");

                // Only non-sticky clients use the background alarm. Cancelling it here drops a
                // pending BackgroundTimeExceeded when the user returns within 170 seconds.
                if (!shouldBeSticky()) {
                    client.resetBackgroundTimer();
                }

                client.eventBus.post(AppState.FOREGROUND);
            }

            @Override
            public void onBecameBackground() {
                if (!shouldBeSticky()) {
                    // Arms the alarm that delivers BackgroundTimeExceeded to PushService 170
                    // seconds after the app leaves the foreground.
                    startBackgroundTimer();
                }

                client.eventBus.post(AppState.BACKGROUND);
            }
        });
        // Built last, once appId and apiKey are known. doRegister rebuilds the adapter again
        // before each registration.
        initializeAdapter();
    }


    /**
     * Initialize the SDK instance
     * @param context application context
     * @param handlerActivity activity class
     * @param appId Application Id
     * @param apiKey API Key
     * @param username registration username
     * @param password registration password
     * @return {@link AdpPushClient} instance
     */
    @Deprecated
    public static AdpPushClient init(Context context, Class handlerActivity, String appId, String apiKey, String username, String password) {
        // Double-checked creation of the singleton. The first call builds the instance from the
        // static context and activity class set earlier; the context and handlerActivity arguments
        // are not read. It then posts INITIALIZED. Later calls return the existing instance and do
        // not use their arguments.
        if (pushClientInstance == null) {
            synchronized (AdpPushClient.class) {
                if (pushClientInstance == null) {
                    packageName = AdpPushClient.context.getPackageName();
                    pushClientInstance = new AdpPushClient(appId, apiKey, username, password);
                    EventBus.getDefault().post(AppState.INITIALIZED);
                }
            }
        }
        return pushClientInstance;
    }

    /**
     * Used by configureEnvironment. It supplies the static context and activity class in place of
     * caller arguments.
     */
    private static AdpPushClient init(String appId, String apiKey, String username, String password) {
        return init(context, activityClass, appId, apiKey, username, password);
    }

    /**
     * Disable the SDK completely
     *
     * @param value true if wanted to disable the SDK
     */
    public static void setDisableSdk(boolean value) {
        // Static switch. It takes effect on the next call that checks isDisabledSdk.
        disableSdk = value;
        if(value) {
            Logger.w(TAG, "Chabok has been disabled.");
        }
    }

    public static boolean isDisabledSdk() {
        // Logs a warning on every check while the SDK is disabled, so frequently called methods
        // log repeatedly.
        if (disableSdk) {
            Logger.w(TAG, "Chabok has been disabled by calling setDisableSdk(boolean) method.");
            return true;
        }
        return false;
    }

    /**
     * Get the {@link AdpPushClient} instance
     * @return AdpPushClient instance
     * @throws IllegalStateException if SDK is not initialized
     */
    public synchronized static AdpPushClient get() {
        if (pushClientInstance == null) {
            throw new IllegalStateException(
                    "AdpPushClient not initialized, " +
                            "Make sure to call AdpPushClient.configureEnvironment(Environment) in onCreate() method of your Application class. Please see http://docs.push.example/setup"
            );
        }
        return pushClientInstance;
    }

    /**
     * Static access for getting application context
     * @return {@code ApplicationContext}
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Check if notification has been shown before
     * @param id message Id
     * @return true, if message has been shown before
     */
    static boolean hasNotified(String id) {
        // Looks the id up in the bounded set shared by all instances, which also holds ids
        // restored from preferences at startup.
        return notifs.contains(id);
    }

    /**
     * Initialize communicate adapter
     */
    private void initializeAdapter() {
        // Chooses the server URL, host and port from useSecure, the stored useDev flag and
        // chabokEnvironment. Later branches override earlier ones: development overrides secure,
        // and development plus secure overrides both. The choice is stored in preferences and
        // adapter is replaced by one bound to that URL and to apiKey.
        String serverUrl = "http://" + PushConstants.serverHost + ":80/api/";
        String serverHost = PushConstants.serverHost;
        String serverPort = ":1880";

        // useDev is read back from preferences rather than trusted from the field, so a value
        // saved by setDevelopment survives process restarts.
        useDev = getSharedPreferences().getBoolean("useDev", true);
        if (useSecure) {
            String tenant = "";
            // Except for the listed reserved app ids, the tenant subdomain is the appId text
            // before "-demo". For example, "shop-demo" and "shop" both put "shop." in front of the
            // host.
            if (!appId.equalsIgnoreCase("DEMO_APP_ID") && !appId.equalsIgnoreCase("PUSH_APP_ID") && !appId.equalsIgnoreCase("DEMO_APP_ID")) {
                String[] tenants = appId.split("-demo");
                tenant = tenants[0] + ".";
            }

            serverUrl = "https://" + tenant + PushConstants.serverHost + ":443/api/";
            serverHost = tenant + PushConstants.serverHost;
            serverPort = ":4443";
        }

        // Plain development mode uses HTTP on port 80 to the sandbox host, with :1880 stored as
        // the port.
        if (useDev) {
            serverUrl = "http://sandbox.push.example:80/api/";
            serverHost = "sandbox.push.example";
            serverPort = ":1880";
        }

        // Secure development mode uses HTTPS with :4443. The dev host is chosen when no
        // environment was set and the sandbox host otherwise.
        if (useDev && useSecure) {
            if (chabokEnvironment == null) {
                serverUrl = "https://dev.push.example:443/api/";
                serverHost = "dev.push.example";
            } else {
                serverUrl = "https://sandbox.push.example:443/api/";
                serverHost = "sandbox.push.example";
            }
            serverPort = ":4443";
        }

        // Stores the chosen endpoint under "host", "port" and "useSecure". apply() writes these
        // asynchronously.
        getSharedPreferences()
                .edit()
                .putString("host", serverHost)
                .putString("port", serverPort)
                .putBoolean("useSecure", useSecure)
                .apply();

        // The previous adapter is replaced, not reconfigured.
        adapter = new LMH(getApplicationContext(), serverUrl);
        adapter.setAccessToken(apiKey);
    }

    /**
     * Validate and store the provided credentials
     * @param username registration username
     * @param password registration password
     * @param appId application id
     * @param apiKey api key
     */
    private void validateAndPopulate(String appId, String apiKey, String username, String password) {
        // Preconditions are checked in order, each failing with IllegalArgumentException: context,
        // username, password, appId. Username and password are stored as soon as each passes, so a
        // missing password still leaves the username saved.
        if (context == null) {
            throw new IllegalArgumentException("No Context passed, Please call AdpPushClient.setApplicationContext(getApplicationContext()) method before Chabok init method.");
        }
        if (username == null) {
            throw new IllegalArgumentException("Please provide your username");
        }
        InstallSaveCallback.setUsername(getApplicationContext(), username);
        if (password == null) {
            throw new IllegalArgumentException("Please provide your password");
        }
        InstallSaveCallback.setPassword(getApplicationContext(), password);
        String tempAppId = appId;
        if (appId == null) {
            throw new IllegalArgumentException("Pleas provide your application ID");
        }
        // An appId such as "abc/123" keeps only the part before the first slash ("abc"). Exactly
        // two parts also logs that the second part is no longer used.
        String[] appIds = appId.split("/");
        if (appIds.length > 1) {
            tempAppId = appIds[0];
            if (appIds.length == 2) {
                Logger.i(Logger.TAG, "SenderId is removed from Chabok SDK v3.0.0. Remove it from appId.");
            }
        }

        this.apiKey = apiKey;
        this.appId = tempAppId;
        InstallSaveCallback.setAppId(getApplicationContext(), this.appId);

        // Passes the current channels (initially only "default") to InstallSaveCallback.getTopics;
        // the returned set replaces channels.
        HashSet<String> initChannels = new HashSet<String>(Arrays.asList(this.channels));
        Set<String> savedSubscriptions = InstallSaveCallback.getTopics(getApplicationContext(), initChannels);
        this.channels = savedSubscriptions.toArray(new String[savedSubscriptions.size()]);

        // Stored settings that are not valid JSON are logged and leave notificationSettings null.
        String sets = getSharedPreferences().getString("notificationSettings", null);
        if (sets != null) {
            //load from sharepref
            try {
                notificationSettings = new JSONObject(sets);
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        // Restores the ids of already notified messages so duplicates are still recognised after a
        // restart.
        Set<String> cache = getSharedPreferences().getStringSet("notifs", null);
        if (cache != null) {
            notifs.addAll(cache);
        }

        // A missing "chabokInstallation" preference counts as a new install.
        isNewInstall = !getSharedPreferences().getBoolean("chabokInstallation", false);
        installDate = getSharedPreferences().getLong("installDate", -1);

        // -1 marks an absent install date. The current time is written only once, on the first run
        // without it.
        if (installDate == -1) {
            long ts = System.currentTimeMillis();
            getSharedPreferences().edit().putLong("installDate", ts).apply();
            installDate = ts;
        }
    }

    /**
     * Cancel the alarm set by {@link #startBackgroundTimer()}
     */
    private void resetBackgroundTimer() {
        // Cancellation matches because getBackgroundIntent rebuilds an equal PendingIntent: the
        // same service class, action and request code 0.
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Cancel running alarm
        alarmManager.cancel(getBackgroundIntent());
    }

    /**
     * Start an {@link AlarmManager} alarm that fires after 170 seconds
     */
    private void startBackgroundTimer() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent intent = getBackgroundIntent();

        // Before API 19 set() fires at the exact time. From API 19 set() may be batched, so
        // setExact is used for the 170 * 1000 ms deadline on the elapsed-realtime clock, which
        // also wakes the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 170 * 1000, intent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 170 * 1000, intent);
        }
    }

    /**
     * @return pending intent that starts {@link PushService} when the background time is exceeded
     */
    private PendingIntent getBackgroundIntent() {
        // The same PendingIntent is used for arming and for cancelling the background alarm.
        // Class, action and request code must stay identical in both uses, otherwise cancel would
        // not match the armed alarm.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(getApplicationContext(), PushService.class);
        serviceIntent.setAction("BackgroundTimeExceeded");
        return PendingIntent
                .getService(getApplicationContext(), 0, serviceIntent, 0);
    }

    /**
     * Handles a GCM message received while the application is not in foreground
     * @param gcmMessage received message
     */
    public void onEvent(final IntentWrapper gcmMessage) {
        // EventBus entry point for push intents. In foreground the message is only logged and
        // dropped. In background, the cache is checked for its messageId and a
        // MessageReceivedEvent is posted carrying the intent, true, and whether the id was already
        // cached.
        Logger.w(TAG, "New GCM message (foreground:" + isForeground() + "): " + gcmMessage.getIntent().getExtras());
        if (isForeground()) {
            Logger.w(TAG, "How is this happening...!? we are in foreground, so ignore GCM message");
        } else {
            final AdpPushClient that = this;
            // isReceivedMessage answers synchronously, so the event is posted before this method
            // returns.
            isReceivedMessage(gcmMessage.getIntent().getExtras().getString("messageId"), new Callback() {
                private AdpPushClient client = that;
                private AdpPushClient owner = AdpPushClient.this;
                private IntentWrapper message = gcmMessage;

                @Override
                public void onSuccess(Object value) {
                    boolean isReceived = (Boolean) value;
                    owner.eventBus.post(new MessageReceivedEvent(client, message.getIntent(), true, isReceived));
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
        }
    }

    /**
     * A '/' in the user or channel is reported through onFailure. A disabled SDK or disabled
     * realtime returns silently without calling the callback. The message's user and channel must
     * be non-null for the contains checks.
     */
    public void publish(PushMessage msg, Callback callback) {
        if (isDisabledSdk()) return;

        if (!isEnabledRealtime()) {
            return;
        }

        if (msg.getUser().contains("/") || msg.getChannel().contains("/")) {
            if (callback != null) callback.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        PushServiceManager.getInstance(getApplicationContext()).publish(msg, callback);
    }

    /**
     * Publish a message to a specified channel
     * @param channel PubSub channel name to send the message
     * @param msg message body
     * @param callback success | failure callback
     */
    public void publish(String channel, String msg, Callback callback) {
        // Builds a PushMessage with a random UUID id, the current time, the body and the channel,
        // then hands it to PushServiceManager. The same silent returns apply as in the PushMessage
        // overload.
        if (isDisabledSdk()) return;

        if (!isEnabledRealtime()) {
            return;
        }

        if (channel.contains("/")) {
            if (callback != null) callback.onFailure(new Throwable("Channel should not contain slashes"));
            return;
        }
        PushMessage msgObj = new PushMessage();
        msgObj.setId(UUID.randomUUID().toString());
        msgObj.setCreatedAt(System.currentTimeMillis());
        msgObj.setBody(msg);
        msgObj.setChannel(channel);
        PushServiceManager.getInstance(getApplicationContext()).publish(msgObj, callback);
    }

    /**
     * Publish a message to a specified channel
     * @param user user ID of the user that the message should be forwarded to
     * @param channel PubSub channel name to send the message
     * @param msg message body
     * @param callback success | failure callback
     */
    public void publish(String user, String channel, String msg, Callback callback) {
        // Same as the channel-only overload, but also sets the target user; both user and channel
        // are checked for slashes.
        if (isDisabledSdk()) return;

        if (!isEnabledRealtime()) {
            return;
        }

        if (channel.contains("/") || user.contains("/")) {
            if (callback != null) callback.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        PushMessage msgObj = new PushMessage();
        msgObj.setId(UUID.randomUUID().toString());
        msgObj.setCreatedAt(System.currentTimeMillis());
        msgObj.setBody(msg);
        msgObj.setChannel(channel);
        msgObj.setUser(user);
        PushServiceManager.getInstance(getApplicationContext()).publish(msgObj, callback);
    }

    /**
     * Publish an event for the given message
     * @param user event subject
     * @param messageId notification message ID
     */
    void publishMessageEvent(String user, String messageId) {
        // Emits a live, non-cached event whose payload holds only a ts timestamp. The user
        // argument is passed as emit's event name and messageId as its subject.
        if (isDisabledSdk()) return;

        try {
            JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            final boolean live = true;
            final boolean stateful = false;
            emit(EventType.event, user, messageId, data, live, stateful);
        } catch (Exception e) {
            Logger.e(TAG, "Couldnt publish message event " + messageId, e);
        }
    }

    /**
     * Defaults to a live (online), non-cached event.
     */
    public void publishEvent(String name, JSONObject data) {
        publishEvent(name, data, true, false);
    }

    public void publishEvent(String name, JSONObject data, boolean online) {
        publishEvent(name, data, online, false);
    }

    /**
     * Builds the payload, then either emits it now or defers it. For "geo", and for
     * "matchUserFeedback" under the two partner app ids, the caller's data object itself receives
     * id and createdAt and is sent flat. Every other event is wrapped as {id, createdAt, data}.
     */
    public void publishEvent(String name, JSONObject data, boolean online, boolean isCached) {
        if (isDisabledSdk()) return;

        if (name == null || name.isEmpty()) {
            Logger.e(TAG, "eventName parameter is null. Please, provide an eventName");
            return;
        }
        if (data == null) {
            Logger.e(TAG, "data parameter is null. Please, provide a data");
            return;
        }
        JSONObject finalData = new JSONObject();

        try {
            boolean isMatchFeedback = name.contentEquals("matchUserFeedback") && (get().getAppId().contentEquals("PARTNER_DEV_APP_ID") || get().getAppId().contentEquals("PARTNER_DEMO_APP_ID"));
            if (name.contentEquals("geo") || isMatchFeedback) {
                data.put("id", UUID.randomUUID().toString());
                data.put("createdAt", System.currentTimeMillis());
                finalData = data;
            } else {
                finalData.put("id", UUID.randomUUID().toString());
                finalData.put("createdAt", System.currentTimeMillis());
                finalData.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without an installation id, an anonymous EventBus subscriber holds the event, emits it
        // on the first CONNECTED status and then unregisters itself. The installation id is read
        // again at that time.
        if (getInstallationId() == null) {

            final JSONObject  finalEventData  = finalData;
            eventBus.register(new Object() {
                private String eventName = name;
                private JSONObject eventData = finalEventData;
                private boolean isLive = online;
                private boolean isStateful = isCached;
                private AdpPushClient client = AdpPushClient.this;

                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        client.emit(EventType.event, eventName, client.getInstallationId(), eventData, isLive, isStateful);
                        client.eventBus.unregister(this);
                    }
                }
            });

        } else {
            Logger.d(TAG, "publishEvent: sending data, event: " + name);
            emit(EventType.event, name, getInstallationId(), finalData, online, isCached);
        }
    }

    public void publishEvent(String name, Bundle data) {
        publishEvent(name, data, true, false);
    }

    public void publishEvent(String name, Bundle data, boolean online) {
        publishEvent(name, data, online, false);
    }

    /**
     * Same flow as the JSONObject overload. Bundle values are converted by bundleToJson, and
     * Datetime keys are described under __meta whenever prepareMetaData finds any.
     */
    public void publishEvent(String name, Bundle data, boolean online, boolean isCached) {
        if (isDisabledSdk()) return;

        if (name == null || name.isEmpty()) {
            Logger.e(TAG, "eventName parameter is null. Please, provide an eventName");
            return;
        }
        if (data == null) {
            Logger.e(TAG, "data parameter is null. Please, provide a data");
            return;
        }
        // The Bundle form of prepareMetaData only records types; the Datetime values themselves
        // are left to bundleToJson.
        JSONObject meta = prepareMetaData(data);
        JSONObject json = InstallSaveCallback.bundleToJson(data);
        JSONObject finalData = new JSONObject();

        try {
            boolean isMatchFeedback = name.contentEquals("matchUserFeedback") && (get().getAppId().contentEquals("PARTNER_DEV_APP_ID") || get().getAppId().contentEquals("PARTNER_DEMO_APP_ID"));
            if (name.contentEquals("geo") || isMatchFeedback) {
                json.put("id", UUID.randomUUID().toString());
                json.put("createdAt", System.currentTimeMillis());
                if (meta != null) {
                    json.put(META_DATA, meta);
                }
                finalData = json;
            } else {
                finalData.put("id", UUID.randomUUID().toString());
                finalData.put("createdAt", System.currentTimeMillis());
                finalData.put("data", json);
                if (meta != null) {
                    finalData.put(META_DATA, meta);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getInstallationId() == null) {

            final JSONObject  finalEventData  = finalData;
            eventBus.register(new Object() {
                private String eventName = name;
                private JSONObject eventData = finalEventData;
                private boolean isLive = online;
                private boolean isStateful = isCached;
                private AdpPushClient client = AdpPushClient.this;

                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        client.emit(EventType.event, eventName, client.getInstallationId(), eventData, isLive, isStateful);
                        client.eventBus.unregister(this);
                    }
                }
            });

        } else {
            Logger.d(TAG, "publishEvent: sending data, event: " + name);
            emit(EventType.event, name, getInstallationId(), finalData, online, isCached);
        }
    }

    /**
     * Sends nothing directly. It posts an ApiResponse with PublishInBackground on EventBus,
     * wrapping {type: 3, data: {eventName, id, createdAt, ...}}. For "geo" the caller's object is
     * changed and used as data; otherwise the object is nested under data.
     */
    @Deprecated
    public void publishBackground(String name, JSONObject data) {
        if (isDisabledSdk()) return;

        if (name == null || name.isEmpty()) {
            Logger.e(TAG, "eventName parameter is null. Please, provide an eventName");
            return;
        }
        if (data == null) {
            Logger.e(TAG, "data parameter is null. Please, provide a data");
            return;
        }
        JSONObject jsonToSend = new JSONObject();
        JSONObject dataToSend = new JSONObject();

        try {
            if (name.equals("geo")) {
                dataToSend = data;
            } else {
                dataToSend.put("data", data);
            }
            dataToSend.put("eventName", name);
            dataToSend.put("id", UUID.randomUUID().toString());
            dataToSend.put("createdAt", System.currentTimeMillis());
            jsonToSend.put("type", 3);
            jsonToSend.put("data", dataToSend);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        ApiResponse response = new ApiResponse(jsonToSend, PushStatus.PublishInBackground);
        eventBus.post(response);
    }

    /**
     * Serialises the payload, or uses an empty string when msg is null. The result goes to
     * PushServiceManager.publishReliably with the given live and cached flags.
     */
    private void emit(EventType type, String eventName, String user, JSONObject msg, boolean online, boolean isCached) {
        String data = "";
        if (msg != null) {
            data = msg.toString();
            Logger.d(TAG, "emit: data: " + data + " , subject: " + user);
        }
        PushServiceManager.getInstance(getApplicationContext()).publishReliably(type, eventName, user, data, online, isCached);
    }

    /**
     * Synchronous: onSuccess is called immediately with whether PushServiceManager has the message
     * id cached, and onFailure is not called here. The returned manager instance is not used.
     */
    private void isReceivedMessage(String msgId, Callback callback) {
        PushServiceManager.getInstance(getApplicationContext());
        boolean hasCached = PushServiceManager.isCached(msgId);
        callback.onSuccess(hasCached);
    }

    /**
     * Reports DISCONNECTED without asking the manager when PushService is not running. Either way
     * the callback runs synchronously.
     */
    public void getStatus(Callback<ConnectionStatus> callback) {
        if (!PushService.isRunning(getApplicationContext())) {
            callback.onSuccess(ConnectionStatus.DISCONNECTED);
        } else {
            callback.onSuccess(PushServiceManager.getInstance(getApplicationContext()).getStatus());
        }
    }

    /**
     * checkPlayServices reads this preference before showing the Play Services error dialog; when
     * unset, the dialog is allowed.
     */
    public void setEnableAlertForNotSupportingGcm(boolean showGcmDialogForNotSupportingGcm) {
        getSharedPreferences().edit().putBoolean("CHK_SHOW_DIALOG_FOR_NOT_SUPPORT_GCM", showGcmDialogForNotSupportingGcm).apply();
    }

    private boolean isEnabledAlertForNotSupportingGcm() {
        return getSharedPreferences().getBoolean("CHK_SHOW_DIALOG_FOR_NOT_SUPPORT_GCM", true);
    }

    /**
     * Defaults to a non-live subscription, which is also persisted and reported to the server.
     */
    public void subscribe(String channel, Callback status) {
        subscribe(channel, false, status);
    }

    /**
     * Non-live subscriptions are persisted: the channel is stored in old naming, the installation
     * is updated, and non-private channels are also subscribed as Firebase topics. Live
     * subscriptions skip all of that. In both cases a notification channel is created or updated
     * and the realtime subscribe is sent.
     */
    public void subscribe(String channel, boolean online, Callback status) {
        if (isDisabledSdk()) return;

        if(!isEnabledRealtime()) {
            return;
        }

        if (!online) {
            Set<String> channelsSet = new HashSet<>(Arrays.asList(channels));
            channelsSet.add(convertChannelName2OldConvention(channel));
            InstallSaveCallback.setTopics(getApplicationContext(), channelsSet);
            channels = channelsSet.toArray(new String[channelsSet.size()]);

            updateInstallation(new HashMap<String, Object>());

            // Equivalent to !channel.startsWith("private/"): "news" and "public/news" go to
            // Firebase, "private/x" does not.
            if (channel.startsWith("public/") || !channel.startsWith("private/")) {
                ChabokFirebaseMessaging.subscribe(channel);
            }
        }

        String channelName = ChabokFirebaseMessaging.getChannelDisplayName(channel);
        createOrUpdateNotificationChannel(channel, channelName);

        PushServiceManager.getInstance(getApplicationContext()).subscribe(channel, online, status);
    }

    /**
     * Maps a channel to the stored naming: "private/x" becomes "x", "public/x" is unchanged, and a
     * bare "x" becomes "public/x". convertChannelName2newConvention does the reverse for
     * getSubscriptions.
     */
    private String convertChannelName2OldConvention(String channel) {
        if (channel.startsWith("private/")) {
            return channel.substring(channel.indexOf("/") + 1);
        } else if (channel.startsWith("public/")) {
            return channel;
        } else {
            return "public/" + channel;
        }
    }

    /**
     * Has no online flag, so it always removes the stored topic and updates the installation. It
     * also unsubscribes non-private channels from Firebase, deletes the Android notification
     * channel when one exists, and sends the realtime unsubscribe.
     */
    public void unsubscribe(String channel, Callback status) {
        if (isDisabledSdk()) return;

        if(!isEnabledRealtime()) {
            return;
        }

        Set<String> channelsSet = new HashSet<>(Arrays.asList(channels));
        channelsSet.remove(convertChannelName2OldConvention(channel));
        InstallSaveCallback.setTopics(getApplicationContext(), channelsSet);
        channels = channelsSet.toArray(new String[channelsSet.size()]);

        updateInstallation(new HashMap<String, Object>());

        if (channel.startsWith("public/") || !channel.startsWith("private/")) {
            ChabokFirebaseMessaging.unsubscribe(channel);
        }

        if (hasNotificationChannel(channel)) {
            deleteNotificationChannel(channel);
        }

        PushServiceManager.getInstance(getApplicationContext()).unsubscribe(channel, status);
    }


    /**
     * Replaces the topic's entry with {sound, alert}, persists the whole JSON object, and sends
     * the converted map as notificationSettings in an installation update.
     */
    public void updateNotificationSettings(String topicName, String sound, boolean alert) {
        if (notificationSettings == null) {
            notificationSettings = new JSONObject();
        }
        JSONObject topicSettings = new JSONObject();
        notificationSettings.remove(topicName);
        try {
            topicSettings.put("sound", sound);
            topicSettings.put("alert", alert);
            notificationSettings.put(topicName, topicSettings);
            // save settings to sharedPref
            getSharedPreferences().edit().putString("notificationSettings", notificationSettings.toString()).apply();

            Map<String, Object> data = new HashMap<String, Object>();
            HashMap<String, HashMap> settings = getNotificationSettings();
            if (settings != null) {
                data.put("notificationSettings", settings);
            }
            updateInstallation(data);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Register Event Listener (Event Bus)
     * @param object any object
     * @return this instance of {@link AdpPushClient}
     */
    public AdpPushClient addListener(Object object) {
        // EventBus throws when an object is registered twice, so registration is skipped for an
        // object that is already registered.
        if (!eventBus.isRegistered(object)) {
            eventBus.register(object);
        }
        return this;
    }

    /**
     * Post the given object to all listeners
     * @param message custom message
     * @return this instance of {@link AdpPushClient}
     */
    public AdpPushClient notify(Object message) {
        if (eventBus != null) {
            eventBus.post(message);
        }
        return this;
    }

    /**
     * Unregister Event Listener (Event Bus)
     * @param object registered listener
     * @return this instance of {@link AdpPushClient}
     */
    public AdpPushClient removeListener(Object object) {
        if (eventBus.isRegistered(object)) {
            eventBus.unregister(object);
        }
        return this;
    }

    /**
     * Register Push Event Listener
     * @param listener listener
     * @return this instance of {@link AdpPushClient}
     */
    public AdpPushClient setPushListener(Object listener) {
        return addListener(listener);
    }

    /**
     * Unregister Push Event Listener
     * @param listener registered listener
     * @return this instance of {@link AdpPushClient}
     */
    public AdpPushClient removePushListener(Object listener) {
        return removeListener(listener);
    }

    private AdpPushClient register(String userId) {
        return register(userId, new String[0], null);
    }

    private AdpPushClient register(String userId, Callback<String> callback) {
        return register(userId, new String[0], callback);
    }

    /**
     * Validation for a real user id: null, blank and the text "null" fail first, then isValid.
     * When a guest id is stored and differs from the new id, the guest id is cleared and
     * _isLoggedInNow is set, so the next installation reports isLoggedIn.
     */
    private AdpPushClient register(String userId, String[] topic, Callback<String> callback) {
        if (isDisabledSdk()) return pushClientInstance;

        if (userId == null || userId.trim().equals("") || userId.trim().equals("null")) {
            Logger.e(TAG, "Please provide a user ID to register with Acme server: " + userId);
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("Please provide a user ID to register with Acme server: " + userId));
            }
            return pushClientInstance;
        } else if (!isValid(userId)) {
            Logger.e(TAG, "User ID is not valid: " + userId);
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("User ID is not valid: " + userId));
            }
            return pushClientInstance;
        } else {
            String guestUI = getGuestUserId();
            if (guestUI != null && !userId.contentEquals(guestUI)) {
                _isLoggedInNow = true;
                setGuestUserId(null);
            }
            return _register(userId, topic, callback);
        }
    }

    /**
     * Register current installation again as the last state of guest user
     * @return {@link AdpPushClient} instance
     */
    private AdpPushClient registerAsGuest() {
        return _registerAsGuest(null, null);
    }

    /**
     * Register current installation again as the last state of guest user
     * @return {@link AdpPushClient} instance
     */
    private AdpPushClient registerAsGuest(Callback<String> callback) {
        return _registerAsGuest(null, callback);
    }

    private AdpPushClient registerAsGuest(String guestId) {
        return _registerAsGuest(guestId, null);
    }

    private AdpPushClient registerAsGuest(String guestId, Callback<String> callback) {
        return _registerAsGuest(guestId, callback);
    }

    /**
     * Picks the guest id. A given guestId that differs from the stored one replaces it. With none
     * stored and none given, a 32-character UUID without dashes is generated and stored. Clearing
     * _isLoggedInNow and userHash keeps data from a logged-in user out of the guest installation.
     */
    private AdpPushClient _registerAsGuest(String guestId, Callback<String> callback) {
        if (isDisabledSdk()) return pushClientInstance;

        String userId = getGuestUserId();
        // Reads as (guestId != null && userId == null) || (guestId != null &&
        // !guestId.contentEquals(userId)). The first half catches a null userId, so contentEquals
        // never receives null.
        if (guestId != null && userId == null || guestId != null && !guestId.contentEquals(userId)) {
            userId = guestId;
            setGuestUserId(userId);
        }
        if (userId == null) {
            userId = java.util.UUID.randomUUID().toString().replace("-", "");
            setGuestUserId(userId);
        }

        this._isLoggedInNow = false;
        this.userHash = "";

        return _register(userId, new String[0], callback);
    }

    private AdpPushClient reRegister(String userId) {
        return reRegister(userId, new String[0]);
    }

    /**
     * Switches to another user. The outgoing userId is stored as reregisteredFrom and local user
     * state is cleared with unregister(true), which keeps the server installation and the stored
     * installation id. The new id is then registered with the callback saved by the calling
     * _register.
     */
    private AdpPushClient reRegister(String userId, String[] topic) {
        if (isDisabledSdk()) return pushClientInstance;

        InstallSaveCallback.setReregisteredFrom(getApplicationContext(), this.userId);
        unregister(true);
        _register(userId, topic, registerCallback);

        return this;
    }

    /**
     * Core registration. Guest ids reach this method without register's checks, so validation
     * repeats here. While another registration runs, the request is queued. Otherwise a different
     * stored user goes through reRegister, and anything else stores the user, merges topics and
     * starts doRegister.
     */
    private AdpPushClient _register(String newUserId, String[] topic, Callback<String> callback) {
        if (isDisabledSdk()) return pushClientInstance;

        if (newUserId == null || newUserId.trim().equals("") || newUserId.trim().equals("null")) {
            Logger.e(TAG, "Please provide a user ID to register with Acme server: " + newUserId);
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("Please provide a user ID to register with Acme server: " + newUserId));
            }
            return pushClientInstance;
        } else if (!isValid(newUserId)) {
            Logger.e(TAG, "User ID is not valid: " + newUserId);
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("User ID is not valid: " + newUserId));
            }
            return pushClientInstance;
        }
        // A one-shot subscriber waits for AppState.REGISTERED and then repeats the same call.
        // Several queued requests each register their own subscriber and all run once REGISTERED
        // arrives.
        if (registering) {
            Logger.w(TAG, "Already in registering...");
            final AdpPushClient that = this;
            final Callback pendingCallback = callback;
            eventBus.register(new Object() {
                private AdpPushClient client = that;
                private String userId = newUserId;
                private String[] channels = topic;
                private Callback callback = pendingCallback;

                public void onEvent(AppState appState) {
                    if (appState == AppState.REGISTERED) {
                        client.eventBus.unregister(this);
                        client._register(userId, channels, callback);
                    }
                }
            });
            return this;
        }
        registerCallback = callback;
        // Deletes the notification channel whose id equals the installation id, if such a channel
        // exists.
        if (hasNotificationChannel(getInstallationId())) {
            deleteNotificationChannel(getInstallationId());
        }
        String currentId = getUserId();
        // equalsIgnoreCase(null) is false, so the very first registration also records
        // CHK_REGISTER_TS. Ids that differ only in letter case count as the same user.
        if (!newUserId.equalsIgnoreCase(currentId)) {
            // Update register timestamp
            setRegisterTs(System.currentTimeMillis());
        }


        // A different stored user goes through reRegister, which clears local state and then calls
        // _register again.
        if (currentId != null && !newUserId.equalsIgnoreCase(currentId)) {
            return reRegister(newUserId, topic);
        } else {
            registeredOnce = false;

            userId = newUserId;
            InstallSaveCallback.setUserId(context, userId);
            Set<String> initChannels = new HashSet<>(Arrays.asList(this.channels));
            boolean channelAdded = false;


            // Topics are converted to the stored naming before comparison, and any topic not yet
            // stored marks subscriptions dirty. Example: stored {"default"} with topic ["news"]
            // gives "public/news", which is new, so makeSubsDirty runs.
            List<String> newChannels = new ArrayList<>();
            for (String currentChannel : topic) {
                String channel = convertChannelName2OldConvention(currentChannel);
                newChannels.add(channel);
                if (!initChannels.contains(channel)) {
                    channelAdded = true;
                }
            }
            initChannels.addAll(newChannels);

            if (channelAdded) {
                makeSubsDirty();
            }
            InstallSaveCallback.setTopics(getApplicationContext(), initChannels);
            channels = initChannels.toArray(new String[initChannels.size()]);

            // Each fresh registration restarts the retry budget used by retryRegistrationBackoff.
            installationRetries = 0;

            if (!checkPlayServices()) {
                InstallSaveCallback.setIsSupportPlayServices(getApplicationContext(), true);
                Logger.w(TAG, "No valid Google Play Services found.");
            } else {
                InstallSaveCallback.setIsSupportPlayServices(getApplicationContext(), false);
            }

            // Starts reading the install referrer; its callback stores the data that
            // saveInstallation sends later.
            getApplicationInstallReferrer();
            doRegister();

            return this;
        }
    }

    /**
     * Accepts 1 to 64 characters with no whitespace, '#', '+', '/', '*' or backslash. For example,
     * "user_42" passes, while "user 42", "a/b" and any 65-character id fail.
     */
    private boolean isValid(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else if (target.length() > 0 && target.length() <= 64) {
            String REGEX = ".*(\\s|#|\\+|/|\\*|\\\\).*";
            if (!target.toString().matches(REGEX)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void doRegister() {
        doRegister(false);
    }

    /**
     * Marks registering, posts REGISTERING, rebuilds the adapter and schedules the attempt 250 ms
     * later on worker. It does nothing without a userId or while another attempt is running.
     */
    private void doRegister(final boolean restartService) {
        if (isDisabledSdk()) return;

        if (userId == null) {
            Logger.e(TAG, "userId not initialized yet");
            return;
        }
        if (registering) {
            Logger.d(TAG, "Register already in progress for " + userId);
            return;
        }
        registering = true;

        Logger.d(TAG, "-- Post Event REGISTERING");
        eventBus.post(AppState.REGISTERING);

        initializeAdapter();

        worker.schedule(new Runnable() {
            private AdpPushClient client = AdpPushClient.this;
            private boolean restart = restartService;

            @Override
            public void run() {
                // Both early exits reset registering; otherwise every later doRegister would find
                // it set and never start.
                if (client.registeredOnce) {
                    Logger.w(TAG, "Already Registered Once!");
                    registering = false;
                    return;
                }
                if (!client.foreground.isForeground()) {
                    Logger.w(TAG, "Don't register in non-foreground mode!");
                    registering = false;
                    return;
                }
                Logger.i(TAG, "Registering to Chabok, foreground:" + isForeground());
                client.updateRegistration(restart);
            }
        }, 250, TimeUnit.MILLISECONDS);
    }

    public boolean isConnected() {
        if (isDisabledSdk()) return false;

        // Reflects only the adapter's connection and answers false while the SDK is disabled.
        if (adapter != null && adapter.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unbind all listeners
     */
    @Deprecated
    public void dismiss() {
        if (isDisabledSdk()) return;

        Logger.i(TAG, "Dismiss AdpPushClient");
        // Unregisters this client from EventBus and drops all foreground listeners, including the
        // one that drives launch and registration handling.
        eventBus.unregister(this);
        getForegroundManager().removeListeners();

        deferredDataListener = null;
        onDeeplinkResponseListener = null;
    }

    private void cleanData() {
        // Clears every key in the SDK's shared preferences file.
        getSharedPreferences().edit().clear().apply();
    }

    void makeSubsDirty() {
        // Stores the subscriptionDirty flag that unregister removes again.
        getSharedPreferences().edit().putBoolean("subscriptionDirty", true).apply();
    }

    /**
     * SUCCESS and SERVICE_VERSION_UPDATE_REQUIRED both count as available. Otherwise the Play
     * Services error dialog is shown on the tracked activity when the error is user-resolvable, an
     * activity is tracked and the dialog preference allows it. When the Play Services library
     * itself is absent, NoClassDefFoundError is caught and the result is also false.
     */
    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

            int resultCode = apiAvailability
                    .isGooglePlayServicesAvailable(getApplicationContext());

            if (resultCode == ConnectionResult.SUCCESS ||
                    resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                return true;
            } else {
                if (apiAvailability.isUserResolvableError(resultCode)
                        && currentActivity != null && currentActivity.get() != null) {
                    try {
                        if (isEnabledAlertForNotSupportingGcm() && !AdpPushClient.isDisabledSdk()) {
                            apiAvailability.getErrorDialog(currentActivity.get(), resultCode,
                                    9000).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.i(TAG, "This device is not supported, but google api is available");
                return false;
            }
        } catch (NoClassDefFoundError ignore) {
            Logger.i(TAG, "This device is not supported and google api is not available");
        }

        return false;
    }

    /**
     * Runs on worker. It builds an installation snapshot (app id, SDK version, user id, channels),
     * keeps restartService in restartServiceState and continues in registerInBackground.
     */
    private AdpPushClient updateRegistration(boolean restartService) {
        if (isDisabledSdk()) return pushClientInstance;

        com.MRR.NZV.NZV.NZV_2 installation = new com.MRR.NZV.NZV.NZV_2(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);

        restartServiceState = restartService;

        registerInBackground(installation);
        return this;
    }

    /**
     * Runs only when the manifest does not disable the advertising id and Play Services are
     * available. Any failure is logged and leaves the id unset on the installation.
     */
    private void fetchAndSetAdId(com.MRR.NZV.NZV.NZV_2 installation) {
        if (isAdvertisingIdEnabled() && checkPlayServices()) {
            Logger.d(Logger.TAG, "\n\n ==================================== \n" +
                    "\nStart getting AdvertisingId at " + System.currentTimeMillis() +
                    "\n\n ==================================== \n\n");
            String adId = null;
            try {
                adId = this.getPlayAdId(context);
                if (adId != null) {
                    installation.setAdId(adId);
                }

                Boolean isAdTrackEnabled = this.isPlayTrackingEnabled(context);
                installation.setAdIdEnabled(isAdTrackEnabled);
            } catch (Exception ex) {
                Logger.e(TAG, "Exception happen for get advertisingId doInBackground: -----> ", ex);
                ex.printStackTrace();
            }
            Logger.d(Logger.TAG, "\n\n ==================================== \n" +
                    "\nGet AdvertisingId = " + installation.getAdId() + " at " + System.currentTimeMillis() +
                    "\n\n ==================================== \n\n");
        }
    }

    /**
     * With push notifications disabled by configuration, a "disabled" token is posted instead of
     * asking Firebase. Both paths end in onEvent(NotificationUtil), because this client is
     * registered on the bus.
     */
    private synchronized void registerInBackground(final com.MRR.NZV.NZV.NZV_2 installation) {
        Logger.d(TAG, String.format(Locale.getDefault(), "registerInBackground called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
        fetchAndSetAdId(installation);

        if (!isEnabledPushNotification()) {
            NotificationUtil token = new NotificationUtil("disabled");
            token.setCallerId(AdpPushClient.class.getCanonicalName());
            EventBus.getDefault().post(token);
        } else {
            Logger.d(TAG, "registerInBackground...");
            getToken(true);
        }
    }

    /**
     * Requests the Firebase instance id and posts a NotificationUtil for each outcome. Success
     * posts the token. Failure posts "---" with code 201 and the error text, a null result "---"
     * with code 200, and cancellation "---" with code 202. forceUpdate is the inverse of
     * saveInstallation, so retries, which pass false, mark their tokens as forced.
     */
    private synchronized void getToken(boolean saveInstallation) {
        Logger.d(TAG, String.format(Locale.getDefault(), "getToken called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        private boolean installationRequired = saveInstallation;

                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                String err = "";
                                if (task.getException() != null) {
                                    err = task.getException().getMessage();
                                }
                                NotificationUtil token = new NotificationUtil("---", err, 201);
                                token.setCallerId(AdpPushClient.class.getCanonicalName());
                                token.setForceUpdate(!installationRequired);
                                EventBus.getDefault().post(token);
                                Logger.e(TAG, "ERROR DeviceToken ", task.getException());
                            } else if(task.getResult() == null) {
                                NotificationUtil token = new NotificationUtil("---", "Token is null for unknown reason.", 200);
                                token.setCallerId(AdpPushClient.class.getCanonicalName());
                                token.setForceUpdate(!installationRequired);
                                EventBus.getDefault().post(token);
                            } else {
                                // Get new Instance ID token
                                String tempToken = task.getResult().getToken();
                                NotificationUtil token = new NotificationUtil(tempToken);
                                token.setCallerId(AdpPushClient.class.getCanonicalName());
                                token.setForceUpdate(!installationRequired);
                                EventBus.getDefault().post(token);
                                Logger.d(TAG, "DeviceToken task is successful ~> " + tempToken);
                            }
                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                private boolean installationRequired = saveInstallation;

                @Override
                public void onCanceled() {
                    NotificationUtil token = new NotificationUtil("---", "CANCELED", 202);
                    token.setCallerId(AdpPushClient.class.getCanonicalName());
                    token.setForceUpdate(!installationRequired);
                    EventBus.getDefault().post(token);

                    Logger.w(TAG, "Canceled get DeviceToken ");
                }
            });
        }

    /**
     * Each posted token, whether from getToken or the disabled path, is paired with a fresh local
     * installation snapshot and handed to DeviceTokenTask on the shared thread pool.
     */
    public void onEvent(NotificationUtil token) {
        Logger.d(TAG, String.format(Locale.getDefault(), "DeviceToken onEvent called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
        com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();
        Logger.d(TAG, "on event DeviceToken " + token.getToken() + " ?== " + installation.getDeviceToken());

        new DeviceTokenTask(this, token, installation)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, null, null);
    }

    /**
     * Gathers the full installation payload: launch statistics, referrer data, device and OS
     * facts, identifiers, signatures, notification state and user data. Optional fields are added
     * only when present. The payload is then saved through SaveInstallationTask on the thread
     * pool.
     */
    final void saveInstallation(com.MRR.NZV.NZV.NZV_2 installation, boolean restartService) {
        HashMap<String, Object> data = new HashMap<>();

        data.put("launchCount", getAppLaunchCount());
        data.put("launchTime", getAppLaunchTime());
        data.put("realtime", isEnabledRealtime());
        if (getLastAppLaunchTime() > 0) {
            data.put("lastLaunchTime", getLastAppLaunchTime());
        }

        String referrer;

        // The assignment inside the condition runs only when all three referrer preferences exist.
        // The referrer and its two timestamps are sent only when it decrypts to non-null.
        if (hasInstallReferrerData() && (referrer = getInstallReferrer()) != null) {
            data.put("referrer", referrer);
            data.put("refClickTs", getInstallReferrerClickTs());
            data.put("refBeginTs", getInstallReferrerInstallBeginTs());
        }

        if (getRawInstallReferrer() != null) {
            data.put("rawReferrer", getRawInstallReferrer());
            data.put("rawRefClickTs", getRawInstallReferrerClickTs());
        }

        if (defaultTracker != null && !defaultTracker.trim().isEmpty()){
            data.put("defaultTracker", defaultTracker);
        }

        JSONArray eventArray;
        if((eventArray = communicateFallbackMachine.getReadyToSendEventData()) != null)
            data.put("eventData", eventArray);

        data.put("deviceId", getDeviceId());
        String uniqueId = getUniqueID();
        if (uniqueId != null && !uniqueId.trim().isEmpty()) {
            data.put("uniqueId", uniqueId);
        }

        // A NameNotFoundException leaves appSessionId out entirely, while a null signature sends
        // "INVALID".
        try {
            String appSig = DeviceSignatureCallback.getAppSignature(context);
            if (appSig != null)
                data.put("appSessionId", appSig);
            else
                data.put("appSessionId", "INVALID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String tokenId = DeviceSignatureCallback.base64CreateFingerprint(context);
        data.put("appTokenId", tokenId);

        data.put("mobileOperator", DeviceSignatureCallback.getMobileOperator(context));

        // gpsVersionFound is -1 when Play Services are unusable; otherwise it is the installed
        // version code of the Play Services package. gpsVersionRequired is the library's
        // compile-time constant.
        Boolean gpsAvailable = checkPlayServices();

        if(!gpsAvailable){
            data.put("gpsVersionFound", -1);
        } else {
            try {
                if(context != null && context.getPackageManager() != null) {
                    PackageInfo packageinfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                    int gpsVersion = packageinfo.versionCode;
                    data.put("gpsVersionFound", gpsVersion);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int gpsVersionRequired = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        data.put("gpsVersionRequired", gpsVersionRequired);


        data.put("connection", ConnectivityUtil.getNetworkClass(getApplicationContext()));

        data.put("osVersion", Build.VERSION.RELEASE);
        data.put("deviceManufacturer", Build.MANUFACTURER);
        data.put("deviceModel", Build.MODEL);
        data.put("osBuild", Build.ID);
        data.put("locale", Locale.getDefault());
        data.put("clientVersion", getClientVersion());
        data.put("launched", isLaunched);
        data.put("newInstall", isNewInstall);
        if (_isLoggedInNow) {
            data.put("isLoggedIn", _isLoggedInNow);
        }
        if (userHash != null && !userHash.isEmpty()) {
            data.put("userHash", userHash);
        }
        if (userInfo != null && !userInfo.isEmpty()) {
            data.put("userInfo", userInfo);
        }

        HashMap<String, HashMap> settings = getNotificationSettings();
        if (settings != null) {
            data.put("notificationSettings", settings);
        }

        data.put("installSource", getInstallSource());
        data.put("installDate", installDate);

        String screenResolution = getDeviceScreenResolution();
        if (screenResolution != null) {
            data.put("screenResolution", screenResolution);
        }

        String reregisteredFrom = getReregisteredFrom();
        if (reregisteredFrom != null) {
            data.put("reregisteredFrom", reregisteredFrom);
        }

        if(context!=null&&context.getPackageName()!=null)
            data.put("appBundleId", context.getPackageName());

        // Fills tokenStatus only when the installation has none: ALLOWED or DENIED, depending on
        // whether notifications are enabled for the app.
        if (installation.getTokenStatus() == null) {
            try {
                boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                if (enabled)
                    installation.setTokenStatus("ALLOWED");
                else
                    installation.setTokenStatus("DENIED");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        data.put("isProduction", true);

        new SaveInstallationTask(this, installation, data, this, restartService)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, null, null);
    }

    final YCE beforeSend() {
        return new ConnectivityUtil(this);
    }

    /**
     * Makes up to three rounds. Each round tries the Play Services info first and then
     * InstallSaveCallback.getAdvertisingId, stopping at the first non-null id. Null comes back
     * only when all six lookups fail.
     */
    private String getPlayAdId(Context context) {
        String playServiceAdid = null;
        for (int i = 0; i < 3; i++) {
            try {
                AdvertisingInfo playAdvertisingInfo = InstallSaveCallback.getGooglePlayServicesInfo(context);
                playServiceAdid = playAdvertisingInfo.getGpsAdid();
                if (playServiceAdid != null) break;
            } catch (Exception e) {
                // ignored
            }
            playServiceAdid = InstallSaveCallback.getAdvertisingId(context);
            if (playServiceAdid != null) {
                break;
            }
        }
        return playServiceAdid;
    }

    /**
     * Same three-round pattern for the tracking flag; if every lookup gives null, the result is
     * false.
     */
    private boolean isPlayTrackingEnabled(Context context) {
        Boolean isPlayTrackingEnabled = null;
        for (int i = 0; i < 3; i++) {
            try {
                AdvertisingInfo playAdvertisingInfo = InstallSaveCallback.getGooglePlayServicesInfo(context);
                isPlayTrackingEnabled = playAdvertisingInfo.isTrackingEnabled();
                if (isPlayTrackingEnabled != null) break;
            } catch (Exception e) {
                // ignored
            }
            isPlayTrackingEnabled = InstallSaveCallback.isAdTrackingEnabled(context);
            if (isPlayTrackingEnabled != null) {
                break;
            }
        }
        if (isPlayTrackingEnabled == null) return false;
        else return isPlayTrackingEnabled;
    }

    /**
     * Returns the installer package name. "notSet" is returned when the installer is unknown, when
     * the context, package name or package manager is missing, or on any exception.
     */
    private String getInstallSource() {
        try {
            if (context != null && context.getPackageManager() != null) {
                PackageManager packageManager = context.getPackageManager();
                String installResourceSource;
                if (context.getPackageName() != null) {
                    installResourceSource = packageManager.getInstallerPackageName(context.getPackageName());
                    if (installResourceSource != null)
                        return installResourceSource;
                    else
                        return "notSet";
                } else {
                    return "notSet";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "notSet";
    }

    /**
     * Needs a tracked activity and returns null otherwise. It starts from DisplayMetrics, then
     * tries getRawWidth/getRawHeight on API 14–16 and getRealSize on API 17+. If reflection fails
     * the metrics values stay. The result has the form "1080x1920".
     */
    @Nullable
    private String getDeviceScreenResolution() {
        if ((currentActivity != null) && (currentActivity.get() != null)) {
            Activity activity = currentActivity.get();
            Display display = activity.getWindowManager().getDefaultDisplay();

            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int widthPixels = outMetrics.widthPixels;
            int heightPixels = outMetrics.heightPixels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception ignored) {
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class)
                            .invoke(display, realSize);
                    widthPixels = realSize.x;
                    heightPixels = realSize.y;
                } catch (Exception ignored) {
                }
            }

            return widthPixels + "x" + heightPixels;
        } else {
            return null;
        }
    }

    /**
     * Converts the JSON settings into maps of topic to {alert, sound} strings; optString turns the
     * stored boolean alert into "true" or "false". Returns null when no settings were ever set,
     * and callers then leave the field out.
     */
    HashMap<String, HashMap> getNotificationSettings() {

        if (notificationSettings != null) {
            HashMap<String, HashMap> settings = new HashMap<>();

            for (Iterator<String> iter = notificationSettings.keys(); iter.hasNext(); ) {
                String topicName = iter.next();
                JSONObject topicSettings = notificationSettings.optJSONObject(topicName);
                HashMap<String, String> topicMap = new HashMap<>();
                topicMap.put("alert", topicSettings.optString("alert", null));
                topicMap.put("sound", topicSettings.optString("sound", null));
                settings.put(topicName, topicMap);
            }
            return settings;
        }
        return null;
    }

    /**
     * Schedules doRegister after max(2^n, 32) seconds, where n is the counter after incrementing.
     * Retries 1–5 wait 32 s, retry 6 waits 64 s and retry 10 waits 1024 s. The eleventh call
     * returns without scheduling until _register resets the counter.
     */
    final void retryRegistrationBackoff() {

        if (++installationRetries > TOTAL_RETRIES) {
            return;
        }

        Runnable r = new Runnable() {
            private AdpPushClient client = AdpPushClient.this;

            @Override
            public void run() {
                Logger.d(TAG, "retryRegistration started");
                Logger.d(TAG, String.format(Locale.getDefault(), "retryRegistration called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
                client.doRegister();
            }
        };

        long nextTry = (long) Math.max(Math.pow(2, installationRetries), 32);
        Logger.d(TAG, String.format(Locale.getDefault(), "retryRegistration with `%d` seconds Backoff", nextTry));
        worker.schedule(r, nextTry, TimeUnit.SECONDS);
    }


    /**
     * Retries getToken(false) after max(2^n, 10) seconds: n = 1–3 wait 10 s, n = 4 waits 16 s and
     * n = 5 waits 32 s. The sixth and later calls do nothing.
     */
    final void retryGetTokenBackoff() {

        if (++tokenRetries > 5) {
            return;
        }

        Runnable r = new Runnable() {
            private AdpPushClient client = AdpPushClient.this;

            @Override
            public void run() {
                Logger.d(TAG, "retryGetToken started");
                Logger.d(TAG, String.format(Locale.getDefault(), "retryGetToken called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
                client.getToken(false);
            }
        };

        long nextTry = (long) Math.max(Math.pow(2, tokenRetries), 10);
        Logger.d(TAG, String.format(Locale.getDefault(), "retryGetToken with `%d` seconds Backoff", nextTry));
        tokenWorker.schedule(r, nextTry, TimeUnit.SECONDS);
    }


    @Deprecated
    private String getDeviceId() {
        return android.os.Build.SERIAL;
    }

    /**
     * ANDROID_ID from secure settings, sent as uniqueId when not blank.
     */
    final String getUniqueID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A client version stored through setClientVersion (encrypted) takes precedence. Without one,
     * the installed package's versionName is used, or null when the package lookup fails.
     */
    public String getClientVersion() {
        String clientVersion = PbeCrypto.decrypt(context, getSharedPreferences().getString("clientVersion", null));
        if (clientVersion == null) {
            try {
                //try to get user's client version
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                clientVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        getSharedPreferences().edit().putString("clientVersion", PbeCrypto.encrypt(context, clientVersion)).apply();
    }

    public void incBadge() {
        // Counts only messages that arrive while the app is not in foreground, adding one to the
        // stored count.
        if (get().isForeground()) {
            return;
        }

        int badgeNum = getSharedPreferences().getInt("androidBadge", 0);
        badgeNum++;
        setBadge(badgeNum);
    }

    /**
     * A manifest value of "disable" turns badges off. Otherwise ShortcutBadger decides whether the
     * launcher supports counts. A missing context or a failed lookup answers true.
     */
    boolean isBadgeEnabled() {
        try {
            if (context == null) return true;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                String value = bundle.getString(AdpPushClient.USE_BADGE_COUNT);
                if (value != null) {
                    if (value.toLowerCase().equals("disable")) {
                        return false;
                    }
                }
            }
            return ShortcutBadger.isBadgeCounterSupported(context);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "isBadgeEnabled: NameNotFoundException -->", e);
            return true;
        } catch (NullPointerException e) {
            Logger.e(TAG, "isBadgeEnabled: NullPointerException -->", e);
            return true;
        }
    }

    /**
     * Precedence: configuration first, then the stored inverse flag from setEnableRealtime, then
     * true. The legacy manifest key is only logged, and lookup failures also answer true.
     */
    boolean isEnabledRealtime() {
        try {

            if (config != null) {
                if (!config.realtime()) {
                    Logger.i(TAG, String.format(Locale.getDefault(), "Chabok realtime is disabled. To enable set realtime in Chabok.%s.json file to true.", config.environment()));
                    return false;
                }
                return true;
            }

            // The stored key holds a disable flag, so false there means realtime is on.
            if (getSharedPreferences().contains("CHK_DISABLE_REALTIME")) {
                boolean value = getSharedPreferences().getBoolean("CHK_DISABLE_REALTIME", true);
                if (!value) {
                    return true;
                }
                return false;
            } else {
                if (context == null) return true;
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null && bundle.containsKey(AdpPushClient.DISABLE_REALTIME)) {
                    Logger.i(Logger.TAG, "com.lorredex.push.client.DISABLE_REALTIME meta-data does not support anymore.");
                    if (config != null) {
                        Logger.i(Logger.TAG, String.format(Locale.getDefault(), "For config realtime change it from Chabok.%s.json file.", config.environment()));
                    }
                }

            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "isEnabledRealtime: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Logger.e(TAG, "isEnabledRealtime: NullPointerException -->", e);
        }
        return true;
    }

    boolean isEnabledPushNotification() {
        // Only a configuration that turns push off disables it; with no configuration, push stays
        // enabled.
        if (config != null && !config.pushNotification()) {
            Logger.w(TAG, "Chabok push notification has been disabled in configuration.");
            return false;
        }

        return true;
    }

    /**
     * This method sets whether the SDK should be realtime or not
     *
     * @param enable true if wanted to enable the realtime
     */
    @Deprecated
    public void setEnableRealtime(boolean enable) {
        // Stores the inverse as CHK_DISABLE_REALTIME. A loaded configuration still overrides this
        // value in isEnabledRealtime.
        getSharedPreferences().edit().putBoolean("CHK_DISABLE_REALTIME", !enable).apply();
    }

    @Deprecated
    public boolean isChabokPushNotification(Bundle bundle) {
        // A notification counts as the SDK's own only when the bundle contains the "fromChabok"
        // key; the value is not read.
        if (bundle != null) {
            if (bundle.containsKey("fromChabok")) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public boolean isChabokPushNotification(Map<String, String> params) {
        if (params != null) {
            if (params.containsKey("fromChabok")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers false only when the manifest value is "disable" in any letter case. A missing
     * context, missing meta-data or a failed lookup leaves the advertising id enabled.
     */
    boolean isAdvertisingIdEnabled() {
        try {
            if (context == null) return true;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                String value = bundle.getString(AdpPushClient.ADVERTISING_ID_ENABLED);
                if (value != null) {
                    if (value.toLowerCase().equals("disable")) {
                        return false;
                    }
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "isAdvertisingIdEnabled: NameNotFoundException -->", e);
            return true;
        } catch (NullPointerException e) {
            Logger.e(TAG, "isAdvertisingIdEnabled: NullPointerException -->", e);
            return true;
        }
    }

    /**
     * Returns the first key's resource id when it is zero or more, otherwise the second key's
     * value when that key exists, otherwise -1. Bundle.getInt returns 0 for a key holding a value
     * of another type, and 0 passes the >= 0 test.
     */
    int getDefaultNotificationIconIdFromMetadata() {
        try {
            if (context == null) return -1;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                int iconId = -1;
                // Prefer the firebase icon id, then the SDK's own icon id
                if (bundle.containsKey(AdpPushClient.FB_DEFAULT_NOTIFICATION_ICON)) {
                    iconId = bundle.getInt(AdpPushClient.FB_DEFAULT_NOTIFICATION_ICON);

                    if (iconId >= 0) return iconId;
                }

                if(bundle.containsKey(AdpPushClient.CHABOK_DEFAULT_NOTIFICATION_ICON)) {
                    iconId = bundle.getInt(AdpPushClient.CHABOK_DEFAULT_NOTIFICATION_ICON);
                }
                return iconId;
            }
            return -1;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "getDefaultNotificationIconFromMetadata: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Logger.e(TAG, "getDefaultNotificationIconFromMetadata: NullPointerException -->", e);
        }
        return -1;
    }

    /**
     * Meta-data values are colour resource ids and are resolved to colour ints with getColor. If
     * neither key exists, color stays -1, getColor(-1) throws for the missing resource, and the
     * generic catch returns -1.
     */
    int getDefaultNotificationColorFromMetadata() {
        try {
            if (context == null) return -1;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                // Prefer the firebase color, then the SDK's own color
                int color = -1;
                if (bundle.containsKey(AdpPushClient.FB_DEFAULT_NOTIFICATION_COLOR)) {
                    color = bundle.getInt(AdpPushClient.FB_DEFAULT_NOTIFICATION_COLOR);

                    if (color >= 0) return context.getResources().getColor(color);
                }

                if (bundle.containsKey(AdpPushClient.CHABOK_DEFAULT_NOTIFICATION_COLOR)) {
                    color = bundle.getInt(AdpPushClient.CHABOK_DEFAULT_NOTIFICATION_COLOR);
                }
                return context.getResources().getColor(color);
            }

            return -1;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "getDefaultNotificationColorFromMetadata: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Logger.e(TAG, "getDefaultNotificationColorFromMetadata: NullPointerException -->", e);
        } catch (Exception e) {
            Logger.e(TAG, "getDefaultNotificationColorFromMetadata: Exception -->", e);
        }

        return -1;
    }

    /**
     * Reads the previous launch timestamp into lastLaunchTime before overwriting it. It then
     * increments the launch count (4 stored becomes 5) and stores the current time as the launch
     * time.
     */
    private void updateLaunchStats() {
        lastLaunchTime = getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, -1);
        int appLaunchCount = getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
        getSharedPreferences().edit().putInt(APPLICATION_LAUNCH, ++appLaunchCount).apply();
        getSharedPreferences().edit().putLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis()).apply();
        isLaunched = true;
    }

    public int getAppLaunchCount() {
        return getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
    }

    public long getAppLaunchTime() {
        // Before the first counted launch this returns the current time, since nothing is stored
        // yet.
        return getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis());
    }

    public long getLastAppLaunchTime() {
        return lastLaunchTime;
    }

    public String getReregisteredFrom() {
        return InstallSaveCallback.getReregisteredFrom(getApplicationContext());
    }

    public int getBadge() {
        return getSharedPreferences().getInt("androidBadge", 0);
    }

    /**
     * Stores the count, posts a BadgeUpdate on EventBus and, when badges are enabled, applies the
     * count to the launcher icon. A refused launcher update is only logged.
     */
    AdpPushClient setBadge(int badge) {
        getSharedPreferences().edit().putInt("androidBadge", badge).apply();
        eventBus.post(new BadgeUpdate(badge));
        if (isBadgeEnabled()) {
            if (!ShortcutBadger.applyCount(getApplicationContext(), badge)) {
                Logger.i(TAG, "Could not apply the badge " + badge);
            }
        }

        return this;
    }

    /**
     * This method, reset the badge
     * @return {@link AdpPushClient} instance
     */
    public AdpPushClient resetBadge() {
        // Also cancels every notification this app has posted and zeroes androidUnseenBadge before
        // clearing the badge count.
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("androidUnseenBadge", 0);
        editor.apply();
        return setBadge(0);
    }

    /**
     * Clears local user state. With isUpdate false, the server installation is deleted and the
     * stored device token and installation id are removed too. In every case the user id, topics
     * and caches are removed, channels go back to {"default"} and PushService is told to
     * DISCONNECT.
     */
    private void unregister(boolean isUpdate) {
        if (!isUpdate) {
            deleteInstallation(new Callback<com.MRR.NZV.NZV.NZV_2>() {
                @Override
                public void onSuccess(com.MRR.NZV.NZV.NZV_2 device) {
                    Logger.w(TAG, "Deleted " + device.getId() + ": " + device);
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.e(TAG, "Delete Error " + t);
                }
            });
        }
        InstallSaveCallback.removeUserId(context);
        try {
            String guestUserId = getGuestUserId();
            // The guest id is removed only when the current user is the guest or either id is
            // unknown, so switching from one logged-in user to another keeps a stored guest id.
            if (guestUserId == null || userId == null || userId.equalsIgnoreCase(guestUserId)) {
                getSharedPreferences().edit().remove("CHK_GUI").apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isUpdate) {
            getSharedPreferences().edit().remove("deviceToken").apply();
            getSharedPreferences().edit().remove("installationId").apply();
        }
        InstallSaveCallback.removeTopicsFromStorage(getApplicationContext());
        getSharedPreferences().edit().remove("subscriptionDirty").apply();
        getSharedPreferences().edit().remove("offlineCache").apply();
        getSharedPreferences().edit().remove("pendingInAppMsgs").apply();
        getSharedPreferences().edit().remove("dataCache").apply();
        channels = new String[]{"default"};
        PushService.performAction(getApplicationContext(), "DISCONNECT");
    }

    /**
     * The preference holds an encrypted JSON array whose first element is the id; an array
     * decrypting to ["abc"] gives "abc". Text that does not parse is logged and gives null.
     */
    public String getInstallationId() {
        String installationId = PbeCrypto.decrypt(context, getSharedPreferences().getString("installationId", null));
        if (installationId != null) {
            try {
                JSONArray array = new JSONArray(installationId);
                return (String) array.get(0);
            } catch (JSONException e) {
                String message = "Cannot parse installation id '" + installationId + "'";
                Logger.e(TAG, message, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the installation model from local state. When the model has no id there is nothing to
     * delete and the callback is not called. Otherwise destroy reports through
     * DeviceSignatureCallback.
     */
    private void deleteInstallation(Callback callback) {
        UFF repository;
        com.MRR.NZV.NZV.NZV_2 installation = new com.MRR.NZV.NZV.NZV_2(getApplicationContext(), adapter);
        repository = adapter.createRepository("installation");
        KEM model;
        model = repository.createModel(AdvertisingInfo.getProperties(installation, false, false));
        model.putAll(installation.getRequireParams());
        if (model.getId() == null) {
            Logger.w(TAG, "------ Warning : Device was unregistered before!! -------");
            return;
         }
        model.destroy(new DeviceSignatureCallback(this, callback, installation));
    }

    private void updateInstallation(Map<String, Object> data) {
        // Sends the update with a callback that ignores both outcomes.
        updateInstallation(data, new Callback<com.MRR.NZV.NZV.NZV_2>() {
            @Override
            public void onSuccess(com.MRR.NZV.NZV.NZV_2 value) {

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Posts UpdatingInstallation, then adds launch, realtime, identifier, signature, operator,
     * buffered-event and user-info fields to the caller's map, which is modified in place, and
     * sends the result.
     */
    private void updateInstallation(final Map<String, Object> data, Callback<com.MRR.NZV.NZV.NZV_2> callback) {
        eventBus.post(PushStatus.UpdatingInstallation);
        com.MRR.NZV.NZV.NZV_2 installation = new com.MRR.NZV.NZV.NZV_2(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);

        data.put("launched", isLaunched);
        data.put("newInstall", isNewInstall);
        data.put("launchTime", getAppLaunchTime());
        data.put("realtime", isEnabledRealtime());
        if (getLastAppLaunchTime() > 0) {
            data.put("lastLaunchTime", getLastAppLaunchTime());
        }


        String uniqueId = getUniqueID();
        if(uniqueId != null && !uniqueId.isEmpty()){
            data.put("uniqueId", uniqueId);
        }

        try {
            String appSig = DeviceSignatureCallback.getAppSignature(context);
            if (appSig != null)
                data.put("appSessionId", appSig);
            else
                data.put("appSessionId", "INVALID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String tokenId = DeviceSignatureCallback.base64CreateFingerprint(context);
        data.put("appTokenId", tokenId);

        data.put("mobileOperator", DeviceSignatureCallback.getMobileOperator(context));

        JSONArray eventArray;
        if((eventArray = communicateFallbackMachine.getReadyToSendEventData()) != null)
        data.put("eventData", eventArray);

        if (userInfo != null && !userInfo.isEmpty()) {
            data.put("userInfo", userInfo);
        }

        updateInstallation(installation, data, callback);
    }

    /**
     * Snapshot of the current app id, SDK version, user id and channels. Tokens, tags, attributes
     * and deep links all go through this snapshot.
     */
    private com.MRR.NZV.NZV.NZV_2 getLocalInstallation() {
        com.MRR.NZV.NZV.NZV_2 installation = new com.MRR.NZV.NZV.NZV_2(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);

        return installation;
    }

    /**
     * Start save installation task
     */
    private void updateInstallation(com.MRR.NZV.NZV.NZV_2 installation, Map<String, ?> data, Callback<com.MRR.NZV.NZV.NZV_2> callback) {
        // Model fields are layered: installation properties first, required parameters next, then
        // the caller's data. A later putAll overwrites any earlier key of the same name.
        UFF repository = adapter.createRepository("installation");
        KEM model;
        model = repository.createModel(AdvertisingInfo.getProperties(installation, false, false));
        model.putAll(installation.getRequireParams());
        model.putAll(data);

        new UpdateInstallationTask(this, model, callback, installation)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, null, null);
    }


    /**
     * Invokes the verification repository's requestCode method with the mobile number as userId,
     * the app id and the delivery media. Results go straight to the caller's callback when one is
     * given.
     */
    public void requestVerificationCode(String mobile, String media, Callback callback) {
        if (isDisabledSdk()) return;

        UFF repository = adapter.createRepository("verification");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", mobile);
        params.put("appId", this.appId);
        params.put("media", media);

        repository.invokeStaticMethod("requestCode", params, new com.MRR.NZV.MRR.NZV.NZV_2() {
            private Callback callback1;

            {
                this.callback1 = callback;
            }

            @Override
            public void onSuccess(String value) {
                if (this.callback1 != null) {
                    this.callback1.onSuccess(value);
                }

            }

            @Override
            public void onError(Throwable t) {
                if (this.callback1 != null) {
                    this.callback1.onFailure(t);
                }

            }
        });
    }

    /**
     * Asks the verification repository for a code through its requestCode call and forwards the
     * returned model, or the error, to the callback.
     */
    private void requestCode(String mobile, final Callback callback) {
        if (isDisabledSdk()) return;

        UFF repository = adapter.createRepository("verification");
        repository.requestCode(mobile, new com.MRR.NZV.NZV.NZV.HUI<KEM>() {
            private Callback callback1;

            {
                this.callback1 = callback;
            }

            @Override
            public void onSuccess(KEM object) {
                if (this.callback1 != null) {
                    this.callback1.onSuccess(object);
                }
            }

            @Override
            public void onError(Throwable t) {
                if (this.callback1 != null) {
                    this.callback1.onFailure(t);
                }
            }
        });
    }

    public void requestVerificationCode(String mobile, Callback callback) {
        requestCode(mobile, callback);
    }

    /**
     * Invokes verifyCode with the mobile number as userId and the code; the callback receives the
     * raw string response or the error.
     */
    public void verifyUserCode(String mobile, String verificationCode, Callback callback) {
        if (isDisabledSdk()) return;

        UFF repository = adapter.createRepository("verification");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", mobile);
        params.put("code", verificationCode);

        repository.invokeStaticMethod("verifyCode", params, new com.MRR.NZV.MRR.NZV.NZV_2() {
            private Callback callback1;

            {
                this.callback1 = callback;
            }

            @Override
            public void onSuccess(String value) {
                if (this.callback1 != null) {
                    this.callback1.onSuccess(value);
                }

            }

            @Override
            public void onError(Throwable t) {
                if (this.callback1 != null) {
                    this.callback1.onFailure(t);
                }

            }
        });
    }

    boolean isFreshStart() {
        return isFreshStart;
    }

    /**
     * @return {@code true} if you application is in foreground, otherwise {@code false}
     */
    public boolean isForeground() {
        return getForegroundManager().isForeground();
    }

    /**
     * @return {@code true} if the main activity is the active one in foreground, otherwise {@code false}
     */
    public boolean isFocused() {
        // Compares the launcher activity, if the app has one, with the activity now in front.
        Class launcherClass = getActivityClass(getApplicationContext());
        // False when in background or when no launcher activity can be resolved.
        if (isForeground() && launcherClass != null && (launcherClass.getName().equals(getForegroundManager().getActiveActivityClassName()))) {
            return true;
        }
        return false;
    }

    public boolean isBackground() {
        return getForegroundManager().isBackground();
    }

    /**
     * Add {@link AppListener} for tracking your application status
     * @param listener {@link AppListener}
     * @return {@link AdpPushClient} instance
     */
    public AdpPushClient addAppListener(AppListener listener) {
        getForegroundManager().addListener(listener);
        return this;
    }

    private ForegroundManager getForegroundManager() {
        return foreground;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    final Context getApplicationContext() {
        return context;
    }

    /**
     * Get user id
     * @return user id
     */
    public String getUserId() {
        return InstallSaveCallback.getUserId(getApplicationContext());
    }

    public void setAutoResetBadge(boolean autoResetBadge) {
        getSharedPreferences().edit().putBoolean("CHK_AUTO_RESET_BADGE", autoResetBadge).apply();
    }

    public boolean isAutoResetBadge() {
        return getSharedPreferences().getBoolean("CHK_AUTO_RESET_BADGE", true);
    }

    /**
     * Check if given app instance is registered
     * @return true if an installation id is stored, otherwise false
     */
    public boolean isRegistered() {
        // Tests only that the raw preference exists, not that it parses, so getInstallationId can
        // still return null.
        if (getSharedPreferences().getString("installationId", null) != null) {
            return true;
        }
        return false;
    }

    /**
     * Get application ID
     * @return app ID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * An explicitly set icon wins. Otherwise the manifest icon is used when it is zero or more,
     * then the application's own icon. If the package lookup fails the result is -1.
     */
    public int getNotificationIcon() {
        if (notificationIcon == -1) {
            try {
                int iconId = getDefaultNotificationIconIdFromMetadata();
                if (iconId >= 0) return iconId;
                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                ApplicationInfo applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(info.packageName, 0);
                return applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }
        return notificationIcon;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getNotificationIconSilhouette() {
        if (notificationIconSilhouette == -1) {
            return getNotificationIcon();
        }
        return notificationIconSilhouette;
    }

    public void setNotificationIconSilhouette(int notificationIconSilhouette) {
        this.notificationIconSilhouette = notificationIconSilhouette;
    }

    /**
     * Time of the last registration under a new user id, or 0 if none was recorded.
     */
    final long getRegisterTs() {
        return getSharedPreferences().getLong("CHK_REGISTER_TS", 0);
    }

    private void setRegisterTs(long ts) {
        getSharedPreferences().edit().putLong("CHK_REGISTER_TS", ts).apply();
    }

    final boolean isGuestUser() {
        if (getGuestUserId() != null) {
            return true;
        }
        return false;
    }


    /**
     * Check whether the user is logged in
     * @return true if user is logged in and false if user is a guest
     */
    public boolean isLoggedIn() {
        // A stored guest id means a guest. With none stored, even before any registration, the
        // answer is true.
        if (!isGuestUser()) {
            return true;
        }
        return false;
    }

    /**
     * Null removes the key. Any other value is stored encrypted under CHK_GUI.
     */
    private void setGuestUserId(String guestId) {
        if (guestId == null) {
            getSharedPreferences()
                    .edit()
                    .remove("CHK_GUI")
                    .apply();
            return;
        }
        getSharedPreferences()
                .edit()
                .putString("CHK_GUI", PbeCrypto.encrypt(context, guestId))
                .apply();
    }

    private String getGuestUserId() {
        String encGUI = getSharedPreferences().getString("CHK_GUI", null);
        if (encGUI != null) {
            return PbeCrypto.decrypt(context, encGUI);
        }
        return null;
    }

    // region Set attributes

    /**
     * Unset user attribute data by key
     * @param key attribute key
     */
    public void unsetUserAttribute(String key) {
        unsetUserAttributes(new String[]{key});
    }

    /**
     * Unset user attribute data by key
     * @param keys attribute keys
     */
    public void unsetUserAttributes(String[] keys) {
        // Sends no attribute values, only metadata. For example, ["age"] becomes {"keys": {"age":
        // {"operation": "unset"}}}.
        if (isDisabledSdk()) return;

        if (keys == null || keys.length == 0) {
            Logger.e(TAG, "attribute keys parameter should has a value.");
            return;
        }

        JSONObject metaData = new JSONObject();
        try {
            JSONObject keyMetaData = new JSONObject();
            for (String key : keys) {
                keyMetaData.put(key, new JSONObject().put("operation", "unset"));
            }
            metaData.put("keys", keyMetaData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setUserAttributesInternal(new HashMap<String, Object>(), metaData, null);
    }

    public void addToUserAttributeArray(String key, String value) {
        // A single value is wrapped in a one-element array.
        addToUserAttributeArrayInternal(key, new String[]{value}, null);
    }

    public void addToUserAttributeArray(String key, String[] value) {
        addToUserAttributeArrayInternal(key, value, null);
    }

    private void addToUserAttributeArray(String key, Integer value) {
        addToUserAttributeArrayInternal(key, new Integer[]{value}, null);
    }

    private void addToUserAttributeArray(String key, Integer[] value) {
        addToUserAttributeArrayInternal(key, value, null);
    }

    public void removeFromUserAttributeArray(String key, String value) {
        removeFromUserAttributeArrayInternal(key, new String[]{value}, null);
    }

    public void removeFromUserAttributeArray(String key, String[] value) {
        removeFromUserAttributeArrayInternal(key, value, null);
    }

    private void removeFromUserAttributeArray(String key, Integer value) {
        removeFromUserAttributeArrayInternal(key, new Integer[]{value}, null);
    }

    private void removeFromUserAttributeArray(String key, Integer[] value) {
        removeFromUserAttributeArrayInternal(key, value, null);
    }

    /**
     * Encodes an addToArray operation for one key, with its values as a JSON array. For key "tags"
     * and ["a", "b"] the metadata becomes {"keys": {"tags": {"operation": "addToArray", "type":
     * "array", "value": [...]}}}. An empty attribute map is sent alongside it.
     */
    private void addToUserAttributeArrayInternal(String key, final Object[] value, Callback callback) {
        if (isDisabledSdk()) return;

        if (key == null || key.isEmpty()) {
            Logger.e(TAG, "attribute key parameter should has a value.");
            return;
        }

        if (value == null || value.length <= 0) {
            Logger.e(TAG, "attribute values parameter should have a value.");
            return;
        }

        JSONObject metaData = new JSONObject();
        try {
            JSONObject attributeMetaData = new JSONObject();
            attributeMetaData.put("operation", "addToArray");
            attributeMetaData.put("type", "array");
            attributeMetaData.put("value", InstallSaveCallback.arrayToJson(value));

            metaData.put("keys", new JSONObject().put(key, attributeMetaData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setUserAttributesInternal(new HashMap<String, Object>(), metaData, callback);
    }

    /**
     * Mirror of addToUserAttributeArrayInternal with the removeFromArray operation.
     */
    private void removeFromUserAttributeArrayInternal(String key, final Object[] value, Callback callback) {
        if (isDisabledSdk()) return;

        if (key == null || key.isEmpty()) {
            Logger.e(TAG, "attribute key parameter should has a value.");
            return;
        }

        if (value == null || value.length <= 0) {
            Logger.e(TAG, "attribute values parameter should have a value.");
            return;
        }

        JSONObject metaData = new JSONObject();
        try {
            JSONObject attributeMetaData = new JSONObject();
            attributeMetaData.put("operation", "removeFromArray");
            attributeMetaData.put("type", "array");
            attributeMetaData.put("value", InstallSaveCallback.arrayToJson(value));

            metaData.put("keys", new JSONObject().put(key, attributeMetaData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setUserAttributesInternal(new HashMap<String, Object>(), metaData, callback);
    }

    /**
     * Get user's attribute data
     * @return HashMap<String, Object> user's attribute
     */
    public HashMap<String, Object> getUserAttributes() {
        // Returns null when nothing is stored, or when decrypting, parsing or converting the
        // stored text fails.
        HashMap<String, Object> attributes = null;
        try {
            String attributesStr = getSharedPreferences().getString("CHK_USER_INFO", null);
            if (attributesStr == null) return null;
            JSONObject object = new JSONObject(PbeCrypto.decrypt(context, attributesStr));
            attributes = (HashMap<String, Object>) InstallSaveCallback.fromJsonValue(object);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attributes;
    }

    /**
     * Send user attributes with their meta data for the current installation
     * @param attributes that pass by user
     */
    private void setUserAttributesInternal(HashMap<String, Object> attributes, JSONObject metaData, Callback callback) {
        // Sends only while an installation id is stored; otherwise nothing happens and the
        // callback is not called. On success, the userInfo returned by the server replaces the
        // local cache.
        if (isRegistered()) {
                com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();
                installation.userInfo(getInstallationId(), attributes, metaData, new Callback() {
                    private Callback callback1;
                    private AdpPushClient client = AdpPushClient.this;

                    {
                        this.callback1 = callback;
                    }

                    @Override
                    public void onSuccess(Object value) {
                        Logger.d(TAG, "Successfully send attribute data.");

                        try {
                            client.saveUserAttributes((HashMap<String, Object>) ((KEM) value).get("userInfo"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (callback1 != null) callback1.onSuccess(value);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Logger.e(TAG, "Fail to send attribute data. ", t);
                        if (callback1 != null) callback1.onFailure(t);
                    }
                });
        }
    }

    /**
     * Replaces the whole local attribute map, not individual keys, and persists it encrypted under
     * CHK_USER_INFO. Null leaves everything unchanged.
     */
    private void saveUserAttributes(HashMap<String, Object> attributes) {
        if (attributes == null) return;

        this.userInfo = attributes;

        try {
            JSONObject object = new JSONObject(userInfo);
            getSharedPreferences()
                    .edit()
                    .putString("CHK_USER_INFO",
                            PbeCrypto.encrypt(context, object.toString())).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region Set attributes

    public void setUserAttributes(Bundle attribute) {
        setUserAttributes(attribute, null);
    }

    /**
     * Datetime keys are recorded only in metadata, and values are converted by bundleToMap. The
     * local cache is overwritten before the server call, so it holds the new values even if
     * sending fails.
     */
    private void setUserAttributes(Bundle attributes, Callback callback) {
        if (isDisabledSdk()) return;

        if (attributes == null) {
            String msg = "attributes parameter should have a value. To removing attributes data, provide an empty Bundle";
            Logger.e(TAG, msg);
            if (callback != null)
                callback.onFailure(new IllegalArgumentException(msg));
            return;
        }

        JSONObject metaData = prepareMetaData(attributes);

        HashMap<String, Object> attributesHashMap = (HashMap<String, Object>) InstallSaveCallback.bundleToMap(attributes);
        if (attributesHashMap == null) {
            String msg = "cannot convert attributes parameter to map.";
            Logger.e(TAG, msg);
            if (callback != null)
                callback.onFailure(new IllegalArgumentException(msg));
            return;
        }

        saveUserAttributes(attributesHashMap);
        setUserAttributesInternal(attributesHashMap, metaData, callback);
    }

    public void setUserAttributes(HashMap<String, Object> attributes) {
        setUserAttributes(attributes, null);
    }

    /**
     * prepareMetaData replaces Datetime values with getTime() inside the caller's map before the
     * map is saved and sent.
     */
    private void setUserAttributes(HashMap<String, Object> attributes, Callback callback) {
        if (isDisabledSdk()) return;

        if (attributes == null) {
            String msg = "attribute parameter should has a value. To removing attribute data, provide an empty HashMap";
            Logger.e(TAG, msg);
            if (callback != null)
                callback.onFailure(new IllegalArgumentException(msg));
            return;
        }

        JSONObject metaData = prepareMetaData(attributes);

        saveUserAttributes(attributes);
        setUserAttributesInternal(attributes, metaData, callback);
    }


    /**
     * Increment attribute by one
     * @param attributeName attribute name to Increment
     */
    public void incrementUserAttribute(String attributeName) {
        incrementUserAttribute(attributeName, 1d, null);
    }

    private void incrementUserAttribute(String attributeName, Callback callback) {
        incrementUserAttribute(attributeName, 1d, callback);
    }

    /**
     * Increment attribute by value
     * @param attributeName attribute name to Increment
     * @param value value
     */
    public void incrementUserAttribute(String attributeName, double value) {
        // Sends the single name with the given delta; no callback can be passed.
        if (isDisabledSdk()) return;

        if (attributeName == null) {
            Logger.e(TAG, "attributeName is null. Please provide an attributeName");
            return;
        }
        HashMap<String, Double> attributesArray = new HashMap<>();
        attributesArray.put(attributeName, value);
        incrementUserAttribute(attributesArray, null);
    }

    private void incrementUserAttribute(String attributeName, double value, Callback callback) {
        if (isDisabledSdk()) return;

        if (attributeName == null) {
            String msg = "attributeName is null. Please provide an attributeName";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException(msg));
            return;
        }
        HashMap<String, Double> attributesArray = new HashMap<>();
        attributesArray.put(attributeName, value);
        incrementUserAttribute(attributesArray, callback);
    }

    public void incrementUserAttribute(ArrayList<String> attributes) {
        incrementUserAttribute(attributes, null);
    }

    /**
     * Each name gets +1. Duplicate names collapse to one map key, so ["a", "a"] adds 1 to "a" only
     * once.
     */
    private void incrementUserAttribute(ArrayList<String> attributes, Callback callback) {
        if (isDisabledSdk()) return;

        if (attributes == null) {
            String msg = "attributes is null. Please provide an attribute";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException(msg));
            return;
        }

        HashMap<String, Double> attributesArray = new HashMap<>();
        for (String attribute : attributes) {
            attributesArray.put(attribute, 1d);
        }
        incrementUserAttribute(attributesArray, callback);
    }


    public void incrementUserAttribute(HashMap<String, Double> attributes) {
        incrementUserAttribute(attributes, null);
    }

    /**
     * Builds entries of the form {"attribute": name, "value": delta}. Unregistered clients defer
     * through a one-shot subscriber that waits for InstallationSuccessfullySent and then calls the
     * public overload, so the original callback is not carried over.
     */
    private void incrementUserAttribute(HashMap<String, Double> attributes, Callback callback) {
        if (isDisabledSdk()) return;

        if (attributes == null) {
            String msg = "attributes parameter is null. please, provide an attribute";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException(msg));
            return;
        }

        JSONArray attributesArray = new JSONArray();
        for (Map.Entry<String, Double> me : attributes.entrySet()) {
            JSONObject attribute = new JSONObject();
            try {
                attribute.put("attribute", me.getKey());
                attribute.put("value", me.getValue());
                attributesArray.put(attribute);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (isRegistered()) {
            final HashMap attr = attributes;
            com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();
            installation.incrementAttribute(getInstallationId(), attributesArray, new Callback() {
                private Callback callback1;
                private HashMap attributes = attr;

                {
                    this.callback1 = callback;
                }

                @Override
                public void onSuccess(Object value) {
                    Logger.d(TAG, "Successfully increment attribute " + attributes.toString());
                    if (callback1 != null) callback1.onSuccess(value);
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.e(TAG, "Fail to increment attribute " + attributes.toString(), t);
                    if (callback1 != null) callback1.onFailure(t);
                }
            });
        } else {
            final HashMap tempHashMap = attributes;
            // user unregister yet!
            Logger.d(TAG, "User not registered yet, try to increment attributes (" + attributes.toString() + ") after send successfully installation request");
            eventBus.register(new Object() {
                private HashMap attributes = tempHashMap;
                private AdpPushClient client = AdpPushClient.this;

                public void onEvent(PushStatus status) {
                    if (status == PushStatus.InstallationSuccessfullySent) {
                        client.incrementUserAttribute(attributes);
                        Logger.d(TAG, "Installation successfully sent, Start incrementing attributes (" + attributes.toString() + ")");
                        client.eventBus.unregister(this);
                    }
                }
            });
        }
    }

    public void decrementUserAttribute(String attributeName) {
        // Decrementing by one is sent as an increment of -1.
        incrementUserAttribute(attributeName, -1d, null);
    }

    /**
     * Negates once and calls incrementUserAttribute directly, so a value of 5 is sent as -5.0.
     */
    public void decrementUserAttribute(String attributeName, double value) {
        if (isDisabledSdk()) return;

        if (attributeName == null) {
            Logger.e(TAG, "attributeName is null. Please provide an attributeName");
            return;
        }
        HashMap<String, Double> attributesArray = new HashMap<>();
        attributesArray.put(attributeName, -value);
        incrementUserAttribute(attributesArray, null);
    }

    public void decrementUserAttribute(ArrayList<String> attributes) {
        decrementUserAttribute(attributes, null);
    }

    /**
     * Puts -1 for each name and calls incrementUserAttribute, which does not negate again.
     */
    private void decrementUserAttribute(ArrayList<String> attributes, Callback callback) {
        if (isDisabledSdk()) return;

        if (attributes == null) {
            String msg = "attributes is null. Please provide an attribute";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException(msg));
            return;
        }

        HashMap<String, Double> attributesArray = new HashMap<>();
        for (String attribute : attributes) {
            attributesArray.put(attribute, -1d);
        }
        incrementUserAttribute(attributesArray, callback);
    }


    public void decrementUserAttribute(HashMap<String, Double> attributes) {
        decrementUserAttribute(attributes, null);
    }

    /**
     * Negates the values itself, so {"coins": 3.0} is sent as -3.0. A deferred retry calls
     * decrementUserAttribute with the original positive map, so the negation is still applied only
     * once.
     */
    private void decrementUserAttribute(HashMap<String, Double> attributes, Callback callback) {
        if (isDisabledSdk()) return;

        if (attributes == null) {
            String msg = "attributes parameter is null. please, provide an attribute";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException(msg));
            return;
        }

        JSONArray attributesArray = new JSONArray();
        for (Map.Entry<String, Double> me : attributes.entrySet()) {
            JSONObject attribute = new JSONObject();
            try {
                attribute.put("attribute", me.getKey());
                attribute.put("value", -me.getValue());
                attributesArray.put(attribute);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isRegistered()) {
            final HashMap tempHashMap = attributes;
            final Callback tempCallback = callback;
            com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();

            installation.incrementAttribute(getInstallationId(), attributesArray, new Callback() {
                private Callback callback = tempCallback;
                private HashMap attributes = tempHashMap;

                @Override
                public void onSuccess(Object value) {
                    Logger.d(TAG, "Successfully increment attribute " + attributes.toString());
                    if (callback != null) callback.onSuccess(value);
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.e(TAG, "Fail to increment attribute " + attributes.toString(), t);
                    if (callback != null) callback.onFailure(t);
                }
            });
        } else {
            final HashMap tempHashMap = attributes;
            // user unregister yet!
            Logger.d(TAG, "User not registered yet, try to increment attributes (" + attributes.toString() + ") after send successfully installation request");
            eventBus.register(new Object() {
                private HashMap attributes = tempHashMap;
                private AdpPushClient client = AdpPushClient.this;

                public void onEvent(PushStatus status) {
                    if (status == PushStatus.InstallationSuccessfullySent) {
                        client.decrementUserAttribute(attributes);
                        Logger.d(TAG, "Installation successfully sent, Start incrementing attributes (" + attributes.toString() + ")");
                        client.eventBus.unregister(this);
                    }
                }
            });
        }
    }

    /**
     * Decrypts and parses a stored JSON object into a flat map. Any failure yields an empty map
     * rather than null.
     */
    private HashMap<String, Object> loadMap(String key) {
        HashMap<String, Object> outputMap = new HashMap<String, Object>();
        try {

            String attributesStr = getSharedPreferences().getString(key, null);
            if (attributesStr != null) {
                JSONObject jsonObject = new JSONObject(PbeCrypto.decrypt(context, attributesStr));
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    Object v = jsonObject.get(k);
                    outputMap.put(k, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Rewrites each Datetime value to its getTime() number in place and records the key as
     * {"type": "date"}. Returns {"keys": ...}, or null when no Datetime values exist.
     */
    private JSONObject prepareMetaData(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        try {
            JSONObject keys = new JSONObject();
            for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                if (jsonObject.get(key) instanceof Datetime) {
                    keys.put(key, new JSONObject().put("type", "date"));
                    jsonObject.put(key, ((Datetime) jsonObject.get(key)).getTime());
                }
            }

            if (keys.length() <= 0) {
                return null;
            } else {
                JSONObject metaData = new JSONObject();
                metaData.put("keys", keys);
                return metaData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same conversion for maps. Replacing the value of an existing key is not a structural change,
     * so writing during keySet iteration is allowed.
     */
    private JSONObject prepareMetaData(HashMap<String, Object> map) {
        if (map == null) return null;

        try {
            JSONObject keys = new JSONObject();
            for (String key : map.keySet()) {
                if (map.get(key) instanceof Datetime) {
                    keys.put(key, new JSONObject().put("type", "date"));
                    map.put(key, ((Datetime) map.get(key)).getTime());
                }
            }

            if (keys.length() <= 0) {
                return null;
            } else {
                JSONObject metaData = new JSONObject();
                metaData.put("keys", keys);
                return metaData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only records which keys hold Datetime values; the Bundle itself is left unchanged.
     */
    private JSONObject prepareMetaData(Bundle bundleData) {
        if (bundleData == null) return null;

        try {
            JSONObject keys = new JSONObject();
            for (String key : bundleData.keySet()) {
                if (bundleData.get(key) instanceof Datetime) {
                    keys.put(key, new JSONObject().put("type", "date"));
                }
            }

            if (keys.length() <= 0) {
                return null;
            } else {
                JSONObject metaData = new JSONObject();
                metaData.put("keys", keys);
                return metaData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // endregion

    public static void setDefaultTracker(String defaultTracker) {
        AdpPushClient.defaultTracker = defaultTracker;
    }

    /**
     * This method indicate that the environment is Developer environment or not
     * @param dev true if wanted to set the environment for development
     * @return this instance of {@link AdpPushClient}
     */
    @Deprecated
    public AdpPushClient setDevelopment(boolean dev) {
        // The flag is stored before initializeAdapter runs, because initializeAdapter reads useDev
        // back from preferences.
        if(isDisabledSdk()) return pushClientInstance;

        useDev = dev;
        getSharedPreferences().edit().putBoolean("useDev", useDev).apply();
        initializeAdapter();
        return this;
    }

    /**
     * Set the environment
     * @param environment environment to use
     */
    static public void setEnvironment(Environment environment) {
        chabokEnvironment = environment;
    }

    /**
     * Channel Id is : default
     * @param channelName default channel name - 'default' channel
     */
    public void setDefaultNotificationChannel(String channelName) {
        // Uses the fixed channel id "default", matching the initial subscription; nothing happens
        // below API 26.
        String channelId = "default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createOrUpdateNotificationChannel(channelId, channelName);
        }
    }

    /**
     * Create or update a notification channel
     * @param channelId    topic name
     * @param channelName  channel name
     */
    void createOrUpdateNotificationChannel(String channelId, String channelName) {
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelBuilder builder = new NotificationChannelBuilder(channelId, getApplicationContext());
            builder.setChannelName(channelName)
                    .build();
        }
    }

    void deleteNotificationChannel(String channelId) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        } else {
            Logger.d(TAG, "Couldn't delete notification channel, because is require api level " + Build.VERSION_CODES.O);
        }
    }

    /**
     * False for a null id and below API 26, and true only when the system already holds a channel
     * with this id.
     */
    boolean hasNotificationChannel(String channelId) {
        if (channelId == null) return false;

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                return notificationManager.getNotificationChannel(channelId) != null ? true : false;
            }
        }
        return false;
    }

    /**
     * Force the service to be sticky
     *
     * @param sticky true to force sticky mode
     * @return this instance of {@link AdpPushClient}
     */
    public AdpPushClient setSticky(boolean sticky) {
        // Writes the static flag, so the change applies to every instance.
        AdpPushClient.FORCE_STICKY = sticky;
        return this;
    }

    /**
     * Subscribe to given online event
     * @param eventName Subscription key to listen for given event in publisher
     * @param callback  Callback function to call when event received.
     */
    public void subscribeEvent(String eventName, Callback callback) {
        // Without a publisher, "+" is passed as the publisher installation id and the subscription
        // is not live.
        final String publisherInstallationId = "+";
        final boolean live = false;
        subscribeEvent(eventName, publisherInstallationId, live, callback);
    }


    public void subscribeEvent(String eventName, boolean online, Callback callback) {
        final String publisherInstallationId = "+";
        subscribeEvent(eventName, publisherInstallationId, online, callback);
    }

    /**
     * Subscribe to given online event
     * @param eventName          Subscription key to listen for given event in publisher
     * @param publisherUserId    Subscribe to events only from given installation.
     * @param callback           Callback function to call when event received.
     */
    public void subscribeEvent(String eventName, String publisherUserId, Callback callback) {
        final boolean live = false;
        subscribeEvent(eventName, publisherUserId, live, callback);
    }

    /**
     * Subscribe to given online event
     * @param eventName                  Subscription key to listen for given event in publisher .
     * @param publisherInstallationId    Subscribe to events only from given installation.
     * @param online                     Live subscription flag.
     * @param callback                   Callback function to call when event received.
     */
    public void subscribeEvent(String eventName, String publisherInstallationId, boolean online, Callback callback) {
        // A disabled SDK or disabled realtime returns without calling the callback.
        if (isDisabledSdk()) return;

        if(!isEnabledRealtime()) {
            return;
        }

        PushServiceManager.getInstance(getApplicationContext()).subscribeEvent(eventName, publisherInstallationId, online, callback);
    }

    /**
     * Unsubscribe online event subscription
     * @param eventName Subscription key to listen for given event in publisher
     * @param callback  Callback function to call with the result.
     */
    public void unsubscribeEvent(String eventName, Callback callback) {
        final String publisherInstallationId = "+";
        unsubscribeEvent(eventName, publisherInstallationId, callback);
    }

    /**
     * Unsubscribe online event subscription
     * @param eventName                 Subscription key to listen for given event in publisher
     * @param publisherInstallationId   Installation the subscription was limited to.
     * @param callback                  Callback function to call with the result.
     */
    public void unsubscribeEvent(String eventName, String publisherInstallationId, Callback callback) {
        if (isDisabledSdk()) return;

        if(!isEnabledRealtime()) {
            return;
        }

        PushServiceManager.getInstance(getApplicationContext()).unsubscribeEvent(eventName, publisherInstallationId, callback);
    }

    /**
     * Track user interactions like pressing a button, open a page, performing searchProducts, etc.
     * @param eventName like a 'Buy' event
     */
    public void track(String eventName) {
        track(eventName, (Bundle) null);
    }

    /**
     * Track user interactions like pressing a button, open a page, performing searchProducts, etc.
     * @param eventName like a "Buy" event
     * @param data      event's data
     */
    public void track(String eventName, Bundle data) {
        track(eventName, data, null);
    }

    /**
     * Null and empty names fail through the callback. Bundle values are converted to JSON, and
     * Datetime keys are described in metadata.
     */
    private void track(String eventName, Bundle data, Callback callback) {
        if (isDisabledSdk()) return;

        if (eventName == null) {
            String msg = "eventName is null, please provide an eventName.";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException(msg));
            return;
        }
        if (eventName.isEmpty()) {
            String msg = "eventName is empty, please provide an eventName.";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException("eventName is null, please provide an eventName."));
            return;
        }

        JSONObject metaData = prepareMetaData(data);
        JSONObject json = InstallSaveCallback.bundleToJson(data);

        trackInternal(eventName, json, metaData);
    }

    /**
     * Track user interactions like pressing a button, open a page, performing searchProducts, etc.
     * @param eventName like a "Buy" event
     * @param data      event's data
     */
    public void track(String eventName, JSONObject data) {
        track(eventName, data, null);
    }

    /**
     * Datetime values in the caller's JSON are rewritten to numbers in place by prepareMetaData
     * before tracking.
     */
    private void track(String eventName, JSONObject data, Callback callback) {
        if (isDisabledSdk()) return;

        if (eventName == null) {
            String msg = "eventName is null, please provide an eventName.";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException(msg));
            return;
        }
        if (eventName.isEmpty()) {
            String msg = "eventName is empty, please provide an eventName.";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new IllegalArgumentException("eventName is null, please provide an eventName."));
            return;
        }

        JSONObject metaData = prepareMetaData(data);
        trackInternal(eventName, data, metaData);
    }

    /**
     * Wraps the event as {id, createdAt, __meta?, data?, influence?}; data and its metadata are
     * added only when data is non-null. Influence data gets direct: true only when the influence
     * is direct. Track events are always live and not cached, and are deferred until CONNECTED
     * when no installation id exists.
     */
    private void trackInternal(String eventName, JSONObject data, JSONObject metaData) {
        JSONObject finalData = new JSONObject();
        try {
            finalData.put("id", UUID.randomUUID().toString());
            finalData.put("createdAt", System.currentTimeMillis());

            if (data != null) {
                if (metaData != null) {
                    finalData.put(META_DATA, metaData);
                }
                finalData.put("data", data);
            }

            JSONObject influenceData;
            if ((influenceData = InfluenceTracker.getInfluenceData()) != null) {
                if (InfluenceTracker.isDirect()) {
                    influenceData.put("direct", InfluenceTracker.isDirect());
                }
                finalData.put("influence", influenceData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getInstallationId() == null) {

            final JSONObject  finalEventData  = finalData;
            eventBus.register(new Object() {
                private String event;
                private JSONObject trackData;
                private AdpPushClient client;
                {
                    this.client = AdpPushClient.this;
                    this.event = eventName;
                    this.trackData = finalEventData;
                }

                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        client.emit(EventType.track, event, client.getInstallationId(), trackData, true, false);
                        client.eventBus.unregister(this);
                    }
                }
            });
        } else {
            Logger.d(TAG, "Track event: " + eventName);
            emit(EventType.track, eventName, getInstallationId(), finalData, true, false);
        }
    }

    /**
     * Track purchase event
     * @param eventName user defined event name eg. "Buy a Note 5"
     * @param event     ChabokEvent tracking object
     */
    public void trackPurchase(String eventName, ChabokEvent event) {
        // Negative revenue is rejected, while zero passes. The caller's event.data is modified in
        // place: revenue 12.5 with currency "USD" adds isRevenue: true, value: 12.5 and currency:
        // "USD".
        if (event == null) {
            Logger.e(TAG, "chabokEvent is null, please provide a revenue");
            return;
        }
        if (event.revenue < 0) {
            Logger.e(TAG, "Could not track event, Invalid amount");
            return;
        }
        try {
            JSONObject finalData = new JSONObject();
            if (event.data != null) {
                finalData = event.data;
            }
            finalData.put("isRevenue", true);
            finalData.put("value", event.revenue);
            if (event.currency != null) {
                finalData.put("currency", event.currency);
            }

            JSONObject metaData = this.prepareMetaData(finalData);
            trackInternal(eventName, finalData, metaData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Track revenue
     * @param revenue amount of revenue to track
     */
    public void trackRevenue(double revenue) {
        // Tracks under the fixed event name "Purchase" with no currency or extra data.
        ChabokEvent propertyEvent = new ChabokEvent(revenue);
        trackPurchase("Purchase", propertyEvent);
    }


    /**
     * Sends buffered client events under the event name "clientEvent", using fallbackId as the
     * payload id. Sending is deferred until CONNECTED when no installation id exists.
     */
    void publishClientEvents(String fallbackId, JSONArray eventArr) {
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("id", fallbackId);
            eventData.put("createdAt", System.currentTimeMillis());

            if (eventArr != null) {
                eventData.put("eventData", eventArr);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getInstallationId() == null) {

            final JSONObject  finalEventData  = eventData;
            eventBus.register(new Object() {
                private JSONObject eventData;
                private AdpPushClient client;
                {
                    this.client = AdpPushClient.this;
                    this.eventData = finalEventData;
                }

                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        client.emit(EventType.event,"clientEvent",client.getInstallationId(), eventData, true, false);
                        client.eventBus.unregister(this);
                    }
                }
            });
        } else {
            Logger.d(TAG, "-- Publish cached data " + eventArr);
            emit(EventType.event,"clientEvent", getInstallationId(), eventData, true, false);
        }
    }

    public AdpPushClient enableDeliveryTopic(){
        getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", true).apply();
        return this;
    }

    public AdpPushClient disableDeliveryTopic(){
        getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", false).apply();
        return this;
    }

    public boolean deliveryTopicEnabled(){
        // Disabled unless enableDeliveryTopic was called.
        return getSharedPreferences().getBoolean("deliveryTopicEnabled", false);
    }

    /**
     * Rebuilds the adapter right away so the new scheme applies to the next request.
     */
    private AdpPushClient setSecure(boolean secure) {
        useSecure = secure;
        initializeAdapter();
        return this;
    }

    /**
     * Returns channels in the newer naming: the stored "default" appears as "private/default" and
     * "public/news" as "news".
     */
    public String[] getSubscriptions() {
        List<String> channelsList = new ArrayList<>();
        for (String channel : channels) {
            String channelName = convertChannelName2newConvention(channel);
            channelsList.add(channelName);
        }
        return channelsList.toArray(new String[channelsList.size()]);
    }

    /**
     * Inverse of convertChannelName2OldConvention: "x" becomes "private/x", "public/x" becomes
     * "x", and "private/x" is unchanged.
     */
    private String convertChannelName2newConvention(String channel) {
        if (channel.startsWith("private/")) {
            return channel;
        } else if (channel.startsWith("public/")) {
            return channel.substring(channel.indexOf("/") + 1);
        } else {
            return "private/" + channel;
        }
    }

    SharedPreferences getSharedPreferences() {
        return InstallSaveCallback.getSharedPreferences(getApplicationContext());
    }

    public AdpPushClient setCurrentActivity(Activity activity) {
        // Writes into the singleton returned by get(), which throws if the SDK is not initialized.
        AdpPushClient.get().currentActivity = new WeakReference<>(activity);
        return this;
    }

    public static void setActivityClass(Class clazz) {
        AdpPushClient.activityClass = clazz;
    }


    /**
     * Called to notify the app about a new message.
     * Asks all {@link NotificationHandler}s for the activity class, then runs the notification task.
     * @param message {@link PushMessage}
     */
    void notifyNewMessage(PushMessage message) {
        Class clazz = activityClass;
        // Ids already notified return at once. Each handler receives a ChabokNotification with
        // badge 0, and the last non-null class returned wins.
        if (hasNotified(message.getId())) {
            return;
        }

        for (NotificationHandler h : handlers) {

            ChabokNotification notif = new ChabokNotification(message, 0);
            Class theirs = h.getActivityClass(notif);
            if (theirs != null) {
                clazz = theirs;
            }
        }

        new NotifyMessageTask(this, clazz, message)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null,
                (Void) null);
    }

    /**
     * Returns whether the id was new. The whole set is copied into the "notifs" preference every
     * time, even for a duplicate.
     */
    boolean addNotifiedMessage(String msgId) {
        boolean added = notifs.add(msgId);
        getSharedPreferences().edit()
                .putStringSet("notifs", new HashSet<String>(Arrays.asList(notifs.toArray(new String[notifs.size()]))))
                .apply();
        return added;

    }

    /**
     * Get the activity class to open for a GCM message.
     * Calls all {@link NotificationHandler#getActivityClass(ChabokNotification)}; the last non-null result wins, otherwise the default activity class is returned
     * @param gcmMessage GCM bundle message
     * @return Activity class to create an intent for GCM messages
     */
    Class getNotifActivityClass(Bundle gcmMessage) throws ClassNotFoundException {
        Class clazz = activityClass;
        // The title falls back to messageFrom. androidBadge defaults to "0", and Integer.valueOf
        // throws NumberFormatException for text that is not a number.
        String title = gcmMessage.getString("title");
        if (title == null) {
            title = gcmMessage.getString("messageFrom");
        }
        for (NotificationHandler h : handlers) {

            ChabokNotification gcmNotif = new ChabokNotification(gcmMessage.getString
                    ("messageId"), title, gcmMessage.getString("message"),
                    Integer.valueOf(gcmMessage.getString("androidBadge", "0")), gcmMessage);

            Class theirs = h.getActivityClass(gcmNotif);
            if (theirs != null) {
                clazz = theirs;
            }
        }
        return clazz;
    }

    /**
     * Records the action and notification for getLastNotificationAction and
     * getLastNotificationData. Each handler overwrites handled, so the result is the last
     * handler's answer, or true when there are no handlers.
     */
    boolean notificationOpened(final Bundle gcmMessage,
                               final ChabokNotificationAction notificationAction) {
        boolean handled = true;


        this.lastNotificationAction = notificationAction;


        String title = gcmMessage.getString("title");
        if (title == null) {
            title = gcmMessage.getString("messageFrom");
        }
        ChabokNotification chabokNotif = new ChabokNotification(gcmMessage.getString("messageId")
                , title, gcmMessage.getString("message"), Integer.valueOf(gcmMessage.getString
                ("androidBadge", "0")), gcmMessage);
        this.lastNotificationData = chabokNotif;

        for (NotificationHandler h : handlers) {
            handled = h.notificationOpened(chabokNotif, notificationAction);
        }

        return handled;
    }

    public ChabokNotificationAction getLastNotificationAction() {
        return lastNotificationAction;
    }

    public ChabokNotification getLastNotificationData() {
        return lastNotificationData;
    }

    public boolean prepareNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
        boolean shouldShow = true;
        for (NotificationHandler h : handlers) {

            // &= evaluates every handler even after one returns false, so all handlers can still
            // change the builder. The result is true only if every handler returns true.
            shouldShow &= h.buildNotification(notification, builder);
        }
        return shouldShow;
    }

    public void addNotificationHandler(NotificationHandler handler) {
        handlers.add(handler);
    }

    void launchSingleTaskUri(String uri, String action) {
        try {
            String launchUrl = uri;
            if (!uri.contains("://")) {
                launchUrl = "http://" + launchUrl;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setData(Uri.parse(launchUrl));
            Logger.d(Logger.TAG, action + " " + launchUrl);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Deprecated
    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        if (isDisabledSdk()) return;

        onDeeplinkResponseListener = listener;
    }

    public void setDeferredDataListener(DeferredDataListener listener) {
        if (isDisabledSdk()) return;

        deferredDataListener = listener;
    }

    final void getDeferredDeepLink() {
        com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();

        // Offers the deep link to onDeeplinkResponseListener first. deferredDataListener is asked
        // only when the first listener did not handle it, and whichever returns true gets the link
        // opened. A label, when present, is passed to onReferralReceived separately.
        installation.deferredDeepLink(getInstallationId(), new Callback<DeferredData>() {
            private AdpPushClient client = AdpPushClient.this;

            @Override
            public void onSuccess(DeferredData value) {
                try {
                    if (value != null && value.getDeepLink() != null) {

                        Logger.d(TAG, "Get deferred deep-link (" + value.getDeepLink() + ")");

                        boolean handle = false;
                        if (client.onDeeplinkResponseListener != null) {
                            handle = client.onDeeplinkResponseListener.launchReceivedDeeplink(value.getDeepLink());
                            if (handle) {
                                client.launchSingleTaskUri(value.getDeepLink().toString(), "Open deferred deep link");
                            }
                        }

                        boolean deferredListenerHandled;
                        if (deferredDataListener != null && !handle) {
                            deferredListenerHandled = deferredDataListener.launchReceivedDeeplink(value.getDeepLink());
                            if (deferredListenerHandled) {
                                client.launchSingleTaskUri(value.getDeepLink().toString(), "Open deferred deep link");
                            }
                        }
                    }
                    if (value != null && value.getLabel() != null && deferredDataListener != null) {

                        Logger.d(TAG, "Get referral (" + value.getLabel() + ")");
                        client.deferredDataListener.onReferralReceived(value.getLabel());

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t) {

                Logger.e(TAG, "unable to get deferred data. error = ", t);
            }
        });
    }

    /**
     * Ignores null or blank URLs. Otherwise it posts an ApiResponse with GotDeepLink carrying type
     * 0, the click time and the URL text.
     */
    public void appWillOpenUrl(Uri url) {
        if (url == null || url.toString().trim().isEmpty()) {
            Logger.d(TAG, "Deeplink url is not vaild!!");
            return;
        }

        long ts = System.currentTimeMillis();

        JSONObject data = new JSONObject();

        try {
            data.put("type", 0);
            data.put("deepLinkClickTs", ts);
            data.put("deepLinkUrl", url.toString());

            ApiResponse response = new ApiResponse(data, PushStatus.GotDeepLink);
            eventBus.post(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the lower-cased manufacturer name contains one of two hard-coded manufacturer
     * names.
     */
    public boolean hasProtectedAppSupport() {
        String deviceMan = getDeviceManufacturer().toLowerCase();
        if (TextUtils.isEmpty(deviceMan)) {
            return false;
        } else if (deviceMan.contains("huawei") || deviceMan.contains("xiaomi")) {
            return true;
        }
        return false;
    }

    private String getDeviceManufacturer() {
        String deviceMan = Build.MANUFACTURER;
        Logger.d("deviceMan", "" + deviceMan);

        return deviceMan;
    }

    /**
     * Show Guide to setup protected apps.
     *
     * @param ctx    activity showing the dialog
     * @param appStr application name
     * @param title  title of dialog
     * @param msg    message of dialog
     */
    public void showProtectedAppSettings(Activity ctx, String appStr, String title, String msg) {
        // A null or empty title or message falls back to built-in escaped texts, with appStr
        // formatted into the message.
        if (isDisabledSdk()) return;

        // Default title
        if (title == null || title.isEmpty())
            title = "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647";

        // Default message
        if (msg == null || msg.isEmpty())
            msg = String.format("\u0628\u0631\u0646\u0627\u0645\u0647 %s \u0628\u0631\u0627\u06cc \u06a9\u0627\u0631\u06a9\u0631\u062f \u062f\u0631\u0633\u062a \u0645\u06cc\u200c\u0628\u0627\u06cc\u0633\u062a \u062f\u0631 \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647 \u0641\u0639\u0627\u0644 \u0634\u0648\u062f.%n", appStr);

        showGuide(ctx, title, msg);
    }

    /**
     * Skipped when the "skipProtectedAppsMessage" flag is stored in the "ProtectedApps"
     * preferences. When the settings activity cannot be resolved, the flag is stored as true, so
     * the guide is never offered on that device. Otherwise a dialog with a don't-show-again
     * checkbox opens, and its positive button launches the settings screen.
     */
    private void showGuide(Activity ctx, String title, String message) {
        SharedPreferences settings = ctx.getSharedPreferences("ProtectedApps",
                Context.MODE_PRIVATE);

        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();

            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(intent)) {

                final CheckBox dontShowAgain = new CheckBox(getApplicationContext());
                dontShowAgain.setTextColor(Color.BLACK);
                dontShowAgain.setText("     \u062f\u06cc\u06af\u0631 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0646\u0634\u0627\u0646 \u0646\u062f\u0647");
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    private SharedPreferences.Editor prefsEditor = editor;

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefsEditor.putBoolean("skipProtectedAppsMessage", isChecked);

                        prefsEditor.apply();

                    }
                });

                new AlertDialog.Builder(ctx)
                        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                        .setMessage(message).setView(dontShowAgain)
                        .setPositiveButton("\u0628\u0631\u0648 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647", new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                huaweiProtectedApps();

                            }
                        }).setNegativeButton("\u0644\u063a\u0648", null).show();

            } else {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getApplicationContext().getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts the protected-apps activity with an "am start" shell command. From API 17 it appends
     * --user with the current user's serial. Launch failures are ignored.
     */
    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the current user's serial number through reflection on Process.myUserHandle and
     * UserManager. Returns "" when the service is missing or any reflective step fails.
     */
    private String getUserSerial() {
        Object userManager = getApplicationContext().getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod(
                    "myUserHandle", new Class<?>[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod(
                    "getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager,
                    myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (IllegalAccessException ignored) {
        }
        return "";

    }


    /**
     * Sticky when forced through setSticky or when Play Services are not supported; sticky clients
     * never use the background alarm.
     */
    boolean shouldBeSticky() {

        if (FORCE_STICKY)
            return true;
        else if (!isPlayServicesSupported())
            return true;
        else
            return false;
    }

    /**
     * Check if play services are supported on this device
     *
     * @return true if play services supported and false if play services not supported
     */
    public boolean isPlayServicesSupported() {
        return InstallSaveCallback.isSupportPlayServices(getApplicationContext()) ? false : true;
    }

    final synchronized void updateDeviceToken(NotificationUtil token) {
        updateDeviceToken(token, null);
    }

    /**
     * Checks, in order, the user id, a non-empty token and a stored installation id, failing
     * through the callback when a callback is given. The request body carries ids, the token, a
     * tokenError with code and message when Firebase failed, and the token status when known.
     */
    private synchronized void updateDeviceToken(NotificationUtil token, @Nullable Callback callback) {
        if (isDisabledSdk()) return;

        if (this.userId == null) {
            String msg = "userId not initialized yet";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new Throwable(msg));
            return;
        }

        if (token == null || TextUtils.isEmpty(token.getToken())) {
            String msg = "updateDeviceToken: token is empty";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new Throwable(msg));
            return;
        }

        if (AdpPushClient.get().getInstallationId() == null) {
            String msg = "Not initialized yet to update device token...";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new Throwable(msg));
            return;
        }

        Map<String, Object> body = new HashMap<>();
        // build request body params
        long ts = System.currentTimeMillis();
        String userId = getUserId();
        String installationId = getInstallationId();
        HashMap<String, Object> firebaseError;
        firebaseError = null;
        if (token.getTokenErr() != null) {
            firebaseError = new HashMap<>();
            firebaseError.put("code", token.getTokenErrCode());
            firebaseError.put("message", token.getTokenErr());
        }

        body.put("createdAt", ts);
        body.put("userId", userId);
        body.put("installationId", installationId);
        body.put("deviceType", "android");
        body.put("deviceToken", token.getToken());

        if (firebaseError != null) {
            body.put("tokenError", firebaseError);
        }

        if(token.getTokenStatus() != null) {
            body.put("tokenStatus", token.getTokenStatus());
        }

        com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();
        installation.updateDeviceToken(body, callback);
    }

    /**
     * Add tag to current installation
     * @param tagName    tag name
     * @param callback  response or error
     */
    public void addTag(String tagName, Callback callback) {
        // Single-tag form; it calls the callback without a null check.
        if (userId == null) {
            String msg = "userId not initialized yet";
            Logger.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        if (TextUtils.isEmpty(tagName)) {
            String msg = "addTag: tag is empty";
            Logger.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        String[] tagsName = new String[]{tagName};
        addTag(tagsName, callback);
    }

    /**
     * Add tags to current installation
     * @param tagsName  list of tag names to add
     * @param callback  response or error
     */
    public void addTag(String[] tagsName, Callback callback) {
        // Every tag must be non-empty; the first empty one fails the whole call before anything is
        // sent.
        if (isDisabledSdk()) return;

        if (userId == null) {
            String msg = "userId not initialized yet";
            Logger.e(TAG, msg);
            if (callback != null) callback.onFailure(new Throwable(msg));
            return;
        }

        for (String tag : tagsName) {
            if (TextUtils.isEmpty(tag)) {
                String msg = "addTags: tag is empty";
                Logger.e(TAG, msg);
                if (callback != null) callback.onFailure(new Throwable(msg));
                return;
            }
        }

        com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();
        installation.addTag(tagsName, callback);
    }

    /**
     * Remove tag from current installation
     * @param tagName   tag name to remove
     * @param callback  response or error
     */
    public void removeTag(String tagName, Callback callback) {
        // Single-tag form of removeTag; it calls the callback without a null check.
        if (userId == null) {
            String msg = "userId not initialized yet";
            Logger.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        if (TextUtils.isEmpty(tagName)) {
            String msg = "removeTag: tag is empty";
            Logger.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        String[] tagsName = new String[]{tagName};
        removeTag(tagsName, callback);
    }

    /**
     * Remove tags from current installation
     * @param tagsName  list of tag names to remove
     * @param callback  response or error
     */
    public void removeTag(String[] tagsName, Callback callback) {
        // Every tag must be non-empty before the removal is sent through the local installation.
        if (isDisabledSdk()) return;

        if (userId == null) {
            String msg = "userId not initialized yet";
            Logger.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        for (String tag : tagsName) {
            if (TextUtils.isEmpty(tag)) {
                String msg = "removeTag: tag is empty";
                Logger.e(TAG, msg);
                callback.onFailure(new Throwable(msg));
                return;
            }
        }

        com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();
        installation.removeTag(tagsName, callback);
    }

    /**
     * Sends buffered events with ids, device type, signatures and a sessionId. The sessionId is
     * derived from the serialised body length and the timestamp through getManufacturerId. If that
     * derivation fails, the body is sent without sessionId.
     */
    void sendEventData(JSONArray eventData, Callback callback) {

        if (eventData == null) {
            String msg = "Please provide a data parameter";
            Logger.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        if (AdpPushClient.get().getInstallationId() == null) {
            String msg = "Not initialized yet to send fallback event...";
            Logger.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }


        // build request body params
        Map<String, Object> body = new HashMap<>();
        long ts = System.currentTimeMillis();
        String userId = getUserId();
        String installationId = getInstallationId();

        body.put("createdAt", ts);
        body.put("userId", userId);
        body.put("installationId", installationId);
        body.put("deviceType", "android");

        String appSig;
        try {
            appSig = DeviceSignatureCallback.getAppSignature(context);
            if (appSig != null)
                body.put("appSessionId", appSig);
            else
                body.put("appSessionId", "INVALID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String tokenId = DeviceSignatureCallback.base64CreateFingerprint(context);
        body.put("appTokenId", tokenId);

        body.put("eventData", eventData);

        try {
            String payload = String.valueOf(PushServiceManager.jsonSerializer.toJson(body));
            // The regex matches a backslash and the character after it and replaces both with "/",
            // so an escaped slash `\/` counts as one character in the length.
            String fixedPayload = payload.replaceAll("(\\\\.)", "/");
            Integer size = fixedPayload.length();
            String channel = body.get("deviceType").toString();

            String manufId = AdpPushClient.get().getManufacturerId(userId, installationId, channel, ts, size);
            if (manufId != null) {
                body.put("sessionId", manufId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "-- Sending eventData");
        com.MRR.NZV.NZV.NZV_2 installation = getLocalInstallation();
        installation.events(body, callback);
    }

    boolean hasInstallReferrerData(){
        // All three keys must exist, so a partly written referrer is treated as absent.
        return getSharedPreferences().contains("CHK_INSTALL_REFERRER")
                && getSharedPreferences().contains("CHK_INSTALL_REF_CLICK_TS_L")
                && getSharedPreferences().contains("CHK_INSTALL_REF_BEGIN_TS_L");
    }

    /**
     * Returns the referrer decrypted from preferences, or null when none is stored.
     */
    String getInstallReferrer(){
        String encryptInstallReferrer = getSharedPreferences().getString("CHK_INSTALL_REFERRER", null);
        if (encryptInstallReferrer == null) return null;
        return PbeCrypto.decrypt(context, encryptInstallReferrer);
    }

    /**
     * The stored click time, or 0 when none is stored.
     */
    long getInstallReferrerClickTs(){
        try {
            return getSharedPreferences().getLong("CHK_INSTALL_REF_CLICK_TS_L", 0);
        } catch (NumberFormatException ex){
            Logger.e("AdpPushLibrary", "Exception happen to get ReferrerClickTimestampSeconds",ex);
            return 0;
        }
    }

    /**
     * The stored install-begin time, or 0 when none is stored.
     */
    long getInstallReferrerInstallBeginTs(){
        try {
            return getSharedPreferences().getLong("CHK_INSTALL_REF_BEGIN_TS_L", 0);
        } catch (NumberFormatException ex){
            Logger.e("AdpPushLibrary", "Exception happen to get InstallBeginTimestampSeconds",ex);
            return 0;
        }
    }

    /**
     * Stores the referrer and both timestamps encrypted in preferences, skipping the writes when
     * identical data is already stored. A null referrer is ignored.
     */
    void getApplicationInstallReferrer() {
        new InstallReferrerClient(context, new InstallReferrerCallback() {
            private AdpPushClient client = AdpPushClient.this;
            @Override
            public void onInstallReferrerRead(String referrer, long clickTimestampSeconds, long initTimestampSeconds) {
                if (referrer == null) return;
                // Skip when the same referrer data is already stored
                if (client.hasInstallReferrerData()
                        && clickTimestampSeconds == client.getInstallReferrerClickTs()
                        && initTimestampSeconds == client.getInstallReferrerInstallBeginTs()
                        && referrer.equals(client.getInstallReferrer())) return;
                // Encrypt
                client.getSharedPreferences().edit().putString("CHK_INSTALL_REFERRER", PbeCrypto.encrypt(context, referrer)).apply();
                client.getSharedPreferences().edit().putLong("CHK_INSTALL_REF_CLICK_TS_L", clickTimestampSeconds).apply();
                client.getSharedPreferences().edit().putLong("CHK_INSTALL_REF_BEGIN_TS_L", initTimestampSeconds).apply();
            }
        });
    }

    /**
     * An empty or null referrer is ignored. Otherwise the raw referrer is stored encrypted
     * together with the time of this call as its click time.
     */
    void sendInstallReferrer(String referrer, Context context) {
        long ts = System.currentTimeMillis();
        if (referrer == null || referrer.length() == 0) return;
        AdpPushClient.context = context; // context is needed to getSharedPreferences().
        getSharedPreferences().edit().putString("CHK_RAW_INSTALL_REFERRER", PbeCrypto.encrypt(context, referrer)).apply();
        getSharedPreferences().edit().putLong("CHK_RAW_INSTALL_REF_CLICK_TS_L", ts).apply();
    }

    /**
     * Returns the raw referrer decrypted from preferences, or null when none is stored.
     */
    private String getRawInstallReferrer() {
        String encryptRawInstallReferrer = getSharedPreferences().getString("CHK_RAW_INSTALL_REFERRER", null);
        if (encryptRawInstallReferrer == null) return null;
        return PbeCrypto.decrypt(context, encryptRawInstallReferrer);
    }

    private long getRawInstallReferrerClickTs(){
        try {
            return getSharedPreferences().getLong("CHK_RAW_INSTALL_REF_CLICK_TS_L", 0);
        } catch (NumberFormatException ex){
            Logger.e("AdpPushLibrary", "Exception happen to get RawInstallRefClickTs",ex);
            return 0;
        }
    }

    /**
     * URL-decodes the raw referrer and parses it as a query: "utm_source%3Dx%26utm_medium%3Dy"
     * decodes to "utm_source=x&utm_medium=y" and yields {utm_source: x, utm_medium: y}. A decoding
     * failure, including a null referrer, parses the text "malformed" instead.
     */
    private Map<String, String> getRawInstallReferrerParams() {
        String referrer = getRawInstallReferrer();
        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            referrer = "malformed";
            Logger.d(Logger.TAG, "Referrer decoding failed due to UnsupportedEncodingException. Message: (" + e.getMessage() + ")");
        } catch (IllegalArgumentException e) {
            referrer = "malformed";
            Logger.d(Logger.TAG, "Referrer decoding failed due to IllegalArgumentException. Message: (" + e.getMessage() + ")");
        } catch (Exception e) {
            referrer = "malformed";
            Logger.d(Logger.TAG, "Referrer decoding failed. Message: (" + e.getMessage() + ")");
        }

        Logger.v(Logger.TAG, "Referrer to parse (" + referrer + ")");
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(referrer);

        HashMap<String, String> extraParameters = new HashMap<>();

        for (UrlQuerySanitizer.ParameterValuePair parameter : sanitizer.getParameterList()) {
            extraParameters.put(parameter.mParameter, parameter.mValue);
        }
        return extraParameters;
    }

    /**
     * Rearranges the timestamp digits. For channel "android", channelId starts as 'd' = 100. For
     * ts 1700000000123 the last non-zero digit is 3, so channelId = 100 % 3 = 1, and point is the
     * digit three from the end, 1. The digits become [1] + [1] + [7,0,...,1,2,3], giving
     * "11700000000123", and the size is inserted at index 7. userId, installationId and ts joined
     * by the separator are prepended before encodeId. Any exception yields null.
     */
    String getManufacturerId(String userId, String installationId, String channel, long timestamp, Integer size) {

        try {

            ManufacturerIdBuilder mfId = new ManufacturerIdBuilder();

            int channelId = 2;
            if (channel.length() > 2) channelId = channel.charAt(2);
            String strMili = Long.toString(timestamp);
            // last non-zero digit of the timestamp, 9 if there is none
            int lastNonZero = 9;
            char[] miliChars = strMili.toCharArray();
            for (int i = miliChars.length - 1; i >= 0; i--) {
                // When every digit is zero, lastNonZero keeps its default of 9.
                if (!Character.toString(miliChars[i]).contains("0")) {
                    lastNonZero = Integer.parseInt(Character.toString(miliChars[i]));
                    break;
                }
            }
            channelId = channelId % lastNonZero;
            int point = Integer.parseInt(Character.toString(strMili.charAt(strMili.length() - 3)));


            char[] ch = strMili.toCharArray();
            long[] c = new long[ch.length];

            for (int i = 0; i < ch.length; i++) {
                c[i] = Character.getNumericValue(ch[i]);
            }

            List<Long> digits = ManufacturerIdBuilder.toLongList(Arrays.copyOfRange(c, 0, point));
            List<Long> result = ManufacturerIdBuilder.toLongList(Arrays.copyOfRange(c, point, strMili.length()));
            digits.add((long) channelId);
            digits.addAll(result);

            StringBuilder sb = new StringBuilder();
            for (Long s : digits) {
                sb.append(Long.toString(s));
            }
            String endRes = sb.toString();
            endRes = new StringBuilder(endRes).insert(endRes.length() / 2, size).toString();
            String strLast = Long.toString(timestamp);
            String strStart = "";
            if (userId != null && installationId != null && strLast != null) {
                strStart = TextUtils.join(mfId.getSeparator(), new String[]{userId, installationId, strLast});
            }
            String code = strStart + endRes;
            return ManufacturerIdBuilder.encodeId(code);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // region Register UP
    /**
     * Initialize the SDK instance based on build config
     * @param environment   Environment and flavor of application
     */
    static public void configureEnvironment(Environment environment) {
        // Same as the two-argument form with no guest id.
        configureEnvironment(environment, null);
    }

    /**
     * Initialize the SDK instance based on build config; if user is not logged in, it will use this guestId to be registered
     * @param environment   Environment and flavor of application
     * @param guestId       guest id to register with
     */
    static public void configureEnvironment(Environment environment, String guestId) {

        // Requires setApplicationContext in this process; the message names the process to help
        // find which process skipped it.
        if (context == null) {
            throw new IllegalStateException(
                    "AdpPushClient is not initialized in this process "
                            + ProcessUtil.getMyProcessName() +
                            ". Make sure to call AdpPushClient.setApplicationContext(Context) first."
            );
        }

        PushConfiguration config = ConnectionClient.getConfiguration(environment);

        if (config == null) {
            throw new IllegalStateException(
                    "AdpPushClient not initialized, Make sure to configure correct environment. Please see http://docs.push.example/setup"
            );
        }

        // Order matters: init builds the instance and chabokEnvironment is stored before
        // setDevelopment rebuilds the adapter. With both the development and secure flags set, a
        // non-null environment then selects the sandbox host.
        AdpPushClient.init(config.appId(), config.apiKey(), config.username(), config.password());
        chabokEnvironment = environment;

        // Null or any environment other than PRODUCTION switches development mode on.
        if (environment == null) {
            AdpPushClient.get().setDevelopment(true);
        } else {
            AdpPushClient.get().setDevelopment(environment != Environment.PRODUCTION);
        }

        AdpPushClient.get().setEnableRealtime(config.realtime());

        AdpPushClient.get().setConfiguration(config);

        // An existing stored user is registered again; otherwise the device registers as a guest,
        // reusing guestId when given.
        String userId = AdpPushClient.get().getUserId();
        if (userId != null) {
            AdpPushClient.get().register(userId);
        } else {
            AdpPushClient.get().registerAsGuest(guestId);
        }
    }

    private void setConfiguration(PushConfiguration config) {
        this.config = config;
    }
    // endregion

    // region Users

    /**
     * Log in existing user or create a new user
     * @param userId unique user id
     */
    public void login(String userId) {
        // Same validation and guest handling as register; failures are only logged because no
        // callback is given.
        register(userId);
    }

    /**
     * Register user and get callback for process
     * @param userId            unique user id
     * @param loginCallback     callback
     */
    public void login(String userId, @Nullable Callback<String> loginCallback) {
        register(userId, loginCallback);
    }

    /**
     * Register user and add tags for them
     * @param userId            unique user id
     * @param tagsName          list of tags for user
     */
    public void login(String userId, String[] tagsName) {
        login(userId, tagsName, null);
    }

    /**
     * Tags are added only after registration succeeds. A failed registration goes straight to the
     * caller's callback.
     */
    private void login(final String userId, final String[] tagsName, @Nullable final Callback<String> loginCallback) {
        register(userId, new Callback<String>() {
            private AdpPushClient client = AdpPushClient.this;
            private String[] tags = tagsName;
            private Callback logCallback = loginCallback;

            @Override
            public void onSuccess(String value) {
                client.addTag(tags, logCallback);
            }

            @Override
            public void onFailure(Throwable t) {
                if(logCallback != null)
                    logCallback.onFailure(t);
            }
        });
    }

    /**
     * Register user and set specific new user's attributes for them
     * @param userId            unique user id
     * @param attributes        new user's attributes
     */
    public void login(String userId, HashMap<String, Object> attributes) {
        login(userId, attributes, null);
    }

    /**
     * Attributes are set only after registration succeeds, using the callback-taking
     * setUserAttributes.
     */
    private void login(final String userId, final HashMap<String, Object> attributes, @Nullable final Callback<String> loginCallback) {
        // Set user with callback
        register(userId, new Callback<String>() {
            private AdpPushClient client = AdpPushClient.this;
            private HashMap<String, Object> userAttributes = attributes;
            private Callback logCallback = loginCallback;

            @Override
            public void onSuccess(String value) {
                client.setUserAttributes(userAttributes, logCallback);
            }

            @Override
            public void onFailure(Throwable t) {
                if(logCallback != null)
                    logCallback.onFailure(t);
            }
        });
    }

    /**
     * Register user and track an event for them
     * @param userId            unique user id
     * @param eventName         event id
     * @param data              data attach to event
     */
    public void login(String userId, String eventName, JSONObject data) {
        login(userId, eventName, data, null);
    }

    /**
     * The event is tracked only after registration succeeds, and it reports to the caller's
     * callback.
     */
    private void login(String userId, final String eventName, final JSONObject data, @Nullable final Callback<String> loginCallback) {
        register(userId, new Callback<String>() {
            private AdpPushClient client = AdpPushClient.this;
            private String evtName = eventName;
            private JSONObject evtData = data;
            private Callback logCallback = loginCallback;

            @Override
            public void onSuccess(String value) {
                client.track(evtName, evtData, logCallback);
            }

            @Override
            public void onFailure(Throwable t) {
                if(logCallback != null)
                    logCallback.onFailure(t);
            }
        });
    }

    /**
     * Register user with specific user id
     * @param userId    unique user id
     * @param userHash  specific hash key for user
     */
    public void login(String userId, String userHash) {
        // userHash is set before registering, so the installation saved for this user carries it.
        this.userHash = userHash;
        register(userId);
    }

    private void login(String userId, String userHash,  @Nullable Callback loginCallback) {
        this.userHash = userHash;
        register(userId, new Callback<String>() {
            private Callback logCallback = loginCallback;
            @Override
            public void onSuccess(String value) {
                if(logCallback != null)
                    logCallback.onSuccess(value);
            }

            @Override
            public void onFailure(Throwable t) {
                if(logCallback != null)
                    logCallback.onFailure(t);
            }
        });
    }

    /**
     * Log out the current user and register as a guest
     */
    public void logout() {
        logout(null);
    }

    /**
     * Registers as a guest with no given id, so a stored guest id is reused, or a new one is
     * generated when none exists.
     */
    private void logout(@Nullable Callback<String> logoutCallback) {
        registerAsGuest(logoutCallback);
    }


    // endregion
}
