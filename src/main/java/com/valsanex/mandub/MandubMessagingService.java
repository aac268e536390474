package com.valsanex.mandub;

import com.google.firebase.messaging.FirebaseMessagingService;

/** Hands each new push token to the bridge. */
public class MandubMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        MandubBridge.setFcmToken(token);
    }
}
