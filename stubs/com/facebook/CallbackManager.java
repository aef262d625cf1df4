// Stand-in for the Facebook SDK's callback manager (the sign-in service is not to be had here): it
// routes the result of a Facebook screen, given back to the activity, to the callback registered
// for that screen's request code. A result that is not RESULT_OK is a cancel, one that carries
// "error" gives onError with the screen's kind of exception, one that carries "network_error" onError
// with a plain FacebookException, any other onSuccess.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManager {
    private final Map<Integer, Handler> handlers = new HashMap<>();

    private interface Handler {
        void onResult(int resultCode, Intent data);
    }

    public <R> void registerCallback(int requestCode, final FacebookCallback<R> callback, final Function<Intent, R> reader,
                                     final Function<String, FacebookException> error) {
        handlers.put(requestCode, new Handler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                    return;
                }
                if (data.hasExtra("network_error")) {
                    callback.onError(new FacebookException(data.getStringExtra("network_error")));
                } else if (data.hasExtra("error")) {
                    callback.onError(error.apply(data.getStringExtra("error")));
                } else {
                    callback.onSuccess(reader.apply(data));
                }
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
