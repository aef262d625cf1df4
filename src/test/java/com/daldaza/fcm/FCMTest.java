/*
 * Covers the push-notification path: FCMJavaBridge requests for the token and for data attached to
 * notifications or links, the notification permission request and its result, and the messaging
 * services that receive messages and new tokens. Results come back as push-token, push-extData and
 * receive-link-extData events, and each token reached is also handed to Adjust, as the logs under
 * that tag show.
 */
package com.daldaza.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.daldaza.slot.Game;
import com.daldaza.slot.SlotActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FCMTest {
    @Test
    public void getTokenAsksForNotificationsAndHandsTheTokenOnWithThePendingExtData() throws Exception {
        SlotActivity activity = Game.launch().get();
        // With notifications already allowed, getToken asks for no permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FCMJavaBridge.getToken();
        Game.idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        String token = Game.last("push-token").getString("token");
        assertFalse(token.isEmpty());
        // The same token is passed to Adjust as the push token.
        assertTrue(Game.logged("Adjust", "setPushToken " + token));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pending ext data set before the call rides along with the token.
        FCMReportData.getInstance().setExtData("promo-1");
        FCMJavaBridge.getToken();
        Game.idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Refused notifications make getToken request POST_NOTIFICATIONS with request code 2023,
        // yet the token is still emitted.
        assertEquals(2023, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        JSONObject pushToken = Game.last("push-token");
        assertEquals(token, pushToken.getString("token"));
        assertEquals("promo-1", pushToken.getString("extData"));
        // The ext data is consumed: after being sent it reads as an empty string.
        assertEquals("", FCMReportData.getInstance().getExtData());
    }

    @Test
    public void aTappedNotificationsExtDataIsGivenOnce() throws Exception {
        // Launching from a tapped notification carries extData and from extras on the launcher
        // intent.
        Intent tap = Game.launcherIntent().putExtra("extData", "free spins").putExtra("from", "sender");
        Robolectric.buildActivity(SlotActivity.class, tap).setup();

        FCMJavaBridge.getExtData();
        Game.idle();
        assertEquals("free spins", Game.last("push-extData").getString("extData"));
        // Ext data is handed out once; the second request gets an empty string.
        FCMJavaBridge.getExtData();
        Game.idle();
        assertEquals("", Game.last("push-extData").getString("extData"));
    }

    @Test
    public void linkExtDataIsReadAndCleared() throws Exception {
        Game.launch();
        FCMReportData.getInstance().setLinkExtData("link-3");

        FCMJavaBridge.getLinkExtData();
        Game.idle();
        assertEquals("link-3", Game.last("receive-link-extData").getString("linkExtData"));
        // Reading link ext data clears it as well.
        assertEquals("", FCMReportData.getInstance().getLinkExtData());
    }

    @Test
    public void onlyTheNotificationPermissionResultIsTaken() {
        SlotActivity activity = Game.launch().get();

        // A result for another request code and permission is ignored; only code 2023 with
        // POST_NOTIFICATIONS is logged, having passed through ActivityBase to the components.
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(Game.logged("FCMComponent", "PERMISSION_GRANTED"));
        activity.onRequestPermissionsResult(2023, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Game.logged("FCMComponent", "POST_NOTIFICATIONS PERMISSION_GRANTED."));
    }

    @Test
    public void theMessagingServicesTakeMessagesAndTokens() throws Exception {
        Game.launch();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-1")
                .putExtra("title", "Daily bonus").putExtra("extData", "bonus-8")
                .putExtra("gcm.notification.title", "Spin now").putExtra("gcm.notification.body", "Free coins");
        // Starting the service with a MESSAGING_EVENT intent delivers the extras as one message:
        // data extras and the notification title are logged, and its extData becomes the next
        // push-extData.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        assertTrue(Game.logged("MyFirebaseMsgService", "Message data payload extData: bonus-8"));
        assertTrue(Game.logged("MyFirebaseMsgService", "Message Notification Title: Spin now"));
        assertTrue(Game.logged("FCMReportData", "onReceiveMessage."));
        FCMJavaBridge.getExtData();
        Game.idle();
        assertEquals("bonus-8", Game.last("push-extData").getString("extData"));

        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-new");
        // A NEW_TOKEN intent hands the new token to Adjust.
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 2);
        assertTrue(Game.logged("Adjust", "setPushToken token-new"));

        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 3);
        // The instance-id service logs the refreshed token after the "Refreshed token: " prefix;
        // stripping the prefix recovers the token that must also reach Adjust.
        String refreshed = ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg.substring("Refreshed token: ".length());
        assertFalse(refreshed.isEmpty());
        assertTrue(Game.logged("Adjust", "setPushToken " + refreshed));
    }
}
