// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here): there is no GL
// view and no GL thread, so work for the GL thread is posted to the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class Cocos2dxActivity extends Activity {
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
