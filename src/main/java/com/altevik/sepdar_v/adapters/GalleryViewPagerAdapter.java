/*
 * Builds one pager page for each map in the list. A page shows either a photo decoded from its
 * file path or, for any other type, a video frame, along with a title and a description. The
 * context must also implement Communicator. Each new page reads the action bar state to decide
 * whether its text starts shown, and it clears the host title. Tapping a photo toggles the action
 * bar and the text together, while tapping a video starts VideoActivity with the file path.
 * isViewFromObject and destroyItem treat each page root as a RelativeLayout.
 */
package com.altevik.sepdar_v.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altevik.sepdar_v.R;
import com.altevik.sepdar_v.TouchImage;
import com.altevik.sepdar_v.VideoActivity;

import java.util.HashMap;
import java.util.List;

public class GalleryViewPagerAdapter extends PagerAdapter {
    //------ Fields ------
    Context mContext;
    LayoutInflater mLayoutInflater;
    List<HashMap<String,String>> list;

    public GalleryViewPagerAdapter(Context context, List<HashMap<String,String>> list) {
        //---- Initialize ----
        mContext = context;
        // The list is kept by reference, and getCount reads its current size.
        this.list = list;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //---- Initialize ----
        View view = mLayoutInflater.inflate(R.layout.gallery_view_item, container, false);
        TouchImage image = (TouchImage) view.findViewById(R.id.gallery_image);
        final TextView title = (TextView) view.findViewById(R.id.gallery_image_title);
        final TextView description = (TextView) view.findViewById(R.id.gallery_image_description);

        // Reads the keys "type", "image_location", "title" and "description". A map with no "type"
        // throws a NullPointerException at the equals call below.
        final HashMap<String,String> map = list.get(position);

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize=1;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;// With sample size 1, ARGB_8888 keeps the image in good quality.

        // Any type other than "photo" is handled as a video.
        if(map.get("type").equals("photo")) {
            bitmap = BitmapFactory.decodeFile(map.get("image_location"), options);
        } else {
            bitmap = null;

            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
                try {
                    retriever.setDataSource(map.get("image_location")) ;
                    // The frame time is in microseconds, so 5000000 is 5 seconds into the video.
                    // OPTION_CLOSEST_SYNC takes the nearest sync frame, which may lie before or
                    // after that time.
                    bitmap = retriever.getFrameAtTime(5000000,MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ;
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource or
                    // getFrameAtTime throws. The catch only logs that error, so bitmap stays null
                    // and the page shows no image.
                    retriever.release();
                }
            } catch(Exception ex) {
                Log.e("Robin", "", ex);
            }
        }

        image.setImageBitmap(bitmap);
        title.setText(map.get("title"));
        description.setText(map.get("description"));

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(map.get("type").equals("photo")) {
                    // Throws a ClassCastException if the context does not implement Communicator.
                    Communicator comm = (Communicator)mContext;

                    // The text follows the action bar: when the bar is showing, both are hidden,
                    // and otherwise both are shown.
                    if (comm.isActionBarShowing()) {
                        title.setVisibility(View.GONE);
                        description.setVisibility(View.GONE);
                        comm.hideActionBar();
                    } else {
                        title.setVisibility(View.VISIBLE);
                        description.setVisibility(View.VISIBLE);
                        comm.showActionBar();
                    }
                } else {
                    Intent i = new Intent(mContext, VideoActivity.class);
                    i.putExtra("file_path", map.get("image_location"));
                    mContext.startActivity(i);
                }

            }
        });

        //---- make sure correct status is kept ----
        Communicator comm = (Communicator) mContext;
        // A page built later, for example when the user swipes to a new position, takes the
        // current bar state, so its text matches the pages already shown.
        if(comm.isActionBarShowing()) {
            title.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
        }

        // Every page that is instantiated resets the host title to an empty string.
        comm.changeTitle("");

        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast requires the root of gallery_view_item to be a RelativeLayout; any other root
        // type throws a ClassCastException.
        return view == ((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the root view that instantiateItem added and returned for this position.
        container.removeView((RelativeLayout) object);
    }
}
