/*
 * Gets the advertising id and its limit-tracking flag by binding to the Play services
 * advertising-id service and talking to its binder with raw parcels. getAdInfo binds, then waits
 * up to 10 s for the binder on a one-slot queue. It then runs two transactions in turn, the id
 * first and the flag second, and unbinds in every case. It returns null when binding is refused or
 * times out, and lets transaction errors propagate.
 */
package com.duapps.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id straight from Google Play services' advertising-id service, for when
 * its client library is absent. Blocks; never call it on the main thread.
 */
public final class AdvertisingInfoProvider {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final int TRANSACTION_IS_LIMITED = 2;

    private AdvertisingInfoProvider() {
    }

    public static final class AdInfo {
        public final String id;
        public final boolean limitAdTracking;

        AdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }
    }

    /**
     * The advertising id, or null when the service cannot be bound within 10 s.
     */
    public static AdInfo getAdInfo(Context context) throws Exception {
        // The binder arrives through onServiceConnected on the main thread, so waiting for it
        // there would block the very callback the wait needs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot get advertising info on main thread.");
        }
        // Holds one binder; a second connection callback's offer fails without blocking.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        // A refused binding returns null before any wait.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        try {
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                return null;
            }
            return new AdInfo(transactId(binder), transactLimited(binder));
        } finally {
            // Runs after the result, a timeout or a transaction exception alike, so the connection
            // is released in each case once the bind has succeeded.
            context.unbindService(connection);
        }
    }

    private static String transactId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token names the interface, which the service checks before handling the call.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, before the result is read.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean transactLimited(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            binder.transact(TRANSACTION_IS_LIMITED, data, reply, 0);
            reply.readException();
            // Any nonzero reply counts as limited.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
