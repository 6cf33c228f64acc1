/*
 * Drives a driver's landfill run through three recorded events: departure (code 3), arrival (code
 * 4) and unloading (code 5), the last optionally with a photo, plus a button that opens a
 * navigator route to the landfill. The departure and arrival buttons reset the coordinates, poll
 * GetLocation and show a non-cancelable progress dialog until a fix arrives. The event is then
 * written through AppUtils as a per-record file, a sending-counter file and a journal entry, and
 * the hosting DriverActivity's badge is refreshed. onClick fills the shared fields that makeJSON
 * later reads: lEvent, contCntPlan, txtFileName and updateGPS. The last event is kept in TinyDB
 * under "lastEvent" and reapplied to the buttons by onEvent in every onResume.
 */
package com.jalnoMex.ui.activities.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.data.UserInfo;
import com.jalnoMex.ui.activities.CameraActivity;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.GetLocation;
import com.jalnoMex.utils.ImageUtils;
import com.jalnoMex.utils.TinyDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

//Сдача на полигон
public class LandfillFragment extends Fragment implements View.OnClickListener {
    /**
     * onEvent sets the clickability and background colour of these buttons from the current event
     * code.
     */
    private Button buttonGoToPoligon, buttonArrivedOnPoligon, buttonUnloadedOnPoligon, buttonUnloadedOnPoligonPhoto, buttonGoToNavigator;
    /**
     * The last fix copied from getLocation; 0.0 in latitude means "no fix yet". The fields are
     * reset in onResume, in startTimerLocation and in the departure and arrival clicks, and
     * makeJSON writes them into every event.
     */
    private double latitude;
    private double longitude;
    /**
     * Tint for the step circles and lines. It is the same colour onEvent uses for enabled buttons;
     * disabled buttons use "#30005b2a", the same RGB with alpha 0x30 (48/255, about 19% opacity).
     */
    private int pimaryColor = Color.parseColor("#005b2a");
    /**
     * Holds the tonnage input; event 5 hides it and the default state of onEvent shows it again.
     */
    private LinearLayout tonnage;
    private ImageView landfillfirstCircl, landfillsecondCircl, landfillthirdCircl, landfillfourthCircl, landfillfirstLine, landfillsecondLine, landfillthirdLine;
    private EditText landfillEditText;
    /**
     * Tonnage sent as cont_vol_fact. onClick turns a comma into a dot, so "12,5" becomes "12.5",
     * and stores "" when the field is empty.
     */
    private String contCntPlan;
    /**
     * Record name of the form <waybillId>_<timestamp>. It is rebuilt on every click, so the
     * delayed timer callbacks and the interrupt buttons write under the name from the most recent
     * click.
     */
    private String txtFileName;

    /**
     * Photo base name without ".jpg". pickImage sets it for the system camera; the "fileName"
     * result extra sets it for CameraActivity.
     */
    private String photoName;
    private Bitmap bitmap;
    private Uri mPickedVideoForUri;
    /**
     * Content URI passed to the system camera as EXTRA_OUTPUT. When it is non-null in
     * onActivityResult, the branch that resaves and records the photo is taken.
     */
    private Uri mPickedPhotoForUri;
    /**
     * Request code used by both camera paths and checked in onActivityResult.
     */
    private int CHOOSER_INTENT_PICTURE_REQUEST = 1111;
    private int CHOOSER_INTENT_VIDEO_REQUEST = 1112;

    /**
     * A new instance is created in every onResume. onPause and the interrupt buttons stop it.
     */
    GetLocation getLocation;
    /**
     * initProgressDialog rebuilds this dialog on each departure or arrival click; enableUI
     * dismisses the current one when a fix is seen.
     */
    private ProgressDialog progressDialog;
    /**
     * gpsOnly only picks the dialog icon and message. When updateGPS is true, makeJSON re-reads
     * the coordinates from getLocation instead of using the latitude and longitude fields.
     */
    private boolean gpsOnly, updateGPS;
    /**
     * Selects CameraActivity (true) or the system capture intent (false), both in pickImage and in
     * onActivityResult. onResume reads it from TinyDB with a default of true.
     */
    private boolean useOptimalCam;
    /**
     * Each retry replaces the field with a new timer, so the interrupt buttons always cancel the
     * pending one.
     */
    private CountDownTimer onWayLandfillTimer, arrivedOnLandfillTimer;
    /**
     * A fresh player is made by mpInit before each start, because the completion listener releases
     * it.
     */
    private MediaPlayer mPlayer;
    /**
     * Event code as a string ("3", "4" or "5") that makeJSON sends as "event"; it must be set
     * before makeJSON is called.
     */
    private String lEvent;
    /**
     * Persistent store for "lastEvent", "gpsOnly" and "useOptimalCam".
     */
    private TinyDB tinyDB;
    /**
     * Collects each photo file that resaveBitmapFromFilePath rewrote successfully.
     */
    private List<File> files;


    /**
     * Inflates the layout, tints the progress graphics, routes all five buttons to onClick and
     * creates tinyDB. tinyDB must exist before onResume, which reads it, and the fragment
     * lifecycle runs this method first.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.landfill_fragment, null);
        tonnage = rootView.findViewById(R.id.LinearLayout_tonnage);
        buttonGoToPoligon = rootView.findViewById(R.id.buttonGoToPoligon);
        buttonArrivedOnPoligon = rootView.findViewById(R.id.buttonArrivedOnPoligon);
        buttonUnloadedOnPoligon = rootView.findViewById(R.id.buttonUnloadedOnPoligon);
        buttonUnloadedOnPoligonPhoto = rootView.findViewById(R.id.buttonUnloadedOnPoligonPhoto);
        buttonGoToNavigator = rootView.findViewById(R.id.buttonGoToNavigator);

        landfillfirstCircl = rootView.findViewById(R.id.landfillfirstCircl);
        landfillsecondCircl = rootView.findViewById(R.id.landfillsecondCircl);
        landfillthirdCircl = rootView.findViewById(R.id.landfillthirdCircl);
        landfillfourthCircl = rootView.findViewById(R.id.landfillfourthCircl);
        landfillfirstLine = rootView.findViewById(R.id.landfillfirstLine);
        landfillsecondLine = rootView.findViewById(R.id.landfillsecondLine);
        landfillthirdLine = rootView.findViewById(R.id.landfillthirdLine);
        landfillEditText = rootView.findViewById(R.id.tonnag);

        landfillfirstCircl.setColorFilter(pimaryColor);
        landfillsecondCircl.setColorFilter(pimaryColor);
        landfillthirdCircl.setColorFilter(pimaryColor);
        landfillfourthCircl.setColorFilter(pimaryColor);

        landfillfirstLine.setColorFilter(pimaryColor);
        landfillsecondLine.setColorFilter(pimaryColor);
        landfillthirdLine.setColorFilter(pimaryColor);

        // All five buttons share one listener; onClick tells them apart by view id.
        buttonGoToPoligon.setOnClickListener(this);
        buttonArrivedOnPoligon.setOnClickListener(this);
        buttonUnloadedOnPoligon.setOnClickListener(this);
        buttonUnloadedOnPoligonPhoto.setOnClickListener(this);
        buttonGoToNavigator.setOnClickListener(this);
        files = new ArrayList<>();
        files.clear();
        // On API 24 and later this calls StrictMode's disableDeathOnFileUriExposure through
        // reflection; any exception is printed and otherwise ignored.
        if(Build.VERSION.SDK_INT >= 24){
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        tinyDB = new TinyDB(getContext());
        return rootView;
    }

    /**
     * Creates a player for the coordinates-received sound. The completion listener stops and
     * releases it, so each playback needs a new mpInit call before start.
     */
    private void mpInit() {
        mPlayer = MediaPlayer.create(getContext(), R.raw.coordinates_received);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayer.stop();
                mPlayer.release();
            }
        });
    }

    /**
     * Reapplies the stored settings and button state, then starts a new location poll. For
     * example, a stored lastEvent of 4 leaves only the two unload buttons enabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        gpsOnly = tinyDB.getBoolean("gpsOnly",true);
        useOptimalCam=tinyDB.getBoolean("useOptimalCam",true);
        int lastEvent = tinyDB.getInt("lastEvent");
        onEvent(lastEvent);

        // Clears the coordinates so a fix taken before the pause is not reused.
        latitude = 0.0;
        longitude = 0.0;
        getLocation = new GetLocation(getContext());
        startTimerLocation(getLocation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // getLocation is only assigned in onResume, so the null check covers a pause that comes
        // before any resume.
        if(getLocation!=null)
            getLocation.stopLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the coordinate fields and starts location updates only if they are not already
     * running, so repeated calls do not restart GetLocation.
     */
    private void startTimerLocation(final GetLocation getLocation) {
        latitude = 0.0;
        longitude = 0.0;
        if (!getLocation.isLocastionUpdating()) {
            getLocation.startLocation();
        }
        // Polls once a second and restarts itself until the location reports a nonzero latitude. A
        // latitude of exactly 0.0 counts as "no fix yet". Each call starts its own chain, so the
        // calls from onResume and onClick can run side by side until a fix arrives. A pause ends
        // the chain; onResume starts a new one.
        CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (!isResumed()) {
                    return;
                }
                if (getLocation.getCurentLatitude() == 0.0) {
                    startTimerLocation(getLocation);
                } else {
                    try {
                        latitude = getLocation.getCurentLatitude();
                        longitude = getLocation.getCurentLongitude();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Waits for the polling chain to fill latitude, retrying every second. On a fix it closes the
     * dialog, plays the sound and records event 3. Because both timers tick once a second,
     * recording can lag the fix by about a second. The chain ends once getContext() is null, that
     * is, when the fragment is detached.
     */
    private void buttonGoToPoligonTimer(){
        onWayLandfillTimer = new CountDownTimer(1000, 1000) {
            long MillisecondTime, TimeBuff, UpdateTime = 0L;
            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                buttonGoToPoligon.setText("Выехал на полигон");
                if (getContext() != null) {
                    if (latitude == 0.0) {
                        buttonGoToPoligonTimer();
                    } else {
                        enableUI();
                        mpInit();
                        mPlayer.start();
                        // Saved so onResume restores the departed state; onClick has already
                        // applied onEvent(3) to the buttons.
                        tinyDB.putInt("lastEvent",3);
                        lEvent = String.valueOf(3);
                        String UUIDevent=UUID.randomUUID().toString();
                        // Per-record content is "<filePath>@<photoName>~<json>". Here both the
                        // path and the name are empty, which gives "@~{...}".
                        AppUtils.saveToSeparateFile(getContext(), "@~" + makeJSON(UUIDevent), txtFileName);
                        try {
                            // Sending-counter record tied to the event by the same UUID and file
                            // name, starting at cnt 0 with the current time.
                            JSONObject jsonSend = new JSONObject();
                            jsonSend.put("name", txtFileName);
                            jsonSend.put("event_uuid", UUIDevent);
                            jsonSend.put("cnt", 0);
                            jsonSend.put("last_sending_time", AppUtils.currentDateTime());
                            AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(),jsonSend.toString(),txtFileName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((DriverActivity) getActivity()).setupBadgeReq();
                        AppUtils.getLoopMessage("/driver");
                        // makeJSON runs again for the journal. With updateGPS true it re-reads the
                        // coordinates and stamps a new d_t_event, so the journal copy can differ
                        // in time from the per-record copy but shares event_uuid.
                        AppUtils.saveJournalFile(getContext(), makeJSON(UUIDevent).toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Same wait-and-record flow as buttonGoToPoligonTimer, for arrival (event 4), with its own
     * timer field for the interrupt button.
     */
    private void buttonArrivedOnPoligonTimer(){
        arrivedOnLandfillTimer = new CountDownTimer(1000, 1000) {
            long MillisecondTime, TimeBuff, UpdateTime = 0L;
            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                buttonArrivedOnPoligon.setText("Прибыл на полигон");
                if (getContext() != null) {
                    if (latitude == 0.0) {
                        buttonArrivedOnPoligonTimer();
                    } else {
                        enableUI();
                        mpInit();
                        mPlayer.start();
                        tinyDB.putInt("lastEvent",4);
                        lEvent = String.valueOf(4);
                        String UUIDevent=UUID.randomUUID().toString();
                        AppUtils.saveToSeparateFile(getContext(), "@~" + makeJSON(UUIDevent), txtFileName);
                        try {
                            JSONObject jsonSend = new JSONObject();
                            jsonSend.put("name", txtFileName);
                            jsonSend.put("event_uuid", UUIDevent);
                            jsonSend.put("cnt", 0);
                            jsonSend.put("last_sending_time", AppUtils.currentDateTime());
                            AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(),jsonSend.toString(),txtFileName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((DriverActivity) getActivity()).setupBadgeReq();
                        AppUtils.getLoopMessage("/driver");
                        AppUtils.saveJournalFile(getContext(), makeJSON(UUIDevent).toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Records event 5 at once without waiting for a fix; makeJSON takes whatever getLocation
     * reports, because onClick set updateGPS true first. After the records are saved, the journal
     * for the current date is mailed.
     */
    private void unload(){
        // The buttons are switched to the unloaded state first, so none of them stays clickable.
        onEvent(5);
        tinyDB.putInt("lastEvent",5);
        lEvent = String.valueOf(5);
        String UUIDevent=UUID.randomUUID().toString();
        AppUtils.saveToSeparateFile(getContext(), "@~" + makeJSON(UUIDevent), txtFileName);
        try {
            JSONObject jsonSend = new JSONObject();
            jsonSend.put("name", txtFileName);
            jsonSend.put("event_uuid", UUIDevent);
            jsonSend.put("cnt", 0);
            jsonSend.put("last_sending_time", AppUtils.currentDateTime());
            AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(),jsonSend.toString(),txtFileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((DriverActivity) getActivity()).setupBadgeReq();
        AppUtils.getLoopMessage("/driver");
        AppUtils.saveJournalFile(getContext(), makeJSON(UUIDevent).toString());
        AppUtils.sendMailWithJournal(getContext(),AppUtils.currentDate());
    }

    /**
     * Only the UI moves to state 5 here; the event is recorded in onActivityResult on RESULT_OK.
     * lastEvent is not stored yet, so after a cancelled capture onResume reapplies the previous
     * stored state and re-enables the buttons.
     */
    private void unloadPhoto(){
        onEvent(5);
        pickImage("Разгрузка на полигоне");
    }
    /**
     * Every button, including the navigator, needs a waybill id and rebuilds contCntPlan and
     * txtFileName before the switch runs.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // Without a waybill id, only an error alert is shown and no event is recorded.
        if (UserInfo.getWaybillId()==null){
            AppUtils.displayErrorAlert("Полигон не найден. \nОбновите заявки",getContext());
            return;
        }
        if (!TextUtils.isEmpty(landfillEditText.getText())) {
            contCntPlan = landfillEditText.getText().toString();
            if (landfillEditText.getText().toString().contains(",")) {
                contCntPlan = landfillEditText.getText().toString().replace(",", ".");
            }
        }else contCntPlan = "";
        txtFileName=UserInfo.getWaybillId()+"_"+ AppUtils.currentDateTimeForName();
        switch (id) {
            // The buttons update immediately. The coordinates are cleared and updateGPS is set so
            // makeJSON takes the fix from getLocation. The poll and wait timers start before the
            // dialog exists, but their first onFinish comes a second later, by which time
            // initProgressDialog has run.
            case R.id.buttonGoToPoligon:
                onEvent(3);
                latitude = 0.0;
                longitude = 0.0;
                updateGPS=true;
                startTimerLocation(getLocation);
                buttonGoToPoligonTimer();

                initProgressDialog();
                // The interrupt button stops location updates and cancels the wait, yet still
                // records event 3 with whatever coordinates makeJSON reads at that moment.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    getLocation.stopLocation();
                                    if (onWayLandfillTimer != null)
                                        onWayLandfillTimer.cancel();
                                    tinyDB.putInt("lastEvent",3);
                                    lEvent = String.valueOf(3);
                                    String UUIDevent=UUID.randomUUID().toString();
                                    AppUtils.saveToSeparateFile(getContext(), "@~" + makeJSON(UUIDevent), txtFileName);
                                    try {
                                        JSONObject jsonSend = new JSONObject();
                                        jsonSend.put("name", txtFileName);
                                        jsonSend.put("event_uuid", UUIDevent);
                                        jsonSend.put("cnt", 0);
                                        jsonSend.put("last_sending_time", AppUtils.currentDateTime());
                                        AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(),jsonSend.toString(),txtFileName);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ((DriverActivity) getActivity()).setupBadgeReq();
                                    AppUtils.getLoopMessage("/driver");
                                    AppUtils.saveJournalFile(getContext(), makeJSON(UUIDevent).toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                progressDialog.show();
                break;
            // Same flow as departure, for arrival (event 4), using the arrival timer.
            case R.id.buttonArrivedOnPoligon:
                onEvent(4);
                latitude = 0.0;
                longitude = 0.0;
                updateGPS=true;
                startTimerLocation(getLocation);
                buttonArrivedOnPoligonTimer();

                initProgressDialog();
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    getLocation.stopLocation();
                                    if(arrivedOnLandfillTimer != null)
                                        arrivedOnLandfillTimer.cancel();
                                    tinyDB.putInt("lastEvent",4);
                                    lEvent = String.valueOf(4);
                                    String UUIDevent=UUID.randomUUID().toString();
                                    AppUtils.saveToSeparateFile(getContext(), "@~" + makeJSON(UUIDevent), txtFileName);
                                    try {
                                        JSONObject jsonSend = new JSONObject();
                                        jsonSend.put("name", txtFileName);
                                        jsonSend.put("event_uuid", UUIDevent);
                                        jsonSend.put("cnt", 0);
                                        jsonSend.put("last_sending_time", AppUtils.currentDateTime());
                                        AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(),jsonSend.toString(),txtFileName);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ((DriverActivity) getActivity()).setupBadgeReq();
                                    AppUtils.getLoopMessage("/driver");
                                    AppUtils.saveJournalFile(getContext(), makeJSON(UUIDevent).toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                progressDialog.show();
                break;
            case R.id.buttonUnloadedOnPoligon:
                startTimerLocation(getLocation);
                // startTimerLocation has just reset the latitude and longitude fields, so updateGPS
                // true makes makeJSON read the fix from getLocation.
                updateGPS=true;
                // With a tonnage, unloading is recorded at once. Otherwise a confirmation dialog
                // opens: the neutral button records with an empty cont_vol_fact, and the positive
                // button only closes the dialog so the driver can type a tonnage.
                if(!TextUtils.isEmpty(landfillEditText.getText()))
                unload();
                else new AlertDialog.Builder(getContext())
                        .setMessage("Вы уверены что хотите отправить отчет о разгрузке без указания тоннажа?")
                        .setCancelable(false)
                        .setNeutralButton("отправить", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                unload();
                            }
                        }).setPositiveButton("указать тоннаж",null).show();
                break;
            // With updateGPS false, makeJSON sends the latitude and longitude fields. They hold
            // whatever fix the polling chain copied before the camera activity took the
            // foreground, since the chain stops while the fragment is not resumed.
            case R.id.buttonUnloadedOnPoligonPhoto:
                updateGPS=false;
                startTimerLocation(getLocation);
                if(!TextUtils.isEmpty(landfillEditText.getText()))
                    unloadPhoto();
                else new AlertDialog.Builder(getContext())
                        .setMessage("Вы уверены что хотите отправить отчет о разгрузке без указания тоннажа?")
                        .setCancelable(false)
                        .setNeutralButton("отправить", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                unloadPhoto();
                            }
                        }).setPositiveButton("указать тоннаж",null).show();

                break;
            // Builds the route URI from the "list" preference, which defaults to "Yandex".
            // "Yandex" gives the yandexnavi scheme with lat_to and lon_to. "Google" gives
            // google.navigation:q=lat,lon, for example "google.navigation:q=55.7,37.6". Any other
            // value gives google.navigation:ll=lat,lon.
            case R.id.buttonGoToNavigator:
                String navName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("list", "Yandex");
                String navigatorToLandfill = "";
                if (navName.equals("Yandex")) {
                    navigatorToLandfill = "yandexnavi://build_route_on_map?lat_to="+UserInfo.getlandfillLat()+"&lon_to="+UserInfo.getlandfillLong();
                }else
                if (navName.equals("Google")) {
                    navigatorToLandfill = "google.navigation:q="+UserInfo.getlandfillLat()+","+UserInfo.getlandfillLong();
                }else
                    navigatorToLandfill = "google.navigation:ll="+UserInfo.getlandfillLat()+","+UserInfo.getlandfillLong();
                // The navigator name is passed along with the URI so AppUtils can choose how to
                // open it.
                AppUtils.goToNavigator(getContext(), navigatorToLandfill,navName);

                break;
        }
    }

    /**
     * Builds the event payload sent to the server. When updateGPS is true, it first overwrites the
     * latitude and longitude fields from getLocation, a side effect later calls see. On
     * JSONException or NullPointerException the error is logged and the object is returned with
     * only the keys added before the failure; a failure while reading the location returns it
     * empty.
     */
    private JSONObject makeJSON(String UUIDevent) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (updateGPS) {
                latitude = getLocation.getCurentLatitude();
                longitude = getLocation.getCurentLongitude();
            }
            jsonObject.put("controller", "waybill");
            jsonObject.put("task", "event_waybill");
            jsonObject.put("waybill_id", UserInfo.getWaybillId());
            jsonObject.put("event", lEvent);
            // Coordinates are sent as strings, e.g. 55.75 becomes "55.75", and a missing fix
            // becomes "0.0".
            jsonObject.put("latitude", String.valueOf(latitude));
            jsonObject.put("longitude", String.valueOf(longitude));
            jsonObject.put("cont_vol_fact", contCntPlan);
            // Stamped at build time, so two makeJSON calls for the same event carry different
            // d_t_event values.
            jsonObject.put("d_t_event", AppUtils.currentDateTime());
            jsonObject.put("event_uuid", UUIDevent);

        } catch (JSONException | NullPointerException e) {
            Log.e("JSONException", e.getMessage());
        }
        return jsonObject;
    }


    /**
     * Returns a File (not a Uri) named fileName under the app's external DCIM "PhotoVtor" folder,
     * creating the folder if needed. A failed mkdirs is only logged, and the same path is returned
     * anyway.
     */
    public File getPhotoFileUri(String fileName, Context context) {
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Log.d("PhotoVtor", "failed to create directory");
        }

        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    /**
     * With useOptimalCam, CameraActivity gets the title as "headerText" and later returns
     * "fileName" and "filePath". Otherwise the system camera writes to a timestamp-named file
     * shared through FileProvider, whose authority is the package name plus ".provider".
     */
    private void pickImage(String title) {
        if (useOptimalCam) {
            Intent myIntent = new Intent(getContext(), CameraActivity.class);
            myIntent.putExtra("headerText",title);
            startActivityForResult(myIntent, CHOOSER_INTENT_PICTURE_REQUEST);
        }else
        {
            // Cleared first so a stale URI never reaches onActivityResult if building the new one
            // fails.
            mPickedPhotoForUri = null;
            Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoName=AppUtils.currentDateTimeForName();
            new File(getStorageDirectory(getActivity()), photoName + ".jpg");
            mPickedPhotoForUri = FileProvider.getUriForFile(getContext(),getContext().getApplicationContext().getPackageName()+".provider",getPhotoFileUri(photoName + ".jpg",getContext()));
            photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,mPickedPhotoForUri);
            // Asks for the opposite orientation: a portrait activity requests sensor landscape,
            // anything else requests sensor portrait.
            if (getActivity().getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                photoCaptureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else {
                photoCaptureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            startActivityForResult(photoCaptureIntent, CHOOSER_INTENT_PICTURE_REQUEST);
        }
    }

    /**
     * The "Photo" folder from AppUtils; onActivityResult uses it only in its fallback check.
     */
    public static String getStorageDirectory(Context context) {
        return AppUtils.getStorageDirectory(context, "Photo"/* folder name */);
    }
    /**
     * Branches on useOptimalCam to match the camera that pickImage started. On RESULT_OK with the
     * picture request code, event 5 is recorded under a new record name with the photo path and
     * name, lastEvent is stored and the journal is mailed. The badge refresh runs for any
     * RESULT_OK. A non-OK result reaches super only in the system-camera branch.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (useOptimalCam) {
            String UUIDevent = UUID.randomUUID().toString();

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST) {
                    // Requires data to be non-null and to carry the "fileName" and "filePath"
                    // extras from CameraActivity.
                    photoName = data.getStringExtra("fileName");
                    String optCamFilePath = data.getStringExtra("filePath");
                    lEvent = String.valueOf(5);
                    // A separate record name with a fresh timestamp, so the photo record does not
                    // reuse txtFileName from the click.
                    String recordName = UserInfo.getWaybillId() + "_" + AppUtils.currentDateTimeForName();
                    AppUtils.saveJournalFile(getContext(), makeJSON(UUIDevent).toString());
                    // Content is "<filePath>@<photoName>~<json>". makeJSON runs once for the
                    // journal and once here, so the two copies share the UUID but not the
                    // timestamp.
                    AppUtils.saveToSeparateFile(getContext(), optCamFilePath + "@" + photoName + "~" + makeJSON(UUIDevent).toString(), recordName);
                    try {
                        JSONObject jsonSend = new JSONObject();
                        jsonSend.put("name", recordName);
                        jsonSend.put("event_uuid", UUIDevent);
                        jsonSend.put("cnt", 0);
                        jsonSend.put("last_sending_time", AppUtils.currentDateTime());
                        AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(),jsonSend.toString(), recordName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only now does the unloaded state become persistent; a cancelled capture
                    // never reaches this line.
                    tinyDB.putInt("lastEvent",5);
                    onEvent(5);
                    AppUtils.sendMailWithJournal(getContext(), AppUtils.currentDate());
                }
                ((DriverActivity) getActivity()).setupBadgeReq();
                AppUtils.getLoopMessage("/driver");
            }
        }
        else{
            String uuid = UUID.randomUUID().toString();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                //Photo has been successfully stored at the path given

                File file = new File(getStorageDirectory(getActivity()), photoName + ".jpg");
                if (mPickedPhotoForUri != null) {

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    // The same file the capture intent wrote to through the FileProvider URI.
                    String filePath = getPhotoFileUri(photoName + ".jpg",getContext()).getPath();
                    // Resaved before recording, so the recorded file is the rotated and
                    // recompressed copy.
                    resaveBitmapFromFilePath(filePath);
                    lEvent = String.valueOf(5);
                    String recordName = UserInfo.getWaybillId() + "_" + AppUtils.currentDateTimeForName();
                    AppUtils.saveJournalFile(getContext(), makeJSON(uuid).toString());
                    AppUtils.saveToSeparateFile(getContext(), filePath + "@" + photoName + "~" + makeJSON(uuid).toString(), recordName);
                    try {
                        JSONObject jsonSend = new JSONObject();
                        jsonSend.put("name", recordName);
                        jsonSend.put("event_uuid", uuid);
                        jsonSend.put("cnt", 0);
                        jsonSend.put("last_sending_time", AppUtils.currentDateTime());
                        AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(),jsonSend.toString(), recordName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    tinyDB.putInt("lastEvent",5);
                    onEvent(5);
                    AppUtils.sendMailWithJournal(getContext(),AppUtils.currentDate());


                } else if (file.exists()) {
                    // Fallback that only resaves the photo; no event is recorded on this path.
                    resaveBitmapFromFilePath(Uri.fromFile(file).getPath());

                }

            }
            ((DriverActivity) getActivity()).setupBadgeReq();
            AppUtils.getLoopMessage("/driver");
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
        }
    }
    /**
     * The dialog is non-cancelable, so only the interrupt button or a fix seen by the wait timer
     * closes it. gpsOnly picks the satellite icon and message or the general ones.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Получение координат");
        if (gpsOnly) {
            progressDialog.setIcon(R.drawable.gps_satelite);
            progressDialog.setMessage("Идет определение местоположения по спутникам GPS");
        }else{
            progressDialog.setIcon(R.drawable.ic_address);
            progressDialog.setMessage("Идет определение местоположения");
        }
        progressDialog.setCancelable(false);
    }

    /**
     * Relies on initProgressDialog having run; the wait timers are only started from onClick,
     * which builds the dialog within the same call.
     */
    private void enableUI() {
        progressDialog.dismiss();
    }

    /**
     * Reads the EXIF orientation, where a missing tag gives 0 and falls to the default case. It
     * decodes the photo, rotated by 180, 90 or 270 for those tags, and rewrites the same file as
     * JPEG at quality 50. Bitmap.compress writes no EXIF, so the rotation is baked into the pixels
     * and the tag no longer applies. A failed decode yields a null bitmap, and the resulting
     * NullPointerException is only logged.
     */
    private void resaveBitmapFromFilePath(String filePath) {
        try {
            File file = getPhotoFileUri(photoName + ".jpg",getContext());
            ExifInterface ei = null;
            ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION)
                    != null ? ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL) : 0;
            Bitmap bitmap;
            // Only the three rotation tags are handled; flips and any other value are decoded as
            // stored.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = ImageUtils.rotate(BitmapFactory.decodeFile(file.getAbsolutePath()), 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = ImageUtils.rotate(BitmapFactory.decodeFile(file.getAbsolutePath()), 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = ImageUtils.rotate(BitmapFactory.decodeFile(file.getAbsolutePath()), 270);
                    break;
                default:
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    break;
            }
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50 /*ignored for PNG*/, out);
            out.close();
            bitmap.recycle();
            // Added only after a successful write.
            files.add(file);

        } catch (NullPointerException | FileNotFoundException e) {
            Log.d("MYDEBUG", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("MYDEBUG", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Maps an event code to button states. Enabled buttons use full "#005b2a" and are clickable;
     * disabled ones use "#30005b2a" and are not. Cases 3 and 4 leave the tonnage visibility as it
     * was.
     */
    private void onEvent(int last) {
        switch (last) {
            // After departure only the departure button is disabled.
            case 3://Поехал
                buttonGoToPoligon.setClickable(false);
                buttonGoToPoligon.setBackgroundColor(Color.parseColor("#30005b2a"));
                buttonArrivedOnPoligon.setClickable(true);
                buttonArrivedOnPoligon.setBackgroundColor(Color.parseColor("#005b2a"));
                buttonUnloadedOnPoligon.setClickable(true);
                buttonUnloadedOnPoligon.setBackgroundColor(Color.parseColor("#005b2a"));
                buttonUnloadedOnPoligonPhoto.setClickable(true);
                buttonUnloadedOnPoligonPhoto.setBackgroundColor(Color.parseColor("#005b2a"));
                buttonGoToNavigator.setClickable(true);
                buttonGoToNavigator.setBackgroundColor(Color.parseColor("#005b2a"));
                break;
            // After arrival only the two unload buttons remain enabled.
            case 4://Прибыл
                buttonGoToPoligon.setClickable(false);
                buttonGoToPoligon.setBackgroundColor(Color.parseColor("#30005b2a"));
                buttonArrivedOnPoligon.setClickable(false);
                buttonArrivedOnPoligon.setBackgroundColor(Color.parseColor("#30005b2a"));
                buttonUnloadedOnPoligon.setClickable(true);
                buttonUnloadedOnPoligon.setBackgroundColor(Color.parseColor("#005b2a"));
                buttonUnloadedOnPoligonPhoto.setClickable(true);
                buttonUnloadedOnPoligonPhoto.setBackgroundColor(Color.parseColor("#005b2a"));
                buttonGoToNavigator.setClickable(false);
                buttonGoToNavigator.setBackgroundColor(Color.parseColor("#30005b2a"));
                break;
            // After unloading every button is disabled and the tonnage input is hidden.
            case 5://Разгружен
                buttonGoToPoligon.setClickable(false);
                buttonGoToPoligon.setBackgroundColor(Color.parseColor("#30005b2a"));
                buttonArrivedOnPoligon.setClickable(false);
                buttonArrivedOnPoligon.setBackgroundColor(Color.parseColor("#30005b2a"));
                tonnage.setVisibility(View.INVISIBLE);
                buttonUnloadedOnPoligon.setClickable(false);
                buttonUnloadedOnPoligon.setBackgroundColor(Color.parseColor("#30005b2a"));
                buttonUnloadedOnPoligonPhoto.setClickable(false);
                buttonUnloadedOnPoligonPhoto.setBackgroundColor(Color.parseColor("#30005b2a"));
                buttonGoToNavigator.setClickable(false);
                buttonGoToNavigator.setBackgroundColor(Color.parseColor("#30005b2a"));
                break;
            // Any other code, such as the stored value before any landfill event, enables every
            // button and shows the tonnage input.
            default:
                buttonGoToPoligon.setClickable(true);
                buttonGoToPoligon.setBackgroundColor(Color.parseColor("#005b2a"));
                buttonArrivedOnPoligon.setClickable(true);
                buttonArrivedOnPoligon.setBackgroundColor(Color.parseColor("#005b2a"));
                tonnage.setVisibility(View.VISIBLE);
                buttonUnloadedOnPoligon.setClickable(true);
                buttonUnloadedOnPoligon.setBackgroundColor(Color.parseColor("#005b2a"));
                buttonUnloadedOnPoligonPhoto.setClickable(true);
                buttonUnloadedOnPoligonPhoto.setBackgroundColor(Color.parseColor("#005b2a"));
                buttonGoToNavigator.setClickable(true);
                buttonGoToNavigator.setBackgroundColor(Color.parseColor("#005b2a"));
                break;
        }
    }


}
