package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Registers itself, on creation, for connectivity changes and passes each one to the listener,
 * which checks the network itself. {@link #unregister()} stops it.
 */
class NetworkConnectionIntentReceiver extends BroadcastReceiver {
    private final Context context;
    private final ChangeListener listener;

    /**
     * CONNECTIVITY_ACTION is deprecated on newer platforms; the warning is silenced.
     */
    @SuppressWarnings("deprecation")
    NetworkConnectionIntentReceiver(Context context, ChangeListener listener) {
        // The application context keeps no activity alive, and unregister uses the same context
        // that registered.
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Each instance registers once here, so unregister() must be called exactly once. A second
        // call throws IllegalArgumentException.
        this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onChange(context, intent);
    }

    void unregister() {
        context.unregisterReceiver(this);
    }
}
