/*
 * Exercises SimpleCameraActivity1_ on a Robolectric device that setUpDevice gives a back camera
 * (id 0, orientation 90), a front camera (id 1, orientation 270) and one 480p MPEG-4 recorder
 * profile for camera 0. setUpDevice also makes the AndroidAnnotations BackgroundExecutor run tasks
 * inline on the calling thread, so a shutter tap has saved its JPEG by the time click returns;
 * tearDown puts the default executor back, and the multi-photo test switches to it itself so its
 * shots come back as they do in the app. Helpers tap buttons through Touch, record timed segments
 * by letting real and looper time pass together, and read private fields such as mCamera and
 * currentPathList by reflection.
 */
package com.dw.bcamera.camera;

import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.middle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.dw.bcamera.Touch;
import com.dw.bcamera.mv.MVActivity_;
import com.dw.bcamera.photoeffect.BaoPhotoEffectActivity_;
import com.dw.bcamera.widget.HorizontalListView;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The camera screen's jobs, on a device with a back and a front camera and a 480p recorder profile; its
 * buttons are tapped at their places on the 720x1280 screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraJobsTest {

    @Before
    public void setUpDevice() {
        // Camera id 0 is the back one; the tests expect it to open first and its orientation to
        // show up in the recorded clips.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The only recorder profile, for camera 0 at 480p: H.264 video 720x480 at 30 fps with AAC
        // audio in MPEG-4.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // Inline execution makes the app's background jobs finish inside the tap that starts them.
        BackgroundExecutor.setExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The executor is static, so without this the inline one would carry over into later
        // tests.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
    }

    private static SimpleCameraActivity1_ start(Intent intent) {
        ActivityController<SimpleCameraActivity1_> c = Robolectric.buildActivity(SimpleCameraActivity1_.class, intent);
        // setup takes the activity through create, start and resume until it is visible.
        return c.setup().get();
    }

    private static void click(Activity a, int id) {
        Touch.tap(a.findViewById(id));
        // A further idle runs anything the tap left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records for about ms milliseconds while the preview runs, then pauses; gives the record button's middle while recording. */
    private static int recordSegment(SimpleCameraActivity1_ a, long ms) throws InterruptedException {
        click(a, R.id.bottomCenterIndicator);
        // Each 50 ms step sleeps, so real time passes for the recording, and moves the main looper
        // by the same 50 ms; 2600 ms gives 52 steps.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Read between the two taps, so the value reflects the button while it records.
        int recording = middle(a.findViewById(R.id.bottomCenterRecord));
        click(a, R.id.bottomCenterIndicator);
        return recording;
    }

    /** A shot as the app takes it (on AA's background thread), till its picture has come back on the main looper. */
    private static void shoot(SimpleCameraActivity1_ a, String count) throws InterruptedException {
        click(a, R.id.bottomCenterIndicator);
        TextView shots = (TextView) a.findViewById(R.id.tv_bottom_left);
        // Polls up to 500 times 20 ms (10 s) until the shot counter reads count, such as "2/9",
        // running the main looper each time so the picture's result can land.
        for (int i = 0; i < 500 && !count.equals(shots.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, shots.getText().toString());
    }

    private static Camera camera(SimpleCameraActivity1_ a) {
        // The activity's private camera, used to check the shadow's preview and focus state and to
        // change its parameters.
        return ReflectionHelpers.getField(a, "mCamera");
    }

    @Test
    public void shutterSavesJpegAndOpensEditor() {
        SimpleCameraActivity1_ a = start(new Intent());
        // With the inline executor this single tap saves the JPEG and starts the editor.
        click(a, R.id.bottomCenterIndicator);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BaoPhotoEffectActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_from_camera", false));
        String path = next.getStringExtra("filename");
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the size, without decoding the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // the 800x600 picture, turned upright for the portrait screen
        assertEquals(600, o.outWidth);
        assertEquals(800, o.outHeight);
    }

    @Test
    public void multiPhotoForCallerReturnsKeptPhotos() throws Exception {
        // Here the shots must come back from a background thread, as shoot waits for them on the
        // main looper.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        Intent in = new Intent();
        in.putExtra("launch_type", 0);
        in.putExtra("camera_type", 2);
        in.putExtra("ext_info", "album-7");
        SimpleCameraActivity1_ a = start(in);
        // The activity must be exported so another app can start it with these extras.
        assertTrue("another app may start it", a.getPackageManager().getActivityInfo(a.getComponentName(), 0).exported);
        shoot(a, "1/9");
        shoot(a, "2/9");
        shoot(a, "3/9");
        // In this mode a shot opens no editor; the photos gather in the strip.
        assertNull(shadowOf(a).getNextStartedActivity());

        HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.hlv_photos);
        assertEquals(3, strip.getAdapter().getCount());
        // The test treats item 0 as the newest shot, the one it then deletes.
        String newest = (String) strip.getAdapter().getItem(0);
        strip.performItemClick(strip.getAdapter().getView(0, null, strip), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh view of item 0 is needed to see the delete icon its click turned on.
        View item = strip.getAdapter().getView(0, null, strip);
        View delete = item.findViewById(R.id.ic_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting one of three shots drops the counter to 2/9.
        assertEquals("2/9", ((TextView) a.findViewById(R.id.tv_bottom_left)).getText().toString());

        // The done button finishes with RESULT_OK, returning the kept paths and the caller's
        // ext_info unchanged.
        click(a, R.id.bottomRightIndicator);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        ArrayList<String> saved = result.getStringArrayListExtra("saved_path");
        assertEquals(2, saved.size());
        assertFalse(saved.contains(newest));
        for (String p : saved) {
            assertNotNull(BitmapFactory.decodeFile(p)); // a JPEG
        }
        assertEquals("album-7", result.getStringExtra("ext_info"));
    }

    @Test
    public void recordSegmentsDeleteLastThenGoOnToMv() throws Exception {
        SimpleCameraActivity1_ a = start(new Intent());
        click(a, R.id.left); // to video mode
        // The progress bar appears once video mode is on.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());

        int recording = recordSegment(a, 2600);
        // the record button looks other while it records than when paused
        assertFalse(recording == middle(a.findViewById(R.id.bottomCenterRecord)));
        // The done button is hidden after one 2.6 s segment and shown once a second has been
        // recorded.
        assertEquals(View.GONE, a.findViewById(R.id.bottomRightIndicator).getVisibility());
        recordSegment(a, 2600);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomRightIndicator).getVisibility());

        // The segment files, in recording order, so index 1 is the latest.
        ArrayList<String> segments = ReflectionHelpers.getField(a, "currentPathList");
        String last = segments.get(1);
        // The first tap only marks the segment; its file stays until the second tap.
        click(a, R.id.bottomLeftIndicator); // marks the last segment
        assertTrue(new File(last).isFile());
        click(a, R.id.bottomLeftIndicator); // deletes it
        assertFalse(new File(last).exists());
        // With one segment left, the done button hides again.
        assertEquals(View.GONE, a.findViewById(R.id.bottomRightIndicator).getVisibility());

        // A third segment makes two again, so done starts the MV screen with both.
        recordSegment(a, 2600);
        click(a, R.id.bottomRightIndicator);

        Intent mv = shadowOf(a).getNextStartedActivity();
        assertEquals(MVActivity_.class.getName(), mv.getComponent().getClassName());
        assertTrue(mv.getBooleanExtra("key_from_camera", false));
        ArrayList<String> clips = mv.getStringArrayListExtra("key_video_list");
        assertEquals(2, clips.size());
        for (String p : clips) {
            assertTrue(new File(p).length() > 0);
        }
        assertEquals(2, mv.getIntegerArrayListExtra("key_video_orientation_list").size());
        // The first clip carries the back camera's orientation of 90, and key_front_camera holds 0
        // for the second, since every segment came from the back camera.
        assertEquals(Integer.valueOf(90), mv.getIntegerArrayListExtra("key_video_orientation_list").get(0));
        assertEquals(Integer.valueOf(0), mv.getIntegerArrayListExtra("key_front_camera").get(1));
        // Two kept segments of about 2.6 s each give 5200 ms, over the 5000 checked.
        assertTrue(mv.getIntExtra("key_record_duration", 0) >= 5000);
        assertEquals(-1, mv.getIntExtra("launch_type", 0));
    }

    @Test
    public void switchGridZoomAndFocusActOnCamera() {
        SimpleCameraActivity1_ a = start(new Intent());
        // The back camera, id 0, opens first; the top-right button switches to the front one, id
        // 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(a, R.id.topRightIndicator);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(a)).isPreviewing());
        Bitmap frame = ((TextureView) a.findViewById(R.id.svCamera)).getBitmap(); // the preview shows a picture
        // An opaque middle pixel shows the preview is drawing a picture.
        assertEquals(0xff, Color.alpha(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)));

        click(a, R.id.topRightGrid);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cameraGrid).getVisibility());
        click(a, R.id.topRightGrid);
        assertEquals(View.GONE, a.findViewById(R.id.cameraGrid).getVisibility());

        Camera cam = camera(a);
        Camera.Parameters p = cam.getParameters();
        // Zoom support and a maximum of 10 are set on the camera so a pinch can change its zoom.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        cam.setParameters(p);
        long t = SystemClock.uptimeMillis();
        // Two fingers go from 100 to 200 px apart, which raises the zoom by one step to 1.
        a.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN, 100));
        a.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 200));
        assertEquals(1, cam.getParameters().getZoom());

        View preview = a.findViewById(R.id.svCamera);
        int[] loc = new int[2];
        preview.getLocationInWindow(loc);
        // A quarter of the way across the preview, left of its centre.
        int x = loc[0] + preview.getWidth() / 4;
        int y = loc[1] + preview.getHeight() / 2;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());
        Rect area = cam.getParameters().getFocusAreas().get(0).rect;
        // Camera focus areas run from -1000 to 1000 with 0 at the preview's centre, so a tap left
        // of centre gives a negative centerX.
        assertTrue(area.centerX() < 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.focusView).getVisibility());
    }

    private static MotionEvent pinch(long t, int action, float spacing) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers at y 200 with x at 100 and at 100 + spacing, so spacing is their distance
            // apart.
            coords[i].x = 100 + i * spacing;
            coords[i].y = 200;
        }
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void backWithUnsavedSegmentsAsksThenDeletes() throws Exception {
        SimpleCameraActivity1_ a = start(new Intent());
        click(a, R.id.left);
        // A short 300 ms segment is enough to leave a clip file to ask about.
        recordSegment(a, 300);
        ArrayList<String> segments = ReflectionHelpers.getField(a, "currentPathList");
        String clip = segments.get(0);
        assertTrue(new File(clip).isFile());

        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back with an unsaved segment asks first, so the activity stays open with a dialog.
        assertFalse(a.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming deletes the segment's file and then finishes the activity.
        assertFalse(new File(clip).exists());
        assertTrue(a.isFinishing());
    }
}
