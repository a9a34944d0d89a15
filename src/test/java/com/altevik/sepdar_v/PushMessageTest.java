package com.altevik.sepdar_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altevik.sepdar_v.servicesandbroadcasts.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /** GCM delivers the message; the receiver hands it on and the service it starts runs. */
    private static List<Notification> deliver(String messageType) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("msg", "Your photo was shared");
        gcm.putExtra("msg_id", "41");
        gcm.putExtra("collapse_key", "share");
        gcm.putExtra("message_type", messageType);
        Host.app().sendBroadcast(gcm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void ordinaryMessageEndsInNotification() {
        List<Notification> shown = deliver(null);
        Intent display = shadowOf(Host.app()).getBroadcastIntents().get(1);
        assertEquals("com.altevik.sepdar_v.DISPLAY_MESSAGE", display.getAction());
        assertEquals("share", display.getStringExtra("type"));
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Your photo was shared", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sepdar V", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void sendErrorAndDeletedMessagesAreIgnored() {
        assertTrue(deliver("send_error").isEmpty());
        assertTrue(deliver("deleted_messages").isEmpty());
    }
}
