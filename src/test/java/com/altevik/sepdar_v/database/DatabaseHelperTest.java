package com.altevik.sepdar_v.database;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private static final String[] OLD_PHOTO_TABLES = {
            "CREATE TABLE photo_table (Location_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude FLOAT, longitude FLOAT, image_location VARCHAR, date VARCHAR, description VARCHAR, title VARCHAR, is_synced INTEGER)",
            "CREATE TABLE photo_table (Location_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude FLOAT, longitude FLOAT, image_location VARCHAR, date VARCHAR, time VARCHAR, description VARCHAR, title VARCHAR, is_synced INTEGER)",
            "CREATE TABLE photo_table (Location_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude FLOAT, longitude FLOAT, image_location VARCHAR, date VARCHAR, time VARCHAR, type VARCHAR, title VARCHAR NOT NULL, description VARCHAR NOT NULL, is_synced INTEGER)"};

    private static boolean hasTable(SQLiteDatabase db, String name) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name})) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void upgradesVersions1To3KeepingPhotoRowsAndTheirType() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("Sepdarv");
        for (int version = 1; version <= 3; version++) {
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL(OLD_PHOTO_TABLES[version - 1]);
            old.execSQL("CREATE TABLE notification (id INTEGER PRIMARY KEY, message VARCHAR)");
            for (String title : new String[]{"Harbour", "Quay"}) {
                old.execSQL("INSERT INTO photo_table (latitude, longitude, image_location, date, description, title, is_synced) VALUES (59.9, 10.7, '/p/' || ?, '1700000000000', 'desc', ?, 0)",
                        new Object[]{title, title});
            }
            if (version == 3) {
                old.execSQL("UPDATE photo_table SET type = 'video'");
            }
            old.setVersion(version);
            old.close();

            DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
            SQLiteDatabase db = helper.getWritableDatabase();
            try (Cursor rows = db.rawQuery("SELECT title, image_location, type FROM photo_table ORDER BY title", null)) {
                assertEquals("version " + version, 2, rows.getCount());
                rows.moveToFirst();
                assertEquals("Harbour", rows.getString(0));
                assertEquals("/p/Harbour", rows.getString(1));
                do {
                    // Versions 1 and 2 held photos only; version 3 keeps its own type.
                    assertEquals("version " + version, version == 3 ? "video" : "photo", rows.getString(2));
                } while (rows.moveToNext());
            }
            assertFalse(hasTable(db, "notification"));
            assertFalse(hasTable(db, "photo_table_old"));
            assertTrue(hasTable(db, "transfer_tracking"));
            assertTrue(hasTable(db, "users_table"));
            assertEquals(4, db.getVersion());
            helper.close();
            SQLiteDatabase.deleteDatabase(file);
        }
    }
}
