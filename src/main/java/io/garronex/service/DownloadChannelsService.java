/*
 * Signs a user in to Firebase with a custom token taken from the incoming intent, then copies that
 * user's channel records from the Realtime Database into the local channel store and announces the
 * outcome by broadcast. The auth-state listener and the sign-in completion callback can each start
 * the download, and a one-element flag shared by both lets only the first of them do so for a
 * given intent. A "channel_only" request reads one record under rapo_channels and broadcasts
 * channel_downloaded. Any other request runs a chain of single reads: owned channels first, then
 * agent_channels, then user_channels, with the last two taking each channel's title, description,
 * color code and logo from its owner's rapo_channels entry, and it ends with a channels_downloaded
 * broadcast. Instance fields carry the intent's user id and type into the callbacks, which run
 * asynchronously and read those fields when they fire.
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each intent is handled on the IntentService worker thread, but the Firebase work it starts
 * finishes later in listener callbacks, so one instance's fields may be rewritten by a later
 * intent while earlier reads are still pending.
 */
public class DownloadChannelsService extends IntentService {
    private final String LOG_TAG = "@DownloadChannel";
    private RapoDBHelper rapoDBHelper;
    private DatabaseReference databaseReference;
    private ChannelDAO channelDAO;
    private String loggedInUserId;
    private String fbToken;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Starts as RESULT_CANCELED and is set to RESULT_OK only just before a channels_downloaded
     * broadcast. It is never reset, so a channel_downloaded broadcast carries RESULT_CANCELED
     * unless a full download earlier in this instance already set it.
     */
    private int result = Activity.RESULT_CANCELED;
    /**
     * channelFBID is assigned only when the intent has the channel_fbid extra; otherwise it keeps
     * the value from an earlier intent handled by this instance, or stays null.
     */
    private String type, channelFBID;

    /**
     * Holds the Firebase key of the last channel seen whose type field is "p", in either
     * downloadChannel or downloadChannels.
     */
    private String personalChannelFBID;

    /**
     * IntentService needs this no-argument constructor so the platform can create the service; the
     * name labels its worker thread.
     */
    public DownloadChannelsService() {
        super("DownloadChannelsService");
    }

    /**
     * Lets a caller choose the worker thread name instead of the default.
     */
    public DownloadChannelsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent workIntent) {
        try {
            // A null intent makes this line throw; the catch below logs it and nothing is
            // downloaded or broadcast.
            loggedInUserId = workIntent.getStringExtra("loggedInUserId");
            fbToken = workIntent.getStringExtra("fb_token");
            type = workIntent.getStringExtra("type");
            if(workIntent.hasExtra("channel_fbid")){
                channelFBID  = workIntent.getStringExtra("channel_fbid");
            }
            // The DAO is built on this helper and is what every download path below uses to save
            // channels.
            rapoDBHelper = RapoDBHelper.getRapoDBInstance(getApplicationContext());
            channelDAO = ChannelDAO.getInstance(rapoDBHelper);
            Log.d(LOG_TAG, loggedInUserId + "##");
            // All later reads are child paths of this root reference, for example
            // rapo_channels/<user id>/<channel key>.
            databaseReference = FirebaseDatabase.getInstance().getReference();
            // Final copies let the anonymous callbacks capture this intent's type and channel id,
            // while the fields themselves may change when another intent arrives.
            final String intentType = type;
            final String intentChannelFBID = channelFBID;
            // A one-element array is used because a local captured by an anonymous class must be
            // effectively final, yet both callbacks must set it. It is created per intent, so each
            // new intent can start one download.
            final boolean[] intentDownloadInit = {false};
            mAuth = FirebaseAuth.getInstance();
            // Firebase calls this listener once when it is added and again on each sign-in or
            // sign-out, so a user already signed in starts the download before the custom-token
            // sign-in completes.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    if (firebaseAuth.getCurrentUser() != null) {
                        Log.d(LOG_TAG, "User logged in");
                        // Whichever of this listener and the sign-in callback runs first sets the
                        // flag; the other then returns without downloading.
                        if (intentDownloadInit[0]) {
                            return;
                        }
                        intentDownloadInit[0] = true;
                        // Only the exact value "channel_only" selects the single-channel path;
                        // null or any other type runs the full chain.
                        if(intentType !=null && intentType.equals("channel_only")){
                            Log.d("@RapoMainService","Downlaidng channeld id:"+intentChannelFBID);
                            // If no channel_fbid was ever supplied, the id is null and string
                            // concatenation builds rapo_channels/<user id>/null, which normally
                            // has no value and so logs channel not found.
                            downloadChannel(intentChannelFBID);
                        }else {
                            downloadChannels();
                        }

                    } else {
                        // A signed-out state starts nothing. The listener stays registered until a
                        // broadcast removes it, so a later sign-in on this auth instance can still
                        // start the download.
                        Log.d(LOG_TAG, "User not logged in");
                    }
                }
            };
            mAuth.addAuthStateListener(mAuthListener);
            // With a null or empty token no sign-in is attempted, so a download starts only if the
            // listener sees a user who is already signed in.
            if (mAuth != null && fbToken!=null && !fbToken.equals("")) {
                mAuth.signInWithCustomToken(fbToken).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(LOG_TAG, "Auth:onComplete " + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            // A failed sign-in ends this path, though the listener may already
                            // have started a download for an existing user.
                            Log.d(LOG_TAG, "Authentication failed!!!" + task.getException().getMessage());
                        } else {
                            // This intent's flag stops either callback from starting a second
                            // download after the other has started one.
                            if (!intentDownloadInit[0]) {
                                intentDownloadInit[0] = true;
                                if(intentType !=null && intentType.equals("channel_only")){
                                    downloadChannel(intentChannelFBID);
                                }else {
                                    downloadChannels();
                                }

                            }
                        }
                    }
                });
            }

        } catch (Exception ex) {
            // Setup errors, including a missing intent, are only logged; no broadcast is sent.
            ex.printStackTrace();
            Log.d(LOG_TAG, "Error :" + ex.getMessage());
        }
    }

    //Download a single channel from Firebase
    private synchronized void downloadChannel(String channelFbId){
        try{
            databaseReference.child("rapo_channels/" + loggedInUserId+"/"+channelFbId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot ownerchannelSnapshot) {
                    try{
                        // The snapshot must hold an object node, which the database client returns
                        // as a map; a missing path gives a null value and takes the not-found
                        // branch.
                        if(ownerchannelSnapshot!=null && ownerchannelSnapshot.getValue()!=null && ownerchannelSnapshot.getValue() instanceof HashMap){
                            Map<String, Object> ownerChannel = (HashMap<String, Object>) ownerchannelSnapshot.getValue();
                            // Records without title or cr_by are skipped with no log and no
                            // broadcast.
                            if(ownerChannel!=null && ownerChannel.containsKey("title") && ownerChannel.containsKey("cr_by")){
                                Channel channel = new Channel();
                                channel.setFbId(ownerchannelSnapshot.getKey());
                                // Only type "p" marks a personal channel with cType -1; otherwise
                                // setcType is not called and the Channel keeps its default.
                                if(ownerChannel.containsKey("type") && ownerChannel.get("type").toString().equals("p")){
                                    // personal channel
                                    channel.setcType(-1);
                                    personalChannelFBID = channel.getFbId();
                                }
                                // String.valueOf turns a missing desc, color_code or logo into the
                                // text "null" rather than leaving the field null.
                                channel.setTitle(String.valueOf(ownerChannel.get("title")));
                                channel.setDesc(String.valueOf(ownerChannel.get("desc")));
                                channel.setCrBy(String.valueOf(ownerChannel.get("cr_by")));
                                // cr_date is not checked above; a missing or non-numeric value
                                // throws here, and the catch below logs it, so nothing is saved or
                                // broadcast.
                                channel.setCrDate(Long.parseLong(ownerChannel.get("cr_date").toString()));
                                channel.setColorCode(String.valueOf(ownerChannel.get("color_code")));
                                channel.setChannelLogoUrl(String.valueOf(ownerChannel.get("logo")));
                                Log.d(LOG_TAG, "Need to save owner channel :" + channel.getTitle());
                                // The broadcast below depends on addChannel returning a positive
                                // row id; any other result sends no broadcast and leaves the auth
                                // listener registered.
                                long rowId = channelDAO.addChannel(channel);
                                if (rowId > 0) {
                                    Log.d(LOG_TAG, channel.getTitle() + " is saved " + rowId);
                                    publishResults("channel_downloaded",channel.getFbId());
                                }
                            }
                        }else{
                            Log.d(LOG_TAG, "channel not found!!!!");
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        Log.d(LOG_TAG, "Download channel Error :" + ex.getMessage());
                    }
                }

                // A cancelled read sends no broadcast.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }catch (Exception e){
                e.printStackTrace();
        }
    }

    private void downloadChannels() {
        try {
            if (databaseReference != null) {
                Log.d(LOG_TAG, "Downloading channels...."+databaseReference.getRoot().toString());
                // Reads every channel under rapo_channels/<user id> in one snapshot; each child
                // key becomes that channel's fbId.
                databaseReference.child("rapo_channels/" + loggedInUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot ownerChannelsSnapshot) {
                        try {
                            if (ownerChannelsSnapshot != null && ownerChannelsSnapshot.getValue() != null && ownerChannelsSnapshot.getValue() instanceof HashMap) {
                                Log.d(LOG_TAG, "Size " + ownerChannelsSnapshot.getChildrenCount());
                                for (DataSnapshot ownerchannelSnapshot : ownerChannelsSnapshot.getChildren()) {
                                    // Children that are not object nodes are skipped without a
                                    // log.
                                    if (ownerchannelSnapshot != null && ownerchannelSnapshot.getValue() != null && ownerchannelSnapshot.getValue() instanceof HashMap) {
                                        Map<String, Object> ownerChannel = (HashMap<String, Object>) ownerchannelSnapshot.getValue();
                                        // Uses the same required keys as downloadChannel: a child
                                        // without title and cr_by is not saved, but the loop goes
                                        // on.
                                        if (ownerChannel != null && ownerChannel.containsKey("title") && ownerChannel.containsKey("cr_by")) {
                                            Channel channel = new Channel();
                                            channel.setFbId(ownerchannelSnapshot.getKey());
                                            if(ownerChannel.containsKey("type") && ownerChannel.get("type").toString().equals("p")){
                                                // personal channel
                                                channel.setcType(-1);
                                                personalChannelFBID = channel.getFbId();
                                            }
                                            channel.setTitle(String.valueOf(ownerChannel.get("title")));
                                            channel.setDesc(String.valueOf(ownerChannel.get("desc")));
                                            channel.setCrBy(String.valueOf(ownerChannel.get("cr_by")));
                                            // cr_date is not checked above. If it is missing or
                                            // not numeric, the exception ends this whole pass in
                                            // the catch below, which still requests member
                                            // channels.
                                            channel.setCrDate(Long.parseLong(ownerChannel.get("cr_date").toString()));
                                            channel.setColorCode(String.valueOf(ownerChannel.get("color_code")));
                                            channel.setChannelLogoUrl(String.valueOf(ownerChannel.get("logo")));
                                            Log.d(LOG_TAG, "Need to save owner channel :" + channel.getTitle());
                                            // Unlike downloadChannel, this path sends no
                                            // per-channel broadcast; its only broadcast comes at
                                            // the end of downloadUserChannels.
                                            long rowId = channelDAO.addChannel(channel);
                                            if (rowId > 0) {
                                                Log.d(LOG_TAG, channel.getTitle() + " is saved " + rowId);
                                            }
                                        }

                                    }
                                }
                                // This call, together with the ones in the else branch and the
                                // catch, requests member channels whether owned channels were
                                // saved, absent or failed part way.
                                downloadMemberChannels();
                            } else {
                                Log.d(LOG_TAG, "No Owner channels found!!!!");
                                downloadMemberChannels();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.d(LOG_TAG, "Owner Error :" + ex.getMessage());
                            downloadMemberChannels();
                        }
                    }

                    // A cancelled read ends the chain here: member and subscribed channels are not
                    // requested and no broadcast is sent.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            } else {
                // This path stops the chain with no broadcast.
                Log.d(LOG_TAG, "Firebase is null");
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.d(LOG_TAG,"Download error :"+e.getMessage());
        }


    }

    /**
     * Reads agent_channels/<user id>, whose children are keyed by channel id and name the creator
     * in cr_by. Each becomes a member channel (cType 1) whose details come from
     * rapo_channels/<cr_by>/<channel id>.
     */
    private void downloadMemberChannels() {
        Log.d(LOG_TAG, "Downloading member channels agent_channels/" + loggedInUserId);
        databaseReference.child("agent_channels/" + loggedInUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot agentChannelsList) {
                try {
                    if (agentChannelsList != null && agentChannelsList.getValue() != null && agentChannelsList.getValue() instanceof HashMap) {
                        for (DataSnapshot memberChannelSnapshot : agentChannelsList.getChildren()) {
                            if (memberChannelSnapshot != null && memberChannelSnapshot.getValue() != null && memberChannelSnapshot.getValue() instanceof HashMap) {
                                String memberChKey = memberChannelSnapshot.getKey();
                                Map<String, Object> memberChannel = (HashMap<String, Object>) memberChannelSnapshot.getValue();
                                Log.d(LOG_TAG, "Member channel key:" + memberChKey + "###" + memberChannel.get("cr_by") + "###" + memberChannel.get("cr_date"));

                                // Entries lacking cr_by or cr_date are skipped; cr_by is needed to
                                // build the owner path below.
                                if (memberChannel.containsKey("cr_by") && memberChannel.containsKey("cr_date")) {

                                    final Channel memberCh = new Channel();
                                    // member channel
                                    memberCh.setcType(1);
                                    memberCh.setFbId(memberChKey);
                                    memberCh.setCrBy(memberChannel.get("cr_by").toString());
                                    // A non-numeric cr_date throws into the outer catch, which
                                    // drops the remaining entries but still moves on to user
                                    // channels.
                                    memberCh.setCrDate(Long.parseLong(memberChannel.get("cr_date").toString()));
                                    Log.d(LOG_TAG, "Member owner channel path: rapo_channels/" + memberCh.getCrBy() + "/" + memberCh.getFbId());
                                    // Each member channel gets its own read, and memberCh is final
                                    // so this callback fills in the same object created above.
                                    databaseReference.child("rapo_channels/" + memberCh.getCrBy() + "/" + memberCh.getFbId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot ownerChannelSnapShot) {
                                            // If the owner record is missing, the member channel
                                            // is not saved at all.
                                            if (ownerChannelSnapShot != null && ownerChannelSnapShot.getValue() != null && ownerChannelSnapShot.getValue() instanceof HashMap) {
                                                Map<String, Object> ownerChannel = (HashMap<String, Object>) ownerChannelSnapShot.getValue();
                                                // A missing field on the owner record is stored as
                                                // the text "null", as for owner channels.
                                                memberCh.setTitle(String.valueOf(ownerChannel.get("title")));
                                                memberCh.setDesc(String.valueOf(ownerChannel.get("desc")));
                                                memberCh.setColorCode(String.valueOf(ownerChannel.get("color_code")));
                                                memberCh.setChannelLogoUrl(String.valueOf(ownerChannel.get("logo")));
                                                Log.d(LOG_TAG, "Need to save member channel " + memberCh.getTitle());
                                                long rowId = channelDAO.addChannel(memberCh);
                                                if (rowId > 0) {
                                                    Log.d(LOG_TAG, memberCh.getTitle() + " is saved " + rowId);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });
                                }

                            }


                        }
                        // Called as soon as the per-channel reads are issued, without waiting for
                        // their results, so member channels can still be saving after the
                        // channels_downloaded broadcast.
                        downloadUserChannels();
                    } else {
                        Log.d(LOG_TAG, "No member channels found!!!");
                        downloadUserChannels();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(LOG_TAG, "Member channel Error :" + ex.getMessage());
                    downloadUserChannels();
                }
            }

            // A cancelled read ends the chain here with no broadcast.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }


    /**
     * Final stage: reads user_channels/<user id>, saves each entry as a subscribed channel (cType
     * 3) with details from its owner's rapo_channels record, and sends the channels_downloaded
     * broadcast.
     */
    private void downloadUserChannels(){
        Log.d(LOG_TAG, "Downloading user channels...user_channels/" + loggedInUserId);
        databaseReference.child("user_channels/" + loggedInUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot userchannelsSnapshot) {
                if (userchannelsSnapshot != null && userchannelsSnapshot.getValue() != null && userchannelsSnapshot.getValue() instanceof HashMap) {
                    Map<String,Object> userChannels = (HashMap<String,Object>)userchannelsSnapshot.getValue();
                    // The entries are copied into a list so the last one can be taken by index;
                    // the list keeps the map's iteration order.
                    List resultList = new ArrayList(userChannels.entrySet());
                    // The last entry in the map's iteration order marks completion. The
                    // channels_downloaded broadcast is sent when that entry's own fetch returns,
                    // whatever it found or saved, or when the entry is skipped for lacking cr_by
                    // or cr_date. The fetches for the other entries are not awaited.
                    final Map.Entry lastUserchannel = (Map.Entry) resultList.get(resultList.size()-1);
                    for (Object obj:resultList){
                        Map.Entry<String,Object> userChannel = (Map.Entry<String,Object>)obj;

                        final String userChKey = userChannel.getKey();
                        // Every child of user_channels/<user id> is expected to be an object node,
                        // as its value is cast to a map without a check.
                        Map<String, Object> userChannelValue = (HashMap<String,Object>) userChannel.getValue();

                        if (userChannelValue.containsKey("cr_by") && userChannelValue.containsKey("cr_date")) {
                            final Channel userCh = new Channel();
                            // subscribed channel
                            userCh.setcType(3);
                            // status is optional; when present it must parse as an integer and
                            // goes into the subscribe status, while setStatus below always stores
                            // 1.
                            if (userChannelValue.containsKey("status")) {
                                userCh.setSubscribeChannelStatus(Integer.parseInt(userChannelValue.get("status").toString()));//subscribe
                            }
                            userCh.setStatus(1);
                            userCh.setFbId(userChKey);
                            userCh.setCrBy(String.valueOf(userChannelValue.get("cr_by")));
                            userCh.setCrDate(Long.parseLong(userChannelValue.get("cr_date").toString()));

                            databaseReference.child("rapo_channels/" + userCh.getCrBy() + "/" + userCh.getFbId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot ownerChannelSnapShot) {
                                    // A missing owner record means nothing is saved for this
                                    // entry, but the completion check below still runs.
                                    if (ownerChannelSnapShot != null && ownerChannelSnapShot.getValue() != null && ownerChannelSnapShot.getValue() instanceof HashMap) {
                                        Map<String, Object> ownerChannel = (HashMap<String, Object>) ownerChannelSnapShot.getValue();
                                        // A missing field on the owner record is stored as the
                                        // text "null", as for owner channels.
                                        userCh.setTitle(String.valueOf(ownerChannel.get("title")));
                                        userCh.setDesc(String.valueOf(ownerChannel.get("desc")));
                                        userCh.setColorCode(String.valueOf(ownerChannel.get("color_code")));
                                        userCh.setChannelLogoUrl(String.valueOf(ownerChannel.get("logo")));
                                        Log.d(LOG_TAG, "Need to save user channel " + userCh.getTitle());
                                        long rowId = channelDAO.addChannel(userCh);
                                        if (rowId > 0) {
                                            Log.d(LOG_TAG, userCh.getTitle() + " is saved " + rowId);
                                        }
                                    }
                                    // Map keys are unique, so only the read for the last entry
                                    // matches. For example, entries a, b and c in that order make
                                    // c the last; when c's read returns, the broadcast is sent
                                    // even if the reads for a and b are still pending.
                                    if(userChKey.equals(lastUserchannel.getKey())){
                                        Log.d(LOG_TAG, "Download is completed!!!");
                                        result = Activity.RESULT_OK;
                                        publishResults("channels_downloaded",null);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }else{
                            if(userChKey.equals(lastUserchannel.getKey())){
                                Log.d(LOG_TAG, "Download is completed!!!");
                                result = Activity.RESULT_OK;
                                publishResults("channels_downloaded",null);
                            }
                        }
                    }

                } else {
                    // An absent or non-map user_channels node completes the download at once with
                    // RESULT_OK.
                    Log.d(LOG_TAG, "No User channels found!!!");
                    Log.d(LOG_TAG, "Download is completed!!!");
                    result = Activity.RESULT_OK;
                    publishResults("channels_downloaded",null);
                }
            }

            // A cancelled read sends no channels_downloaded broadcast and leaves result unchanged.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Sends the io.rapo.channel broadcast with receiver, result and channel_fbid. It then removes
     * the auth listener so later auth changes start no new download. databaseReference is kept,
     * because reads for another intent's download may still be pending.
     */
    private void publishResults(String receiver, String channelFbId) {
        Intent intent = new Intent("io.garronex.channel");
        intent.putExtra("receiver", receiver);
        // result is the field's current value, so channels_downloaded carries RESULT_OK, while
        // channel_downloaded carries whatever the field held, as described at the field.
        intent.putExtra("result", result);
        // channel_fbid is null for channels_downloaded and holds the saved channel's key for
        // channel_downloaded.
        intent.putExtra("channel_fbid",channelFbId);
        sendBroadcast(intent);
        if (mAuth != null && mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        Log.d("@RapoMainService","Channel downloaded at service!!!"+channelFbId);
        Log.d("@DownloadChannel", "Service data cleaned!!!");
        // type is read from the field, which may already hold a later intent's value.
        Log.d(LOG_TAG, "Channels downloaded  " + type);
    }
}
