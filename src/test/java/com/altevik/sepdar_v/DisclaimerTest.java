/*
 * Exercises the Disclaimer launch screen against a local AppServer started before and stopped
 * after each test. Without Play services it shows an error dialog and a toast and closes; with a
 * phone set up it prefills email and number, registers the user, stores the reply in preferences
 * and an app account, then opens the camera and starts the contacts refresh; and field checks run
 * in a fixed order, stopping at the first bad field and posting nothing.
 */
package com.altevik.sepdar_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.altevik.sepdar_v.servicesandbroadcasts.ContactsRefreshService;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {
    private AppServer server;
    private Disclaimer screen;

    @Before
    public void startServer() throws Exception {
        server = Host.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Disclaimer launch() {
        // Launched with the package's launch intent, the same one the launcher uses.
        screen = Robolectric.buildActivity(Disclaimer.class, Host.app().getPackageManager()
                .getLaunchIntentForPackage(Host.app().getPackageName())).setup().get();
        return screen;
    }

    private void send(String name, String number, String email, boolean terms) {
        ((EditText) screen.findViewById(R.id.et_name)).setText(name);
        ((EditText) screen.findViewById(R.id.et_number)).setText(number);
        ((EditText) screen.findViewById(R.id.et_email)).setText(email);
        ((CheckBox) screen.findViewById(R.id.cb_checked)).setChecked(terms);
        screen.findViewById(R.id.iv_send).performClick();
    }

    private CharSequence error(int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    @Test
    public void withoutPlayServicesShowsErrorDialogAndToastAndCloses() {
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Google Play Services not found...", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registersPrefilledUserWithServerThenOpensCameraAndRefreshesContacts() throws Exception {
        Host.phone();
        AccountManager accounts = AccountManager.get(Host.app());
        shadowOf(accounts).addAccount(new Account("ann@example.org", "com.google"));
        launch();
        assertFalse(screen.isFinishing());
        // The email comes from the first email-shaped device account, as Utility.getEmailID picks
        // it; the number from the phone line.
        assertEquals("ann@example.org", ((EditText) screen.findViewById(R.id.et_email)).getText().toString());
        assertEquals("+4791234567", ((EditText) screen.findViewById(R.id.et_number)).getText().toString());

        ((EditText) screen.findViewById(R.id.et_name)).setText(" Ann ");
        ((CheckBox) screen.findViewById(R.id.cb_checked)).setChecked(true);
        // The name set just above has surrounding spaces, and the server must receive it trimmed.
        screen.findViewById(R.id.iv_send).performClick();
        SharedPreferences prefs = Host.app().getSharedPreferences("sepdar_v", Context.MODE_PRIVATE);
        // Registration finishes asynchronously, so the test waits until the screen is finishing
        // and appVersion has been saved.
        Host.waitFor(() -> screen.isFinishing() && prefs.contains("appVersion"));
        AppServer.User user = server.users.get(0);
        assertEquals("Ann", user.name);
        assertEquals("356938035643809", user.imei);
        assertEquals("+4791234567", user.mobileNo);
        // The server's user id is kept as reg_id, and its cloud id under both cloud_id and
        // registration_id.
        assertEquals(user.id, prefs.getString("reg_id", null));
        assertEquals(user.cloudId, prefs.getString("cloud_id", null));
        assertEquals(user.cloudId, prefs.getString("registration_id", null));
        assertEquals("Ann", prefs.getString("name", null));
        assertEquals("ann@example.org", prefs.getString("email", null));
        assertEquals("+4791234567", prefs.getString("mobile_no", null));
        assertEquals(1, prefs.getInt("appVersion", 0));
        // An account of this type is added, named after the mobile number.
        assertEquals("+4791234567", accounts.getAccountsByType("com.altevik.sepdar_v.account.MAINACCOUNT")[0].name);
        assertEquals(CustomCameraActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ContactsRefreshService.class.getName(),
                shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void checksStopAtFirstBadFieldAndPostNothing() {
        Host.phone();
        launch();
        send("", "12345", "", true);
        // Number length is checked first: 5 and 16 digits are rejected, 6 and 15 pass; the name
        // error stays null, so checking stops at the number.
        assertEquals(screen.getString(R.string.number_error), error(R.id.et_number));
        assertNull(error(R.id.et_name));
        send("", "1234567890123456", "", true);
        assertNotNull(error(R.id.et_number));
        send("", "123456", "", true);
        // Then the name, then the email, then the terms box, each stopping before the next.
        assertEquals(screen.getString(R.string.name_error), error(R.id.et_name));
        assertNull(error(R.id.et_email));
        send("Ann", "123456789012345", "", true);
        assertEquals(screen.getString(R.string.email_error), error(R.id.et_email));
        send("Ann", "123456", "a@b.c", false);
        assertEquals(screen.getString(R.string.check_acceptance), ShadowToast.getTextOfLatestToast());
        // With every field valid and terms accepted, being offline gives a toast and the server
        // gets no user.
        Host.noNetwork();
        send("Ann", "123456", "a@b.c", true);
        assertEquals("You are not connected to Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(server.users.isEmpty());
        assertFalse(screen.isFinishing());
    }
}
