/*
 * Adds client state and a computed manufacturerId to outgoing request maps through
 * beforeSendingRequest, and offers static checks of the device's active network. The hook reads
 * all its inputs from the AdpPushClient passed to the package-private constructor; with the public
 * no-arg constructor the client is null, so the hook throws inside its try and returns the map
 * unchanged. Every static check starts from ConnectivityManager's active network info. The mobile
 * subtype table appears twice, as a fast/slow answer in isConnectionFast and as a generation label
 * in getNetworkClass.
 */
package com.lorredex.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.MRR.NZV.NZV.NZV.YCE;

import java.util.Map;

import org.json.JSONException;

public class ConnectivityUtil implements YCE {
    /**
     * Source of guest flag, register time, launch time, ids and the manufacturerId computation;
     * null when the no-arg constructor was used.
     */
    private AdpPushClient client;

    ConnectivityUtil(AdpPushClient client) {
        this.client = client;
    }

    public ConnectivityUtil() {
    }

    @Override
    public final Map<String, ? extends Object> beforeSendingRequest(Map<String, Object> request) {
        try {
            // Both values are put before serialization so they count toward the length passed to
            // getManufacturerId below.
            request.put("isGuest", this.client.isGuestUser());
            request.put("registerTs", this.client.getRegisterTs());
            long appLaunchTime = this.client.getAppLaunchTime();
            // escaped characters in the serialized request are replaced before measuring its length
            String jsonBody = String.valueOf(PushServiceManager.jsonSerializer.toJson(request)).replaceAll("(\\\\.)", "/");
            // Each backslash plus the character after it becomes one "/", so a body containing
            // a\"b (4 characters) measures 3.
            Integer jsonLength = jsonBody.length();
            // A missing "deviceType" entry throws a NullPointerException here, caught below,
            // leaving isGuest and registerTs in the map but no manufacturerId.
            String deviceType = request.get("deviceType").toString();
            String uid = this.client.getUniqueID();
            if (uid == null) {
                // Guarantees getManufacturerId never receives a null unique id.
                uid = "";
            }
            String manufacturerId = this.client.getManufacturerId(this.client.getUserId(), uid, deviceType, appLaunchTime, jsonLength);
            if (manufacturerId != null) {
                // Added after measuring, so its own length is never part of jsonLength; a null
                // result leaves the key absent.
                request.put("manufacturerId", manufacturerId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return request;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which is why every caller
        // checks for null before use.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // A Wi-Fi network that exists but is still connecting counts as not connected.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }

    public static boolean isConnectedFast(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // Only a connected network is judged; the fast/slow decision itself is made by
        // isConnectionFast.
        if (networkInfo != null && networkInfo.isConnected() && isConnectionFast(networkInfo.getType(), networkInfo.getSubtype())) {
            return true;
        }
        return false;
    }

    public static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        // Any connected type other than Wi-Fi or mobile, Ethernet included, is treated as slow.
        if (type != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Returns true exactly for the subtypes getNetworkClass labels "3G" or "4G"; keep the two
        // switches in step when adding a subtype. For example LTE gives true here and "4G" there,
        // EDGE gives false and "2G".
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            default:
                // Subtypes not listed, including ones newer than this table, are reported as slow.
                return false;
        }
    }

    public static String getNetworkClass(Context context) {
        // Unlike the other checks this does not reuse getNetworkInfo, but it reads the same active
        // network info.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            // "-" covers both no active network and one that is not yet connected.
            return "-";
        }
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        }
        if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            // Non-Wi-Fi, non-mobile networks are labelled with their raw type number, for example
            // "T:" followed by the value of getType().
            return new StringBuilder("T:").append(activeNetworkInfo.getType()).toString();
        }
        switch (activeNetworkInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            default:
                // An unlisted subtype value n is reported as "N:n", so new radio types show up as
                // their raw number rather than a generation.
                return new StringBuilder("N:").append(activeNetworkInfo.getSubtype()).toString();
        }
    }
}
