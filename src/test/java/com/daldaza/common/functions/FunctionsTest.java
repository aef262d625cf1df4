/*
 * Exercises the helpers in common.functions against a launched activity: DataSaveTool's key-value
 * storage in shared preferences, the device and network description string, and SendEMail's
 * chooser intent built from a JSON request.
 */
package com.daldaza.common.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.daldaza.slot.Game;
import com.daldaza.slot.SlotActivity;

import java.util.Locale;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    @Test
    public void dataSaveToolKeepsValuesInThePreferences() {
        Game.launch();
        // Values are stored as strings; a missing key queries as an empty string rather than null.
        DataSaveTool tool = DataSaveTool.getInstance();

        tool.insert("coins", "100");
        tool.insert("level", "5");
        assertEquals("100", tool.query("coins"));
        tool.delete("coins");
        assertEquals("", tool.query("coins"));
        assertEquals("5", tool.query("level"));
        DataSaveTool.saveLoadAd("video");
        // saveLoadAd writes the key loadAd into the same preferences that getSaveDataTool returns,
        // so clear removes it too.
        assertEquals("video", tool.getSaveDataTool().getString("loadAd", null));
        tool.clear();
        assertEquals("", tool.query("level"));
        assertEquals("", tool.query("loadAd"));
    }

    @Test
    public void deviceInfoNamesTheModelAndTheNetwork() {
        Game.launch();

        String info = GetDeviceInfo.getDeviceInfos();
        // Fields are joined by "|" in the order brand_model, SDK level, release, followed by more
        // fields and finally ",networkType:" with wifi, mobile_ plus a subtype, or nothing.
        assertTrue(info, info.startsWith("deviceModel:" + Build.BRAND + "_" + Build.MODEL + "|" + Build.VERSION.SDK_INT
                + "|" + Build.VERSION.RELEASE + "|"));
        assertTrue(info, info.matches(".*,networkType:(wifi|mobile_.*|)"));
        // The MAC address lookup yields an empty string here.
        assertEquals("", GetMacAddress.getMacAddress());
    }

    @Test
    public void sendEMailOffersAMailChooserWithTheFooter() throws JSONException {
        SlotActivity activity = Game.launch().get();

        SendEMail.sendEMail("{\"email\":\"me@example.com\",\"uid\":\"42\",\"content\":\"Hi\",\"type\":\"bug\",\"OS\":\"android\",\"version\":\"1.2\"}");
        Game.idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The fixed feedback address is the recipient and the user's address is copied in; the
        // subject ends with the uid.
        assertEquals("feedback@mailhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertEquals("Feedback from Superb Slots Android-UID 42", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Hi\n"));
        // The body is the user's content followed by a footer of UID, TYPE, APP VERSION, REGION,
        // SYSTEM VERSION and device info lines.
        assertTrue(text, text.contains("UID:42\n") && text.contains("TYPE:bug\n") && text.contains("APP VERSION:1.2\n")
                && text.contains("REGION:" + Locale.getDefault().getCountry() + "\n")
                && text.contains("SYSTEM VERSION:" + Build.VERSION.RELEASE + "\n")
                && text.contains("Device Info:deviceModel:"));

        // Malformed input throws JSONException straight out of sendEMail to the caller.
        assertThrows(JSONException.class, () -> SendEMail.sendEMail("{not json"));
    }
}
