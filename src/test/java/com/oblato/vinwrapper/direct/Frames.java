/*
 * Test helper that drives the capture screen with made-up camera frames. open launches the screen
 * an intent resolves to and tells its preview that the surface exists. barcode and text paint onto
 * a white 640x480 gray canvas that is rotated about its centre, and frame packs the canvas into an
 * NV21 buffer. feed then pushes that buffer through the preview callback of the camera held by the
 * CameraManager singleton.
 */
package com.oblato.vinwrapper.direct;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.oblato.vinwrapper.R;
import com.oblato.vinwrapper.direct.ui.CaptureActivity;
import com.oblato.vinwrapper.internal.scanner.camera.CameraManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.Consumer;

/** Plays the camera: draws its NV21 preview frames (640x480, its default size) and hands them on. */
public class Frames {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /** Starts the screen that the intent resolves to, as Android would, and creates its preview surface. */
    public static CaptureActivity open(Intent intent) throws ClassNotFoundException {
        // Gives Robolectric's camera shadow a camera with id 0, so the screen has a camera to
        // open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        String screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // asSubclass throws ClassCastException if the resolved screen is not a CaptureActivity;
        // setup takes it through create, start and resume.
        CaptureActivity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(CaptureActivity.class), intent).setup().get();
        SurfaceView preview = activity.findViewById(R.id.preview);
        // Robolectric never creates the surface itself, so each callback registered on the fake
        // holder is told it now exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return activity;
    }

    /** Hands the frame to the open camera's preview callback. */
    public static void feed(byte[] frame) {
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        // Runs what the callback posted to the main thread, so the screen's reaction is complete
        // before feed returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The contents drawn turned counter-clockwise by degrees, as a camera sees a phone held upright. */
    public static byte[] barcode(BarcodeFormat format, String contents, int degrees) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, 300, 150);
        return frame(degrees, g -> {
            int left = (WIDTH - matrix.getWidth()) / 2;
            // The matrix is centred. At its requested 300x150 size, left is (640-300)/2 = 170 and
            // top is (480-150)/2 = 165.
            int top = (HEIGHT - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        g.fillRect(left + x, top + y, 1, 1);
                    }
                }
            }
        });
    }

    public static byte[] text(String text, int degrees) {
        return frame(degrees, g -> {
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
            g.drawString(text, (WIDTH - g.getFontMetrics().stringWidth(text)) / 2, HEIGHT / 2);
        });
    }

    public static byte[] frame(int degrees, Consumer<Graphics2D> draw) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.BLACK);
        g.rotate(Math.toRadians(-degrees), WIDTH / 2.0, HEIGHT / 2.0);
        draw.accept(g);
        // NV21 holds 640*480 = 307200 luma bytes followed by half as many chroma bytes, 460800 in
        // all. Chroma 128 is neutral, so the frame has no colour, and the gray raster then
        // overwrites only the luma part.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        image.getRaster().getDataElements(0, 0, WIDTH, HEIGHT, frame);
        return frame;
    }
}
