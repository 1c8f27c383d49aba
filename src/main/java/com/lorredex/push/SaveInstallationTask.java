/*
 * Saves an installation on a background thread and blocks that thread until the save reports back.
 * Under the owner's _installationLock it starts installation.save with a CountDownLatch of one
 * held by an InstallSaveCallback and waits on that latch, so a second task cannot begin its save
 * until the first has finished. The result is true in every case and onPostExecute does nothing.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.MRR.NZV.NZV.NZV_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

final class SaveInstallationTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Non-private final fields, reachable from the InstallSaveCallback, which receives this task.
     */
    final AdpPushClient owner;
    final NZV_2 installation;
    private HashMap params;
    final AdpPushClient client;
    final boolean restartService;

    SaveInstallationTask(AdpPushClient owner, NZV_2 installation, HashMap params, AdpPushClient client, boolean restartService) {
        this.owner = owner;
        this.installation = installation;
        this.params = params;
        this.client = client;
        this.restartService = restartService;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        Logger.d(AdpPushClient.TAG, "saveInstallation.doInBackground()");
        synchronized (this.owner._installationLock) {
            Logger.d(AdpPushClient.TAG, "_installationLock acquired");
            Logger.i(AdpPushClient.TAG, new StringBuilder("Saving installation ").append(this.installation.getId()).toString());
            Logger.d(AdpPushClient.TAG, String.format(Locale.getDefault(), "installation doInBackground called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
            // A fresh latch per save; it is handed only to the InstallSaveCallback, so only that
            // path can release the wait below.
            CountDownLatch _installationLatch = new CountDownLatch(1);
            this.installation.save(this.params, new InstallSaveCallback(this, _installationLatch), this.owner.beforeSend());
            Logger.d(AdpPushClient.TAG, "_installationLatch await");
            try {
                _installationLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.e(AdpPushClient.TAG, "_installationLatch interrupted");
            }
            Logger.d(AdpPushClient.TAG, "_installationLock released");
        }
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
    }
}
