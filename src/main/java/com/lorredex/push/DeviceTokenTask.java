/*
 * Decides on a background thread whether a newly delivered push token should lead to saving the
 * installation, and applies the token's values to that installation. doInBackground runs under the
 * client's _tokenLock and returns false when the token is ignored or handed to updateDeviceToken
 * instead. Only a true result makes onPostExecute, on the main thread, call saveInstallation with
 * the client's restartServiceState and then clear that flag.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.MRR.NZV.NZV.NZV_2;

import java.util.Locale;

final class DeviceTokenTask extends AsyncTask<Void, Void, Boolean> {
    private AdpPushClient client;
    private NZV_2 installation;
    /**
     * Incoming token data: the token string, its status, any error with code, the callerId naming
     * who delivered it, and a force-update flag.
     */
    private NotificationUtil token;

    DeviceTokenTask(AdpPushClient client, NotificationUtil token, NZV_2 installation) {
        this.client = client;
        this.token = token;
        this.installation = installation;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        Logger.d(AdpPushClient.TAG, "onEvent(DeviceToken).doInBackground()");
        // Serializes token handling across tasks; each return below leaves the synchronized block
        // and releases the lock.
        synchronized (this.client._tokenLock) {
            Logger.d(AdpPushClient.TAG, "_tokenLock acquired");
            Logger.d(AdpPushClient.TAG, String.format(Locale.getDefault(), "DeviceToken doInBackground called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
            if (this.token.getCallerId() != null) {
                // Only tokens coming from ChabokFirebaseMessaging are compared against the stored
                // one; tokens from any other caller, or with no callerId, skip these checks.
                if (this.token.getCallerId().equalsIgnoreCase(ChabokFirebaseMessaging.class.getCanonicalName())) {
                    Logger.d(AdpPushClient.TAG, "token received from Firebase.onNewToken() method");
                    // The token previously stored under "deviceToken"; a first token has nothing
                    // stored yet, so it is dropped here.
                    String oldToken = this.client.getSharedPreferences().getString("deviceToken", null);
                    if (oldToken == null) {
                        Logger.i(AdpPushClient.TAG, "GOT current token ~> null, don't update installation");
                        Logger.d(AdpPushClient.TAG, "_tokenLock released");
                        return false;
                    }
                    // Comparison ignores case, so a token differing only in letter case counts as
                    // unchanged.
                    if (oldToken.equalsIgnoreCase(this.token.getToken())) {
                        Logger.i(AdpPushClient.TAG, "GOT same token, don't update installation");
                        Logger.d(AdpPushClient.TAG, "_tokenLock released");
                        return false;
                    } else if (this.client.isNewInstall) {
                        Logger.i(AdpPushClient.TAG, "this is a new install, so installation dropped!");
                        Logger.d(AdpPushClient.TAG, "_tokenLock released");
                        return false;
                    }
                } else {
                    Logger.d(AdpPushClient.TAG, "token received from Firebase.getInstanceId() method");
                }
            } else {
                Logger.d(AdpPushClient.TAG, "token received from unknown callerId so ... we accept it!");
            }
            // A missing token string still returns true, so an installation is saved with "---" as
            // token, status "ERR" and error code 200.
            if (this.token == null || this.token.getToken() == null) {
                Logger.i(AdpPushClient.TAG, "token ~> null, now registering installation");
                this.installation.setDeviceToken("---");
                this.installation.setTokenStatus("ERR");
                this.installation.setTokenError("Token is null for unknown reason.", 200);
                Logger.d(AdpPushClient.TAG, "_tokenLock released");
                return true;
            }
            this.installation.setDeviceToken(this.token.getToken());
            // Failures while copying status or error are only printed; the token set just above
            // stays on the installation.
            try {
                if (this.token.getTokenStatus() != null) {
                    this.installation.setTokenStatus(this.token.getTokenStatus());
                }
                if (this.token.getTokenErr() != null) {
                    this.installation.setTokenError(this.token.getTokenErr(), this.token.getTokenErrCode());
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            // On SERVICE_NOT_AVAILABLE a retry is scheduled; without force update it falls through
            // to true, so the installation is still saved with the error attached.
            if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(this.token.getTokenErr())) {
                Logger.e(AdpPushClient.TAG, "FCM:SERVICE_NOT_AVAILABLE ~> retryRegistrationBackoff...");
                this.client.retryGetTokenBackoff();
                if (this.token.isForceUpdate()) {
                    return false;
                }
            } else if (this.token.isForceUpdate()) {
                Logger.w(AdpPushClient.TAG, "token force update!");
                this.client.updateDeviceToken(this.token);
                return false;
            }
            Logger.d(AdpPushClient.TAG, "_tokenLock released");
        }
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean canCreateInstallation) {
        if (canCreateInstallation) {
            Logger.i(AdpPushClient.TAG, "Got token, now registering installation");
            this.client.saveInstallation(this.installation, this.client.restartServiceState);
            // Cleared after the save call so a pending restart request is passed to one save only.
            this.client.restartServiceState = false;
        }
    }
}
