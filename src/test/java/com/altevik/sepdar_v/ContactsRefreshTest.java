/*
 * Checks that ContactsRefreshService, run twice against a local AppServer, stores in users_table
 * only the phone contacts the server knows as users, matching numbers despite spacing, and that
 * the second run adds no duplicate row. A small ContentProvider registered under the contacts
 * authority supplies two contacts with one number each.
 */
package com.altevik.sepdar_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.altevik.sepdar_v.database.DatabaseHelper;
import com.altevik.sepdar_v.servicesandbroadcasts.ContactsRefreshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsRefreshTest {
    /** The phone's contacts: Bob and Carl, one number each. */
    public static class Contacts extends ContentProvider {
        /**
         * Each entry is contact id then number; the first number matches the server user's
         * "+4740000000" only once its spaces are dropped, while the second matches no user.
         */
        private static final String[][] PEOPLE = {{"1", "+47 400 00 000"}, {"2", "+4799999999"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean contacts = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            // One column: contact ids for the contacts URI, otherwise the numbers of the contact
            // whose id is args[0]; a query on another URI with null args would throw.
            MatrixCursor cursor = new MatrixCursor(new String[]{contacts ? ContactsContract.Contacts._ID : Phone.NUMBER});
            for (String[] person : PEOPLE) {
                if (contacts || person[0].equals(args[0])) {
                    cursor.addRow(new Object[]{contacts ? person[0] : person[1]});
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void storesRegisteredContactsFromServer() throws Exception {
        Host.phone();
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        AppServer server = Host.server();
        AppServer.User bob = new AppServer.User();
        bob.id = "7";
        bob.name = "Bob";
        bob.mobileNo = "+4740000000";
        server.users.add(bob);

        // Two runs still yielding one row show that a repeat refresh does not add the same user
        // again.
        for (int run = 0; run < 2; run++) {
            Host.app().startService(new Intent(Host.app(), ContactsRefreshService.class));
            // startService is only recorded, so the recorded intent is handed to
            // buildIntentService and handleIntent runs the work synchronously.
            Intent started = shadowOf(Host.app()).getNextStartedService();
            Robolectric.buildIntentService(ContactsRefreshService.class, started).create().handleIntent();
        }
        server.stop();

        Cursor users = new DatabaseHelper(Host.app()).getReadableDatabase().rawQuery(
                "SELECT users_id, users_name, users_mobile_no FROM users_table", null);
        assertEquals(1, users.getCount());
        users.moveToFirst();
        // The stored row carries the server's id, name and number form, not the contact's spaced
        // number.
        assertEquals(7, users.getInt(0));
        assertEquals("Bob", users.getString(1));
        assertEquals("+4740000000", users.getString(2));
    }
}
