/*
 * Lists the saved entries from photo_table, highest Location_id first, as pages in a ViewPager,
 * with a floating button that returns to the camera. It implements Communicator so its adapters
 * can set the toolbar title and show or hide the toolbar and button together. Each display method
 * reruns the query and builds a fresh list of string maps keyed by column name before attaching an
 * adapter. A banner ad and an interstitial are requested in onCreate, and the interstitial is
 * shown on Back if it has loaded by then.
 */
package com.altevik.sepdar_v;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.altevik.sepdar_v.adapters.Communicator;
import com.altevik.sepdar_v.adapters.GalleryViewPagerAdapter;
import com.altevik.sepdar_v.adapters.PicListAdapter;
import com.altevik.sepdar_v.database.DatabaseHelper;
import com.altevik.sepdar_v.utility.ApiCrypter;

import java.util.ArrayList;
import java.util.HashMap;

public class PictureListActivity extends AppCompatActivity implements Communicator {

    DatabaseHelper dbHelper;
    RecyclerView sviewList;
    ViewPager galleryList;
    Toolbar  toolbar;
    PicListAdapter listAdapter;
    GalleryViewPagerAdapter galleryAdapter;
    /**
     * Rebuilt by each display method; each map holds one row's values under its column names.
     */
    ArrayList<HashMap<String, String>> arrayList;

    FloatingActionButton myFab;
    ApiCrypter  apiCrypter;

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    /**
     * Descending Location_id puts the rows with the highest ids on the first pages.
     */
    private static final String SELECT_PHOTOS_NEWEST_FIRST =
            "SELECT image_location, title, description, type FROM photo_table ORDER BY Location_id DESC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = new DatabaseHelper(getApplicationContext());
        // This sets the content view, so it must run before the ad view lookup below and before
        // any Communicator callback that uses myFab.
        displayGalleryList();

        // A missing ad view or failed request is only logged and does not stop the activity.
        try {
            mAdView = (AdView) findViewById(R.id.photo_list_ad_view);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("Morven", "Ad Error", e);
        }

        // Loaded ahead of time so onBackPressed can show it without waiting.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // action_new_share is reported as handled; any other item falls through to the superclass.
        boolean def = false;
        switch (item.getItemId()) {

        case R.id.action_new_share:
            def = true;
            break;

        default:
            break;
        }

        // Default to super operation.
        return def ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    /**
     * Builds a vertical RecyclerView from the same query, without the type key.
     */
    private void displayCondensedList() {

        setContentView(R.layout.sview_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        sviewList = (RecyclerView) findViewById(R.id.sviewList);
        sviewList.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        sviewList.setLayoutManager(llm);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        arrayList = new ArrayList<>();
        Cursor cursor = db.rawQuery(SELECT_PHOTOS_NEWEST_FIRST, null);
        while (cursor.moveToNext()) {
            HashMap<String, String> lItem = new HashMap<>();
            lItem.put("title", cursor.getString(cursor.getColumnIndex("title")));
            lItem.put("image_location", cursor.getString(cursor.getColumnIndex("image_location")));
            lItem.put("description", cursor.getString(cursor.getColumnIndex("description")));
            arrayList.add(lItem);
        }
        cursor.close();
        listAdapter = new PicListAdapter(this, arrayList);
        sviewList.setAdapter(listAdapter);

    }

    private void displayGalleryList() {
        setContentView(R.layout.gallery_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        galleryList = (ViewPager) findViewById(R.id.gallery_view_pager);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        arrayList = new ArrayList<>();
        Cursor cursor = db.rawQuery(SELECT_PHOTOS_NEWEST_FIRST, null);
        // Each row becomes one page's map; type lets the adapter tell photo entries from video
        // entries.
        while (cursor.moveToNext()) {
            HashMap<String, String> lItem = new HashMap<>();
            lItem.put("title", cursor.getString(cursor.getColumnIndex("title")));
            lItem.put("image_location", cursor.getString(cursor.getColumnIndex("image_location")));
            lItem.put("description", cursor.getString(cursor.getColumnIndex("description")));
            lItem.put("type", cursor.getString(cursor.getColumnIndex("type")));
            arrayList.add(lItem);
        }
        cursor.close();
        galleryAdapter = new GalleryViewPagerAdapter(this, arrayList);
        galleryList.setAdapter(galleryAdapter);

        myFab = (FloatingActionButton) findViewById(R.id.open_camera);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PictureListActivity.this, CustomCameraActivity.class));
                // Finishing here means the list is rebuilt from the database when
                // PhotoEditorFragment starts it again after the next save.
                PictureListActivity.this.finish();
            }
        });

    }

    @Override
    public void changeTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * The toolbar and the floating button are always shown and hidden together, so a hidden
     * toolbar also hides the camera shortcut.
     */
    @Override
    public void showActionBar() {
        getSupportActionBar().show();
        myFab.show();
    }

    @Override
    public void hideActionBar() {
        getSupportActionBar().hide();
        myFab.hide();
    }

    @Override
    public boolean isActionBarShowing() {
        return getSupportActionBar().isShowing();
    }

    /**
     * The superclass is not called; the interstitial, if loaded, is shown, and the activity
     * finishes in either case.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        finish();
    }

}
