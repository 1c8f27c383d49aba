/*
 * Shows a notification for one PushMessage off the main thread, sending it through
 * ChabokFirebaseMessaging with the application context and the Activity class given as
 * targetClass. doInBackground returns true in every case, and onPostExecute only logs the finish.
 */
package com.lorredex.push;

import android.os.AsyncTask;

final class NotifyMessageTask extends AsyncTask<Void, Void, Boolean> {
    private AdpPushClient client;
    private PushMessage message;
    private Class targetClass;

    NotifyMessageTask(AdpPushClient client, Class targetClass, PushMessage message) {
        this.client = client;
        this.targetClass = targetClass;
        this.message = message;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        Logger.d(Logger.TAG, "~~> Start showing notification in background");
        // The notification is built with badge 0.
        ChabokFirebaseMessaging.sendNotification(this.client.getApplicationContext(), this.targetClass, new ChabokNotification(this.message, 0));
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean aBoolean) {
        Logger.d(Logger.TAG, "~~> Finish showing notification in background");
        super.onPostExecute(aBoolean);
    }
}
