/*
 * Publishes one text payload, encoded as UTF-8, to a topic through the shared broker client on a
 * pool thread, then reports to a callback on the main thread. Success passes Boolean true. Any
 * exception, including a missing connection, is kept and passed to onFailure, where
 * PushServiceManager's fallback may save the message for later.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class PublishTask extends AsyncTask<Void, Void, Boolean> {
    private String topic;
    private String payload;
    private boolean live;
    private boolean retained;
    private Callback callback;
    private Exception error;

    PublishTask(PushServiceManager owner, String topic, String payload, boolean live, boolean retained, Callback callback) {
        this.topic = topic;
        this.payload = payload;
        this.live = live;
        this.retained = retained;
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        try {
            Log.d(PushServiceManager.CLASS_NAME, "Publishing on topic " + this.topic + ": " + this.payload);
            // QoS 0 when live, else 1; retained asks the broker to keep this payload as the last
            // one for new subscribers.
            PushServiceManager.connection.client.publish(this.topic, this.payload.getBytes("UTF-8"), this.live ? 0 : 1, this.retained);
            return true;
        } catch (Exception e) {
            Logger.e(PushServiceManager.CLASS_NAME, "Couldn't Publish Message ", e);
            this.error = e;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            this.callback.onSuccess(true);
        } else {
            this.callback.onFailure(this.error);
        }
    }
}
