package com.dw.devicestandin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the display side of a TextureView (its hardware layer). Robolectric's TextureView never has a
 * SurfaceTexture; here, as on a device, the view gets one with its first frame once it is attached to a window and
 * laid out (onSurfaceTextureAvailable with its size, before the frame is drawn; Android's own TextureView code then
 * reports a new size and, when the view leaves the window, onSurfaceTextureDestroyed). A picture that a producer (the camera, the engine) posts to
 * the texture is what the view draws and what getBitmap() copies, and each posted picture reaches the listener's
 * onSurfaceTextureUpdated on the view's thread.
 */
@Implements(TextureView.class)
public class ShadowTextureViewDisplay extends ShadowTextureView {
    /** the view that shows each texture */
    private static final Map<SurfaceTexture, ShadowTextureViewDisplay> DISPLAYS =
            Collections.synchronizedMap(new WeakHashMap<SurfaceTexture, ShadowTextureViewDisplay>());

    @RealObject
    private TextureView mReal;

    /** the last picture posted to the view's texture */
    private volatile Bitmap mPicture;

    /** A producer's picture, queued to the texture: the view that shows the texture shows it. */
    public static void post(final SurfaceTexture texture, Bitmap picture) {
        final ShadowTextureViewDisplay display = DISPLAYS.get(texture);
        if (display == null) {
            return;
        }
        display.mPicture = picture;
        display.mReal.post(new Runnable() {
            @Override
            public void run() {
                TextureView view = display.mReal;
                if (view.getSurfaceTexture() == texture) {
                    view.invalidate();
                    if (view.getSurfaceTextureListener() != null) {
                        view.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
                    }
                }
            }
        });
    }

    /** As on a device, the surface comes with the view's first frame once it is laid out (before the frame's draw). */
    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mReal).onAttachedToWindow();
        final ViewTreeObserver observer = mReal.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (mReal.isAvailable() || mReal.getWindowToken() == null) {
                    observer.removeOnPreDrawListener(this);
                } else if (mReal.getWidth() > 0 && mReal.getHeight() > 0) {
                    observer.removeOnPreDrawListener(this);
                    SurfaceTexture texture = new SurfaceTexture(false);
                    texture.setDefaultBufferSize(mReal.getWidth(), mReal.getHeight());
                    mPicture = null;
                    DISPLAYS.put(texture, ShadowTextureViewDisplay.this);
                    reflector(TextureViewReflector.class, mReal).setSurface(texture);
                    if (mReal.getSurfaceTextureListener() != null) {
                        mReal.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, mReal.getWidth(),
                                mReal.getHeight());
                    }
                }
                return true;
            }
        });
    }

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(TextureViewReflector.class, mReal).draw(canvas);
        drawPicture(canvas, mReal.getWidth(), mReal.getHeight());
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            drawPicture(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        }
        return bitmap;
    }

    /** The posted picture, stretched to w x h, while the view has its texture. */
    private void drawPicture(Canvas canvas, int w, int h) {
        Bitmap picture = mPicture;
        if (picture != null && mReal.isAvailable()) {
            canvas.drawBitmap(picture, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void draw(Canvas canvas);

        @Accessor("mSurface")
        void setSurface(SurfaceTexture texture);
    }
}
