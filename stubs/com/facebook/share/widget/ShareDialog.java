// Stand-in for the Facebook SDK's share dialog (the service is not to be had here): show starts
// the share screen for a result; the result given back to the activity carries "postId", or
// "error".
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final int REQUEST_CODE = 0xFB03;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        // Always true, unlike the SDK, which checks the content type and device.
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            return new Sharer.Result(data.getStringExtra("postId"));
        }, FacebookException::new);
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE).setData(content.getContentUrl()), REQUEST_CODE);
    }
}
