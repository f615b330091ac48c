package com.dw.devicestandin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera device's picture data (android.hardware.Camera). Robolectric's ShadowCamera hands the
 * JPEG callback an empty array; here it gets a real JPEG of the picture size the app set in the camera parameters.
 * As on a device, the callbacks come on the looper of the thread that opened the camera (the main looper when that
 * thread has none), not on the thread that asked for the picture. While the preview runs on a preview texture, the
 * camera posts a preview frame of the preview size (the same scene, turned as the display orientation says) to it
 * 30 times a second of the looper's clock, through the TextureView display stand-in. Everything else is
 * Robolectric's ShadowCamera.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    @RealObject
    private Camera mReal;

    /** made with the Camera, on the thread that opens it */
    private final Looper mLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

    private final Handler mFrames = new Handler(mLooper);

    private SurfaceTexture mTexture;

    private final Runnable mFrame = new Runnable() {
        private Bitmap mPicture;

        @Override
        public void run() {
            Camera.Size size = getParameters().getPreviewSize();
            boolean turned = getDisplayOrientation() % 180 != 0;
            int w = turned ? size.height : size.width;
            int h = turned ? size.width : size.height;
            if (mPicture == null || mPicture.getWidth() != w || mPicture.getHeight() != h) {
                byte[] jpeg = jpegOf(w, h);
                mPicture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            }
            ShadowTextureViewDisplay.post(mTexture, mPicture);
            mFrames.postDelayed(this, 1000 / 30);
        }
    };

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        mTexture = texture;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        mFrames.removeCallbacks(mFrame);
        if (mTexture != null) {
            mFrames.post(mFrame);
        }
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        mFrames.removeCallbacks(mFrame);
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        mFrames.removeCallbacks(mFrame);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        new Handler(mLooper).post(() -> picture(shutter, raw, jpeg));
    }

    private void picture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, mReal);
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            jpeg.onPictureTaken(jpegOf(size.width, size.height), mReal);
        }
    }

    /** A JPEG of w x h: a grey frame with a lighter centre, as a scene in front of the lens. */
    static byte[] jpegOf(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.LIGHT_GRAY);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
