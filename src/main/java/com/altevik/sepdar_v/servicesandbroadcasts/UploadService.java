package com.altevik.sepdar_v.servicesandbroadcasts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.altevik.sepdar_v.R;
import com.altevik.sepdar_v.database.DatabaseHelper;
import com.altevik.sepdar_v.utility.ApiCrypter;
import com.altevik.sepdar_v.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Foreground service that uploads one photo_table row, chosen by Location_id, while showing
 * progress in notification 55.
 */
public class UploadService extends Service {
	private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
	private static final int NOTIFICATION_ID = 55;
	private Notification notification;
	
	private static final String SELECT_DETAILS_FOR_SENDING = "SELECT * FROM photo_table WHERE Location_id = ?" ;
	
	private final ApiCrypter apiCrypter = new ApiCrypter();
	
	private DatabaseHelper dbHelper;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		if (intent != null && "com.altevik.sepdar_v.action.startforegroundupload".equals(intent.getAction())) {
	        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	        mBuilder = new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.ic_launcher)
	            .setContentTitle(getResources().getString(R.string.app_name))
	            .setOngoing(true)
	            .setAutoCancel(true)
	            .setContentText("Uploading...")
	            .setProgress(0, 100, false);
	        
	        notification = mBuilder.build();
	        // Assigning flags replaces whatever build() set, leaving only FLAG_ONGOING_EVENT.
	        notification.flags = Notification.FLAG_ONGOING_EVENT;
	        mNotificationManager.notify(NOTIFICATION_ID, notification);
	        // Running in the foreground keeps the process alive while the upload is in flight.
	        startForeground(NOTIFICATION_ID, notification);
	        // The value is -1 when the extra is missing; then no row matches, nothing is
	        // posted and the service stops.
	        uploadPic(intent.getLongExtra("Location_id", -1l));
		}
		// After a kill the service restarts with a null intent, which the check above ignores.
		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Always returns false. The post is asynchronous, so the result is not known here.
	 */
	private boolean uploadPic(long id) {
		
		AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams paramss = new RequestParams();
		dbHelper = new DatabaseHelper(this);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		SharedPreferences prefs = getSharedPreferences("sepdar_v", Context.MODE_PRIVATE);
		
		Cursor cursor = db.rawQuery(SELECT_DETAILS_FOR_SENDING, new String [] {Long.toString(id)});
		if(cursor.moveToFirst()) {
			try {
				// The bar is indeterminate, so 2, 5 and 10 only animate it until onProgress
				// reports real byte counts.
				mBuilder.setProgress(2, 100, true);
		        notification = mBuilder.build();
		        notification.flags = Notification.FLAG_ONGOING_EVENT;
		        mNotificationManager.notify(NOTIFICATION_ID, notification);

				// Photos are sent as Base64 JPEG text under "image"; any other type goes as a
				// multipart file under "file".
				if(cursor.getString(cursor.getColumnIndex("type")).equals("photo")) {
					BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inJustDecodeBounds = false;
			        options.inDither = false;
			        // Full-resolution decode at 4 bytes per pixel. For example, a 4000x3000 image
			        // needs 48 MB in memory.
			        options.inSampleSize = 1;
			        options.inScaled = false;
			        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			        Bitmap photo = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex("image_location")), options);
			        String picString = imageToBase64(photo);
					paramss.add("image", picString);
				} else {
					paramss.put("file", new File(cursor.getString(cursor.getColumnIndex("image_location"))));
				}
				
				mBuilder.setProgress(5, 100, true);
		        notification = mBuilder.build();
		        notification.flags = Notification.FLAG_ONGOING_EVENT;
		        mNotificationManager.notify(NOTIFICATION_ID, notification);

				// Each field is encrypted, then hex-encoded, so it can travel as a plain text
				// parameter.
				String ImeiEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt(Utility.getImei(this)));
				String latEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt(cursor.getString(cursor.getColumnIndex("latitude"))));
				String lonEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt(cursor.getString(cursor.getColumnIndex("longitude"))));
				String dateEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt(cursor.getString(cursor.getColumnIndex("date"))));
				String numberEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt(prefs.getString("mobile_no", "")));
				String descEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt(cursor.getString(cursor.getColumnIndex("description"))));
				String titleEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt(cursor.getString(cursor.getColumnIndex("title"))));
				String typeEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt(cursor.getString(cursor.getColumnIndex("type"))));
				String publicEncrypted = ApiCrypter.bytesToHex(apiCrypter.encrypt("public"));
				
				paramss.add("imei", ImeiEncrypted);
				paramss.add("longitude", lonEncrypted);
				paramss.add("latitude", latEncrypted);
				paramss.add("access", publicEncrypted);
				paramss.add("mobile_no", numberEncrypted);
				paramss.add("decp", descEncrypted);
				paramss.add("title", titleEncrypted);
				paramss.add("time", dateEncrypted);
				
				// The type field is sent only for videos.
				if(cursor.getString(cursor.getColumnIndex("type")).equals("video")) {
					paramss.add("type", typeEncrypted);
				}
				
				Log.d("DevLog", paramss.toString());
				
				mBuilder.setProgress(10, 100, true);
		        notification = mBuilder.build();
		        mNotificationManager.notify(NOTIFICATION_ID, notification);
				
				// 36000 ms, which is 36 seconds.
				client.setTimeout(36000);
				// The post returns at once and its callbacks run later. The cursor is closed below
				// before any response, so all row data must already be copied into the params.
				client.post(this, Utility.getServerUrl(this, "https://photoshare.example/api/get_image/format/json"), paramss, new AsyncHttpResponseHandler() {

					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						super.onProgress(bytesWritten, totalSize);
						// Multiplying before dividing keeps the long arithmetic from truncating to
						// 0. For example, 250000 of 1000000 bytes gives 25.
						mBuilder.setProgress((int)(100*bytesWritten/totalSize), 100, false);
				        notification = mBuilder.build();
				        notification.flags = Notification.FLAG_ONGOING_EVENT;
				        mNotificationManager.notify(NOTIFICATION_ID, notification);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Log.e("DevLog", new String(responseBody));
						try {
							JSONObject o = new JSONObject(new String(responseBody));
							Log.e("DevLog", new String(apiCrypter.decrypt(o.getString("status"))));
							Log.e("DevLog", new String(apiCrypter.decrypt(o.getString("message"))));
						} catch (Exception e) {
							e.printStackTrace();
						} 
						
						// Progress 0 of 0 removes the bar, and FLAG_AUTO_CANCEL replaces the
						// ongoing flag so the user can dismiss the notification.
						mBuilder.setProgress(0, 0, false);
				        notification = mBuilder.build();
				        notification.flags = Notification.FLAG_AUTO_CANCEL;
				        mNotificationManager.notify(NOTIFICATION_ID, notification);
						// The service stops after each upload attempt, whether it succeeds or
						// fails.
						stopSelf();
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						Log.e("DevLog", "asdfghjk", error);
						
						mBuilder.setProgress(0, 0, false);
				        notification = mBuilder.build();
				        notification.flags = Notification.FLAG_AUTO_CANCEL;
				        mNotificationManager.notify(NOTIFICATION_ID, notification);
						stopSelf();
					}
				});
			} catch (Exception | OutOfMemoryError e) {
				Log.e("DevLog", "qwertyuiop: ", e);
				
				// The notification becomes dismissable with the progress left as last set.
				notification = mBuilder.build();
		        notification.flags = Notification.FLAG_AUTO_CANCEL;
		        mNotificationManager.notify(NOTIFICATION_ID, notification);
				stopSelf();
			}
		} else {
			// No such row: nothing is sent, the notification ends dismissable and the service stops.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
			stopSelf();
		}
		cursor.close();
		dbHelper.close();
		return false;
	}

	// Encodes the bitmap as a Base64 JPEG string
		public String imageToBase64(Bitmap image) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
		}
}
