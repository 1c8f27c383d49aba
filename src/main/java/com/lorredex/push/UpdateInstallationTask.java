/*
 * Runs store.save on a background thread, passing a ResourceUtils built from this task and the
 * client's beforeSend() value. The result is true in every case; callback, installation and client
 * are package-visible so ResourceUtils can reach them through the task.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.MRR.NZV.NZV.KEM;
import com.MRR.NZV.NZV.NZV_2;

final class UpdateInstallationTask extends AsyncTask<Void, Void, Boolean> {
    final AdpPushClient client;
    private KEM store;
    final Callback callback;
    final NZV_2 installation;

    UpdateInstallationTask(AdpPushClient client, KEM store, Callback callback, NZV_2 installation) {
        this.client = client;
        this.store = store;
        this.callback = callback;
        this.installation = installation;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        this.store.save(new ResourceUtils(this), this.client.beforeSend());
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
    }
}
