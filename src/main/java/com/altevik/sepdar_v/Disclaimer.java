/*
 * Collects name, phone number and email behind a terms checkbox, then registers the device for
 * cloud messaging and with a server before opening the camera screen. onCreate closes the screen
 * when Play Services is unavailable, prefills email and number, and loads a stored messaging id
 * that is dropped after an app version change. The send button checks the fields and the network,
 * then starts registerInBackground. That task gets a messaging id, encrypts each field with
 * ApiCrypter and posts them. If the reply decrypts, it saves the profile in shared preferences,
 * starts the camera screen and contacts service, adds an account and finishes.
 */
package com.altevik.sepdar_v;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altevik.sepdar_v.servicesandbroadcasts.ContactsRefreshService;
import com.altevik.sepdar_v.utility.ApiCrypter;
import com.altevik.sepdar_v.utility.Utility;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

public class Disclaimer extends AppCompatActivity {

    /**
     * Messaging client, created on the background thread the first time registration runs.
     */
    GoogleCloudMessaging gcm;
    EditText etName,etNumber,etEmail;
    CheckBox cbAcceptTerms;
    Button btnSend;
    /**
     * Messaging id: loaded from preferences in onCreate, empty when absent or stale, and
     * overwritten by register.
     */
    String regid;
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Encrypts every field sent to the server and decrypts the reg_id in its reply.
     */
    ApiCrypter apiCrypter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not return from onCreate, so the layout and listeners below are still set
        // up before the activity closes.
        if(!checkPlayServices()){
            Toast.makeText(this, "Google Play Services not found...", Toast.LENGTH_LONG).show();
            finish();
        }
        setContentView(R.layout.disclaimer);
        etName = (EditText) findViewById(R.id.et_name);
        etNumber = (EditText) findViewById(R.id.et_number);
        etEmail = (EditText) findViewById(R.id.et_email);
        cbAcceptTerms = (CheckBox) findViewById(R.id.cb_checked);
        btnSend = (Button) findViewById(R.id.iv_send);
        apiCrypter = new ApiCrypter();

        etEmail.setText(Utility.getEmailID(getApplicationContext()));
        etNumber.setText(Utility.getMobileNumber(getApplicationContext()));

        regid = getRegistrationId(getApplicationContext());

        // The button follows the checkbox, and the click handler checks the box again before
        // registering.
        btnSend.setClickable(false);
        cbAcceptTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnSend.setClickable(isChecked);
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = etNumber.getText().toString().trim();
                String name = etName.getText().toString().trim();
                String email = etEmail.getText().toString().trim();

                // Length is counted in characters after trimming: "12345" is rejected, "123456"
                // passes. Only the first failing field gets an error.
                if(number.length() < 6 || number.length()>15){
                    etNumber.setError(getResources().getString(R.string.number_error));
                } else {
                    if (name.equals("")) {
                        etName.setError(getResources().getString(R.string.name_error));
                    } else if (email.equals("")) {
                        etEmail.setError(getResources().getString(R.string.email_error));
                    } else {
                        ConnectivityManager cn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo nf = cn.getActiveNetworkInfo();
                        if (!cbAcceptTerms.isChecked()) {
                            Toast.makeText(Disclaimer.this, R.string.check_acceptance, Toast.LENGTH_LONG).show();
                        } else if (nf != null && nf.isConnected()) {
                            Utility.showProgressDialog(Disclaimer.this);
                            registerInBackground();
                        } else {
                            Toast.makeText(Disclaimer.this, "You are not connected to Internet", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when Play Services reports SUCCESS. For recoverable errors it also shows
     * the resolution dialog, and for others it just returns false.
     */
    private boolean checkPlayServices() {
        boolean result = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Saves the messaging id together with the current version code, so getRegistrationId can tell
     * when the app was updated.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPrefs();
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Reads the installed package's version code; if the package is not found, a RuntimeException
     * is thrown.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * SyncHttpClient blocks this background thread until the response handler has run, so the code
     * after client.post runs only once the server has answered or failed.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                // An IOException from register skips both the post and storeRegistrationId. The
                // message is returned, and onPostExecute shows it.
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // register blocks, may throw IOException, and its result replaces any id
                    // loaded in onCreate.
                    regid = gcm.register("YOUR_GCM_SENDER_ID");

                    AsyncHttpClient client = new SyncHttpClient();
                    RequestParams paramss = new RequestParams();
                    try {
                        // Each value is encrypted and hex encoded before it is added as a form
                        // field; the IMEI comes from the device, not the form.
                        String NameEncrypted = ApiCrypter.bytesToHex(
                                apiCrypter.encrypt(etName.getText().toString().trim()));
                        String ImeiEncrypted = ApiCrypter.bytesToHex(
                                apiCrypter.encrypt(Utility.getImei(getApplicationContext())));
                        String EmailIDEncrypted = ApiCrypter.bytesToHex(
                                apiCrypter.encrypt(etEmail.getText().toString().trim()));
                        String numberEncrypted = ApiCrypter.bytesToHex(
                                apiCrypter.encrypt(etNumber.getText().toString().trim()));
                        String regidEncrypted = ApiCrypter.bytesToHex(
                                apiCrypter.encrypt(regid));
                        paramss.add("name",NameEncrypted);
                        paramss.add("imei", ImeiEncrypted);
                        paramss.add("email", EmailIDEncrypted);
                        paramss.add("mobile_no", numberEncrypted);
                        paramss.add("cloud_id", regidEncrypted);

                        client.post(Disclaimer.this,
                                Utility.getServerUrl(Disclaimer.this, "https://register.example/api/register_app/format/json"),
                                paramss,new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers,
                                                          JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        Log.d("Jonah",response.toString());
                                        try {
                                            Log.d("Jonah","Done");
                                            // If reg_id is missing or fails to decrypt, the error
                                            // is logged and this screen stays open.
                                            String reg = new String(apiCrypter.decrypt(
                                                    response.getString("reg_id")));
                                            SharedPreferences pref = getPrefs();
                                            SharedPreferences.Editor edit = pref.edit();
                                            edit.putString("name",etName.getText().toString().trim());
                                            edit.putString("email",etEmail.getText().toString().trim());
                                            edit.putString("mobile_no",etNumber.getText().toString().trim());
                                            // cloud_id holds the messaging id, and reg_id the id
                                            // decrypted from the server reply.
                                            edit.putString("cloud_id",regid);
                                            edit.putString("reg_id",reg);
                                            edit.commit();
                                            // start the activity
                                            Intent i = new Intent(Disclaimer.this,
                                                    CustomCameraActivity.class);
                                            startActivity(i);
                                            startService(new Intent(Disclaimer.this, ContactsRefreshService.class));
                                            // add the account
                                            AccountManager accountManager =
                                                    AccountManager.get(Disclaimer.this);
                                            // The account is named by the trimmed phone number and
                                            // has this fixed account type.
                                            Account account = new Account(
                                                    etNumber.getText().toString().trim(),
                                                    "com.altevik.sepdar_v.account.MAINACCOUNT");
                                            boolean success =
                                                    accountManager.addAccountExplicitly(
                                                            account, "password", null);
                                            if (success) {
                                                Log.d("Jonah","Account created");
                                            } else {
                                                Log.d("Jonah","Account creation failed. Look at previous logs to investigate");
                                            }
                                            Utility.hideProgressDialog();
                                            // Only this path closes the screen; every failure path
                                            // leaves it open so the user can send again.
                                            finish();
                                        }catch(Exception e){
                                            Log.e("Jonah","",e);
                                            Utility.hideProgressDialog();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers,
                                                          String responseString, Throwable throwable) {
                                        super.onFailure(statusCode, headers, responseString, throwable);
                                        Log.e("Jonah","Failed Registration: ",throwable);
                                        Utility.hideProgressDialog();
                                    }

                                    // An error answer with a JSON body, or with none, comes here.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers,
                                                          Throwable throwable, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                        Log.e("Jonah","Failed Registration: ",throwable);
                                        Utility.hideProgressDialog();
                                    }
                                });
                    }catch (Exception e){
                        Log.e("Jonah","",e);
                        Utility.hideProgressDialog();
                    }
                    // Runs after the post, whatever its outcome, so the new messaging id is cached
                    // even when server registration failed.
                    storeRegistrationId(getApplication(), regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // An empty message means no IOException, and the response handlers have already
                // dealt with the progress dialog.
                if (!msg.isEmpty()) {
                    Utility.hideProgressDialog();
                    Toast.makeText(Disclaimer.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);

    }

    /**
     * Returns "" when nothing is stored or the stored version code differs from the current one.
     * For example, stored 3 and current 4 gives "", and a missing version reads as
     * Integer.MIN_VALUE so it never matches.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPrefs();
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.equals("")) {
            System.out.println("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            System.out.println("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Every key read or written by this screen lives in this one private preferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("sepdar_v",
                Context.MODE_PRIVATE);
    }
}
