/*
 * Records a video from the back camera in a portrait-locked screen and returns the saved file's
 * name and path to the caller. onCreate wires the buttons and an accelerometer listener, then
 * either opens the camera or asks for audio and camera permission. prepareCamera adds an inner
 * SurfaceView whose surface callbacks start the preview and apply focus and flash. The first tap
 * on the record button builds a MediaRecorder over the same camera; a second tap, or onPause,
 * stops it and releases both recorder and camera. Camera ownership passes between app and recorder
 * through lock and unlock, and the tilt read from the accelerometer becomes the recording's
 * orientation hint.
 */
package com.jalnoMex.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.TinyDB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deprecation warnings are silenced because the whole screen is built on android.hardware.Camera.
 */
@SuppressWarnings("deprecation")
public class CameraVideoActivity extends Activity implements View.OnClickListener {
    /**
     * Matched in onRequestPermissionsResult; any other request code goes to the superclass.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * ok and cancel are shown only after a recording stops, in place of record.
     */
    ImageView record, ok, cancel, recordingImg, flashlight;

    private MediaRecorder mediaRecorder;
    /**
     * One of the off, auto or torch constants, saved in TinyDB under "flashMode" and cycled by the
     * flash button.
     */
    private String flashMode;
    private TinyDB tinyDB;
    protected String[] mPermissionsToHave;
    SurfaceHolder surfaceHolder;
    /**
     * True from mediaRecorder.start until stopRec; onPause uses it to decide whether the recorder
     * must be stopped first.
     */
    boolean recording;
    FrameLayout myCameraPreview;
    private MyCameraSurfaceView myCameraSurfaceView;
    private SensorEventListener sensorListener;
    private SensorManager sensorManager;
    /**
     * Latest accelerometer axes, written by sensorListener and read by myGetScreenOrientationInt.
     */
    float x, y, z;
    private Sensor sensor;

    // The Camera
    private Camera myCamera;
    private TextView header;

    private LinearLayout recordInfo;
    private Chronometer mChronometer;
    /**
     * Degrees (0, 90, 180 or 270) set by setCameraDisplayOrientation and passed to
     * setOrientationHint.
     */
    public static int orientation;
    /**
     * cutFilename has no extension, filename adds ".mp4", path is the full file path; all are set
     * in prepareMediaRecorder and later returned or deleted.
     */
    private String startRecordTime, filename, cutFilename, path;
    AnimationDrawable animation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recording = false;
        // The screen never rotates, so the real device tilt comes only from the accelerometer.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.camera_screen_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        myCameraPreview = findViewById(R.id.videoview);
        record = findViewById(R.id.recVideo);
        ok = findViewById(R.id.videoOk);
        cancel = findViewById(R.id.repeatVideo);
        mChronometer = findViewById(R.id.vidTimer);
        recordInfo = findViewById(R.id.recordInfo);
        recordingImg = findViewById(R.id.vidRecording);
        recordingImg.setBackgroundResource(R.drawable.anim_rec);
        animation = (AnimationDrawable) recordingImg.getBackground();
        flashlight = findViewById(R.id.flashlightVideoImg);
        // Looping keeps the recording indicator blinking until stopRec calls animation.stop.
        animation.setOneShot(false);
        record.setOnClickListener(this);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        flashlight.setOnClickListener(this);

        header = findViewById(R.id.camVidTV);
        // The header text is optional; without extras the layout's own text stays.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            header.setText(extras.getString("headerText"));
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                sensor = sensorEvent.sensor;
                if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    x = sensorEvent.values[0];
                    y = sensorEvent.values[1];
                    z = sensorEvent.values[2];
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };

        mPermissionsToHave = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        };

        // The camera is opened here only when both permissions are already held; otherwise
        // prepareCamera runs from onRequestPermissionsResult.
        if (checkPermission(Manifest.permission.RECORD_AUDIO) && checkPermission(Manifest.permission.CAMERA)) {
            prepareCamera();
        } else {
            requestRequiredPermissions();
        }

        tinyDB = new TinyDB(this);
        flashMode = tinyDB.getString("flashMode");
        // An empty stored value, as on first run, falls back to auto flash.
        if (flashMode.isEmpty()) {
            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        }
        // Sets the matching icon and writes the mode back to TinyDB.
        flashlightParams();
    }

    /**
     * Opens the back camera and adds a fresh preview view bound to it; if opening fails the view
     * still gets null and tries again in surfaceCreated.
     */
    private void prepareCamera() {
        myCamera = getCameraInstance();
        if (myCamera == null) {
            Toast.makeText(this, "Fail to get Camera", Toast.LENGTH_LONG).show();
        }
        myCameraSurfaceView = new MyCameraSurfaceView(this, myCamera, this);
        myCameraPreview.addView(myCameraSurfaceView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Permissions are re-checked directly instead of reading grantResults; if either
                // is missing the toast is shown and the activity finishes.
                if (checkPermission(Manifest.permission.RECORD_AUDIO) && checkPermission(Manifest.permission.CAMERA)) {
                    prepareCamera();
                } else {
                    Toast.makeText(this, "Разрешения не получены", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the button in case the activity paused while it was disabled after a tap.
        record.setClickable(true);
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        // The camera released in onPause is opened again with a new preview view.
        if (myCamera == null && myCameraSurfaceView != null) {
            myCameraPreview.removeView(myCameraSurfaceView);
            prepareCamera();
        }
    }

    /**
     * Stops recording and swaps the record button for the OK and repeat buttons, so even a
     * recording cut short by onPause can be kept.
     */
    private void stopRec() {
        if (recording) {
            // stop() throws when no frame was recorded yet, for example on a pause right after
            // the start
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // The recorder goes first because releaseMediaRecorder locks the camera back to the app
        // before releaseCamera stops its preview and frees it.
        releaseMediaRecorder();
        releaseCamera();
        mChronometer.stop();
        animation.stop();
        recordInfo.setVisibility(View.INVISIBLE);
        recording = false;

        record.setImageResource(R.drawable.ic_video_camera);
        record.setVisibility(View.GONE);
        ok.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        record.setClickable(true);
    }

    /**
     * The camera is always released here; onResume reopens it when a preview view already exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (recording) {
            stopRec();
        } else {
            releaseMediaRecorder();
            releaseCamera();
        }
        sensorManager.unregisterListener(sensorListener);
    }

    //Проверка разрешений
    private void requestRequiredPermissions() {
        requestPermissionsIfNotGranted(mPermissionsToHave, REQUEST_CODE);
    }

    /**
     * Asks the PackageManager whether this package holds the permission.
     */
    public boolean checkPermission(String permission) {
        int res = getPackageManager().checkPermission(permission, getPackageName());
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects the permissions not yet granted; nothing is requested when all are granted, when
     * the array is null, or while the keyguard restricts input.
     */
    private void requestPermissionsIfNotGranted(String[] permissions, int requestCode) {
        ArrayList<String> permissionsToRequest = new ArrayList<String>();
        if (permissions != null) {
            for (String perm : permissions) {
                if (!checkPermission(perm)) {
                    permissionsToRequest.add(perm);
                }
            }
        }
        if (permissionsToRequest.size() > 0) {
            for (String perm : permissionsToRequest) {
            }
            String[] permAllArray = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (!km.inKeyguardRestrictedInputMode()) {
                ActivityCompat.requestPermissions(this, permAllArray, requestCode);
            }
        }
    }

    /**
     * Maps accelerometer x and y (gravity is about 9.8) to a rotation constant, first matching
     * branch winning: x 0.2, y 9.7 gives ROTATION_90; x -2, y -7 fails the second branch on y and
     * gives ROTATION_270; x 0, y -9 matches none and falls back to ROTATION_0.
     */
    private int myGetScreenOrientationInt() {
        int ret;
        if (x >= 8) {
            ret = Surface.ROTATION_0;
        } else if (x < 8 && x > -8 && y >= 0 && y < 10) {
            ret = Surface.ROTATION_90;
        } else if (x < -8) {
            ret = Surface.ROTATION_180;
        } else if (x > -8 && x < -0.5 && y < -5) {
            ret = Surface.ROTATION_270;
        } else {
            ret = Surface.ROTATION_0;
        }
        return ret;
    }

    /**
     * Re-enables the record button one second after a recording starts, so a quick double tap
     * cannot stop it at once.
     */
    private void recButtonClickTimer() {
        CountDownTimer cTimer = new CountDownTimer(1000, 500) {

            long MillisecondTime, TimeBuff, UpdateTime = 0L;
            int Seconds, Minutes, MilliSeconds;

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                record.setClickable(true);
            }
        };
        cTimer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recVideo:
                try {
                    if (recording) {
                        // stopRec re-enables the button at its end.
                        record.setClickable(false);
                        stopRec();
                    } else {
                        // The button stays disabled until recButtonClickTimer finishes.
                        record.setClickable(false);

                        // A recorder that fails to prepare ends the activity with no result.
                        if (!prepareMediaRecorder()) {
                            Toast.makeText(this, "Fail in prepareMediaRecorder()!\n - Ended -", Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        mediaRecorder.start();
                        recordInfo.setVisibility(View.VISIBLE);
                        flashlight.setVisibility(View.INVISIBLE);
                        // The chronometer counts from the moment recording starts.
                        mChronometer.setBase(SystemClock.elapsedRealtime());
                        mChronometer.start();
                        animation.start();
                        recording = true;
                        record.setImageResource(R.drawable.ic_stop_record);
                        recButtonClickTimer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Returns the name without extension and the full path as the "fileName" and
            // "filePath" extras.
            case R.id.videoOk:
                Intent intent = new Intent();
                intent.putExtra("fileName", cutFilename);
                intent.putExtra("filePath", path);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            // Repeat discards the recorded file and rebuilds the preview with a newly opened
            // camera, since stopRec released the old one.
            case R.id.repeatVideo:
                record.setVisibility(View.VISIBLE);
                ok.setVisibility(View.INVISIBLE);
                cancel.setVisibility(View.INVISIBLE);
                File mediaFile = new File(path);
                if (mediaFile.exists()) {
                    mediaFile.delete();
                }
                // The flash button stays hidden until surfaceChanged finds the saved mode
                // supported.
                flashlight.setVisibility(View.INVISIBLE);
                myCameraPreview.removeView(myCameraSurfaceView);
                prepareCamera();
                break;
            case R.id.flashlightVideoImg:
                // Cycles off to auto to torch and back to off; any other value is left unchanged
                // before being applied and saved.
                switch (flashMode) {
                    case Camera.Parameters.FLASH_MODE_OFF:
                        flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        break;
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        break;
                    case Camera.Parameters.FLASH_MODE_TORCH:
                        flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        break;
                }

                myCameraSurfaceView.flashLight(flashMode);
                flashlightParams();
                break;
        }
    }

    /**
     * Shows the icon for the current mode and saves it; an unrecognised mode changes neither.
     */
    private void flashlightParams() {
        switch (flashMode) {
            case Camera.Parameters.FLASH_MODE_OFF:
                flashlight.setImageResource(R.drawable.ic_flash_off);
                tinyDB.putString("flashMode", Camera.Parameters.FLASH_MODE_OFF);
                break;
            case Camera.Parameters.FLASH_MODE_AUTO:
                flashlight.setImageResource(R.drawable.ic_flash_auto);
                tinyDB.putString("flashMode", Camera.Parameters.FLASH_MODE_AUTO);
                break;
            case Camera.Parameters.FLASH_MODE_TORCH:
                flashlight.setImageResource(R.drawable.ic_flash);
                tinyDB.putString("flashMode", Camera.Parameters.FLASH_MODE_TORCH);
                break;
        }
    }

    /**
     * Passes the back-facing constant as the camera id and returns null instead of throwing.
     */
    private Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
            // Camera is in use or does not exist
        }
        return c;
    }

    /**
     * Builds the output path under the app's external DCIM folder in "PhotoVtor", named from the
     * video_name string plus a timestamp, then configures the recorder; returns true only after
     * prepare succeeds, and false when permissions are missing (they are then requested) or
     * prepare throws.
     */
    private boolean prepareMediaRecorder() {
        if (checkPermission(Manifest.permission.RECORD_AUDIO) && checkPermission(Manifest.permission.CAMERA)) {
            File dir = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor");
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.d("PhotoVtor", "failed to create directory");
                }
            }
            cutFilename = getString(R.string.video_name) + AppUtils.currentDateTimeForName();
            filename = String.format("%s.mp4", cutFilename);
            path = dir.getPath() + File.separator + filename;
            if (myCamera == null) {
                myCamera = getCameraInstance();
            }
            // The camera is locked to set the display orientation from the current tilt, then
            // unlocked because setCamera needs the recorder to be able to take it over.
            myCamera.lock();
            setCameraDisplayOrientation(this, 0, myCamera);
            mediaRecorder = new MediaRecorder();
            myCamera.unlock();
            mediaRecorder.setCamera(myCamera);
            mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());
            // Audio and video sources must be set before setProfile.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Starts from the high-quality profile and overrides it to MP4 with H.264 and AAC at
            // 640x480, 1,000,000 bit/s video and 128,000 bit/s audio.
            CamcorderProfile camcorderProfile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH);
            camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
            camcorderProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            camcorderProfile.videoFrameHeight = 480;
            camcorderProfile.videoFrameWidth = 640;
            camcorderProfile.videoBitRate = 1000000;
            camcorderProfile.audioBitRate = 128000;
            mediaRecorder.setProfile(camcorderProfile);
            mediaRecorder.setOutputFile(path);
            // Uses the orientation just computed by setCameraDisplayOrientation.
            mediaRecorder.setOrientationHint(orientation);
            try {
                mediaRecorder.prepare();
                // After prepare, the app relocks the camera briefly to set focus and flash, then
                // unlocks it so mediaRecorder.start can use it.
                myCamera.lock();
                Camera.Parameters parameters = myCamera.getParameters();
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                // The flash mode is applied only when surfaceChanged showed the button, meaning
                // the camera supports that mode.
                if (flashlight.getVisibility() == View.VISIBLE) {
                    parameters.setFlashMode(flashMode);
                }
                myCamera.setParameters(parameters);
                myCamera.unlock();
                return true;
            } catch (IllegalStateException e) {
                // Releasing the recorder here also locks the camera back to the app.
                releaseMediaRecorder();
                return false;
            } catch (IOException e) {
                releaseMediaRecorder();
                return false;
            }
        } else {
            requestRequiredPermissions();
            return false;
        }
    }

    /**
     * reset() comes before release(). prepareMediaRecorder makes the next recorder, and the camera
     * is locked again so the app, not the recorder, owns it.
     */
    private void releaseMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                if (myCamera != null) {
                    myCamera.getClass();
                    myCamera.lock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the preview and frees the camera; the null left in myCamera is what onResume checks to
     * reopen it.
     */
    private void releaseCamera() {
        try {
            if (myCamera != null) {
                myCamera.setPreviewCallback(null);
                myCamera.stopPreview();
                myCamera.release();
                myCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The preview is always turned 90 degrees to match the fixed portrait screen; only the static
     * orientation used for the recording follows the device tilt.
     */
    public void setCameraDisplayOrientation(Activity activity,
                                            int cameraId, android.hardware.Camera camera) {
        camera.setDisplayOrientation(90);
        switch (myGetScreenOrientationInt()) {
            case Surface.ROTATION_0:
                orientation = 0;
                break;
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
        }
    }


    /**
     * Preview surface bound to the camera given at creation, kept in its own field; its callbacks
     * start the preview and apply focus and flash.
     */
    public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

        private SurfaceHolder mHolder;
        private Camera mCamera;
        private Activity mActivity;
        Camera.Parameters parameters;

        public MyCameraSurfaceView(Context context, Camera camera, Activity activity) {
            super(context);
            mCamera = camera;
            mActivity = activity;
            mHolder = getHolder();
            mHolder.addCallback(this);
            // Push buffers is the surface type the camera preview requires on older platform
            // versions.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            try {
                setCameraDisplayOrientation(mActivity, 0, mCamera);
                mCamera.stopPreview();
                previewCamera();
                mCamera.lock();
                parameters = mCamera.getParameters();
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                List<String> allFlashMode = parameters.getSupportedFlashModes();
                if (AppUtils.isContains(flashMode, allFlashMode)) {
                    flashlight.setVisibility(View.VISIBLE);
                    parameters.setFlashMode(flashMode);
                }
                mCamera.setParameters(parameters);
                mCamera.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Applies the mode only if the camera lists it as supported, opening a camera first when
         * none is held.
         */
        public void flashLight(String flashMode) {
            if (mCamera == null) {
                mCamera = getCameraInstance();
            }

            mCamera.lock();
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> allFlashMode = parameters.getSupportedFlashModes();
            if (AppUtils.isContains(flashMode, allFlashMode)) {
                parameters.setFlashMode(flashMode);
                mCamera.setParameters(parameters);
            }
            mCamera.unlock();
        }

        /**
         * Failures here are swallowed, leaving the preview stopped.
         */
        public void previewCamera() {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (mCamera == null) {
                    mCamera = getCameraInstance();
                }
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            holder.removeCallback(this);
        }
    }

}
