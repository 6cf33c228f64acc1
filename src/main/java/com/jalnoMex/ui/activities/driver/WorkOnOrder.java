/*
 * Drives one waybill order on a driver's screen: it reads the order's arguments into fields, shows
 * the address, comment and planned container figures, and records the driver's progress events
 * with coordinates and, for most events, a photo or video. An event button normally clears the
 * coordinates, starts location polling and a one-second timer that retries until a non-zero
 * latitude arrives, behind a progress dialog whose interrupt button skips the wait. The departure
 * event is written at once; the others open a camera, and onActivityResult stores the media path
 * with a JSON event built by makeJSON, then redraws progress through onEvent. The fields
 * newLastEvent, lastEvent, fileName, latitude, longitude and updateGPS carry state between click,
 * timers and camera result, so onCreateView and onResume must run before any click.
 */
package com.jalnoMex.ui.activities.driver;

import android.app.Activity;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.data.UserInfo;
import com.jalnoMex.ui.activities.CameraActivity;
import com.jalnoMex.ui.activities.CameraVideoActivity;
import com.jalnoMex.ui.activities.ChatFragment;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.GetLocation;
import com.jalnoMex.utils.ImageUtils;
import com.jalnoMex.utils.LogsSender;
import com.jalnoMex.utils.TinyDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick method serves every registered button,
 * choosing the action by the clicked view's ID.
 */
public class WorkOnOrder extends Fragment implements View.OnClickListener {
    /**
     * comment and callID start as empty text, so the later visibility checks treat a missing
     * argument like an empty one. newLastEvent is the event code being recorded right now; it is
     * copied into lastEvent, the code the progress view is drawn from, when a camera returns
     * RESULT_OK or when the departure button is pressed.
     */
    private String subject, comment = "", callID = "", newLastEvent;
    /**
     * contCntPlan, contVolPlan and finalVolume hold, as text, the planned container count, the
     * volume of one container and their product; they fill the three edit fields in onCreateView.
     */
    private String sharedLastEvent, ID, contCntPlan, contVolPlan, contVolFact, finalVolume, lastEvent, date_time;
    /**
     * txtFileName is the record name of the departure event, fixed at click time so the timer and
     * the interrupt button write under the same name. fileName is the base name of the current
     * photo or video, set by pickImage, pickVideo or the in-app camera's result.
     */
    private String txtFileName, fileName;

    /**
     * Each pending wait for a location fix keeps its one-second timer in the matching field, so
     * the progress dialog's interrupt button can cancel that timer before it fires again.
     */
    private CountDownTimer buttonArrivedPhotoTimer, buttonArrivedVideoTimer, buttonNotArrivedPhotoTimer,
            buttonNotArrivedVideoTimer, buttonGarbadgeLoadedPhotoTimer, buttonGarbadgeLoadedVideoTimer,
            buttonGarbadgeNotLoadedPhotoTimer, buttonGarbadgeNotLoadedVideoTimer, buttonOnWayTimer;
    /**
     * These view fields are static, so they point at the views of the layout inflated most
     * recently by any instance of this fragment.
     */
    private static TextView workAdr, success, comm;

    private static ImageView imageCallDispatcher, firstCircl, secondCircle, thirdCircle, fourthCircle,
            firstLine, secondLine, thirdLine, openChatButton, fourthLine, fifthLine, fifthCircle, sixthCircle;
    private static Button buttonOnWay, buttonArrivedPhoto, buttonArrivedVideo, buttonGarbadgeLoadedPhoto,
            buttonGarbadgeLoadedVideo, buttonNotArrivedPhoto, buttonNotArrivedVideo,
            buttonGarbadgeNotLoadedPhoto, buttonGarbadgeNotLoadedVideo, buttonNavigate;
    private static LinearLayout callButton, beginWork, arrive, loaded, openChat;
    private EditText obOdnKontET, cntPlan, volPlanInteger;
    /**
     * The two request codes tell onActivityResult whether the returning camera took a photo or a
     * video; both camera modes use the same pair.
     */
    private int CHOOSER_INTENT_PICTURE_REQUEST = 1111, CHOOSER_INTENT_VIDEO_REQUEST = 1112;
    private static String color = "#005b2a";
    /**
     * Parsed once from the hex text above and used as the tint for the finished steps of the
     * progress line in onEvent.
     */
    private static int pimaryColor = Color.parseColor(color);
    /**
     * gpsOnly and useOptimalCam are reread from TinyDB on every resume, defaulting to true.
     * useOptimalCam picks the in-app camera activities over the system camera intents. updateGPS
     * makes makeJSON read fresh coordinates from the location source instead of using the stored
     * ones.
     */
    private boolean gpsOnly, useOptimalCam, updateGPS;
    private GetLocation getLocation;
    private ProgressDialog progressDialog;
    /**
     * A latitude of 0 means no fix yet; the event timers keep retrying while it is 0, and each
     * click resets both values to 0 so an old fix is not reused.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Content URIs handed to the system camera as EXTRA_OUTPUT; mPickedPhotoForUri being non-null
     * is how the photo result branch knows the system camera wrote to the expected file.
     */
    private Uri mPickedPhotoForUri, mPickedVideoForUri;
    /**
     * Collects the photo and video files produced while this view exists; only its size is read,
     * for a log line.
     */
    private List<File> files;
    private Bitmap bitmap;
    /**
     * Plays a short sound once a location fix has arrived; mpInit builds a fresh player each time
     * because the previous one is released when it finishes.
     */
    MediaPlayer mPlayer;
    /**
     * Holds the two settings read in onResume and the numeric code of the last started event.
     */
    private TinyDB tinyDB;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.work_on_order, null);
        callButton = view.findViewById(R.id.dispatcher_call_button_driver);
        openChat = view.findViewById(R.id.open_chat);
        workAdr = view.findViewById(R.id.work_on_order_adr);
        openChatButton = view.findViewById(R.id.open_chat_button);
        imageCallDispatcher = view.findViewById(R.id.call_dispatcher_driver);
        imageCallDispatcher.setOnClickListener(this);

        // The arguments bundle must be present; all order setup below runs only when it carries an
        // "id", otherwise the fields keep their defaults.
        if (getArguments().getString("id") != null) {

            // Both a Java null and the literal text "null" count as absent, so a comment of "null"
            // is never shown.
            if (getArguments().getString("comment") != null && !getArguments().getString("comment").equals("null")) {
                comment = getArguments().getString("comment");
            }

            // The call button appears only for a non-empty call ID; that ID is later parsed as a
            // URI and opened with ACTION_VIEW in onClick.
            if (getArguments().getString("dispatcherCallId") != null && !getArguments().getString("dispatcherCallId").equals("null")) {
                callID = getArguments().getString("dispatcherCallId");
                if (callID != null) {
                    if (!callID.isEmpty()) {
                        callButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            openChat.setVisibility(View.VISIBLE);

            newLastEvent = "";
            ID = getArguments().getString("id");
            // The text "null" becomes "0"; any other value is used as is and must parse as an int
            // for the volume products computed below.
            if (getArguments().getString("contCntPlan").equals("null")) {
                contCntPlan = String.valueOf(0);
            } else {
                contCntPlan = getArguments().getString("contCntPlan");
            }

            subject = getArguments().getString("subject");
            workAdr.setText(subject);

            // The planned volume is kept as decimal text. "null" becomes "0.0", so with count "4"
            // finalVolume is "0.0"; a value without a dot gets ".0", so "3" with count "4" becomes
            // contVolPlan "3.0" and finalVolume "12.0"; "2.5" with count "4" gives "10.0".
            if (getArguments().getString("contVolPlan") != null) {

                if (getArguments().getString("contVolPlan").equals("null")) {
                    contVolPlan = String.valueOf(0.0);
                    finalVolume = String.valueOf(Double.parseDouble(contVolPlan) * Integer.parseInt(contCntPlan));
                } else {
                    if (!getArguments().getString("contVolPlan").contains(".")) {
                        contVolPlan = getArguments().getString("contVolPlan") + ".0";
                        finalVolume = String.valueOf(Double.parseDouble(contVolPlan) * Integer.parseInt(contCntPlan));
                    } else {
                        contVolPlan = getArguments().getString("contVolPlan");
                        finalVolume = String.valueOf(Double.parseDouble(contVolPlan) * Integer.parseInt(contCntPlan));
                    }
                }

            }
            // back from the order's chat, the order keeps the state its events reached
            if (lastEvent == null) {
                lastEvent = getArguments().getString("lastEvent");
            }
        }

        success = view.findViewById(R.id.textviewSuccess);
        comm = view.findViewById(R.id.comment);
        buttonOnWay = view.findViewById(R.id.buttonOnWay);
        buttonArrivedPhoto = view.findViewById(R.id.buttonArrivedPhoto);
        // All eight photo and video buttons are made visible here; onEvent later hides the
        // sections that hold them once their step is done.
        buttonArrivedPhoto.setVisibility(View.VISIBLE);
        buttonArrivedVideo = view.findViewById(R.id.buttonArrivedVideo);
        buttonArrivedVideo.setVisibility(View.VISIBLE);
        buttonNotArrivedPhoto = view.findViewById(R.id.buttonNotArrivedPhoto);
        buttonNotArrivedPhoto.setVisibility(View.VISIBLE);
        buttonNotArrivedVideo = view.findViewById(R.id.buttonNotArrivedVideo);
        buttonNotArrivedVideo.setVisibility(View.VISIBLE);
        buttonGarbadgeLoadedPhoto = view.findViewById(R.id.buttonGarbadgeLoadedPhoto);
        buttonGarbadgeLoadedPhoto.setVisibility(View.VISIBLE);
        buttonGarbadgeLoadedVideo = view.findViewById(R.id.buttonGarbadgeLoadedVideo);
        buttonGarbadgeLoadedVideo.setVisibility(View.VISIBLE);
        buttonGarbadgeNotLoadedPhoto = view.findViewById(R.id.buttonGarbadgeNotLoadedPhoto);
        buttonGarbadgeNotLoadedPhoto.setVisibility(View.VISIBLE);
        buttonGarbadgeNotLoadedVideo = view.findViewById(R.id.buttonGarbadgeNotLoadedVideo);
        buttonGarbadgeNotLoadedVideo.setVisibility(View.VISIBLE);
        buttonNavigate = view.findViewById(R.id.buttonOnWayNavigator);
        volPlanInteger = view.findViewById(R.id.obiPOgrEditTxt);
        obOdnKontET = view.findViewById(R.id.obOdnKont);
        cntPlan = view.findViewById(R.id.cntPOgrEditTxt);
        firstCircl = view.findViewById(R.id.firstCircl);
        secondCircle = view.findViewById(R.id.secondCircle);
        thirdCircle = view.findViewById(R.id.thirdCircl);
        fourthCircle = view.findViewById(R.id.fourthCircl);
        firstLine = view.findViewById(R.id.firstLine);
        secondLine = view.findViewById(R.id.secondLine);
        thirdLine = view.findViewById(R.id.thirdLine);
        beginWork = view.findViewById(R.id.beginWork);
        arrive = view.findViewById(R.id.Arrive);
        loaded = view.findViewById(R.id.Loaded);

        buttonOnWay.setOnClickListener(this);
        buttonArrivedPhoto.setOnClickListener(this);
        buttonArrivedVideo.setOnClickListener(this);
        buttonNotArrivedPhoto.setOnClickListener(this);
        buttonNotArrivedVideo.setOnClickListener(this);
        buttonGarbadgeLoadedPhoto.setOnClickListener(this);
        buttonGarbadgeLoadedVideo.setOnClickListener(this);
        buttonGarbadgeNotLoadedPhoto.setOnClickListener(this);
        buttonGarbadgeNotLoadedVideo.setOnClickListener(this);
        buttonNavigate.setOnClickListener(this);
        openChatButton.setOnClickListener(this);

        // A fresh list is made on every view creation, so files gathered for an earlier view are
        // dropped.
        files = new ArrayList<File>();
        files.clear();

        // Allow file:// URIs to be handed to other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The dispatcher's comment is shown only when it is non-empty; otherwise its view keeps
        // the layout's visibility.
        if (!comment.equals("")) {
            comm.setVisibility(View.VISIBLE);
            comm.setText(comment);
        }

        // The three fields are filled before the text watchers are attached below, so this initial
        // fill does not trigger a recomputation.
        obOdnKontET.setText(contVolPlan);
        cntPlan.setText(contCntPlan);
        volPlanInteger.setText(finalVolume);

        // Selecting all text on focus lets the driver overwrite a value by typing rather than
        // appending to it.
        obOdnKontET.setSelectAllOnFocus(true);
        volPlanInteger.setSelectAllOnFocus(true);
        cntPlan.setSelectAllOnFocus(true);

        // Recomputes the total volume whenever the count changes, as per-container volume × count.
        // An empty count or volume leaves the total as it was. A decimal comma reads as a dot.
        cntPlan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Both fields are read from the views rather than from the changed text, and the
                // count must be integer text. Example: count "3" with volume "1,5" reads as 1.5 ×
                // 3 and sets the total to "4.5".
                String containerCount = cntPlan.getText().toString();
                String volume = obOdnKontET.getText().toString().replace(',', '.');
                if (containerCount != null && !containerCount.isEmpty() && !volume.isEmpty()) {
                    int numberOfContainers = Integer.parseInt(containerCount);
                    double containerVolume = Double.parseDouble(volume);
                    volPlanInteger.setText(String.valueOf(containerVolume * numberOfContainers));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        obOdnKontET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Volume typed as "2,5" is read as "2.5"; with count "4" the total becomes "10.0".
                String volume = obOdnKontET.getText().toString().replace(',', '.');
                if (volume != null && !volume.isEmpty()) {

                    // A decimal comma reads as a dot. A leading "." is rewritten to "0." and the
                    // cursor is moved to the end. The
                    // setText call re-enters this watcher, and that pass sees "0." and does not
                    // rewrite again.
                    if (volume.startsWith(".")) {
                        volume = "0.";
                        obOdnKontET.setText("0.");
                        obOdnKontET.setSelection(obOdnKontET.length());
                    }

                    // A whole number such as "2" is read as "2.0" before parsing, so with count
                    // "3" the total becomes "6.0"; the field itself keeps "2".
                    if (!volume.contains(".")) {
                        volume += ".0";
                    }

                    Double containerVolume = Double.parseDouble(volume);
                    // An empty count leaves the total as it was.
                    if (!cntPlan.getText().toString().isEmpty())
                        volPlanInteger.setText(String.valueOf(containerVolume * Integer.parseInt(cntPlan.getText().toString())));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // TinyDB is created here and first read in onResume, which relies on this view having been
        // created first.
        tinyDB = new TinyDB(getContext());

        return view;
    }

    /**
     * Builds a new player for the bundled sound; its completion listener stops and releases that
     * player, so each player plays once and callers must call this again before each start.
     */
    private void mpInit() {
        try {
            mPlayer = MediaPlayer.create(getContext(), R.raw.coordinates_received);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mPlayer.stop();
                    mPlayer.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads both settings, redraws progress from lastEvent (a null code does nothing), then
     * makes a new location source and starts polling it; clicks use that source, so they depend on
     * this having run.
     */
    @Override
    public void onResume() {
        super.onResume();

        gpsOnly = tinyDB.getBoolean("gpsOnly", true);
        useOptimalCam = tinyDB.getBoolean("useOptimalCam", true);

        onEvent(lastEvent);
        getLocation = new GetLocation(getContext());
        startTimerLocation(getLocation);
    }

    /**
     * Starts location updates only when they are not already running, so the repeated calls from
     * clicks and retries do not restart them.
     */
    private void startTimerLocation(GetLocation getLocation) {
        if (!getLocation.isLocastionUpdating()) {
            getLocation.startLocation();
        }
        // Polls once a second until the location source reports a non-zero latitude. A latitude of
        // 0 is treated as "no fix yet", and each miss starts a new one-second timer. A pause ends
        // the polling; onResume starts it again.
        new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // A timer that fires after the fragment has been paused stops here, which ends the
                // polling chain until the next resume.
                if (!isResumed()) {
                    return;
                }
                if (getLocation.getCurentLatitude() == 0) {
                    startTimerLocation(getLocation);
                } else {
                    // If reading the coordinates throws a NullPointerException, the previous
                    // values stay, which after a click means latitude remains 0 and the event
                    // timers keep waiting.
                    try {
                        latitude = getLocation.getCurentLatitude();
                        longitude = getLocation.getCurentLongitude();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Stops location updates; the catch absorbs any failure, including a location source that was
     * never created because onResume did not run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getLocation.stopLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops updates on every pause; onResume creates a new source and starts polling again, so an
     * unfinished wait resumes only through a new poll.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            getLocation.stopLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the camera's return for photo and video events. The JSON event is built before the
     * result code is checked, so it carries the coordinates and container figures as they are now.
     * On RESULT_OK lastEvent advances, a background runnable stores the media record and announces
     * it, and the UI thread redraws progress, writes the journal and updates the waybill.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        // In the in-app camera branch a result other than RESULT_OK is dropped without calling the
        // superclass; the other branch passes it on.
        if (useOptimalCam) {
            String uuid = UUID.randomUUID().toString();
            String message = makeJSON(uuid).toString();
            if (resultCode == Activity.RESULT_OK) {
                // An empty newLastEvent leaves lastEvent unchanged, so a result with no pending
                // event does not clear the drawn progress.
                if (!newLastEvent.equals("")) {
                    lastEvent = newLastEvent;
                }
                Runnable r;
                new Thread(r = new Runnable() {
                    public void run() {
                        if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST || requestCode == CHOOSER_INTENT_VIDEO_REQUEST) {

                            // The in-app camera reports the saved file through the "fileName" and
                            // "filePath" extras; a missing intent or extras would fail here on the
                            // background thread.
                            fileName = data.getStringExtra("fileName");
                            String path = data.getStringExtra("filePath");
                            // The record name is the order ID, an underscore and AppUtils'
                            // date-time text, so an order "123" gets "123_" followed by that text.
                            String recordName = ID + "_" + AppUtils.currentDateTimeForName();
                            // The record is stored as path, "@", file name, "~", then the JSON
                            // event, so a consumer can split it at the first "@" and "~".
                            AppUtils.saveToSeparateFile(
                                    TrashApp.getInstance().getApplicationContext(),
                                    (path + "@" + fileName + "~" + message),
                                    recordName);
                            try {
                                // A companion record starts the send counter at 0 with the current
                                // time as the last send time, keyed by the same name and the
                                // event's UUID.
                                JSONObject sendingData = new JSONObject();
                                sendingData.put("name", recordName);
                                sendingData.put("event_uuid", uuid);
                                sendingData.put("cnt", 0);
                                sendingData.put("last_sending_time", AppUtils.currentDateTime());
                                AppUtils.saveSendingCntToFiles(
                                        TrashApp.getInstance().getApplicationContext(),
                                        sendingData.toString(),
                                        recordName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Location updates stop once the record is written, since the
                            // coordinates are already inside the JSON event.
                            if (getLocation.isLocastionUpdating()) {
                                getLocation.stopLocation();
                            }

                            Log.v("ListFile", String.valueOf(files.size()));
                        }
                        // Sent whether or not the request code matched, so anything listening for
                        // "FBR-REQ" is told about new records after every accepted result.
                        Intent intentFile = new Intent("FBR-REQ");
                        intentFile.putExtra("action", "");
                        TrashApp.getInstance().getApplicationContext().sendBroadcast(intentFile);
                        AppUtils.getLoopMessage("/driver");
                    }
                });
                // The runnable runs once on its own thread; the steps after this line run on the
                // UI thread at the same time, so their order against the file writes is not fixed.
                new Thread(r).start();

                onEvent(newLastEvent);
                AppUtils.saveJournalFile(getContext(), message);
                AppUtils.reSaveWayBill(TrashApp.getInstance().getApplicationContext(), newLastEvent, ID);
                // Codes "2", "8" and "9" are the ones onEvent draws as a finished order, so the
                // screen is closed through the activity's back handling.
                switch (newLastEvent) {
                    case "2":
                    case "8":
                    case "9":
                        ((DriverActivity) getActivity()).onBackPressed();
                        break;
                    default:
                        break;
                }
            }

        } else {
            String uuid = UUID.randomUUID().toString();
            String message = makeJSON(uuid).toString();
            if (resultCode == Activity.RESULT_OK) {
                if (!newLastEvent.equals("")) {
                    lastEvent = newLastEvent;
                }
                Runnable r;
                new Thread(r = new Runnable() {
                    public void run() {
                        // For a system-camera photo the picture lives at the file getPhotoFileUri
                        // gives for fileName; it is rotated and rewritten, then recorded the same
                        // way as in the in-app branch.
                        if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST) {

                            File dir = new File(getStorageDirectory(TrashApp.getInstance().getApplicationContext()), fileName + ".jpg");
                            // mPickedPhotoForUri is set by pickImage just before the camera
                            // starts, so it marks that the system camera was asked to write to the
                            // expected file.
                            if (mPickedPhotoForUri != null) {
                                Log.d("onAccRes", "mPickedPhotoForUri");
                                final String filePath = getPhotoFileUri(fileName + ".jpg", TrashApp.getInstance().getApplicationContext()).getPath();
                                resaveBitmapFromFilePath(filePath);
                                String recordName = ID + "_" + AppUtils.currentDateTimeForName();
                                AppUtils.saveToSeparateFile(
                                        TrashApp.getInstance().getApplicationContext(),
                                        (filePath + "@" + fileName + "~" + message),
                                        recordName);
                                try {
                                    JSONObject sendingData = new JSONObject();
                                    sendingData.put("name", recordName);
                                    sendingData.put("event_uuid", uuid);
                                    sendingData.put("cnt", 0);
                                    sendingData.put("last_sending_time", AppUtils.currentDateTime());
                                    AppUtils.saveSendingCntToFiles(
                                            TrashApp.getInstance().getApplicationContext(),
                                            sendingData.toString(),
                                            recordName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (getLocation.isLocastionUpdating()) {
                                    getLocation.stopLocation();
                                }
                            } else if (dir.exists()) {
                                String filePath1 = Uri.fromFile(dir).getPath();
                                resaveBitmapFromFilePath(filePath1);
                            }
                            Log.v("ListFile", String.valueOf(files.size()));
                        } else if (requestCode == CHOOSER_INTENT_VIDEO_REQUEST) {
                            String filePath;
                            // When the camera returned its own content URI, its stream is copied
                            // into the expected file; a failed open leaves videoFile null, and
                            // that null is still added to the list.
                            if (data != null && data.getData() != null) {
                                File file = getPhotoFileUri(fileName + ".mp4", TrashApp.getInstance().getApplicationContext());
                                File videoFile = null;
                                try {
                                    videoFile = createFileFromInputStream(getActivity().getContentResolver().openInputStream(data.getData()), "", file);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                filePath = getPhotoFileUri(fileName + ".mp4", TrashApp.getInstance().getApplicationContext()).getPath();
                                files.add(videoFile);
                            } else {
                                filePath = getPhotoFileUri(fileName + ".mp4", TrashApp.getInstance().getApplicationContext()).getPath();
                                files.add(getPhotoFileUri(fileName + ".mp4", TrashApp.getInstance().getApplicationContext()));
                            }
                            String recordName = ID + "_" + AppUtils.currentDateTimeForName();
                            AppUtils.saveToSeparateFile(
                                    TrashApp.getInstance().getApplicationContext(),
                                    (filePath + "@" + fileName + "~" + message),
                                    recordName);
                            try {
                                JSONObject sendingData = new JSONObject();
                                sendingData.put("name", recordName);
                                sendingData.put("event_uuid", uuid);
                                sendingData.put("cnt", 0);
                                sendingData.put("last_sending_time", AppUtils.currentDateTime());
                                AppUtils.saveSendingCntToFiles(
                                        TrashApp.getInstance().getApplicationContext(),
                                        sendingData.toString(),
                                        recordName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (getLocation.isLocastionUpdating()) {
                                getLocation.stopLocation();
                            }
                        }
                        Intent intentFile = new Intent("FBR-REQ");
                        intentFile.putExtra("action", "");
                        TrashApp.getInstance().getApplicationContext().sendBroadcast(intentFile);
                        AppUtils.getLoopMessage("/driver");
                    }
                });
                new Thread(r).start();

                onEvent(newLastEvent);

                AppUtils.saveJournalFile(getContext(), message);

                AppUtils.reSaveWayBill(TrashApp.getInstance().getApplicationContext(), newLastEvent, ID);
                switch (newLastEvent) {
                    case "2":
                    case "8":
                    case "9":
                        ((DriverActivity) getActivity()).onBackPressed();
                        break;
                    default:
                        break;
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Rewrites the current photo upright: it reads the EXIF orientation, decodes the file, rotates
     * the pixels by 90, 180 or 270 degrees to match, and recompresses the same file as JPEG at
     * quality 50. The file it works on is always getPhotoFileUri for fileName plus ".jpg",
     * whatever path is passed in. Example: a tag of ORIENTATION_ROTATE_90 decodes and rotates by
     * 90; a missing tag reads as normal and is only recompressed.
     */
    private void resaveBitmapFromFilePath(String imageFileFilePath) {
        try {
            File imageFile = getPhotoFileUri(fileName + ".jpg", getContext());
            int rotation;
            Bitmap bitmap;

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.d("rotation", String.valueOf(rotation));

            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = ImageUtils.rotate(BitmapFactory.decodeFile(imageFile.getAbsolutePath()), 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = ImageUtils.rotate(BitmapFactory.decodeFile(imageFile.getAbsolutePath()), 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = ImageUtils.rotate(BitmapFactory.decodeFile(imageFile.getAbsolutePath()), 270);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    break;
            }

            if (UserInfo.getWaybillId().equals("31") && volPlanInteger.getText().toString().equals("01.01")) {
                bitmap.recycle();
            }

            // The output stream opens on the same file the bitmap was decoded from, so the
            // original bytes are replaced by the recompressed image.
            FileOutputStream fOut = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            fOut.close();

            bitmap.recycle();
            // Only a successfully rewritten photo is added to the list; the handlers below log the
            // failure and send the logs instead.
            files.add(imageFile);
        } catch (NullPointerException | IllegalStateException | FileNotFoundException e) {
            // Обработка FileNotFoundException
            Log.d("MYDEBUG", "File not found: " + e.getMessage());
            LogsSender.sendLogs();
        } catch (IOException e) {
            // Обработка IOException
            Log.d("MYDEBUG", "Error accessing file: " + e.getMessage());
            LogsSender.sendLogs();
        }

    }

    /**
     * Builds the non-cancelable waiting dialog; its title and message depend on gpsOnly. Callers
     * add the interrupt button and show it, and enableUI dismisses it, so this must run before any
     * timer can finish.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Получение координат");

        if (gpsOnly) {
            progressDialog.setIcon(R.drawable.gps_satelite);
            progressDialog.setMessage("Идет определение местоположения по спутникам GPS");
        } else {
            progressDialog.setIcon(R.drawable.ic_address);
            progressDialog.setMessage("Идет определение местоположения");
        }

        progressDialog.setCancelable(false);
    }

    /**
     * Called from the timers once a fix arrives. The click handler creates the dialog right after
     * starting the timer, and the timer fires at least a second later, so the dialog exists by
     * then.
     */
    private void enableUI() {
        progressDialog.dismiss();
    }

    /**
     * Waits for a fix for the departure event, retrying every second while latitude is 0 and
     * stopping once the fragment has no context. With a fix it dismisses the dialog, plays the
     * sound, stores the event under txtFileName with an empty path and name ("@~" then the JSON),
     * starts its send counter, and sets the waybill, TinyDB, the drawn progress, the journal and
     * the saved order state to event 0. No camera is opened for this event.
     */
    private void buttonOnWayTimer(String uuid) {
        buttonOnWayTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                buttonOnWay.setText("Выехал");
                if (getContext() != null) {
                    if (latitude == 0) {
                        // A retry starts a new timer with the same UUID, so however long the wait,
                        // the stored event and its send counter share one UUID.
                        buttonOnWayTimer(uuid);
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String message = makeJSON(uuid).toString();
                        AppUtils.saveToSeparateFile(
                                getContext(),
                                ("@~" + message),
                                txtFileName);

                        try {
                            JSONObject sendingData = new JSONObject();
                            sendingData.put("name", txtFileName);
                            sendingData.put("event_uuid", uuid);
                            sendingData.put("cnt", 0);
                            sendingData.put("last_sending_time", AppUtils.currentDateTime());
                            AppUtils.saveSendingCntToFiles(
                                    TrashApp.getInstance().getApplicationContext(),
                                    sendingData.toString(),
                                    txtFileName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ((DriverActivity) getActivity()).setupBadgeReq();
                        AppUtils.getLoopMessage("/driver");
                        try {
                            AppUtils.reSaveWayBill(getContext(), String.valueOf(0), ID);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 0);
                        onEvent(String.valueOf(0));
                        AppUtils.saveJournalFile(getContext(), makeJSON(uuid).toString());
                        AccauntData.saveOrderState(getContext(), String.valueOf(0));
                    }
                }
            }
        }.start();
    }

    /**
     * Waits for a fix for the arrival photo, retrying each second while latitude is 0. With a fix
     * it dismisses the dialog, plays the sound, stores 1 as the last event in TinyDB, sets
     * newLastEvent to "1" and opens the photo camera; the event itself is stored only in
     * onActivityResult.
     */
    private void buttonArrivedPhotoTimer() {
        buttonArrivedPhotoTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                buttonArrivedPhoto.setText("фото");
                if (getContext() != null) {
                    if (latitude == 0) {
                        buttonArrivedPhotoTimer();
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 1);
                        newLastEvent = String.valueOf(1);
                        pickImage("Прибыл фото");
                    }
                }
            }
        }.start();
    }

    /**
     * Same wait as the arrival photo, then stores 1 in TinyDB, sets newLastEvent to "1" and opens
     * the video camera instead.
     */
    private void buttonArrivedVideoTimer() {
        buttonArrivedVideoTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                buttonArrivedVideo.setText("видео");
                if (getContext() != null) {
                    if (latitude == 0) {
                        buttonArrivedVideoTimer();
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 1);
                        newLastEvent = String.valueOf(1);
                        pickVideo("Прибыл видео");
                    }
                }
            }
        }.start();
    }

    /**
     * Same wait, for the no-access photo: stores 8 in TinyDB, sets newLastEvent to "8" and opens
     * the photo camera; a successful result then closes the screen.
     */
    private void buttonNotArrivedPhotoTimer() {
        buttonNotArrivedPhotoTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                buttonNotArrivedPhoto.setText("фото");
                if (getContext() != null) {
                    if (latitude == 0) {
                        buttonNotArrivedPhotoTimer();
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 8);
                        newLastEvent = String.valueOf(8);
                        pickImage("Нет доступа фото");
                    }
                }
            }
        }.start();
    }

    /**
     * Same wait, for the no-access video: stores 8, sets newLastEvent to "8" and opens the video
     * camera.
     */
    private void buttonNotArrivedVideoTimer() {
        buttonNotArrivedVideoTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                buttonNotArrivedVideo.setText("видео");
                if (getContext() != null) {
                    if (latitude == 0) {
                        buttonNotArrivedVideoTimer();
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 8);
                        newLastEvent = String.valueOf(8);
                        pickVideo("Нет доступа видео");
                    }
                }
            }
        }.start();
    }

    /**
     * Same wait, for the loaded photo, but the button text is not reset: stores 2, sets
     * newLastEvent to "2" and opens the photo camera.
     */
    private void buttonGarbadgeLoadedPhotoTimer() {
        buttonGarbadgeLoadedPhotoTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (getContext() != null) {
                    if (latitude == 0) {
                        buttonGarbadgeLoadedPhotoTimer();
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 2);
                        newLastEvent = String.valueOf(2);
                        pickImage("Погрузил фото");
                    }
                }
            }
        }.start();
    }

    /**
     * Same wait, for the loaded video: stores 2, sets newLastEvent to "2" and opens the video
     * camera.
     */
    private void buttonGarbadgeLoadedVideoTimer() {
        buttonGarbadgeLoadedVideoTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (getContext() != null) {
                    if (latitude == 0) {
                        buttonGarbadgeLoadedVideoTimer();
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 2);
                        newLastEvent = String.valueOf(2);
                        pickVideo("Погрузил видео");
                    }
                }
            }
        }.start();
    }

    /**
     * Same wait, for the not-loaded photo: stores 9, sets newLastEvent to "9" and opens the photo
     * camera.
     */
    private void buttonGarbadgeNotLoadedPhotoTimer() {
        buttonGarbadgeNotLoadedPhotoTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (getContext() != null) {
                    if (latitude == 0) {
                        buttonGarbadgeNotLoadedPhotoTimer();
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 9);
                        newLastEvent = String.valueOf(9);
                        pickImage("Не погрузил фото");
                    }
                }
            }
        }.start();
    }

    /**
     * Same wait, for the not-loaded video: stores 9, sets newLastEvent to "9" and opens the video
     * camera.
     */
    private void buttonGarbadgeNotLoadedVideoTimer() {
        buttonGarbadgeNotLoadedVideoTimer = new CountDownTimer(1000, 1000) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;

            int Seconds, Minutes, MilliSeconds;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (getContext() != null) {
                    if (latitude == 0) {
                        buttonGarbadgeNotLoadedVideoTimer();
                    } else {
                        enableUI();
                        try {
                            mpInit();
                            mPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tinyDB.putInt("lastEvent", 9);
                        newLastEvent = String.valueOf(9);
                        pickVideo("Не погрузил видео");
                    }
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.call_dispatcher_driver:
                try {
                    // The call ID is opened as a URI with ACTION_VIEW; a text that no app can
                    // handle throws and is only logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callID)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Departure: the coordinates are cleared so only a fresh fix counts, only this button
            // is disabled, and the event becomes "0" in both newLastEvent and lastEvent at once.
            // The record name is fixed here so the timer and the interrupt path write the same
            // record.
            case R.id.buttonOnWay:
                try {
                    final String uuid = UUID.randomUUID().toString();
                    {
                        latitude = 0;
                        longitude = 0;
                        setButtonClickable(buttonOnWay, false);
                        newLastEvent = String.valueOf(0);
                        lastEvent = newLastEvent;
                        txtFileName = ID + "_" + AppUtils.currentDateTimeForName();

                        startTimerLocation(getLocation);
                        buttonOnWayTimer(uuid);
                        initProgressDialog();
                        // Interrupting skips the wait: the timer is cancelled and the departure is
                        // stored at once with whatever coordinates are held, 0 and 0 if no fix
                        // came, then the waybill, TinyDB, progress view and journal are updated as
                        // in the timer.
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    getLocation.stopLocation();
                                    if (buttonOnWayTimer != null) {
                                        buttonOnWayTimer.cancel();
                                    }

                                    AppUtils.saveToSeparateFile(
                                            getContext(),
                                            "@~" + makeJSON(uuid),
                                            txtFileName);
                                    try {
                                        JSONObject sendingData = new JSONObject();
                                        sendingData.put("name", txtFileName);
                                        sendingData.put("event_uuid", uuid);
                                        sendingData.put("cnt", 0);
                                        sendingData.put("last_sending_time", AppUtils.currentDateTime());
                                        AppUtils.saveSendingCntToFiles(
                                                TrashApp.getInstance().getApplicationContext(),
                                                sendingData.toString(),
                                                txtFileName);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    AppUtils.getLoopMessage("/driver");
                                    try {
                                        AppUtils.reSaveWayBill(getContext(), String.valueOf(0), ID);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    tinyDB.putInt("lastEvent", 0);
                                    onEvent(String.valueOf(0));
                                    AppUtils.saveJournalFile(getContext(), makeJSON(uuid).toString());
                                    ((DriverActivity) getActivity()).setupBadgeReq();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Arrival photo: every event button is disabled, the coordinates are cleared and
            // updateGPS is set so makeJSON later reads live coordinates. The buttons come back
            // when the camera returns and onResume redraws progress through onEvent.
            case R.id.buttonArrivedPhoto: {
                try {

                    setAllButtonClickable(false);
                    latitude = 0;
                    longitude = 0;
                    updateGPS = true;
                    Toast.makeText(getContext(), "Получение координат", Toast.LENGTH_SHORT).show();
                    startTimerLocation(getLocation);
                    buttonArrivedPhotoTimer();
                    initProgressDialog();
                    // Interrupting cancels the wait and opens the photo camera at once with event
                    // "1"; the coordinates then come from whatever the source reports when
                    // makeJSON runs.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                getLocation.stopLocation();
                                if (buttonArrivedPhotoTimer != null) {
                                    buttonArrivedPhotoTimer.cancel();
                                }
                                newLastEvent = String.valueOf(1);
                                pickImage("Прибыл фото");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    progressDialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.buttonArrivedVideo: {
                try {

                    // Same flow as the arrival photo, but interrupting also stores 1 in TinyDB and
                    // opens the video camera.
                    setAllButtonClickable(false);
                    latitude = 0;
                    longitude = 0;
                    updateGPS = true;
                    Toast.makeText(getContext(), "Получение координат", Toast.LENGTH_SHORT).show();
                    startTimerLocation(getLocation);
                    buttonArrivedVideoTimer();
                    initProgressDialog();
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                getLocation.stopLocation();
                                if (buttonArrivedVideoTimer != null) {
                                    buttonArrivedVideoTimer.cancel();
                                }

                                tinyDB.putInt("lastEvent", 1);
                                newLastEvent = String.valueOf(1);
                                pickVideo("Прибыл видео");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    progressDialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.buttonNotArrivedPhoto: {
                try {

                    // No-access photo: same flow as the arrival photo with event 8; a successful
                    // photo closes the screen.
                    setAllButtonClickable(false);
                    latitude = 0;
                    longitude = 0;
                    updateGPS = true;
                    Toast.makeText(getContext(), "Получение координат", Toast.LENGTH_SHORT).show();
                    startTimerLocation(getLocation);
                    buttonNotArrivedPhotoTimer();
                    initProgressDialog();
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                getLocation.stopLocation();
                                if (buttonNotArrivedPhotoTimer != null) {
                                    buttonNotArrivedPhotoTimer.cancel();
                                }

                                tinyDB.putInt("lastEvent", 8);
                                newLastEvent = String.valueOf(8);
                                pickImage("Нет доступа фото");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    progressDialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.buttonNotArrivedVideo: {
                try {

                    // No-access video: same flow with event 8 and the video camera.
                    setAllButtonClickable(false);
                    latitude = 0;
                    longitude = 0;
                    updateGPS = true;
                    Toast.makeText(getContext(), "Получение координат", Toast.LENGTH_SHORT).show();
                    startTimerLocation(getLocation);
                    buttonNotArrivedVideoTimer();
                    initProgressDialog();
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                getLocation.stopLocation();
                                if (buttonNotArrivedVideoTimer != null) {
                                    buttonNotArrivedVideoTimer.cancel();
                                }

                                tinyDB.putInt("lastEvent", 8);
                                newLastEvent = String.valueOf(8);
                                pickVideo("Нет доступа видео");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    progressDialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.buttonGarbadgeLoadedPhoto: {
                try {

                    setAllButtonClickable(false);
                    // The arrival section is visible only before event 1 is reached, so a fix is
                    // awaited only when loading is reported without an arrival. After an arrival
                    // the camera opens at once with updateGPS false, so makeJSON reuses the stored
                    // coordinates.
                    if (arrive.getVisibility() == View.VISIBLE) {
                        latitude = 0;
                        longitude = 0;
                        updateGPS = true;
                        Toast.makeText(getContext(), "Получение координат", Toast.LENGTH_SHORT).show();
                        startTimerLocation(getLocation);
                        buttonGarbadgeLoadedPhotoTimer();
                        initProgressDialog();
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    getLocation.stopLocation();
                                    if (buttonGarbadgeLoadedPhotoTimer != null) {
                                        buttonGarbadgeLoadedPhotoTimer.cancel();
                                    }

                                    tinyDB.putInt("lastEvent", 2);
                                    newLastEvent = String.valueOf(2);
                                    pickImage("Погрузил фото");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        progressDialog.show();
                    } else {
                        updateGPS = false;
                        tinyDB.putInt("lastEvent", 2);
                        newLastEvent = String.valueOf(2);
                        pickImage("Погрузил фото");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.buttonGarbadgeLoadedVideo: {
                try {

                    setAllButtonClickable(false);
                    // Same choice as the loaded photo: wait for a fix only while the arrival
                    // section is visible, otherwise open the video camera at once with event 2.
                    if (arrive.getVisibility() == View.VISIBLE) {
                        latitude = 0;
                        longitude = 0;
                        updateGPS = true;
                        Toast.makeText(getContext(), "Получение координат", Toast.LENGTH_SHORT).show();
                        startTimerLocation(getLocation);
                        buttonGarbadgeLoadedVideoTimer();
                        initProgressDialog();
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    getLocation.stopLocation();
                                    if (buttonGarbadgeLoadedVideoTimer != null) {
                                        buttonGarbadgeLoadedVideoTimer.cancel();
                                    }

                                    tinyDB.putInt("lastEvent", 2);
                                    newLastEvent = String.valueOf(2);
                                    pickVideo("Погрузил видео");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        progressDialog.show();
                    } else {
                        updateGPS = false;
                        tinyDB.putInt("lastEvent", 2);
                        newLastEvent = String.valueOf(2);
                        pickVideo("Погрузил видео");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.buttonGarbadgeNotLoadedPhoto: {
                try {

                    setAllButtonClickable(false);
                    // Same choice for the not-loaded photo, with event 9.
                    if (arrive.getVisibility() == View.VISIBLE) {
                        latitude = 0;
                        longitude = 0;
                        updateGPS = true;
                        Toast.makeText(getContext(), "Получение координат", Toast.LENGTH_SHORT).show();
                        startTimerLocation(getLocation);
                        buttonGarbadgeNotLoadedPhotoTimer();
                        initProgressDialog();
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    getLocation.stopLocation();
                                    if (buttonGarbadgeNotLoadedPhotoTimer != null) {
                                        buttonGarbadgeNotLoadedPhotoTimer.cancel();
                                    }

                                    tinyDB.putInt("lastEvent", 9);
                                    newLastEvent = String.valueOf(9);
                                    pickImage("Не погрузил фото");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        progressDialog.show();

                    } else {
                        updateGPS = false;
                        tinyDB.putInt("lastEvent", 9);
                        newLastEvent = String.valueOf(9);
                        pickImage("Не погрузил фото");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.buttonGarbadgeNotLoadedVideo: {
                try {

                    setAllButtonClickable(false);
                    // Same choice for the not-loaded video, with event 9.
                    if (arrive.getVisibility() == View.VISIBLE) {

                        latitude = 0;
                        longitude = 0;
                        updateGPS = true;
                        Toast.makeText(getContext(), "Получение координат", Toast.LENGTH_SHORT).show();
                        startTimerLocation(getLocation);
                        buttonGarbadgeNotLoadedVideoTimer();
                        initProgressDialog();
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    getLocation.stopLocation();
                                    if (buttonGarbadgeNotLoadedVideoTimer != null) {
                                        buttonGarbadgeNotLoadedVideoTimer.cancel();
                                    }

                                    tinyDB.putInt("lastEvent", 9);
                                    newLastEvent = String.valueOf(9);
                                    pickVideo("Не погрузил видео");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        progressDialog.show();
                    } else {
                        updateGPS = false;
                        tinyDB.putInt("lastEvent", 9);
                        newLastEvent = String.valueOf(9);
                        pickVideo("Не погрузил видео");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.buttonOnWayNavigator: {
                try {
                    final String itemTemp = "list";
                    // The navigator app name comes from the "list" preference, defaulting to
                    // "Yandex"; the address text is built from the waybill for this order's
                    // address, and an empty result shows an error dialog instead.
                    String item = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(itemTemp, "Yandex");
                    String navigatorAddress = AppUtils.getStringForNavigatorFromWayBill(getContext(), subject, item);
                    if (!navigatorAddress.isEmpty()) {
                        AppUtils.goToNavigator(getContext(), navigatorAddress, item);
                    } else {
                        AppUtils.displayErrorAlert("Не удается перейти в навигатор.\nОтсутсвуют координаты объекта", getContext());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.open_chat_button: {
                try {
                    // Opens the order's chat with the waybill ID and address; lastEvent survives
                    // on this fragment, so coming back keeps the drawn progress.
                    Bundle bundle = new Bundle();
                    bundle.putString("t_waybills", ID);
                    bundle.putString("obj_adres", subject);

                    ((DriverActivity) getActivity()).changeFragment(new ChatFragment(), bundle, "InvoicePay");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Disabled buttons stay on screen and only change to the inactive color; the clickable flag
     * decides whether clicks reach onClick.
     */
    private void setButtonClickable(Button button, boolean clickable) {
        button.setClickable(clickable);
        if (clickable) {
            button.setBackgroundColor(getResources().getColor(R.color.primary_color));
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.primary_color_inactive));
        }
    }

    /**
     * Switches the ten event and navigator buttons together; the call and chat controls are not
     * affected.
     */
    private void setAllButtonClickable(boolean clickable) {
        setButtonClickable(buttonOnWay, clickable);
        setButtonClickable(buttonArrivedPhoto, clickable);
        setButtonClickable(buttonArrivedVideo, clickable);
        setButtonClickable(buttonGarbadgeLoadedPhoto, clickable);
        setButtonClickable(buttonGarbadgeLoadedVideo, clickable);
        setButtonClickable(buttonNotArrivedPhoto, clickable);
        setButtonClickable(buttonNotArrivedVideo, clickable);
        setButtonClickable(buttonGarbadgeNotLoadedPhoto, clickable);
        setButtonClickable(buttonGarbadgeNotLoadedVideo, clickable);
        setButtonClickable(buttonNavigate, clickable);
    }

    /**
     * Saves the code as the order state, then draws the progress for it. The text "null" shows all
     * sections with every button on; "0" marks the first step and disables only departure; "1"
     * marks two steps and hides the departure and arrival sections; "2", "8" and "9" hide all
     * three sections, mark four steps, tint the fourth green and show the success text. Any other
     * code is saved but leaves the screen as it was; a Java null does nothing.
     */
    public void onEvent(String event) {
        if (event == null) {
            return;
        } else {
            AccauntData.saveOrderState(getContext(), event);
            switch (event) {
                case "null":
                    beginWork.setVisibility(View.VISIBLE);
                    arrive.setVisibility(View.VISIBLE);
                    loaded.setVisibility(View.VISIBLE);
                    setAllButtonClickable(true);
                    break;
                case "0":
                    firstCircl.setImageResource(R.drawable.ic_mark);
                    firstLine.setColorFilter(pimaryColor);

                    loaded.setVisibility(View.VISIBLE);
                    setAllButtonClickable(true);
                    setButtonClickable(buttonOnWay, false);
                    break;
                case "1":
                    firstCircl.setImageResource(R.drawable.ic_mark);
                    firstLine.setColorFilter(pimaryColor);
                    secondCircle.setImageResource(R.drawable.ic_mark);
                    secondLine.setColorFilter(pimaryColor);

                    beginWork.setVisibility(View.INVISIBLE);
                    arrive.setVisibility(View.INVISIBLE);
                    loaded.setVisibility(View.VISIBLE);
                    setAllButtonClickable(true);
                    break;
                case "8":
                case "9":
                    beginWork.setVisibility(View.INVISIBLE);
                    arrive.setVisibility(View.INVISIBLE);
                    loaded.setVisibility(View.INVISIBLE);

                    firstCircl.setImageResource(R.drawable.ic_mark);
                    secondCircle.setImageResource(R.drawable.ic_mark);
                    thirdCircle.setImageResource(R.drawable.ic_mark);
                    fourthCircle.setImageResource(R.drawable.ic_mark);
                    firstLine.setColorFilter(pimaryColor);
                    secondLine.setColorFilter(pimaryColor);
                    thirdLine.setColorFilter(pimaryColor);
                    fourthCircle.setImageResource(R.drawable.ic_mark);
                    fourthCircle.setColorFilter(Color.GREEN);
                    success.setVisibility(View.VISIBLE);
                    break;

                case "2":
                    beginWork.setVisibility(View.INVISIBLE);
                    arrive.setVisibility(View.INVISIBLE);
                    loaded.setVisibility(View.INVISIBLE);

                    firstCircl.setImageResource(R.drawable.ic_mark);
                    secondCircle.setImageResource(R.drawable.ic_mark);
                    thirdCircle.setImageResource(R.drawable.ic_mark);
                    fourthCircle.setImageResource(R.drawable.ic_mark);
                    firstLine.setColorFilter(pimaryColor);
                    secondLine.setColorFilter(pimaryColor);
                    thirdLine.setColorFilter(pimaryColor);
                    fourthCircle.setImageResource(R.drawable.ic_mark);
                    fourthCircle.setColorFilter(Color.GREEN);
                    success.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the event sent for newLastEvent. The total volume text has commas turned into dots,
     * so "4,5" becomes "4.5"; an empty count is sent as "0". With updateGPS set, coordinates are
     * reread from the location source first. A JSONException or NullPointerException is logged and
     * the object is returned with only the keys put before it.
     */
    private JSONObject makeJSON(String uuid) {
        JSONObject json = new JSONObject();
        String finish = volPlanInteger.getText().toString();
        if (volPlanInteger.getText().toString().contains(",")) {

            finish = volPlanInteger.getText().toString().replace(",", ".");
        }

        try {
            if (updateGPS) {
                latitude = getLocation.getCurentLatitude();
                longitude = getLocation.getCurentLongitude();
            }
            json.put("controller", "waybill");
            json.put("task", "event_waybill");
            json.put("id", ID);
            json.put("event", newLastEvent);
            json.put("latitude", String.valueOf(latitude));
            json.put("longitude", String.valueOf(longitude));
            json.put("cont_cnt_fact", cntPlan.getText().toString().isEmpty() ? "0" : cntPlan.getText().toString());
            json.put("cont_vol_fact", finish);
            json.put("d_t_event", AppUtils.currentDateTime());
            json.put("event_uuid", uuid);
        } catch (JSONException | NullPointerException e) {
            Log.e("JSONException", e.getMessage());
        }

        return json;
    }

    /**
     * Copies the stream into the file passed as the third argument in 1 KB chunks and returns that
     * file, or null after an IOException. The file is first made writable for all users; the
     * fileName argument does not affect where data goes.
     */
    private static File createFileFromInputStream(InputStream inputStream, String fileName, File dir) {
        try {
            dir.setWritable(true, false);
            OutputStream outputStream = new FileOutputStream(dir);
            byte[] buffer = new byte[1024];
            int length = 0;

            // read returns -1 at the end of the stream, which ends the loop; each chunk writes
            // only the bytes actually read.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.close();
            inputStream.close();

            return dir;
        } catch (IOException e) {
            System.out.println("error in creating a file");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * In-app mode passes the header text to the video activity, which reports the file itself. In
     * system mode the base name is the video name string plus the date-time text, and a
     * FileProvider URI under the package name plus ".provider" tells the camera to write that
     * ".mp4" file, which onActivityResult then finds by the same fileName.
     */
    private void pickVideo(String headerText) {
        if (useOptimalCam) {
            Intent intent = new Intent(getContext(), CameraVideoActivity.class);
            intent.putExtra("headerText", headerText);
            startActivityForResult(intent, CHOOSER_INTENT_VIDEO_REQUEST);
        } else {
            mPickedVideoForUri = null;
            Intent takeMovieIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeMovieIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileName = getString(R.string.video_name) + AppUtils.currentDateTimeForName();
            mPickedVideoForUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", getPhotoFileUri(fileName + ".mp4", getContext()));
            takeMovieIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPickedVideoForUri);
            startActivityForResult(takeMovieIntent, CHOOSER_INTENT_VIDEO_REQUEST);
        }
    }

    /**
     * Returns a File, not a URI, in the "PhotoVtor" folder under the app's external DCIM files
     * directory; the folder is created when missing, and a failed creation is only logged, leaving
     * later writes to fail.
     */
    public File getPhotoFileUri(String fileName, final Context context) {
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("PhotoVtor", "failed to create directory");
        }
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    /**
     * In-app mode passes the header text to the photo activity. In system mode the base name is
     * the date-time text, the camera is told through a FileProvider URI to write that ".jpg" file,
     * and the orientation extra asks for the landscape sensor mode when this activity is fixed to
     * portrait and the portrait sensor mode otherwise.
     */
    private void pickImage(String headerText) {
        if (useOptimalCam) {
            Intent intent = new Intent(getContext(), CameraActivity.class);
            intent.putExtra("headerText", headerText);
            startActivityForResult(intent, CHOOSER_INTENT_PICTURE_REQUEST);
        } else {
            mPickedPhotoForUri = null;

            List<Intent> cameraIntents = new ArrayList<Intent>();

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            fileName = AppUtils.currentDateTimeForName();

            mPickedPhotoForUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", getPhotoFileUri(fileName + ".jpg", getContext()));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPickedPhotoForUri);

            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            cameraIntents.add(takePictureIntent);

            Log.d("pickImage", "araER");
            Intent mIntentChooser = takePictureIntent;
            startActivityForResult(mIntentChooser, CHOOSER_INTENT_PICTURE_REQUEST);
        }
    }

    /**
     * Resolves the "Photo" folder through AppUtils; onActivityResult uses it to find a photo when
     * no system-camera URI was prepared.
     */
    public static String getStorageDirectory(final Context context) {
        return AppUtils.getStorageDirectory(context, "Photo");
    }
}
