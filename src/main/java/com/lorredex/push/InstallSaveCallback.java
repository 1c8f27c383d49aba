/*
 * Reports the outcome of saving a device installation and holds static helpers used across the
 * push client. onSuccess and onError update the owner task's client flags, notify and clear its
 * register callback, post status events on the client's event bus and, as their last step, count
 * down the latch that the saving side waits on. Every storage method goes through
 * getSharedPreferences, which caches one SharedPreferences after finding or moving the SDK's prefs
 * file; hex keys are decoded by PbeCrypto and most values are stored encrypted. The other helpers
 * convert between Bundles, JSON and plain Java values, read advertising info by reflection or
 * through a bound service, build MQTT exceptions and test strings.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.MRR.NZV.NZV.NZV.XTU;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import java.util.concurrent.CountDownLatch;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each save gets an instance built with its task and latch; the callbacks read and write the
 * client reached through that task.
 */
public class InstallSaveCallback implements XTU {
    /**
     * Counted down as the last step of both onSuccess and onError, so a waiter resumes after
     * either outcome.
     */
    private CountDownLatch latch;
    /**
     * Supplies the client whose registration state the callbacks change, the installation being
     * saved and the restartService choice.
     */
    private SaveInstallationTask owner;

    InstallSaveCallback(SaveInstallationTask owner, CountDownLatch latch) {
        this.owner = owner;
        this.latch = latch;
    }

    /**
     * Marks the client registered, clears the retry counter and the per-launch flags, records that
     * an installation exists, then starts or restarts the push service before releasing the latch.
     */
    @Override
    public final void onSuccess() {
        Logger.d(AdpPushClient.TAG, "installation.save().onSuccess()");
        Logger.d(AdpPushClient.TAG, String.format(Locale.getDefault(), "installation onSuccess called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
        owner.client.registering = false;
        owner.client.registeredOnce = true;
        AdpPushClient.installationRetries = 0;

        Logger.i("AdpPushLibrary", "Device saved: " + owner.installation.getId());
        // The register callback is cleared after it fires, so a later success or error does not
        // notify it a second time. It fires before REGISTERED is posted: a registration queued
        // meanwhile runs on that post and puts its own callback and user in place.
        if (owner.client.registerCallback != null) {
            owner.client.registerCallback.onSuccess(this.owner.client.userId);
            this.owner.client.registerCallback = null;
        }
        owner.client.eventBus.post(AppState.REGISTERED);
        // Runs the attribute increments that waited for the installation to be sent.
        owner.client.eventBus.post(PushStatus.InstallationSuccessfullySent);

        // The deferred deep link is requested only on a new install, and only when a listener
        // exists to receive it.
        if (owner.client.isNewInstall) {
            if (owner.client.onDeeplinkResponseListener != null || owner.client.deferredDataListener != null) {
                owner.client.getDeferredDeepLink();
            }
        }
        // These resets come after the check above reads isNewInstall; clearing it first would skip
        // the deferred deep-link request.
        owner.client._isLoggedInNow = false;
        owner.client.isNewInstall = false;
        owner.client.userHash = "";
        owner.client.isLaunched = false;

        // Stored under a literal key that is not hex decoded, and this key is one of the six
        // isChabokPrefs requires, so a prefs file counts as the SDK's only after a successful
        // save.
        owner.client.getSharedPreferences().edit().putBoolean("chabokInstallation", true).apply();
        // With restartService the subscriptions are marked dirty and RESTART is sent; otherwise
        // START is sent.
        if (owner.restartService) {
            AdpPushClient.get().makeSubsDirty();
            PushService.performAction(owner.client.getApplicationContext(), "RESTART");
        } else {
            PushService.performAction(owner.client.getApplicationContext(), "START");
        }

        Logger.d(AdpPushClient.TAG, "_installationLatch countdown");
        // Comes last, so a waiting thread resumes only after the flags, events and service action
        // above have been issued.
        this.latch.countDown();
    }

    /**
     * Reverses the registration state, reports the failure to the register callback once, posts
     * DISCONNECTED and FailInstallationReq, schedules a backoff retry and then releases the latch.
     */
    @Override
    public final void onError(Throwable t) {
        Logger.d(AdpPushClient.TAG, "installation.save().onError()");
        Logger.d(AdpPushClient.TAG, String.format(Locale.getDefault(), "installation onError called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
        owner.client.registering = false;
        // Set false here even if an earlier save succeeded.
        owner.client.registeredOnce = false;
        if (this.owner.client.registerCallback != null) {
            this.owner.client.registerCallback.onFailure(t);
            this.owner.client.registerCallback = null;
        }

        Logger.e(AdpPushClient.TAG, "Cannot save device, Reason: " + t.getMessage(), t);
        owner.client.eventBus.post(ConnectionStatus.DISCONNECTED);
        owner.client.eventBus.post(PushStatus.FailInstallationReq);
        // The retry is scheduled before the latch is released.
        owner.client.retryRegistrationBackoff();
        Logger.d(AdpPushClient.TAG, "_installationLatch countdown");
        this.latch.countDown();
    }

    /**
     * Leaves owner and latch null; onSuccess and onError need the two-argument constructor.
     */
    public InstallSaveCallback() {
    }

    // Finds a prefs file holding the SDK's keys and moves it to the fixed prefs file name.
    @Nullable
    private static SharedPreferences findChabokPrefs(File[] files, File prefsDir, Context context) {
        if (files == null) {
            return null;
        } else {
            int length = files.length;

            for (int i = 0; i < length; ++i) {
                File file = files[i];
                String filename = file.getName();
                int pos = filename.lastIndexOf(".");
                // Strips the last extension, e.g. "app_prefs.xml" gives "app_prefs"; a name whose
                // only dot is at index 0, such as ".xml", is kept whole.
                String justName = pos > 0 ? filename.substring(0, pos) : filename;
                Logger.d(Logger.TAG, "=======> getSharedPref: " + justName + ". filename = " + filename);
                // Each file is opened as prefs by its base name, in the order getSharedPreferences
                // sorted them, and the first one that holds every required key is chosen.
                SharedPreferences sharedPreferences = context.getSharedPreferences(justName, Context.MODE_PRIVATE);
                if (isChabokPrefs(sharedPreferences)) {

                    Logger.d(Logger.TAG, "=======> isChabokPref");

                    // The target is the fixed name plus ".xml" in the same shared_prefs directory.
                    File changeFile = new File(prefsDir.getPath() + "/" + "com.MRR.NZV.NZV.LMH" + ".xml");
                    // The open SharedPreferences is returned if the rename fails, so the values
                    // found are still used for this process.
                    if (file.renameTo(changeFile)) {
                        Logger.d(Logger.TAG, "=======> Renamed to " + changeFile.getName());
                        // The fixed name was opened, empty, before the rename; this mode reloads it
                        // from the renamed file, so later writes go there and not to the old name.
                        return context.getSharedPreferences("com.MRR.NZV.NZV.LMH", Context.MODE_MULTI_PROCESS);
                    }

                    return sharedPreferences;
                }
            }

            // Null when no file holds all the required keys, also for an empty directory; the
            // caller then falls back to the fixed name.
            return null;
        }
    }

    /**
     * True only when all six keys are present, whatever their values; missing any single key, for
     * example chabokInstallation before the first successful save, gives false.
     */
    private static boolean isChabokPrefs(SharedPreferences sharedPreferences) {
        return sharedPreferences != null && sharedPreferences.contains("host") && sharedPreferences.contains("applicationId") && sharedPreferences.contains("AppLaunched") && sharedPreferences.contains("userId") && sharedPreferences.contains("port") && sharedPreferences.contains("chabokInstallation");
    }

    /**
     * On the first call tries the fixed-name file, then scans shared_prefs for a file with the
     * SDK's keys, and otherwise opens the fixed name even if it is empty, so a prefs object is
     * returned in every case.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        // Once set, the cached object is returned without checking its keys again, so the scan and
        // rename run at most once while it is set.
        if (cachedPrefs != null) {
            return cachedPrefs;
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.MRR.NZV.NZV.LMH", Context.MODE_PRIVATE);
            if (isChabokPrefs(sharedPreferences)) {
                Logger.d(Logger.TAG, "=======> Open last pref file.");
                cachedPrefs = sharedPreferences;
                return sharedPreferences;
            } else {
                File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
                File[] files = null;
                if (prefsDir.exists() && prefsDir.isDirectory()) {
                    files = prefsDir.listFiles();
                    // PrefsFileComparator sets the scan order, which decides the winner when
                    // several files hold the keys.
                    Arrays.sort(files, new PrefsFileComparator());
                }

                cachedPrefs = findChabokPrefs(files, prefsDir, context);
                if (cachedPrefs == null) {
                    Logger.d(Logger.TAG, "sharedPreferencesInstance is null");
                    // Fallback when nothing matched: the fixed name, where all later writes go.
                    cachedPrefs = context.getSharedPreferences("com.MRR.NZV.NZV.LMH", Context.MODE_PRIVATE);
                }

                Logger.d(Logger.TAG, "sharedPreferencesInstance keys = " + cachedPrefs.getAll().size());
                return cachedPrefs;
            }
        }
    }

    // Keys are given hex encoded; values are stored encrypted.
    public static void setValueToStorage(Context context, String value, String hexKey) {
        String key = PbeCrypto.decodeHex(hexKey);
        String encrypted = PbeCrypto.encrypt(context, value);
        // apply() writes to disk asynchronously, but the in-memory value is visible to getters at
        // once.
        getSharedPreferences(context).edit().putString(key, encrypted).apply();
    }

    private static void removeValueFromStorage(Context context, String hexKey) {
        String key = PbeCrypto.decodeHex(hexKey);
        getSharedPreferences(context).edit().remove(key).apply();
    }

    /**
     * Null is returned when the key is absent, without calling decrypt.
     */
    public static String getEncryptedValueFromStorage(Context context, String hexKey) {
        String key = PbeCrypto.decodeHex(hexKey);
        String stored = getSharedPreferences(context).getString(key, null);
        return stored != null ? PbeCrypto.decrypt(context, stored) : null;
    }

    public static void setIsSupportPlayServices(Context context, boolean supportPlayServices) {
        // A plain, unencrypted boolean under a hex-decoded key; an absent key reads as false.
        String key = PbeCrypto.decodeHex("6e6f47434d");
        getSharedPreferences(context).edit().putBoolean(key, supportPlayServices).apply();
    }

    public static boolean isSupportPlayServices(Context context) {
        String key = PbeCrypto.decodeHex("6e6f47434d");
        return getSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Username, password, user ID, reregistered-from and app ID all follow one pattern: a fixed
     * hex key, an encrypted value, and null from the getter when absent.
     */
    public static void setUsername(Context context, String username) {
        setValueToStorage(context, username, "757365726e616d65");
    }

    public static String getUsername(Context context) {
        return getEncryptedValueFromStorage(context, "757365726e616d65");
    }

    public static void setPassword(Context context, String password) {
        setValueToStorage(context, password, "70617373776f7264");
    }

    public static String getPassword(Context context) {
        return getEncryptedValueFromStorage(context, "70617373776f7264");
    }

    public static void setUserId(Context context, String userId) {
        setValueToStorage(context, userId, "757365724964");
    }

    public static String getUserId(Context context) {
        return getEncryptedValueFromStorage(context, "757365724964");
    }

    public static void removeUserId(Context context) {
        removeValueFromStorage(context, "757365724964");
    }

    public static void setReregisteredFrom(Context context, String userId) {
        setValueToStorage(context, userId, "72657265676973746572656446726f6d");
    }

    public static String getReregisteredFrom(Context context) {
        return getEncryptedValueFromStorage(context, "72657265676973746572656446726f6d");
    }

    public static void removeReregisteredFrom(Context context) {
        removeValueFromStorage(context, "72657265676973746572656446726f6d");
    }

    public static void setAppId(Context context, String appId) {
        setValueToStorage(context, appId, "6170706c69636174696f6e4964");
    }

    public static String getAppId(Context context) {
        return getEncryptedValueFromStorage(context, "6170706c69636174696f6e4964");
    }

    public static void removeAppId(Context context) {
        removeValueFromStorage(context, "6170706c69636174696f6e4964");
    }

    /**
     * A plain boolean under a literal key; the default is true, so subscriptions count as dirty
     * until false is stored.
     */
    public static void setSubscriptionDirty(Context context, boolean isDirty) {
        getSharedPreferences(context).edit().putBoolean("subscriptionDirty", isDirty).apply();
    }

    public static boolean isSubscriptionDirty(Context context) {
        return getSharedPreferences(context).getBoolean("subscriptionDirty", true);
    }

    /**
     * The topic set is stored unencrypted under a literal key.
     */
    public static void setTopics(Context context, Set<String> topics) {
        getSharedPreferences(context).edit().putStringSet("topics", topics).apply();
    }

    public static Set<String> getTopics(Context context) {
        // A new empty HashSet is the default on each call when no topics are stored.
        return getSharedPreferences(context).getStringSet("topics", new HashSet<String>());
    }

    public static Set<String> getTopics(Context context, HashSet<String> defaultValue) {
        return getSharedPreferences(context).getStringSet("topics", defaultValue);
    }

    public static void removeTopicsFromStorage(Context context) {
        getSharedPreferences(context).edit().remove("topics").apply();
    }

    /**
     * Copies each entry into a new map, turning a Datetime into its getTime() value and keeping
     * other values as they are; a null bundle gives null.
     */
    static Map<String, Object> bundleToMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        } else {
            HashMap map = new HashMap();
            Iterator iterator = bundle.keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                Object value = bundle.get(key);
                if (value instanceof Datetime) {
                    map.put(key, ((Datetime)value).getTime());
                } else {
                    map.put(key, value);
                }
            }

            return map;
        }
    }

    /**
     * Each value goes through wrapJsonValue; a key whose put throws is logged and skipped, so the
     * remaining keys are still converted.
     */
    static JSONObject bundleToJson(Bundle bundle) {
        if (bundle == null) {
            return null;
        } else {
            JSONObject jsonObject = new JSONObject();
            Iterator iterator = bundle.keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();

                try {
                    jsonObject.put(key, wrapJsonValue(bundle.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return jsonObject;
        }
    }

    /**
     * Turns a value into something JSONObject accepts: null becomes JSONObject.NULL; JSON types,
     * primitive wrappers and strings pass through; collections, arrays and maps become JSON
     * containers; other java.* types become toString(); Datetime becomes getTime(); anything else,
     * or any exception, gives null. For example, a java.util.Date gives its toString() text.
     */
    private static Object wrapJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        } else {
            if (!(value instanceof JSONArray) && !(value instanceof JSONObject)) {
                if (value.equals(JSONObject.NULL)) {
                    return value;
                }

                try {
                    Class valueClass;
                    if (value instanceof Collection) {
                        return new JSONArray((Collection)value);
                    }

                    if (value.getClass().isArray()) {
                        return arrayToJson(value);
                    }

                    if (value instanceof Map) {
                        return new JSONObject((Map)value);
                    }

                    if (!(value instanceof Boolean) && !(value instanceof Byte) && !(value instanceof Character) && !(value instanceof Double) && !(value instanceof Float) && !(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Short) && !(value instanceof String)) {
                        valueClass = value.getClass();
                        Package valuePackage = valueClass.getPackage();
                        if (valuePackage.getName().startsWith("java.")) {
                            return value.toString();
                        }

                        if (value instanceof Datetime) {
                            return ((Datetime)value).getTime();
                        }

                        return null;
                    } else {
                        return value;
                    }
                } catch (Exception e) {
                    return null;
                }
            } else {
                return value;
            }
        }
    }

    /**
     * Like wrapJsonValue, except that a Datetime passes through unchanged instead of becoming
     * getTime(); nested array elements still go through wrapJsonValue.
     */
    static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        } else {
            if (!(value instanceof JSONArray) && !(value instanceof JSONObject)) {
                if (value.equals(JSONObject.NULL)) {
                    return value;
                }

                try {
                    Class valueClass;
                    if (value instanceof Collection) {
                        return new JSONArray((Collection)value);
                    }

                    if (value.getClass().isArray()) {
                        return arrayToJson(value);
                    }

                    if (value instanceof Map) {
                        return new JSONObject((Map)value);
                    }

                    if (!(value instanceof Boolean) && !(value instanceof Byte) && !(value instanceof Character) && !(value instanceof Double) && !(value instanceof Float) && !(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Short) && !(value instanceof String) && !(value instanceof Datetime)) {
                        valueClass = value.getClass();
                        Package valuePackage = valueClass.getPackage();
                        return valuePackage.getName().startsWith("java.") ? value.toString() : null;
                    } else {
                        return value;
                    }
                } catch (Exception e) {
                    return null;
                }
            } else {
                return value;
            }
        }
    }

    /**
     * Handles primitive and object arrays alike, since Array.get boxes each element before
     * wrapJsonValue; e.g. int[]{1, 2} gives [1,2]. A non-array throws JSONException.
     */
    static JSONArray arrayToJson(Object array) throws JSONException {
        JSONArray result = new JSONArray();
        if (!array.getClass().isArray()) {
            throw new JSONException("Not a primitive array: " + array.getClass());
        } else {
            int length = Array.getLength(array);

            for(int i = 0; i < length; ++i) {
                Object element = Array.get(array, i);
                result.put(wrapJsonValue(element));
            }

            return result;
        }
    }

    /**
     * The reverse of the wrappers: JSONObject.NULL becomes null, objects become HashMaps and
     * arrays become Lists, converted recursively, and other values are returned as they are.
     */
    static Object fromJsonValue(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else {
            Object result;
            if (json instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)json;

                HashMap map = new HashMap();
                String key;
                for(Iterator iterator = jsonObject.keys(); iterator.hasNext(); map.put(key, fromJsonValue(jsonObject.get(key)))) {
                    key = (String)iterator.next();
                }
                result = map;
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)json;
                result = jsonArrayToList(jsonArray);
            } else {
                result = json;
            }
            return result;
        }
    }

    /**
     * Keeps element order and converts each element through fromJsonValue.
     */
    private static List jsonArrayToList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList();

        for(int i = 0; i < array.length(); ++i) {
            Object element = array.get(i);
            list.add(fromJsonValue(element));
        }

        return list;
    }

    /**
     * Throws IllegalStateException on the main thread, rethrows the lookup failure when the
     * com.android.vending package is not installed, and throws IOException when binding to the
     * identifier service fails.
     */
    public static AdvertisingInfo getGooglePlayServicesInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
        } else {
            try {
                PackageManager packageManager = context.getPackageManager();
                // Only a presence check; the returned package info is discarded.
                packageManager.getPackageInfo("com.android.vending", 0);
            } catch (Exception e) {
                throw e;
            }

            AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    AdvertisingServiceInterface gpsInterface = new AdvertisingServiceInterface(connection.getBinder());
                    return new AdvertisingInfo(gpsInterface.getGpsAdid(), gpsInterface.getTrackingEnabled(true));
                } catch (Exception e) {
                    throw e;
                } finally {
                    // The unbind sits in finally, so the connection is released whether reading
                    // succeeds or throws.
                    context.unbindService(connection);
                }
            } else {
                throw new IOException("Google Play connection failed");
            }
        }
    }

    /**
     * Catches Throwable, so an error raised while loading or initialising the class also gives
     * null, not only a missing class.
     */
    private static Class loadClassOrNull(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Calls the public constructor whose parameter types match cArgs exactly; any failure,
     * including one thrown by the constructor, gives null.
     */
    public static Object createInstance(String className, Class[] cArgs, Object... args) {
        try {
            Class clazz = Class.forName(className);
            Constructor constructor = clazz.getConstructor(cArgs);
            return constructor.newInstance(args);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Calls the static AdvertisingIdClient.getAdvertisingIdInfo(Context) through reflection, so
     * that library is needed only at run time; the null instance makes it a static call.
     */
    private static Object getAdvertisingIdClientInfo(Context context) throws Exception {
        Class clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Class[] paramTypes = new Class[]{Context.class};
        Object[] params = new Object[]{context};
        return invokeMethod(clazz, "getAdvertisingIdInfo", (Object)null, paramTypes, params);
    }

    /**
     * Null when the class is absent, a reflective call fails or the result is not a String.
     */
    static String getAdvertisingId(Context context) {
        try {
            Object info = getAdvertisingIdClientInfo(context);
            return (String)invokeMethod(info, "getId", null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Inverts isLimitAdTrackingEnabled, so a limited value of true gives false; null when that
     * flag is null or any step throws.
     */
    static Boolean isAdTrackingEnabled(Context context) {
        try {
            Object info = getAdvertisingIdClientInfo(context);
            Boolean isLimitedTrackingEnabled = (Boolean) invokeMethod(info, "isLimitAdTrackingEnabled", null);
            return isLimitedTrackingEnabled == null ? null : !isLimitedTrackingEnabled;
        } catch (Throwable e) {
            return null;
        }
    }

    // paramTypes is not used; the method is looked up without parameter types.
    static Object invokeMethod(Object instance, String methodName, Class[] paramTypes, Object... params) throws Exception {
        // Looks the method up on the runtime class of instance, so public methods of that class or
        // its supertypes are found.
        Class clazz = instance.getClass();
        return invokeMethod(clazz, methodName, instance, (Class[])null, params);
    }

    private static Object invokeMethod(Class clazz, String methodName, Object instance, Class[] paramTypes, Object... params) throws Exception {
        Method method = clazz.getMethod(methodName, paramTypes);
        if (method == null) {
            return null;
        } else {
            return method.invoke(instance, params);
        }
    }

    /**
     * Reads a public static field; gives null when the class cannot be loaded, while a missing
     * field throws NoSuchFieldException to the caller.
     */
    public static Object readField(String className, String fieldName) throws Exception {
        Class clazz = loadClassOrNull(className);
        if (clazz == null) {
            return null;
        } else {
            Field field = clazz.getField(fieldName);
            if (field == null) {
                return null;
            } else {
                return field.get(null);
            }
        }
    }

    public static MqttException createBrokerException(int reasonCode) {
        // Failed authentication and not authorized give an MqttSecurityException. Any other code
        // gives a plain MqttException.
        return reasonCode != MqttException.REASON_CODE_FAILED_AUTHENTICATION && reasonCode != MqttException.REASON_CODE_NOT_AUTHORIZED ? new MqttException(reasonCode) : new MqttSecurityException(reasonCode);
    }

    /**
     * Compares the exact class name, so only a cause of class GeneralSecurityException itself
     * becomes MqttSecurityException; its subclasses give a plain MqttException.
     */
    public static MqttException createBrokerException(Throwable cause) {
        return cause.getClass().getName().equals("java.security.GeneralSecurityException") ? new MqttSecurityException(cause) : new MqttException(cause);
    }

    /**
     * Unlike loadClassOrNull, only ClassNotFoundException is caught; other errors from loading or
     * initialising the class reach the caller.
     */
    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True when some element equals cs, e.g. "a" against {"b", "a"}; a null cs with null strs also
     * gives true. Each element is compared with element.equals(cs), so a String element never
     * matches a StringBuilder holding the same text.
     */
    public static boolean equalsAny(CharSequence cs, CharSequence[] strs) {
        boolean eq = false;
        if (cs == null) {
            eq = strs == null;
        }

        if (strs != null) {
            for(int i = 0; i < strs.length; ++i) {
                eq = eq || strs[i].equals(cs);
            }
        }

        return eq;
    }


    /**
     * Copies the search characters into an array, using toCharArray directly for a String, and
     * delegates; null searchChars gives false.
     */
    public static boolean containsAny(final CharSequence cs, final CharSequence searchChars) {
        if (searchChars == null) {
            return false;
        }
        char[] chars;
        if (searchChars instanceof String) {
            chars = ((String) searchChars).toCharArray();
        } else {
            int length = searchChars.length();
            chars = new char[searchChars.length()];
            for (int i = 0; i < length; i++) {
                chars[i] = searchChars.charAt(i);
            }
        }
        return containsAny(cs, chars);
    }

    /**
     * Returns true at the first character of cs that appears in searchChars, e.g. "xbz" against
     * "ab" stops at index 1. A matching high surrogate counts only if the following char matches
     * in both sequences, so supplementary characters match as whole pairs.
     */
    public static boolean containsAny(final CharSequence cs, final char[] searchChars) {
        if (isEmpty(cs) || (searchChars == null || searchChars.length == 0)) {
            return false;
        }
        final int csLength = cs.length();
        final int searchLength = searchChars.length;
        final int csLast = csLength - 1;
        final int searchLast = searchLength - 1;
        for (int i = 0; i < csLength; i++) {
            final char ch = cs.charAt(i);
            for (int j = 0; j < searchLength; j++) {
                if (searchChars[j] == ch) {
                    if (Character.isHighSurrogate(ch)) {
                        if (j == searchLast) {
                            // missing low surrogate
                            return true;
                        }
                        // i < csLast keeps cs.charAt(i + 1) inside cs when the high surrogate is
                        // its last char.
                        if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
                            return true;
                        }
                    } else {
                        // not a high surrogate
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
    /**
     * Counts non-overlapping matches, because each search resumes after the previous match: "aaaa"
     * with "aa" gives 2, not 3. Null or empty input gives 0, which also stops an empty sub from
     * looping forever.
     */
    public static int countMatches(CharSequence str, CharSequence sub) {
        if (isEmpty(str) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        while ((idx = str.toString().indexOf(sub.toString(), idx)) != -1) {
            count++;
            idx += sub.length();
        }
        return count;
    }
    /**
     * Filled by the first getSharedPreferences call and returned by every later call.
     */
    private static SharedPreferences cachedPrefs;
}
