/*
 * Keeps the device's latest latitude and longitude from the fused location provider. The
 * constructor starts a single high-accuracy current-location request when fine or coarse
 * permission is held. startLocation attaches a completion listener that copies the fix into the
 * current coordinates. The getters return those coordinates, which stay 0 until a fix arrives. The
 * request is asynchronous, so the getters are only meaningful after the listener has run.
 * mLocationCallback also writes the current coordinates when it receives a result. stopLocation
 * detaches that callback and clears isUpdating.
 */
package com.jalnoMex.utils.internet;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class LocationService {
    private static final int UPDATE_INTERVAL = 4000, FASTEST_UPDATE_INTERVAL = 2000;
    private static final String TAG = "LocationHelper";
    /**
     * All coordinates start at 0, so before any fix the getters return 0, 0; that cannot be told
     * apart from a real fix at that point.
     */
    private double tmpLatitude = 0, tmpLongitude = 0, curentLatitude = 0, curentLongitude = 0;

    private FusedLocationProviderClient mFusedLocationClient;
    private Context mContext;
    private Task<Location> currentLocationTask;
    private Location location;

    private boolean isUpdating = false;
    private LocationRequest mLocationRequest;
    /**
     * A single token source serves both the constructor's request and the one from startLocation.
     */
    private final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

    /**
     * Writes the current coordinates only when the last entry of the batch and getLastLocation
     * carry the same timestamp. The local tmp variables here do not touch the tmp fields.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            List<Location> locationList = locationResult.getLocations();
            Location resultLocation = locationList.get(locationList.size() - 1);
            Location lastLocation = locationResult.getLastLocation();

            if (resultLocation.getTime()  ==  lastLocation.getTime() ) {
                double tmpLatitude = locationResult.getLastLocation().getLatitude();
                double tmpLongitude = locationResult.getLastLocation().getLongitude();
                setCurentLatitude(tmpLatitude); setCurentLongitude(tmpLongitude);
            }
        }
    };

    public LocationService(Context context) {
        mContext = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        // Either permission is enough. Without one, currentLocationTask stays null until
        // startLocation runs with permission.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
        ) {
            currentLocationTask = mFusedLocationClient.getCurrentLocation(
                    LocationRequest.PRIORITY_HIGH_ACCURACY,
                    cancellationTokenSource.getToken()
            );
        }
    }

    /**
     * Listens for the fix started in the constructor. If permission was granted only after
     * construction, the fix is requested here.
     */
    public void startLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
        ) {
            if (currentLocationTask == null) {
                currentLocationTask = mFusedLocationClient.getCurrentLocation(
                        LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken());
            }

            // The listener also runs if the task has already completed, so calling startLocation
            // after the fix arrived still updates the coordinates.
            currentLocationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@androidx.annotation.NonNull Task<Location> task) {
                    String result = "Location (success): ";
                    if (task.isSuccessful()) {

                        location = task.getResult();
                        // A successful task can still yield null when no fix is available. The
                        // coordinates then keep their previous values, which are what gets logged.
                        if (location != null) {
                            setCurentLatitude(location.getLatitude());
                            setCurentLongitude(location.getLongitude());
                        }
                        result+= getCurentLatitude() + ", " + getCurentLongitude();

                    } else {
                        Exception exception = task.getException();
                        // On failure the coordinates are left unchanged and only the exception is
                        // logged.
                        result = "Exception thrown: " + exception;
                    }
                    Log.d(TAG, "getCurrentLocation() result: " + result);
                }
            });

        }

    }

    private void setCurentLatitude(double value) {
        curentLatitude = value;
    }


    private void setCurentLongitude(double value) {
        curentLongitude = value;
    }

    private void setTmpLatitude(double value) {
        tmpLatitude = value;
    }

    private void setTmpLongitude(double value) {
        tmpLongitude = value;
    }

    public double getCurentLatitude() {
        return curentLatitude;
    }

    public double getCurentLongitude() {
        return curentLongitude;
    }

    private double getTmpLatitude() {
        return tmpLatitude;
    }

    private double getTmpLongitude() {
        return tmpLongitude;
    }

    /**
     * isUpdating is set false by stopLocation and starts false.
     */
    public boolean isLocastionUpdating() {
        return isUpdating;
    }

    public void stopLocation() {
        isUpdating = false;
        // Detaches mLocationCallback from the provider. The one-shot current-location task is not
        // affected.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

}
