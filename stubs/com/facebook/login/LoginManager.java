// Stand-in for the Facebook SDK's login (the sign-in service is not to be had here): login starts
// the login screen for a result; the result given back to the activity carries "access_token" and
// "granted_scopes" (comma-separated), optionally "expires_in" (seconds), or "error", and becomes
// the current access token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0xFB01;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            long expiresIn = data.getLongExtra("expires_in", 0);
            AccessToken token = new AccessToken(data.getStringExtra("access_token"),
                    Arrays.asList(data.getStringExtra("granted_scopes").split(",")),
                    expiresIn > 0 ? new Date(System.currentTimeMillis() + expiresIn * 1000) : null);
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        }, FacebookAuthorizationException::new);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Starts whatever screen handles this action, not the SDK's own login activity or browser
        // tab.
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("scope", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
