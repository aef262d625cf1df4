/*
 * Relays this Cocos2d-x activity's lifecycle, activity results and permission results to attached
 * Component objects, in attach order. onCreate publishes the instance through the static
 * getContext, builds a fresh ComponentManager, then calls setComponents, so every component
 * attached there receives onCreate. A resumed flag, set in onResume and cleared in onPause,
 * decides whether runOnResumed runs work at once or queues it for the next onResume.
 */
package com.daldaza.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity: registers its components in setComponents() and forwards its lifecycle,
 * activity results and permission results to every attached component.
 */
public abstract class ActivityBase extends Cocos2dxActivity {
    /**
     * Shared by every static bridge call; it holds the most recently created instance and is
     * cleared only by that same instance's onDestroy.
     */
    private static ActivityBase context;

    protected ComponentManager componManager;
    /**
     * Filled by attach and iterated in attach order by each forwarding method, so a component
     * attached after onCreate misses the callbacks that already happened.
     */
    private final List<Component> components = new ArrayList<>();
    private final List<Runnable> onResumedTasks = new ArrayList<>();
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls
     * runOnUiThreadDelay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean resumed;

    /**
     * The live activity, or null when there is none.
     */
    public static ActivityBase getContext() {
        return context;
    }

    public ComponentManager getComponentManager() {
        return componManager;
    }

    protected abstract void setComponents();

    public void attach(Component component) {
        components.add(component);
    }

    public void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs now when the activity is resumed, else when it is next resumed.
     */
    public void runOnResumed(Runnable runnable) {
        if (resumed) {
            runnable.run();
        } else {
            onResumedTasks.add(runnable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        componManager = new ComponentManager();
        setComponents();
        for (Component component : components) {
            component.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (Component component : components) {
            component.onStart(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (Component component : components) {
            component.onRestart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before components and queued tasks run, so a runOnResumed call made from here runs
        // its work at once.
        resumed = true;
        for (Component component : components) {
            component.onResume(this);
        }
        // Copying and clearing first means each queued task runs once, and the list being iterated
        // is a private copy.
        List<Runnable> tasks = new ArrayList<>(onResumedTasks);
        onResumedTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before components pause, so work passed to runOnResumed from their onPause waits
        // for the next resume.
        resumed = false;
        for (Component component : components) {
            component.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (Component component : components) {
            component.onStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (Component component : components) {
            component.onDestroy(this);
        }
        // A newer instance may already have set context; clearing only our own reference keeps
        // that newer one reachable.
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Component component : components) {
            component.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Component component : components) {
            component.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Component component : components) {
            component.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
