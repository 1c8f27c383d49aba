package com.lorredex.push.example;

import android.app.Application;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.config.Environment;

/** The example host app: sets the SDK up as an app does in its Application. */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after DeviceSettings, so the Android id and PBE ciphers are already set.
        AdpPushClient.setApplicationContext(this);
        AdpPushClient.configureEnvironment(Environment.SANDBOX);
    }
}
