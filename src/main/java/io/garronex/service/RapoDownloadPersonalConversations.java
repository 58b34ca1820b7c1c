/*
 * Copies the logged-in user's personal and group conversations from Firestore into the local
 * database as a JobIntentService job. enqueueWork stores the user id in a static field that every
 * later query reads, so it must run before the job is handled. onHandleWork sets up Firestore and
 * the DAO, then downloadPersonalChats queries the conversations that list that user. Each
 * conversation with data goes through saveOrUpdateChat, which stores the chat and its users,
 * fetches invite data for groups that have an invite key, and loads newer messages through
 * getAllMessages and addMessage. After the query, unread counts are fetched and written, and
 * results are sent as broadcasts on the io.garronex.channel and io.garronex.chat actions.
 */
package io.garronex.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.util.AsyncTaskManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * onHandleWork runs on the JobIntentService background thread, but every Firestore get() is
 * asynchronous. Its listener runs later, on the main thread by default, so the database writes in
 * these callbacks happen after onHandleWork has returned.
 */
public class RapoDownloadPersonalConversations  extends JobIntentService {
    private RapoDBHelper rapoDBHelper;
    private RapoChannelDAO channelDAO;
    public static final String TAG = "@PersonalChats";
    /**
     * Set by enqueueWork and read by the queries and by addMessage. Because it is static,
     * whichever id was enqueued last is the one any running job uses.
     */
    private static String loggedInUserId;

    private FirebaseFirestore firebaseFirestore;

    /**
     * Job id passed to enqueueWork; JobIntentService expects the same id on every enqueue for this
     * service class.
     */
    static final int DOWNLOAD_JOB_ID = 1700;


    /**
     * The user id is kept in the static field before enqueuing, because the Intent carries no
     * extras for onHandleWork to read.
     */
    public static void enqueueWork(Context context, String userId) {
        loggedInUserId = userId;
        enqueueWork(context, RapoDownloadPersonalConversations.class, DOWNLOAD_JOB_ID,
                new Intent(context, RapoDownloadPersonalConversations.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // The Firestore instance is kept on the service object, while the DB helper and DAO
            // are looked up again on each job.
            if (firebaseFirestore == null)
                firebaseFirestore = FirebaseFirestore.getInstance();

            rapoDBHelper = RapoDBHelper.getRapoDBInstance(this.getApplicationContext());
            channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
            downloadPersonalChats();

        } catch (Exception e) {
            // Only exceptions thrown synchronously land here; failures inside the Firestore
            // callbacks are caught or logged in those callbacks.
            Log.d(TAG, "Error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches one conversation by key, saves it the same way as a query result and sends the
     * download broadcast. A missing document or a failed read is only logged.
     */
    private void downloadPersonalChat(String chatKey) {
        Log.d(TAG, "#" + firebaseFirestore);
        DocumentReference docRef = firebaseFirestore.collection("personal_conversations").document(chatKey);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                        // The document id shadows the chatKey parameter; both hold the same value
                        // because the document was fetched by that key.
                        String chatKey = document.getId();
                        Map<String, Object> chatMap = document.getData();
                        if (chatMap != null) {
                            Log.d(TAG, chatKey + "##" + chatMap.get("title"));
                            saveOrUpdateChat(chatKey, chatMap, document);
                            publishResults(chatKey);
                        }

                    } else {
                        Log.d(TAG, "No such document");
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                }
            }
        });
    }

    private void downloadPersonalChats() {
        Log.d(TAG, "#" + firebaseFirestore);
        CollectionReference dbPersonalConversations = firebaseFirestore.collection("personal_conversations");
        // Matches conversations whose users_e map has a field named after the user with a value of
        // 0 or more. For user u1 the field path is users_e.u1. Firestore range filters only match
        // values of the same type, so a non-numeric entry leaves the conversation out.
        dbPersonalConversations.whereGreaterThanOrEqualTo("users_e." + loggedInUserId, 0).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        try {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "Task success....");
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    if (document.exists()) {
                                        String chatKey = document.getId();
                                        Map<String, Object> chatMap = document.getData();
                                        if (chatMap != null) {
                                            Log.d(TAG, chatKey + "##" + chatMap.get("title"));
                                            saveOrUpdateChat(chatKey, chatMap, document);
                                        }
                                    }
                                }
                                // The broadcast is sent once every document has been handed to
                                // saveOrUpdateChat, while invite data and messages for each chat
                                // may still be loading. Counts are downloaded only on this success
                                // path.
                                publishResults();
                                downloadCounts();
                            } else {
                                Log.d(TAG, "Error :" + task.getException().getMessage());
                                // The broadcast is still sent on failure so listeners stop
                                // waiting, but counts are not fetched.
                                publishResults();
                            }
                        } catch (Exception e) {
                            // An exception from one document ends the loop, so the documents after
                            // it are not saved; the broadcast is still sent.
                            Log.d(TAG, "Reading Error :" + e.getMessage());
                            e.printStackTrace();
                            publishResults();
                        }

                    }
                });

    }

    /**
     * Builds a RapoChat from the document map, stores it, then stores each user and starts the
     * message download. Optional string fields default to an empty string, and status defaults to
     * 1. cr_date, cr_name, last_msg_id and last_update_date are read without a containsKey check,
     * so a document missing one throws before anything is saved.
     */
    private void saveOrUpdateChat(String chatKey, Map<String, Object> chatMap, DocumentSnapshot document) {
        RapoChat rapoChat = new RapoChat();
        rapoChat.setChatKey(chatKey);
        rapoChat.setTitle((chatMap.containsKey("title") ? chatMap.get("title").toString() : ""));
        // A conversation with a title is a group chat (type 2), otherwise a personal chat (type 1)
        if (rapoChat.getTitle() != null && !rapoChat.getTitle().equals("") && rapoChat.getTitle().length() > 0)
            rapoChat.setType(2);
        else
            rapoChat.setType(1);

        rapoChat.setAccessType((chatMap.containsKey("access_type") ? chatMap.get("access_type").toString() : ""));
        rapoChat.setBrowser((chatMap.containsKey("browser") ? chatMap.get("browser").toString() : ""));
        rapoChat.setBrowser_version((chatMap.containsKey("browser_version") ? chatMap.get("browser_version").toString() : ""));
        rapoChat.setChKey((chatMap.containsKey("channel_id") ? chatMap.get("channel_id").toString() : ""));
        rapoChat.setColorCode((chatMap.containsKey("color_code") ? chatMap.get("color_code").toString() : ""));
        rapoChat.setCountry((chatMap.containsKey("country") ? chatMap.get("country").toString() : ""));
        rapoChat.setCrBy((chatMap.containsKey("cr_by") ? chatMap.get("cr_by").toString() : ""));
        // cr_date must hold a number; a Timestamp value here fails to parse from its string form
        // and throws NumberFormatException.
        rapoChat.setCrDate(Long.parseLong(chatMap.get("cr_date").toString()));
        rapoChat.setCrName((chatMap.get("cr_name").toString()));
        rapoChat.setDevice((chatMap.containsKey("device") ? chatMap.get("device").toString() : ""));
        rapoChat.setFrom((chatMap.containsKey("from") ? chatMap.get("from").toString() : ""));
        rapoChat.setLastMsgId((chatMap.get("last_msg_id").toString()));
        // This log reads the class of last_update_date, so a document without that field throws
        // here, before the type checks below.
        Log.d("@RapoChats", "#" + chatMap.get("last_update_date").getClass().getName());
        // Only a Timestamp or a Long is accepted. Any other type leaves lastUpdateDate unset
        // while the chat is still saved.
        if (chatMap.get("last_update_date") instanceof Timestamp)
            rapoChat.setLastUpdateDate(document.getTimestamp("last_update_date").toDate().getTime());
        else if (chatMap.get("last_update_date") instanceof Long)
            rapoChat.setLastUpdateDate(Long.parseLong(chatMap.get("last_update_date").toString()));


        rapoChat.setOs((chatMap.containsKey("os") ? chatMap.get("os").toString() : ""));
        rapoChat.setOsVersion((chatMap.containsKey("os_version") ? chatMap.get("os_version").toString() : ""));
        rapoChat.setReferralUrl((chatMap.containsKey("refferal_url") ? chatMap.get("refferal_url").toString() : ""));
        rapoChat.setRegion((chatMap.containsKey("region") ? chatMap.get("region").toString() : ""));
        // status must hold an integer string, for example 2. A missing key gives 1.
        rapoChat.setStatus((chatMap.containsKey("status") ? Integer.parseInt(chatMap.get("status").toString()) : 1));
        rapoChat.setInviteKey((chatMap.containsKey("invite_key") ? chatMap.get("invite_key").toString() : ""));

        Log.d("@LeaveChatDebug", "Calling from RapoDownloadPersonal:173");
        // The DAO returns a positive row id on success. Zero or less skips users, invite handling
        // and messages for this chat.
        long chatId = channelDAO.addOrUpdatePageConversation(rapoChat);

        if (chatId > 0) {
            rapoChat.setId(chatId);

            // Group chats with an invite key load the invite duration asynchronously. Groups
            // without one broadcast at once, with the empty key and an invite duration this object
            // never had set. Personal chats (type 1) broadcast nothing here.
            if (rapoChat.getType() == 2 && (rapoChat.getInviteKey() != null && rapoChat.getInviteKey().length() > 0)) {
                downloadChatInviteDuration(rapoChat);
            } else if (rapoChat.getType() == 2 && (rapoChat.getInviteKey() == null || (rapoChat.getInviteKey() != null && rapoChat.getInviteKey().length() == 0))) {
                Bundle data = new Bundle();
                data.putString("conv_key", rapoChat.getChatKey());
                data.putString("invite_key", rapoChat.getInviteKey());
                data.putString("duration", rapoChat.getInviteDuration());
                broadCastMessage("io.garronex.chat", "group_invite_updated", data);
            }

            Log.d(TAG, "Chat saved in database!!!" + rapoChat.getId() + "#" + rapoChat.getChatKey());
            // users is expected to map each user key to a map of that user's fields. A value of
            // another shape throws a ClassCastException in the loop, which stops the rest of this
            // chat.
            HashMap<String, HashMap<String, Object>> chatUsers = (HashMap<String, HashMap<String, Object>>) chatMap.get("users");
            if (chatUsers != null) {
                for (Map.Entry<String, HashMap<String, Object>> userEntry : chatUsers.entrySet()) {
                    String chatUserKey = userEntry.getKey();
                    HashMap<String, Object> chatUserMap = userEntry.getValue();

                    if (chatUserMap != null) {
                        // The stored user is looked up only to carry over an image that was
                        // already downloaded, so a second sync does not fetch it again.
                        RapoChatUser chatUserCheck = channelDAO.getConversationUser(chatUserKey);
                        RapoChatUser chatUser = new RapoChatUser();
                        chatUser.setUserKey(chatUserKey);
                        chatUser.setChatKey(chatKey);
                        chatUser.setChatId(chatId);

                        // color_code and user_type are read without checks. If either is missing,
                        // the exception stops this chat's user loop, so its messages are not
                        // fetched.
                        chatUser.setColorCode(chatUserMap.get("color_code").toString());
                        if (chatUserMap.containsKey("isOpen"))
                            chatUser.setIsOpen(Integer.parseInt(chatUserMap.get("isOpen").toString()));
                        if (chatUserMap.containsKey("logo") && chatUserMap.get("logo").toString().length() > 0)
                            chatUser.setThumbURL(chatUserMap.get("logo").toString());

                        if (chatUserCheck != null && chatUserCheck.getThumbnail() != null)
                            chatUser.setThumbnail(chatUserCheck.getThumbnail());

                        // join_date must be a Firestore Timestamp. It becomes the lower bound for
                        // the message download when the chat has no messages in memory.
                        if (chatUserMap.containsKey("join_date"))
                            chatUser.setJoiningDate(((Timestamp) chatUserMap.get("join_date")).toDate().getTime());
                        if (chatUserMap.containsKey("uc"))
                            chatUser.setUc(Integer.parseInt(chatUserMap.get("uc").toString()));
                        chatUser.setUserCategory(chatUserMap.containsKey("user_cat") ? chatUserMap.get("user_cat").toString() : "");
                        // user_name takes precedence over name; if neither is present, the user
                        // name stays unset.
                        if (chatUserMap.containsKey("user_name"))
                            chatUser.setUserName(chatUserMap.get("user_name").toString());
                        else if (chatUserMap.containsKey("name"))
                            chatUser.setUserName(chatUserMap.get("name").toString());

                        chatUser.setUserType(Integer.parseInt(chatUserMap.get("user_type").toString()));

                        Log.d("@ChatUserDebug", "#Personal Conversations:221 :" + chatUser.getUserKey() + "#" + chatUser.getRt() + "#" + chatUser.getLt());
                        long chatUserId = channelDAO.addOrUpdateConversationUser(chatUser);
                        if (chatUserId > 0) {
                            chatUser.setId(chatUserId);

                            Log.d(TAG, "Chat user saved!!!" + chatUser.getId() + "##" + chatUser.getUserKey() + "@" + chatUser.getRt());
                            // Only saved users join the in-memory list, and getAllMessages looks
                            // up the logged-in user's join date in that list.
                            rapoChat.getRapoChatUserList().add(chatUser);
                            // A thumbnail download starts only when no stored image exists and the
                            // document gives a logo URL.
                            if (chatUser.getThumbnail() == null) {
                                if (chatUser.getThumbURL() != null) {
                                    AsyncTaskManager.downloadConversationUserThumbnail(getApplicationContext(), chatUser, channelDAO);
                                }
                            }
                        }
                    }
                }
                // Runs after every user is in rapoChat's list because getAllMessages depends on
                // it. If the users map is null, no messages are fetched.
                getAllMessages("personal_conversations", rapoChat);
            }
        }
    }

    /**
     * Reads the join document named by the invite key. If it has durationStr, it stores duration
     * as the expiry and durationStr as the duration on the chat row, then broadcasts both. This
     * runs after saveOrUpdateChat has returned.
     */
    public void downloadChatInviteDuration(RapoChat rapoChat) {
        try {
            Log.d("@ChatDetDebug", "Downloading join duration...." + rapoChat.getInviteKey());
            DocumentReference docRef = firebaseFirestore.collection("join").document(rapoChat.getInviteKey());
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    try {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            // getData returns null for a join document that does not exist, and
                            // the exception that follows on containsKey is caught below.
                            Map<String, Object> inviteMap = document.getData();
                            Log.d("@ChatDetDebug", String.valueOf(inviteMap));
                            // Only durationStr is checked for presence; duration is read unchecked
                            // and must parse as a long.
                            if (inviteMap.containsKey("durationStr")) {
                                rapoChat.setInviteExpires(Long.parseLong(inviteMap.get("duration").toString()));
                                rapoChat.setInviteDuration(inviteMap.get("durationStr").toString());

                                boolean isUpdated = channelDAO.updatePageConversationInviteData(rapoChat);
                                if (isUpdated) {
                                    Log.d("@ChatDetDebug", "Join duration udpated " + rapoChat.getInviteDuration());
                                    Bundle data = new Bundle();
                                    data.putString("conv_key", rapoChat.getChatKey());
                                    data.putString("invite_key", rapoChat.getInviteKey());
                                    data.putString("duration", rapoChat.getInviteDuration());
                                    data.putLong("expires", rapoChat.getInviteExpires());
                                    broadCastMessage("io.garronex.chat", "group_invite_updated", data);
                                } else {
                                    Log.d("@ChatDetDebug", "Fail to updated");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads up to 20 of the newest messages that list the logged-in user in users_e and are later
     * than a cut-off, then stores each one through addMessage. The cut-off is the time of the last
     * message in rapoChat's in-memory list or, when that list is empty, the user's join date.
     */
    private void getAllMessages(String rootCollection, RapoChat rapoChat) {
        try {
            RapoChatUser rapoChatUser = getRapoChatUser(rapoChat, loggedInUserId);

            // If the logged-in user is missing from the chat's user list, getRapoChatUser returns
            // null and reading the join date throws. The catch below handles it, so no messages
            // load.
            long lastMsgTime = 0;
            if (rapoChat != null) {
                if (rapoChat.getRapoChatMessageList().size() > 0)
                    lastMsgTime = rapoChat.getRapoChatMessageList().get(rapoChat.getRapoChatMessageList().size() - 1).getTime();
                else
                    lastMsgTime = rapoChatUser.getJoiningDate();
            }

            // array-contains only matches when users_e is an array holding the user id. Ordering
            // by time descending with limit 20 keeps the newest messages after the cut-off, so
            // with 25 new messages the 5 oldest are not fetched.
            firebaseFirestore.collection(rootCollection).document(rapoChat.getChatKey()).
                    collection("messages").whereArrayContains("users_e", loggedInUserId)
                    .whereGreaterThan("time", new Date(lastMsgTime))
                    .orderBy("time", (Query.Direction.DESCENDING))
                    .limit(20).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            try {
                                if (task.isSuccessful()) {
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        if (document.exists()) {
                                            String msgKey = document.getId();
                                            Map<String, Object> msgMap = document.getData();
                                            // A message without time throws here. The catch below
                                            // then skips that message and every later one in the
                                            // batch, while exceptions inside addMessage stay
                                            // inside it.
                                            Log.d("@MsgDebug", "#" + document.get("time").getClass().getName());

                                            // If time is neither a Timestamp nor a Long, the message
                                            // is stamped with the current time.
                                            Timestamp msgTime = Timestamp.now();
                                            if (document.get("time") instanceof Timestamp)
                                                msgTime = document.getTimestamp("time");
                                            else if (document.get("time") instanceof Long) {
                                                // A Long time is treated as milliseconds and
                                                // truncated to whole seconds, so 90500 becomes 90
                                                // seconds with 0 nanoseconds, and the 500 ms are
                                                // lost.
                                                long timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(document.getLong("time"));
                                                msgTime = new Timestamp(timeInSeconds, 0);
                                            }

                                            Log.d(TAG, msgKey + "#" + msgMap.get("msg").toString() + "#" + msgTime.getNanoseconds());
                                            addMessage(rapoChat, msgKey, msgMap, msgTime, document);
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "Error :" + task.getException().getMessage());
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "Reading Error :" + e.getMessage());
                                e.printStackTrace();
                            }

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns one message map into a RapoChatMessage under the chat's local id and saves it through
     * the DAO. conkey, crBy and msg are required; rrs defaults to 0 and tp to 1, and both are
     * parsed as integers. Its own catch means a bad message skips only itself.
     */
    private void addMessage(RapoChat rapoChat, String msgKey, Map<String, Object> msgMap, Timestamp msgTime, QueryDocumentSnapshot document) {
        try {
            RapoChatMessage rapoChatMessage = new RapoChatMessage();
            rapoChatMessage.setMsgKey(msgKey);
            rapoChatMessage.setChatKey(msgMap.get("conkey").toString());
            rapoChatMessage.setChatId(rapoChat.getId());
            rapoChatMessage.setPageKey(null);
            rapoChatMessage.setCrBy(msgMap.get("crBy").toString());
            rapoChatMessage.setMsg(msgMap.get("msg").toString());
            rapoChatMessage.setRrs(msgMap.containsKey("rrs") ? Integer.parseInt(msgMap.get("rrs").toString()) : 0);
            rapoChatMessage.setTp(msgMap.containsKey("tp") ? Integer.parseInt(msgMap.get("tp").toString()) : 1);
            // The time is stored as epoch milliseconds taken from the Timestamp.
            rapoChatMessage.setTime(msgTime.toDate().getTime());

            // Messages from other users are incoming (type 1)
            if (!rapoChatMessage.getCrBy().equals(loggedInUserId)) {
                rapoChatMessage.setMsgType(1);
            }

            List<RapoChatUser> chatMsgUsers = new ArrayList<>();
            // Per-user entries are collected only for incoming messages whose users_e is a map
            // (the chat screens post a list of user ids). Entries that are not maps are skipped.
            if (msgMap.get("users_e") instanceof HashMap && rapoChatMessage.getMsgType() == 1) {
                for (Map.Entry<String, Object> userEntry : ((HashMap<String, Object>) msgMap.get("users_e")).entrySet()) {
                    String user = userEntry.getKey();
                    Log.d(TAG, "Msg user :" + user + "##" + userEntry.getValue().toString());
                    if (userEntry.getValue() instanceof HashMap) {
                        Map<String, Object> userMsgMap = (HashMap<String, Object>) userEntry.getValue();
                        RapoChatUser msgUser = new RapoChatUser();
                        msgUser.setUserKey(user);
                        msgUser.setColorCode(userMsgMap.get("color_code").toString());
                        if (userMsgMap.containsKey("isOpen"))
                            msgUser.setIsOpen(Integer.parseInt(userMsgMap.get("isOpen").toString()));
                        if (userMsgMap.containsKey("logo") && userMsgMap.get("logo").toString().length() > 0)
                            msgUser.setThumbURL(userMsgMap.get("logo").toString());
                        if (userMsgMap.containsKey("rt")) {
                            // rt is read through a dotted field path so Firestore returns it as a
                            // Timestamp; a value of another type makes getTimestamp throw.
                            Timestamp rtTime = document.getTimestamp("users_e." + user + ".rt");
                            msgUser.setRt(rtTime.toDate().getTime());
                        }

                        if (userMsgMap.containsKey("uc"))
                            msgUser.setUc(Integer.parseInt(userMsgMap.get("uc").toString()));
                        // user_cat, user_name and user_type are required here, unlike in
                        // saveOrUpdateChat, where user_cat defaults to an empty string and name
                        // can stand in for user_name.
                        msgUser.setUserCategory(userMsgMap.get("user_cat").toString());
                        msgUser.setUserName(userMsgMap.get("user_name").toString());
                        msgUser.setUserType(Integer.parseInt(userMsgMap.get("user_type").toString()));

                        chatMsgUsers.add(msgUser);
                    }
                }
            }

            // The list stays empty for the user's own messages and for messages whose users_e is
            // not a map.
            rapoChatMessage.setMsgUsers(chatMsgUsers);
            long msgId = channelDAO.addOrUpdateMessage(rapoChatMessage);
            if (msgId > 0) {
                Log.d("@MsgDebug", "Message added!!!" + msgId);
                if (!rapoChatMessage.getCrBy().equals(loggedInUserId)) {
                    RapoChatUser creator = getRapoChatUser(rapoChat, rapoChatMessage.getCrBy());
                    long rt = creator.getRt();
                    long rrsTime = rapoChatMessage.getTime();
                }
            }
        } catch (Exception e) {
            Log.d("@MsgDebug", "Error :" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Linear search by user key over the chat's in-memory user list. It returns null when no user
     * matches, for example a user whose row failed to save.
     */
    private RapoChatUser getRapoChatUser(RapoChat rapoChat, String creatorKey) {
        for (RapoChatUser user : rapoChat.getRapoChatUserList()) {
            if (user.getUserKey().equals(creatorKey))
                return user;
        }
        return null;
    }

    /**
     * Reads the personal_counts subcollection under the user's user_details document. Each
     * document id there is a chat key, and the field of the same name holds that chat's unread
     * count. An empty subcollection changes nothing.
     */
    private void downloadCounts() {
        DocumentReference userDocRef = firebaseFirestore.collection("user_details").document(loggedInUserId);
        userDocRef.collection("personal_counts").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().size() > 0) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            if (document.exists()) {
                                for (QueryDocumentSnapshot countDocument : task.getResult()) {
                                    String chatKey = countDocument.getId();
                                    HashMap<String, Object> countMap = (HashMap<String, Object>) countDocument.getData();
                                    Log.d("@PersonalCounts", "#ChatKey:" + chatKey + "#" + countMap);
                                    int count = 0;
                                    // Example: document abc with field abc = 3 sets chat abc's
                                    // count to 3. Without that field, the count written is 0.
                                    if (countMap.containsKey(chatKey))
                                        count = Integer.parseInt(countMap.get(chatKey).toString());
                                    updatePersonalChatCount(chatKey, count);
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Getting user details init failed!!!");
                }
            }
        });
    }

    /**
     * Broadcasts the chat key and count only when the DAO reports the update succeeded. Exceptions
     * are logged and nothing is sent.
     */
    private void updatePersonalChatCount(String chatKey, int count) {
        try {
            boolean isPersonalCountUpdated = channelDAO.updatePageChatCount(chatKey, count);
            if (isPersonalCountUpdated) {
                Bundle data = new Bundle();
                data.putString("chatKey", chatKey);
                data.putInt("count", count);
                broadCastMessage("io.garronex.channel", "personal_chat_count_updated", data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receivers tell message kinds apart by the receiver extra, which is attached together with
     * data only when type is non-null. On Android 8.0 and later, implicit broadcasts like this
     * reach receivers registered in code, not ones declared in the manifest.
     */
    private void broadCastMessage(String action, String type, Bundle data) {
        Intent intent = new Intent(action);
        if (type != null) {
            intent.putExtra("receiver", type);
            intent.putExtra("data", data);
        }
        sendBroadcast(intent);
    }

    /**
     * Signals that the conversation list pass has ended, with receiver as the only extra.
     */
    private void publishResults() {
        Intent intent = new Intent("io.garronex.channel");
        intent.putExtra("receiver", "personal_chats_downloaded");
        sendBroadcast(intent);
    }

    /**
     * Sends the same personal_chats_downloaded broadcast as the no-argument version, with receiver
     * as its only extra.
     */
    private void publishResults(String chatKey) {
        Intent intent = new Intent("io.garronex.channel");
        intent.putExtra("receiver", "personal_chats_downloaded");
        sendBroadcast(intent);
    }
}
