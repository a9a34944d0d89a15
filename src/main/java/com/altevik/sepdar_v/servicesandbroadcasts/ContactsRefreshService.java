package com.altevik.sepdar_v.servicesandbroadcasts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altevik.sepdar_v.database.DatabaseHelper;
import com.altevik.sepdar_v.utility.ApiCrypter;
import com.altevik.sepdar_v.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a worker thread, which is why the blocking SyncHttpClient
 * can be used below.
 */
public class ContactsRefreshService extends IntentService {
	private final ApiCrypter apiCrypter = new ApiCrypter();

	public ContactsRefreshService() {
		super("ContactsRefreshService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("DevLog", "hereeeeeeeeeeeeeeeeeeeeeeeee");
		ContentResolver cr = getContentResolver();
		// Only contacts flagged as having a phone number are read, and only their IDs; the numbers
		// come from a second query per contact.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, 
                new String[]{ContactsContract.Contacts._ID}, "has_phone_number = 1", null, null);
        
        // Collects every number of every such contact as stored, without normalising or removing
        // duplicates.
        List<String> list = new ArrayList<String>();
        
		while (cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            
            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{id}, null);
            
            while(pCur.moveToNext()) {
            	list.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            	Log.d("DevLog", pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }
            pCur.close();
		}
		cur.close();
		
		RequestParams params = new RequestParams();
		
		try {
			SharedPreferences prefs = getSharedPreferences("sepdar_v", Context.MODE_PRIVATE);
			params.put("imei", ApiCrypter.bytesToHex(apiCrypter.encrypt(Utility.getImei(this))));
			// This fallback is sent when no mobile number has been saved yet.
			params.put("mobile_no", ApiCrypter.bytesToHex(apiCrypter.encrypt(prefs.getString("mobile_no", "+910000000000"))));
			params.put("contact", list);
			
			Log.d("DevLog", "params[" + params.toString().length() + "]: " + params.toString());
			
			// SyncHttpClient blocks until the handler has run, so the response is stored before
			// onHandleIntent returns and the service stops.
			AsyncHttpClient client = new SyncHttpClient();
			// 60000 ms, which is 60 seconds.
			client.setTimeout(60000);
			client.post(this, Utility.getServerUrl(this, "https://photoshare.example/api/search_in_contact/format/json"), params, new JsonHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						String status = new String(apiCrypter.decrypt(response.getString("status")));
						
						// Users are stored only when the decrypted status is "0".
						if(status.equals("0")) {
							JSONArray userArray = response.getJSONArray("register_user");
							
							DatabaseHelper dbHelper = new DatabaseHelper(ContactsRefreshService.this);
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							
							for(int i=0; i<userArray.length(); i++) {
								ContentValues val = new ContentValues();
								JSONObject user = userArray.getJSONObject(i);
								val.put("users_mobile_no", user.getString("mobile_no"));
								val.put("users_name", user.getString("name"));
								val.put("users_id", user.getString("id"));
								
								// A row that clashes with an existing one on a table constraint
								// replaces it, so repeated refreshes update users rather than
								// fail.
								db.insertWithOnConflict("users_table", null, val, SQLiteDatabase.CONFLICT_REPLACE);
							}
							dbHelper.close();
						}
					} catch (Exception e) {
						Log.e("DevLog", "", e);
					}					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Log.e("DevLog", "status code: " + statusCode, throwable);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
