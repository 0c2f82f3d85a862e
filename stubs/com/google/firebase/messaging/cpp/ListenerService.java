/*
 * Stand-in for Firebase-for-Unity's listener service, which no registry serves. In the game it
 * hands each message and token on to the Unity side; here the game is the host, so it hands them
 * on to logcat.
 */
package com.google.firebase.messaging.cpp;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ListenerService extends FirebaseMessagingService {

    private static final String TAG = "FIREBASE_LISTENER";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived from=" + message.getFrom() + " data=" + message.getData());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken token=" + token);
    }
}
