/*
 * Base activity that keeps the signed-in user's status in sync with the activity lifecycle.
 * onCreate loads the session preferences, the stored account key and the current Firebase user
 * once, so a sign-in after creation is not seen until the activity is recreated. onResume starts
 * the background service if it is not running, then stores status 2 and pushes it with
 * updateUserStatus. onPause stores status 1 and pushes it the same way.
 */
package io.garronex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.garronex.api.FirebaseHelper;
import io.garronex.service.RapoMainService;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

public class BaseAppCompatActivity extends AppCompatActivity {
    private FirebaseUser loggedInUser;
    private SharedPreferences mSession;
    private String loggedInUserId;
    private FirebaseHelper firebaseHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("@MainDebug", "Called!!!");
        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", null);
        loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
        firebaseHelper = new FirebaseHelper(getApplicationContext());
    }

    @Override
    protected void onResume() {
        Log.d("@MainDebug", "Called!!!!!" + System.currentTimeMillis());
        try {
            // Only a signed-in user triggers the service start and the status update. The stored
            // account key is forwarded to the service as an extra and may be null.
            if (loggedInUser != null && loggedInUser.getUid() != null) {
                Intent rapoService = new Intent(getApplicationContext(), RapoMainService.class);
                if (!Helper.isServiceRunning(RapoMainService.class, getApplicationContext())) {
                    Log.d("@MainDebug", "Starting service....");
                    rapoService.putExtra("loggedInUserId", loggedInUserId);
                    rapoService.putExtra("fb_token", "");
                    startService(rapoService);
                } else {
                    Log.d("@MainDebug", "Service is running....");
                }
                // apply writes asynchronously here, while onPause uses commit so that status 1 is
                // on disk before the preferences go to updateUserStatus.
                mSession.edit().putInt("user_online_status", 2).apply();
                firebaseHelper.updateUserStatus(mSession, 200);
            } else {
                Log.d("@MainDebug", "User not logged in....");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // super.onResume runs after the status work, and exceptions are caught so the activity
        // still resumes.
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            if (loggedInUser != null) {
                if (loggedInUser.getUid() != null) {
                    mSession.edit().putInt("user_online_status", 1).commit();
                    firebaseHelper.updateUserStatus(mSession, 3000);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }
}
