/*
 * Shows a list of user maps in a RecyclerView and picks a layout for each row from its "type"
 * value. getItemViewType maps "public", "private_add_more", "private_user" and "unsent" to view
 * types 0 to 3. onCreateViewHolder inflates the matching layout and tags its root with the type
 * string, and ViewHolder reads that tag to find the add button. onBindViewHolder then either wires
 * the button or sets the name in the bordered or borderless text view and makes the row clickable.
 */
package com.altevik.sepdar_v.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altevik.sepdar_v.R;

import java.util.HashMap;
import java.util.List;

public class UserRecyclerAdapter extends RecyclerView.Adapter<UserRecyclerAdapter.ViewHolder> {
    //---- Fields ----
    List<HashMap<String, String>> list;
    Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View v;
        public Button button;

        public ViewHolder(View v) {
            super(v);
            this.v = v;
            // Relies on the tag that onCreateViewHolder sets before building the holder. A view
            // with no tag throws a NullPointerException here, and button stays null for every type
            // except "private_add_more".
            if(v.getTag().equals("private_add_more")) {
                button = (Button) v.findViewById(R.id.btn_new_user);
            }
        }
    }

    public UserRecyclerAdapter(Context context, List<HashMap<String, String>> list) {
        this.list = list;
        // The list is kept by reference, and getItemCount reads its current size.
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        View v = viewHolder.v;
        // This type must match the view type the holder was created for. For example, binding
        // "private_add_more" to a holder of another type would use a null button.
        String s = list.get(position).get("type");

        if(s.equals("private_add_more")) {
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Robin", "Button Clicked!");
                }
            });
        } else {
            // "public" and "unsent" share the bordered layout, so both write to the same text
            // view.
            if(s.equals("public") || s.equals("unsent")) {
                ((TextView) v.findViewById(R.id.user_item_with_border_text)).setText(list.get(position).get("name"));
            } else if(s.equals("private_user")) {
                ((TextView) v.findViewById(R.id.user_item_no_border_text)).setText(list.get(position).get("name"));
            }
            v.setClickable(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Select a company");

                }
            });
        }
    }

    @Override
    //---- Inflate a layout from xml ----
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(context);

        int layoutId = 0;

        // View types 0 and 3 inflate the same bordered layout, so only the tag set below tells
        // them apart.
        switch(viewType){
            case 0:
                layoutId = R.layout.user_list_item_with_border;
                break;
            case 1:
                layoutId = R.layout.user_list_item_with_button;
                break;
            case 2:
                layoutId = R.layout.user_list_item_without_border;
                break;
            case 3:
                layoutId = R.layout.user_list_item_with_border;
                break;
        }

        v = inflater.inflate(layoutId, viewGroup, false);

        // The tag repeats the row's type string so that ViewHolder can tell whether this layout
        // has the add button.
        switch(viewType){
            case 0:
                v.setTag("public");
                break;
            case 1:
                v.setTag("private_add_more");
                break;
            case 2:
                v.setTag("private_user");
                break;
            case 3:
                v.setTag("unsent");
                break;
        }

        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // A map with no "type" throws a NullPointerException at the equals calls below.
        String s = list.get(position).get("type");

        if(s.equals("public")) {
            return 0;
        } else if(s.equals("private_add_more")){
            return 1;
        } else if(s.equals("private_user")){
            return 2;
        } else if(s.equals("unsent")) {
            return 3;
        }

        // Any type string other than the four handled above gives -1.
        return -1;
    }
}
