package com.altevik.sepdar_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.altevik.sepdar_v.servicesandbroadcasts.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    private AppServer server;
    private CustomCameraActivity activity;

    @Before
    public void startServerAndCamera() throws Exception {
        server = Host.server();
        Host.app().getSharedPreferences("sepdar_v", Context.MODE_PRIVATE).edit()
                .putString("mobile_no", "+4791234567").commit();
        Host.phone();
        Host.gps(59.91, 10.75);
        activity = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Types the texts, taps upload and runs the service it starts until the upload ends. */
    private AppServer.Upload upload(String title, String description) {
        Host.waitFor(() -> activity.findViewById(R.id.b_upload_pic) != null);
        ((EditText) activity.findViewById(R.id.et_title)).setText(title);
        ((EditText) activity.findViewById(R.id.et_description)).setText(description);
        activity.findViewById(R.id.b_upload_pic).performClick();
        assertTrue(activity.isFinishing());

        Intent start = shadowOf(Host.app()).getNextStartedService();
        UploadService service = Robolectric.buildService(UploadService.class, start).create()
                .startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertEquals(55, shadow.getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(shadow::isStoppedBySelf);
        Notification done = shadowOf(nm).getNotification(55);
        assertEquals(Notification.FLAG_AUTO_CANCEL, done.flags);
        assertEquals(1, server.uploads.size());
        AppServer.Upload upload = server.uploads.get(0);
        assertEquals(title, upload.fields.get("title"));
        assertEquals(description, upload.fields.get("decp"));
        assertEquals("+4791234567", upload.fields.get("mobile_no"));
        assertEquals("59.91", upload.fields.get("latitude"));
        return upload;
    }

    @Test
    public void uploadsPhotoAsPicture() {
        activity.onPictureTaken(Host.jpeg(320, 240), null);

        AppServer.Upload upload = upload("Harbour", "At dawn");
        Bitmap kept = BitmapFactory.decodeByteArray(upload.content, 0, upload.content.length);
        assertEquals(240, kept.getWidth());
        assertEquals(320, kept.getHeight());
        assertNull(upload.fields.get("type"));
    }

    @Test
    public void uploadsVideoFileAsRecorded() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 1, 2, 3};
        Files.write(video.toPath(), recorded);
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 5000000,
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        activity.recorderVideoComplete(video.getAbsolutePath());

        AppServer.Upload upload = upload("Quay", "Boats");
        assertArrayEquals(recorded, upload.content);
        assertEquals("video", upload.fields.get("type"));
    }

    @Test
    public void uploadOfNoSavedRowStopsWithDismissableNotification() {
        Intent start = new Intent(Host.app(), UploadService.class)
                .setAction("com.altevik.sepdar_v.action.startforegroundupload");
        UploadService service = Robolectric.buildService(UploadService.class, start).create()
                .startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Notification.FLAG_AUTO_CANCEL, shadowOf(nm).getNotification(55).flags);
        assertTrue(server.uploads.isEmpty());
    }
}
