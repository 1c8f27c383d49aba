// Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase.messaging).
// The real service is fed by the Play services app and Google's servers, neither of which exists
// here; a host (a test, the example launcher) calls onNewToken / onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A data message addressed to this app arrived. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The registration token of this app instance changed. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
