/*
 * Stand-in for the device's camera (android.hardware.Camera), which a Robolectric run lacks.
 * Extends Robolectric's ShadowCamera (open(), parameters, preview state stay its own); the camera
 * "sees" the image file named by system property `mnbpo.camera` (javax.imageio, any size, scaled):
 * camera 0 exists (back-facing); autoFocus succeeds, onAutoFocus(true) posted to the main looper
 * (a null callback is allowed; cancelAutoFocus, a later autoFocus or release() drop a pending
 * one); a one-shot preview callback gets, posted, one NV21 frame of the current preview size
 * (luminance, then neutral chroma); takePicture calls the shutter callback, then gives the jpeg
 * callback the image as a JPEG of the current picture size. Listed in robolectric.properties.
 */
package stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    @RealObject private Camera camera;
    private int focusRequest;

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        addBackCamera();
        ShadowCamera.getCameraInfo(cameraId, info);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        addBackCamera();
        return ShadowCamera.getNumberOfCameras();
    }

    /** Camera 0, back-facing, when the test registered no camera itself. */
    private static void addBackCamera() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            addCameraInfo(0, info);
        }
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        final int request = ++focusRequest;
        if (cb == null) return;
        post(() -> {
            if (request == focusRequest && !isReleased()) cb.onAutoFocus(true, camera);
        });
    }

    @Implementation
    protected void cancelAutoFocus() {
        super.cancelAutoFocus();
        focusRequest++;
    }

    @Implementation
    protected void setOneShotPreviewCallback(final Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        if (cb == null) return;
        post(() -> {
            if (isReleased()) return;
            Camera.Size size = camera.getParameters().getPreviewSize();
            cb.onPreviewFrame(nv21(seen(size.width, size.height)), camera);
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg == null) return;
        Camera.Size size = camera.getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(seen(size.width, size.height), "jpg", out);
        } catch (IOException e) {
            throw new RuntimeException("camera: JPEG encoding failed", e);
        }
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The image of `mnbpo.camera`, scaled to width x height (RGB). */
    private static BufferedImage seen(int width, int height) {
        String path = System.getProperty("mnbpo.camera");
        BufferedImage src = null;
        try {
            if (path != null && !path.isEmpty()) src = ImageIO.read(new File(path));
        } catch (IOException e) {
            throw new IllegalStateException("camera: cannot read mnbpo.camera=" + path, e);
        }
        if (src == null) throw new IllegalStateException("camera: mnbpo.camera=" + path + " is no image file");
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();
        return img;
    }

    /** NV21: width*height luminance bytes, then width*height/2 bytes of neutral chroma. */
    private static byte[] nv21(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        byte[] data = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                data[y * w + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
            }
        }
        java.util.Arrays.fill(data, w * h, data.length, (byte) 128);
        return data;
    }
}
