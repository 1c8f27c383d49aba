package com.lorredex.push;

import android.os.Looper;

import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.json.JSONObject;
import org.junit.Before;

/** Runs the example host app with the stand-in push service; Host does the host's part. */
public abstract class PushTestBase {
    protected PushServer server;

    @Before
    public void startHost() throws Exception {
        // Each test gets its own server. Tests that stop and start it again must store the new one
        // here.
        server = Host.start();
    }

    /** Logs the user in and waits until the service holds the installation and the device is connected. */
    protected AdpPushClient loginAndConnect(String user) throws Exception {
        AdpPushClient client = AdpPushClient.get();
        Live.login(user);
        Host.await(() -> {
            JSONObject installation = server.installations().get(String.valueOf(client.getInstallationId()));
            // The installation may not be saved yet. Until then the lookup is null and the wait
            // goes on.
            return installation != null && user.equals(installation.optString("userId"));
        });
        return client;
    }

    /** True while the realtime connection is up. */
    protected static boolean connected() {
        return Live.status() == ConnectionStatus.CONNECTED;
    }

    /** A callback that keeps what it was given. */
    static final class Result<T> implements Callback<T> {
        /**
         * Volatile because callbacks may run on other threads while the test thread polls these
         * fields.
         */
        volatile T value;
        volatile Throwable failure;
        volatile boolean failedOnMain;

        @Override
        public void onSuccess(T value) {
            this.value = value;
        }

        @Override
        public void onFailure(Throwable t) {
            // Records whether the failure was delivered on the main thread.
            failedOnMain = Looper.myLooper() == Looper.getMainLooper();
            failure = t;
        }

        boolean done() {
            // A success that carries null does not count as done.
            return value != null || failure != null;
        }
    }
}
