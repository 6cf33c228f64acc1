/*
 * Lets a driver capture a photo or video with the camera app, show it, read a GPS position, and
 * upload each captured file to a server as a multipart form with a JSON block of waybill event
 * data. onCreateView requests missing permissions and wires the buttons. pickImage and pickVideo
 * launch capture intents whose output file Uri is kept in fields. onActivityResult displays the
 * result, adds files to the shared files list, copies the position into latitude and longitude,
 * and reveals the send button. The send button starts one background thread per file; each thread
 * builds its JSON from makeJSON when it runs. photoName is set by pickImage and read later by
 * onActivityResult, resaveBitmapFromFilePath and the send handler, so a photo capture has to come
 * first.
 */
package com.jalnoMex.ui.activities.driver;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalnoMex.R;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.GPSTracker;
import com.jalnoMex.utils.ImageUtils;
import com.jalnoMex.utils.internet.MultipartUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageFragment extends Fragment implements View.OnClickListener {
    private Bitmap bitmap;
    private ImageView imageView;
    private VideoView videoView;
    private Button sendFileButton;
    private Button btnNetwork;
    private ImageView image;
    private TextView txtViewLatGPS, txtViewLongGPS, txtViewAltGPS;
    private TextView txtViewLatNetwork, txtViewLongNetwork, txtViewAltNetwork;
    /**
     * Files queued for upload, filled by onActivityResult and resaveBitmapFromFilePath; each entry
     * becomes one upload thread when the send button is pressed.
     */
    private List<File> files;
    /**
     * Request codes that onActivityResult uses to tell a photo result from a video result.
     */
    private int CHOOSER_INTENT_PICTURE_REQUEST = 1111;
    private int CHOOSER_INTENT_VIDEO_REQUEST = 1112;
    private String ID;
    private double latitude;
    private double longitude;
    private String contCntPlan;
    private String contVolPlan;
    private String lastEvent;
    private String date_time;
    protected String[] mPermissionsToHave;
    private String picturePath = null;
    private int fromLandfil = 0;
    /**
     * Timestamp-based base name set by pickImage; it names the JPEG on disk and, with ".jpg"
     * appended, the upload part.
     */
    private String waybillID;
    private String photoName;

    /**
     * File Uris handed to the camera as EXTRA_OUTPUT, kept so onActivityResult can find the output
     * when the result intent carries nothing.
     */
    private Uri mPickedPhotoForUri;
    private Uri mPickedVideoForUri;


    public ImageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.photo_gps_class, null);

        // Only the entries in this array that are not yet granted are requested, by
        // requestRequiredPermissions.
        mPermissionsToHave = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        files = new ArrayList<>();
        files.clear();
        // Runs on every view creation, so permissions denied earlier are asked for again each time
        // the screen opens.
        requestRequiredPermissions();

        imageView = rootView.findViewById(R.id.imageView4);
        videoView = rootView.findViewById(R.id.videoView);

        image = rootView.findViewById(R.id.imageIcon);

        txtViewLatGPS = rootView.findViewById(R.id.latitudeGPS);
        txtViewLongGPS = rootView.findViewById(R.id.longtitudeGPS);
        txtViewAltGPS = rootView.findViewById(R.id.atitudeGPS);

        txtViewLatNetwork = rootView.findViewById(R.id.latitudeWiFi);
        txtViewLongNetwork = rootView.findViewById(R.id.longtitudeWiFi);
        txtViewAltNetwork = rootView.findViewById(R.id.atitudeWiFi);
        sendFileButton = rootView.findViewById(R.id.send_file_button);
        btnNetwork = rootView.findViewById(R.id.WiFi_button);

        FloatingActionButton fabStart = rootView.findViewById(R.id.fab);
        FloatingActionButton fabStartVideo = rootView.findViewById(R.id.fab_video);
        fabStart.setOnClickListener(this);
        fabStartVideo.setOnClickListener(this);
        sendFileButton.setOnClickListener(this);
        btnNetwork.setOnClickListener(this);

        // The GPS labels stay hidden until getPositionGPS reveals them after a capture.
        txtViewLatGPS.setVisibility(View.GONE);
        txtViewLongGPS.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab: {
                pickImage();
                break;
            }
            case R.id.fab_video: {
                pickVideo();
                break;
            }
            case R.id.send_file_button: {
                if (files != null && files.size()!=0) {
                    // Each file is sent on its own thread under the part name built from the
                    // current photoName, so all parts of one press share that name.
                    for (int i=0; i<files.size(); i++)
                        sendingAsync(photoName+".jpg", files.get(i));

                    AppUtils.displayErrorAlert("Отправка успешно завершена", getActivity());
                    // Stores lastEvent as the order state once uploads have been started, whatever
                    // their outcome, while the screen still has its context.
                    AccauntData.saveOrderState(getContext(), lastEvent);
                    ((DriverActivity) getActivity()).onBackPressed();
                } else {
                    // An empty list shows the failure alert and leaves the screen without starting
                    // any upload.
                    AppUtils.displayErrorAlert("Отправка не удалось", getActivity());
                    ((DriverActivity) getActivity()).onBackPressed();
                }
                break;
            }
        }
    }

    /**
     * Runs sendImage on a new thread so the network call stays off the main thread; the response
     * is only logged and any exception is only printed, so the UI never learns the outcome.
     */
    private void sendingAsync(String name, File file) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        String response = sendImage("https://waste-service.example/api/driver",  name, file);
                        Log.d("MyLog", response);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Copies the tracker's position into latitude and longitude, which makeJSON sends later; when
     * canGetLocation is false, the fields keep their previous values (0.0 at first) and the labels
     * keep their layout text.
     */
    private void getPositionGPS() {
        txtViewLatGPS.setVisibility(View.VISIBLE);
        txtViewLongGPS.setVisibility(View.VISIBLE);
        GPSTracker gps = new GPSTracker(getActivity());
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude =gps.getLongitude();
            txtViewLatGPS.setText("Широта: " + Double.toString(latitude));
            txtViewLongGPS.setText("Долгота: " + Double.toString(longitude));

        }
    }

    /**
     * Shows a non-cancelable yes/no dialog for a string resource; neither button triggers any
     * action beyond closing it.
     */
    private void showAlert(int message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lets the user choose between taking a photo and recording a video
     */
    public void captureImageAndRecordVideoCameraOrGallery() {
        // Hides any earlier video before the new choice is shown.
        videoView.setVisibility(View.GONE);
        final CharSequence[] options = {"Фото", "Видео", "Отмена"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options[which].equals("Фото")) {
                    pickImage();
                } else if (options[which].equals("Видео")) {
                    pickVideo();

                } else if (options[which].equals("Отмена")) {
                    dialog.dismiss();
                }
            }
        });

        builder.create().show();
    }

    /**
     * The video always goes to the same file in the Photo directory, named from the video_name
     * resource plus ".mp4", so a new recording overwrites the previous one.
     */
    private void pickVideo() {
        mPickedVideoForUri = null;

        List<Intent> allIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        mPickedVideoForUri = Uri.fromFile(new File(getStorageDirectory(getActivity()), getString(R.string.video_name) + ".mp4"));
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPickedVideoForUri);

        startActivityForResult(captureIntent, CHOOSER_INTENT_VIDEO_REQUEST);

    }

    /**
     * A fresh date-time photoName per capture gives each photo its own file; the file Uri is both
     * sent to the camera and stored for the result handler.
     */
    private void pickImage() {
        mPickedPhotoForUri = null;

        List<Intent> allIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        photoName = AppUtils.currentDateTimeForName();
        final File photoFile = new File(getStorageDirectory(getActivity()),
                photoName + ".jpg");

        mPickedPhotoForUri = Uri.fromFile(photoFile);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPickedPhotoForUri);
        startActivityForResult(captureIntent, CHOOSER_INTENT_PICTURE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; a cancelled or failed capture goes to super and leaves the
        // fields and the list unchanged.
        if (resultCode == -1) {

            if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST) {
                // Releases the full-size decode kept from the previous photo before new bitmaps
                // are made.
                if (bitmap != null)  bitmap.recycle();

                image.setVisibility(View.GONE);

                // Rebuilt from photoName, this is the same file that pickImage passed as
                // EXTRA_OUTPUT.
                final File photoFile = new File(getStorageDirectory(getActivity()), photoName + ".jpg");

                // The camera can answer in three ways: a thumbnail in the "data" extra, a content
                // Uri, or only the file written to EXTRA_OUTPUT. The thumbnail branch displays the
                // thumbnail and adds the full photo to files when the camera wrote it too.
                if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {

                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);

                    imageView.setImageBitmap(photo);
                    // Re-saves and queues the full photo only when the camera also wrote a
                    // non-empty file.
                    if (photoFile.length() > 0) resaveBitmapFromFilePath(photoFile.getPath());

                } else if (data != null && data.getData() != null) {

                    Uri uri = data.getData();

                    try {
                        Bitmap mBitmap = getBitmapFromUri(uri);
                        // Halves each side to cut memory, e.g. a 4000x3000 picture is shown at
                        // 2000x1500.
                        Bitmap halfBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2, true);
                        imageView.setImageBitmap(ImageUtils.rotate(halfBitmap, 0));
                        mBitmap.recycle();
                        halfBitmap.recycle();

                        // Looks up the file path behind the content Uri; when the DATA column is
                        // null, the Uri string itself is queued as a file path.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        if (picturePath != null) {
                            files.add(new File(picturePath));
                        } else {
                            files.add(new File(String.valueOf(uri)));
                        }
                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if ((mPickedPhotoForUri != null)) {
                    String filepath = mPickedPhotoForUri.getPath();

                    Bitmap bitmap = getBitmapFromFilePath(filepath);
                    imageView.setImageBitmap(ImageUtils.rotate(bitmap, 90));

                    // this.bitmap holds the full-size decode made by getBitmapFromFilePath; it and
                    // the half-size copy are released before resaveBitmapFromFilePath decodes the
                    // file again.
                    this.bitmap.recycle();
                    bitmap.recycle();
                    resaveBitmapFromFilePath(filepath);

                } else if (photoFile.exists()) {
                    Uri uri = Uri.fromFile(photoFile);
                    String filepath = uri.getPath();

                    Bitmap bitmap = getBitmapFromFilePath(filepath);
                    imageView.setImageBitmap(ImageUtils.rotate(bitmap,90));

                    resaveBitmapFromFilePath(filepath);
                }

                // The queue size is logged after every photo result, whichever branch ran.
                Log.v("ListFile", String.valueOf(files.size()));
                getPositionGPS();
                sendFileButton.setVisibility(View.VISIBLE);

            } else if (requestCode == CHOOSER_INTENT_VIDEO_REQUEST) {
                // The recorded file is queued without checking that it exists or has content.
                videoView.setVisibility(View.VISIBLE);
                String filepath = mPickedVideoForUri.getPath();
                files.add(new File(filepath));
                videoView.setVideoPath(filepath);
                videoView.setMediaController(new MediaController(getActivity()));
                videoView.requestFocus(0);
                videoView.start();
                getPositionGPS();
                sendFileButton.setVisibility(View.VISIBLE);
            }

        } else {
            super.onActivityResult(requestCode, resultCode,
                    data);
        }
    }

    /**
     * Besides returning a half-size copy, stores the full-size decode in this.bitmap, which
     * onActivityResult recycles later.
     */
    private Bitmap getBitmapFromFilePath(String filepath) {
        bitmap = BitmapFactory.decodeFile(filepath);
        // Integer division rounds down, e.g. a width of 4031 becomes 2015.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
    }

    /**
     * Decodes the photo, turns it 90 degrees and writes it as JPEG at quality 50 to photoName.jpg,
     * overwriting the source when filepath is that file. The file is queued only after the write
     * and close succeed; on an exception only a log line is left and nothing is queued.
     */
    private void resaveBitmapFromFilePath(String filepath) {
        this.bitmap = BitmapFactory.decodeFile(filepath);

        Bitmap bitmap = ImageUtils.rotate(this.bitmap, 90);

        File f = new File(getStorageDirectory(getActivity()), photoName + ".jpg");
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            fOut.close();
            bitmap.recycle();
            files.add(f);

        } catch (FileNotFoundException e) {
            Log.d("MYDEBUG", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("MYDEBUG", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Reads a content Uri through a read-only file descriptor, which is closed once decoding is
     * done; the decode returns null when the data is not an image.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
        getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * The capture paths and the re-save path all resolve files here, so names built from photoName
     * point to one place.
     */
    public static String getStorageDirectory(Context context) {
        return AppUtils.getStorageDirectory(context, "Photo");
    }

    /*Permissions for camera*/
    private void requestRequiredPermissions() {
        requestPermissionsIfNotGranted(mPermissionsToHave, 1);
    }

    /**
     * Asks the package manager whether this app holds the permission; this check does not depend
     * on runtime prompts shown by the activity.
     */
    public boolean checkPermission(String permission) {
        if (getActivity().getPackageManager().checkPermission(permission,
                getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Collects the permissions not yet granted and requests them under permissionCode. Nothing is
     * requested while the keyguard is active, and the empty onRequestPermissionsResult ignores the
     * answer, so a skipped or denied request is only retried on the next onCreateView.
     */
    private void requestPermissionsIfNotGranted(String[] mPermissionsToHave, int permissionCode){
        // find permission we should request because not granted already
        ArrayList<String> permissionsToGrant = new ArrayList<String>();
        if (mPermissionsToHave != null) {
            for (String permission : mPermissionsToHave) {
                if (!checkPermission(permission)) {
                    permissionsToGrant.add(permission);
                }
            }
        }

        if (permissionsToGrant.size() > 0) {
            String[] permissionArr = new String[permissionsToGrant.size()];
            for (String permission : permissionsToGrant) {
                ;
            }
            // toArray fills the presized array in list order.
            permissionArr = permissionsToGrant.toArray(permissionArr);

            boolean isDeviceLocked =
                    ((KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
            if (!isDeviceLocked)
                ActivityCompat.requestPermissions(getActivity(), permissionArr, permissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    /**
     * fromLandfil 0 sends "id"; any other value sends "waybill_id". A null value leaves its field
     * out.
     */
    private JSONObject makeJSON() {
        JSONObject internetJSON = new JSONObject();
        try {

            // makeJSON runs on each upload thread, so every value is read at send time: the
            // position is 0.0 until a fix is taken, and d_t_event gets the current time of each
            // call.
            internetJSON.put("controller", "waybill");
            internetJSON.put("task", "event_waybill");
            if (fromLandfil == 0)
                internetJSON.put("id", ID);
            else
                internetJSON.put("waybill_id", waybillID);
            internetJSON.put("event", lastEvent);
            internetJSON.put("latitude", latitude);
            internetJSON.put("longitude", longitude);
            internetJSON.put("cont_cnt_fact", contCntPlan);
            // cont_vol_fact is left out when contVolPlan is null or empty.
            if (contVolPlan != null && !contVolPlan.isEmpty()) internetJSON.put("cont_vol_fact", contVolPlan);
            internetJSON.put("d_t_event", AppUtils.currentDateTime());

        } catch (JSONException | NullPointerException e) {
            Log.e("JSONException", e.getMessage());
        }
        return internetJSON;
    }

    /**
     * Sends the JSON as the "params" form field and the file under paramName, returning the
     * server's response from finish; network failures surface as IOException to sendingAsync.
     */
    private String sendImage(String urlServer, String paramName, File file) throws IOException {
        MultipartUtility multipart = new MultipartUtility(urlServer, "UTF-8");
        multipart.addFormField("params", makeJSON().toString());
        multipart.addFilePart(paramName, file);
        return multipart.finish();
    }

}
