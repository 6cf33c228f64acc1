/*
 * Shows one point on a Google map inside a fragment: coordinates passed as "latitude" and
 * "longitude" string arguments or, when none were passed, the device position from GetLocation.
 * onCreateView starts location tracking and reads the arguments. If fine location is granted it
 * requests the map; otherwise it asks for the permission, and onRequestPermissionsResult requests
 * the map after a grant. onMapReady styles the map and starts a one-second polling timer that
 * draws a marker once a usable position exists. The two coordinate strings and the GetLocation
 * instance are shared by these steps, and a latitude of "0.0" means no coordinates were passed.
 */
package com.jalnoMex.ui.activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalnoMex.R;
import com.jalnoMex.utils.GetLocation;

public class MapsActivity extends Fragment implements OnMapReadyCallback, OnMapsSdkInitializedCallback {
    private GoogleMap googleMap;
    MapView mMapView;

    private String latitude="0.0";
    private String longitude="0.0";
    GetLocation getLocation;
    private ProgressDialog getWaysProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_maps, container, false);

        // Tracking starts before the map exists, so a fix may already be there when polling
        // begins; the poll stops tracking once it has a position, and onDestroy stops it in any
        // case.
        getLocation = new GetLocation(getContext());
        getLocation.startLocation();

        mMapView = rootView.findViewById(R.id.mapView);
        // The MapView needs its lifecycle calls forwarded: it is resumed at once here, and the
        // fragment's onPause, onResume and onDestroy forward the rest.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // When the fragment has no arguments, getArguments() returns null and the caught
            // exception leaves both strings at "0.0", so the device fix is used instead.
            latitude = getArguments().getString("latitude");
            longitude = getArguments().getString("longitude");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (chkLocationPerm().equals("not_granted")) {
            // Request code 1 is the only code that onRequestPermissionsResult acts on.
            requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 1);
        }else {
            mMapView.getMapAsync(this);
        }

        return rootView;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        getLocation.stopLocation();
    }


    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){
            case 1:
                // The permission is checked again rather than read from grantResults, so the map
                // is requested only if fine location is now held.
                if(chkLocationPerm().equals("granted")){
                    mMapView.getMapAsync(this);
                }
                break;
        }
    }

    // Waits for a location fix (or the passed coordinates) and then draws the marker, retrying every second
    private void getCoordinatesAndDrawOnMap(){
        // The timer fires onFinish once, after one second. A retry starts a new timer, so polling
        // continues every second until a fix or passed coordinates exist, or the fragment is gone.
        new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                if (!isAdded()) {
                    return;
                }
                Log.d("LatLon", latitude + "\n" + longitude);
                double lat = 0.0d;
                double lon = 0.0d;
                // Polls again only while neither source has a value. Example: passed latitude
                // "0.0" and a fix latitude of 0 start a new timer; a fix latitude of 48.5 draws
                // the marker at the fix.
                if(getLocation.getCurentLatitude() == 0 && latitude.equals("0.0")){
                    getCoordinatesAndDrawOnMap();
                }else{
                    if(latitude.equals("0.0")) {
                        lat = getLocation.getCurentLatitude();
                        lon = getLocation.getCurentLongitude();
                    }else {
                        try {
                            if (!latitude.isEmpty() && !longitude.isEmpty()) {
                                // Latitude goes into a temporary and is assigned only after
                                // longitude parses, so a bad longitude leaves both at 0.0 instead
                                // of setting only one.
                                double parsedLat = Double.parseDouble(latitude);
                                lon = Double.parseDouble(longitude);
                                lat = parsedLat;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // Once a position has been chosen, further location updates are not needed.
                    if (getLocation.isLocastionUpdating()) {
                        getLocation.stopLocation();
                    }
                    drawOnMap(lat, lon);
                }


            }
        }.start();
    }


    private void drawOnMap(double lat, double lon){

        LatLng marker1 = new LatLng(lat, lon);
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, lon)).title("Местоположение").snippet("Lat: "+lat+" Long: "+lon);

        // Hue 0 gives the red default marker.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0));

        // The camera move and the marker both need the map; without one, nothing is drawn and no
        // error is raised.
        if (googleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(marker1)
                    .zoom(17)
                    .tilt(30)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            googleMap.addMarker(markerOptions);
        }
    }



    /**
     * Only fine location is tested, and callers compare the returned "granted" or "not_granted"
     * string.
     */
    private String chkLocationPerm() {

        if (ActivityCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return "not_granted";
        }else {
            return "granted";
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // This only logs which renderer the Maps SDK chose; nothing else depends on it.
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Without fine or coarse location, the method returns before styling and polling, so the
        // map stays unstyled and gets no marker.
        if (ActivityCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style));

        getCoordinatesAndDrawOnMap();

    }
}
