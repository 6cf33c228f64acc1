/*
 * Location source that answers gpsOnly with true, so startLocation never subscribes to the network
 * provider. It reports it can locate only while the GPS provider is enabled.
 */
package com.jalnoMex.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * Координаты устройства только от спутников GPS
 */
public class CoordinatesFromGPS extends GetLocation {

    public CoordinatesFromGPS(Context context) {
        super(context);
    }

    @Override
    protected boolean gpsOnly() {
        return true;
    }

    // GPS включён
    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
