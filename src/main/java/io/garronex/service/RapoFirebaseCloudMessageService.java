/*
 * Handles Firebase Cloud Messaging callbacks. Each new registration token is sent to the
 * saveDeviceToken callable function, and each received message is logged and brings MainActivity
 * forward. The FirebaseFunctions client is created in onCreate, which the service lifecycle runs
 * before these callbacks, and sendNewTokenToServer uses it.
 */
package io.garronex.service;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.garronex.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class RapoFirebaseCloudMessageService extends FirebaseMessagingService {
    public static final String TAG = "@FCMDebug";
    private FirebaseFunctions mFunctions;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "@FCM service is running....");
        mFunctions = FirebaseFunctions.getInstance();
    }

    /**
     * Called by the messaging library when a token is issued or replaced. The token is uploaded at
     * once, and a failed upload is not retried here.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New token received");
        sendNewTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Request From :" + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "#" + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Every received message starts MainActivity. FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from a service context. On Android 10 and later, the platform limits activity
        // starts from the background, so this may show nothing while the app is not visible.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        Log.d("@FCMDebug", "New message received :" + remoteMessage.getMessageId() + "@" + remoteMessage.getMessageType() + "#" + remoteMessage.getFrom());
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onDeletedMessages() {
        Log.d("@FCMDebug", "Message deleted!!!!");
        super.onDeletedMessages();
    }

    /**
     * Sends the token with device "a" and logs whether the response map's status equals "ok". A
     * failed call, a null response or a missing status is caught and logged only.
     */
    public void sendNewTokenToServer(String token) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("token", token);
            data.put("device", "a");
            Log.d(TAG, "#Resp :" + data.get("device"));
            this.mFunctions.getHttpsCallable("saveDeviceToken").call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                Map<String, Object> resp = (HashMap<String, Object>) task.getResult().getData();
                                Log.d(TAG, "#Resp :" + resp);
                                if (resp != null && resp.get("status").toString().equals("ok")) {
                                    Log.d(TAG, "Token updated successfully in server!!!");
                                } else {
                                    Log.d(TAG, "Token update failed");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(TAG, "Token update failed " + e.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "@FCM service is destroying....");
        super.onDestroy();
    }

}
