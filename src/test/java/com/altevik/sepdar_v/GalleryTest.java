package com.altevik.sepdar_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevik.sepdar_v.adapters.PicListAdapter;
import com.altevik.sepdar_v.adapters.UserRecyclerAdapter;
import com.altevik.sepdar_v.database.DatabaseHelper;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    private File photo;
    private PictureListActivity list;

    @Before
    public void saveRowsAndOpenList() throws Exception {
        photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowMediaMetadataRetriever.addFrame("/clips/first.mp4", 5000000,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        insert("/clips/first.mp4", "video", "First", "clip");
        insert(photo.getAbsolutePath(), "photo", "Second", "harbour");
        list = Robolectric.buildActivity(PictureListActivity.class).setup().get();
    }

    private static void insert(String location, String type, String title, String description) {
        ContentValues row = new ContentValues();
        row.put("image_location", location);
        row.put("type", type);
        row.put("title", title);
        row.put("description", description);
        new DatabaseHelper(Host.app()).getWritableDatabase().insert("photo_table", null, row);
    }

    private View page(int position) {
        ViewPager pager = list.findViewById(R.id.gallery_view_pager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (pager.getAdapter().isViewFromObject(page, page) && page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesNewestFirstAndPhotoTapTogglesBars() {
        View newest = page(0);
        assertEquals("Second", text(newest, R.id.gallery_image_title));
        assertEquals("harbour", text(newest, R.id.gallery_image_description));
        assertEquals(40, ((BitmapDrawable) ((ImageView) newest.findViewById(R.id.gallery_image))
                .getDrawable()).getBitmap().getWidth());
        assertTrue(list.findViewById(R.id.photo_list_ad_view) instanceof AdView);

        newest.findViewById(R.id.gallery_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(list.getSupportActionBar().isShowing());
        assertEquals(View.GONE, newest.findViewById(R.id.gallery_image_title).getVisibility());
        assertNotEquals(View.VISIBLE, list.findViewById(R.id.open_camera).getVisibility());
        newest.findViewById(R.id.gallery_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(list.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.gallery_image_description).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.open_camera).getVisibility());

        assertTrue(shadowOf(list).clickMenuItem(R.id.action_new_share));
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void videoPageOpensPlayerAndCameraButtonOpensCamera() {
        View video = page(1);
        assertEquals("First", text(video, R.id.gallery_image_title));
        video.findViewById(R.id.gallery_image).performClick();
        assertEquals("/clips/first.mp4", shadowOf(list).getNextStartedActivity().getStringExtra("file_path"));

        list.findViewById(R.id.open_camera).performClick();
        assertEquals(CustomCameraActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    private static HashMap<String, String> item(String key, String value, String key2, String value2) {
        HashMap<String, String> item = new HashMap<>();
        item.put(key, value);
        item.put(key2, value2);
        return item;
    }

    private static <H extends RecyclerView.ViewHolder> View bind(RecyclerView.Adapter<H> adapter,
            int position, FrameLayout parent) {
        H holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void condensedRowBindsImageTitleAndDescription() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        HashMap<String, String> row = item("title", "Second", "description", "harbour");
        row.put("image_location", photo.getAbsolutePath());
        rows.add(row);
        View bound = bind(new PicListAdapter(list, rows), 0, new FrameLayout(list));
        assertEquals("Second", text(bound, R.id.pic_list_item_title));
        assertEquals("harbour", text(bound, R.id.pic_list_item_discription));
        assertEquals(30, ((BitmapDrawable) ((ImageView) bound.findViewById(R.id.pic_list_item_image))
                .getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void userRowsTakeTheLayoutOfTheirType() {
        ArrayList<HashMap<String, String>> users = new ArrayList<>();
        for (String type : new String[]{"public", "unsent", "private_user", "private_add_more"}) {
            users.add(item("type", type, "name", "Ann " + type));
        }
        UserRecyclerAdapter adapter = new UserRecyclerAdapter(list, users);
        FrameLayout parent = new FrameLayout(list);
        assertEquals("Ann public", text(bind(adapter, 0, parent), R.id.user_item_with_border_text));
        assertEquals("Ann unsent", text(bind(adapter, 1, parent), R.id.user_item_with_border_text));
        View plain = bind(adapter, 2, parent);
        assertEquals("Ann private_user", text(plain, R.id.user_item_no_border_text));
        assertNull(plain.findViewById(R.id.user_item_with_border_text));
        View more = bind(adapter, 3, parent);
        assertNotNull(more.findViewById(R.id.btn_new_user));
        assertTrue(more.findViewById(R.id.btn_new_user).hasOnClickListeners());
    }
}
