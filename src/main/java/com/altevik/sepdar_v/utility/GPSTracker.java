/*
 * Registers this listener with each of the GPS and network providers that is enabled at
 * construction, seeds the stored fix from each one's last known location, and from then on keeps
 * the fix with the newest timestamp. Callers check canGetLocation to learn whether any provider
 * was enabled, read latitude and longitude, and call stopUsingGPS to unregister, since updates
 * start inside the constructor.
 */
package com.altevik.sepdar_v.utility;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Follows the GPS and network providers from the moment it is made and keeps the latest fix.
 */
public class GPSTracker extends Service implements LocationListener {
    /**
     * Updates come at most once a minute (60 000 ms) and only after 10 metres of movement, the
     * units requestLocationUpdates takes.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final LocationManager locationManager;
    private boolean canGetLocation;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            // When both providers are enabled both are registered with this one listener, and the
            // newer of their two last known fixes is the one kept.
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                // getLastKnownLocation may give null; onLocationChanged ignores null, so the field
                // stays unset until a real update arrives.
                onLocationChanged(locationManager.getLastKnownLocation(provider));
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // 0.0 comes back while no fix has arrived, even when canGetLocation is true, so it can't
        // be told apart from a real position at 0.
        return location == null ? 0.0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0.0 : location.getLongitude();
    }

    /**
     * One call unregisters from both providers, because the same listener was handed to each.
     */
    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Keeps the newest fix by its time; an equal time replaces the old one. Example: a GPS fix
        // at time 1000 followed by a network fix at 900 keeps the GPS fix.
        if (newLocation != null && (location == null || newLocation.getTime() >= location.getTime())) {
            location = newLocation;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
