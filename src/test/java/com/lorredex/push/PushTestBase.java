package com.lorredex.push;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorredex.push.server.PushServer;

import org.junit.BeforeClass;

import java.util.concurrent.Callable;

/** Starts the stand-in push service once per test JVM and waits on the SDK's threads. */
public abstract class PushTestBase {
    protected static PushServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PushServer.start();
    }

    /** Idles the main looper until the condition holds (the SDK works on background threads too). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
