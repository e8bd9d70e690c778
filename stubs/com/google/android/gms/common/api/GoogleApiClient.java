// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms is not served by any
// registry here): connect() reports onConnected on the main looper; the connection state and the
// fused location registrations made through it are real and end with disconnect().
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a client whose connect always posts a success report to the main looper, and whose
 * disconnect removes the platform location updates registered through it; no connection failure is
 * ever reported.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * The listener is ignored in this stub, unlike Play services, which calls it when a
         * connection attempt fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reportConnected = new Runnable() {
        @Override
        public void run() {
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
    };
    private boolean connected;
    /** Fused listeners of the app and the platform listeners that serve them. */
    private final Map<Object, LocationListener> registrations = new HashMap<>();

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public void connect() {
        if (!connected) {
            handler.removeCallbacks(reportConnected);
            handler.post(reportConnected);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(reportConnected);
        connected = false;
        LocationManager locationManager = getLocationManager();
        for (LocationListener listener : registrations.values()) {
            locationManager.removeUpdates(listener);
        }
        registrations.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Map<Object, LocationListener> getRegistrations() {
        return registrations;
    }
}
