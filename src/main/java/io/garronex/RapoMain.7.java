package io.garronex;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import io.garronex.api.FirebaseHelper;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.RapoChannel;
import io.garronex.model.UserAccount;
import io.garronex.receiver.RapoDownloadChannelPagesReceiver;
import io.garronex.service.RapoCallService;
import io.garronex.service.RapoDownloadChannelPagesService;
import io.garronex.service.RapoMainService;
import io.garronex.util.BasicTimers;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class RapoMain extends BaseAppCompatActivity implements
        RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,
        RapoChatQueueDialogFragment.ChatQueueHandler,
        RapoCallQueueDialogFragment.CallQueueHandler,
        RapoPersonalInviteDialogFragment.PersonalInviteHandler,
        RapoNotificationsDialogFragment.NotificationHandler {



    private String fbToken,loggedInUserId;

    /**
     * These are static, so they outlive a single RapoMain instance. isLogout is reset in onDestroy
     * and again once logout finishes.
     */
    private static boolean isLogout,isFBLogin;

    private Context mContext;
    private SharedPreferences mSession;
    /**
     * mAuth, its listener and the Google sign-in objects are static and are nulled in onDestroy.
     * onResume recreates mAuth and firebaseHelper when they are null.
     */
    private static FirebaseAuth mAuth;
    private static FirebaseAuth.AuthStateListener mAuthListener;
    private static GoogleApiClient googleApiClient;
    private static GoogleSignInOptions googleSignInOptions;

    private ProgressDialog progressDialog;



    private RelativeLayout panelCallLog;

    private RelativeLayout panelChannelPageChatCounts;
    private RelativeLayout panelChannelPageCallCounts;


    private TabLayout mainTabLayout;
    private RapoMainViewPagerAdapter rapoMainViewPagerAdapter;

    private String clickFrom;

    private UserAccountDAO userAccountDAO;
    private UserAccount userAccount;

    private RapoDBHelper dbHelper;
    private FirebaseHelper firebaseHelper;

    private boolean isCallQueueDialogOpen;

    private static Timer channelPageTitleTimer;

    private FirebaseFirestore firebaseFirestore;


    private String expandChannelFBID;

    private boolean isVersionCheckDone;

    private Dialog newChannelDialog,joinDialog,inviteDialog;

    private BasicTimers.TaskHandle connectedTimer;


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("@AppStausR", mSession.getInt("init_data_status", 0) + "##" + RapoAppObserver.getStatus() + "##" + RapoAppStatusTracker.isApplicationInForeground()+"#"+ RapoAppStatusTracker.isApplicationVisible());
        try {
            if (firebaseHelper == null) {
                firebaseHelper = new FirebaseHelper(getApplicationContext());
            }
            if (mAuth == null) {
                mAuth = FirebaseAuth.getInstance();
            }
            // Position 1 is the personal tab and position 0 the business tab. Each lookup is
            // null-checked because the adapter may not have created the fragment yet.
            if(!mSession.getBoolean("has_more_imei",false) && (RapoMainPersonalFragment)rapoMainViewPagerAdapter.getRegisteredFragment(1)!=null){
                ((RapoMainPersonalFragment)rapoMainViewPagerAdapter.getRegisteredFragment(1)).hideLoadContacts();
            }
            Log.d("@HomeActivity", "Main Resumed!!!" + mSession.getBoolean("is_personal_chat_updated", false));

            // Reloading while the queue dialog is open makes it show changes made while the
            // activity was paused.
            if (isCallQueueDialogOpen) {
                reloadCallQueueList();
            }

            // Each refresh below runs 1000 ms after resume and clears its flag only if the
            // fragment is registered. If the fragment is missing, the flag stays true and the
            // refresh is retried on the next resume.
            if (mSession.getBoolean("is_pages_services_updated", false)) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0) != null) {
                                    Log.d("@NoChannelDebug","#830");
                                    ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).initData(expandChannelFBID,false);
                                    // commit() writes the flag synchronously, so a resume that
                                    // follows immediately does not see the old true value.
                                    mSession.edit().putBoolean("is_pages_services_updated", false).commit();
                                }
                            }
                        },
                        1000);
            }

            if (mSession.getBoolean("is_channel_data_updated", false)) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0) != null) {
                                    Log.d("@NoChannelDebug","#837");
                                    ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).initData(expandChannelFBID,false);
                                    mSession.edit().putBoolean("is_channel_data_updated", false).commit();
                                }
                            }
                        },
                        1000);
            }

            if (mSession.getBoolean("is_personal_chat_updated", false)) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1) != null) {
                                    ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).initData();
                                    mSession.edit().putBoolean("is_personal_chat_updated", false).commit();
                                }
                            }
                        },
                        1000);
            }


            // This runs at 1200 ms, after the 1000 ms list refreshes. A connectivity status of 0
            // means no network, and 0 or 1 is passed to both tabs to show or hide the offline
            // banner.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            updateMainTabIndicators();

                            Log.d("@NetworkDebug","#"+NetworkUtil.getConnectivityStatus(getApplicationContext()));
                            if(NetworkUtil.getConnectivityStatus(getApplicationContext())==0) {
                                //show no network banner
                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).networkUpdate(0);
                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).networkUpdate(0);
                            }else{
                                //hide
                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).networkUpdate(1);
                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).networkUpdate(1);
                            }


            }},1200);

            // While this screen is in front, no chat is open, so the open-chat flags and the open
            // conversation id are reset.
            mSession.edit().putBoolean("is_channel_chat_opened", false).putBoolean("is_personal_chat_opened", false).putString("open_conversation_fbid", "")
                    .apply();
            if(clickFrom!=null && clickFrom.equals("notification")) {
                NotificationManagerCompat.from(mContext).cancel(3967576);
            }
            if (mSession.getBoolean("has_chat_queues",false)) {
                panelChannelPageChatCounts.setVisibility(View.VISIBLE);
            }else{
                panelChannelPageChatCounts.setVisibility(View.GONE);
            }
            if (mSession.getBoolean("has_call_queues",false)) {
                panelChannelPageCallCounts.setVisibility(View.VISIBLE);
            }else{
                panelChannelPageCallCounts.setVisibility(View.GONE);
            }



            updateCallQueueData();
            updateNotificationData();
            // Receivers are registered here and unregistered in onPause, and the two must stay
            // paired. Unregistering a receiver that is not registered throws, which is why onPause
            // wraps it in try.
            registerReceiver(rapoBroadcastReceiver, new IntentFilter("io.garronex.channel"));
            registerReceiver(callServiceReceiver, new IntentFilter("io.garronex.call_service"));

            // After 2000 ms, and only after a Firebase login, the main service is started with the
            // user id and token unless it is already running.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            try {
                                if(isFBLogin) {
                                    Intent serviceIntent = new Intent(getApplicationContext(), RapoMainService.class);
                                    if (!Helper.isServiceRunning(RapoMainService.class, getApplicationContext())) {
                                        serviceIntent.putExtra("loggedInUserId", loggedInUserId);
                                        serviceIntent.putExtra("fb_token", fbToken);
                                        startService(serviceIntent);
                                    }

                                    if(!isVersionCheckDone){
                                        checkAppVersion();
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    },
                    2000);

            //update list if count updated from service
            if (mSession.getBoolean("is_count_updated", false)) {
                if ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0) != null) {
                    Log.d("@NoChannelDebug","#903");
                    ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).initData(expandChannelFBID, false);
                    //reset
                    mSession.edit().putBoolean("is_count_updated", false).apply();
                }
            }

            Log.d("@ServiceTest","#"+Helper.isServiceRunning(RapoMainService.class, getApplicationContext()));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("@AppStausP", RapoAppObserver.getStatus() + "#" + RapoAppStatusTracker.isApplicationInForeground()+"#"+ RapoAppStatusTracker.isApplicationVisible());

        try {
            Log.d("@RapoMainDebug", "Home Page Paused!!!" + isLogout + "#" + firebaseHelper);
            unregisterReceiver(rapoBroadcastReceiver);
            unregisterReceiver(callServiceReceiver);
        }catch(Exception e){
            Log.d("@AppStausP","Error :"+e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isLogout = false;
        Log.d("@HomeActivity", "Home Page destroyed!!!");
        //need to deactivate user
        if (firebaseHelper != null) {
            // The offline status is stored in the session before updateUserStatus reads the
            // session to push it.
            mSession.edit().putInt("user_online_status", 0).apply();
            firebaseHelper.updateUserStatus(mSession, 2000);
        }

        if(mAuth!=null) {
            // The listener is removed before mAuth and mAuthListener are nulled further down, so
            // the static auth instance keeps no reference to it.
            mAuth.removeAuthStateListener(mAuthListener);
        }
        if(connectedTimer!=null){
            connectedTimer.invalidate();
            connectedTimer = null;
        }

        if(joinDialog!=null && joinDialog.isShowing()) {
            joinDialog.dismiss();
            joinDialog=null;
        }
        if(inviteDialog!=null && inviteDialog.isShowing()) {
            inviteDialog.dismiss();
            inviteDialog=null;
        }
        // Clearing these references stops the static fields and dialogs from keeping objects from
        // this destroyed instance alive.
        channelPageTitleTimer = null;
        mainTabLayout = null;
        googleApiClient = null;
        googleSignInOptions = null;
        mAuth = null;
        mAuthListener = null;
        firebaseHelper = null;
        dbHelper = null;
        userAccountDAO = null;
        newChannelDialog = null;
        progressDialog = null;
    }

    /**
     * Integer.MAX_VALUE means the list of running services is not capped. On newer Android
     * versions this call reports only this app's own services, which covers the classes checked
     * here.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showConnectMeViaLink(){
        try {
            FragmentManager fm = getSupportFragmentManager();
            RapoPersonalInviteDialogFragment rapoPersonalInviteDialogFragment = new RapoPersonalInviteDialogFragment();
            rapoPersonalInviteDialogFragment.setHandler(this);
            rapoPersonalInviteDialogFragment.show(fm, "personal_invite");
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    //debugging purpose for call service
    private SimpleDateFormat sdp = new SimpleDateFormat("dd-MM-yyy HH:mm:ss");
    private String callLog = null;
    private TextView txtCallLog;
    /**
     * Debug view of call_log.txt at the root of external storage, with a timestamp and the call
     * service's running state appended.
     */
    private void showCallLog(){
        try {
            File root = Environment.getExternalStorageDirectory();
            File file = new File(root, "call_log.txt");
            if (file.exists()) {
                Log.d("@RapoCallService","#"+file.length());
                FileInputStream stream = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();

                // callLog is first used as the line buffer and then replaced by the whole file
                // text once the loop ends.
                while ((callLog = reader.readLine()) != null) {
                    sb.append(callLog + System.getProperty("line.separator"));
                }
                stream.close();
                callLog = sb.toString();
                reader.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        callLog = callLog + System.getProperty("line.separator") + sdp.format(new Date()) + ": IS Call Service is Running :" + isServiceRunning(RapoCallService.class)+"#" + System.getProperty("line.separator");
        if(callLog!=null) {
            panelCallLog.setVisibility(View.VISIBLE);
            try {
                txtCallLog.setText(callLog);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Logout is strictly ordered. Nothing is cleared unless the Firestore write of last_logout
     * succeeds, so on failure the user stays signed in with all local data intact. Each later
     * local step runs only if the one before it worked.
     */
    public void logoutHandler(){
        try {
            Map<String, Object> deviceInfo = new HashMap<>();
            // A server timestamp records the logout time from the server clock, not the device
            // clock.
            deviceInfo.put("last_logout", FieldValue.serverTimestamp());
            Log.d("@DeviceDebug", "#" + deviceInfo);
            // merge keeps the other fields already in the android settings document and only adds
            // or overwrites last_logout.
            firebaseFirestore.collection("user_details").document(loggedInUserId).
                    collection("settings").document("android").set(deviceInfo, SetOptions.merge())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull final Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d("@DeviceDebug", "device settings updated!!!");
                                isLogout = true;
                                mSession.edit().putInt("user_online_status", 0).putInt("user_mobile_status", 0).apply();
                                firebaseHelper.updateUserStatus(mSession, 100);

                                //clear queues as those are not needed anymore
                                mSession.edit().putString("chat_queue_list", null).putString("call_queue_list", null).putBoolean("has_chat_queues", false).putBoolean("has_call_queues", false).commit();

                                // Slash-separated keys make this one multi-path updateChildren
                                // call, so agent_status and android_status are written together or
                                // not at all.
                                Map<String, Object> statusUpdate = new HashMap<>();
                                statusUpdate.put("user_status/" + loggedInUserId + "/agent_status", 0);
                                statusUpdate.put("user_status/" + loggedInUserId + "/device/android_status", 0);
                                FirebaseDatabase.getInstance().getReference().updateChildren(statusUpdate, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            Log.d("@Logout", "User status updated to offline!!!");
                                        }
                                    }
                                });

                                clearDeviceLoginNotification("Web");
                                clearDeviceLoginNotification("iOS");

                                Log.d("@Logout", "Provider :" + userAccount.getUserLoginProvider());
                                // Firebase sign-out happens only when a Firebase login was
                                // recorded. The AuthUI sign-out further down always runs once
                                // local data is gone.
                                if (mAuth != null && isFBLogin) {
                                    mAuth.signOut();
                                    Log.d("@Logout", "Firebase logout!!!");
                                }

                                //stop main service
                                Intent tIntent = new Intent(getApplicationContext(), RapoMainService.class);
                                if (Helper.isServiceRunning(RapoMainService.class, getApplicationContext())) {
                                    if (getApplicationContext().stopService(tIntent)) {
                                        Log.d("@Logout", "Service stopped!!!");
                                    }
                                } else {
                                    Log.d("@Logout", "Service is not running!!!");
                                }


                                // Both database handles are closed first so Rapo.db is not held
                                // open while deleteDatabase removes it.
                                if (dbHelper.getWritableDatabase().isOpen()) {
                                    dbHelper.getWritableDatabase().close();
                                }
                                if (dbHelper.getReadableDatabase().isOpen()) {
                                    dbHelper.getReadableDatabase().close();
                                }

                                // Cache clearing, preference wiping, AuthUI sign-out and the jump
                                // to MainActivity all depend on this delete returning true. If it
                                // fails, the activity stays open with the preferences still
                                // present.
                                if (mContext.deleteDatabase("Rapo.db")) {
                                    Log.d("@Logout", "Database is deleted!!!");

                                    //need to clear cache also
                                    deleteCache(getApplicationContext());

                                    // commit() is synchronous, so the preferences are empty before
                                    // the sign-out callback relaunches the app and reads them
                                    // again.
                                    if (mSession.edit().clear().commit()) {
                                        Log.d("@Logout", "Session data cleared!!!");

                                        AuthUI.getInstance()
                                                .signOut(RapoMain.this)
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        // The sign-out callback may not arrive on the main
                                                        // thread, so starting the activity and calling
                                                        // finish() is moved onto the UI thread.
                                                        RapoMain.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                isLogout = false;
                                                                //open main activity
                                                                Intent mainAct = new Intent(mContext, MainActivity.class);
                                                                // CLEAR_TOP together with NEW_TASK starts
                                                                // MainActivity from the application context, and
                                                                // finish() then drops this screen so Back cannot
                                                                // return to it after logout.
                                                                mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                startActivity(mainAct);
                                                                finish();
                                                            }
                                                        });
                                                    }
                                                });


                                    }
                                }
                            } else {
                                // getException() is non-null only for failed tasks, which is the
                                // only case handled in this branch.
                                Log.d("@DeviceDebug", "Device settings update failed!" + task.getException().getMessage());
                            }
                        }
                    });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * "iOS" cancels notification 7689, and every other value, including "Web", cancels 7690.
     */
    private void clearDeviceLoginNotification(String deviceType) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelling the notification message..!!!
        mNotificationManager.cancel(deviceType.equals("iOS") ? 7689 : 7690);
        Log.d("@DeviceNotifi", deviceType + " notification cleared!!!");
    }

    /**
     * Exceptions are swallowed, so a failed cache delete never stops logout.
     */
    public void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (deleteDir(dir)) {
                Log.d("@Logout", "App cache deleted!!!");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works depth first, because File.delete() cannot remove a non-empty directory. It stops at
     * the first failure and returns false, which can leave the tree partly deleted. A null or
     * missing path also returns false.
     */
    public boolean deleteDir(File dir) {
        Log.d("@Logout","Cache dir :"+dir.getAbsolutePath());
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


    @Override
    public boolean isFBLogin() {
        return isFBLogin;
    }

    @Override
    public void downloadChannelPages( RapoChannel rapoChannel) {
        if(NetworkUtil.getConnectivityStatus(getApplicationContext())==0) {
            Toast.makeText(mContext, "Please check internet connection!", Toast.LENGTH_SHORT).show();
        }else{
            if(isFBLogin) {
                Log.d("@PageDebug", "Downloading channel pages....!!!downloadChannelPages");
                Bundle params = new Bundle();
                params.putString("loggedInUserId", loggedInUserId);
                params.putLong("channelId", rapoChannel.getId());
                params.putString("channelKey", rapoChannel.getKey());
                params.putInt("channelType", rapoChannel.getcType());
                params.putString("pageKey", null);
                params.putString("action", "all_pages_only");
                RapoDownloadChannelPagesService.enqueue(getApplicationContext(), params, new RapoDownloadChannelPagesReceiver(new Handler()));
            }else{
                Log.d("@RapoMainDebug","Firebase login not done!!!");
            }
        }
    }
}
