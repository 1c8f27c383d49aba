// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. It answers from
// whether the Play services package is installed on the device, as the real check starts with.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {

    private static final String GMS_PACKAGE = "com.google.android.gms";

    /** The lowest Play services version this client library works with. */
    public static int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            // Only missing, outdated or success come back here; the real check also reports a
            // disabled package, as SERVICE_DISABLED.
            return info.versionCode < GOOGLE_PLAY_SERVICES_VERSION_CODE
                    ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    /** A dialog whose button opens the store page of Play services; null when there is nothing to resolve. */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        boolean missing = errorCode == ConnectionResult.SERVICE_MISSING;
        return new AlertDialog.Builder(activity)
                .setMessage(missing
                        ? "This app won't run without Google Play services, which are missing from your device."
                        : "This app won't run unless you update Google Play services.")
                .setPositiveButton(missing ? "Install" : "Update", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS_PACKAGE)), requestCode))
                .create();
    }
}
