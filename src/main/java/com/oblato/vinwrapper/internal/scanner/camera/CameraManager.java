package com.oblato.vinwrapper.internal.scanner.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The one back camera (id 0) that the capture screen previews and reads frames from.
 */
public class CameraManager {
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private int degrees;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** The display orientation set on the camera, so the preview stands upright on this display. */
    public int getDegrees() {
        return degrees;
    }

    public void open(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        degrees = (info.orientation - rotation * 90 + 360) % 360;

        camera = Camera.open(0);
        camera.setDisplayOrientation(degrees);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /** Hands the next preview frame, and only that one, to the callback. */
    public void requestFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    public void close() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
