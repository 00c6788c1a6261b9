/*
 * Forwards every location fix to one ILocation listener. register asks the GPS and network
 * providers for updates, skipping any the device does not list, and unregister stops them both
 * again. requestLocationUpdates throws SecurityException if the app lacks location permission, so
 * the caller must hold it before register.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks the LocationManager for GPS and network fixes and hands each one to its listener.
 */
public class LocationHelper implements LocationListener {

    public interface ILocation {
        void updateDirectionOnObjects(Location location);
    }

    private final LocationManager locationManager;
    private final ILocation listener;

    public LocationHelper(Context context, ILocation listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public void register() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                // A zero minimum time and zero minimum distance pass on every fix the provider
                // reports.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    public void unregister() {
        // One call removes this listener from both providers.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.updateDirectionOnObjects(location);
    }

    /**
     * Status and enable or disable events are ignored; only new fixes reach the listener.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
