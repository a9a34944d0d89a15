package com.altevik.sepdar_v.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the photo, transfer tracking and users tables. onUpgrade handles databases from versions 1
 * to 3.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // Database version should be increased after any change on database
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "Sepdarv";

    public static final String PHOTO_TABLE="photo_table";
    public static final String PHOTO_ID="Location_id";
    public static final String LATITUDE="latitude";
    public static final String LONGITUDE="longitude";
    public static final String IMAGE_LOCATION="image_location";
    public static final String DATE="date";
    public static final String TIME="time";
    public static final String TYPE="type";//photo/video
    public static final String DESCRIPTION="description";
    public static final String PHOTO_TITLE="title";
    public static final String CHECK_SYNC="is_synced";

    public static final String TRANSFER_TRACKING_TABLE="transfer_tracking";
    public static final String TRACKING_ID="tracking_id";
    public static final String TRACKING_IMAGE_ID="tracked_photo_id";
    public static final String TRACKING_REMOTE_USER_ID="tracking_remote_user_id";
    public static final String TRACKING_TIMESTAMP="tracking_timestamp";

    public static final String USERS_TABLE="users_table";
    public static final String USERS_ID="users_id";
    public static final String USERS_NAME="users_name";
    public static final String USERS_MOBILE_NO="users_mobile_no";

    private static final String PHOTO_TABLE_OLD="photo_table_old";

    /**
     * Title and description are NOT NULL, so every inserted or migrated row must supply both.
     */
    private static final String CREATE_PHOTO_TABLE = "CREATE TABLE IF NOT EXISTS "+PHOTO_TABLE+" ("+PHOTO_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+LATITUDE+" FLOAT, "+LONGITUDE+" FLOAT, "+IMAGE_LOCATION+" VARCHAR, "+DATE+" VARCHAR, "+TIME+" VARCHAR, "+TYPE+" VARCHAR, "+PHOTO_TITLE+" VARCHAR NOT NULL, "+DESCRIPTION+" VARCHAR NOT NULL, "+CHECK_SYNC+" INTEGER);";
    private static final String CREATE_USERS_TABLE_NAME = "CREATE TABLE IF NOT EXISTS "+USERS_TABLE+" ("+USERS_ID+" INTEGER PRIMARY KEY, "+USERS_NAME+" VARCHAR, "+USERS_MOBILE_NO+" VARCHAR);";
    private static final String CREATE_TRANSFER_TRACKING_TABLE_NAME = "CREATE TABLE IF NOT EXISTS "+TRANSFER_TRACKING_TABLE+" ("+TRACKING_ID+" INTEGER PRIMARY KEY, "+TRACKING_IMAGE_ID+" INTEGER NOT NULL, "+TRACKING_REMOTE_USER_ID+" VARCHAR, "+TRACKING_TIMESTAMP+" VARCHAR);";

    //Migration from 1 to 4
    private static final String ALTER_PHOTO_TABLE_TO_OLD = "ALTER TABLE "+PHOTO_TABLE+" RENAME TO "+PHOTO_TABLE_OLD+";";
    /**
     * Version 1 copy. Photo ids, time and type are not copied, so rows get fresh AUTOINCREMENT ids
     * and NULL time; SET_PHOTO_TYPE then gives them their type.
     */
    private static final String UPGRADE_PHOTO_TABLE_3_1 = "INSERT INTO "+PHOTO_TABLE+" ("+LATITUDE+", "+LONGITUDE+", "+IMAGE_LOCATION+", "+DATE+", "+DESCRIPTION+", "+PHOTO_TITLE+", "+CHECK_SYNC+") SELECT "+LATITUDE+", "+LONGITUDE+", "+IMAGE_LOCATION+", "+DATE+", "+DESCRIPTION+", "+PHOTO_TITLE+", "+CHECK_SYNC+" FROM "+PHOTO_TABLE_OLD+";";
    /**
     * Version 2 copy adds time. Ids and type are still not copied; SET_PHOTO_TYPE gives the type.
     */
    private static final String UPGRADE_PHOTO_TABLE_3_2 = "INSERT INTO "+PHOTO_TABLE+" ("+LATITUDE+", "+LONGITUDE+", "+IMAGE_LOCATION+", "+DATE+", "+TIME+", "+DESCRIPTION+", "+PHOTO_TITLE+", "+CHECK_SYNC+") SELECT "+LATITUDE+", "+LONGITUDE+", "+IMAGE_LOCATION+", "+DATE+", "+TIME+", "+DESCRIPTION+", "+PHOTO_TITLE+", "+CHECK_SYNC+" FROM "+PHOTO_TABLE_OLD+";";
    /**
     * Versions 1 and 2 held photos only, so the rows copied from them get the type given as the
     * parameter, "photo".
     */
    private static final String SET_PHOTO_TYPE = "UPDATE "+PHOTO_TABLE+" SET "+TYPE+" = ?;";

    /**
     * The notification table is not part of version 4; IF EXISTS keeps the drop from failing when
     * the table is absent.
     */
    private static final String DROP_OLD_NOTIFICATION_TABLE = "DROP TABLE IF EXISTS "+"notification";//----> Drop if exists

    public DatabaseHelper(Context context){
        // Opening a file with a lower version calls onUpgrade with that version as oldVersion.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the version 4 schema directly; onUpgrade is not called.
        db.execSQL(CREATE_PHOTO_TABLE);
        db.execSQL(CREATE_TRANSFER_TRACKING_TABLE_NAME);
        db.execSQL(CREATE_USERS_TABLE_NAME);
    }

    /**
     * Migrates photo data from versions 1 to 3 into the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Transfer old data
        db.execSQL(ALTER_PHOTO_TABLE_TO_OLD);//Transfer photo_table to photo_table_old
        // The rename must come first. Otherwise CREATE TABLE IF NOT EXISTS finds the old table and
        // creates nothing.
        db.execSQL(CREATE_PHOTO_TABLE);//Create new photo_table WITH EVERYTHING

        // Each old version copies its photo rows, then drops notification and creates the tracking
        // and users tables.
        switch (oldVersion){
            case 1:
                db.execSQL(UPGRADE_PHOTO_TABLE_3_1);
                db.execSQL(SET_PHOTO_TYPE, new Object[]{"photo"});
                db.execSQL(DROP_OLD_NOTIFICATION_TABLE);//Drop the old notification table
                db.execSQL(CREATE_TRANSFER_TRACKING_TABLE_NAME);//Create new transfer_tracking table
                db.execSQL(CREATE_USERS_TABLE_NAME);//Create new users_table
                break;
            case 2:
                db.execSQL(UPGRADE_PHOTO_TABLE_3_2);
                db.execSQL(SET_PHOTO_TYPE, new Object[]{"photo"});
                db.execSQL(DROP_OLD_NOTIFICATION_TABLE);//Drop the old notification table
                db.execSQL(CREATE_TRANSFER_TRACKING_TABLE_NAME);//Create new transfer_tracking table
                db.execSQL(CREATE_USERS_TABLE_NAME);//Create new users_table
                break;
            case 3:
                db.execSQL("INSERT INTO "+PHOTO_TABLE+" SELECT * FROM "+PHOTO_TABLE_OLD+";");
                db.execSQL(DROP_OLD_NOTIFICATION_TABLE);//Drop the old notification table
                db.execSQL(CREATE_TRANSFER_TRACKING_TABLE_NAME);//Create new transfer_tracking table
                db.execSQL(CREATE_USERS_TABLE_NAME);//Create new users_table
                break;
        }

        //Drop our redundant copy of old info table
        db.execSQL("DROP TABLE "+PHOTO_TABLE_OLD+";");
    }
}
