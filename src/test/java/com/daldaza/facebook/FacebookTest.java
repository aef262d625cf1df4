/*
 * Runs the Facebook flows end to end through FacebookJavaBridge: each bridge call is posted to the
 * UI thread, the screen the component starts for a result is captured and answered with a chosen
 * result code and extras, and the facebook-* event that comes back is read with Game.last. Graph
 * API calls are answered from responses set on GraphRequest per path. Tests of invite, share and
 * Graph calls log in first.
 */
package com.daldaza.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.daldaza.slot.Game;
import com.daldaza.slot.SlotActivity;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private ActivityController<SlotActivity> controller;

    @Before
    public void launch() {
        // LoginManager is a process-wide singleton; logging out first keeps a token from an
        // earlier test from skipping the login screen.
        LoginManager.getInstance().logOut();
        controller = Game.launch();
    }

    /** The screen the activity started for a result since the last call, or null. */
    private IntentForResult screen() {
        // Idles first so the bridge's UI-thread post has run; returns null when nothing was
        // started, as after a login with a token already held.
        Game.idle();
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult screen, int resultCode, Intent data) {
        // Delivers the result as the answer to that intent, then idles so the event emitted on the
        // way back is recorded.
        shadowOf(controller.get()).receiveResult(screen.intent, resultCode, data);
        Game.idle();
    }

    private static Intent granted(String token) {
        // Both requested permissions granted, which a login needs to count as complete.
        return new Intent().putExtra("access_token", token).putExtra("granted_scopes", "public_profile,email");
    }

    private void logIn() {
        FacebookJavaBridge.login();
        answer(screen(), Activity.RESULT_OK, granted("token-1"));
    }

    private static String result(String event) throws Exception {
        return Game.last(event).getString("result");
    }

    @Test
    public void loginGivesTheTokenAtOnceOnceGrantedAndLogoutClearsIt() throws Exception {
        FacebookJavaBridge.login();
        IntentForResult login = screen();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        // Login asks for exactly public_profile and email, in that order.
        assertEquals(Arrays.asList("public_profile", "email"), login.intent.getStringArrayListExtra("scope"));
        answer(login, Activity.RESULT_OK, granted("token-1"));
        assertEquals("token-1", result("facebook-login"));

        FacebookJavaBridge.login();
        // With a valid token in hand, login starts no screen and emits the stored token at once,
        // as a second event.
        assertNull(screen());
        assertEquals(2, Game.events("facebook-login").size());
        assertEquals("token-1", result("facebook-login"));

        FacebookJavaBridge.logout();
        // After logout the token is gone, so login shows the screen again.
        FacebookJavaBridge.login();
        assertEquals(LoginManager.ACTION_LOGIN, screen().intent.getAction());
    }

    @Test
    public void loginCanceledOrRefusedOrShortOfPermissions() throws Exception {
        FacebookJavaBridge.login();
        // A cancelled login emits "canceled"; an OK result carrying network_error or error extras
        // emits "failed".
        answer(screen(), Activity.RESULT_CANCELED, null);
        assertEquals("canceled", result("facebook-login"));

        FacebookJavaBridge.login();
        answer(screen(), Activity.RESULT_OK, new Intent().putExtra("network_error", "timed out"));
        assertEquals("failed", result("facebook-login"));

        FacebookJavaBridge.login();
        answer(screen(), Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        assertEquals("failed", result("facebook-login"));

        // A token without the email permission does not count: the next login asks again.
        FacebookJavaBridge.login();
        answer(screen(), Activity.RESULT_OK, new Intent().putExtra("access_token", "token-2").putExtra("granted_scopes", "public_profile"));
        assertEquals("token-2", result("facebook-login"));
        FacebookJavaBridge.login();
        assertEquals(LoginManager.ACTION_LOGIN, screen().intent.getAction());
    }

    @Test
    public void inviteSendsAGameRequestToTheRecipients() throws Exception {
        logIn();
        // toIds holds space-separated ids, which become the request's to list; data is passed as
        // is.
        FacebookJavaBridge.invite("{\"toIds\":\"100001111 100002222\",\"title\":\"Play\",\"message\":\"Join\",\"data\":\"uid-7\"}");
        IntentForResult request = screen();
        assertEquals(new ArrayList<>(Arrays.asList("100001111", "100002222")), request.intent.getStringArrayListExtra("to"));
        assertEquals("uid-7", request.intent.getStringExtra("data"));
        answer(request, Activity.RESULT_OK, new Intent().putExtra("request", "req-1")
                .putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("100001111", "100002222"))));
        // The invited result is JSON with the request id and the recipients from the answer.
        JSONObject invited = new JSONObject(result("facebook-invited"));
        assertEquals("req-1", invited.getString("request"));
        assertEquals(new JSONArray(Arrays.asList("100001111", "100002222")).toString(), invited.getJSONArray("to").toString());

        // Comma-separated ids also open the request screen; cancelling it emits "canceled".
        FacebookJavaBridge.invite("{\"toIds\":\"1,2\"}");
        answer(screen(), Activity.RESULT_CANCELED, null);
        assertEquals("canceled", result("facebook-invited"));

        // Unparseable input ends in "failed" after a single idle, with no screen answered.
        FacebookJavaBridge.invite("{bad json");
        Game.idle();
        assertEquals("failed", result("facebook-invited"));
    }

    @Test
    public void invitableFriendsComeFromTheGraph() throws Exception {
        logIn();
        // Responses are keyed by Graph path; the component queries me/invitable_friends.
        GraphRequest.setResponse("me/invitable_friends", "{\"data\":["
                + "{\"id\":\"f1\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"http://pic/1\"}}},"
                + "{\"id\":\"f2\",\"name\":\"Bob\",\"picture\":{\"data\":{\"url\":\"http://pic/2\"}}}]}");
        FacebookJavaBridge.getInvitableFriends();
        Game.idle();
        JSONArray friends = new JSONArray(result("facebook-invitable-friends"));
        assertEquals(2, friends.length());
        // Each friend is flattened to id, name and the picture's url in the response's order;
        // org.json escapes the slashes in the url as \/.
        assertEquals("{\"id\":\"f2\",\"name\":\"Bob\",\"url\":\"http:\\/\\/pic\\/2\"}", friends.getJSONObject(1).toString());

        // A null response makes the request fail, emitting "failed".
        GraphRequest.setResponse("me/invitable_friends", null);
        FacebookJavaBridge.getInvitableFriends();
        Game.idle();
        assertEquals("failed", result("facebook-invitable-friends"));
    }

    @Test
    public void shareALink() throws Exception {
        logIn();
        FacebookJavaBridge.share("{\"link\":\"https://slots.example/play\"}");
        IntentForResult share = screen();
        // The link becomes the share screen's data URI, and a returned postId is the result.
        assertEquals("https://slots.example/play", share.intent.getDataString());
        answer(share, Activity.RESULT_OK, new Intent().putExtra("postId", "post-9"));
        assertEquals("post-9", result("facebook-share"));

        FacebookJavaBridge.share("{\"link\":\"https://slots.example/play\"}");
        answer(screen(), Activity.RESULT_CANCELED, null);
        assertEquals("canceled", result("facebook-share"));

        // Without publish rights the dialog gives no post id.
        FacebookJavaBridge.share("{\"link\":\"https://slots.example/play\"}");
        answer(screen(), Activity.RESULT_OK, new Intent());
        assertEquals("success", result("facebook-share"));
    }

    @Test
    public void appRequestsComeFromTheGraphAndCanBeDeleted() throws Exception {
        logIn();
        // Each app request maps to requestId from id, uid from data and creatTime from
        // created_time; index 1 is the second request, so order is kept.
        GraphRequest.setResponse("me/apprequests", "{\"data\":["
                + "{\"id\":\"r1\",\"data\":\"u1\",\"created_time\":\"2026-01-01T00:00:00+0000\"},"
                + "{\"id\":\"r2\",\"data\":\"u2\",\"created_time\":\"2026-01-02T00:00:00+0000\"}]}");
        FacebookJavaBridge.getApprequestsId();
        Game.idle();
        JSONObject second = new JSONArray(result("facebook-apprequests")).getJSONObject(1);
        assertEquals("r2", second.getString("requestId"));
        assertEquals("u2", second.getString("uid"));
        assertEquals("2026-01-02T00:00:00+0000", second.getString("creatTime"));

        // An empty data array counts as failure rather than an empty list.
        GraphRequest.setResponse("me/apprequests", "{\"data\":[]}");
        FacebookJavaBridge.getApprequestsId();
        Game.idle();
        assertEquals("failed", result("facebook-apprequests"));

        GraphRequest.setResponse("r1", "{\"success\":true}");
        // Deletion issues a DELETE on the request id and logs the Graph response.
        FacebookJavaBridge.deleteRequestId("r1");
        Game.idle();
        assertTrue(Game.logged("GraphRequest", "DELETE r1"));
        assertTrue(Game.logged("FacebookComponent", "deleteRequestId ret:{\"success\":true}"));
    }

    @Test
    public void aPendingLoginSurvivesTheActivityBeingRecreated() throws Exception {
        FacebookJavaBridge.login();
        int requestCode = screen().requestCode;
        // The login is pending when the activity is recreated; its result is then delivered to the
        // new instance with the same request code.
        controller.recreate();

        shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, granted("token-3"));
        Game.idle();
        // The token still arrives, so the login callback is not tied to the instance that started
        // it.
        assertEquals("token-3", result("facebook-login"));
    }
}
