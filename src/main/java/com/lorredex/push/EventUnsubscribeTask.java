/*
 * Removes the shared broker client's subscription to one event topic on a pool thread, then
 * reports to a callback on the main thread. On success it clears the subscription-dirty flag and
 * passes the string "true"; any exception is stored and given to onFailure.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class EventUnsubscribeTask extends AsyncTask<Void, Void, Boolean> {
    private String topic;
    private PushServiceManager owner;
    private Callback callback;
    private Exception error;

    EventUnsubscribeTask(final PushServiceManager owner, final String topic, Callback callback) {
        this.owner = owner;
        this.topic = topic;
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        try {
            Log.d(PushServiceManager.CLASS_NAME, "Subscribing on event "+this.topic);
            // A missing connection or client throws here and lands in the catch below.
            PushServiceManager.connection.client.unsubscribe(this.topic);
            InstallSaveCallback.setSubscriptionDirty(this.owner.context, false);
            return true;
        } catch (Exception e) {
            Logger.e(PushServiceManager.CLASS_NAME, "unSubscription Error ", e);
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
