/*
 * Turns a JSON feedback request into an email send intent with a fixed recipient and the user's
 * address as CC. The body is the user's text followed by a diagnostic footer. The chooser is
 * started through runOnUiThread on the ActivityBase context, so the method itself may be called
 * from another thread.
 */
package com.daldaza.common.functions;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.daldaza.common.ActivityBase;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendEMail {
    private static final String TAG = "SendEMail";

    public static void sendEMail(String s) throws JSONException {
        Log.i(TAG,"sendEMail: params:" + s);
        // Malformed JSON throws JSONException to the caller, and absent keys read as empty strings
        // through optString.
        JSONObject arg = new JSONObject(s);
        String emailTo = arg.optString("email");
        String uid = arg.optString("uid");
        String text = arg.optString("content");
        String type = arg.optString("type");
        String os  = arg.optString("OS");
        String version = arg.optString("version");
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mailhost.example"});
        intent.putExtra(Intent.EXTRA_CC, new String[]{emailTo});
        // The footer under the divider carries uid, type, OS, region, app version, system version
        // and the device summary from GetDeviceInfo.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n\n\n\n————————————————————\n" +
                "        *** Please Do Not Modify This***\n" +
                "        UID:" + uid + "\n" +
                "        TYPE:" + type + "\n" +
                "        OS:" + os + "\n" +
                "        REGION:" + getSystemCountry() + "\n" +
                "        APP VERSION:" + version + "\n" +
                "        SYSTEM VERSION:" + getSystemVersion() + "\n" +
                "        Device Info:" +  GetDeviceInfo.getDeviceInfos());
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from Superb Slots Android-UID " + uid);
        // This MIME type makes the chooser offer email apps.
        intent.setType("message/rfc822");

        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityBase.getContext().startActivity(Intent.createChooser(intent, "Select mail application."));
            }
        });
    }

    /**
     * Returns the default locale's country code, such as "US", or an empty string when the locale
     * has none.
     */
    public static String getSystemCountry() {

        Locale locale = Locale.getDefault();

        return locale.getCountry();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }


}
