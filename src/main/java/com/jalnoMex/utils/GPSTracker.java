/*
 * Takes a one-time snapshot of the last known position in the constructor, preferring GPS and
 * falling back to the network provider. Callers check canGetLocation before reading the
 * coordinates.
 */
package com.jalnoMex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Последние известные координаты устройства: от GPS, а если их нет - от сети
 */
public class GPSTracker {

    private Location location;

    @SuppressLint("MissingPermission")
    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // The null check makes the network provider a fallback: it is asked only when GPS
                // is disabled or had no last fix.
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            // Without location permission the snapshot stays null, so canGetLocation returns
            // false.
            e.printStackTrace();
        }
    }

    // координаты известны
    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Dereferences the snapshot directly, so this and getLongitude need canGetLocation to have
     * returned true first.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
