// Stand-in for Google Play services' fused location provider (com.google.android.gms is not
// served by any registry here): hands on to the platform LocationManager of the client's context.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /** The newest last-known location of the GPS and network providers, or null. */
    @SuppressLint("MissingPermission")
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = client.getLocationManager();
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null) return network;
        if (network == null) return gps;
        return network.getTime() > gps.getTime() ? network : gps;
    }

    /** GPS updates at the request's interval and smallest displacement, one registration a listener. */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = client.getLocationManager();
        android.location.LocationListener previous = client.getRegistrations().remove(listener);
        if (previous != null) locationManager.removeUpdates(previous);
        android.location.LocationListener platformListener = listener::onLocationChanged;
        client.getRegistrations().put(listener, platformListener);
        // Priority and fastest interval are ignored and only GPS is used, unlike the fused
        // provider, which honors both.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
    }
}
