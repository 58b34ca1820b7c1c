/*
 * Copies the signed-in agent's conversations filed under the local personal channel from the
 * Firebase Realtime Database into the local DAOs, then broadcasts that the download has finished.
 * onHandleIntent reads the user id and custom token, loads the DAOs and the personal channel, and
 * signs in. The auth listener or the sign-in completion, whichever runs first, starts
 * downloadPersonalChats for status 0. That page chains to status 1 after its flagged last entry,
 * or at once when it is empty. Each index entry goes to getChannelConversationData, which stores
 * the conversation record and its users and then calls getChannelConversationLastMessage to store
 * the newest message. The flags and channel fields are shared across these callbacks, and the
 * flagged last status-1 conversation, or an empty status-1 page, triggers publishResults.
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.ChannelConversationMessageDAO;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.Contact;
import io.garronex.model.Message;
import io.garronex.util.AsyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * onHandleIntent only starts Firebase reads, and the rest of the work runs later in their
 * callbacks, so the fields below carry the intent's data and progress into those callbacks.
 */
public class DownloadPersonalChats extends IntentService {
    private final String LOG_TAG = "@DownloadPersonal";
    /**
     * Shared by the auth listener and the sign-in completion so that whichever fires second sees
     * true and does not start a second download for the same intent.
     */
    private boolean isDownloadInit = false;
    /**
     * Read from the local database in onHandleIntent; its id and type are stamped on every stored
     * message.
     */
    private Channel personalChannel;
    private String fbToken;
    private String loggedInUserId;
    /**
     * Key of the personal channel in Firebase. While it is null neither trigger starts a download.
     * It is also written onto each stored conversation and onto the logged-in user's own
     * conversation-user row.
     */
    private String personalChannelFBID;
    /**
     * Set to the database root in onHandleIntent and cleared in publishResults; the queries below
     * build their own references from FirebaseDatabase.getInstance().
     */
    private DatabaseReference databaseReference;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private RapoDBHelper rapoDBHelper;
    private ContactDAO contactDAO;
    private ChannelDAO channelDAO;
    private FirebaseHelper firebaseHelper;
    private ChannelConversationDAO channelConversationDAO;
    private ChannelConversationMessageDAO channelConversationMessageDAO;
    /**
     * Value sent as the broadcast's "result" extra. It starts as RESULT_CANCELED and becomes
     * RESULT_OK only when the flagged last status-1 conversation's newest message is processed
     * without an exception.
     */
    private int result = Activity.RESULT_CANCELED;

    /**
     * The no-argument constructor lets the system instantiate the service, and the name passed to
     * IntentService names its worker thread.
     */
    public DownloadPersonalChats() {
        super("DownloadPersonalChats");
    }

    /**
     * Same as the default constructor, but the caller picks the worker thread name.
     */
    public DownloadPersonalChats(String name) {
        super(name);
    }

    /**
     * Takes the "loggedInUserId" and "fb_token" extras, prepares DAOs and the personal channel,
     * and registers the auth triggers. Any exception during this setup is printed and logged, and
     * the method simply returns.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent workIntent) {
        try {
            loggedInUserId = workIntent.getStringExtra("loggedInUserId");
            fbToken = workIntent.getStringExtra("fb_token");
            rapoDBHelper = RapoDBHelper.getRapoDBInstance(getApplicationContext());
            contactDAO = ContactDAO.getInstance(rapoDBHelper);
            channelDAO = ChannelDAO.getInstance(rapoDBHelper);
            channelConversationDAO = ChannelConversationDAO.getInstance(rapoDBHelper);
            channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(rapoDBHelper);
            // The personal channel must already be stored locally; when it is missing,
            // personalChannelFBID stays null and both triggers only log instead of downloading.
            personalChannel = channelDAO.getPersonalChannel();
            if (personalChannel != null) {
                personalChannelFBID = personalChannel.getFbId();
            }
            // Only whether a token was supplied is logged, never the token itself.
            Log.d(LOG_TAG, loggedInUserId + "##" + (fbToken != null));

            firebaseHelper = new FirebaseHelper(getApplicationContext());

            databaseReference = FirebaseDatabase.getInstance().getReference();
            mAuth = FirebaseAuth.getInstance();
            // Reset before the listener is registered. Firebase also calls an AuthStateListener
            // once right after registration, so a user already signed in can start the download
            // from here before the custom-token sign-in completes.
            isDownloadInit = false;
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // User is signed in
                        Log.d(LOG_TAG, "User logged in");
                        // Returning here keeps repeated auth-state callbacks from starting the
                        // chain again once either trigger has begun it.
                        if (isDownloadInit) {
                            return;
                        }
                        isDownloadInit = true;
                        if (personalChannelFBID != null) {
                            // A null cursor asks for the newest page; status 0 comes first, and
                            // its page chains on to status 1. Pages hold 20 entries.
                            downloadPersonalChats(null, 0, 20);
                        } else {
                            Log.d(LOG_TAG, "Personal channel not downloaded yet!!!");
                        }
                    } else {
                        // User is signed out
                        Log.d(LOG_TAG, "User not logged in");
                    }
                }
            };
            mAuth.addAuthStateListener(mAuthListener);

            // Sign-in runs only for a non-empty token. Without one, only the auth listener can
            // start the download, and only if a user is already signed in.
            if (mAuth != null && fbToken != null && !fbToken.equals("")) {
                mAuth.signInWithCustomToken(fbToken)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> authResultTask) {
                                Log.d(LOG_TAG, "Auth:onComplete " + authResultTask.isSuccessful());
                                if (authResultTask.isSuccessful()) {
                                    // The auth listener usually fires on a successful sign-in too,
                                    // so this branch only starts the download if that listener has
                                    // not already done so.
                                    if (isDownloadInit) {
                                        //Do Nothing --auth listener is working
                                    } else {
                                        isDownloadInit = true;
                                        if (personalChannelFBID != null) {
                                            downloadPersonalChats(null, 0, 20);
                                        } else {
                                            Log.d(LOG_TAG, "Personal channel not downloaded yet!!!");
                                        }
                                    }

                                } else {
                                    // On a failed sign-in nothing is downloaded and no broadcast
                                    // is sent.
                                    Log.d(LOG_TAG, "Authentication failed!!!" + authResultTask.getException().getMessage());
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Error :" + e.getMessage());
        }
    }

    /**
     * Reads one page of the index at c_agent_conversations/<user>/status:<type>/<personal
     * channel>, where type selects the status branch (the calls shown pass 0 or 1),
     * lastVisibleChatId is a key cursor and pageCount caps the entries. Each entry's conversation
     * is fetched asynchronously.
     */
    private void downloadPersonalChats(String lastVisibleChatId, int type, int pageCount) {
        if (personalChannelFBID != null) {
            Log.d(LOG_TAG, "Getting channel conversations for :" + "c_agent_conversations/" + loggedInUserId + "/status:" + type + "###" + personalChannelFBID+"##"+pageCount);
            Query query = null;
            // Both queries order by key and keep the last pageCount keys. With a cursor, endAt is
            // inclusive: for keys k01..k50, cursor k30 and pageCount 20, the page is k11..k30,
            // cursor included.
            if(lastVisibleChatId == null) {
                query = FirebaseDatabase.getInstance().getReference().child("c_agent_conversations/" + loggedInUserId + "/status:" + type + "/" + personalChannelFBID).orderByKey().limitToLast(pageCount);
            }else {
                query = FirebaseDatabase.getInstance().getReference().child("c_agent_conversations/" + loggedInUserId + "/status:" + type + "/" + personalChannelFBID).orderByKey().endAt(lastVisibleChatId).limitToLast(pageCount);
            }
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // A value that is missing or is not a map is treated the same as an empty
                        // page.
                        if (dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {
                            Map<String, Object> dataSnapshotMap = (HashMap<String, Object>) dataSnapshot.getValue();
                            //Preparing list to iterate based on entry set
                            List<Map.Entry<String, Object>> channelConversationList = new ArrayList<Map.Entry<String, Object>>(dataSnapshotMap.entrySet());
                            //The last entry marks the end of this page
                            Map.Entry<String, Object> lastConversation = channelConversationList.get(channelConversationList.size()-1);
                            // Every entry in the page is handled. isLastConv is matched by key, so
                            // exactly one entry per page carries it. The flag travels down to the
                            // last-message read so that only that conversation can end the run.
                            for(int i = 0; i < channelConversationList.size(); i++) {
                                Map.Entry<String, Object> channelTypeConversation = channelConversationList.get(i);
                                Log.d(LOG_TAG, "KEY :" + channelTypeConversation.getKey());
                                Log.d(LOG_TAG, "Type:" + type);
                                String channelConversationFBID = channelTypeConversation.getKey();
                                boolean isLastConv = false;
                                if(channelConversationFBID.equals(lastConversation.getKey())) {
                                    isLastConv = true;
                                }
                                // Entries whose value is not a map are skipped for download, but
                                // the chaining check at the bottom of the loop still runs for
                                // them.
                                if ((channelTypeConversation.getValue() instanceof HashMap)) {
                                    Map<String, Object> channelInfoMap = (HashMap<String, Object>) channelTypeConversation.getValue();
                                    if (channelInfoMap != null) {
                                        int unreadCount = 0;
                                        if (channelInfoMap.containsKey("unread_count")) {
                                            // unread_count is read through its string form and
                                            // defaults to 0 when absent. A non-integer value
                                            // throws, and the catch below then abandons the rest
                                            // of the page.
                                            unreadCount = Integer.parseInt(channelInfoMap.get("unread_count").toString());
                                        }

                                        String statusTS = null;
                                        if (channelInfoMap.containsKey("status_timestamp")) {
                                            // status_timestamp stays a string here, null when
                                            // absent; getChannelConversationData turns null into 0
                                            // and parses anything else as a long.
                                            statusTS = String.valueOf(channelInfoMap.get("status_timestamp"));
                                        }
                                        // channel_id names the c_conversations branch that holds
                                        // the full record for this conversation.
                                        String channelFBId = String.valueOf(channelInfoMap.get("channel_id"));
                                        Log.d(LOG_TAG, "CHFBID:" + channelFBId + "##" + channelConversationFBID + "#" + unreadCount + "#" + statusTS);
                                        // Only starts an asynchronous read and returns at once, so
                                        // the loop, and the status-1 chain below, can run while
                                        // earlier conversations are still being fetched.
                                        getChannelConversationData(channelFBId, channelConversationFBID, type, unreadCount, statusTS, channelInfoMap, isLastConv);

                                    }
                                }
                                // Once the flagged last status-0 entry has been passed, the
                                // status-1 page is requested, whether or not that conversation
                                // ends up stored. Status 1 never chains further.
                                if(isLastConv && type == 0) {
                                    Log.d(LOG_TAG, "Downloading group chats");
                                    downloadPersonalChats(null, 1, 20);
                                }
                            }
                        } else {
                            Log.d(LOG_TAG, type + " No chats found ");
                            // An empty status-0 page still moves on to status 1, so the run always
                            // reaches the branch that can broadcast.
                            if(type == 0) {
                                Log.d(LOG_TAG, "Downloading group chats");
                                downloadPersonalChats(null, 1, 20);
                            }

                            // In a run where the status-1 page is empty, nothing has set
                            // RESULT_OK, so this broadcast carries RESULT_CANCELED.
                            if(type == 1) {
                                //UI broadcast
                                publishResults();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // A cancelled read is ignored: nothing chains onward and nothing is broadcast.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            Log.d(LOG_TAG, "Personal Channel id is null !!!!");
        }
    }

    /**
     * Reads c_conversations/<channelFBID>/<conversation key> once, stores it as a
     * ChannelConversation with its users, and then fetches its newest message. chatType is the
     * status index from the query, stored as chatType + 1, so status:0 becomes type 1 and status:1
     * becomes type 2.
     */
    public void getChannelConversationData(String channelFBID, String channelConversationFBID, int chatType, int unreadMessageCount, String timeStamp, Map<String, Object> channelInfoMap, boolean isLastConv) {
        try {
            Log.d(LOG_TAG, "PATH:c_conversations/" + channelFBID + "/" + channelConversationFBID);
            FirebaseDatabase.getInstance().getReference().child("c_conversations/" + channelFBID + "/" + channelConversationFBID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // An empty record stores nothing and leads to no last-message read, so
                            // a flagged last status-1 entry ending here sends no broadcast from
                            // this path.
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                try {
                                    Map<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                                    if (map != null) {
                                        Log.d("@ChatError", "DATA:" + map);
                                        Log.d("@ChatError", "Last Msg ID:" + map.get("last_msg_id"));

                                        ChannelConversation channelConversation = new ChannelConversation();
                                        channelConversation.setFbId(channelConversationFBID);
                                        // The record's own channel is kept as the data channel,
                                        // while the conversation is filed locally under the
                                        // agent's personal channel.
                                        channelConversation.setDataChannelFBID(channelFBID);

                                        channelConversation.setChannelFBID(personalChannelFBID);
                                        // String.valueOf turns an absent key into the text "null",
                                        // so these string fields are never null.
                                        channelConversation.setCustomInputVal(String.valueOf(map.get("custom_input_val")));
                                        channelConversation.setCustomerMetadata(String.valueOf(map.get("customer_metadata")));
                                        channelConversation.setType(chatType + 1);
                                        channelConversation.setConvCrBy(String.valueOf(map.get("cr_by")));
                                        channelConversation.setConvCrName(String.valueOf(map.get("cr_name")));
                                        channelConversation.setTitle(String.valueOf(map.get("title")));
                                        Log.d("@ChatError", "CR DATE:" + map.get("cr_date"));
                                        // cr_date is required. If it is absent, "null" fails to
                                        // parse, the catch below logs it, and the conversation is
                                        // not saved.
                                        channelConversation.setCreatedDate(Long.parseLong(String.valueOf(map.get("cr_date"))));
                                        // The update date falls back to the current time when the
                                        // record has none.
                                        channelConversation.setUpdatedDate(map.containsKey("last_update_date") ? Long.parseLong(String.valueOf(map.get("last_update_date"))) : System.currentTimeMillis());
                                        // "from" becomes the place, or an empty string when
                                        // absent.
                                        String place = map.containsKey("from") ? String.valueOf(map.get("from")) : "";
                                        channelConversation.setPlace(place);

                                        // A null status timestamp from the index is stored as 0;
                                        // any other value must parse as a long or the conversation
                                        // is dropped.
                                        channelConversation.setStatusTimeStamp(timeStamp == null ? 0 : Long.parseLong(timeStamp));
                                        channelConversation.setUnreadMsgCount(unreadMessageCount);

                                        // channelInfoMap is the index entry passed in
                                        // from downloadPersonalChats, not the "users" map.
                                        // del_status therefore comes from the per-agent index.
                                        String exitType = channelInfoMap.containsKey("del_status") ? String.valueOf(channelInfoMap.get("del_status")) : null;
                                        channelConversation.setExitType(exitType);

                                        channelConversation.setPageFBID(channelFBID);
                                        // The page title copies the record's title before the
                                        // type-1 rename below, so it keeps the original title even
                                        // when the title is replaced.
                                        channelConversation.setPageTitle(channelConversation.getTitle());
                                        // A row id of 0 or less means the save failed, and neither
                                        // users nor the last message are processed.
                                        long chCvID = channelConversationDAO.saveChannelConversation(channelConversation);
                                        if (chCvID > 0) {
                                            channelConversation.setId(chCvID);
                                            Log.d(LOG_TAG, "Channel Conversation saved in db!!!" + chCvID);
                                            // The last-message read sits inside this check, so it
                                            // runs only for records that have a "users" key.
                                            if (map.containsKey("users")) {
                                                Map<String, Object> conversationChannelUsers = (HashMap<String, Object>) map.get("users");
                                                if (conversationChannelUsers != null) {
                                                    Iterator<Map.Entry<String, Object>> channelUserList = conversationChannelUsers.entrySet().iterator();
                                                    while (channelUserList.hasNext()) {
                                                        Map.Entry<String, Object> channelUser = channelUserList.next();
                                                        String channelUserFBId = channelUser.getKey();
                                                        // Each user value is cast to a map; users whose
                                                        // value is null are skipped.
                                                        Map<String, Object> channelUserData = (HashMap<String, Object>) channelUser.getValue();
                                                        if (channelUserData != null) {
                                                            // The local contact, looked up by the user's key,
                                                            // takes priority for display name, thumbnail and
                                                            // personal channel; the record's own user fields are
                                                            // the fallback.
                                                            Contact contact = contactDAO.getContactByRuId(channelUserFBId);
                                                            ChannelConversationUser channelConversationUser = new ChannelConversationUser();
                                                            channelConversationUser.setConvId(chCvID);
                                                            channelConversationUser.setConvFBId(channelConversationFBID);
                                                            channelConversationUser.setUserRapoId(channelUserFBId);
                                                            if (contact != null && contact.getDispName() != null) {
                                                                channelConversationUser.setName(contact.getDispName());
                                                            } else {
                                                                channelConversationUser.setName(String.valueOf(channelUserData.get("user_name")));
                                                            }
                                                            // color_code is null when absent.
                                                            channelConversationUser.setColorCode(channelUserData.containsKey("color_code") ? channelUserData.get("color_code").toString() : null);
                                                            // user_type is required. A missing or non-integer
                                                            // value throws, and the outer catch abandons the
                                                            // remaining users and the last-message read.
                                                            channelConversationUser.setType(Integer.parseInt(String.valueOf(channelUserData.get("user_type"))));

                                                            // The contact's bitmap is reused only when its width
                                                            // is above 0; otherwise only the record's logo URL
                                                            // is kept, and the bitmap is fetched after the save.
                                                            if (contact != null && contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 0) {
                                                                channelConversationUser.setPhotoThumbnail(contact.getPhotoThumbnail());
                                                                channelConversationUser.setPhotoThumbnailUrl(contact.getThumbUrl());
                                                            } else {
                                                                if (String.valueOf(channelUserData.get("logo")) != null && !String.valueOf(channelUserData.get("logo")).equals("")) {
                                                                    channelConversationUser.setPhotoThumbnailUrl(String.valueOf(channelUserData.get("logo")));
                                                                }
                                                            }

                                                            // The logged-in user gets the agent's own personal
                                                            // channel, and others get their contact's, if known.
                                                            // Anyone left without one is resolved in the
                                                            // background after the save.
                                                            if (channelUserFBId.equals(loggedInUserId)) {
                                                                channelConversationUser.setPersonalChannelFBID(personalChannelFBID);
                                                            } else if (contact != null && contact.getPersonalChannelFBID() != null && !channelUserFBId.equals(loggedInUserId)) {
                                                                channelConversationUser.setPersonalChannelFBID(contact.getPersonalChannelFBID());
                                                            }
                                                            // Each of these timestamps defaults to 0 when absent
                                                            // and must otherwise parse as a long.
                                                            long loadTime = channelUserData.containsKey("last_load_timestamp") ? Long.parseLong(String.valueOf(channelUserData.get("last_load_timestamp"))) : 0;
                                                            channelConversationUser.setLoadTime(loadTime);
                                                            long readTime = channelUserData.containsKey("last_read_timestamp") ? Long.parseLong(String.valueOf(channelUserData.get("last_read_timestamp"))) : 0;
                                                            channelConversationUser.setReadTime(readTime);
                                                            long leaveTime = channelUserData.containsKey("leave_timestamp") ? Long.parseLong(String.valueOf(channelUserData.get("leave_timestamp"))) : 0;
                                                            channelConversationUser.setLeaveTime(leaveTime);
                                                            long manualEmailTime = channelUserData.containsKey("last_mail_timestamp") ? Long.parseLong(String.valueOf(channelUserData.get("last_mail_timestamp"))) : 0;
                                                            channelConversationUser.setEmailTime(manualEmailTime);
                                                            String category = channelUserData.containsKey("user_cat") ? String.valueOf(channelUserData.get("user_cat")) : null;
                                                            channelConversationUser.setCategory(category);
                                                            // Only users saved with a positive row id go into
                                                            // the in-memory list and get the follow-up
                                                            // background work.
                                                            long chCvUserID = channelConversationDAO.addUserToChannelConversation(channelConversationUser);
                                                            if (chCvUserID > 0) {
                                                                channelConversationUser.setId(chCvUserID);
                                                                channelConversation.getConversationUserList().add(channelConversationUser);
                                                                Log.d(LOG_TAG, (channelConversationUser.getName() + " User added to Channel Conversation saved in db!!!"));
                                                                // A missing or zero-width thumbnail is fetched in
                                                                // the background through AsyncTaskManager.
                                                                if (channelConversationUser.getPhotoThumbnail() == null || channelConversationUser.getPhotoThumbnail().getWidth() == 0) {
                                                                    AsyncTaskManager.updateChannelConversationUserThumbnail(getApplicationContext(), channelConversationUser, channelConversationDAO);
                                                                }

                                                                if (channelConversationUser.getPersonalChannelFBID() == null) {
                                                                    AsyncTaskManager.getUserPersonalChannelID(channelConversationDAO, contactDAO, channelConversationUser, contact);
                                                                }

                                                                // For type 1 conversations, those from status:0, the
                                                                // title becomes a non-self participant's name and is
                                                                // written back. With several such users, the last
                                                                // one in the map's iteration order wins.
                                                                if(channelConversation.getType() == 1 &&
                                                                        !channelConversationUser.getUserRapoId().equals(loggedInUserId)) {
                                                                    if(contact != null) {
                                                                        channelConversation.setTitle(contact.getDispName());
                                                                    }else {
                                                                        channelConversation.setTitle(channelConversationUser.getName());
                                                                    }
                                                                    channelConversationDAO.updateChannelConversationTitle(channelConversation);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Called once all users are handled, so the
                                                // read-receipt check for the message can draw on
                                                // this conversation object.
                                                getChannelConversationLastMessage(channelFBID, channelConversation, chatType, isLastConv);
                                            }
                                        } else {
                                            Log.d(LOG_TAG, "Save conversation in db failed!!!");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d("@ChatError", "PATH:c_conversations/" + channelFBID + "/" + channelConversationFBID);
                                    Log.d("@ChatError", "Error:" + e.getMessage());
                                }
                            }
                        }

                        // A cancelled read is ignored, so no last-message step or broadcast
                        // follows for this conversation.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the newest child of c_messages/<conversation key>, stores it as a Message, and
     * ends the run when this is the flagged last status-1 conversation. A null channel id or
     * conversation makes it return without doing anything.
     */
    private void getChannelConversationLastMessage(String channelFBID, ChannelConversation channelConversation, int chatType, boolean isLastConv) {
        if (channelFBID != null && channelConversation != null) {
            Log.d(LOG_TAG, "PATH:c_messages/" + channelConversation.getFbId());
            Query lastQuery = FirebaseDatabase.getInstance().getReference().child("c_messages/" + channelConversation.getFbId()).orderByKey().limitToLast(1);
            lastQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(LOG_TAG, String.valueOf(dataSnapshot.getValue()));
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        try {
                            // limitToLast(1) gives at most one child, so this loop runs at most
                            // once.
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                Map<String, Object> map = (HashMap<String, Object>) data.getValue();
                                if (map != null) {
                                    Message message = new Message();
                                    message.setConvId(channelConversation.getId());
                                    message.setConvFBID(channelConversation.getFbId());
                                    // Channel id and type come from the locally stored personal
                                    // channel, not from the conversation's data channel.
                                    message.setChannelId(personalChannel.getId());
                                    message.setChannelType(personalChannel.getcType());
                                    message.setFbId(data.getKey().toString());
                                    // tp, time and crBy are required, and msg is needed just
                                    // below. A missing one throws inside toString(), and the catch
                                    // further down still broadcasts for the flagged last
                                    // conversation.
                                    message.setType(Integer.parseInt(map.get("tp").toString()));
                                    message.setMsgDate(Long.parseLong(map.get("time").toString()));
                                    message.setCreatedBy(map.get("crBy").toString());
                                    if (map.containsKey("user_meta")) {
                                        Map<String, String> userMeta = (HashMap<String, String>) map.get("user_meta");
                                    }

                                    // FirebaseHelper returns two values: index 0 becomes the
                                    // read-receipt status and index 1 the read status. Both are
                                    // worked out from the logged-in user, the message time, the
                                    // personal channel and this conversation.
                                    int readReceiptStatus[] = firebaseHelper.getMessageReadReceiptStatus(loggedInUserId, message.getMsgDate(), personalChannel, channelConversation);
                                    message.setReadReceiptsStatus(readReceiptStatus[0]);
                                    message.setReadStatus(readReceiptStatus[1]);
                                    Log.d("@MessageRRS", map.get("msg").toString() + "@" + readReceiptStatus);

                                    // The stored metadata holds only the text and the author, for
                                    // example {"msg":"Hi","crBy":"u1"}.
                                    JSONObject metaData = new JSONObject();
                                    metaData.put("msg", map.get("msg").toString());
                                    metaData.put("crBy", map.get("crBy").toString());
                                    message.setMetaData(metaData.toString());

                                    //Check whether reply to first message or not
                                    if (map.containsKey("fmkey")) {
                                        // Only a map-valued fmkey is read. Its "key" and "msg"
                                        // entries are both required, since a missing one throws
                                        // inside toString().
                                        if (map.get("fmkey") instanceof HashMap) {
                                            Map<String, String> fmKeyMap = (HashMap<String, String>) map.get("fmkey");
                                            if (fmKeyMap != null) {
                                                String fmKey = fmKeyMap.get("key");
                                                String fmMsg = fmKeyMap.get("msg");
                                                message.setFirstMessageFBID(fmKey.toString());
                                                message.setReplyFirstMessage(fmMsg.toString());
                                            }
                                        }
                                    }

                                    //Check whether reply to last message or not
                                    if (map.containsKey("lmkey")) {
                                        // The same rules hold for lmkey: it must be a map, with
                                        // both "key" and "msg" present.
                                        if (map.get("lmkey") instanceof HashMap) {
                                            Map<String, String> lmKeyMap = (HashMap<String, String>) map.get("lmkey");
                                            if (lmKeyMap != null) {
                                                String lmKey = lmKeyMap.get("key");
                                                String lmMsg = lmKeyMap.get("msg");
                                                message.setLastMessageFBID(lmKey.toString());
                                                message.setReplyLastMessage(lmMsg.toString());
                                            }
                                        }
                                    }

                                    Log.d(LOG_TAG, String.valueOf(metaData));
                                    // A positive row id means the message was stored, and only
                                    // then is the conversation's ordering time updated.
                                    long chMsgID = channelConversationMessageDAO.addChannelConversationMessage(message);
                                    if (chMsgID > 0) {
                                        message.setId(chMsgID);
                                        Log.d(LOG_TAG, "Message added to channel conversation in db!!!");
                                        // The ordering time is written to the database only when
                                        // it changes. For example, a stored value of 0 and a
                                        // message time of 1500 lead to one update to 1500.
                                        if (channelConversation.getLastMessageTimeForOrder() != message.getMsgDate()) {
                                            channelConversation.setLastMessageTimeForOrder(message.getMsgDate());
                                            boolean chcOrderUpdate = channelConversationDAO.updateChannelConversationLastMsgTimeStampForOrder(channelConversation);
                                            if (chcOrderUpdate) {
                                                Log.d(LOG_TAG, "Last message time stamp updated for order!!!");
                                            }
                                        }
                                        // The message joins the in-memory list unless contains
                                        // reports it is already there.
                                        if (!channelConversation.getMessageList().contains(message))
                                            channelConversation.getMessageList().add(message);
                                    }
                                }
                            }
                            // The decision rests on this one conversation: if it is the flagged
                            // last status-1 entry, the run counts as a success and is broadcast.
                            if(isLastConv && chatType == 1) {
                                //UI broadcast

                                result = Activity.RESULT_OK;
                                publishResults();
                            }
                        } catch (Exception e) {
                            // A failure still broadcasts for the flagged last status-1
                            // conversation, but without setting RESULT_OK.
                            e.printStackTrace();
                            if(isLastConv && chatType == 1) {
                                //UI broadcast
                                publishResults();
                            }
                        }
                    } else {
                        // A conversation with no messages also ends the run when it is the flagged
                        // last status-1 entry, leaving result unchanged.
                        if(isLastConv && chatType == 1) {
                            //UI broadcast
                            publishResults();
                        }
                    }
                }

                // A cancelled read is ignored, so a flagged last conversation cancelled here sends
                // no broadcast.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Last-message reads still pending do not go through databaseReference, which is cleared
     * here, and the auth listener is removed here as well.
     */
    private void publishResults() {
        // Receivers for this action tell the event apart by the "receiver" extra, and they get the
        // personal channel key and the result code with it.
        Intent intent = new Intent("io.garronex.channel");
        intent.putExtra("receiver", "personal_chats_downloaded");
        intent.putExtra("personal_channel_fbid", personalChannelFBID);
        intent.putExtra("result", result);
        sendBroadcast(intent);
        // Removing the listener stops later sign-in changes from starting the download again.
        if (mAuth != null && mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        databaseReference = null;

        Log.d(LOG_TAG, "Service data cleaned!!!");
    }

}
