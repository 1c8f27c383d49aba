package com.lorredex.push;

import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.json.JSONObject;
import org.junit.Before;

/** Runs the example host app with the stand-in push service; Host does the host's part. */
public abstract class PushTestBase {
    protected PushServer server;

    @Before
    public void startHost() throws Exception {
        server = Host.start();
    }

    /** Logs the user in and waits until the service holds the installation and the device is connected. */
    protected AdpPushClient loginAndConnect(String user) throws Exception {
        AdpPushClient client = AdpPushClient.get();
        client.login(user);
        Host.await(() -> {
            JSONObject installation = server.installations().get(String.valueOf(client.getInstallationId()));
            return installation != null && user.equals(installation.optString("userId")) && connected();
        });
        return client;
    }

    /** True while the realtime connection is up. */
    protected static boolean connected() {
        ConnectionStatus[] status = new ConnectionStatus[1];
        AdpPushClient.get().getStatus(new Callback<ConnectionStatus>() {
            public void onSuccess(ConnectionStatus value) {
                status[0] = value;
            }

            public void onFailure(Throwable t) {
            }
        });
        return status[0] == ConnectionStatus.CONNECTED;
    }
}
