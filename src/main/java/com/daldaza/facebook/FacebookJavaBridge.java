/*
 * Static entry points the script layer calls, each looking up the first registered
 * FacebookComponent and running the matching method on the UI thread. Results flow back the other
 * way through the package-private on* callbacks, which wrap the result string under the key
 * "result" and emit it under a fixed event name.
 */
package com.daldaza.facebook;

import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Static entry points for the script layer into FacebookComponent, which run on the UI thread,
 * and the callbacks that send each result back to the script as one event.
 */
public class FacebookJavaBridge {
    private static FacebookComponent getCompon() {
        if (ActivityBase.getContext() == null) {
            return null;
        }
        // No activity or no registered FacebookComponent gives null; with several, the first one
        // added wins.
        List<Component> list = ActivityBase.getContext().getComponentManager().findComponent(FacebookComponent.class);
        if (list == null || list.size() <= 0) {
            return null;
        }
        return (FacebookComponent) list.get(0);
    }

    private static void runOnUiThread(final Consumer<FacebookComponent> call) {
        // The component is looked up on the calling thread; if there is none the call is dropped
        // with no event, so the script gets no answer.
        final FacebookComponent compon = getCompon();
        if (compon != null) {
            ActivityBase.getContext().runOnUiThread(() -> call.accept(compon));
        }
    }

    public static void login() {
        runOnUiThread(FacebookComponent::login);
    }

    public static void logout() {
        runOnUiThread(FacebookComponent::logout);
    }

    public static void invite(final String data) {
        runOnUiThread(compon -> compon.invite(data));
    }

    public static void getInvitableFriends() {
        runOnUiThread(FacebookComponent::getInvitableFriends);
    }

    public static void share(final String data) {
        runOnUiThread(compon -> compon.share(data));
    }

    public static void getApprequestsId() {
        runOnUiThread(FacebookComponent::getApprequestsId);
    }

    public static void deleteRequestId(final String requestId) {
        runOnUiThread(compon -> compon.deleteRequestId(requestId));
    }

    private static void onResult(String event, String result) {
        FacebookComponent compon = getCompon();
        // With no component the result is dropped silently.
        if (compon == null) {
            return;
        }
        // For example onShare("post-9") emits facebook-share with data {"result":"post-9"}.
        Map<String, Object> map = new HashMap<>();
        map.put("result", result);
        compon.dispatchEvent(event, map);
    }

    static void onLogin(String result) {
        onResult("facebook-login", result);
    }

    static void onInvited(String result) {
        onResult("facebook-invited", result);
    }

    static void onGetInvitedFriends(String result) {
        onResult("facebook-invitable-friends", result);
    }

    static void onShare(String result) {
        onResult("facebook-share", result);
    }

    static void onGetApprequestsId(String result) {
        onResult("facebook-apprequests", result);
    }
}
