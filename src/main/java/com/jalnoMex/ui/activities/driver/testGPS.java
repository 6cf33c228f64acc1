/*
 * Test screen comparing three location sources: CoordinatesFromGPS, GetLocation and
 * LocationService. Each start button begins updates on its source and starts a 1-second
 * CountDownTimer that restarts itself until the latitude is non-zero. The coordinates then go into
 * that source's pair of text views and the source is stopped. Each map button opens the pair it
 * shows through a geo: intent. A sound plays only when the CoordinatesFromGPS fix arrives, and the
 * player is released in onDestroy.
 */
package com.jalnoMex.ui.activities.driver;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnoMex.R;
import com.jalnoMex.utils.CoordinatesFromGPS;
import com.jalnoMex.utils.GetLocation;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.internet.LocationService;

public class testGPS extends AppCompatActivity {

    private Button btnGPS;
    private Button btnGPSRelease;
    private Button btnGPSFused;
    private Button btnStopGPS;
    private Button gpsMap;
    private Button releaseMap;
    private Button fusedMap;
    private TextView txtViewLatGPS;
    private TextView txtViewLongGPS;
    private TextView LatGPS;
    private TextView LongGPS;
    private TextView LatfGPS;
    private TextView LongfGPS;
    /**
     * Set to this activity in onCreate; it builds the location sources and starts the map intent.
     */
    Context context;
    MediaPlayer mPlayer;

    LocationManager locationManager;
    LocationService locationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_gps);
        txtViewLatGPS = findViewById(R.id.txtViewLatGPS);
        txtViewLongGPS = findViewById(R.id.txtViewLonGPS);

        LatGPS = findViewById(R.id.LatGPS);
        LongGPS = findViewById(R.id.LonGPS);
        LatfGPS = findViewById(R.id.LatfGPS);
        LongfGPS = findViewById(R.id.LonfGPS);

        context = testGPS.this;

        // One LocationService is reused for every press of the fused button, whereas GetLocation
        // is created fresh per press.
        locationService = new LocationService(this);

        TinyDB tinyDB = new TinyDB(context);

        btnGPS = findViewById(R.id.btnGPSLoc);
        btnStopGPS = findViewById(R.id.btnStopGPSLoc);

        btnGPSRelease = findViewById(R.id.GPSLoc);
        btnGPSFused = findViewById(R.id.fGPSLoc);

        gpsMap = findViewById(R.id.btnGPSOnMap);
        releaseMap = findViewById(R.id.btnGPSLocOnMap);
        fusedMap = findViewById(R.id.btnfGPSLocOnMap);

        // Sound played by startTimerGPS when a fix arrives.
        mPlayer = MediaPlayer.create(this, R.raw.coordinates_received);

        // After each playback the player rewinds, ready for the next fix.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayer.seekTo(0);
            }
        });

        // A single instance is shared by the start and stop buttons, so stop acts on the updates
        // that start began.
        CoordinatesFromGPS coordinatesFromGPS = new CoordinatesFromGPS(context);

        btnStopGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops updates only; a running poll timer keeps restarting while the latitude
                // stays 0.0.
                coordinatesFromGPS.stopLocation();
            }
        });

        btnGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When canGetLocation is false, nothing starts and no message is shown.
                if (coordinatesFromGPS.canGetLocation()) {
                    coordinatesFromGPS.startLocation();
                    startTimerGPS(coordinatesFromGPS);
                }
            }
        });
        gpsMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map only after a fix has filled the label; empty text means no fix
                // yet.
                if (txtViewLatGPS.getText().length()>0)
                    onMap(txtViewLatGPS.getText().toString(),txtViewLongGPS.getText().toString());
            }
        });
        btnGPSRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press makes a new source with its own timer chain, so repeated presses run
                // several sources at once.
                GetLocation getLocation = new GetLocation(context);

                getLocation.startLocation();
                startTimerReleaseMethod(getLocation);
            }
        });
        releaseMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LatGPS.getText().length()>0)
                    onMap(LatGPS.getText().toString(),LongGPS.getText().toString());
            }
        });
        btnGPSFused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing again while polling starts a second timer chain on the same service.
                locationService.startLocation();
                startTimerFused(locationService);
            }
        });

        fusedMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LatfGPS.getText().length()>0)
                    onMap(LatfGPS.getText().toString(),LongfGPS.getText().toString());
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player lives as long as the activity and is freed here.
        mPlayer.release();
    }


    /**
     * Polls once per second. The one-shot 1000 ms timer restarts itself from onFinish until the
     * latitude is non-zero or the screen is closed. A latitude of exactly 0.0 counts as "no fix yet".
     */
    public void startTimerReleaseMethod(final GetLocation getLocation) {
        CountDownTimer countDownTimerGetPosition;
        countDownTimerGetPosition = new CountDownTimer(1000, 1000) {

            @Override
            public void onFinish() {

                if (isDestroyed()) {
                    getLocation.stopLocation();
                } else if (getLocation.getCurentLatitude() == 0.0) {
                    startTimerReleaseMethod(getLocation);
                } else {

                    LatGPS.setText(String.valueOf(getLocation.getCurentLatitude()));
                    LongGPS.setText(String.valueOf(getLocation.getCurentLongitude()));

                    getLocation.stopLocation();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }

        }.start();
    }
    /**
     * Same polling as startTimerReleaseMethod, for CoordinatesFromGPS; it also plays the sound
     * once when the fix arrives.
     */
    public void startTimerGPS(final CoordinatesFromGPS getLocation) {
        CountDownTimer countDownTimerGetPosition;
        countDownTimerGetPosition = new CountDownTimer(1000, 1000) {

            @Override
            public void onFinish() {

                if (isDestroyed()) {
                    getLocation.stopLocation();
                } else if (getLocation.getCurentLatitude() == 0.0) {
                    startTimerGPS(getLocation);
                } else {
                    // The sound starts before the labels are filled; the completion listener
                    // rewinds it for the next fix.
                    mPlayer.start();
                    txtViewLatGPS.setText(String.valueOf(getLocation.getCurentLatitude()));
                    txtViewLongGPS.setText(String.valueOf(getLocation.getCurentLongitude()));
                    getLocation.stopLocation();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }

        }.start();
    }
    /**
     * Same polling as startTimerReleaseMethod, for LocationService, filling the fused labels.
     */
    public void startTimerFused(final LocationService getLocation) {
        CountDownTimer countDownTimerGetPosition;
        countDownTimerGetPosition = new CountDownTimer(1000, 1000) {

            @Override
            public void onFinish() {

                if (isDestroyed()) {
                    getLocation.stopLocation();
                } else if (getLocation.getCurentLatitude() == 0.0) {
                    startTimerFused(getLocation);
                } else {
                    LatfGPS.setText(String.valueOf(getLocation.getCurentLatitude()));
                    LongfGPS.setText(String.valueOf(getLocation.getCurentLongitude()));
                    getLocation.stopLocation();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }

        }.start();
    }
    private void onMap(String latitude, String longitude){
        // Builds a geo URI at zoom 17, e.g. "55.75" and "37.61" give "geo:55.75,37.61?z=17".
        String url = "geo:"+ latitude + "," + longitude + "?z=17";
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // Restricting the intent to one app package means startActivity throws
        // ActivityNotFoundException when that app is not installed.
        intent.setPackage("com.google.android.apps.maps");
        context.startActivity(intent);
    }
}
