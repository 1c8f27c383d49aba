package com.lorredex.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

/**
 * Reads the install referrer off the calling thread and hands it to the callback. The referrer is
 * the one the app received with the install and stored through
 * {@link AdpPushClient#sendInstallReferrer(String, Context)}; its click time is when it was
 * received and the install time is the package's first install time, both in seconds. Nothing is
 * reported while no referrer has been stored.
 */
class InstallReferrerClient {

    InstallReferrerClient(final Context context, final InstallReferrerCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = InstallSaveCallback.getSharedPreferences(context);
                String stored = prefs.getString("CHK_RAW_INSTALL_REFERRER", null);
                // With no stored referrer the callback is never called.
                if (stored == null) return;
                // Stored in milliseconds, reported in seconds: 5999 ms gives 5. The value is 0
                // when no click time was stored.
                long clickTs = prefs.getLong("CHK_RAW_INSTALL_REF_CLICK_TS_L", 0) / 1000;
                long installTs = 0;
                try {
                    installTs = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
                } catch (PackageManager.NameNotFoundException e) {
                    // installTs stays 0 and the callback is still called.
                    Logger.e(Logger.TAG, "Cannot read the app's install time", e);
                }
                // Runs on the pool thread, so the callback must not touch UI directly.
                callback.onInstallReferrerRead(PbeCrypto.decrypt(context, stored), clickTs, installTs);
            }
        });
    }
}
