package com.lorredex.push;

import com.lorredex.push.example.Host;
import com.lorredex.push.server.PushServer;

import org.junit.Before;

/** Runs the example host app with the stand-in push service; Host does the host's part. */
public abstract class PushTestBase {
    protected PushServer server;

    @Before
    public void startHost() throws Exception {
        server = Host.start();
    }
}
