/*
 * Runs the push connection as an Android Service. Other code calls performAction to start it with
 * an action string, onStartCommand maps that action to a PushServiceManager call, and lifecycle
 * callbacks shut the manager down. PushServiceManager is fetched through getInstance(this) at each
 * use, and onCreate initializes it before any command runs. Whether the system restarts the
 * service after killing it depends on AdpPushClient.shouldBeSticky at each start.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

public class PushService extends Service {

  private static final String TAG = PushService.class.getName();

  /**
   * Does nothing while the SDK is disabled or, on API 26 and later, while the app is not in the
   * foreground, since the system refuses startService from the background there; any other start
   * failure is logged and swallowed.
   */
  public static void performAction(Context context, String action) {
    if(AdpPushClient.isDisabledSdk()) {
      return;
    }
    Intent pushServiceIntent = new Intent(context, PushService.class);
    pushServiceIntent.setAction(action);
    Logger.d(TAG, "PushService action " + action);

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AdpPushClient.get().isForeground()) {
        return;
      }
      context.startService(pushServiceIntent);
    } catch (Exception e) {
      Logger.w(TAG, "Couldn't start service in foreground (" + AdpPushClient.get().isForeground() + ") with action " + action);
      e.printStackTrace();
    }
  }

  /**
   * Scans the system's running-service list for one whose class name matches PushService; this
   * shows only that the service runs, not that its connection is up.
   */
  public static boolean isRunning(Context ctx) {
    ActivityManager manager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (PushService.class.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.d(TAG, "Creating Chabok PushService");
    PushServiceManager.getInstance(this).initialize();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    Logger.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ onStartCommand " + flags + ", " + startId);

    // A null intent arrives when the system recreates a sticky service, and a missing action comes
    // from a plain start; both just start the connection.
    if (intent == null || intent.getAction() == null) {
      Logger.i(TAG, "Start PushService with empty action");
      PushServiceManager.getInstance(this).startConnection();
    } else {
      Logger.i(TAG, "PushService action " + intent.getAction() + ", foreground:" + AdpPushClient.get().isForeground() + ", screenOn:" + PushServiceManager.isScreenOn());

      switch (intent.getAction()) {
        case "START":
          PushServiceManager.getInstance(this).startConnection();
          break;
        case "RESTART":
          PushServiceManager.getInstance(this).restartConnection();
          break;
        case "KEEP_ALIVE":
          PushServiceManager.getInstance(this).sendKeepAlive();
          break;
        case "RECONNECT":
          PushServiceManager.getInstance(this).reconnectIfNeeded();
          break;
        // Cancels pending reconnect and keep-alive before dropping the existing client; the
        // service itself keeps running.
        case "DISCONNECT":
          PushServiceManager.getInstance(this).cancelReconnect();
          PushServiceManager.getInstance(this).cancelKeepAlive();
          if (PushServiceManager.connection != null)
            PushServiceManager.connection.disconnectExistingClient();
          break;
        case "BackgroundTimeExceeded":
          PushServiceManager.getInstance(this).shutdown();
          break;
        default:
          Logger.w(TAG, "Unrecognized action " + intent.getAction());
          break;
      }
    }
    // START_STICKY asks the system to recreate the service after it is killed, delivering a null
    // intent that the branch above handles; START_NOT_STICKY leaves it stopped.
    if (AdpPushClient.get().shouldBeSticky()) {
      Logger.d(TAG, "service is sticky");
      return Service.START_STICKY;
    } else {
      Logger.d(TAG, "service is not sticky");
      return Service.START_NOT_STICKY;
    }
  }


  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Logger.w(TAG, "PushService removed: " + rootIntent.getAction() + rootIntent);

    // Removing the app's task shuts down the manager and dismisses the client, the same steps
    // onLowMemory takes.
    PushServiceManager.getInstance(this).shutdown();
    AdpPushClient.get().dismiss();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    Logger.w(TAG, "push service low memory...");
    PushServiceManager.getInstance(this).shutdown();
    AdpPushClient.get().dismiss();
    super.onLowMemory();
  }

  @Override
  public void onTrimMemory(int level) {
    Logger.w(TAG, "push service trim memory " + level);
    super.onTrimMemory(level);
  }

  @Override
  public void onDestroy() {
    Logger.i(TAG, "destroying push service");
    PushServiceManager.getInstance(this).shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service cannot be bound; it is driven only through start intents.
    return null;
  }
}
