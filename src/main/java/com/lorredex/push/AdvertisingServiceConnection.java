package com.lorredex.push;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Connection to the advertising-id service. {@link #getBinder()} waits, off the main thread, until
 * the service is connected.
 */
final class AdvertisingServiceConnection implements ServiceConnection {
    private static final long CONNECT_TIMEOUT_MS = 10000;

    /**
     * Opens on the first connection only and stays open after a disconnect.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile IBinder binder;

    AdvertisingServiceConnection() {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.binder = service;
        this.connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After this, getBinder throws IllegalStateException until the service connects again.
        this.binder = null;
    }

    /**
     * Blocks until the service is connected; throws if it does not connect within 10 seconds or
     * gives no binder.
     */
    IBinder getBinder() throws InterruptedException, TimeoutException {
        // Connection callbacks arrive on the main thread, so waiting there blocks them until the
        // timeout.
        if (!this.connected.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Advertising id service did not connect");
        }
        IBinder service = this.binder;
        if (service == null) {
            throw new IllegalStateException("Advertising id service gave no binder");
        }
        return service;
    }
}
