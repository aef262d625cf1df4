// Stand-in for the Facebook SDK's Graph request (the Graph API is not to be had here): a request
// is logged and answered, on the main thread, from the response that a test registered for its
// path with setResponse; with none, or with no access token, it is answered with an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
    private static final Map<String, String> responses = new HashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final String httpMethod;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, String httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Registers the raw JSON that the Graph API answers for the path; null removes it.
     */
    public static void setResponse(String graphPath, String rawResponse) {
        responses.put(graphPath, rawResponse);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, "GET", callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, "DELETE", callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Log.i("GraphRequest", httpMethod + " " + graphPath + " " + parameters);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the path picks the answer here: the method and parameters are just logged,
                // while the SDK sends them to the Graph API.
                String raw = responses.get(graphPath);
                if (accessToken == null) {
                    callback.onCompleted(new GraphResponse(null, new FacebookRequestError("An active access token must be used")));
                } else if (raw == null) {
                    callback.onCompleted(new GraphResponse(null, new FacebookRequestError("No response for " + graphPath)));
                } else {
                    callback.onCompleted(new GraphResponse(raw, null));
                }
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
