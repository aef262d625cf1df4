package com.ironsource.adqualitysdk.sdk.tracking;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.safedk.android.internal.partials.IronSourceNetworkBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
@param <T>      The type of the object that is tracked.
 */
public abstract class w<T> extends v {
    // Shared instance, used when instances are not kept per target.
    private ac ﾒ;
    // Instances kept per target.
    private Map<T, ac> ｋ = new WeakHashMap<>();
    // Configuration, can be replaced externally.
    w<T>.c ﻐ = new c();
    // Source of additional web views.
    private iq ﾇ;

    // Used by the deferred task that attaches the web views.
    static void access$7800(w instance, Object target, List webViews) {
        instance.ﾇ(target, webViews);
    }

    @Override
    public final void ﾒ(JSONObject config, Object view, Object target) {
        // The view is cast to WebView and the target to T without checks, so a caller passing
        // other types fails here with ClassCastException.
        super.ﻛ(config, (WebView) view, (T) target);
    }

    public w(iq finder) {
        ﾇ = finder;
    }

    final void ｋ(iq finder) {
        ﾇ = finder;
    }

    final void ﻛ(w<T>.c config) {
        ﻐ = config;
    }

    void ｋ(T target, String trackingId) {
        ﻛ(IronSourceNetworkBridge.jsonObjectInit(), target, trackingId);
    }

    /**
     * Session lookup depends on the per-target flag: when set, one session per target lives in a
     * WeakHashMap and is dropped once the target is no longer reachable; otherwise one shared
     * session serves every target.
     */
    final void ﻛ(JSONObject config, T target, String trackingId) {
        boolean enabled = ﻐ.ﻐ && !TextUtils.isEmpty(ﻐ.ﾒ);
        // Resolve the instance, get or create it.
        ac session;
        if (ﻐ.ﱡ) {
            session = ｋ.get(target);
        } else {
            session = ﾒ;
        }
        // A new session is configured once, right after creation; later calls reuse it and only
        // refresh its settings below.
        if (session == null) {
            session = ｋ();
            if (ﻐ.ﱡ) {
                ｋ.put(target, session);
            } else {
                ﾒ = session;
            }
            session.ﻛ(ﻐ());
        }
        session.ﻛ();
        // Tracking is enabled only when the enable flag is set and the tracking id is non-empty.
        session.ﾒ(ﻐ.ﾒ, ﻐ.ﾇ, enabled, ﻐ.ﻏ, ﻐ.ﱟ);
        session.ｋ(trackingId);

        // Web views are not collected, so just track the target.
        if (!ﻐ.ﺙ) {
            super.ﾒ(config, null, target);
            return;
        }

        // Collect all web views.
        ArrayList<WebView> webViews = new ArrayList<>();
        ｋ(target, webViews);

        // Merge them with ones found by the finder.
        List<WebView> empty = new ArrayList<>();
        iq finder = ﾇ;
        // Web views found on the target are merged with those from the finder; a null finder
        // contributes an empty list.
        List<WebView> toTrack = jv.ﾒ(webViews, finder != null ? finder.ﻐ(target) : empty);

        // With nothing found, or when the config asks for it, a layout listener is added so the
        // target can be re-examined after its layout changes.
        if (toTrack.isEmpty() || ﻐ.ﮐ) {
            // Listen for layout changes on the target's view.
            View view = ﻛ(target);
            if (view != null) {
                view.addOnLayoutChangeListener(new w$3(this, target));
            }

            // Nothing to attach, so the target is tracked with a null web view.
            if (toTrack.isEmpty()) {
                super.ﾒ(config, null, target);
                return;
            }
        }

        // The first web view in the merged list is the one passed on for tracking, so this path
        // requires a non-empty list, which the return above ensures.
        if (!ﻐ.ﮉ) {
            // Attach web views.
            ﾇ(target, toTrack);
            // Perform tracking.
            super.ﾒ(config, toTrack.get(0), target);
            return;
        }
        // Executed later on the main thread.
        p.ﾇ().post(new w$4(this, target, toTrack, config));
    }

    void ﾒ(T target) {
        // Assumes a session already exists for this target; called before any tracking call, the
        // lookup yields null and this throws.
        ﾇ(IronSourceNetworkBridge.jsonObjectInit(), (ﻐ.ﱡ ? ｋ.get(target) : ﾒ).ﾒ(), target);
    }

    /**
     * When the id-from-web-view flag is set, the session id becomes the hex hash code of the first
     * web view, for example hash 255 gives "ff"; an empty list throws here.
     */
    private void ﾇ(T target, List<WebView> webViews) {
        (ﻐ.ﱡ ? ｋ.get(target) : ﾒ).ｋ(webViews);
        // Update the id with the first web view.
        if (ﻐ.ﻛ) {
            (ﻐ.ﱡ ? ｋ.get(target) : ﾒ).ｋ(Integer.toHexString(webViews.get(0).hashCode()));
        }
    }

    @Override
    protected final String ﾇ(Object target) {
        return (ﻐ.ﱡ ? ｋ.get(target) : ﾒ).ﾇ(target);
    }

    abstract r<WebView, T> ﻐ();

    /**
     Get an android.view.View representation for the target.
     */
    abstract View ﻛ(T target);

    abstract ac ｋ();

    /**
     Collect web views from the target.
     */
    abstract void ｋ(T target, List<WebView> found);

    /**
     * Fluent configuration; each setter returns this so calls can be chained.
     */
    public class c {
        private boolean ﮉ;
        boolean ﮐ;
        private boolean ﱟ;
        private boolean ﱡ;
        private boolean ﺙ;
        private boolean ﻏ;
        private boolean ﻐ;
        private boolean ﻛ;
        private List<String> ﾇ;
        private String ﾒ;
        protected List<String> ｋ = new ArrayList<>();

        public final w<T>.c ｋ(String trackingId) {
            ﾒ = trackingId;
            return this;
        }

        public final w<T>.c ｋ(List<String> urls) {
            ﾇ = urls;
            return this;
        }

        public final w<T>.c ﾇ(boolean value) {
            ﻛ = value;
            return this;
        }

        public final w<T>.c ｋ(boolean value) {
            ﻐ = value;
            return this;
        }

        public final w<T>.c ﾒ(boolean value) {
            ﮐ = value;
            return this;
        }

        public final w<T>.c ﻐ(boolean value) {
            ﺙ = value;
            return this;
        }

        public final w<T>.c ﻛ(boolean value) {
            ﻏ = value;
            return this;
        }

        public final w<T>.c ﱟ(boolean value) {
            ﱟ = value;
            return this;
        }

        public final w<T>.c ﻏ(boolean value) {
            ﱡ = value;
            return this;
        }

        public final w<T>.c ﺙ(boolean value) {
            ﮉ = value;
            return this;
        }

        /**
         * A null list is ignored, keeping the previous list.
         */
        public final w<T>.c ﻐ(List<String> urls) {
            if (urls != null) {
                ｋ = urls;
            }

            return this;
        }
    }
}
