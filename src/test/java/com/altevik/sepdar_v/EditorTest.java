/*
 * Tests PhotoEditorFragment inside CustomCameraActivity, fed directly through onPictureTaken and
 * recorderVideoComplete rather than the camera buttons. A photo is saved as a JPEG plus a
 * photo_table row before the list opens; a video is saved by its recorded path and its thumbnail
 * opens VideoActivity; an editor restored from saved state cannot save the lost picture; and a
 * video taken after a photo gets a later timestamp. Each test starts from a phone with a GPS
 * position.
 */
package com.altevik.sepdar_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.VideoView;

import com.altevik.sepdar_v.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private ActivityController<CustomCameraActivity> controller;
    private CustomCameraActivity activity;

    @Before
    public void openCamera() {
        Host.phone();
        Host.gps(59.91, 10.75);
        controller = Robolectric.buildActivity(CustomCameraActivity.class).setup();
        activity = controller.get();
    }

    private PhotoEditorFragment editor() {
        // The editor is added through a fragment transaction, so the lookup waits until it is in
        // the camera frame.
        Host.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.camera_frame) instanceof PhotoEditorFragment);
        return (PhotoEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.camera_frame);
    }

    private void type(String title, String description) {
        ((EditText) activity.findViewById(R.id.et_title)).setText(title);
        ((EditText) activity.findViewById(R.id.et_description)).setText(description);
    }

    /**
     * Columns are read by index: 0 path, 1 title, 2 description, 3 type, 4 latitude.
     */
    static Cursor rows() {
        return new DatabaseHelper(Host.app()).getReadableDatabase().rawQuery(
                "SELECT image_location, title, description, type, latitude FROM photo_table", null);
    }

    @Test
    public void savesPhotoAsJpegAndRowThenOpensList() {
        activity.onPictureTaken(Host.jpeg(400, 300), null);
        editor();

        type("", "");
        activity.findViewById(R.id.b_go_to_list).performClick();
        // Empty title and description give the missing_title_and_desc toast, store no row and keep
        // the activity open.
        assertEquals(activity.getString(R.string.missing_title_and_desc), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getCount());
        assertFalse(activity.isFinishing());

        // The title is trimmed, and a description of only spaces is stored as "-"; one non-blank
        // field is enough to save.
        type(" Harbour ", " ");
        activity.findViewById(R.id.b_go_to_list).performClick();
        Cursor row = rows();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Harbour", row.getString(1));
        assertEquals("-", row.getString(2));
        assertEquals("photo", row.getString(3));
        // Latitude comes from the GPS position set in openCamera, 59.91.
        assertEquals(59.91, row.getDouble(4), 0.001);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(row.getString(0), saved);
        assertEquals("image/jpeg", saved.outMimeType);
        // The 400x300 shot is saved 300 wide, the same quarter turn seen in CameraTest.
        assertEquals(300, saved.outWidth);
        assertEquals(PictureListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoThumbnailPlaysAndVideoIsSavedAsRecorded() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 5000000,
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        activity.recorderVideoComplete(video.getAbsolutePath());
        editor();

        activity.findViewById(R.id.iv_cameraimage).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // Tapping the thumbnail starts VideoActivity with the path in the "file_path" extra.
        assertEquals(video.getAbsolutePath(), play.getStringExtra("file_path"));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        VideoView view = player.findViewById(R.id.disp_videoview);
        ShadowVideoView playing = shadowOf(view);
        assertEquals(video.getAbsolutePath(), playing.getVideoPath());
        assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
        // When playback completes the player finishes.
        playing.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        type("", "Quay at dusk");
        activity.findViewById(R.id.b_go_to_list).performClick();
        Cursor row = rows();
        row.moveToFirst();
        assertEquals(video.getAbsolutePath(), row.getString(0));
        // An empty title is stored as "-", and the row's path is the recorded file itself.
        assertEquals("-", row.getString(1));
        assertEquals("video", row.getString(3));
        // The empty temp file is still empty, so saving neither copies nor rewrites the video.
        assertEquals(0, video.length());
    }

    @Test
    public void editorRestoredAfterProcessDeathCannotSaveLostPictureAndBackReturnsToCamera() {
        activity.onPictureTaken(Host.jpeg(40, 30), null);
        editor();
        Bundle state = new Bundle();
        // Pausing, stopping, saving state and destroying mimic the activity being killed; the
        // rebuilt activity restores the editor from the bundle but not the picture.
        controller.pause().stop().saveInstanceState(state).destroy();
        activity = Robolectric.buildActivity(CustomCameraActivity.class).setup(state).get();
        editor();

        type("Harbour", "");
        activity.findViewById(R.id.b_go_to_list).performClick();
        // Saving then fails with the save_failed toast, writes no row and leaves the activity
        // open.
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.camera_frame) instanceof CameraSurfaceFragment);
    }

    @Test
    public void videoAfterPhotoGetsItsOwnTimeWhenScreenWasLeftMeanwhile() throws Exception {
        activity.onPictureTaken(Host.jpeg(40, 30), null);
        // The editor's private date field is read through its name, so renaming it breaks this
        // test.
        long photoTime = ReflectionHelpers.getField(editor(), "date");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        File video = File.createTempFile("clip", ".mp4");
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 5000000,
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // The activity is paused and stopped before the video arrives, so the new editor must take
        // a fresh time rather than the photo's.
        controller.pause().stop();
        activity.recorderVideoComplete(video.getAbsolutePath());
        long videoTime = ReflectionHelpers.getField(editor(), "date");
        assertTrue(videoTime > photoTime);
    }
}
