/*
 * Turns a signed-in user's Firestore documents into session keys and in-app broadcasts.
 * onStartCommand picks the user, drops earlier listeners through stopListening and registers five
 * listeners whose handles go into registrations; one factory, listener, serves the chat, call and
 * notification documents by kind. Each document goes through toJson and save before anything is
 * broadcast, so the new lists are already in the preferences when receivers run. Call snapshots
 * also run updateCallService, which uses isLiveHere and startCall and keeps startedCallKey across
 * snapshots. onDestroy undoes what onCreate and onStartCommand registered.
 */
package io.garronex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.RapoChannel;
import io.garronex.model.UserAccount;
import io.garronex.receiver.DownloadContactsWorkReceiver;
import io.garronex.receiver.RapoDownloadChannelPagesReceiver;
import io.garronex.receiver.RapoDownloadChannelsReceiver;
import io.garronex.util.SessionManager;

/**
 * The signed-in user's background service. It listens to the user's chat queues, call queues and
 * notifications in Firestore (user_details/<uid>/queues/chat, user_details/<uid>/queues/call and
 * user_details/<uid>/notifications/latest: one document each, whose fields are the queue or
 * notification keys) and keeps them as JSON in the session keys that RapoMain and the queue and
 * notification dialogs parse, announcing each change by broadcast. It also follows the user's
 * invite link (the invite fields of user_details/<uid>) and channel list (user_details/<uid>/channels)
 * between full syncs. It starts RapoCallService when
 * a call on this device becomes active, runs the personal conversation sync and answers the
 * "download_myrapos" request of the contact screens.
 */
public class RapoMainService extends Service {
    private static final String TAG = "@RapoMainService";

    /**
     * Preferences from SessionManager: read for rapoAccountKey and call_active_queue, and written
     * by save.
     */
    private SharedPreferences mSession;
    /**
     * Null until the first start. The invite listener, isLiveHere and startCall all read it, and a
     * different value on a later start moves every listener to the new user.
     */
    private String loggedInUserId;
    /**
     * Every handle registered in onStartCommand, so stopListening can remove them all on a user
     * switch or on destroy. Without this list, the old user's snapshots would keep writing the
     * same session keys.
     */
    private final List<ListenerRegistration> registrations = new ArrayList<>();
    // Whether the channel list's first snapshot, the one the full sync covers, has come.
    private boolean channelListSeen;
    /**
     * The queue key RapoCallService was last started for, so that a later snapshot of the same
     * active call does not start it again.
     */
    private String startedCallKey;
    /**
     * Built in onCreate with a main-looper Handler, so results arrive on the main thread. The same
     * instance goes to every enqueue, the chained one included, so all results reach one callback.
     */
    private DownloadContactsWorkReceiver contactsReceiver;

    // The contact screens ask for their app contacts; doFromThisDevice first sends this device's
    // numbers for matching.
    private final BroadcastReceiver downloadMyRaposReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing doFromThisDevice extra counts as false, which goes straight to
            // ACTION_DOWNLOAD_MY_RAPO_CONTACTS.
            RapoDownloadContactsService.enqueueWork(getApplicationContext(),
                    intent.getBooleanExtra("doFromThisDevice", false)
                            ? RapoDownloadContactsService.ACTION_DOWNLOAD_CONTACT_NUMBERS_SEND
                            : RapoDownloadContactsService.ACTION_DOWNLOAD_MY_RAPO_CONTACTS,
                    new Bundle(), contactsReceiver);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        contactsReceiver = new DownloadContactsWorkReceiver(new Handler(Looper.getMainLooper()));
        contactsReceiver.setReceiver(new DownloadContactsWorkReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // A GOT_CONTACTS_RAPO_IDS result chains a download of the app contacts with the
                // same receiver. Result codes other than the two handled here are ignored.
                if (resultCode == RapoDownloadContactsService.GOT_CONTACTS_RAPO_IDS) {
                    RapoDownloadContactsService.enqueueWork(getApplicationContext(),
                            RapoDownloadContactsService.ACTION_DOWNLOAD_MY_RAPO_CONTACTS, new Bundle(), contactsReceiver);
                } else if (resultCode == RapoDownloadContactsService.SHOW_MY_RAPO_CONTACTS) {
                    broadCastMessage("io.garronex.channel", "my_rapo_contacts_updated", new Bundle());
                    // The contact screens reload their list on "contacts_loaded", so the matched
                    // app users show there too.
                    broadCastMessage("io.garronex.chat", "contacts_loaded", new Bundle());
                }
            }
        });
        // Not exported, so only broadcasts from inside this app reach it; onDestroy unregisters
        // it.
        ContextCompat.registerReceiver(this, downloadMyRaposReceiver, new IntentFilter("download_myrapos"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Extras: loggedInUserId (the session's rapoAccountKey when absent, as after a sticky
     * restart) and fb_token, which is not needed here. A start for the user already followed does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String userId = intent != null ? intent.getStringExtra("loggedInUserId") : null;
        if (userId == null) {
            userId = mSession.getString("rapoAccountKey", null);
        }
        // With no user in either the extras or the session there is nothing to follow.
        // START_NOT_STICKY keeps the system from restarting the service for it.
        if (userId == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // On the first start loggedInUserId is null, so any user passes. A repeated start for the
        // same user keeps the existing listeners and skips the conversation sync.
        if (!userId.equals(loggedInUserId)) {
            // Removed before loggedInUserId changes. The old callbacks read that field, so they
            // would otherwise apply the old user's data to the new user's account.
            stopListening();
            loggedInUserId = userId;
            Log.d(TAG, "Listening for " + userId);
            DocumentReference user = FirebaseFirestore.getInstance().collection("user_details").document(userId);
            registrations.add(user.collection("queues").document("chat").addSnapshotListener(listener("chat")));
            registrations.add(user.collection("queues").document("call").addSnapshotListener(listener("call")));
            registrations.add(user.collection("notifications").document("latest").addSnapshotListener(listener("notifications")));
            registrations.add(user.addSnapshotListener(inviteListener));
            // Reset before the channels listener is added, so that listener's first snapshot for
            // this user is skipped too.
            channelListSeen = false;
            registrations.add(user.collection("channels").addSnapshotListener(channelsListener));
            RapoDownloadPersonalConversations.enqueueWork(getApplicationContext(), userId);
        }
        // Lets the system restart the service after it is killed; the restart may carry a null
        // intent, which is handled above.
        return START_STICKY;
    }

    private EventListener<DocumentSnapshot> listener(final String kind) {
        return new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                // A failed or empty event leaves the stored lists and flags as they were and sends
                // nothing.
                if (error != null || snapshot == null) {
                    return;
                }
                try {
                    // A document that does not exist has null data and becomes an empty object, so
                    // save clears the list and sets the has_ flag to false. toJson turns a Map
                    // into a JSONObject, so the cast holds.
                    JSONObject data = snapshot.getData() != null ? (JSONObject) toJson(snapshot.getData()) : new JSONObject();
                    if (kind.equals("notifications")) {
                        // Notifications stop here: they get their own broadcast and never reach
                        // the queue or call handling below.
                        save("latest_notification_list", "has_notifications", data);
                        broadCastMessage("io.garronex.channel", "notifications_updated", null);
                        return;
                    }
                    // Example: kind "call" saves under call_queue_list and has_call_queues. Any
                    // kind other than chat takes the call keys, and only "call" arrives here.
                    save(kind.equals("chat") ? "chat_queue_list" : "call_queue_list",
                            kind.equals("chat") ? "has_chat_queues" : "has_call_queues", data);
                    // Each queue change is sent on both the channel and the call intent types,
                    // under the same receiver name.
                    broadCastMessage("io.garronex.channel", "queue_updated", null);
                    broadCastMessage("io.garronex.call", "queue_updated", null);
                    if (kind.equals("call")) {
                        // The call dialog keeps the head call's place only from these broadcasts.
                        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            JSONObject call = data.optJSONObject(key);
                            // Entries without qcount send no position. Example: key K with qcount
                            // 3 broadcasts queueKey K and queuePos 3; a non-numeric qcount gives 0
                            // through optInt.
                            if (call != null && call.has("qcount")) {
                                Bundle pos = new Bundle();
                                pos.putString("queueKey", key);
                                pos.putInt("queuePos", call.optInt("qcount"));
                                broadCastMessage("io.garronex.call", "queue_pos_updated", pos);
                            }
                        }
                        updateCallService(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The invite fields that updateUserInvite's server writes on the user's document (invite_key,
     * duration, service, msg, expires). A change is stored on the local account and sent as
     * user_invite_updated, which RapoMain and NewChatActivity read; an empty or missing key is a
     * link switched off.
     */
    private final EventListener<DocumentSnapshot> inviteListener = new EventListener<DocumentSnapshot>() {
        @Override
        public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
            // A deleted or never-created user document leaves the stored invite unchanged.
            if (error != null || snapshot == null || !snapshot.exists()) {
                return;
            }
            try {
                UserAccountDAO userAccountDAO = UserAccountDAO.getInstance(RapoDBHelper.getRapoDBInstance(getApplicationContext()));
                UserAccount account = userAccountDAO.getUserAccount(loggedInUserId);
                // Each field is read as text through toString. Absent fields become null, or 0 for
                // service and expires.
                String inviteKey = snapshot.get("invite_key") != null ? snapshot.get("invite_key").toString() : null;
                String duration = snapshot.get("duration") != null ? snapshot.get("duration").toString() : null;
                // service must read as a whole number. A stored 2 gives "2" and then 2, while a
                // value such as 2.5 throws, and the catch drops this change.
                int service = snapshot.get("service") != null ? Integer.parseInt(snapshot.get("service").toString()) : 0;
                String msg = snapshot.get("msg") != null ? snapshot.get("msg").toString() : null;
                long expires = millis(snapshot.get("expires"), 0);
                // The user document fires for any of its fields, so all five invite values are
                // compared with the stored account. An unchanged invite writes and sends nothing,
                // and a missing local account also ends here.
                if (account == null || (TextUtils.equals(inviteKey, account.getInviteKey()) && TextUtils.equals(duration, account.getInviteDuration())
                        && service == account.getInviteService() && TextUtils.equals(msg, account.getInviteMessage()) && expires == account.getInviteExpires())) {
                    return;
                }
                account.setInviteKey(inviteKey);
                account.setInviteDuration(duration);
                account.setInviteService(service);
                account.setInviteMessage(msg);
                account.setInviteExpires(expires);
                // Broadcasts only when the database update reports success, so receivers hear only
                // of stored changes.
                if (userAccountDAO.updateUserInviteData(account)) {
                    Bundle args = new Bundle();
                    args.putString("invite_key", inviteKey);
                    args.putString("duration", duration);
                    args.putInt("service", service);
                    args.putString("msg", msg);
                    args.putLong("expires", expires);
                    broadCastMessage("io.garronex.channel", "user_invite_updated", args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The channel list the full sync reads, with its role and stamps read the same way. A channel
     * not stored yet, or whose lts/dts/tts differ from the stored ones, is synced again by
     * RapoDownloadChannelsService: channel_and_details when it is new or its details or teams moved
     * (channel_only for a subscribed channel, whose details RapoMain never downloads either), else
     * channel_only; the pages sync follows once when a channel is new or its list stamp moved.
     */
    private final EventListener<QuerySnapshot> channelsListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException error) {
            if (error != null || snapshots == null) {
                return;
            }
            // The first snapshot is the list that the full sync, started with this service by
            // RapoMain's sign-in check, reads too: only the changes after it are followed here.
            if (!channelListSeen) {
                channelListSeen = true;
                return;
            }
            try {
                RapoChannelDAO channelDAO = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(getApplicationContext()));
                boolean pagesMoved = false;
                // Each event carries the whole list, not just the changed entries. Every channel
                // is therefore compared with its stored copy, and unchanged ones are skipped.
                for (DocumentSnapshot doc : snapshots.getDocuments()) {
                    Map<String, Object> entry = doc.getData();
                    // role must be present on every entry. If it is absent, the exception is
                    // caught below and the remaining channels of this event are not checked.
                    String role = entry.get("role").toString();
                    // Role "a" maps to type 1, "s" to 3 and any other role to 0.
                    int type = role.equals("a") ? 1 : role.equals("s") ? 3 : 0;
                    // A missing stamp reads as 0, so a stored channel whose stamp is also 0 counts
                    // as unchanged.
                    long lts = millis(entry.get("lts"), 0);
                    long dts = millis(entry.get("dts"), 0);
                    long tts = millis(entry.get("tts"), 0);
                    RapoChannel stored = channelDAO.getRapoChannelByKey(doc.getId());
                    // Example: stored lts 100, dts 5 and tts 7 against a snapshot of 200, 5 and 7
                    // give listMoved true and detailsMoved false. The action is then channel_only,
                    // and the pages sync is queued.
                    boolean listMoved = stored == null || stored.getListChangeTimestamp() != lts;
                    boolean detailsMoved = stored == null || stored.getDetailsChangeTimestamp() != dts || stored.getTeamsChangeTimestamp() != tts;
                    if (listMoved || detailsMoved) {
                        Bundle bundle = new Bundle();
                        bundle.putString("loggedInUserId", loggedInUserId);
                        bundle.putString("channelKey", doc.getId());
                        // detailsMoved with type 1 or 0 gives channel_and_details. Type 3 always
                        // gets channel_only, as does a change of lts alone.
                        bundle.putString("action", detailsMoved && type != 3 ? "channel_and_details" : "channel_only");
                        bundle.putInt("type", type);
                        bundle.putLong("lts", lts);
                        bundle.putLong("dts", dts);
                        bundle.putLong("tts", tts);
                        // An entry without order_timestamp is ordered by the current time.
                        bundle.putLong("orderTimestamp", millis(entry.get("order_timestamp"), System.currentTimeMillis()));
                        Log.d(TAG, "Channel " + doc.getId() + " moved: " + bundle.getString("action"));
                        RapoDownloadChannelsService.enqueueWork(getApplicationContext(), bundle,
                                new RapoDownloadChannelsReceiver(new Handler(Looper.getMainLooper())));
                        // Collected over the loop, so a single pages sync covers every channel
                        // whose list moved in this event.
                        pagesMoved = pagesMoved || listMoved;
                    }
                }
                if (pagesMoved) {
                    Bundle params = new Bundle();
                    params.putString("loggedInUserId", loggedInUserId);
                    params.putString("pageKey", null);
                    params.putString("action", "all_pages_only");
                    RapoDownloadChannelPagesService.enqueue(getApplicationContext(), params,
                            new RapoDownloadChannelPagesReceiver(new Handler(Looper.getMainLooper())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A stamp as epoch milliseconds: a Long as it is, a Timestamp by its date, anything else orElse.
     */
    private static long millis(Object value, long orElse) {
        if (value instanceof Long) {
            return (Long) value;
        }
        // Example: 1500L stays 1500, while an Integer or a Double is neither type and returns
        // orElse.
        return value instanceof Timestamp ? ((Timestamp) value).toDate().getTime() : orElse;
    }

    /**
     * An empty list removes the key, as logout does.
     */
    private void save(String listKey, String flagKey, JSONObject data) {
        // Under the SharedPreferences contract, putString with null deletes the key.
        // page_queues_updated is set on every save, even an empty one, and apply updates memory at
        // once and writes to disk in the background.
        mSession.edit()
                .putString(listKey, data.length() > 0 ? data.toString() : null)
                .putBoolean(flagKey, data.length() > 0)
                .putBoolean("page_queues_updated", true)
                .apply();
    }

    /**
     * Ends the running call (session call_active_queue) when its entry is gone ("call_end") or no
     * longer live on this device ("back_to_queue_end", e.g. put on hold), then starts
     * RapoCallService for a call that became active or connected on this device.
     */
    private void updateCallService(JSONObject calls) throws JSONException {
        // Read fresh on each call snapshot, because it lives in the session and not in a field
        // here.
        String active = mSession.getString("call_active_queue", null);
        // toStart false keeps a disconnected call running.
        if (active != null && !isLiveHere(calls.optJSONObject(active), false)) {
            Intent end = new Intent("io.garronex.call_actions");
            end.setPackage(getPackageName());
            // Example: if the active key K is still listed with a status other than active,
            // connected or disconnected, back_to_queue_end is sent; if K is gone from the
            // document, call_end is sent.
            end.putExtra("req", calls.has(active) ? "back_to_queue_end" : "call_end");
            end.putExtra("queue_key", active);
            sendBroadcast(end);
        }
        // Forgetting a finished call lets the same queue key start the service again if it later
        // becomes live.
        if (startedCallKey != null && !isLiveHere(calls.optJSONObject(startedCallKey), false)) {
            startedCallKey = null;
        }
        for (Iterator<String> keys = calls.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // toStart is true here, so a disconnected entry never starts a new call. The running
            // and already-started keys are skipped so that one call is not started twice.
            if (!key.equals(active) && !key.equals(startedCallKey) && isLiveHere(calls.optJSONObject(key), true)) {
                startCall(key, calls.getJSONObject(key));
                // At most one call service starts per snapshot: the first live key in the object's
                // iteration order wins.
                return;
            }
        }
    }

    /**
     * The user's entry in "users" is on this platform ("a", also when absent) and the status is
     * active or connected; a running call also stays while "disconnected" (reconnecting).
     */
    private boolean isLiveHere(JSONObject call, boolean toStart) {
        // A missing call, users map or own entry means the call is not live.
        JSONObject users = call != null ? call.optJSONObject("users") : null;
        JSONObject me = users != null ? users.optJSONObject(loggedInUserId) : null;
        if (me == null || !me.optString("platform", "a").equals("a")) {
            return false;
        }
        String status = call.optString("status");
        // Example: with platform absent, status "disconnected" is live for toStart false but not
        // for toStart true, while status "active" is live either way.
        return status.equals("active") || status.equals("connected") || (!toStart && status.equals("disconnected"));
    }

    /**
     * The caller is the queue's user_id; the callee is the signed-in user, or when that user is
     * the caller, the other user of the call. The caller name and colour shown are the other
     * user's.
     */
    private void startCall(String queueKey, JSONObject call) throws JSONException {
        String callerId = call.getString("user_id");
        JSONObject users = call.getJSONObject("users");
        String otherId = null;
        // Stops at the first user key other than the signed-in one.
        for (Iterator<String> keys = users.keys(); keys.hasNext() && otherId == null; ) {
            String key = keys.next();
            if (!key.equals(loggedInUserId)) {
                otherId = key;
            }
        }
        boolean isCaller = callerId.equals(loggedInUserId);
        // A caller alone in the call has no callee, so nothing starts and startedCallKey stays
        // unset; a later snapshot can try again.
        if (isCaller && otherId == null) {
            return;
        }
        // When the signed-in user is the callee and alone in users, an empty object makes name and
        // colour fall back to the queue's user_name and user_color.
        JSONObject other = otherId != null ? users.getJSONObject(otherId) : new JSONObject();
        Intent intent = new Intent(getApplicationContext(), RapoCallService.class);
        intent.putExtra("loggedInUserId", loggedInUserId);
        intent.putExtra("callerId", callerId);
        // Example: if caller U1 is signed in and the other user is U2, callieId is U2; if the
        // caller is U2 and U1 is signed in, callieId is U1.
        intent.putExtra("callieId", isCaller ? otherId : loggedInUserId);
        intent.putExtra("isCaller", isCaller);
        intent.putExtra("callerName", other.optString("name", call.optString("user_name")));
        intent.putExtra("callerColor", other.optString("color_code", call.optString("user_color")));
        intent.putExtra("callerQueueKey", queueKey);
        intent.putExtra("chKey", call.optString("channel_id"));
        intent.putExtra("chTitle", call.optString("chname"));
        intent.putExtra("pageKey", call.optString("pagekey"));
        intent.putExtra("pageTitle", call.optString("pagetitle"));
        intent.putExtra("convKey", call.optString("conversation_id"));
        // Set before the start, so later snapshots of the same live call skip it in
        // updateCallService.
        startedCallKey = queueKey;
        Log.d(TAG, "Starting call service for " + queueKey);
        // RapoCallService goes to the foreground as soon as it starts.
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    /**
     * Firestore values as JSON: maps and lists nested, timestamps as epoch milliseconds.
     */
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Timestamp) {
            // Timestamps become long epoch milliseconds, the same unit millis returns.
            return ((Timestamp) value).toDate().getTime();
        }
        // Null becomes JSONObject.NULL because JSONObject.put with a plain null removes the key.
        // Strings, numbers, booleans and any other values go in unchanged.
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * receiver travels as an extra naming the target, and args go under "data" only when non-null.
     * setPackage keeps the broadcast inside this app.
     */
    private void broadCastMessage(String intentType, String receiver, Bundle args) {
        Intent intent = new Intent(intentType);
        intent.setPackage(getPackageName());
        intent.putExtra("receiver", receiver);
        if (args != null) {
            intent.putExtra("data", args);
        }
        sendBroadcast(intent);
    }

    /**
     * Removing, then clearing, leaves the list empty for onStartCommand to refill for the next
     * user.
     */
    private void stopListening() {
        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        registrations.clear();
    }

    @Override
    public void onDestroy() {
        stopListening();
        unregisterReceiver(downloadMyRaposReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound, so binding returns no interface.
        return null;
    }
}
