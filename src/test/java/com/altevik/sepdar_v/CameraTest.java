/*
 * Drives CustomCameraActivity under Robolectric with the PhoneCamera and PhoneRecorder shadows:
 * shutter through autofocus into the editor with a stamped picture, flash and mode toggles, video
 * recording with its timer, stops at the size limit and on surface loss, a recorder that cannot
 * prepare, the back button, and the dialog shown without location. Each test starts from
 * openCamera, which sets host state, builds the activity and creates the preview surface. Tests
 * read the current fragment through shown(), which idles the main looper first so pending fragment
 * transactions are applied before the lookup.
 */
package com.altevik.sepdar_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Native graphics give bitmaps real pixels, which the getPixel and sameAs checks below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneCamera.class, PhoneRecorder.class})
public class CameraTest {
    private CustomCameraActivity activity;
    private CameraSurfaceFragment camera;

    @Before
    public void openCamera() {
        Host.phone();
        Host.gps(59.91, 10.75);
        // Two video sizes are offered; one test later sets this to null to check recording without
        // a size list.
        PhoneCamera.videoSizes = "1280x720,720x480";
        activity = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
        camera = (CameraSurfaceFragment) shown();
        // the host creates the preview surface
        camera.surfaceCreated(camera.surfaceHolder);
    }

    private Object shown() {
        // Running the queued main-looper tasks commits fragment transactions and posted callbacks,
        // so the lookup sees what is on screen now.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.camera_frame);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static int iconColor(ImageView view) {
        Bitmap icon = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples the icon's centre pixel, so each expected colour is the tint at the middle of
        // the drawable; a drawable that is not a BitmapDrawable would throw ClassCastException.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void shutterFocusesThenTakesStampedPictureIntoEditor() {
        PhoneCamera.jpeg = Host.jpeg(640, 480);

        click(R.id.btn_capture);
        PhoneCamera device = Shadow.extract(camera.camera);
        // The shutter only requests autofocus; the capture goes on after the test reports focus
        // success through the callback.
        assertTrue(device.hasRequestedAutoFocus());
        device.invokeAutoFocusCallback(true, camera.camera);
        // The editor is not shown within the click's own call, so the test waits for it instead of
        // checking at once.
        Host.waitFor(() -> shown() instanceof PhotoEditorFragment);

        Bitmap picture = ((PhotoEditorFragment) shown()).getBitmap();
        // A 640x480 JPEG comes out 480 wide and 640 tall, so the picture is turned a quarter turn
        // before stamping.
        assertEquals(480, picture.getWidth());
        assertEquals(640, picture.getHeight());
        for (int line = 0; line < 4; line++) {
            assertTrue("stamp line " + line, hasWhite(picture, 640 - 160 + 30 * line));
        }
        assertFalse(hasWhite(picture, 100));
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one update request on the GPS provider must be registered after the whole
        // capture.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    private static boolean hasWhite(Bitmap picture, int baseline) {
        // Scans the rightmost 250 columns and the 12 rows above the baseline; for the 480-wide
        // picture and baseline 480 that is x 230 to 479, y 468 to 479.
        for (int x = picture.getWidth() - 250; x < picture.getWidth(); x++) {
            for (int y = baseline - 12; y < baseline; y++) {
                if (picture.getPixel(x, y) == Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void flashCyclesAndModeSwitchesAndTapFocuses() {
        ImageButton flash = activity.findViewById(R.id.btn_flash_mode);
        String[] modes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_AUTO};
        // Each click moves flash to on, off, then auto, with the icon tinted orange, grey and
        // amber in turn.
        int[] colors = {Color.rgb(255, 111, 0), Color.rgb(120, 120, 120), Color.rgb(255, 193, 7)};
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_flash_mode);
            assertEquals(modes[i], camera.camera.getParameters().getFlashMode());
            assertEquals(colors[i], iconColor(flash));
        }

        ImageButton mode = activity.findViewById(R.id.camera_video_toggle);
        click(R.id.camera_video_toggle);
        // Video mode tints the mode icon red, hides the flash button and animates the icon; photo
        // mode tints it green and shows flash again.
        assertEquals(Color.rgb(229, 57, 53), iconColor(mode));
        assertEquals(View.GONE, flash.getVisibility());
        assertNotNull(mode.getAnimation());
        click(R.id.camera_video_toggle);
        assertEquals(Color.rgb(76, 175, 80), iconColor(mode));
        assertEquals(View.VISIBLE, flash.getVisibility());

        View preview = activity.findViewById(R.id.camera_preview);
        PhoneCamera device = Shadow.extract(camera.camera);
        // A touch-down at (10, 10) on the preview must request autofocus.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(device.hasRequestedAutoFocus());
    }

    private File recording() {
        // listFiles gives null when the folder is missing, which would throw here; the assertion
        // demands exactly one .mp4.
        File[] videos = new File(Environment.getExternalStorageDirectory(), "Sepdar_v")
                .listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        return videos[0];
    }

    @Test
    public void recordsVideoWithTimerAndShowsFrameInEditorThenBackDeletesIt() {
        click(R.id.camera_video_toggle);
        click(R.id.btn_capture);
        // The recorder is read through its field name mMediaRecorder, so renaming that field
        // breaks this test; audio must be 96000 bit/s.
        assertEquals(96000, shadowOf((MediaRecorder) ReflectionHelpers.getField(camera, "mMediaRecorder"))
                .getAudioEncodingBitRate());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_video_toggle).getVisibility());
        // Moving the main looper's clock 65 seconds drives the timer, shown as minutes and
        // seconds: 65 s gives "01:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.timer_view)).getText().toString());

        File video = recording();
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // Registers a frame at 5 000 000 µs (5 s) for the recording's path, which the editor is
        // expected to show.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 5000000, frame);
        click(R.id.btn_capture);
        Host.waitFor(() -> shown() instanceof PhotoEditorFragment);
        assertTrue(frame.sameAs(((PhotoEditorFragment) shown()).getBitmap()));

        // Back from the editor after a video deletes the recording and returns to the camera
        // without finishing the activity.
        activity.onBackPressed();
        assertTrue(shown() instanceof CameraSurfaceFragment);
        assertFalse(video.exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recordingStoppedAtSizeLimitWithoutFrameReturnsToCamera() {
        click(R.id.camera_video_toggle);
        click(R.id.btn_capture);
        TextView timer = activity.findViewById(R.id.timer_view);
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
        // Fires the max-filesize event straight into the recorder's info listener to end recording
        // as if the limit were hit.
        shadowOf(recorder).getInfoListener().onInfo(recorder,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        // No frame is registered, so instead of the editor a different CameraSurfaceFragment
        // instance comes back.
        Host.waitFor(() -> shown() != camera);
        assertTrue(shown() instanceof CameraSurfaceFragment);
        String stopped = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The timer must stay frozen once recording stops, checked over 3 more seconds.
        assertEquals(stopped, timer.getText().toString());
    }

    @Test
    public void surfaceLostWhileRecordingEndsItAndCameraWithoutVideoSizesRecordsAgainFromZero() {
        click(R.id.camera_video_toggle);
        click(R.id.btn_capture);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        PhoneCamera.videoSizes = null;
        // Losing the surface mid-recording must end the recording.
        camera.surfaceDestroyed(camera.surfaceHolder);
        // back in video mode: the surface comes and goes while the camera stays closed
        camera.surfaceCreated(camera.surfaceHolder);
        View preview = activity.findViewById(R.id.camera_preview);
        // A tap while the camera is closed must be tolerated.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        camera.surfaceDestroyed(camera.surfaceHolder);
        camera.surfaceCreated(camera.surfaceHolder);
        // Switching to photo mode reopens the camera and restarts the preview; the next toggle
        // returns to video mode.
        click(R.id.camera_video_toggle);
        assertTrue(shadowOf(camera.camera).isPreviewing());
        click(R.id.camera_video_toggle);

        click(R.id.btn_capture);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The timer restarts from zero: 3 seconds give "00:03" rather than continuing from the
        // earlier 5.
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.timer_view)).getText().toString());
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
        // With no video size list the recorder falls back to a height of 480.
        assertEquals(480, shadowOf(recorder).getVideoHeight());
    }

    @Test
    public void recorderThatCannotPrepareRecordsNothingAndNextTapTriesAgain() throws Exception {
        // a file stands where the app's folder should be, so no video file can be made
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Sepdar_v").createNewFile());
        // getNewFile returns null because the folder path is a file that is not a directory and
        // mkdirs fails, so neither tap can start recording.
        click(R.id.camera_video_toggle);
        click(R.id.btn_capture);
        click(R.id.btn_capture);
        // After two failed taps the mode toggle stays visible and the same camera fragment stays
        // shown, so a failed start leaves no recording state behind.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_video_toggle).getVisibility());
        assertSame(camera, shown());
    }

    @Test
    public void backFromCameraOpensListAndCloses() {
        // Back from the camera starts PictureListActivity and finishes this one.
        activity.onBackPressed();
        assertEquals(PictureListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutLocationDialogOffersSettingsOrCancel() {
        // Without GPS the activity shows a dialog whose positive button opens the location source
        // settings.
        Host.noGps();
        CustomCameraActivity located = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(located).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        Host.gps(1, 1);
        // With GPS but no network the same dialog appears; its negative button opens the list and
        // finishes the activity.
        Host.noNetwork();
        CustomCameraActivity offline = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PictureListActivity.class.getName(),
                shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }
}
