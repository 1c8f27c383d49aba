/*
 * Subscribes the shared broker client to one resolved channel topic on a pool thread and reports
 * to a callback on the main thread, passing the string "true" on success. Success also clears the
 * subscription-dirty flag; an exception is stored for onFailure.
 */
package com.lorredex.push;

import android.os.AsyncTask;

final class SubscribeTask extends AsyncTask<Void, Void, Boolean> {
    private String topic;
    private boolean live;
    private PushServiceManager owner;
    private Callback callback;
    private Exception error;

    SubscribeTask(final PushServiceManager owner, final String topic, final boolean live, Callback callback) {
        this.owner = owner;
        this.topic = topic;
        this.live = live;
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        try {
            // QoS 0 for live channels, otherwise QoS 1.
            PushServiceManager.connection.client.subscribe(this.topic, this.live ? 0 : 1);
            InstallSaveCallback.setSubscriptionDirty(this.owner.context, false);
            return true;
        } catch (Exception e) {
            Logger.e(PushServiceManager.CLASS_NAME, "Subscription Error ", e);
            this.error = e;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            this.callback.onSuccess("true");
        } else {
            this.callback.onFailure(this.error);
        }
    }
}
