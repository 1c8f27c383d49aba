package com.lorredex.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.MRR.NZV.NZV.NZV.YCE;

import java.util.Map;

import org.json.JSONException;

/**
 * Adds client state and a manufacturerId to every outgoing request map before it is sent.
 */
public class ConnectivityUtil implements YCE {
    private AdpPushClient client;

    ConnectivityUtil(AdpPushClient client) {
        this.client = client;
    }

    public ConnectivityUtil() {
    }

    @Override
    public final Map<String, ? extends Object> beforeSendingRequest(Map<String, Object> s) {
        try {
            s.put("isGuest", this.client.isGuestUser());
            s.put("registerTs", this.client.getRegisterTs());
            long appLaunchTime = this.client.getAppLaunchTime();
            // escaped characters in the serialized request are replaced before measuring its length
            String jsonBody = String.valueOf(PushServiceManager.jsonSerializer.toJson(s)).replaceAll("(\\\\.)", "/");
            Integer jsonLength = jsonBody.length();
            // Requires a "deviceType" entry; without it the NullPointerException is caught and
            // printed, and the map is returned without manufacturerId.
            String deviceType = s.get("deviceType").toString();
            String uid = this.client.getUniqueID();
            // A null unique id is passed as an empty string.
            if (uid == null) {
                uid = "";
            }
            String manufacturerId = this.client.getManufacturerId(this.client.getUserId(), uid, deviceType, appLaunchTime, jsonLength);
            // manufacturerId is added only when one was produced. On any failure the map is
            // returned with whatever was already added.
            if (manufacturerId != null) {
                s.put("manufacturerId", manufacturerId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return s;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // A null active network means no connection.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // Type 1 is ConnectivityManager's Wi-Fi type.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == 1) {
            return true;
        }
        return false;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // Type 0 is ConnectivityManager's mobile type.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isConnectedFast(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo != null && networkInfo.isConnected() && isConnectionFast(networkInfo.getType(), networkInfo.getSubtype())) {
            return true;
        }
        return false;
    }

    /**
     * Wi-Fi always counts as fast and non-mobile types never do. Mobile subtypes are
     * TelephonyManager network types, and unknown ones count as slow.
     */
    public static boolean isConnectionFast(int type, int subType) {
        if (type == 1) {
            return true;
        }
        if (type != 0) {
            return false;
        }
        switch (subType) {
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return true;
            case 4:
                return false;
            case 5:
                return true;
            case 6:
                return true;
            case 7:
                return false;
            case 8:
                return true;
            case 9:
                return true;
            case 10:
                return true;
            case 11:
                return false;
            case 12:
                return true;
            case 13:
                return true;
            case 14:
                return true;
            case 15:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns "-" when offline, "WiFi", "T:<type>" for other non-mobile types, or a generation
     * label for mobile. Unknown subtypes give "N:<subtype>", for example "N:20".
     */
    public static String getNetworkClass(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return "-";
        }
        if (activeNetworkInfo.getType() == 1) {
            return "WiFi";
        }
        if (activeNetworkInfo.getType() != 0) {
            return new StringBuilder("T:").append(activeNetworkInfo.getType()).toString();
        }
        switch (activeNetworkInfo.getSubtype()) {
            case 1:
                return "2G";
            case 2:
                return "2G";
            case 3:
                return "3G";
            case 4:
                return "2G";
            case 5:
                return "3G";
            case 6:
                return "3G";
            case 7:
                return "2G";
            case 8:
                return "3G";
            case 9:
                return "3G";
            case 10:
                return "3G";
            case 11:
                return "2G";
            case 12:
                return "3G";
            case 13:
                return "4G";
            case 14:
                return "3G";
            case 15:
                return "3G";
            default:
                return new StringBuilder("N:").append(activeNetworkInfo.getSubtype()).toString();
        }
    }
}
