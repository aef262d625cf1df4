// Stand-in for the Cocos2d-x script bridge (the engine is not rebuilt here): with no script engine
// it logs each script it is given, so a run can read the events sent to the game.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJsBridge";

    public static void evalString(String value) {
        Log.d(TAG, value);
    }
}
