/*
 * Hosts a camera screen in one frame and swaps between a capture fragment and an editor fragment.
 * A still picture arrives through onPictureTaken. It is decoded, rotated to match the display and
 * stamped with date, time and coordinates on a background task, and then the editor is shown. A
 * finished video arrives through recorderVideoComplete, which pulls a frame near five seconds in
 * and opens the editor with the file path. currentFragmentClassName records which fragment is
 * shown, so Back either returns from the editor to the camera or leaves for the picture list. Each
 * connectivity check recreates the GPS tracker and onPause releases it, while lat, lon and cal
 * carry values between the callbacks and the editor arguments.
 */
package com.altevik.sepdar_v;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.altevik.sepdar_v.adapters.VideoSavingCommunicator;
import com.altevik.sepdar_v.utility.GPSTracker;

import java.io.File;
import java.util.Calendar;

public class CustomCameraActivity extends AppCompatActivity
		implements Camera.PictureCallback, VideoSavingCommunicator {

	/**
	 * Fully qualified class name of the fragment in camera_frame; onBackPressed compares it to
	 * decide between going back to the camera and leaving the screen.
	 */
	private String currentFragmentClassName;
	/**
	 * Location source, replaced on every checkForGPSAndInternet call and set to null in onPause,
	 * so it can be null while paused.
	 */
	private GPSTracker gps;
	/**
	 * Coordinates used for stamping and for the editor; they start at 0.0 and keep their previous
	 * values whenever the tracker cannot get a location.
	 */
	private double lon, lat;
	/**
	 * Time of the last capture, set by createStampedBitmap or recorderVideoComplete and read when
	 * the editor fragment is created.
	 */
	private Calendar cal;
	/**
	 * Formatted from cal by createStampedBitmap; only the stamped image uses these strings.
	 */
	private String date;
	private String time;
	/**
	 * Path of the last recorded video; Back from the editor deletes the file it names.
	 */
	private String videoFilePath;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the one that was shown, and its name is read from it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.camera_frame, CameraSurfaceFragment.newInstance())
					.commit();
			currentFragmentClassName = CameraSurfaceFragment.class.getName();
		} else {
			currentFragmentClassName = getSupportFragmentManager()
					.findFragmentById(R.id.camera_frame).getClass().getName();
		}
        // setSystemUiVisibility replaces the previous flags, so on KitKat and later the combined
        // flags of the second call are the ones that take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onPictureTaken(final byte[] data, final Camera camera) {
		// Passing false means Cancel in the dialog opens the picture list without finishing this
		// activity; if the check fails the captured bytes are dropped. The check also creates the
		// fresh tracker read just below.
		if (checkForGPSAndInternet(false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			// When the fresh tracker has no location, the previous lat and lon are stamped
			// instead.
			if (gps.canGetLocation()) {
				lat = gps.getLatitude();
				lon = gps.getLongitude();
			}
			// Decoding, rotating and drawing run off the main thread; only the fragment swap
			// happens in onPostExecute.
			new AsyncTask<Void, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... params) {
					// lat and lon are read from the fields when the task runs, not copied when it
					// is created.
					return createStampedBitmap(data, lat, lon);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// cal was set by createStampedBitmap, so the editor gets the same time that was
					// stamped on the image. The screen may have been left meanwhile.
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.camera_frame,
									PhotoEditorFragment.newInstance(result,
                                            cal.getTime().getTime(), lat, lon)).commitAllowingStateLoss();
					currentFragmentClassName = PhotoEditorFragment.class.getName();
				}
			}.execute();
		}
	}

	@Override
	public void onBackPressed() {
		// In the editor, Back discards any recorded video and shows a new camera fragment.
		// Otherwise it opens the picture list and then runs the default Back handling.
		if (currentFragmentClassName.equals(PhotoEditorFragment.class.getName())) {
            if(videoFilePath != null) {
                new File(videoFilePath).delete();
            }
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.camera_frame, CameraSurfaceFragment.newInstance())
					.commit();
			currentFragmentClassName = CameraSurfaceFragment.class.getName();
		} else {
			startActivity(new Intent(CustomCameraActivity.this, PictureListActivity.class));
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// true makes Cancel in the dialog also finish this activity, so the screen is not left
		// open without location or network.
		checkForGPSAndInternet(true);
	}

	/**
	 * Returns true only if the tracker can get a location and an active network is connected.
	 * Otherwise it shows a dialog and returns false. It stops the tracker before it and always
	 * creates a new GPSTracker, which onPause stops.
	 */
	private boolean checkForGPSAndInternet(final boolean agressive) {
		boolean result = false;
		if (gps != null) {
			// Stops the previous tracker before creating a new one, so repeated checks do not
			// leave several trackers running.
			gps.stopUsingGPS();
		}
		gps = new GPSTracker(CustomCameraActivity.this);
		ConnectivityManager cn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nf = cn.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so both the null test and
		// isConnected are needed.
		if (gps.canGetLocation() && nf != null && nf.isConnected()) {
			result = true;
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					CustomCameraActivity.this);
			alertDialog.setMessage(R.string.check_intetnet_and_gps);
			// Settings opens the location source screen; on return onResume runs and checks again.
			alertDialog.setPositiveButton(R.string.action_settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
			alertDialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(CustomCameraActivity.this,
                                    PictureListActivity.class));
                            if (agressive) {
                                finish();
                            }
                            dialog.cancel();
                        }
                    });
			// The dialog can't be dismissed without choosing Settings or Cancel.
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Releases the tracker while paused; the null also tells recorderVideoComplete that no
		// location is available.
		if (gps != null) {
			gps.stopSelf();
			gps.stopUsingGPS();
			gps = null;
		}
		super.onPause();
	}

    /**
     * Decodes the encoded image bytes at full size and rotates them to the display orientation. It
     * then writes four outlined text lines near the bottom right corner. It also sets cal, date
     * and time as a side effect, and onPostExecute reads cal afterwards.
     */
    private Bitmap createStampedBitmap(byte[] src, double lat, double lon) {
		cal = Calendar.getInstance();
		date = (String) android.text.format.DateFormat.format(
				"MMMM d, yyyy", cal.getTime());
        time = (String) android.text.format.DateFormat.format(
                "hh:mm:ss a", cal.getTime());

		String latitudeGps = "Lat : " + lat;
		String longitudeGps = "Lon : " + lon;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Full resolution, no density scaling or dithering, and 32-bit pixels, so the stamped text
		// is drawn at the image's own pixel size.
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inSampleSize = 1;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		Bitmap bmpTemp = BitmapFactory.decodeByteArray(src,
                0, src.length,options);
		
		Display display = getWindowManager().getDefaultDisplay();
		float rotation=0;
		// Maps display rotation to image rotation: ROTATION_0 gives 90, ROTATION_90 gives 0,
		// ROTATION_180 gives 270 and ROTATION_270 gives 180 degrees. Any other value leaves it at
		// 0.
		switch (display.getRotation()) {
			case Surface.ROTATION_0:
				rotation=90f;
				break;
			case Surface.ROTATION_90:
                rotation = 0f;
                break;
            case Surface.ROTATION_180:
                rotation = 270f;
                break;
            case Surface.ROTATION_270:
                rotation = 180f;
                break;
        }
        Bitmap bmpCopy;
        // copy(..., true) gives a mutable bitmap for the Canvas; when a rotation is needed, the
        // result of rotate replaces that copy.
        if (rotation != 0f) {
            bmpCopy = bmpTemp.copy(bmpTemp.getConfig(),
                    true);
            bmpCopy = rotate(bmpCopy, rotation);
        } else {
            bmpCopy = bmpTemp.copy(bmpTemp.getConfig(),
                    true);
        }

        // Text is placed at fixed pixel offsets from the bottom right: x = w - 250, with baselines
        // 160, 130, 100 and 70 px above the bottom. For a 1080 x 1920 image the date starts at
        // (830, 1760).
        int w = bmpCopy.getWidth();
        int h = bmpCopy.getHeight();

        Canvas canvas = new Canvas(bmpCopy);
        Paint photoPaint = new Paint();
        photoPaint.setDither(true);
        photoPaint.setFilterBitmap(true);

        Typeface font = Typeface.create("Arial",
                Typeface.BOLD);

        photoPaint.setAntiAlias(true);
        // Size is in bitmap pixels, so the text looks smaller on higher resolution photos.
        photoPaint.setTextSize(27);
        photoPaint.setTypeface(font);
        photoPaint.setStrokeWidth(3);
        photoPaint.setStyle(Style.STROKE);

        // each text line is drawn as a black outline followed by a white fill
        photoPaint.setColor(Color.BLACK);
        canvas.drawText(date, w - 250, h - 160,
                photoPaint);
        photoPaint.setStyle(Style.FILL);
        photoPaint.setColor(Color.WHITE);
        canvas.drawText(date, w - 250, h - 160, photoPaint);

        photoPaint.setStyle(Style.STROKE);
        photoPaint.setColor(Color.BLACK);
        canvas.drawText(time, w - 250, h - 130, photoPaint);
        photoPaint.setStyle(Style.FILL);
        photoPaint.setColor(Color.WHITE);
        canvas.drawText(time, w - 250, h - 130, photoPaint);

        photoPaint.setStyle(Style.STROKE);
        photoPaint.setColor(Color.BLACK);
        canvas.drawText(latitudeGps, w - 250, h - 100,
                photoPaint);
        photoPaint.setStyle(Style.FILL);
        photoPaint.setColor(Color.WHITE);
        canvas.drawText(latitudeGps, w - 250, h - 100,
                photoPaint);

        photoPaint.setStyle(Style.STROKE);
        photoPaint.setColor(Color.BLACK);
        canvas.drawText(longitudeGps, w - 250, h - 70,
                photoPaint);
        photoPaint.setStyle(Style.FILL);
        photoPaint.setColor(Color.WHITE);
        canvas.drawText(longitudeGps, w - 250, h - 70,
                photoPaint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bmpCopy;
    }

    /**
     * Rotates the whole bitmap about its origin; createBitmap sizes the result to the rotated
     * bounds, so at 90 or 270 degrees a w x h source becomes h x w.
     */
    public static Bitmap rotate(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

	@Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void recorderVideoComplete(final String filePath) {
        // Stored first so Back from the editor can delete this file.
        setVideoFilePath(filePath);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap frameAtTime = null;
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(filePath);
						// 5000000 microseconds is 5 s. OPTION_CLOSEST_SYNC returns the nearest
						// sync frame, so the frame may not be exactly at 5 s.
						frameAtTime = retriever.getFrameAtTime(5000000,
								MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					} finally {
						retriever.release();
					}
				} catch (Exception ex) {
					// Any failure leaves frameAtTime null, which sends the user back to a new
					// camera fragment.
					Log.e("Jonah", "", ex);
				}
				return frameAtTime;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
                // bitmap is frame at the 5th second
                if (result != null) {
					// After onPause there is no tracker; lat and lon keep their last values.
					if (gps != null && gps.canGetLocation()) {
						lat = gps.getLatitude();
						lon = gps.getLongitude();
					}
					// the video is dated when its recording is handed over
					cal = Calendar.getInstance();
					getSupportFragmentManager()
							.beginTransaction()
							.replace(
									R.id.camera_frame,
									PhotoEditorFragment.newInstance(filePath,
                                            result, cal.getTime().getTime(), lat, lon))
							.commitAllowingStateLoss();
                    currentFragmentClassName = PhotoEditorFragment.class.getName();
                } else {
					// Without a frame the camera is shown again; videoFilePath still holds the
					// recorded path.
					getSupportFragmentManager()
                            .beginTransaction()
							.replace(R.id.camera_frame, CameraSurfaceFragment.newInstance())
							.commitAllowingStateLoss();
                    currentFragmentClassName = CameraSurfaceFragment.class.getName();
                }
			}
		}.execute();
	}

    @Override
    public void setVideoFilePath(String filePath) {
        videoFilePath = filePath;
    }
}
