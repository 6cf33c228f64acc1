/*
 * Owns the device camera while this view's surface exists. surfaceCreated opens the camera, turns
 * the preview by 90 degrees, binds it to the holder, applies the stored flash mode and starts the
 * preview, and only then sets CameraActivity.safeToTakePicture. surfaceDestroyed clears that flag
 * and releases the camera. flashLight may be called before the camera is open: it then only
 * records the mode, and surfaceCreated applies it later. The static flag and the static flashlight
 * button on CameraActivity are the state this view shares with its activity.
 */
package com.jalnoMex.ui.activities;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalnoMex.utils.AppUtils;

import java.io.IOException;

/**
 * Предпросмотр камеры для CameraActivity: открывает камеру, показывает кадр, включает режим
 * вспышки и освобождает камеру, когда экран закрывается
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null until the surface is created and again after it is destroyed; flashLight and
     * surfaceDestroyed both check for this.
     */
    Camera camera;
    private String flashMode;

    public Preview(CameraActivity context, String flashMode) {
        super(context);
        this.flashMode = flashMode;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            flashLight(flashMode);
            camera.startPreview();
            // Reached only if every step above succeeded; if any of them throws, the flag is not
            // set here and the error is only logged.
            CameraActivity.safeToTakePicture = true;
        } catch (IOException | RuntimeException e) {
            Log.e("Preview", "camera", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so the flag is already false while the camera is stopped and released.
        CameraActivity.safeToTakePicture = false;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // режим вспышки "auto", "torch" или "off"; без вспышки кнопка скрыта
    public void flashLight(String mode) {
        // Stored even when there is no camera yet, so that surfaceCreated can apply it once the
        // camera opens.
        flashMode = mode;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // getSupportedFlashModes returns null on a camera without flash, and isContains treats
        // null as unsupported, so the button is hidden instead of failing.
        boolean supported = AppUtils.isContains(mode, parameters.getSupportedFlashModes());
        CameraActivity.flashlight.setVisibility(supported ? View.VISIBLE : View.GONE);
        if (supported) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
