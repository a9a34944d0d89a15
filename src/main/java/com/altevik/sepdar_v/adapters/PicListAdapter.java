/*
 * Shows a list of maps as RecyclerView rows. Each row has an image decoded from the map's
 * "image_location" path, plus its "title" and "description" text. ViewHolder looks up the three
 * views once for each inflated row, and onBindViewHolder fills them for each position.
 */
package com.altevik.sepdar_v.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevik.sepdar_v.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PicListAdapter extends RecyclerView.Adapter<PicListAdapter.ViewHolder>  {

    Context context;

    ArrayList<HashMap<String, String>> arrayList;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.slist_item,parent, false);
        return new ViewHolder(v);
    }

    public PicListAdapter(Context context, ArrayList<HashMap<String, String>> arrayList){
        this.context = context;
        // The list is kept by reference, and getItemCount reads its current size.
        this.arrayList = arrayList;
    }

    @Override
    public void onBindViewHolder(PicListAdapter.ViewHolder holder, int position) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize=1;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;//When options sample size = 1, here we are setting the ARGB_8888 to get the image in good quality.

            // Decodes at full resolution because inSampleSize is 1, and ARGB_8888 uses 4 bytes per
            // pixel. For example, a 4000x3000 image takes 48,000,000 bytes.
            Bitmap bmp = BitmapFactory.decodeFile(arrayList.get(position).get("image_location"), options);

            Drawable drawable = new BitmapDrawable(context.getResources(), bmp);

            holder.image.setImageDrawable(drawable);

        } catch(Exception e) {

        }

        // The text is set even when the image step threw an exception, because the empty catch
        // lets binding continue.
        holder.title.setText(arrayList.get(position).get("title"));
        holder.discription.setText(arrayList.get(position).get("description"));
    }

    @Override
    public long getItemId(int position) {
        // Each item's id is its position, so an id follows the list order rather than the item.
        return position;
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Caches the row's title, description and image views so binding does not have to look them up
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        TextView discription;
        ImageView image;

        public ViewHolder(final View vi)
        {
            super(vi);
            title = (TextView) vi.findViewById(R.id.pic_list_item_title);
            discription = (TextView) vi.findViewById(R.id.pic_list_item_discription);
            image = (ImageView) vi.findViewById(R.id.pic_list_item_image);
        }
    }
}
