/*
 * Listens to location updates and keeps the most recent latitude and longitude in two fields.
 * startLocation subscribes with the GPS provider and, unless gpsOnly is true, the network provider
 * too, both delivering on the main looper. stopLocation unsubscribes from both at once. Readers
 * poll the two getters, which stay 0 until the first fix arrives, and subclasses override gpsOnly
 * to change the provider choice.
 */
package com.jalnoMex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Координаты устройства: обновления от GPS, а если в настройках не выбрано "только GPS", то и от
 * сети. Пока координат нет, широта и долгота равны 0.
 */
public class GetLocation implements LocationListener {

    private final Context context;
    protected final LocationManager locationManager;
    private double latitude, longitude;
    private boolean updating;

    public GetLocation(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // только спутники GPS, без сети
    protected boolean gpsOnly() {
        // Read on each startLocation call, so a changed setting applies at the next start; when
        // the key was never saved, GPS only is assumed.
        return new TinyDB(context).getBoolean("gpsOnly", true);
    }

    @SuppressLint("MissingPermission")
    public void startLocation() {
        try {
            // Updates are asked for every 1000 ms with no minimum distance, so every fix the
            // provider delivers reaches onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            if (!gpsOnly()) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            }
            // Set only when every request succeeded. If the GPS request throws, the flag stays
            // false and the network request is never made.
            updating = true;
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void stopLocation() {
        // removeUpdates detaches this listener from every provider it was registered with, in one
        // call.
        locationManager.removeUpdates(this);
        updating = false;
    }

    public boolean isLocastionUpdating() {
        return updating;
    }

    public double getCurentLatitude() {
        return latitude;
    }

    public double getCurentLongitude() {
        return longitude;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Whichever provider reported last overwrites the previous pair; fixes are not compared by
        // accuracy.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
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
}
