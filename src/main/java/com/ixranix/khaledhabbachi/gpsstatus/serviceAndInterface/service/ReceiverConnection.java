/*
 * Passes connectivity changes to one shared listener. onReceive asks the ConnectivityManager
 * whether the active network is connected and forwards that boolean. setListener must have been
 * called first, or the broadcast is dropped.
 */
package com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.listener.ConnectionListener;

/**
 * Receives connectivity changes (declared in the manifest) and tells the listener whether the
 * device is now connected.
 */
public final class ReceiverConnection extends BroadcastReceiver {
    /**
     * Static, so each receiver instance made for a broadcast reaches the listener last set;
     * setting null detaches it.
     */
    private static ConnectionListener listener;

    public static void setListener(ConnectionListener connectionListener) {
        listener = connectionListener;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false.
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onConnectionChanged(isConnected(context));
        }
    }
}
