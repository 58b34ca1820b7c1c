/*
 * Fetches one channel listed under the logged-in user in user_channels and saves it locally as a
 * Channel with cType 3. onHandleIntent reads the user id, token, type and optional channel id.
 * After that, both an auth state listener and a custom-token sign-in can call downloadChannel.
 * That method detaches the listener and reads the user's record for the channel. If the record has
 * cr_by and cr_date, it reads the channel details from rapo_channels under the creator's id. Only
 * a successful insert sets result to RESULT_OK and broadcasts channel_downloaded with the channel
 * id.
 */
package io.garronex.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;

import java.util.HashMap;
import java.util.Map;

public class DownloadUserChannelService extends IntentService {
    private final String LOG_TAG = "@DownloadChannel";
    private String loggedInUserId;
    private String personalChannelFBID;
    /**
     * Set only when the intent carries channel_fbid; otherwise it keeps its current value, which
     * is null on a fresh instance.
     */
    private String channelFBID;
    private String fbToken;
    /**
     * Checked only by the sign-in callback, so it stops that callback from starting a second
     * download after the listener has started one.
     */
    private boolean isDownloadInit = false;
    private RapoDBHelper rapoDBHelper;
    private ChannelDAO channelDAO;
    private FirebaseAuth mAuth;
    /**
     * Starts as RESULT_CANCELED; saving the channel sets it to RESULT_OK just before the
     * broadcast.
     */
    private int result = Activity.RESULT_CANCELED;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private DatabaseReference databaseReference;
    private String type;
    /**
     * No-arg constructor used when the system creates the service; the string names the worker
     * thread.
     */
    public DownloadUserChannelService() {
        super("DownloadUserChannelService");
    }

    public DownloadUserChannelService(String name) {
        super(name);
    }


    /**
     * Only registers callbacks and returns, so downloadChannel runs later in Firebase callbacks.
     * Exceptions, including the one a null intent causes, are printed and logged.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            loggedInUserId = intent.getStringExtra("loggedInUserId");
            fbToken = intent.getStringExtra("fb_token");
            type = intent.getStringExtra("type");
            if(intent.hasExtra("channel_fbid"))
                channelFBID = intent.getStringExtra("channel_fbid");
            rapoDBHelper= RapoDBHelper.getRapoDBInstance(getApplicationContext());
            channelDAO =ChannelDAO.getInstance( rapoDBHelper );
            Log.d(LOG_TAG,loggedInUserId+"##"+(fbToken != null ? "<token>" : null));

            databaseReference = FirebaseDatabase.getInstance().getReference();
            mAuth = FirebaseAuth.getInstance();
            // Detaches a listener left by an earlier intent on this instance before replacing it,
            // so the old and new listeners cannot both start downloads.
            if (mAuthListener != null)
                mAuth.removeAuthStateListener(mAuthListener);
            // Fires once on registration with the current state, so an existing session starts the
            // download immediately.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        Log.d(LOG_TAG, "User logged in");
                        // This path sets the flag without checking it; downloadChannel removes
                        // this listener, which stops it from firing again.
                        isDownloadInit = true;
                        downloadChannel(channelFBID);

                    } else {
                        Log.d(LOG_TAG, "User not logged in");
                    }
                }
            };

            // Attach the Auth state listener.
            mAuth.addAuthStateListener(mAuthListener);
            if (mAuth != null && fbToken != null && !fbToken.equals("")) {
                mAuth.signInWithCustomToken(fbToken)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(LOG_TAG, "Auth:onComplete " + task.isSuccessful());
                                if (task.isSuccessful()) {
                                    if (!isDownloadInit) {
                                        isDownloadInit = true;
                                        downloadChannel(channelFBID);
                                    }
                                } else {
                                    Log.d(LOG_TAG, "Authentication failed!!!" + task.getException().getMessage());
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG,"Error :"+e.getMessage());
        }
    }

    /**
     * Removing the listener first stops later auth changes from re-entering this method through
     * it; the sign-in callback is separately guarded by isDownloadInit. This method uses its own
     * root reference, not the databaseReference field.
     */
    private void downloadChannel(final String channelFBID) {
        if (mAuth != null && mAuthListener != null)
            mAuth.removeAuthStateListener(mAuthListener);
        final DatabaseReference rootReference = FirebaseDatabase.getInstance().getReference();
        rootReference.child("user_channels/" + loggedInUserId+"/"+channelFBID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // A value that is not a map, such as a bare number, is ignored, and nothing is
                    // saved.
                    if (dataSnapshot.getValue() instanceof HashMap) {
                        final Map userChannelData = (HashMap<String, Object>) dataSnapshot.getValue();
                        // Both keys are required. cr_by names the owner whose rapo_channels node
                        // holds the details, and cr_date is parsed as a long, so a non-numeric
                        // value throws.
                        if (userChannelData != null && userChannelData.containsKey("cr_by") && userChannelData.containsKey("cr_date")) {
                            final Channel userChannel = new Channel();
                            // Every channel saved by this service gets cType 3 and status 1.
                            userChannel.setcType(3);
                            // Optional; when present, a stored "2" becomes subscribe status 2.
                            // Otherwise the value is left unset.
                            if(userChannelData.containsKey("status"))
                                userChannel.setSubscribeChannelStatus(Integer.parseInt(userChannelData.get("status").toString()));
                            userChannel.setStatus(1);
                            userChannel.setFbId(channelFBID);
                            userChannel.setCrBy(String.valueOf(userChannelData.get("cr_by")));
                            userChannel.setCrDate(Long.parseLong(userChannelData.get("cr_date").toString()));
                            // Details come from rapo_channels/<owner>/<channel id>. A missing
                            // title, desc, color_code or logo is stored as text, as
                            // DownloadChannelsService does.
                            rootReference.child("rapo_channels/" + userChannel.getCrBy()+"/"+userChannel.getFbId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                        if (dataSnapshot.getValue() instanceof HashMap) {
                                            HashMap rapoUserChannelData = (HashMap<String, Object>) dataSnapshot.getValue();
                                            userChannel.setTitle(String.valueOf(rapoUserChannelData.get("title")));
                                            userChannel.setDesc(String.valueOf(rapoUserChannelData.get("desc")));
                                            userChannel.setColorCode(String.valueOf(rapoUserChannelData.get("color_code")));
                                            userChannel.setChannelLogoUrl(String.valueOf(rapoUserChannelData.get("logo")));
                                            Log.d(LOG_TAG,"Need to save user channel "+userChannel.getTitle());
                                            // Only a positive row id counts as saved; otherwise
                                            // result stays RESULT_CANCELED and no broadcast is
                                            // sent.
                                            long rowId = channelDAO.addChannel(userChannel);
                                            if (rowId > 0) {
                                                Log.d(LOG_TAG, userChannel.getTitle() + " is saved "+rowId);
                                                result = Activity.RESULT_OK;
                                                publishResults("channel_downloaded",channelFBID);
                                            }
                                        }
                                    }
                                }
                                // A cancelled details read ends the work without saving or
                                // broadcasting.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                        }
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Sends action io.garronex.channel with the given receiver tag, the current result and the
     * channel id. It then removes the auth listener if it is still attached and drops the field
     * reference.
     */
    private void publishResults(String receiver, String channelFBID) {
        Intent intent = new Intent("io.garronex.channel");
        intent.putExtra("receiver",receiver);
        intent.putExtra("result", result);
        intent.putExtra("channel_fbid",channelFBID);
        sendBroadcast(intent);
        //Clear the initializations
        if(mAuth!=null && mAuthListener!=null)
            mAuth.removeAuthStateListener(mAuthListener);
        databaseReference = null;
        Log.d("@RapoMainService","Channel downloaded at service!!!"+channelFBID);
        Log.d(LOG_TAG,"Service data cleaned!!!");

    }


}
