package com.altevik.sepdar_v.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.io.IOException;

/**
 * Device details, new media files, the progress dialog shown while registering, and the server
 * address setting.
 */
public class Utility {
    private static ProgressDialog progressDialog;

    /**
     * The first device account whose name is an email address, or "" when there is none.
     */
    public static String getEmailID(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }

    public static String getMobileNumber(Context context) {
        return telephony(context).getLine1Number();
    }

    public static String getImei(Context context) {
        return telephony(context).getDeviceId();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * A new, empty file with a fresh name in the app's folder on external storage: .jpg for
     * "photo", .mp4 for "video". Null when the folder or the file can't be made.
     */
    public static File getNewFile(String type) {
        File folder = new File(Environment.getExternalStorageDirectory(), "Sepdar_v");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        try {
            return File.createTempFile(type + "_", type.equals("video") ? ".mp4" : ".jpg", folder);
        } catch (IOException e) {
            Log.e("Utility", "", e);
            return null;
        }
    }

    /**
     * The url as given, or, when the "server" setting is set (for example http://127.0.0.1:8080),
     * with that in place of its scheme and host.
     */
    public static String getServerUrl(Context context, String url) {
        String server = context.getSharedPreferences("sepdar_v", Context.MODE_PRIVATE)
                .getString("server", "");
        return server.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

    public static void showProgressDialog(Context context) {
        hideProgressDialog();
        progressDialog = ProgressDialog.show(context, null, "Please wait...", true, false);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
