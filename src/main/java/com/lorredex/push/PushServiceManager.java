/*
 * Keeps one MQTT link between the device and a broker and moves push traffic both ways.
 * getInstance builds a singleton holding saved credentials and server settings; initialize then
 * wires system services, screen and network receivers, the event bus and the static
 * ConnectionClient the task classes share. Connects and keepalives run as AsyncTasks, with alarms
 * to PushService for pings and a doubling reconnect delay. Received messages are parsed by topic,
 * checked against a persisted id set, then run as commands, held or dispatched. Offline subscribes
 * and publishes wait for a CONNECTED bus event, and failed non-live publishes are saved and
 * replayed after connecting.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.KeepAliveMqttClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the connection to the MQTT broker: connecting, keepalives, reconnects,
 * subscriptions, publishing and dispatching of received messages.
 */
public class PushServiceManager {
    /**
     * Log tag shared by this class and by the task classes in the package.
     */
    static final String CLASS_NAME = PushServiceManager.class.getName();
    /**
     * A single background thread, used here only to delay the restart after a device id change.
     */
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Written only by ScreenStateReceiver; while false, network-up events and lost connections do
     * not reconnect. It starts true so a network change before any screen broadcast can still
     * reconnect.
     */
    static boolean screenOn = true;

    /**
     * Ids of received messages, shared by every instance and built with a bound of 200. It is
     * filled from the "dataCache" preference in initialize and written back after each new id, so
     * a redelivered message is still caught after a restart.
     */
    private static Collection<String> receivedIds = new BoundedSet<String>(200);
    /**
     * In-app messages held back during a fresh start, each stored as topic, separator and raw
     * payload, and mirrored to the "pendingInAppMsgs" preference so initialize can deliver them
     * later.
     */
    private Collection<String> pendingInAppMessages = new BoundedSet<String>(400);

    private WifiManager wifiManager; //used to handle the wifi locks
    private AlarmManager alarmManager;//the alarm manager that will be used to schedule wakeups for keepalives and reconnection
    private WifiManager.WifiLock wifiLock;
    private BroadcastReceiver screenReceiver;
    private NetworkConnectionIntentReceiver networkReceiver;
    /**
     * Reconnect backoff in milliseconds: starts at 2000, doubled by scheduleReconnect and set back
     * to 2000 after each successful connect.
     */
    private long reconnectDelay;

    /**
     * Set by shutdown and cleared by resetState; while true, connectionLost does not reconnect.
     */
    private boolean cleanUpInProgress = false;

    /**
     * Package-visible because the task classes read preferences through it.
     */
    Context context;

    private EventBus eventBus = EventBus.getDefault();

    /**
     * volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    public static volatile PushServiceManager instance;

    /** Turns maps, lists and arrays into org.json values; the helpers sit in ConnectionClient. */
    interface JsonSerializer { Object toJson(Object object) throws JSONException; }
    /**
     * Delegates to ConnectionClient.toJson, which decides how each value type is converted.
     */
    static final JsonSerializer jsonSerializer = ConnectionClient::toJson;

    /**
     * The one connection wrapper, static so the task classes can reach its client directly. It is
     * created in initialize and kept across shutdown, so every task and keepalive call needs
     * initialize to have run first.
     */
    static ConnectionClient connection;

    /**
     * Recreated on each initialize and closed in shutdown.
     */
    private ServiceBinder<PushServiceManager> binder;

    // Saved connection details
    String userId;
    private String username;
    private String password;
    private String host;
    private String port;
	private boolean useSecure;
    /**
     * installationId, appId and userId are package-visible for SubscribeAllTask, and together form
     * the MQTT client id appId/userId/installationId.
     */
    String installationId;
    String appId;

    /**
     * Double-checked locking on the class: only the first caller's context is kept, and later
     * calls return the same instance whatever context they pass. Building the instance does not
     * initialize it; initialize must still run before connecting.
     */
    public static PushServiceManager getInstance(Context ctx) {
        if (instance == null)
            synchronized (PushServiceManager.class) {
                // check again
                if (instance == null) {
                    instance = new PushServiceManager(ctx);
                }
            }
        return instance;
    }

    /**
     * Creates the manager and loads the saved connection settings.
     */
	private PushServiceManager(Context context) {
        this.context = context;

        // Initial backoff; the first scheduleReconnect doubles it to 4000 ms.
        this.reconnectDelay = 2000;

        // Loads ids, credentials and server settings so the log line below and any later connect
        // have them.
        resetState(); // reset settings

		Logger.d(CLASS_NAME, "Creating PushServiceManager for " + userId);
	}

	/**
	 * Shared by the constructor and initialize: clears the cleanup flag so a manager that was shut
	 * down can reconnect again, and reloads settings that may have changed since.
	 */
	private void resetState(){
		this.cleanUpInProgress = false;
		// Create connection spec & settings
		loadSettings();
	}

	final void initialize() {
        // Settings are reloaded first so the ConnectionClient built below uses current values.
        resetState();

        // get instances of wifi manager and alarm manager to be used later
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Both managers must be fetched before the cancel calls below, which use alarmManager.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // clear any pending keepalive and reconnect alarms
        cancelKeepAlive();
        // Drops alarms and any wifi lock left from an earlier run before new ones are scheduled.
        cancelReconnect();


        Collection<String> cache;
        // Restores the duplicate-detection ids saved by messageArrived, so messages seen before a
        // restart stay ignored.
        if ((cache = (InstallSaveCallback.getSharedPreferences(context)).getStringSet("dataCache", null)) != null) {
            receivedIds.addAll(cache);
        }

        // Registers the onEvent methods below for DeviceEvents, ServiceCommand and String events.
        eventBus.register(this);

        binder = new ServiceBinder<>(PushServiceManager.this);

        //initialise for network changes
        if (networkReceiver == null) networkReceiver = new NetworkConnectionIntentReceiver(context,new ChangeListener() {
            @Override
            public void onChange(Context c, Intent i) {
                synchronized (PushServiceManager.class) {
                    if (isNetworkAvailable()) {

                        Logger.i(CLASS_NAME, "Network available");

                        // With the screen off the network-up event is dropped; a later network
                        // change with the screen on, or an explicit start, reconnects.
                        if (!screenOn) {
                            Logger.i(CLASS_NAME, "Ignore reconnects when screen is off");
                            return;
                        }
                        reconnectIfNeeded();
                    } else {
                        Logger.i(CLASS_NAME, "Network un-available");
                        // Drops any pending reconnect alarm while offline; reconnecting resumes on
                        // the next network-up event.
                        cancelReconnect();
                    }

                }
            }
        });


        // Screen on and off broadcasts update the static screenOn flag through
        // ScreenStateReceiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver(this);
        if (context != null) {
            try {
                // Tries the application context first and falls back to the passed context; if
                // both throw, the failure is only printed and screenOn stays at its last value.
                context.getApplicationContext().registerReceiver(screenReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    context.registerReceiver(screenReceiver, filter);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }



        // Only the first initialize creates the wrapper; its constructor builds the broker client
        // from the settings loaded above, and later calls keep the existing one.
        if (connection == null) {
            connection = new ConnectionClient();
        } else {
            Logger.w(CLASS_NAME, "Already have a connection? Is this service being created twice?");
        }

        // Replays in-app messages held over from a fresh start, now that receivers and the bus are
        // set up.
        deliverPendingInAppMessages();
    }

	/**
	 * Tells whether a message id is already in the duplicate-detection set.
	 */
	static boolean isCached(String id){
		return receivedIds.contains(id);
	}

	static boolean isScreenOn(){
		return screenOn;
	}

	public static boolean isRunning(Context context) {
		// Looks for PushService among all running services by class name; Integer.MAX_VALUE asks
		// for every entry.
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo svcInfo:activityManager.getRunningServices(Integer.MAX_VALUE)){
			if(PushService.class.getName().equals(svcInfo.service.getClassName()))
				return true;
		}
		return false;
	}

    /**
     * Start the PushService client connection to the
     * message broker. This is done async so this function will return immediately.
     * (unless there is a connection already going)
     */
    final void startConnection() {
		// Nothing starts while the SDK or realtime mode is disabled, or while the device is
		// offline.
		if(AdpPushClient.isDisabledSdk()) {return;}
		if (!AdpPushClient.get().isEnabledRealtime()){return;}

        if (ConnectivityUtil.isConnected(context)) {
            if (connection != null) {
                // An existing wrapper that is connected or already connecting blocks a second
                // connect.
                if (connection.isConnecting() || connection.isConnected()) {
                    String statusMsg = (connection.isConnected()?"Connected":"Connecting");
                    Logger.w(CLASS_NAME, "Don't start a connection, we are already "+statusMsg);
                    return;
                } else {
                    // Logs whether the underlying client exists and its own connected state before
                    // starting a new connect.
                    String statusMsg = (connection.client != null)?(connection.client.isConnected()?"Connected":"NotConnected"):("conn.client is null");
                    Logger.w(CLASS_NAME, "Start a connection but our current connection "+statusMsg);
                }
            }
            Logger.d(CLASS_NAME, "Start a connection");
            // The connect runs on the shared thread pool so the broker handshake does not block
            // the caller; the argument 0 is not read.
            new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } else {
            Logger.d(CLASS_NAME, "We are not online, Don't start!");
        }
    }

    /**
     * Restart the PushService connection, disconnecting a connected client first. A connect in
     * progress is left to finish, and no second one starts.
     */
    final void restartConnection() {
		if(AdpPushClient.isDisabledSdk()) {return;}
		if (!AdpPushClient.get().isEnabledRealtime()){return;}

        if (ConnectivityUtil.isConnected(context)) {
            // A connected client is closed first so connect starts from a fresh one; while a
            // connect is running, the ConnectTask constructor sees the connecting flag and the new
            // task does nothing.
            if (connection!=null && !connection.isConnecting() && connection.isConnected()) {
                Logger.w(CLASS_NAME, "Attempt to disconnect existing client first");
                connection.disconnectExistingClient();
            }

            Logger.d(CLASS_NAME, "Restart connection");
            new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

        } else {
            Logger.d(CLASS_NAME, "We are not online, Don't restart!");
        }
    }

    /**
     * Returns whether the client is connected to the PushService
     * @return true if we are connected
     */
    public boolean isConnected() {
        // False before initialize creates the wrapper, and while its client is missing or down.
        return connection != null && connection.isConnected();
    }

    /**
     * Invoked when the KeepAlive alarm goes off; sends a keepalive if we are connected.
     */
    final void sendKeepAlive() {
        // Needs the wrapper from initialize; the ping itself goes out on a pool thread through
        // KeepAliveTask, which also arms the next alarm.
        if (connection.isConnected()) {
            Logger.i(CLASS_NAME, "send keepalive");

            new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

        } else {
            Logger.w(CLASS_NAME, "Don't send keepalive, not connected.");
        }
    }

    /**
     * Builds an explicit intent to PushService carrying the action. Request code 0 and flags 0
     * mean the same action always yields a matching PendingIntent, which is what lets cancel find
     * the alarm set earlier; "KEEP_ALIVE" and "RECONNECT" stay separate because their actions
     * differ.
     */
    private PendingIntent getServicePendingIntent(String action) {
        Intent i = new Intent();
        i.setClass(context, PushService.class);
        i.setAction(action);
        return PendingIntent.getService(context, 0, i, 0);
    }

    /**
     * Stops the keepalive alarm and releases the wifi lock. The lock is nulled even if release
     * throws, so the next connect or keepalive acquires a fresh one. alarmManager must already be
     * set by initialize.
     */
    final void cancelKeepAlive() {
        Logger.i(CLASS_NAME, "Cancel keepalive & release lock");

        alarmManager.cancel(getServicePendingIntent("KEEP_ALIVE"));
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (Exception ex) {
                Logger.i(CLASS_NAME, "Wifi lock release failed");
            }
            wifiLock = null;
            Logger.i(CLASS_NAME, "Wifi lock released");
        }
    }

    public void scheduleReconnect() {
        // The backoff wraps around instead of holding at the cap: once it has reached 120000, the
        // next call starts over.
        if (reconnectDelay >= 120000) { //2 minute max delay
            reconnectDelay = 2000;
        }

        // Doubling with a cap: from 2000 the delays run 4000, 8000, 16000, 32000, 64000, then
        // min(128000, 120000) = 120000; the call after that resets to 2000 and yields 4000 again.
        reconnectDelay = Math.min(reconnectDelay << 1, 120000);

        Logger.i(CLASS_NAME, "Scheduling reconnect timer in " + reconnectDelay + "ms.");

        PendingIntent pendingIntent = getServicePendingIntent("RECONNECT");

        // Cancelling first leaves at most one pending reconnect alarm.
        alarmManager.cancel(pendingIntent);

        // RTC_WAKEUP wakes the device at a wall-clock time, here now plus the delay.
        alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + reconnectDelay,
                pendingIntent);

    }

    public void cancelReconnect() {
        Logger.i(CLASS_NAME, "Canceling reconnect");

        // Matches the alarm set by scheduleReconnect through the same action.
        alarmManager.cancel(getServicePendingIntent("RECONNECT"));
    }

    /**
     * Starts a connect only when enabled, online and neither connected nor connecting; called from
     * the network listener and from connectionLost.
     */
    final void reconnectIfNeeded() {
		if(AdpPushClient.isDisabledSdk()) {return;}
		if (!AdpPushClient.get().isEnabledRealtime()){return;}

        if (ConnectivityUtil.isConnected(context)) {
            if (connection!=null && (connection.isConnected() || connection.isConnecting())) {
                String state = (connection.isConnected())?"Connected":"Connecting";
                Logger.w(CLASS_NAME, "We are "+state+", don't reconnect");
                return;
            }

            Logger.d(CLASS_NAME, "Reconnect a connection");

            new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

        } else {
            Logger.w(CLASS_NAME, "We are not online, don't reconnect");
        }
    }

    /**
     * Tears down the connection, stops the service and releases receivers, binder and event subscriptions.
     */
    final void shutdown() {
        // Set first so any connectionLost that arrives during teardown does not start a reconnect.
        cleanUpInProgress = true;

        cancelReconnect();
        cancelKeepAlive();
        // The static wrapper itself is kept, and a later initialize reuses it.
        if (connection!=null) connection.disconnectExistingClient();

        context.stopService(new Intent(context, PushService.class));

        // Dropping the receiver reference lets a later initialize create a new one.
        if (networkReceiver != null) {
            networkReceiver.unregister();
            networkReceiver = null;
        }

        if (screenReceiver != null) {
            try {
                // Mirrors the registration in initialize: application context first, then the
                // passed context.
                context.getApplicationContext().unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    context.unregisterReceiver(screenReceiver);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            this.screenReceiver = null;
        }

        if (binder != null) {
            // close drops the binder's reference to this manager, so getService must not be called
            // on it afterwards.
            binder.close();
            binder = null;
        }

        // Stops delivery to this manager's onEvent methods; one-shot listeners registered by the
        // subscribe and publish methods are separate objects and stay registered.
        eventBus.unregister(this);
    }

    /*
     * Get the current status as it has been set internally
     */
    public ConnectionStatus getStatus() {
        // Holds the class lock for a consistent view. Connected is checked before connecting
        // because ConnectTask clears the connecting flag only after connect returns, so for a
        // short time both are true and this reports CONNECTED.
        synchronized (PushServiceManager.class) {
            if (connection == null) {
                return ConnectionStatus.NOT_INITIALIZED;
            } else if (connection.isConnected()) {
                return ConnectionStatus.CONNECTED;
            } else if (connection.isConnecting()) {
                return ConnectionStatus.CONNECTING;
            }
            return ConnectionStatus.DISCONNECTED;
        }
    }

    public void onEvent(String event) {

    }

    public void onEvent(DeviceEvents event) {
        // Only DeviceIdChange is handled; other device events are ignored.
        switch (event) {
            case DeviceIdChange:
                Logger.d(CLASS_NAME, "DeviceId changed, time to re-subscribe for new ids...");
                // Waits one second on the scheduler thread, then calls makeSubsDirty and asks
                // PushService to RESTART; the next ConnectTask reloads settings, so the new ids go
                // into the client id and topics.
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        AdpPushClient.get().makeSubsDirty();
                        PushService.performAction(context, "RESTART");
                    }
                }, 1, TimeUnit.SECONDS);
                break;
        }
    }

    public void onEvent(ServiceCommand command) {
        synchronized (PushServiceManager.class) {
            // Only logs the command together with the status, read under the class lock.
            Logger.v(CLASS_NAME, "Got service " + command+" in state "+getStatus());
        }
    }

    /**
     * Each stored entry is split at the separator into topic and raw payload, then parsed and
     * dispatched as if just received; an entry that fails is logged and skipped. Nothing happens
     * when the preference was never written.
     */
    private void deliverPendingInAppMessages() {
        Set<String> inAppMsgs;
        if ((inAppMsgs = (InstallSaveCallback.getSharedPreferences(context)).getStringSet("pendingInAppMsgs", null)) != null) {
            Logger.i(CLASS_NAME, "Delivering in-app messages: " + inAppMsgs.size());
            for (String inAppMsg : inAppMsgs) {
                try {
                    String[] topicAndMsg = inAppMsg.split("_BAHDRPA_");
                    dispatchMessage(parseMessage(topicAndMsg[0], topicAndMsg[1]), topicAndMsg[1]);
                } catch (Exception ex) {
                    Logger.e(CLASS_NAME, "Error delivering in-app message ", ex);
                }
            }
            // Replaces the in-memory set with a fresh empty one and saves that, so every stored
            // entry, delivered or not, is removed after this single pass; commit writes before
            // returning.
            InstallSaveCallback.getSharedPreferences(context).edit().putStringSet("pendingInAppMsgs", new HashSet<String>(Arrays.asList((pendingInAppMessages = new BoundedSet<String>(400)).toArray(new String[pendingInAppMessages.size()])))).commit();
        }
    }

    private boolean isNetworkAvailable() {
        // Used by the network listener, connectionLost and ConnectTask to decide whether retrying
        // makes sense.
        return ConnectivityUtil.isConnected(context);
    }

    /**
     * Reads credentials through InstallSaveCallback and server values from shared preferences;
     * host and port stay null when never saved. Called by resetState and again by ConnectTask
     * before every connect, so changes saved in between take effect.
     */
    private void loadSettings() {

        // get the saved device ID for connecting
        AdpPushClient adpClient = AdpPushClient.get();

        //Auth params
        installationId = adpClient.getInstallationId();
        appId = InstallSaveCallback.getAppId(context);
        userId = InstallSaveCallback.getUserId(context);
        username = InstallSaveCallback.getUsername(context);
        password = InstallSaveCallback.getPassword(context);

        //Server params
        host = InstallSaveCallback.getSharedPreferences(context).getString("host", null);
        port = InstallSaveCallback.getSharedPreferences(context).getString("port", null);
        useSecure = InstallSaveCallback.getSharedPreferences(context).getBoolean("useSecure", true);

        // read energy saver flag and current keep alive value
        getKeepAliveInterval();
    }
	/**
	 * Query our preferences to get the latest keep alive time.
	 *
	 */
	private short getKeepAliveInterval() {

		// Keepalive in seconds, chosen by the current network: mobile data reads "ka-data" with a
		// default of 180, anything else reads "ka-wifi" with a default of 300. A stored 0 or a
		// missing key gives the default; for example "ka-data" = 60 on mobile gives 60, and Wi-Fi
		// with no key gives 300. The int is cast to short, so only values up to 32767 come through
		// unchanged.
		short keepAliveSeconds;

		if ((ConnectivityUtil.isConnectedMobile(context))) { //DATA
			if((keepAliveSeconds = (short) InstallSaveCallback.getSharedPreferences(context).getInt("ka-data", 0))==0)
				keepAliveSeconds = 180; // 3 minutes
		} else {
			if((keepAliveSeconds = (short) InstallSaveCallback.getSharedPreferences(context).getInt("ka-wifi", 0))==0)
				keepAliveSeconds = 300; // 5 minutes
		}
		return keepAliveSeconds;
	}


    /* Start of Service interaction routines */
    public final class ServiceBinder<S> extends Binder {
        /**
         * Weak reference, so holding the binder does not keep the manager alive.
         */
        private WeakReference<S> service;
        public ServiceBinder(S service) {
            this.service = new WeakReference<S>(service);
        }

        public final S getService() {
            return service.get();
        }

        /**
         * The reference field itself is cleared, so a later getService call throws a
         * NullPointerException.
         */
        public final void close(){
            this.service = null;
        }
    }

    /**
     * MQTT connection to the message broker, also receiving the broker callbacks.
     */
    public class ConnectionClient implements MqttCallback {

        /**
         * Inner class that reads the manager's settings, alarm manager and wifi lock directly. The
         * client is replaced on each connect and stays null if the constructor fails.
         */
        KeepAliveMqttClient client; //Connection to the message broker
		/**
		 * Set true by the ConnectTask constructor and false when that task ends or the connection
		 * drops.
		 */
		private boolean connecting = false;

		public ConnectionClient() {
			try {
				ConnectivityUtil.isConnectedMobile(context);
				// create connection spec
				Logger.d(CLASS_NAME, "Initializing new client");
				String brokerProtocol = "tcp://";
				if (useSecure) {
					brokerProtocol = "ssl://";
				}
				Logger.i(CLASS_NAME, "Broker Host " + brokerProtocol + host + port);
				String brokerURL = brokerProtocol + host + port;
				if (appId == null) throw new IllegalStateException("appId not set");
				if (userId == null) throw new IllegalStateException("userId not set");
				if (installationId == null)
					throw new IllegalStateException("installationId not set");
				// appId/userId/installationId identifies this device's session to the broker.
				String mqttClientId = appId + "/" + userId + "/" + installationId;

				this.client = new KeepAliveMqttClient(brokerURL, mqttClientId, null);
			}catch (Exception exc){
				Logger.i(CLASS_NAME, "Connection initialization error: " + exc.toString());
			}
		}

		/**
		 * Disconnects with a 5000 ms quiesce timeout when connected and posts DISCONNECTED, then
		 * always closes the client. Errors from either step are logged, and the closed client
		 * stays referenced until connect replaces it.
		 */
		public final void disconnectExistingClient(){
			if(this.client==null){
				Logger.d(CLASS_NAME, "No existing client to disconnect!");
				return;
			}

			if (this.client.isConnected()) {
				try {
					Logger.d(CLASS_NAME, "Closing old connection first");
					this.client.disconnect(5000);
					eventBus.post(ConnectionStatus.DISCONNECTED);
					Logger.d(CLASS_NAME, "Disconnected");
				} catch (Exception e) {
					Logger.e(CLASS_NAME, "Disconnect error ", e);
				}
			}
			try {
				this.client.close();
				Logger.d(CLASS_NAME, "Closed");
			} catch (Exception e) {
				Logger.e(CLASS_NAME, "Close error ", e);
			}
		}

        /**
         * Runs on a ConnectTask pool thread and throws on failure, which ConnectTask reports and
         * may follow with a reconnect. It rebuilds the client from scratch and connects, then arms
         * the keepalive alarm, takes the wifi lock and resets the backoff; those last steps run
         * only after a successful connect.
         */
        public final void connect() throws Exception {
            Logger.d(CLASS_NAME, "Connection.Connect()");

            // release any lock left open since last connect
            cancelKeepAlive();

            // Keepalive alarm, wifi lock and reconnect alarm from the previous connection are
            // dropped first, so only those set after this connect remain.
            cancelReconnect();

            if(this.client!=null){
                Logger.w(CLASS_NAME, "We already have an initialized client "+this.client.isConnected());
                // The old client is closed first, so only one client with this id is open from
                // here.
                disconnectExistingClient();
            }

            String brokerProtocol = "tcp://";
            if(useSecure){
                brokerProtocol = "ssl://";
            }
            Logger.i(CLASS_NAME, "Broker Host "+brokerProtocol+host+port);
            String brokerURL = brokerProtocol  + host+port;
            if (appId == null)
                throw new IllegalStateException("appId not set");
            if (userId == null)
                throw new IllegalStateException("userId not set");
            if (installationId == null)
                throw new IllegalStateException("installationId not set");
            String mqttClientId = appId + "/" + userId + "/" + installationId;

            client = new KeepAliveMqttClient(
                    brokerURL, mqttClientId, null);

            // Registers this wrapper for connectionLost, messageArrived and deliveryComplete
            // before connecting, so no early callback is missed.
            client.setCallback(this);

            // create connection config
            MqttConnectOptions mco = new MqttConnectOptions();
            mco.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            mco.setUserName(username);
            mco.setPassword(password.toCharArray());
            // A persistent session: the broker keeps subscriptions and queued QoS 1 messages for
            // this client id across reconnects, so SubscribeAllTask only resubscribes when the
            // dirty flag is set.
            mco.setCleanSession(false);
            // Keepalive interval in seconds from the current preferences and network type; connect
            // timeout of 30 seconds.
            mco.setKeepAliveInterval(getKeepAliveInterval());
            mco.setConnectionTimeout(30);

            Logger.d(CLASS_NAME, "New broker client connecting...");
            // connect
            this.client.connect(mco);


            // start a keepalive Sender
            long keepAliveIntervalMS = (long)getKeepAliveInterval()*1000;
            // Seconds turned into milliseconds after widening to long, e.g. 180 becomes 180000.
            Logger.i(CLASS_NAME, "Scheduling keepalive timer in " + keepAliveIntervalMS + "ms.");

            PendingIntent pendingIntent = getServicePendingIntent("KEEP_ALIVE");

            alarmManager.cancel(pendingIntent);

            // From KitKat on the system may defer alarms set with set, so setExact keeps the ping
            // on schedule there. ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the
            // device.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()+keepAliveIntervalMS,
                        pendingIntent);
            } else {
                alarmManager.setExact(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()+keepAliveIntervalMS, pendingIntent);
            }

            // hold a wifi lock while connected
            if (wifiLock == null) {
                // A full Wi-Fi lock keeps Wi-Fi active while connected; only cancelKeepAlive
                // releases it.
                wifiLock =
                        wifiManager.createWifiLock(
                                WifiManager.WIFI_MODE_FULL,
                                "PushService");
                wifiLock.acquire();
                Logger.i(CLASS_NAME, "WifiLock acquired");
            }

            // Subscription IS SEPARATED FROM STARTING CONNECTION

            // reset the reconnect backoff
            reconnectDelay = 2000;

        }

        /**
         * Delegates to the client, and is false when no client has been built.
         */
        public final boolean isConnected() {
            if (this.client == null)
                return false;
            return this.client.isConnected();
        }

		public final boolean isConnecting() {
			return this.connecting;
		}

		/**
		 * ConnectTask and connectionLost change this flag, and getStatus and the connect guards
		 * read it.
		 */
		public final void setConnecting(final boolean value) {
			this.connecting = value;
		}

        /**
         * When MQTT client looses its connection to the broker we'll reconnect
         */
        @Override
        public final void connectionLost(Throwable t) {
            // Called by the client on an unexpected drop. It clears the connecting flag, posts
            // DISCONNECTED for listeners, and drops the keepalive alarm and wifi lock before
            // deciding whether to retry.
            Logger.e(CLASS_NAME, "connection lost(ScreenOn=" + isScreenOn() + ", isCleanUp="+ cleanUpInProgress+"): " + t);

            connecting = false;

            eventBus.post(ConnectionStatus.DISCONNECTED);

            cancelKeepAlive();

            // reconnect only while the network is up, the screen is on and no cleanup is running
            if (isNetworkAvailable() && isScreenOn() && !cleanUpInProgress) {
                // With no network or the screen off nothing is retried here; a later network-up
                // event with the screen on starts it again, and shutdown's flag stops any retry.
                reconnectIfNeeded();
            }
        }

        /**
         * Every received message pushes the keepalive alarm a full interval out and makes sure the
         * wifi lock is held. The message is then parsed by topic and checked by id: a new one is
         * recorded and persisted, then run as a command, dropped when expired or prefixed, held
         * when in-app during a fresh start, or dispatched. Errors inside the handling block are
         * logged and not rethrown.
         */
        @Override
        public final void messageArrived(final String topic, final MqttMessage message) throws Exception {
            Logger.i(CLASS_NAME, "Got message on " + topic + ": " + new String(message.getPayload()) + " length=" + message.getPayload().length);

            long keepAliveIntervalMS = (long)getKeepAliveInterval()*1000;
            Logger.i(CLASS_NAME, "Scheduling keepalive timer in " + keepAliveIntervalMS + "ms.");

            PendingIntent pendingIntent = getServicePendingIntent("KEEP_ALIVE");

            alarmManager.cancel(pendingIntent);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()+keepAliveIntervalMS,
                        pendingIntent);
            } else {
                alarmManager.setExact(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()+keepAliveIntervalMS, pendingIntent);
            }

            if (wifiLock == null) {
                wifiLock =
                        wifiManager.createWifiLock(
                                WifiManager.WIFI_MODE_FULL,
                                "PushService");
                wifiLock.acquire();
                Logger.i(CLASS_NAME, "WifiLock acquired");
            }

            // The raw text is kept next to the parsed message because dispatch broadcasts it
            // unchanged.
            String msgData = new String(message.getPayload());
            ChabokMessage chabokMessage = parseMessage(topic, msgData);
            try {
                // A message without an id skips the duplicate check and ends at the duplicate log
                // below without being dispatched.
                if (chabokMessage.getId() != null) {
                    String key = chabokMessage.getId();

                    // has this message been received before?
                    boolean added;

                    // Checked before add, so a known id leaves added false and nothing is written.
                    if (receivedIds.contains(key)) {
                        added = false;
                    } else {
                        added = receivedIds.add(key);
                        // The whole id set is copied into a new HashSet and saved with apply,
                        // which writes in the background; initialize reads it back.
                        Set<String> ids = new HashSet<String>(Arrays.asList(receivedIds.toArray(new String[receivedIds.size()])));
                        getPreferences().edit().putStringSet("dataCache", ids).apply();
                    }

                    if (added) {
                        if (chabokMessage instanceof  PushMessage) {
                            PushMessage pushMessage = (PushMessage) chabokMessage;
                            // When the data carries the command key, its text is split on spaces
                            // and the first word picks the command case-insensitively. The message
                            // is consumed without dispatch whatever the command is.
                            if (pushMessage.getData() != null && pushMessage.getData().optString("chabokCmd", null) != null) {
                                String[] chabokCmd = pushMessage.getData().optString("chabokCmd", "").split(" ");

                                String cmd = chabokCmd[0];
                                Logger.i(CLASS_NAME, "Push Command " + cmd + ": " + pushMessage.getData());

                                switch (cmd.toLowerCase()) {
                                    // Three words, e.g. "echo bob hi", publish body "hi" to user
                                    // "bob"; any other count sends the default text to this
                                    // device's own userId. The reply gets a time-based id on
                                    // channel "default" and goes through publish, so it is
                                    // non-live.
                                    case "echo":
                                        String echoText = "Please enter a text";
                                        String to = userId;
                                        if (chabokCmd.length == 3) {
                                            to = chabokCmd[1];
                                            echoText = chabokCmd[2];
                                        }
                                        try {
                                            PushMessage pushCommand = new PushMessage();
                                            pushCommand.setId("push-command-" + System.currentTimeMillis());
                                            pushCommand.setCreatedAt(System.currentTimeMillis());
                                            pushCommand.setBody(echoText);
                                            pushCommand.setChannel("default");
                                            pushCommand.setUser(to);
                                            publish(pushCommand, new Callback<Boolean>() {
                                                @Override
                                                public void onSuccess(Boolean result) {
                                                    Logger.d(CLASS_NAME, "Command msg published");
                                                }

                                                @Override
                                                public void onFailure(Throwable exception) {
                                                    Logger.e(CLASS_NAME, "Command msg error ", exception);
                                                }
                                            });
                                        } catch (Exception ex) {
                                            Log.e(CLASS_NAME, "Error in echo command ", ex);
                                        }
                                        break;

                                    // "set-ka-data 60" saves 60 seconds for mobile data, while 0
                                    // or a negative value removes the key so the 180 default
                                    // returns. A non-numeric or out-of-range value makes
                                    // Short.valueOf throw, which the outer catch logs. The new
                                    // value is used at the next getKeepAliveInterval call.
                                    case "set-ka-data":
                                        if (chabokCmd.length > 1) {
                                            short ka = Short.valueOf(chabokCmd[1]);
                                            if (ka > 0) {
                                                Logger.i(CLASS_NAME, "Set data keep alive " + ka);
                                                InstallSaveCallback.getSharedPreferences(context).edit().putInt("ka-data", ka).apply();
                                            } else {
                                                Logger.i(CLASS_NAME, "Clear data keep alive " + ka);
                                                InstallSaveCallback.getSharedPreferences(context).edit().remove("ka-data").apply();
                                            }
                                        }
                                        break;
                                    // Same rules for the Wi-Fi interval, whose default is 300.
                                    case "set-ka-wifi":
                                        if (chabokCmd.length > 1) {
                                            short ka = Short.valueOf(chabokCmd[1]);
                                            if (ka > 0) {
                                                Logger.i(CLASS_NAME, "Set wifi keep alive " + ka);
                                                InstallSaveCallback.getSharedPreferences(context).edit().putInt("ka-wifi", ka).apply();
                                            } else {
                                                Logger.i(CLASS_NAME, "Clear wifi keep alive " + ka);
                                                InstallSaveCallback.getSharedPreferences(context).edit().remove("ka-wifi").apply();
                                            }
                                        }
                                        break;

                                    default:
                                        Logger.w(CLASS_NAME, "Unknown Command " + cmd);
                                }
                                return;
                            }
                            // An expireAt of 0 or less means no expiry; a past one drops the
                            // message, and its id stays recorded so a redelivery is ignored too.
                            if (pushMessage.getExpireAt() > 0 && pushMessage.getExpireAt() < System.currentTimeMillis()) {
                                return;
                            }
                            // Bodies with this prefix are recorded but never dispatched.
                            if (pushMessage.getBody().startsWith("BIBB")) {
                                return;
                            }
                            // During a fresh start in-app messages are queued instead, stored as
                            // topic, separator and raw payload, and the whole set is saved with
                            // commit, which writes before returning. deliverPendingInAppMessages
                            // replays them on the next initialize.
                            if (pushMessage.isInApp() && AdpPushClient.get().isFreshStart()) {
                                pendingInAppMessages.add(topic + "_BAHDRPA_" + msgData);
                                InstallSaveCallback.getSharedPreferences(context).edit().putStringSet("pendingInAppMsgs", new HashSet<String>(Arrays.asList(pendingInAppMessages.toArray(new String[pendingInAppMessages.size()])))).commit();
                                return;
                            }
                        }
                        // Delivery and event messages reach here directly; push messages only
                        // after passing the checks above.
                        dispatchMessage(chabokMessage, msgData);
                        return;
                    }
                }
                // Reached for known ids and for messages with no id.
                Logger.e(CLASS_NAME, "Ignore duplicate message(" + topic + ", " + msgData + ")");
            } catch (Exception ex) {
                Logger.e(CLASS_NAME, "Your onMessage encountered an error ", ex);
            }
        }

		/**
		 * Called by the client when a publish has been fully acknowledged. Like messageArrived it
		 * pushes the keepalive alarm out and makes sure the wifi lock is held. When the token
		 * still carries the message, its payload is read as JSON and posted as an ApiResponse with
		 * PublishDelivered; a payload that is not JSON is printed and nothing is posted.
		 */
		@Override
		public final void deliveryComplete(final IMqttDeliveryToken token) {
			long keepAliveIntervalMS = (long)getKeepAliveInterval()*1000;
			Logger.i(CLASS_NAME, "Scheduling keepalive timer in " + keepAliveIntervalMS + "ms.");

			PendingIntent pendingIntent = getServicePendingIntent("KEEP_ALIVE");

			alarmManager.cancel(pendingIntent);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				alarmManager.set(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime()+keepAliveIntervalMS,
						pendingIntent);
			} else {
				alarmManager.setExact(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime()+keepAliveIntervalMS, pendingIntent);
			}

			if (wifiLock == null) {
				wifiLock =
						wifiManager.createWifiLock(
								WifiManager.WIFI_MODE_FULL,
								"PushService");
				wifiLock.acquire();
				Logger.i(CLASS_NAME, "WifiLock acquired");
			}

			// Topics and message id are used only for the log line.
			String topics = Arrays.toString(token.getTopics());

			Logger.i(CLASS_NAME, "Publish delivered to server on topic " + topics + ": " + token.getMessageId());

			try {
				if (token.getMessage() != null) {
					String msgData = new String(token.getMessage().getPayload());
					JSONObject jObject = new JSONObject(msgData);
					ApiResponse apiResponse = new ApiResponse(jObject, PushStatus.PublishDelivered);
					eventBus.post(apiResponse);
				}
			} catch (MqttException ex) {
				ex.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Recursively converts plain Java values for org.json. Maps become JSONObjects with keys
		 * passed through String.valueOf, iterables and arrays become JSONArrays, and null becomes
		 * JSONObject.NULL; for example a map from "a" to the list [1, 2] gives {"a":[1,2]}.
		 * Infinite or NaN numbers throw, since JSON cannot hold them, and any other type falls
		 * back to toString.
		 */
		public static Object toJson(Object object) throws JSONException {
			if (object == null || object == JSONObject.NULL) {
				return JSONObject.NULL;
			} else if (object instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) object;
				JSONObject result = new JSONObject();
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					result.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
				}
				return result;

			} else if (object instanceof Iterable) {
				JSONArray result = new JSONArray();
				for (Object obj : (Iterable) object) {
					result.put(toJson(obj));
				}
				return result;

			} else if (object.getClass().isArray()) {
				JSONArray result = new JSONArray();
				// Reflection reads primitive arrays such as int[] too, which the Iterable branch
				// does not cover.
				for (int i = 0, length = Array.getLength(object); i < length; i++) {
					result.put(toJson(Array.get(object, i)));
				}
				return result;

			} else if (object instanceof Number) {
				double value = ((Number) object).doubleValue();
				if (Double.isInfinite(value) || Double.isNaN(value)) {
					throw new JSONException("Numbers cannot be infinite or NaN.");
				}
				return object;

			} else if (object instanceof JSONObject || object instanceof JSONArray || object instanceof Boolean || object instanceof String) {
				return object;

			} else {
				// Best. Effort.
				return object.toString();
			}
		}

		/**
		 * Builds a HashMap from a JSONObject, unwrapping nested objects and arrays and turning
		 * JSONObject.NULL into null. A null argument returns null, not an empty map.
		 */
		public static Map<String, Object> fromJson(JSONObject json) {
			if (json == null) return null; // don't create an empty Map

			Map<String, Object> map = new HashMap<String, Object>();
			if (json != null) {
				for (Iterator<?> i = json.keys(); i.hasNext(); ) {
					String key = (String) i.next();
					Object value = unwrapJson(json.opt(key));

					map.put(key, value);
				}
			}
			return map;
		}

		/**
		 * Same for arrays, keeping element order; null gives null.
		 */
		public static List<Object> fromJson(JSONArray array) {
			if (array == null) return null; // don't create an empty list

			List<Object> list = new ArrayList<Object>();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					Object value = unwrapJson(array.opt(i));

					list.add(value);
				}
			}
			return list;
		}

		/**
		 * Shared by both fromJson overloads; anything other than NULL, an object or an array is
		 * returned as is.
		 */
		private static Object unwrapJson(Object object) {
			if (object == JSONObject.NULL) {
				return null;

			} else if (object instanceof JSONObject) {
				return fromJson((JSONObject) object);

			} else if (object instanceof JSONArray) {
				return fromJson((JSONArray) object);

			} else {
				return object;
			}
		}

    }

    /**
     * Sends one MQTT ping on a pool thread and, only when the send succeeds, arms the next
     * KEEP_ALIVE alarm one interval ahead and makes sure the wifi lock is held. If the send
     * throws, the error is logged and the next alarm comes from the next connect, received message
     * or delivery.
     */
    public final class KeepAliveTask extends AsyncTask<Integer, String, Integer> {

        @Override
        protected final Integer doInBackground(Integer... params) {
            // Without a client there is nothing to ping, and no alarm is set.
            if (connection.client == null) {
                Logger.e(CLASS_NAME, "No client connection to send keep alive");
                return 0;
            }

            try {
                Logger.i(CLASS_NAME, "sending keepalive in background");
                connection.client.sendKeepAlive();
                Logger.i(CLASS_NAME, "sent keepalive!");
				// start a keepalive Sender
				long keepAliveIntervalMS = (long)getKeepAliveInterval()*1000;
				Logger.i(CLASS_NAME, "Scheduling keepalive timer in " + keepAliveIntervalMS + "ms.");

				PendingIntent pendingIntent = getServicePendingIntent("KEEP_ALIVE");

				alarmManager.cancel(pendingIntent);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					alarmManager.set(
							AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime()+keepAliveIntervalMS,
							pendingIntent);
				} else {
					alarmManager.setExact(
							AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime()+keepAliveIntervalMS, pendingIntent);
				}
				if (wifiLock == null) {
					wifiLock =
							wifiManager.createWifiLock(
									WifiManager.WIFI_MODE_FULL,
									"PushService");
					wifiLock.acquire();
					Logger.i(CLASS_NAME, "WifiLock acquired");
				}
            } catch (Exception ex) {
                Logger.e(CLASS_NAME, ex.getMessage(), ex);
            }
            return 0;
        }

    }

    /**
     * One connect attempt. The constructor runs on the calling thread and claims the connecting
     * flag before the task is queued, so another ConnectTask created while this one is pending
     * finds the flag set and does nothing.
     */
    public final class ConnectTask extends AsyncTask<Integer, String, Integer> {
        private boolean alreadyConnecting;

        public ConnectTask() {
            if (connection != null) {
                if (connection.connecting) {
                    Logger.w(CLASS_NAME, "Connection already in connecting state...");
                    alreadyConnecting = true;
                    return;
                }

                // CONNECTING is posted before the background work starts, so listeners see it
                // before any result.
                eventBus.post(ConnectionStatus.CONNECTING);

                // now we know we are connecting notify UI
                connection.setConnecting(true);
            } else {
                Logger.w(CLASS_NAME, "No this.connection to use for connecting...");
            }
        }

        @Override
        protected final Integer doInBackground(Integer... params) {
            // A task that found a connect in progress returns before the final
            // setConnecting(false), so it never clears the flag owned by the running task.
            if (alreadyConnecting) {
                return 0;
            }
            Logger.i(CLASS_NAME, "Trying to connect in background...");

            try {
                // Settings are read again so credentials or server values saved since the last
                // load are used.
                loadSettings();

                connection.connect();

                if (appId == null)
                    throw new IllegalStateException("appId not set");
                if (userId == null)
                    throw new IllegalStateException("userId not set");
                if (installationId == null)
                    throw new IllegalStateException("installationId not set");
                String mqttClientId = appId + "/" + userId + "/" + installationId;

                Logger.i(CLASS_NAME, "Connected to Example Push " + mqttClientId);

                // Wakes the one-shot listeners left by subscribe, subscribeEvent and
                // publishWhenConnected while offline; each repeats its call and unregisters
                // itself.
                eventBus.post(ConnectionStatus.CONNECTED);

                // after a successful connect, resubscribe to the saved topics
                synchronized (PushServiceManager.class) {
                    // Checked again under the class lock because the link may have dropped right
                    // after connect; SubscribeAllTask then does work only when the dirty flag is
                    // set.
                    if (!isConnected()) {
                        Logger.w(CLASS_NAME, "No Connection or not connected, How to subscribe?");
                    } else {
                        new SubscribeAllTask(PushServiceManager.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                }

                // republish messages stored while offline
                Collection<String> msgs = new HashSet<>(50);
                Set<String> cache;
                // Offline entries are copied out and the stored set cleared before republishing,
                // so an entry that fails again can be re-added by publishWithFallback's failure
                // path.
                if ((cache = InstallSaveCallback.getSharedPreferences(context).getStringSet("offlineCache", null)) != null) {
                    msgs.addAll(cache);
                }

                InstallSaveCallback.getSharedPreferences(context).edit().putStringSet("offlineCache", new HashSet<String>()).apply();
                for (String msg : msgs) {
                    Logger.i(CLASS_NAME, "Going to republish offline message " + msg);
                    // An entry holds topic, payload, a flag and the retained value joined by
                    // "_:_", e.g. "app/A/track/buy/42_:_{...}_:_1_:_false". Entries that do not
                    // split into exactly four parts are logged and dropped. Republishing uses live
                    // = false, so the failure path stores them again.
                    String[] msgParts = msg.split("_:_");
                    if (msgParts.length == 4) {
                        try {
                            publishWithFallback(msgParts[0], msgParts[1], false, Boolean.parseBoolean(msgParts[3]), new Callback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {

                                }

                                @Override
                                public void onFailure(Throwable exception) {


                                }
                            });
                        } catch (Exception ex) {
                            Logger.e(CLASS_NAME, "Error publishing offline msg " + msgParts[1], ex);
                        }
                    } else {
                        Logger.i(CLASS_NAME, "Error in parsing offline message " + Arrays.toString(msgParts));
                    }
                }
            } catch (Exception e) {
                // The failure kind is read from the exception text and posted on the bus as a
                // PushStatus.
                Logger.i(CLASS_NAME, "Connect Exception: " + e.toString());
                // notify UI we have failed
                if (e.toString().contains("SocketTimeoutException")) {
                    Logger.i(CLASS_NAME, "Send timeout event to State Machine: " + e.getMessage());
                    eventBus.post(PushStatus.SOCKET_TIMEOUT);
                } else if (e.toString().contains("ECONNREFUSED")) {
                    Logger.d(CLASS_NAME, "Connection refused: " + e.toString());
                    eventBus.post(PushStatus.CONNECTION_REFUSED);
                } else {
                    eventBus.post(PushStatus.CONNECTION_ERROR);
                }

                // Schedule a reconnect if we failed to connect
                if (isNetworkAvailable() && !(e instanceof IllegalStateException)) {
                    // IllegalStateException means ids are missing, which a retry would not change,
                    // so only other failures with the network up schedule a backoff reconnect.
                    scheduleReconnect();
                }
            }
            // Runs after both success and failure so a later connect is not blocked by a stale
            // flag.
            connection.setConnecting(false);
            return 0;
        }

    }

	/**
	 * Offline, the request is parked in a one-shot bus listener that repeats this call on the
	 * first CONNECTED event and then unregisters; the callback is not called until then. Online,
	 * the channel is resolved to a topic and subscribed by SubscribeTask. A channel with more than
	 * one slash makes getChannelTopic throw to the caller.
	 */
	final void subscribe(final String channel, final boolean live, final Callback<String> clbk) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                Logger.w(CLASS_NAME, "No Connection or not connected, delay subscribe");
                eventBus.register(
                        new Object() {
                            private String pendingChannel;
                            private boolean pendingLive;
                            private Callback pendingCallback;
                            private PushServiceManager owner;

                            {
                                owner = PushServiceManager.this;
                                this.pendingChannel = channel;
                                this.pendingLive = live;
                                this.pendingCallback = clbk;
                            }

                            // EventBus calls this on the posting thread, here ConnectTask's pool
                            // thread, so the repeated subscribe runs there.
                            public void onEvent(ConnectionStatus status) {
                                if (status == ConnectionStatus.CONNECTED) {
                                    owner.subscribe(pendingChannel, pendingLive, pendingCallback);
                                    owner.eventBus.unregister(this);
                                }
                            }
                        }
                );
            } else {
                String topicAddress = getChannelTopic(channel);

                new SubscribeTask(PushServiceManager.this, topicAddress, live, clbk).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }

	/**
	 * Same deferral as subscribe, for the event topic app/<appId>/event/<event>/<installationId>,
	 * subscribed by EventSubscribeTask.
	 */
	final void subscribeEvent(final String event, final String installationId, final boolean live, final Callback<String> clbk) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                Logger.w(CLASS_NAME, "No Connection or not connected, Delay event subscribe");
                eventBus.register(
                        new Object() {
                            private String pendingEvent;
                            private String pendingInstallationId;
                            private boolean pendingLive;
                            private Callback pendingCallback;
                            private PushServiceManager owner;

                            {
                                owner = PushServiceManager.this;
                                this.pendingEvent = event;
                                this.pendingInstallationId = installationId;
                                this.pendingLive = live;
                                this.pendingCallback = clbk;
                            }

                            public void onEvent(ConnectionStatus status) {
                                if (status == ConnectionStatus.CONNECTED) {
                                    owner.subscribeEvent(pendingEvent, pendingInstallationId, pendingLive, pendingCallback);
                                    owner.eventBus.unregister(this);
                                }
                            }
                        }
                );
            } else {
                String topicName = buildEventTopic(event, installationId);

                new EventSubscribeTask(PushServiceManager.this, topicName, live, clbk).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }

	/**
	 * Not deferred: offline, the callback fails at once on the calling thread with "Not
	 * Connected".
	 */
	final void unsubscribeEvent(final String event, final String installationId, Callback<String> clbk) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                Logger.w(CLASS_NAME, "No Connection or not connected, Delay event unsubscribe");
                clbk.onFailure(new Exception("Not Connected"));
            } else {
                String topicName = buildEventTopic(event, installationId);

                new EventUnsubscribeTask(PushServiceManager.this, topicName, clbk).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }

	/**
	 * Like unsubscribeEvent it fails at once when offline; online the channel is resolved as in
	 * subscribe and removed by UnsubscribeTask.
	 */
	final void unsubscribe(final String channel, Callback<Boolean> clbk) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                Logger.w(CLASS_NAME, "No Connection or not connected, How to unsub?");
                clbk.onFailure(new Exception("Not Connected"));
            } else {
                String topicAddress = getChannelTopic(channel);

                new UnsubscribeTask(PushServiceManager.this, topicAddress, clbk).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }

    /**
     * Maps a channel name to a user topic: "news" gives app/<appId>/user/public/news,
     * "private/news" gives the same path under this userId, and any other two-part name such as
     * "sports/news" goes to public with its second part. The test is contains, so "xprivate/news"
     * also counts as private. Three or more parts throw IllegalArgumentException.
     */
    private String getChannelTopic(String channel) {
        String[] split = channel.split("/");
        if (split.length == 1) {
            return buildUserTopic("public", channel);
        } else if (split.length == 2) {
            return channel.contains("private/") ? buildUserTopic(userId, split[1]) : buildUserTopic("public", split[1]);
        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + channel);
        }
    }

    /**
     * Joins app/<appId>/user/<user>/<channel>.
     */
    private String buildUserTopic(String user, String channel) {
        return new StringBuilder("app")
                .append("/")
                .append(appId)
                .append("/user/")
                .append(user)
                .append("/")
                .append(channel)
                .toString();
    }

    /**
     * Differs from getChannelTopic: a two-part name is used directly as user/channel, so
     * "bob/news" gives app/<appId>/user/bob/news, while a single part goes under this userId
     * rather than public. SubscribeAllTask uses it for saved topics and the installation id.
     */
    final String getUserTopic(String channel) {
        String[] split = channel.split("/");

        if (split.length == 2) {
            return new StringBuilder("app")
                    .append("/")
                    .append(appId)
                    .append("/user/")
                    .append(channel)
                    .toString();
        } else if (split.length == 1) {
            return new StringBuilder("app")
                    .append("/")
                    .append(appId)
                    .append("/user/")
                    .append(userId)
                    .append("/")
                    .append(channel)
                    .toString();
        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + channel);
        }
    }

    /**
     * Joins app/<appId>/event/<event>/<subject>; the subject is an installation id or another id.
     */
    private String buildEventTopic(String event, String subject) {
        return new StringBuilder("app")
                .append("/")
                .append(appId)
                .append("/event/")
                .append(event)
                .append("/")
                .append(subject)
                .toString();
    }

    /**
     * Fifth path segment, e.g. "news" from app/A/user/bob/news; a topic with fewer than five
     * segments throws ArrayIndexOutOfBoundsException.
     */
    private static String getTopicName(String topic) {
        String[] split = topic.split("/");
        return split[4];
    }

    /**
     * Fourth and fifth segments, e.g. "bob/news" from app/A/user/bob/news.
     */
    private static String getChannelKey(String topic) {
        String[] split = topic.split("/");
        return split[3] + "/" + split[4];
    }

    /**
     * Picks the message type from the topic. Topics containing /delivery/ become delivery messages
     * named by the fifth segment, and topics containing /event/ become event messages, e.g.
     * app/A/event/click/inst1 gives event "click" for "inst1". Everything else is parsed from JSON
     * as a push message on the channel key.
     */
    private ChabokMessage parseMessage(String topic, String msgData) {
        ChabokMessage message;
        if (topic.contains("/delivery/")) {
            message = new DeliveryMessage(getTopicName(topic), msgData);
            message.setChannel(topic);
            Logger.i(CLASS_NAME, "Delivery message " + getTopicName(topic) + ", " + msgData);
        } else if (topic.contains("/event/")) {
            String event = topic.split("/")[3];
            message = new EventMessage(event, getTopicName(topic), msgData);
            message.setChannel(topic);
            Logger.i(CLASS_NAME, "Event message " + getTopicName(topic) + ", " + msgData);
        } else {
            try {
                message = PushMessage.fromJson(msgData, getChannelKey(topic));
            } catch (Throwable e) {
                // A payload that fails to parse still yields a push message carrying the error
                // text as its body, a constant id and the current time. Because that id never
                // changes, messageArrived's duplicate check passes only the first such message
                // while the id stays recorded.
                Logger.e(CLASS_NAME, e.getMessage(), e);
                String errorMsg = "error: " + e.getMessage() + " on received data " + msgData;
                message = new PushMessage();
                message.setChannel(getChannelKey(topic));
                message.setId("fixMockUUID");
                ((PushMessage) message).setBody(errorMsg);
                ((PushMessage) message).setCreatedAt(System.currentTimeMillis());
            }
        }
        return message;
    }

    private void dispatchMessage(ChabokMessage message, String msgData) {
        // Push messages with the notify flag go to notifyNewMessage, and every push message is
        // broadcast with its channel and the raw payload as extras.
        if (message instanceof PushMessage) {
            if (((PushMessage) message).isNotify()) {
                AdpPushClient.get().notifyNewMessage((PushMessage) message);
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(message.getIntentType());
            // Category and package are both set to this app's package, so only receivers inside
            // this app get the broadcast.
            broadcastIntent.addCategory(context.getPackageName());
            broadcastIntent.setPackage(context.getPackageName());
            broadcastIntent.putExtra("com.lorredex.push.client.MSGRECVD_TOPIC", message.getChannel());
            broadcastIntent.putExtra("com.lorredex.push.client.MSGRECVD_MSGBODY", msgData);

            context.sendBroadcast(broadcastIntent);
        }

        // Every message type is also posted on the bus, but only when a subscriber exists for its
        // class.
        if (eventBus.hasSubscriberForEvent(message.getClass())) {
            eventBus.post(message);
        }
    }

    /**
     * An empty or missing user is set to "*" on the passed message itself, and "*" maps to
     * "public" in the topic app/<appId>/publish/<user>/<channel>. The publish is non-live and
     * non-retained, so a failure while connected is saved for republishing.
     */
    public void publish(PushMessage pushMessage, Callback<Boolean> callback) {
        if (pushMessage.getUser() == null || pushMessage.getUser().isEmpty()) {
            pushMessage.setUser("*");
        }
        String user = pushMessage.getUser().equals("*") ? "public" : pushMessage.getUser();
        String topicAddress = new StringBuilder("app")
                .append("/")
                .append(appId)
                .append("/publish/")
                .append(user)
                .append("/")
                .append(pushMessage.getChannel())
                .toString();
        publishWithFallback(topicAddress, pushMessage.toJson(), false, false, callback);
    }

    /**
     * Connected, it publishes now through PublishTask. Offline, it parks the request in a one-shot
     * listener that on CONNECTED asks RetryPolicy whether to skip it, otherwise repeats this call,
     * and unregisters itself either way; the callback waits until then. Offline track and event
     * publishes also post a fallback signal on the bus at once.
     */
    final void publishWhenConnected(final String topic, final String json, final boolean live, final boolean retained, final Callback<Boolean> callback) {
        if (!isConnected()) {
            eventBus.register(
                    new Object() {
                        private boolean pendingLive;
                        private String payload;
                        private String pendingTopic;
                        private boolean pendingRetained;
                        private Callback pendingCallback;
                        private PushServiceManager owner;

                        {
                            owner = PushServiceManager.this;
                            this.payload = json;
                            this.pendingTopic = topic;
                            this.pendingLive = live;
                            this.pendingRetained = retained;
                            this.pendingCallback = callback;
                        }

                        public void onEvent(ConnectionStatus status) {
                            if (status == ConnectionStatus.CONNECTED) {
                                try {
                                    // Errors from the policy or the repeated call are printed, and
                                    // the listener is still unregistered below.
                                    boolean ignoreFallbackRequest = RetryPolicy.getInstance().ignoreRetryPublishEvent(payload);
                                    if (ignoreFallbackRequest) {
                                        Logger.d(Logger.TAG, "-- Ignore publishing delivered events..... by fallback request for fallback publish.  topic = "+pendingTopic);
                                    } else {
                                        owner.publishWhenConnected(pendingTopic, payload, pendingLive, pendingRetained, pendingCallback);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                owner.eventBus.unregister(this);
                            }
                        }
                    }
            );

            // Order matters: the clientEvent prefix is tested before the general event prefix,
            // which it also matches. Track topics are posted as type 2, other event topics as type
            // 3, and clientEvent topics only signal NeedToSendWithFallbackRequest.
            if (topic.contains(new StringBuilder().append("app/").append(appId).append("/track/").toString())) {
                publishTrackEvent(topic, json, 2);
            } else if (topic.contains(new StringBuilder().append("app/").append(appId).append("/event/clientEvent/").toString())) {
                eventBus.post(PushStatus.NeedToSendWithFallbackRequest);
            } else if (topic.contains(new StringBuilder().append("app/").append(appId).append("/event/").toString())) {
                publishTrackEvent(topic, json, 3);
            }
        } else {
            new PublishTask(PushServiceManager.this, topic, json, live, retained, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Wraps the payload for the bus as {"type": type, "data": payload plus "eventName"}, where
     * eventName is the fourth segment, e.g. "buy" from app/A/track/buy/42. A payload that is not a
     * JSON object is printed and nothing is posted.
     */
    private void publishTrackEvent(final String topic, final String json, int type) {
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject data = new JSONObject(json);
            String eventName = topic.split("/")[3];
            data.put("eventName", eventName);

            jsonObject.put("type", type);
            jsonObject.put("data", data);
            ApiResponse apiResponse = new ApiResponse(jsonObject, PushStatus.NotConnectedToPushTrackEvent);
            eventBus.post(apiResponse);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track publishes go to app/<appId>/track/<eventName>/<id>; every other type uses the event
     * topic. Results are only logged.
     */
    final void publishReliably(EventType publishType, String eventName, String id, final String data, final boolean live, final boolean retained) {

        String topic = null;
        switch (publishType) {
            case track:
                topic = new StringBuilder().append("app").append("/").append(appId)
                        .append("/track/").append(eventName).append("/").append(id).toString();
                break;
            case event:
                topic = buildEventTopic(eventName, id);
                break;
            default:
                topic = buildEventTopic(eventName, id);
                break;
        }

        publishWithFallback(topic, data, live, retained,
                new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Logger.i(CLASS_NAME, "publishReliably success " + result);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        Logger.e(CLASS_NAME, "publishReliably failed " + exception.getMessage());
                    }
                }
        );
    }

    /**
     * Adds the offline store to publishWhenConnected. When the publish fails and live is false,
     * the entry topic_:_data_:_1_:_retained joins the "offlineCache" set, which ConnectTask
     * replays after the next connect; live publishes are only reported. As it is a set, identical
     * entries are kept once. A synchronous exception is logged and passed to onFailure.
     */
    private void publishWithFallback(final String topic, final String data, final boolean live, final boolean retained, final Callback<Boolean> callback) {
        try {
            publishWhenConnected(topic, data, live, retained, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable exception) {
                    if (!live) {
                        // keep the message to republish after the next connect
                        Logger.i(CLASS_NAME, "Storing offline message " + topic + ": " + data);
                        Collection<String> msgs = new HashSet<String>(50);
                        Set<String> cache;
                        if ((cache = InstallSaveCallback.getSharedPreferences(context).getStringSet("offlineCache", null)) != null) {
                            msgs.addAll(cache);
                        }
                        msgs.add(topic + "_:_" + data + "_:_" + 1 + "_:_" + retained);
                        InstallSaveCallback.getSharedPreferences(context).edit().putStringSet("offlineCache", new HashSet<String>(Arrays.asList(msgs.toArray(new String[msgs.size()])))).apply();
                    }
                    callback.onFailure(exception);
                }
            });
        } catch (Exception ex) {
            Logger.e(CLASS_NAME, "Couldn't Publish Message ", ex);
            callback.onFailure(ex);
        }
    }

    /**
     * Shorthand for the shared preferences that hold messageArrived's id cache.
     */
    private SharedPreferences getPreferences() {
        return InstallSaveCallback.getSharedPreferences(context);
    }
}
