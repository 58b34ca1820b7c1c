// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService): no pushes arrive here; tests call the callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(@NonNull String token) {
    }
}
