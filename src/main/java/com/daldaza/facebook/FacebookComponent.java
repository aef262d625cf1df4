/*
 * Connects the Facebook SDK to the game through FacebookJavaBridge for login, game-request
 * invites, link sharing and two Graph queries. Each action entry point stores its input, records a
 * pendingAction and, if the current token already holds every entry of PERMISSIONS, runs the
 * action at once through handlePendingAction("success"). Otherwise it starts a read-permission
 * login, and the login callback resumes the action with "success", "canceled" or "failed". Only
 * one action is pending at a time, and starting another one replaces it. onCreate must run before
 * any action, because it creates the callbackManager that every callback registers with.
 */
package com.daldaza.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookComponent extends Component {

    private static final String TAG=FacebookComponent.class.getSimpleName();

    /**
     * Created in onCreate. The login callback and every dialog callback register with it, and it
     * learns results only through onActivityResult.
     */
    private CallbackManager callbackManager;

    /**
     * Raw JSON strings kept by invite and share until their pending action runs, which may happen
     * only after a login round trip.
     */
    private String inviteData;
    private String shareData;

    private boolean canPresentShareDialog;




    /**
     * Bundle key under which the name of the pending action survives activity recreation.
     */
    private final String PENDING_ACTION_BUNDLE_KEY = "com.daldaza.facebook:PendingAction";

    /**
     * Names the operation to resume when the login started for it finishes; NONE means nothing is
     * waiting.
     */
    private enum PendingAction {
        NONE, LOGIN, INVITE, SHARE, GET_INVITABLE_FRIENDS, GET_APPREQUESTS_ID
    }

    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Read permissions requested at login; sessionHasNecessaryPerms requires the token to hold
     * every one of them.
     */
    private final static List<String> PERMISSIONS = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("public_profile");
            add("email");
        }
    };

    public FacebookComponent() {
        // Success and cancel always go to handlePendingAction, which does nothing when no action
        // is pending.
        loginCallback = new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                handlePendingAction("success");
            }

            public void onCancel() {
                handlePendingAction("canceled");
            }

            @Override
            public void onError(FacebookException e) {
                // Any error while an action is pending reports that action as failed.
                if (pendingAction!=PendingAction.NONE) {
                    handlePendingAction("failed");
                }
            }
        };

    }

    @Override
    public void init()
    {
        ActivityBase.getContext().attach(this);

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // Restoring the saved action lets a login that outlives the activity, for example across a
        // rotation, still resume the operation it was started for.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }

        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        // The manager must exist before the login callback is registered with it and before any
        // dialog registers its callback.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,loginCallback);
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        super.onSaveInstanceState(activity, outState);
        // Saves the enum name, which onCreate turns back into the constant with valueOf.
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Login and dialog results arrive here, and without this forwarding none of their
        // callbacks would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
    }

    private void handlePendingAction(String result) {
        Log.d(TAG,"handlePendingAction result:" + result);
        // The field is reset before dispatching, so a second callback for the same login finds
        // NONE and does nothing. For example, with INVITE pending, handlePendingAction("canceled")
        // sets NONE and then calls onInvite("canceled"), which passes "canceled" to the bridge.
        PendingAction previouslyPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case LOGIN:{
                onLogin(result);
                break;
            }
            case INVITE:{
                onInvite(result);
                break;
            }
            case SHARE:{
                onShare(result);
                break;
            }
            case GET_INVITABLE_FRIENDS:{
                onInvitableFriends(result);
                break;
            }
            case GET_APPREQUESTS_ID:{
                onAppRequestsId(result);
                break;
            }
        }
    }

    /**
     * Built in the constructor and registered with LoginManager in onCreate.
     */
    private FacebookCallback<LoginResult> loginCallback;

    /**
     * A token counts only when it exists, carries at least one permission, has not expired and
     * holds a non-blank token string.
     */
    private boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken!=null && !accessToken.getPermissions().isEmpty() && !accessToken.isExpired() && accessToken.getToken().trim().length() > 0;
    }

    /**
     * Requires a valid token that grants every entry of PERMISSIONS. A token with only
     * "public_profile" returns false, which sends the caller through login.
     */
    private boolean sessionHasNecessaryPerms() {
        if (isLoggedIn()) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            for (String permission : PERMISSIONS) {
                if (!token.getPermissions().contains(permission)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the Facebook login on the ActivityBase context. The outcome comes back through
     * onActivityResult to loginCallback.
     */
    private void requestReadPermission() {
        LoginManager.getInstance().logInWithReadPermissions(ActivityBase.getContext(), PERMISSIONS);
    }

    /**
     * A session that already has the permissions reports its token at once and leaves nothing
     * pending. Otherwise LOGIN is recorded, and onLogin runs once the login ends.
     */
    void login() {
        if (sessionHasNecessaryPerms()) {
            pendingAction = PendingAction.NONE;
            FacebookJavaBridge.onLogin(AccessToken.getCurrentAccessToken().getToken());

        } else {
            pendingAction = PendingAction.LOGIN;
            requestReadPermission();
        }
    }

    /**
     * On success the bridge receives the access token string. Otherwise it receives "canceled" or
     * "failed" in the same argument.
     */
    private void onLogin(String result)
    {
        if(result.equals("success")) {
            FacebookJavaBridge.onLogin(AccessToken.getCurrentAccessToken().getToken());
        }
        else {
            FacebookJavaBridge.onLogin(result);
        }
    }

    void logout() {
        // Clearing the pending action keeps a later login callback from resuming an action that
        // was started before logout.
        pendingAction = PendingAction.NONE;
        LoginManager.getInstance().logOut();
    }

    /**
     * The data is kept in inviteData so that onInvite can read it after a login. It is JSON with
     * the keys toIds, title, message and data.
     */
    void invite(String data)
    {
        inviteData = data;

        pendingAction = PendingAction.INVITE;

        // With the permissions already granted, the invite dialog opens within this call;
        // otherwise it opens after the login succeeds.
        if(sessionHasNecessaryPerms()) {
            handlePendingAction("success");
        }
        else {
            requestReadPermission();
        }

    }

    private void onInvite(String result)
    {
        if(result.equals("success")) {
            try {
                JSONObject arg = new JSONObject(inviteData);


                String to = arg.optString("toIds");
                Log.d(TAG,"onInvite to:" + to);

                // Recipient ids are comma separated; a single entry longer than 15 characters is
                // treated as space separated instead. For example "100001111 100002222" gives
                // the list [100001111, 100002222].
                String[] tos = to.split(",");
                if (tos.length == 1 && to.length() > 15) {
                    tos = to.split(" ");
                }


                List<String> invites = new ArrayList<>();
                for (int i = 0; i < tos.length; ++i) {
                    invites.add(tos[i]);
                }

                // The request names the parsed ids as recipients and takes its title, message and
                // data from the same JSON.
                GameRequestContent content = new GameRequestContent.Builder()
                        .setTitle(arg.optString("title"))
                        .setMessage(arg.optString("message"))
                        .setData(arg.optString("data"))
                        .setRecipients(invites)
                        .build();

                GameRequestDialog gameRequestDialog =
                        new GameRequestDialog(ActivityBase.getContext());
                // The dialog reports its result through callbackManager, so this callback fires
                // only after onActivityResult forwards that result.
                gameRequestDialog.registerCallback(callbackManager,
                        new FacebookCallback<GameRequestDialog.Result>() {
                            @Override
                            public void onSuccess(GameRequestDialog.Result r) {
                                Log.d(TAG,"onInvited success");
                                // Builds the reply by hand. Request id 42 sent to "a" and "b"
                                // gives {"request":"42", "to":["a","b"]}, with commas only between
                                // recipients.
                                StringBuffer sb = new StringBuffer();

                                sb.append("{");
                                sb.append("\"request\":\"");sb.append(r.getRequestId());sb.append("\", ");
                                sb.append("\"to\":[");
                                Iterator<String> it = r.getRequestRecipients().iterator();
                                while( it.hasNext()) {
                                    String to = it.next();
                                    sb.append("\"");sb.append(to);sb.append("\"");
                                    if(it.hasNext()) {
                                        sb.append(",");
                                    }
                                }
                                sb.append("]");
                                sb.append("}");

                                FacebookJavaBridge.onInvited(sb.toString());
                            }

                            @Override
                            public void onCancel() {
                                Log.d(TAG,"onInvited cancel");
                                FacebookJavaBridge.onInvited("canceled");

                            }

                            @Override
                            public void onError(FacebookException e) {
                                Log.d(TAG,"onInvited error");
                                FacebookJavaBridge.onInvited("failed");

                            }
                        });
                gameRequestDialog.show(content);

            } catch (JSONException e) {

                // Input that is not valid JSON reports "failed", and no dialog opens.
                FacebookJavaBridge.onInvited("failed");
                e.printStackTrace();
            }

        }
        else {
            // A login that ended in "canceled" or "failed" is passed on unchanged.
            FacebookJavaBridge.onInvited(result);
        }
    }

    void getInvitableFriends()
    {

        pendingAction = PendingAction.GET_INVITABLE_FRIENDS;

        // With the permissions already granted, the Graph request starts within this call;
        // otherwise it starts after the login.
        if(sessionHasNecessaryPerms()) {
            handlePendingAction("success");
        }
        else
        {
            requestReadPermission();
        }

    }

    /**
     * Each returned friend becomes an object with id, name and picture url, and the list goes to
     * the bridge as a JSON array string. A Graph error or an unexpected response shape reports
     * "failed" instead.
     */
    private void onInvitableFriends(String result)
    {
        if(result.equals("success")) {
            Log.d(TAG,"onInvitableFriends begin");
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/invitable_friends",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            Log.d(TAG,"onInvitableFriends end");
                            if (response.getError() != null) {
                                Log.e(TAG,"onInvitableFriends error:" + response.getError().toString());

                                FacebookJavaBridge.onGetInvitedFriends("failed");
                            } else {
                                String resultData = response.getRawResponse();
                                Log.d(TAG,"onInvitableFriends ret:" + resultData);
                                try {
                                    JSONObject jo = new JSONObject(resultData);
                                    // A response without a "data" array throws here and ends in
                                    // "failed".
                                    JSONArray friends = jo.getJSONArray("data");


                                    JSONArray invitedFriends = new JSONArray();
                                    int len = friends.length();
                                    Log.d(TAG,"onInvitableFriends len:" + len);
                                    for(int i = 0; i < len; ++i)
                                    {
                                        JSONObject jf = friends.getJSONObject(i);


                                        JSONObject jif = new JSONObject();
                                        jif.put("id",jf.optString("id"));
                                        jif.put("name",jf.optString("name"));

                                        JSONObject pic = jf.getJSONObject("picture");
                                        if(pic != null) {
                                            JSONObject data = pic.getJSONObject("data");
                                            if(data != null)
                                            {
                                                jif.put("url",data.optString("url"));
                                            }
                                        }
                                        invitedFriends.put(jif);
                                    }
                                    // The bridge receives a string such as
                                    // [{"id":"1","name":"A","url":"..."}].
                                    FacebookJavaBridge.onGetInvitedFriends(invitedFriends.toString());

                                } catch (JSONException e) {
                                    FacebookJavaBridge.onGetInvitedFriends("failed");
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            // Requests at most 30 friends; only this first page is read, because no further pages
            // are fetched.
            parameters.putInt("limit", 30);
            request.setParameters(parameters);
            // The request runs asynchronously, so the result reaches the bridge later from the
            // callback, not from this method.
            request.executeAsync();

        }
        else {
            FacebookJavaBridge.onGetInvitedFriends(result);
        }

    }


	/**
	 * Keeps the JSON in shareData until onShare runs, which may happen only after a login.
	 */
	void share(String data)
    {
        shareData = data;
        pendingAction = PendingAction.SHARE;

        if(sessionHasNecessaryPerms()) {
            handlePendingAction("success");
        }
        else
        {
            requestReadPermission();
        }
    }

    private void onShare(String result)
    {
        if(result.equals("success")) {
            try {
                JSONObject arg = new JSONObject(shareData);

                // Only the "link" key is used; if the key is absent, an empty string goes to
                // Uri.parse.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(arg.optString("link")))
                        .build();
                ShareDialog shareDialog = new ShareDialog(ActivityBase.getContext());

                // Outcomes reach the bridge as the post id, "success", "canceled" or "failed".
                shareDialog.registerCallback(callbackManager,
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result r) {

                                // A successful share without a post id, as without publish
                                // rights, is reported as "success".
                                String postId = r.getPostId();
                                if(postId!=null) {
                                    FacebookJavaBridge.onShare(postId);
                                }
                                else
                                {
                                    Log.d(TAG,"android facebook share postId null");
                                    FacebookJavaBridge.onShare("success");
                                }

                            }

                            @Override
                            public void onCancel() {
                                FacebookJavaBridge.onShare("canceled");
                            }

                            @Override
                            public void onError(FacebookException e) {
                                FacebookJavaBridge.onShare("failed");
                            }
                        });

                // When the dialog cannot show, the share is reported as failed.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    Log.d(TAG,"android share ShareLinkContent can show");
                    shareDialog.show(content);
                }
                else
                {
                    Log.d(TAG,"android share ShareLinkContent can not show");
                    FacebookJavaBridge.onShare("failed");
                }

            } catch (JSONException e) {

                FacebookJavaBridge.onShare("failed");
                e.printStackTrace();
            }

        }
        else {
            FacebookJavaBridge.onShare(result);
        }
    }

    void getApprequestsId()
    {
        pendingAction = PendingAction.GET_APPREQUESTS_ID;

        if(sessionHasNecessaryPerms()) {
            handlePendingAction("success");
        }
       else {
            requestReadPermission();
        }
    }

    /**
     * Lists the player's app requests and sends them as a JSON array of objects with requestId,
     * uid and creatTime. These are taken from each request's id, data and created_time fields.
     */
    private void onAppRequestsId(String result)
    {
        if(result.equals("success")) {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/apprequests",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                Log.e(TAG,"onAppRequestsId error:" + response.getError().toString());
                                FacebookJavaBridge.onGetApprequestsId("failed");
                            } else {
                                String resultData = response.getRawResponse();
                                Log.d(TAG,"onAppRequestsId ret:" + resultData);
                                try {
                                    JSONObject jo = new JSONObject(resultData);
                                    JSONArray data = jo.getJSONArray("data");

                                    // An empty list is reported as "failed", the same value that
                                    // is sent for an error.
                                    if (data != null && data.length() > 0) {

                                        JSONArray datas= new JSONArray();
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject d = new JSONObject();
                                            JSONObject obj = data.getJSONObject(i);
                                            // opt returns null for an absent field, and put with
                                            // null leaves the key out, so a request without data
                                            // produces an object with no uid.
                                            d.put("requestId", obj.opt("id"));
                                            d.put("uid", obj.opt("data"));
                                            d.put("creatTime", obj.opt("created_time"));

                                            datas.put(d);

                                        }


                                        FacebookJavaBridge.onGetApprequestsId(datas.toString());
                                    }
                                    else
                                    {
                                        FacebookJavaBridge.onGetApprequestsId("failed");
                                    }
                                } catch (JSONException e) {
                                    FacebookJavaBridge.onGetApprequestsId("failed");
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            request.executeAsync();


        }
        else {
            // Unlike the other handlers, a canceled or failed login reaches the bridge as "failed"
            // instead of as the login result.
            FacebookJavaBridge.onGetApprequestsId("failed");
        }
    }


    /**
     * Runs at once with the current token, with no pending action and no permission check. The
     * outcome is only logged, and nothing is reported to the bridge.
     */
    public void deleteRequestId(String requestId) {
        Log.d(TAG,"deleteRequestId requestId:" + requestId);
        GraphRequest request = GraphRequest.newDeleteObjectRequest(
                AccessToken.getCurrentAccessToken(),
                requestId,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            Log.e(TAG,"deleteRequestId error:" + response.getError().toString());

                        } else {
                            String resultData = response.getRawResponse();
                            Log.d(TAG,"deleteRequestId ret:" + resultData);
                        }
                    }
                });
        request.executeAsync();
    }
}
