package com.daldaza.slot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: launches SlotActivity as the launcher does and reads the events that reach the
 * script through Cocos2dxJavascriptJavaBridge.evalString.
 */
public final class Game {
    /**
     * Must match a whole logged emit line. Group 1 is the event name and group 2 the URI-encoded
     * JSON.
     */
    private static final Pattern EMIT = Pattern.compile(
            "GlobalEventManager\\.emit\\(\"([^\"]+)\", JSON\\.parse\\(decodeURIComponent\\(\"(.*)\"\\)\\)\\);");

    private Game() {
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** SlotActivity created, started and resumed. */
    public static ActivityController<SlotActivity> launch() {
        return Robolectric.buildActivity(SlotActivity.class, launcherIntent()).setup();
    }

    public static void idle() {
        // Runs only tasks already due; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper has due within that time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The data of each event of that name the script has received so far, oldest first. */
    public static List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJsBridge")) {
            // matches() needs the whole message to be one emit; other bridge lines are skipped.
            Matcher m = EMIT.matcher(item.msg);
            if (m.matches() && m.group(1).equals(name)) {
                try {
                    // Decoded as the script's decodeURIComponent does, which keeps "+" as it is.
                    found.add(new JSONObject(URLDecoder.decode(m.group(2).replace("+", "%2B"), StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    // Bad JSON fails the test and shows the raw line.
                    throw new AssertionError(item.msg, e);
                }
            }
        }
        return found;
    }

    /** The data of the last event of that name; fails when there is none. */
    public static JSONObject last(String name) {
        List<JSONObject> found = events(name);
        if (found.isEmpty()) {
            throw new AssertionError("no event " + name);
        }
        return found.get(found.size() - 1);
    }

    /** Whether a message under that log tag contains the text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so a text found inside a longer message also counts.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
