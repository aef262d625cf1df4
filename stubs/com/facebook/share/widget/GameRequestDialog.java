// Stand-in for the Facebook SDK's game request dialog (the service is not to be had here): show
// starts the request screen for a result; the result given back to the activity carries "request"
// and "to" (the recipients), or "error".
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
    public static final int REQUEST_CODE = 0xFB02;
    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            return new Result(data.getStringExtra("request"), data.getStringArrayListExtra("to"));
        }, FacebookException::new);
    }

    public void show(GameRequestContent content) {
        // Throws if no recipients were set, unlike the SDK, where recipients are optional.
        Intent intent = new Intent(ACTION_GAME_REQUEST)
                .putExtra("title", content.getTitle())
                .putExtra("message", content.getMessage())
                .putExtra("data", content.getData())
                .putStringArrayListExtra("to", new ArrayList<>(content.getRecipients()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
