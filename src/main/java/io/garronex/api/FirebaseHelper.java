/*
 * Groups the Firebase work shared by the legacy screens. Presence is published to Firestore after
 * a delay. Notifications are filed per user after their acknowledgement is cleared, and
 * conversations are created remotely and cached locally. Read receipts are computed from member
 * times, and channel membership is changed with multi-path updates. Most writes are
 * fire-and-forget and their completion listener only logs. Channel removals instead finish on the
 * main thread, where they dismiss dialogs, broadcast the change and show a toast. Counters change
 * inside a clamped transaction so concurrent updates do not overwrite each other. Instance methods
 * build paths from the root taken at construction, and the static ones work on references the
 * caller passes.
 */
package io.garronex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.garronex.dao.ConversationDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.ChannelGroupMember;
import io.garronex.model.Conversation;
import io.garronex.model.UserAccount;

/**
 * Shared Firebase writes and reads of the legacy screens, on the same paths the rest of the code
 * uses:
 * - presence: Firestore user_details/{uid}.status (2 online, 1 away, 0 offline) and .logout_ts,
 *   which RapoDownloadContactsService reads into the contacts;
 * - channels (Realtime Database): rapo_channels/{owner}/{channel}, channel_details/{channel}
 *   (access_count), channel_subscribers/{channel}/accept/{uid}, channel_agents/{channel}/{uid},
 *   agent_channels/{uid}/{channel}, user_channels/{uid}/{channel}, channel_rules/{channel}/{rule};
 * - conversations: conversations/{id}, conversation_users/{id}/{uid},
 *   user_conversations/{uid}/{id};
 * - notifications: notifications/{uid}/{channel}/{type} holds the latest notification of a type
 *   for a channel; notifications_ack/{uid}/{channel}/{type} marks it as seen.
 */
public class FirebaseHelper {
    private static final String TAG = "@FirebaseHelper";
    /**
     * Posts to the main looper, so delayed status updates and dialog or toast work run on the UI
     * thread whichever thread calls in.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final Context mContext;
    /**
     * Root of the default Realtime Database, the base of every path the instance methods build.
     */
    private final DatabaseReference rootRef;

    public FirebaseHelper(Context context) {
        this.mContext = context;
        this.rootRef = FirebaseDatabase.getInstance().getReference();
    }

    // ---------- presence ----------

    /**
     * Publishes the session's "user_online_status" for the signed-in user after delay ms. The
     * session is read when the delay ends, so a pause followed quickly by the next screen's resume
     * publishes only the final state. Going offline (0) also records the logout time.
     */
    public void updateUserStatus(final SharedPreferences session, long delay) {
        // The session is read inside the Runnable, not by the caller, so the values published are
        // the ones current when the delay ends.
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                String userId = session.getString("rapoAccountKey", null);
                // Without a signed-in account key nothing is published.
                if (userId == null || userId.isEmpty()) {
                    return;
                }
                // A missing status is read as 0, offline, which also stamps logout_ts.
                int status = session.getInt("user_online_status", 0);
                Map<String, Object> data = new HashMap<>();
                data.put("status", status);
                if (status == 0) {
                    data.put("logout_ts", System.currentTimeMillis());
                }
                // Merge keeps the document's other fields; only status and, when offline,
                // logout_ts are written.
                FirebaseFirestore.getInstance().collection("user_details").document(userId)
                        .set(data, SetOptions.merge());
                Log.d(TAG, "User status " + status + " published for " + userId);
            }
        }, delay);
    }

    // ---------- notifications ----------

    /**
     * Files the latest notification of type for a channel under the user. forSubscriber tells
     * whether it is meant for the user as a subscriber of the channel (true) or as one of its
     * agents (false). The caller's map is copied, so it can be reused.
     */
    public void addNotification(String userId, String channelFBID, String type, Map<String, Object> data,
                                boolean forSubscriber) {
        Map<String, Object> notification = new HashMap<>(data);
        // Stored as 1 or 0 rather than as a boolean.
        notification.put("subscriber", forSubscriber ? 1 : 0);
        // updateChildren merges into the type's node, so fields of an earlier notification of the
        // same type that this map lacks are kept.
        rootRef.child("notifications/" + userId + "/" + channelFBID + "/" + type)
                .updateChildren(notification, logListener("Notification " + type + " added for " + userId));
    }

    public void clearNotificationAcknowledgement(String userId, String channelFBID, String type) {
        // Removing the ack node makes this type's notification for the channel count as unseen
        // again.
        rootRef.child("notifications_ack/" + userId + "/" + channelFBID + "/" + type)
                .removeValue(logListener("Notification " + type + " acknowledgement cleared for " + userId));
    }

    /**
     * Files the notification after clearing the user's acknowledgement of its type, so it shows as new.
     */
    private void renewNotification(String userId, String channelFBID, String type, Map<String, Object> data,
                                   boolean forSubscriber) {
        // The clear comes first in call order; neither write waits for the other to complete.
        clearNotificationAcknowledgement(userId, channelFBID, type);
        addNotification(userId, channelFBID, type, data, forSubscriber);
    }

    /**
     * Notifies every agent of the channel except userId.
     */
    public void addAgentNotification(String userId, String channelFBID, List<ChannelGroupMember> agents,
                                     String type, Map<String, Object> data) {
        if (agents == null) {
            return;
        }
        for (ChannelGroupMember agent : agents) {
            // Agents without a rapo id are skipped, as is the sender.
            if (agent.getRapoId() != null && !agent.getRapoId().equals(userId)) {
                renewNotification(agent.getRapoId(), channelFBID, type, data, false);
            }
        }
    }

    /**
     * Notifies every accepted subscriber of the channel except userId.
     */
    public void addSubscriberNotification(final String userId, final String channelFBID, final String type,
                                          final Map<String, Object> data) {
        // Copied before the asynchronous read, so later changes the caller makes to data do not
        // reach the subscribers.
        final Map<String, Object> notification = new HashMap<>(data);
        // A single read of the accepted subscribers; every child key is taken as a user id.
        rootRef.child("channel_subscribers/" + channelFBID + "/accept").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot subscriber : dataSnapshot.getChildren()) {
                    if (!subscriber.getKey().equals(userId)) {
                        renewNotification(subscriber.getKey(), channelFBID, type, notification, true);
                    }
                }
            }

            // A cancelled read is ignored, so no subscriber is notified and nothing is logged.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * A new subscription: the subscriber gets "cns" (channel new subscription) and "ciu" (channel
     * info update), and each other agent of the channel gets "ciu".
     */
    public void addSubscribeChannelNotification(final String userId, final String channelFBID) {
        // One map is shared by every write of this call; each addNotification copies it before
        // adding its own subscriber flag.
        final Map<String, Object> data = newNotificationData();
        renewNotification(userId, channelFBID, "cns", data, true);
        renewNotification(userId, channelFBID, "ciu", data, true);
        // Agents are the child keys of channel_agents/{channel}; the subscribing user is left out
        // if also listed as an agent.
        rootRef.child("channel_agents/" + channelFBID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot agent : dataSnapshot.getChildren()) {
                    if (!agent.getKey().equals(userId)) {
                        renewNotification(agent.getKey(), channelFBID, "ciu", data, false);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * "csa": the channel accepted the subscriber's request.
     */
    public void addSubscriptionStatusApprovedNotification(String channelFBID, String subscriberId) {
        renewNotification(subscriberId, channelFBID, "csa", newNotificationData(), true);
    }

    /**
     * "csd": the channel declined the subscriber's request.
     */
    public void addSubscriptionStatusDeclinedNotification(String channelFBID, String subscriberId) {
        renewNotification(subscriberId, channelFBID, "csd", newNotificationData(), true);
    }

    private static Map<String, Object> newNotificationData() {
        Map<String, Object> data = new HashMap<>();
        // The key any is always 1.
        data.put("any", 1);
        // ServerValue.TIMESTAMP is replaced by the server's own time when the write is applied.
        data.put("cr_date", ServerValue.TIMESTAMP);
        return data;
    }

    // ---------- conversations ----------

    /**
     * Creates a conversation under a new push key of conversationsRef and returns that key, or
     * null if it could not be written.
     */
    public static String addConversation(DatabaseReference conversationsRef, Map<String, Object> conversation) {
        try {
            // push() creates the key on the client, so it is returned before the write completes;
            // a failed write shows only in the log.
            DatabaseReference ref = conversationsRef.push();
            ref.updateChildren(conversation, logListener("Conversation added"));
            return ref.getKey();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void addConversationToUser(DatabaseReference userConversationRef, Map<String, Object> data) {
        // Merges data into the caller's reference; the outcome is only logged.
        userConversationRef.updateChildren(data, logListener("Conversation added to user"));
    }

    public void addUserToConversation(String conversationFBID, String userId, Map<String, Object> user) {
        // Merges the user's fields into that member's node of the conversation.
        rootRef.child("conversation_users/" + conversationFBID + "/" + userId)
                .updateChildren(user, logListener("User " + userId + " added to conversation"));
    }

    /**
     * Stores a received conversation (title, type, pid, time) in the local database, unless it
     * is already there. Returns {Conversation (null if it could not be saved), Boolean newly
     * saved}.
     */
    public Object[] onConversationReceive(Map<String, Object> data, String conversationFBID, String userId) {
        // A new DAO per call, over the database instance from RapoDBHelper.
        ConversationDAO conversationDAO = new ConversationDAO(mContext, RapoDBHelper.getRapoDBInstance(mContext));
        Conversation conversation = conversationDAO.getConversationByFBId(conversationFBID);
        // An existing local conversation is returned unchanged with false, so a repeated delivery
        // is not saved twice.
        if (conversation != null) {
            return new Object[]{conversation, false};
        }
        conversation = new Conversation();
        conversation.setFbId(conversationFBID);
        // A missing title becomes the text null through String.valueOf.
        conversation.setTitle(String.valueOf(data.get("title")));
        // type is parsed from its text form, so 2 and "2" both give 2; a non-numeric value throws
        // NumberFormatException to the caller.
        conversation.setType(data.containsKey("type") ? Integer.parseInt(String.valueOf(data.get("type"))) : 0);
        conversation.setPid(data.containsKey("pid") ? String.valueOf(data.get("pid")) : null);
        // time is kept as text; without it the current epoch milliseconds are stored.
        conversation.setUpdatedDate(data.containsKey("time") ? String.valueOf(data.get("time"))
                : String.valueOf(System.currentTimeMillis()));
        // Only userId is recorded as the conversation's users here.
        conversation.setConvUsers(userId);
        conversation = conversationDAO.addConversation(conversation);
        // The flag is true exactly when addConversation returned a conversation.
        return new Object[]{conversation, conversation != null};
    }

    /**
     * {read receipt status, read status} of a message sent at msgDate, from the members' load
     * and read times. Read receipt status: 1 sent, 2 some delivered, 3 delivered to all, 4 some
     * delivered and some read, 5 delivered to all and some read, 6 read by all. Members who left
     * before the message are not counted. Read status is 1 when userId has read it.
     */
    public int[] getMessageReadReceiptStatus(String userId, long msgDate, Channel channel,
                                             ChannelConversation conversation) {
        int others = 0, delivered = 0, read = 0, readStatus = 0;
        List<ChannelConversationUser> users = conversation != null ? conversation.getConversationUserList() : null;
        if (users != null) {
            for (ChannelConversationUser user : users) {
                // A member has read the message when their read time is at or after the message
                // time.
                boolean hasRead = user.getReadTime() >= msgDate;
                // The asking user only sets readStatus and is not counted among the others.
                if (user.getUserRapoId() != null && user.getUserRapoId().equals(userId)) {
                    readStatus = hasRead ? 1 : 0;
                    continue;
                }
                // A leave time of 0 means the member is still present; a positive one earlier than
                // the message excludes them.
                if (user.getLeaveTime() > 0 && user.getLeaveTime() < msgDate) {
                    continue;
                }
                others++;
                if (hasRead) {
                    read++;
                }
                // Delivered means read, loaded or emailed at or after the message time; reading
                // implies delivery, so read never exceeds delivered.
                if (hasRead || user.getLoadTime() >= msgDate || user.getEmailTime() >= msgDate) {
                    delivered++;
                }
            }
        }
        int receipt;
        // With no other members, or none delivered, the message counts as only sent.
        if (others == 0 || delivered == 0) {
            receipt = 1;
        } else if (read == others) {
            receipt = 6;
        } else if (delivered == others) {
            receipt = read > 0 ? 5 : 3;
        } else {
            receipt = read > 0 ? 4 : 2;
        }
        return new int[]{receipt, readStatus};
    }

    // ---------- channels ----------

    public void updateChannelInfo(String channelOwnerId, String channelFBID, Map<String, Object> values) {
        // Copies the values and merges them into the channel node, leaving its other fields in
        // place.
        rootRef.child("rapo_channels/" + channelOwnerId + "/" + channelFBID)
                .updateChildren(new HashMap<>(values), logListener("Channel info updated " + channelFBID));
    }

    public void addMemberToChannelSubscribers(String userId, String channelFBID, Map<String, Object> subscriber) {
        // Merges the subscriber's fields under accept, the node addSubscriberNotification reads
        // from.
        rootRef.child("channel_subscribers/" + channelFBID + "/accept/" + userId)
                .updateChildren(new HashMap<>(subscriber), logListener("Subscriber " + userId + " added to " + channelFBID));
    }

    public void incrementChannelAccessCount(String channelFBID) {
        // Raises the access count by one through the clamped transaction.
        addToCount(rootRef.child("channel_details/" + channelFBID + "/access_count"), 1);
    }

    /**
     * Changes the number of conversations waiting in a channel rule's queue by delta.
     */
    public void updateChannelRuleQueCount(String channelFBID, String ruleFBID, int delta) {
        // A negative delta lowers the count; the transaction keeps it at 0 or above.
        addToCount(rootRef.child("channel_rules/" + channelFBID + "/" + ruleFBID + "/que_count"), delta);
    }

    /**
     * Un-subscribes the user from a subscribed channel: removes the user's channel entry and the
     * subscriber entry together, lowers the channel's access count, broadcasts "ch_delete" and
     * closes the progress dialog.
     */
    public void deleteUserChannel(final Channel channel, UserAccount userAccount, DatabaseReference root,
                                  String userId, final ProgressDialog progressDialog, final Context context) {
        // Null values in one multi-path update delete both nodes atomically, so the user and
        // subscriber entries are removed together or not at all.
        Map<String, Object> removal = new HashMap<>();
        removal.put("user_channels/" + userId + "/" + channel.getFbId(), null);
        removal.put("channel_subscribers/" + channel.getFbId() + "/accept/" + userId, null);
        root.updateChildren(removal, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The access count is lowered only after the removal succeeded.
                if (databaseError == null) {
                    addToCount(rootRef.child("channel_details/" + channel.getFbId() + "/access_count"), -1);
                }
                finishChannelRemoval(databaseError == null, channel, context, progressDialog, null,
                        "Channel un-subscribed successfully!!!", "Un-subscribe channel request failed!!!");
            }
        });
    }

    /**
     * Takes an agent or admin out of a channel: removes the user's agent_channels entry and the
     * channel's channel_agents entry together, broadcasts "ch_delete" and closes both dialogs.
     */
    public void removeMemberChannel(final Channel channel, UserAccount userAccount, String userId,
                                    final Context context, DatabaseReference root,
                                    final ProgressDialog progressDialog, final DialogInterface dialog) {
        // The progress dialog is shown on the main thread before the removal starts; one already
        // showing is left as it is.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
        Map<String, Object> removal = new HashMap<>();
        // Both sides of the agent link go in one atomic update, so neither side is left without
        // the other.
        removal.put("agent_channels/" + userId + "/" + channel.getFbId(), null);
        removal.put("channel_agents/" + channel.getFbId() + "/" + userId, null);
        root.updateChildren(removal, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                finishChannelRemoval(databaseError == null, channel, context, progressDialog, dialog,
                        "Channel removed successfully!!!", "Delete channel request failed!!!");
            }
        });
    }

    private void finishChannelRemoval(final boolean success, final Channel channel, final Context context,
                                      final ProgressDialog progressDialog, final DialogInterface dialog,
                                      final String successMessage, final String failureMessage) {
        // Posted to the main looper because dialogs, toasts and the broadcast are handled on the
        // UI thread.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Falls back to the helper's own context when the caller passed none.
                Context target = context != null ? context : mContext;
                if (success) {
                    Bundle data = new Bundle();
                    data.putString("channelFBId", channel.getFbId());
                    // Receivers of the io.garronex.channel action tell events apart by the type
                    // extra; the removed channel's id travels in the data bundle.
                    Intent intent = new Intent("io.garronex.channel");
                    intent.putExtra("type", "ch_delete");
                    intent.putExtra("receiver", "ch_delete");
                    intent.putExtra("data", data);
                    target.sendBroadcast(intent);
                }
                // The toast shows either way; the broadcast goes out only on success.
                Toast.makeText(target, success ? successMessage : failureMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Changes a counter by delta in a transaction, never below 0.
     */
    private static void addToCount(final DatabaseReference counterRef, final int delta) {
        counterRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A missing counter starts at 0; a non-numeric value is logged, treated as 0 and
                // overwritten.
                long count = 0;
                try {
                    if (mutableData.getValue() != null) {
                        count = Long.parseLong(String.valueOf(mutableData.getValue()));
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Counter is not a number: " + mutableData.getValue());
                }
                // Clamped at 0, so a count of 0 with delta -1 stays 0; Firebase may run this again
                // with fresher data when the counter changed concurrently.
                mutableData.setValue(Math.max(0, count + delta));
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Only logs the outcome; a failure is not retried or reported to the caller.
                Log.d(TAG, "Counter " + counterRef.getKey() + " changed by " + delta + (databaseError == null ? "" : " failed"));
            }
        });
    }

    /**
     * Shared completion listener for the fire-and-forget writes: it logs the message and appends
     * failed when there is an error.
     */
    private static DatabaseReference.CompletionListener logListener(final String message) {
        return new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.d(TAG, message + (databaseError == null ? "" : " failed"));
            }
        };
    }
}
