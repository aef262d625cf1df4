// Stand-in for the SafeDK ad SDK's start-up hook: it logs the application it is handed.
package com.safedk.android.internal;

import android.app.Application;

import com.safedk.android.utils.Logger;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
        Logger.d("appClassOnCreateBefore " + application.getClass().getName());
    }
}
