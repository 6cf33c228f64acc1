/*
 * Runs a portrait camera screen on the legacy Camera API. It takes a JPEG through the Preview view
 * and lets the user retake or accept it, then saves it on a background thread into app-specific
 * DCIM/PhotoVtor, rotated by an accelerometer-derived angle and recompressed. The result extras
 * carry the file name and path unless a name was preset. The static safeToTakePicture flag gates
 * every capture and is cleared on each shot. imageData carries the last JPEG from jpegCallback to
 * savePhoto. flMode cycles through the flash modes and persists in TinyDB. Preview exists only
 * once the camera permission is granted, so the click and key handlers depend on that order.
 */
package com.jalnoMex.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.ImageUtils;
import com.jalnoMex.utils.TinyDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import needle.Needle;
import needle.UiRelatedTask;

public class CameraActivity extends Activity {
  private static final String TAG = "CameraDemo";
  Camera camera;
  /**
   * Created in prepareCamera and null until the camera permission is granted; the click and key
   * handlers dereference preview.camera.
   */
  Preview preview;
  FrameLayout frame;
  private ImageView photo, close, ok;
  LinearLayout photoProgress;
  public static ImageView flashlight;
  private String path, flMode, filename;
  private Sensor s;
  private SensorManager sm;
  private SensorEventListener sv;
  /**
   * Last accelerometer reading, written by sv and read by myGetScreenOrientationDegree when a JPEG
   * arrives.
   */
  float x, y, z;
  /**
   * Base name without extension; empty means a timestamp name is generated at save time.
   */
  private String cutFileName = "";
  /**
   * Rotation in degrees chosen when the JPEG arrives; 0 means the bitmap is saved unrotated.
   */
  private int rotateFromTP = 0;
  private boolean sendExtras = true;
  private TextView header;
  private TinyDB tinyDB;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camera_screen);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    frame = findViewById(R.id.preview);
    photo = findViewById(R.id.takePhoto);
    close = findViewById(R.id.repeatPhoto);
    ok = findViewById(R.id.photoOk);
    header = findViewById(R.id.camPhotoTV);
    photoProgress = findViewById(R.id.photoProgress);
    flashlight = findViewById(R.id.flashlightImg);

    Bundle b = getIntent().getExtras();

    if (b != null) {
      String headerText;
      // A missing or empty headerText extra falls back to the default caption.
      if (b.getString("headerText") != null && !b.getString("headerText").isEmpty()) {
        headerText = b.getString("headerText");
      } else headerText = "Фото";
      header.setText(headerText);

      if (b.getString("fName") != null && !b.getString("fName").isEmpty()) {
        // Preset file name: the result extras are not sent back
        cutFileName = b.getString("fName");
        sendExtras = false;
      }
    }

    tinyDB = new TinyDB(this);
    flMode = tinyDB.getString("flashMode");

    // An empty stored flash mode falls back to auto.
    if (flMode.isEmpty())
      flMode = "auto";

    // Called before the camera exists, so here it only sets the icon and writes the mode back.
    flashlightParams();

    if (checkPermission(Manifest.permission.CAMERA)) {
      prepareCamera(flMode);
    } else {
      // Request code 1 is matched in onRequestPermissionsResult, which builds the preview once the
      // permission is granted.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    }

    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        //фото забраковали - возвращаемся в режим камеры
        ok.setClickable(false);
        close.setClickable(false);
        // Zeroes the rejected JPEG in place; close is clickable only after jpegCallback stored
        // non-empty data, so imageData is non-null here.
        for (int i = 0; i < imageData.length; i++)
          imageData[i] = 0;
        setPhotoEnabled(true);
        // takePicture stops the preview, so it must be restarted before another shot.
        preview.camera.startPreview();
        safeToTakePicture = true;
      }
    });

    // выполнить фото
    photo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        if (safeToTakePicture) {
          preview.camera.setDisplayOrientation(90);
          photoProgress.setVisibility(View.VISIBLE);
          preview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
          // Clearing the flag right after takePicture means repeated taps don't start a second
          // capture while one is pending.
          safeToTakePicture = false;
        }
      }
    });

    // Если фото устраивает - запускаем сохранение в фоновом режиме
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        //выполняем сохранение
        ok.setClickable(false);
        close.setClickable(false);
        photoProgress.setVisibility(View.VISIBLE);
        savePhoto();
      }
    });

    flashlight.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Cycles auto to torch to off to auto; any other value leaves flMode unchanged.
        switch (flMode) {
          case "auto":
            flMode = "torch";
            break;
          case "torch":
            flMode = "off";
            break;
          case "off":
            flMode = "auto";
            break;
        }

        preview.flashLight(flMode);
        flashlightParams();
      }
    });

    sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    if (sm != null)
      s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    sv = new SensorEventListener() {

      @Override
      public void onSensorChanged(SensorEvent event) {
        // s is replaced by the event's own sensor, so the type check below reads that sensor.
        s = event.sensor;
        if (s.getType() == Sensor.TYPE_ACCELEROMETER) {
          x = event.values[0];
          y = event.values[1];
          z = event.values[2];
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
    };

    Log.d(TAG, "onCreate'd");
  }

  public static boolean safeToTakePicture = false;

  /**
   * Volume keys act as a shutter with the same gate as the photo button. Returning true consumes
   * every key, so volume keys never change the volume here.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
      if (safeToTakePicture) {
        preview.camera.setDisplayOrientation(90);
        photoProgress.setVisibility(View.VISIBLE);
        preview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
        safeToTakePicture = false;
      }
    if (keyCode == KeyEvent.KEYCODE_BACK)
      onBackPressed();
    return true;
  }

  /**
   * Sets the icon and persists the mode; an unknown mode changes neither.
   */
  private void flashlightParams() {
    switch (flMode) {
      case "off":
        flashlight.setImageResource(R.drawable.ic_flash_off);
        tinyDB.putString("flashMode", "off");
        break;
      case "auto":
        flashlight.setImageResource(R.drawable.ic_flash_auto);
        tinyDB.putString("flashMode", "auto");
        break;
      case "torch":
        flashlight.setImageResource(R.drawable.ic_flash);
        tinyDB.putString("flashMode", "torch");
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == 1) {
      // If the permission is denied, the screen shows a toast and finishes, since nothing can be
      // captured.
      if (!checkPermission(Manifest.permission.CAMERA)) {
        Toast.makeText(this, "Разрешения не получены", Toast.LENGTH_SHORT).show();
        finish();
      } else {
        prepareCamera(flMode);
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * The parameter shadows the field, so the preview gets the value passed in.
   */
  private void prepareCamera(String flMode) {

    preview = new Preview(this, flMode);
    frame.addView(preview);
  }

  public boolean checkPermission(String permission) {
    int res = getPackageManager().checkPermission(
            permission,
            getPackageName());

    return (res == PackageManager.PERMISSION_GRANTED);
  }

  ShutterCallback shutterCallback = new ShutterCallback() {
    public void onShutter() {
      Log.d(TAG, "onShutter'd");
    }
  };

  PictureCallback rawCallback = new PictureCallback() {
    public void onPictureTaken(byte[] data, Camera camera) {
      Log.d(TAG, "onPictureTaken - raw");
    }
  };

  /**
   * JPEG bytes of the last capture; zeroed on retake and decoded by savePhoto.
   */
  byte[] imageData;

  PictureCallback jpegCallback = new PictureCallback() {
    public void onPictureTaken(byte[] data, Camera camera) {

      imageData = data;

      // Only non-empty data switches to review mode; otherwise the progress bar stays visible and
      // the buttons are unchanged.
      if (imageData != null && imageData.length > 0) {
        photoProgress.setVisibility(View.INVISIBLE);
        // The angle is sampled when the picture arrives, not when it is saved.
        rotateFromTP = myGetScreenOrientationDegree();
        setPhotoEnabled(false);
      }

      Log.d(TAG, "onPictureTaken - jpeg");
    }
  };

  // угол поворота снимка по показаниям акселерометра
  private int myGetScreenOrientationDegree() {
    if (x >= 8)
      return 0;
    if (x < 8 && x > -8 && y >= 0 && y < 10)
      return 90;
    if (x < -8)
      return 180;
    if (x > -8 && x < -0.5 && y < -5)
      return 270;
    return 90;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered at the fastest rate so x, y and z are current when a shot lands.
    sm.registerListener(sv, s, SensorManager.SENSOR_DELAY_FASTEST);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Sensor updates stop while paused and resume in onResume.
    sm.unregisterListener(sv);
    photoProgress.setVisibility(View.INVISIBLE);
  }

  private void savePhoto() {
    // Needle runs doWork on a background thread, serially within the image-processing task type.
    // thenDoUiRelatedWork then receives its result on the UI thread.
    Needle.onBackgroundThread().withTaskType("image-processing").serially().execute(new UiRelatedTask<Boolean>() {
      @Override
      protected Boolean doWork() {
        try {
          File dir = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor");
          // A mkdirs failure is only logged; the FileOutputStream below then throws
          // FileNotFoundException and the save returns false.
          if (!dir.exists() && !dir.mkdirs())
            Log.d("PhotoVtor", "failed to create directory");

          if (cutFileName.isEmpty())
            cutFileName = AppUtils.currentDateTimeForName();

          filename = String.format("%s.jpg", cutFileName);
          path = dir.getPath() + File.separator + filename;
          FileOutputStream fos = new FileOutputStream(path);
          Bitmap preCompressed;

          // A rotation of 90, 180 or 270 goes through ImageUtils.rotate; 0 decodes as-is.
          if (rotateFromTP > 0) {
            preCompressed = ImageUtils.rotate(BitmapFactory.decodeByteArray(imageData, 0, imageData.length), rotateFromTP);
          } else {
            preCompressed = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
          }

          // The captured bytes are re-encoded at quality 50 rather than written directly.
          preCompressed.compress(Bitmap.CompressFormat.JPEG, 50, fos);
          fos.close();
          preCompressed.recycle();
          Log.d(TAG, "onPictureTaken - wrote bytes: " + imageData.length);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          return false;
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }

        return true;
      }

      @Override
      protected void thenDoUiRelatedWork(Boolean result) {
        // On failure no result is set, so the caller gets RESULT_CANCELED; the activity finishes
        // either way.
        if (result) {
          Intent resultIntent = new Intent();

          // With a preset name the caller receives RESULT_OK with an empty intent.
          if(sendExtras){
            resultIntent.putExtra("fileName", cutFileName);
            resultIntent.putExtra("filePath", path);
          }
          setResult(Activity.RESULT_OK, resultIntent);
        } else {
          Toast.makeText(CameraActivity.this, "Не удалось сохранить фотографию. Попробуйте еще раз", Toast.LENGTH_SHORT).show();
        }

        photoProgress.setVisibility(View.INVISIBLE);
        finish();
      }
    });
  }

/**
 * Runnable form of the same save, reporting success through the volatile value read by getValue.
 * run sets photoProgress visibility itself, so it must run on the UI thread.
 */
public class OperatingImageAndSaving implements Runnable {

    private volatile boolean value;

    public OperatingImageAndSaving() {
    }

    public void run() {
      photoProgress.setVisibility(View.VISIBLE);

      try {
        File dir = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor");
        if (!dir.exists() && !dir.mkdirs())
          Log.d("PhotoVtor", "failed to create directory");

        if (cutFileName.isEmpty())
          cutFileName = AppUtils.currentDateTimeForName();

        filename = String.format("%s.jpg", cutFileName);
        path = dir.getPath() + File.separator + filename;
        FileOutputStream fos = new FileOutputStream(path);
        Bitmap preCompressed;

        if (rotateFromTP > 0) {
          preCompressed = ImageUtils.rotate(BitmapFactory.decodeByteArray(imageData, 0, imageData.length), rotateFromTP);
        } else {
          preCompressed = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }

        preCompressed.compress(Bitmap.CompressFormat.JPEG, 50, fos);
        fos.close();
        preCompressed.recycle();
        Log.d(TAG, "onPictureTaken - wrote bytes: " + imageData.length);
        value = true;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        value = false;
      } catch (IOException e) {
        e.printStackTrace();
        value = false;
      }

      photoProgress.setVisibility(View.INVISIBLE);
    }

   public boolean getValue() {
      return value;
    }
  }

  /**
   * Copies src into a new bitmap of the same size and config, then draws the text in black, 20 px
   * and anti-aliased. For w=640, h=480 and 100x14 text bounds, x=270 and baseline y=247, which
   * roughly centres the glyphs.
   */
  public static Bitmap mark(Context context, Bitmap src, String watermark, boolean recycle) {

    int w = src.getWidth();
    int h = src.getHeight();
    Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
    Canvas canvas = new Canvas(result);

    canvas.drawBitmap(src, 0, 0, null);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(0, 0, 0));
    paint.setTextSize(20); // в пикселях

    Rect bounds = new Rect();
    paint.getTextBounds(watermark, 0, watermark.length(), bounds);

    int x = (w - bounds.width()) / 2;
    int y = (h + bounds.height()) / 2;

    canvas.drawText(watermark, x, y, paint);

    return result;
  }

  /**
   * True shows the shutter and hides the review buttons; false removes the shutter (GONE) and
   * shows accept and retake.
   */
  private void setPhotoEnabled(boolean val){
    if(val){
      photo.setVisibility(View.VISIBLE);

      close.setVisibility(View.INVISIBLE);
      close.setClickable(false);

      ok.setVisibility(View.INVISIBLE);
      ok.setClickable(false);
    }else {
      photo.setVisibility(View.GONE);

      close.setVisibility(View.VISIBLE);
      close.setClickable(true);

      ok.setVisibility(View.VISIBLE);
      ok.setClickable(true);
    }
  }

}
