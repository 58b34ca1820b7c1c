/*
 * Fetches a channel's unique id and unique name from Firebase and stores them locally.
 * onHandleIntent looks up the channel by the channel_fbid extra and signs in with the fb_token
 * custom token. The sign-in callback copies the channel, its id and the database root into fields
 * and calls downloadChannelDetails. That method reads channel_details/<fbId> once, updates the
 * channel through ChannelDAO and, if the update succeeds, calls publishResults. publishResults
 * broadcasts io.garronex.channel within this package, detaches the auth listener and clears the
 * database reference. Work after sign-in runs in Firebase callbacks, not on the service's worker
 * thread.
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

public class DownloadChannelDetailsService extends IntentService {
    private final String LOG_TAG = "@DownloadChannelDetails";
    private RapoDBHelper rapoDBHelper;
    private ChannelDAO channelDAO;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private DatabaseReference databaseReference;
    private String channelFBID, loggedInUserId, fbToken;
    /**
     * Set to RESULT_OK just before publishResults is called, so each broadcast from publishResults
     * carries RESULT_OK.
     */
    private int result = Activity.RESULT_CANCELED;
    private Channel channel;

    public DownloadChannelDetailsService() {
        super("DownloadChannelDetailsService");
    }

    public DownloadChannelDetailsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            loggedInUserId = intent.getStringExtra("loggedInUserId");
            fbToken = intent.getStringExtra("fb_token");
            final String intentChannelFBID = intent.getStringExtra("channel_fbid");
            rapoDBHelper = RapoDBHelper.getRapoDBInstance(getApplicationContext());
            channelDAO = ChannelDAO.getInstance(rapoDBHelper);
            Log.d(LOG_TAG, loggedInUserId + "##" + intentChannelFBID);
            // The channel comes from the local database; if no row matches, it is null and
            // downloadChannelDetails only logs an error.
            final Channel intentChannel = channelDAO.getChannelByFBId(intentChannelFBID);
            final DatabaseReference intentReference = FirebaseDatabase.getInstance().getReference();
            // A one-element array gives the anonymous callbacks a flag they can change, since
            // captured locals must be effectively final.
            final boolean[] intentDownloadInit = {false};

            mAuth = FirebaseAuth.getInstance();
            // If this listener runs first with a signed-in user, it sets this intent's download
            // flag. The sign-in callback then skips the download.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)    {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null)   {
                        Log.d(LOG_TAG, "User logged in");
                        // User is signed in
                        intentDownloadInit[0] = true;
                    } else    {
                        // User is signed out
                        Log.d(LOG_TAG, "User not logged in");
                    }
                }
            };

            // Without a non-empty token, nothing is signed in or downloaded for this intent.
            if(mAuth != null && fbToken != null && !fbToken.equals("")) {
                // The sign-in is asynchronous, so onHandleIntent returns before onComplete runs.
                mAuth.signInWithCustomToken(fbToken)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(LOG_TAG, "Auth:onComplete " + task.isSuccessful());
                                if (task.isSuccessful()) {
                                    if(!intentDownloadInit[0]) {
                                        intentDownloadInit[0] = true;
                                        // downloadChannelDetails reads these fields rather than
                                        // parameters, so they must be set right before the call;
                                        // with several intents in flight, they hold the values
                                        // from whichever callback ran last.
                                        channel = intentChannel;
                                        channelFBID = intentChannelFBID;
                                        databaseReference = intentReference;
                                        downloadChannelDetails();
                                    }
                                } else {
                                    Log.d(LOG_TAG, "Authentication failed!!!" + task.getException().getMessage());
                                }
                            }
                        });
            }
        } catch (Exception rerr) {
            rerr.printStackTrace();
            Log.d(LOG_TAG, "Error :" + rerr.getMessage());
        }
    }

    private void downloadChannelDetails() {
        // Copying the fields into locals keeps this call's channel and id for the later read
        // callback, even if another sign-in overwrites the fields in the meantime.
        final Channel channel = this.channel;
        final String channelFBID = this.channelFBID;
        try {
            if(channel != null && databaseReference != null) {
                // A single-value listener reads the node at channel_details/ plus the local
                // channel's fbId once and then detaches.
                databaseReference.child("channel_details/"+channel.getFbId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // Only a map at the node is used; a missing node or any other
                                // value type ends the work with no broadcast.
                                if (snapshot != null && snapshot.getValue() != null
                                        && snapshot.getValue() instanceof HashMap) {
                                    Map<String, Object> channelDetails = (HashMap<String, Object>)
                                            snapshot.getValue();
                                    if(channelDetails != null && channelDetails
                                            .containsKey("unique_id") && channelDetails
                                            .containsKey("unique_name")) {
                                        // toString turns non-string values into text, so a numeric
                                        // id 42 is stored as "42".
                                        channel.setDomainUniqueId(channelDetails
                                                .get("unique_id").toString());
                                        channel.setDomainUniqueName(channelDetails
                                                .get("unique_name").toString());
                                        Log.d(LOG_TAG, "Need to update channel details " +
                                                channel.getTitle());
                                        // Only a successful local update leads to a broadcast; a
                                        // failed update sends nothing.
                                        if(channelDAO.updateChannelDetails(channel)) {
                                            // The fields are restored from the locals because
                                            // publishResults reads channel and channelFBID from
                                            // them.
                                            DownloadChannelDetailsService.this.channel = channel;
                                            DownloadChannelDetailsService.this.channelFBID = channelFBID;
                                            result = Activity.RESULT_OK;
                                            publishResults();
                                        }
                                    }
                                }
                            }

                            // A cancelled read sends no broadcast and logs nothing.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            } else {
                Log.d(LOG_TAG, "Error :" + channel + "@" + databaseReference);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void publishResults() {
        Intent intent = new Intent("io.garronex.channel");
        // setPackage restricts delivery to components of this app.
        intent.setPackage(getPackageName());
        intent.putExtra("receiver", "channel_details_downloaded");
        intent.putExtra("channel_fbid", channelFBID);
        intent.putExtra("unique_id", channel.getDomainUniqueId());
        intent.putExtra("unique_name", channel.getDomainUniqueName());
        intent.putExtra("result", result);
        sendBroadcast(intent);

        if(mAuth != null && mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        // Clearing the reference makes a later downloadChannelDetails call, made before a new
        // sign-in callback sets it, log an error instead of reading.
        databaseReference = null;
        Log.d(LOG_TAG, "Service data cleaned!!!");
    }
}
