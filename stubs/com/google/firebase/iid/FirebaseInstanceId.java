// Stand-in for Firebase's instance id (the push service is not to be had here): the same token
// that FirebaseMessaging keeps.
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never null here, unlike the SDK before a token exists.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }
}
