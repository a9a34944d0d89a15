/*
 * Collects a title and description for a captured photo or a recorded video, then records it as a
 * row in photo_table. The static factories fill in the bitmap, capture date, coordinates and media
 * type. They also retain the instance, so these fields, which are never written to a Bundle,
 * survive activity recreation. onCreateView binds the views and routes both buttons through one
 * click listener to saveImage. For photos, saveImage first writes the bitmap as a JPEG, then
 * inserts the row, optionally starts UploadService with the new row id, and opens
 * PictureListActivity. For videos, tapping the preview opens VideoActivity on the recorded file.
 */
package com.altevik.sepdar_v;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.altevik.sepdar_v.database.DatabaseHelper;
import com.altevik.sepdar_v.servicesandbroadcasts.UploadService;
import com.altevik.sepdar_v.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;

// This fragment allows a user to add a description and title to their image. 
// Then he may upload it right then, or upload it later.
public class PhotoEditorFragment extends Fragment {
    private Button uploadPic;
    private Button goToList;
    private EditText etDescription;
    private EditText etTitle;

    /**
     * Shown as the preview; for photos it is also the image compressed to disk on save, while for
     * videos it is only the thumbnail.
     */
    private Bitmap bitmap;
    /**
     * The capture timestamp, stored in both the date and the time columns.
     */
    private long date;
    private double latitude;
    private double longitude;
    private ImageView imageView;
    private DatabaseHelper dbHelper;
    /**
     * For videos the factory points this at the recording; for photos it stays null until the
     * first save creates a file, and later saves reuse and overwrite that same file.
     */
    private File file;
    private String videoFilePath;
    // The factories that give no type, and the framework's recreation, make a photo editor.
    private String type = "photo";

    public PhotoEditorFragment() {
    }

    /**
     * Leaves bitmap null, so the preview stays empty until setBitmap is called; saving a photo
     * without a bitmap throws inside saveImage's try block and ends in the save-failed toast.
     */
    public static PhotoEditorFragment newInstance() {
        PhotoEditorFragment frag = new PhotoEditorFragment();
        frag.setRetainInstance(true);
        return frag;
    }

    public static PhotoEditorFragment newInstance(Bitmap bitmap) {
        PhotoEditorFragment frag = new PhotoEditorFragment();
        frag.setRetainInstance(true);
        frag.bitmap = bitmap;
        return frag;
    }

    public static PhotoEditorFragment newInstance(Bitmap bitmap, long date, double lat, double lon) {
        PhotoEditorFragment frag = new PhotoEditorFragment();
        frag.setRetainInstance(true);
        frag.bitmap = bitmap;
        frag.date = date;
        frag.latitude = lat;
        frag.longitude = lon;
        frag.type = "photo";
        return frag;
    }

    /**
     * Because type is "video", saveImage writes no file and stores this path as image_location;
     * the thumbnail is only displayed.
     */
    public static PhotoEditorFragment newInstance(String filePath, Bitmap thumbnail, long date, double lat, double lon) {
        PhotoEditorFragment frag = new PhotoEditorFragment();
        frag.setRetainInstance(true);
        frag.bitmap = thumbnail;
        frag.date = date;
        frag.latitude = lat;
        frag.longitude = lon;
        frag.type = "video";
        frag.videoFilePath = filePath;
        frag.file = new File(filePath);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_main, container, false);
        uploadPic = (Button) view.findViewById(R.id.b_upload_pic);
        goToList = (Button) view.findViewById(R.id.b_go_to_list);

        etDescription = (EditText) view.findViewById(R.id.et_description);
        etTitle = (EditText) view.findViewById(R.id.et_title);

        imageView = (ImageView) view.findViewById(R.id.iv_cameraimage);
        // Skipped for the factory that supplies no bitmap.
        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        dbHelper = new DatabaseHelper(getActivity());


        etTitle.setHintTextColor(0xaaffffff);
        etDescription.setHintTextColor(0xaaffffff);

        // Each watcher reapplies the hint color whenever its field is cleared.
        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() <= 0) {
                    etTitle.setHintTextColor(0xaaffffff);
                }
            }
        });


        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() <= 0) {
                    etDescription.setHintTextColor(0xaaffffff);
                }
            }
        });

        uploadPic.setOnClickListener(clickListener);
        goToList.setOnClickListener(clickListener);

        // Only video entries get tap-to-play, passing the recording path under the "file_path"
        // extra that VideoActivity reads.
        if (type.equals("video")) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("file_path", videoFilePath);
                    startActivity(intent);
                }
            });
        }

        // Lets the screen follow the sensor; the retained instance keeps the bitmap and metadata
        // across the resulting rotations.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        return view;
    }

    /**
     * Both buttons save the entry; the upload button also asks for an immediate upload, and the
     * list button leaves the row for a later upload.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.b_upload_pic:
                    saveImage(true);
                    break;
                case R.id.b_go_to_list:
                    saveImage(false);
                    break;
            }
        }
    };

    /**
     * Validates the text, writes the JPEG for photos, and inserts the row. Only after a successful
     * insert does it hand off to the upload service and the list screen.
     */
    private void saveImage(boolean sendNow) {
        String description = etDescription.getText().toString().trim();
        String title = etTitle.getText().toString().trim();
        // Nothing is saved when both fields are blank after trimming. If only one is blank, it
        // becomes "-": a blank title with description "Bridge" stores title "-" and description
        // "Bridge". The else-if is enough because both cannot be blank at this point.
        if (description.trim().length() == 0 && title.trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.missing_title_and_desc, Toast.LENGTH_LONG).show();
        } else {
            if (title.trim().length() == 0) {
                title = "-";
            } else if (description.trim().length() == 0) {
                description = "-";
            }


            // -1 matches what SQLiteDatabase.insert returns on failure, and it also remains -1 if
            // an exception is thrown before the insert.
            long id = -1;
            try {

                if(type.equals("photo")) {
                    if (file == null) {
                        file = Utility.getNewFile("photo");
                    }

                    // Quality 100 keeps the full JPEG quality; the finally block closes the stream
                    // even when compress or flush throws.
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                }

                // Add the data to the database

                ContentValues values = new ContentValues();
                values.put("latitude", latitude);
                values.put("longitude", longitude);
                values.put("image_location", file.getAbsolutePath());
                values.put("date", date);
                // The same timestamp fills both columns.
                values.put("time", date);
                values.put("description", description);
                values.put("title", title);
                // 0 marks the row as not yet uploaded.
                values.put("is_synced", 0);
                values.put("type", type);

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                id = db.insert("photo_table", null, values);


            } catch (Exception e) {
                Log.e("Morven", "", e);
            }
            // A failed save stays in the editor, so the entry is not lost.
            if (id == -1) {
                Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_LONG).show();
                return;
            }

            Log.d("Morven", "saved!!");

            Activity activity = getActivity();

            // The new row id goes to the service under "Location_id".
            if (sendNow) {
                Intent uploadServideIntent = new Intent(getActivity(), UploadService.class);
                uploadServideIntent.setAction("com.altevik.sepdar_v.action.startforegroundupload");
                uploadServideIntent.putExtra("Location_id", id);
                activity.startService(uploadServideIntent);
            }
            // Runs whether or not an upload was started; finishing the host means Back does not
            // return to an editor for an entry that is already saved.
            activity.startActivity(new Intent(activity, PictureListActivity.class));
            activity.finish();

        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Before onCreateView runs, imageView is null and the exception is swallowed, so only the
     * field changes; onCreateView shows the bitmap later.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        try {
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {

        }

    }


}
