/*
 * Shows today's waybill objects as icon markers on a map for the driver and opens the order screen
 * when a marker is tapped. On each resume, onResume checks the internet connection, resets the
 * object lists and reads the "hideWorkedWays" setting. It then either requests location permission
 * or shows a progress dialog and requests the map. onMapReady enables the my-location layer, and
 * the first location fix draws the driver's own marker and calls asincDraw. asincDraw loads the
 * waybill on a background thread, fills three index-aligned lists of positions, names and last
 * events, and hands them to drawOnMap on the UI thread, which closes the dialog. onMarkerClick
 * finds the tapped object by its name and passes its fields to WorkOnOrder.
 */
package com.jalnoMex.ui.activities.driver;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalnoMex.R;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.data.WayListData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.GetLocation;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.internet.NetRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverMapsActivity extends Fragment
        implements
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback,
        OnMapsSdkInitializedCallback,
        View.OnClickListener {
    private GoogleMap googleMap;
    MapView mMapView;
    private String latitude="0.0";
    private String longitude="0.0";
    GetLocation getLocation;
    private ProgressDialog getWaysProgressDialog;
    private LinearLayout geo_adr_layout;
    private TextView text_adr;
    private Button goToNewOrder;
    private LatLng latLng = null;
    private LinearLayout instruction_layout;

    /**
     * locationArrayList, locationNameArrayList and eventArrayList are parallel: entry i of each
     * describes the same waybill object, and drawOnMap reads them by one shared index, so they
     * must always grow and shrink together.
     */
    private ArrayList<LatLng> locationArrayList;
    private ArrayList<String> locationNameArrayList;
    private ArrayList<String> eventArrayList;
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently loaded waybill JSON; both asincDraw and onMarkerClick overwrite it.
     */
    private JSONObject obj = null;
    private TinyDB tinyDB;
    /**
     * Read from TinyDB on every resume, with true as the default when the setting was never
     * stored.
     */
    private Boolean hideWorkedWays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_maps_driver, container, false);
        mMapView = view.findViewById(R.id.mapView);
        // Only onCreate is forwarded here; the MapView is resumed in onResume or after a
        // permission grant.
        mMapView.onCreate(savedInstanceState);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // progressDialog is created only on the online, permission-granted path of onResume, so
        // dismissDialog is wrapped here to absorb the exception when no dialog exists.
        try {
            dismissDialog();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            dismissDialog();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        if (AppUtils.isConecctedToInternet()) {
            // The lists are recreated on every resume, so objects from an earlier pass are dropped
            // before the map is requested again.
            locationArrayList = new ArrayList<>();
            locationNameArrayList = new ArrayList<>();
            eventArrayList = new ArrayList<>();
            tinyDB = new TinyDB(getContext());
            hideWorkedWays = tinyDB.getBoolean("hideWorkedWays", true);

            if (chkLocationPerm().equals("not_granted")) {
                requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 1);
            } else {
                // The dialog must exist before the map is requested, because drawOnMap or the
                // empty-result branch of asincDraw dismisses it.
                initLocationProgressDialog();

                mMapView.onResume();
                mMapView.getMapAsync(this);
            }
        } else {
            // Without a connection, the driver sees a "no internet, map not available" alert and
            // is sent to HomeFragment instead.
            AppUtils.displayErrorAlert("Нет сети интернет, карта не доступна", getContext());
            ((DriverActivity) getActivity()).changeFragment(new HomeFragment(), null, "HomeFragment");
        }
        // super.onResume runs last, after the map has been requested or the fragment has been
        // switched.
        super.onResume();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // Only the first requested permission, fine location, is inspected; on a grant the
                // MapView is resumed and the map requested as in onResume.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mMapView.onResume();
                    mMapView.getMapAsync(this);
                }
                break;
        }
    }

    /**
     * Packs the twelve object fields into a Bundle under fixed string keys and replaces this
     * fragment with WorkOnOrder through DriverActivity. The latitude and longitude parameters
     * shadow the fields of the same name.
     */
    private void goToWorkOnOrderWhithParams(String objectName,
                                            String objectCallId,
                                            String objectTime,
                                            String workDateTime,
                                            String containerCountPlan,
                                            String containerVolumePlan,
                                            String lastEvent,
                                            String latitude,
                                            String longitude,
                                            String comment,
                                            String dispatcherCallId,
                                            String countChat) {

        Bundle args = new Bundle();
        args.putString("subject", objectName);
        args.putString("id", objectCallId);
        args.putString("time", objectTime);
        args.putString("date_time", workDateTime);
        args.putString("contCntPlan", containerCountPlan);
        args.putString("contVolPlan", containerVolumePlan);
        args.putString("lastEvent", lastEvent);
        args.putString("latitude", latitude);
        args.putString("longitude", longitude);
        args.putString("comment", comment);
        args.putString("dispatcherCallId", dispatcherCallId);
        args.putString("count_chat", countChat);


        ((DriverActivity) getActivity()).changeFragment(new WorkOnOrder(), args, "WorkOnOrder");
    }

    /**
     * Chooses an icon for each object from its last event kind and draws it, then closes the
     * progress dialog. Kinds with no case, and a null kind, keep the map_trash icon. Example: with
     * hideWorkedWays false, kind "7" gets the failed icon; with it true, that object is not drawn
     * at all.
     */
    private void drawOnMap(ArrayList<LatLng> latLngArrayList) {

        // The loop is bounded by the position list but also indexes eventArrayList and
        // locationNameArrayList, which asincDraw keeps the same length.
        for (int i = 0; i < latLngArrayList.size(); i++) {
            String eventKind = eventArrayList.get(i);
            int icon = R.drawable.map_trash;
            if (eventKind != null){
                switch (eventKind) {
                    // This case matches the four-letter text "null" as stored in the waybill, not
                    // a Java null, which the check above already handled.
                    case "null": //bleu
                        icon = R.drawable.map_trash_bleu;
                        break;
                    case "0": //grey_1
                    case "1": //grey_2
                        icon = R.drawable.map_trash_gray;
                        break;
                    case "7": //red_1
                    case "8": //red_2
                        icon = R.drawable.map_trash_failed;
                        break;
                    case "2": //green
                        icon = R.drawable.map_trash_complete;
                        break;
                }
            }


            // When hideWorkedWays is set, only the kinds "null", "0" and "1", and a missing kind,
            // get a marker. Every other kind is left off the map.
            if (hideWorkedWays) {
                if (eventKind == null || eventKind.equals("null") || eventKind.equals("0") || eventKind.equals("1")) {
                    drawing(latLngArrayList.get(i), locationNameArrayList.get(i), icon);
                }
            }else {
                drawing(latLngArrayList.get(i), locationNameArrayList.get(i), icon);
            }
        }

        dismissDialog();

    }

    /**
     * Builds a non-draggable marker from a drawable resource and moves the camera to it. Each call
     * animates the camera, so after a batch the view rests on the last marker drawn. Nothing
     * happens when either the map or the position is null.
     */
    private void drawing(LatLng latLng, String title, int markerIcon) {
        MarkerOptions mo = new MarkerOptions().position(latLng).title(title);
        mo.icon(BitmapDescriptorFactory.fromResource(markerIcon));
        mo.draggable(false);
        if (googleMap != null && latLng != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(15)
                    .tilt(30)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            googleMap.addMarker(mo);
        }
    }


    /**
     * Only fine location is tested, and the returned string is compared by onResume.
     */
    private String chkLocationPerm() {

        if (ActivityCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return "not_granted";
        } else {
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
        // The map is requested again on every resume, so markers from the previous pass are
        // removed before new ones are drawn.
        googleMap.clear();

        // Listeners are attached before the permission check, so marker taps work even when the
        // method returns early.
        this.googleMap.setOnMarkerDragListener(this);
        this.googleMap.setOnMarkerClickListener(this);

        // Without fine or coarse location, the method returns here: no style, no my-location layer
        // and so no fix, which means asincDraw never runs and the progress dialog stays open.
        if (ActivityCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style));
        // Enabling the my-location layer is what produces the fixes delivered to the listener
        // registered below.
        this.googleMap.setMyLocationEnabled(true);

        // The camera listeners have empty bodies and do nothing.
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }
        });


        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
            }
        });

        // On the first location fix: draw own position, load the objects and stop tracking
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (ActivityCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                drawing(new LatLng(location.getLatitude(), location.getLongitude()), "Мое местоположение", R.drawable.my_location);

                // The object load starts only after the first fix, so the driver's own marker is
                // drawn before the object markers.
                asincDraw();
                // Removing the listener and turning off the layer makes this callback run once per
                // map-ready, so asincDraw is not started again for later fixes.
                googleMap.setOnMyLocationChangeListener(null);
                googleMap.setMyLocationEnabled(false);
            }
        });

    }

    /**
     * Starts a worker thread that saves the waybill again, but only while AppUtils.savesCount
     * returns 0. A "load_geocode" value of "0" selects the routine that also syncs with today's
     * date; any other value, or no such key, selects the routine that saves coordinates. A
     * JSONException from reading the key is caught, and no save starts.
     */
    private void saveWaybill(final JSONObject finalObj) {
        try {
            if (finalObj.has("load_geocode") && finalObj.getString("load_geocode").equals("0")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int count = AppUtils.savesCount(getContext());
                            if (count == 0) {
                                AppUtils.reSaveWayBillWithNewWayAndSync(getActivity(), finalObj, AppUtils.currentDate());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int count = AppUtils.savesCount(getContext());
                            if (count == 0) {
                                AppUtils.reSaveWayBillWithCoordinates(getContext(), finalObj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The background task loads the waybill and fills the three parallel lists, then passes the
     * position list to the UI-thread step. serially() makes tasks of the "coordinate-processing"
     * type run one at a time.
     */
    private void asincDraw(){
        Needle.onBackgroundThread().withTaskType("coordinate-processing").serially()
                .execute(new UiRelatedTask<ArrayList<LatLng>>() {
                    @Override
                    protected ArrayList<LatLng> doWork() {
                        try {
                            // A waybill saved for today is used first; the network request runs
                            // only when no saved copy is found.
                            obj = AppUtils.loadJSONFromFile(getActivity(), AppUtils.currentDate());

                            if (obj == null) {
                                obj = NetRequest.SendRequest(AddressAPI.getWaybillURL(AppUtils.currentDate()), "getWaybill", "").getData();
                            }

                            final JSONObject finalObj = obj;
                            // The save runs whether or not the load succeeded and starts its own
                            // thread, so it does not delay the drawing.
                            saveWaybill(finalObj);
                            if (obj != null && obj.length() > 0) {
                                JSONArray jsonArray = obj.getJSONArray("waybill");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    JSONArray objectArray = jsonObject.getJSONArray("objects");

                                    for (int index = 0; index < objectArray.length(); index++) {
                                        // The event and the name are appended before the position
                                        // is known, so the branch below must either append a
                                        // position or remove both entries again.
                                        eventArrayList.add(new WayListData(objectArray.getJSONObject(index)).GetLastEvent());
                                        locationNameArrayList.add(new WayListData(objectArray.getJSONObject(index)).GetNameOfObject());
                                        String latitude = new WayListData(objectArray.getJSONObject(index)).GetLatitude();
                                        String longitude = new WayListData(objectArray.getJSONObject(index)).GetLongitude();
                                        // Objects without coordinates are geocoded by their name
                                        if (latitude.equals("null") || longitude.equals("null")) {
                                            // Geocoding uses the object name. If it finds no
                                            // address, the object is left off the map.
                                            List<Address> addressList = AppUtils.getGeoAddress(getActivity(), new WayListData(objectArray.getJSONObject(index)).GetNameOfObject());
                                            if (addressList.size() > 0){
                                                locationArrayList.add(new LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude()));
                                            } else {
                                                // Dropping the last event and name keeps the three
                                                // lists aligned. Example: object A has coordinates
                                                // and object B cannot be geocoded, so each list ends
                                                // with only A's entry.
                                                eventArrayList.remove(eventArrayList.size() - 1);
                                                locationNameArrayList.remove(locationNameArrayList.size() - 1);
                                            }
                                        } else {
                                            // Coordinates come from the waybill as strings; the
                                            // text "null" in either one sends the object to
                                            // geocoding instead of being parsed.
                                            locationArrayList.add(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException | IOException e) {
                            // A JSON or I/O error stops the loop, and whatever was collected so
                            // far is still returned and drawn.
                            e.printStackTrace();
                        }

                        return locationArrayList;
                    }

                    @Override
                    protected void thenDoUiRelatedWork(ArrayList<LatLng> locationArrayList) {
                        // An empty list can mean no waybill, no objects, or no object with a
                        // usable position. All three close the dialog and show a "could not get
                        // the list of objects" alert.
                        if (!locationArrayList.isEmpty()) {
                            drawOnMap(locationArrayList);
                        } else {
                            dismissDialog();
                            AppUtils.displayErrorAlert("Не удалось получить список объектов", getActivity());
                        }
                    }
                });
    }

    private void initLocationProgressDialog() {
        // The dialog cannot be cancelled by the driver and stays open until dismissDialog runs
        // from drawOnMap, the empty-result branch, onPause or onDestroy.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Получение координат объектов");
        progressDialog.setIcon(R.drawable.ic_address);
        progressDialog.setMessage("Идет определение местоположения объектов вывоза отходов");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissDialog() {
        // This expects progressDialog to have been created by initLocationProgressDialog.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Markers are made non-draggable in drawing, so the drag callbacks, like onClick, have empty
     * bodies.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    // Opens the order screen for the object whose name matches the marker title
    @Override
    public boolean onMarkerClick(Marker marker) {

        // The marker title is the object name set by drawing, so objects are matched by name
        // rather than by ID. The driver's own marker has a fixed title and normally matches no
        // object.
        String getOrderId = marker.getTitle();
        try {
            // The waybill is read again from today's saved file only, not from the network.
            obj = AppUtils.loadJSONFromFile(getActivity(), AppUtils.currentDate());
            JSONArray jsonArray = obj.getJSONArray("waybill");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray objectArray = jsonObject.getJSONArray("objects");

                for (int index = 0; index < objectArray.length(); index++) {
                    if (new WayListData(objectArray.getJSONObject(index)).GetNameOfObject().equals(getOrderId)) {
                        // Every object whose name equals the title triggers a fragment change with
                        // that object's fields.
                        goToWorkOnOrderWhithParams(
                                new WayListData(objectArray.getJSONObject(index)).GetNameOfObject(),
                                new WayListData(objectArray.getJSONObject(index)).GetID(),
                                new WayListData(objectArray.getJSONObject(index)).GetTime(),
                                new WayListData(objectArray.getJSONObject(index)).GetWorkDateTime(),
                                new WayListData(objectArray.getJSONObject(index)).GetContCntPlan(),
                                new WayListData(objectArray.getJSONObject(index)).GetContVolPlan(),
                                new WayListData(objectArray.getJSONObject(index)).GetLastEvent(),
                                new WayListData(objectArray.getJSONObject(index)).GetLatitude(),
                                new WayListData(objectArray.getJSONObject(index)).GetLongitude(),
                                new WayListData(objectArray.getJSONObject(index)).GetComment(),
                                new WayListData(objectArray.getJSONObject(index)).GetCallId(),
                                new WayListData(objectArray.getJSONObject(index)).GetCountChat());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning false lets the map run its default tap handling as well, such as showing the
        // info window.
        return false;
    }

}
