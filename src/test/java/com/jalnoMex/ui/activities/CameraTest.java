/*
 * Checks that the two camera screens finish with the photo or video they captured. Each test
 * grants the needed permissions, starts its screen with a headerText extra, drives the capture
 * through the screen's controls, and reads the result code and intent the screen finished with.
 * The photo test calls the preview's surface callback and the JPEG callback itself, feeding it a
 * generated image. The video test registers a camcorder profile first, and pauses and resumes the
 * screen before recording.
 */
package com.jalnoMex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Job 26: the camera screens hand the photo or the video they took back to their caller. */
public class CameraTest extends AppTestCase {

    /** What the camera hands over: a small JPEG. */
    private static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 64 by 48 image left black, encoded by ImageIO's JPEG writer. TYPE_INT_RGB is used
        // because that writer cannot store an alpha channel.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void photoScreenOpensTheCameraAndReturnsTheSavedPhoto() throws IOException {
        // Granted before start, so the screen finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = start(CameraActivity.class, new Intent().putExtra("headerText", "Прибытие"));
        assertEquals("Прибытие", text(camera, R.id.camPhotoTV));
        // The preview is the first child of the preview frame. surfaceCreated is called by hand to
        // run the preview's setup, and the static safeToTakePicture flag must be true afterwards.
        Preview preview = (Preview) ((FrameLayout) camera.findViewById(R.id.preview)).getChildAt(0);
        preview.surfaceCreated(preview.getHolder());
        assertTrue(CameraActivity.safeToTakePicture);

        click(camera, R.id.takePhoto);
        // After the click, the JPEG callback is fed the generated bytes with the preview's camera,
        // as a capture would deliver them; this must bring up the photoOk button.
        camera.jpegCallback.onPictureTaken(jpeg(), preview.camera);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.photoOk).getVisibility());
        click(camera, R.id.photoOk);
        // Confirming finishes the screen. The wait lets the save and finish run before the result
        // is read.
        waitFor(camera::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // The result carries the saved path, which must exist and end with fileName plus .jpg. For
        // example, fileName arrived gives a path ending in arrived.jpg.
        assertTrue(new File(result.getStringExtra("filePath")).exists());
        assertTrue(result.getStringExtra("filePath").endsWith(result.getStringExtra("fileName") + ".jpg"));
    }

    @Test
    public void videoScreenRecordsAndReturnsTheVideo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Camera 0 gets a QUALITY_HIGH profile of 10 s, 1,000,000 bit/s, 30 frames per second and
        // 640 by 480, before the screen asks for one.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, 2, 2, 1000000, 30, 640, 480, 3, 128000, 44100, 1, CamcorderProfile.QUALITY_HIGH));
        ActivityController<CameraVideoActivity> screen = Robolectric.buildActivity(CameraVideoActivity.class,
                new Intent().putExtra("headerText", "Погрузка")).setup();
        CameraVideoActivity camera = screen.get();
        // back from the background, the preview shows an open camera again
        screen.pause().resume();
        // The private fields myCameraSurfaceView and mCamera are read by reflection. isReleased
        // false means the camera held after resume is open.
        Object preview = ReflectionHelpers.getField(camera, "myCameraSurfaceView");
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(preview, "mCamera")).isReleased());
        click(camera, R.id.recVideo);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.recordInfo).getVisibility());
        // The first click starts recording and shows recordInfo. Waiting for recVideo to be
        // clickable again covers the time the screen keeps it disabled; then the second click
        // stops, and videoOk returns an .mp4 path.
        waitFor(() -> camera.findViewById(R.id.recVideo).isClickable());
        click(camera, R.id.recVideo);
        click(camera, R.id.videoOk);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(shadowOf(camera).getResultIntent().getStringExtra("filePath").endsWith(".mp4"));
    }
}
