// Stand-in for Firebase (the push service is not to be had here): the default app, which the real
// SDK makes for the process's application at start.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT_APP = new FirebaseApp();

    public static List<FirebaseApp> getApps(Context context) {
        // Never empty, and the context is ignored, unlike the SDK before initialization.
        return Collections.singletonList(DEFAULT_APP);
    }

    public static FirebaseApp getInstance() {
        return DEFAULT_APP;
    }

    public Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
