// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId. No Firebase servers exist here, so the
// token is one random value issued per app install and kept in the app's preferences until the app's data
// is cleared. Without a FirebaseApp here, the application context is the one given to the SDK.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.lorredex.push.AdpPushClient;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Context context = AdpPushClient.getContext();
        if (context == null) {
            return new Task<>(null, new IllegalStateException("No application context to keep the instance id in"));
        }
        // Runs on the calling thread; the real getInstanceId completes in the background.
        final String token = getOrCreateToken(context);
        return new Task<>(() -> token, null);
    }

    private synchronized String getOrCreateToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
