/*
 * Tracks screen on and off broadcasts in PushServiceManager's static screenOn flag, which the
 * network listener and connectionLost read before reconnecting.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {
    private PushServiceManager owner;

    ScreenStateReceiver(PushServiceManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Logger.i(PushServiceManager.CLASS_NAME, "Screen Off");
            PushServiceManager.screenOn = false;
            // Dropping the pending reconnect alarm means no retry fires while the screen is off.
            this.owner.cancelReconnect();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Logger.i(PushServiceManager.CLASS_NAME, "Screen On");
            PushServiceManager.screenOn = true;
        }
    }
}
