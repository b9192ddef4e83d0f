/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is saved through DataManager and
 * marked unsent when it differs from the token last recorded as sent. Each incoming message is
 * rebroadcast inside the process under the action "OneDayNotification", with the RemoteMessage as
 * the extra of the same name, so receivers registered with LocalBroadcastManager can handle it.
 */
package com.brisanix.oneday;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brisanix.oneday.domain.DataManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getName();

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DataManager dataManager = new DataManager(this);
        dataManager.setDeviceToken(token);
        // The getter already sees the new token because apply() updates the in-memory preferences
        // at once; a matching sent token leaves the flag unchanged.
        if (!dataManager.getDeviceToken().equals(dataManager.getSentDeviceToken())) {
            dataManager.setDeviceTokenSent(false);
        }
        Log.i(TAG, "onNewToken: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Intent intent = new Intent("OneDayNotification");
        intent.putExtra("OneDayNotification", remoteMessage);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
