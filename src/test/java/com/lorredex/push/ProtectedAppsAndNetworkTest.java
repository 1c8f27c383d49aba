/*
 * Runs two checks of device helpers. The first switches the reported manufacturer to test
 * protected-app support. It then shows the guide once with no vendor screen installed, once with
 * one, and once after don't show again is ticked, reading each title from the latest alert dialog.
 * The second logs in, decodes the manufacturerId the server stored, and sets the active network
 * through the connectivity shadow to read its class and speed.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.CheckBox;

import com.lorredex.push.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The protected-apps guide; the network helpers and the request hook's manufacturerId. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedAppsAndNetworkTest extends PushTestBase {

    @Test
    public void protectedAppsGuide() {
        AdpPushClient client = AdpPushClient.get();
        // HUAWEI reports support and Google does not.
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(client.hasProtectedAppSupport());
        ShadowBuild.setManufacturer("Google");
        assertFalse(client.hasProtectedAppSupport());

        Activity activity = Host.activity.get();
        // Without the protected-apps screen there is nothing to show, and the guide is skipped from then on.
        client.showProtectedAppSettings(activity, "Example", "Guide", null);
        // The guide was skipped, so the latest dialog, if there is one, does not carry its title.
        assertNotEquals("Guide", shownTitle());
        // Clears the ProtectedApps preferences so the skip stored by the attempt above no longer
        // blocks the next one.
        activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE).edit().clear().commit();

        // Registering the vendor's protect activity gives the guide a screen to open.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        client.showProtectedAppSettings(activity, "Example", "Guide", "Please add Example");
        assertEquals("Guide", shownTitle());
        // Ticking "don't show again" skips it from then on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        dialog.dismiss();
        client.showProtectedAppSettings(activity, "Example", "Again", null);
        assertNotEquals("Again", shownTitle());
    }

    private static String shownTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until some alert dialog has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * A negative type sets no active network; otherwise the network is connected with the given
     * type and subtype.
     */
    private static void network(int type, int subtype) {
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkClassSpeedAndManufacturerId() throws Exception {
        Context app = Host.app();
        // The request hook adds manufacturerId to the installation: user, unique id and time, then a code.
        AdpPushClient client = loginAndConnect("bob");
        String manufacturerId = server.installations().get(client.getInstallationId()).getString("manufacturerId");
        // Only the user and the unique id are checked, ahead of the time and code.
        assertTrue(new String(Base64.decode(manufacturerId, Base64.DEFAULT)).startsWith("bob," + client.getUniqueID() + ","));

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // EDGE counts as 2G and not fast, WiFi is fast, no network gives - and not connected, and
        // LTE counts as 4G and fast.
        assertEquals("2G", ConnectivityUtil.getNetworkClass(app));
        assertFalse(ConnectivityUtil.isConnectedFast(app));
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("WiFi", ConnectivityUtil.getNetworkClass(app));
        assertTrue(ConnectivityUtil.isConnectedFast(app));
        network(-1, 0);
        assertEquals("-", ConnectivityUtil.getNetworkClass(app));
        assertFalse(ConnectivityUtil.isConnected(app));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", ConnectivityUtil.getNetworkClass(app));
        assertTrue(ConnectivityUtil.isConnectedFast(app));
    }
}
