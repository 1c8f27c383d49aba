package com.lorredex.push;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the platform advertising-id service's binder interface: transaction 1 returns the
 * advertising id, transaction 2 whether ad tracking is limited.
 */
final class AdvertisingServiceInterface {
    /**
     * Must match the service's interface token, or the service rejects the call.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    private static final int IS_LIMIT_AD_TRACKING_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 1;

    private final IBinder binder;

    AdvertisingServiceInterface(IBinder binder) {
        this.binder = binder;
    }

    String getGpsAdid() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Flags 0: a synchronous call that waits for the reply.
            this.binder.transact(GET_ID, data, reply, 0);
            // Rethrows any exception the service wrote into the reply, before the result is read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels are recycled even when the call fails.
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * @param hint passed on to the service as its default for the "limited" answer
     * @return {@code true} if ad tracking is allowed, the inverse of the service's "limited" flag
     */
    Boolean getTrackingEnabled(boolean hint) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(hint ? 1 : 0);
            this.binder.transact(IS_LIMIT_AD_TRACKING_ENABLED, data, reply, 0);
            reply.readException();
            // The service answers nonzero when tracking is limited, so the result is never null.
            return reply.readInt() == 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
