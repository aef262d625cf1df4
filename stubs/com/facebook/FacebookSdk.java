// Stand-in for the Facebook SDK's settings (the sign-in service is not to be had here).
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public class FacebookSdk {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static boolean isDebugEnabled;
    private static Context applicationContext;

    public static void setIsDebugEnabled(boolean enabled) {
        isDebugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static void sdkInitialize(Context context) {
        // This only keeps the context, unlike the SDK, which initializes itself.
        applicationContext = context;
    }
}
