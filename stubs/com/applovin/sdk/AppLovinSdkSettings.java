// Stand-in for the AppLovin MAX ad SDK's settings: logs the user id it would send.
package com.applovin.sdk;

import android.util.Log;

public class AppLovinSdkSettings {
    public void setUserIdentifier(String userIdentifier) {
        Log.i("AppLovinSdk", "setUserIdentifier " + userIdentifier);
    }
}
