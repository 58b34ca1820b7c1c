/*
 * Keeps a user's channels in the local database in step with Firestore and reports progress
 * through broadcasts. enqueueWork packs a bundle and a receiver into an intent. onHandleWork
 * copies the bundle into fields and picks a path from the action. Each step issues one
 * asynchronous Firestore read, and its completion listener writes through RapoChannelDAO and may
 * start the next read, in the order channel, details, services, teams, member roles. A
 * join-duration read can branch off for each team. The fields set in onHandleWork (isFirstTime,
 * loggedInUserId, myAccount, the DAOs, serviceTypes) are read later by those listeners, so they
 * must be filled before any download starts. result and pendingChannels are shared, and the
 * listeners change them as reads complete.
 */
package io.garronex.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.Domain;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.UserAccount;
import io.garronex.receiver.RapoDownloadChannelsReceiver;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onHandleWork returns as soon as the first Firestore read is issued. All saving, chaining and
 * broadcasting happens later in Task completion listeners. Because no executor is passed, Play
 * services Tasks run those listeners on the main thread, so they never interleave with each other.
 * Instance fields are the only state that links one step to the next.
 */
public class RapoDownloadChannelsService extends JobIntentService {
    private static final String TAG = "@RapoDownloadChannels";

    /**
     * JobIntentService needs the same job id for every piece of work enqueued for this class.
     * enqueueWork passes this value each time.
     */
    static final int JOB_ID = 34544;
    /**
     * Intent extra key for the ResultReceiver. enqueueWork writes it and onHandleWork reads it
     * back, so both sides must use this same constant.
     */
    private static final String RECEIVER = "downloadChannelsReceiver";

    private Context mContext;
    /**
     * Chooses the path in onHandleWork: channel_only, channel_details, channel_and_details,
     * channel_teams_and_members, or anything else for the full list. publishResults also reads it
     * and logs an extra line when it equals "all".
     */
    private String action;
    /**
     * channelFBID is the Firestore id of the single channel for the per-channel actions.
     * loggedInUserId names the user_details document that holds the channel list, and it is
     * compared with a channel's cr_by to decide whether the owner is the current user.
     */
    private String channelFBID, loggedInUserId;
    /**
     * Loaded from the local database by loggedInUserId in onHandleWork. downloadChannel reads its
     * user name as the owner name when the current user created the channel.
     */
    private UserAccount myAccount;
    private long orderTimestamp;
    /**
     * Change timestamps taken from the bundle for the single-channel actions. downloadChannels
     * does not use these fields; it reads its own lts, dts and tts values from each listed channel
     * entry and passes them as arguments.
     */
    private long lts, dts, tts;
    /**
     * Channel type passed to downloadChannel by the single-channel actions. For the full list, the
     * type is instead derived from each entry's role.
     */
    private int chType;
    private RapoDBHelper rapoDBHelper;
    private SharedPreferences mSession;
    private RapoChannelDAO channelDAO;
    private UserAccountDAO userAccountDAO;
    private ResultReceiver receiver;
    /**
     * Starts at RESULT_CANCELED and is set to RESULT_OK only when a services, teams or
     * member-details step finishes. Every broadcast that includes "result" sends the value held at
     * that moment. A channel_downloaded event sent before any of those steps finishes therefore
     * carries whatever value the field still holds.
     */
    private int result = Activity.RESULT_CANCELED;
    private FirebaseFirestore firebaseFirestore;
    /**
     * When true, the channel_downloaded, ch_domain_assigned, channel_details_downloaded and
     * member_details_downloaded events are not sent. channels_downloaded, channel_member_deleted
     * and ch_team_join_updated are sent either way. The field is overwritten only when the bundle
     * contains the isFirstTime key.
     */
    private boolean isFirstTime = false;
    private ContactDAO contactDAO;
    /**
     * Maps the service name stored on a team document to the numeric code saved locally. For
     * example, "chat" becomes 1, "board" becomes 3 and "sports" becomes 6. onHandleWork fills the
     * map, and the team listener reads it.
     */
    private Map<String, Integer> serviceTypes = new HashMap<>();
    /**
     * Number of channel reads started by downloadChannels whose listeners have not yet run. Each
     * started read adds one, and each completed read subtracts one. When the count reaches zero, a
     * single channels_downloaded event goes out.
     */
    private int pendingChannels = 0;

    /**
     * Entry point for callers. The bundle should carry the keys that onHandleWork reads: action,
     * isFirstTime, channelKey, loggedInUserId, type, lts, dts, tts and orderTimestamp. Missing
     * keys fall back to Bundle defaults (null, 0 or false).
     */
    public static void enqueueWork(Context context, Bundle bundle, RapoDownloadChannelsReceiver receiver) {
        Intent intent = new Intent(context, RapoDownloadChannelsService.class);
        intent.putExtra(RECEIVER, receiver);
        intent.putExtra("data", bundle);
        // Delegates to JobIntentService's static enqueueWork with the fixed JOB_ID, so all
        // requests for this service share one work queue.
        enqueueWork(context, RapoDownloadChannelsService.class, JOB_ID, intent);
    }

    /**
     * Runs each queued intent. It restores the parameters into fields, obtains the DAO singletons
     * and Firestore, and then starts exactly one download path. The method itself waits for
     * nothing; results arrive through the listeners.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The session preferences are created once per service instance and reused.
        // downloadChannel writes is_channel_data_updated into them after saving a channel.
        if (mSession == null) {
            final SessionManager mSessionManager = new SessionManager(getApplicationContext());
            mSession = mSessionManager.getSharedPreferences();
        }
        receiver = intent.getParcelableExtra(RECEIVER);
        // Filled on every call. Because put replaces the value for an existing key, repeated work
        // leaves the same six entries.
        serviceTypes.put("chat", 1);
        serviceTypes.put("call", 2);
        serviceTypes.put("board", 3);
        serviceTypes.put("circle", 4);
        serviceTypes.put("track", 5);
        serviceTypes.put("sports", 6);

        // Without a data bundle the fields keep their current values. With action still null, the
        // dispatch below falls through to the full channel list.
        Bundle extras = intent.getBundleExtra("data");
        if (extras != null) {
            action = extras.getString("action");
            if (extras.containsKey("isFirstTime")) {
                isFirstTime = extras.getBoolean("isFirstTime");
            }
            channelFBID = extras.getString("channelKey");
            loggedInUserId = extras.getString("loggedInUserId");
            // Bundle.getInt and getLong return 0 for absent keys. A channel_only request without a
            // type therefore saves cType 0, and without timestamps it saves 0 change times.
            chType = extras.getInt("type");
            lts = extras.getLong("lts");
            dts = extras.getLong("dts");
            tts = extras.getLong("tts");
            orderTimestamp = extras.getLong("orderTimestamp");
        }
        Log.d(TAG, "#"+action + "#" + channelFBID + "#" + chType + "#" + lts+"#"+dts);

        // The DAOs must exist before any Firestore listener fires, because every listener writes
        // through them.
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getApplicationContext());
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
        userAccountDAO = UserAccountDAO.getInstance(rapoDBHelper);
        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        // The lookup uses loggedInUserId from the bundle. The resulting account is needed only
        // when a channel's cr_by equals that id.
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }

        // The flags passed are downloadDetails, downloadTeams and isLastChannel. channel_only
        // saves the channel and stops. channel_and_details follows with the details, services and
        // teams chain. channel_teams_and_members follows with teams only. channel_details skips
        // the channel read and starts at details. isLastChannel is false here, so pendingChannels
        // is untouched and no channels_downloaded event results.
        if (action != null && action.equals("channel_only")) {
            downloadChannel(channelFBID, chType, lts, dts, tts, orderTimestamp, false, false, false);
        } else if (action != null && action.equals("channel_details")) {
            downloadChannelDetails(channelFBID, true);
        } else if (action != null && action.equals("channel_and_details")) {
            downloadChannel(channelFBID, chType, lts, dts, tts, orderTimestamp, true, true, false);
        } else if (action != null && action.equals("channel_teams_and_members")) {
            downloadChannel(channelFBID, chType, lts, dts, tts, orderTimestamp, false, true, false);
        } else {
            // Any other action, including null or "all", refreshes every channel listed under the
            // user.
            downloadChannels();
        }
    }

    /**
     * Reads user_details/{loggedInUserId}/channels. For each entry it derives a type and four
     * timestamps, then starts one downloadChannel read that is counted in pendingChannels. The
     * channels_downloaded event is sent later by the last of those reads to complete.
     */
    private void downloadChannels() {
        try {
            firebaseFirestore.collection("user_details").document(loggedInUserId)
                    .collection("channels").get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // A failed read or an empty list sends channels_downloaded at once
                            // with a null channel key. Otherwise no channel read is started, and
                            // nothing else would send that event.
                            if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                                String lastChannelKey = null;
                                List<DocumentSnapshot> dSnapshotList = task.getResult().getDocuments();
                                if (dSnapshotList.size() > 0) {
                                    DocumentSnapshot dsLast = dSnapshotList.get(dSnapshotList.size() - 1);
                                    lastChannelKey = dsLast.getId();
                                }

                                for (QueryDocumentSnapshot doc : task.getResult()) {
                                    if (doc.exists()) {
                                        String channelKey = doc.getId();
                                        Map<String, Object> userChannelData = doc.getData();
                                        if (userChannelData != null) {
                                            // The role maps to a channel type: "a" becomes 1, "s"
                                            // becomes 3, and any other role becomes 0. The role
                                            // field is read without a presence check.
                                            String ch_role = userChannelData.get("role").toString();
                                            int type = 0;

                                            if (ch_role.equals("a")) {
                                                type = 1;
                                            } else if (ch_role.equals("s")) {
                                                type = 3;
                                            }

                                            // Defaults used when a field is absent or of another
                                            // type: lts and dts are the current time, tts is 0,
                                            // and the order time is the current time. A Long value
                                            // is used as is. A Firestore Timestamp becomes epoch
                                            // milliseconds through toDate().getTime(); for
                                            // example, a Long lts of 1000 stays 1000.
                                            long lts = System.currentTimeMillis();
                                            long dts = System.currentTimeMillis();
                                            long tts = 0;
                                            long orderTimeStamp = System.currentTimeMillis();
                                            if (userChannelData.get("lts") instanceof Long) {
                                                lts = Long.parseLong(userChannelData.get("lts").toString());
                                            } else if (userChannelData.get("lts") instanceof Timestamp) {
                                                Timestamp ltsTS = doc.getTimestamp("lts");
                                                lts = ltsTS.toDate().getTime();
                                            }
                                            if (userChannelData.get("dts") instanceof Long) {
                                                dts = Long.parseLong(userChannelData.get("dts").toString());
                                            } else if (userChannelData.get("dts") instanceof Timestamp) {
                                                Timestamp dtsTS = doc.getTimestamp("dts");
                                                dts = dtsTS.toDate().getTime();
                                            }
                                            // tts is optional. When the key is missing it stays 0,
                                            // and that 0 is what gets saved as the teams change
                                            // time.
                                            if (userChannelData.containsKey("tts")) {
                                                if (userChannelData.get("tts") instanceof Long) {
                                                    tts = Long.parseLong(userChannelData.get("tts").toString());
                                                } else if (userChannelData.get("tts") instanceof Timestamp) {
                                                    Timestamp ttsTS = doc.getTimestamp("tts");
                                                    tts = ttsTS.toDate().getTime();
                                                }
                                            }
                                            // Only a Timestamp value is read here. A numeric
                                            // order_timestamp leaves the current time in place.
                                            if (userChannelData.get("order_timestamp") instanceof Timestamp) {
                                                Timestamp orderTimeStampTS = doc.getTimestamp("order_timestamp");
                                                orderTimeStamp = orderTimeStampTS.toDate().getTime();
                                            }

                                            // channels_downloaded is published once every listed
                                            // channel's read has completed, whatever its outcome.
                                            pendingChannels++;
                                            // Every listed channel passes isLastChannel as true,
                                            // meaning "counted in pendingChannels". This loop and
                                            // the downloadChannel listeners all run on the main
                                            // thread, so every increment happens before any
                                            // decrement. For three entries the count goes 1, 2, 3
                                            // here, then 2, 1, 0 in the listeners, and the event
                                            // is sent once.
                                            downloadChannel(channelKey, type, lts, dts, tts, orderTimeStamp, false, false, true);
                                        }
                                    }
                                }
                            } else {
                                publishResults("channels_downloaded", null);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads channels/{channelFBID} and builds a RapoChannel from it, using the type and timestamps
     * supplied by the caller. It saves the channel and reconciles the channel's domains. It then
     * publishes channel_downloaded and, depending on the flags, starts the details chain or the
     * teams chain. downloadDetails together with downloadTeams starts details; downloadTeams alone
     * starts teams; downloadDetails alone starts nothing further.
     */
    private synchronized void downloadChannel(String channelFBID, int type, long lts, long dts, long tts,
                                              long orderTimeStamp, boolean downloadDetails, boolean downloadTeams, boolean isLastChannel) {
        try {
            firebaseFirestore.collection("channels")
                    .document(channelFBID).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // A failed read or missing channel document ends this item silently:
                            // nothing is saved and no channel event is published.
                            if (task.isSuccessful() && task.getResult() != null) {
                                // Every save step below runs only if the document exists and has
                                // data. Otherwise control falls straight to the pendingChannels
                                // check at the end of the listener.
                                DocumentSnapshot documentSnapshot = task.getResult();
                                if (documentSnapshot.exists()) {
                                    String channelKey = documentSnapshot.getId();
                                    Map<String, Object> channelData = documentSnapshot.getData();
                                    if (channelData != null) {
                                        // The stored row is read before addChannel writes the new
                                        // one, so its owner name can still serve as the last
                                        // fallback below.
                                        RapoChannel storedChannel = channelDAO.getRapoChannelByKey(channelKey);
                                        RapoChannel channel = new RapoChannel();
                                        channel.setKey(channelKey);
                                        channel.setcType(type);
                                        // String.valueOf turns a missing field into the text
                                        // "null" rather than a null reference. title, desc, cr_by,
                                        // color_code and logo can therefore be saved as that text.
                                        channel.setTitle(String.valueOf(channelData.get("title")));
                                        channel.setDesc(String.valueOf(channelData.get("desc")));
                                        channel.setCrBy(String.valueOf(channelData.get("cr_by")));
                                        // The owner name is tried in this order: the cr_name
                                        // field; the current user's name if cr_by matches
                                        // loggedInUserId; the display name of a local contact with
                                        // that id; the previously stored channel's owner name. If
                                        // all of these fail, the name stays null and is fetched
                                        // asynchronously after saving.
                                        if (channelData.containsKey("cr_name")) {
                                            channel.setOwnerName(channelData.get("cr_name").toString());
                                        }
                                        if (channel.getOwnerName() == null) {
                                            if (channel.getCrBy().equals(loggedInUserId)) {
                                                channel.setOwnerName(myAccount.getUserName());
                                            } else {
                                                Contact contact = contactDAO.getContactByRuId(channel.getCrBy());
                                                if (contact != null) {
                                                    channel.setOwnerName(contact.getDispName());
                                                }
                                            }
                                            if (channel.getOwnerName() == null && storedChannel != null) {
                                                channel.setOwnerName(storedChannel.getOwnerName());
                                            }
                                        }
                                        if (channelData.containsKey("unique_name")) {
                                            channel.setUniqueName(channelData.get("unique_name").toString());
                                        }
                                        // A Long cr_date is used directly. Any other value is read
                                        // as a Firestore Timestamp and converted to milliseconds.
                                        if (channelData.get("cr_date") instanceof Long) {
                                            long crDate = Long.parseLong(channelData.get("cr_date").toString());
                                            channel.setCrDate(crDate);
                                        } else {
                                            Timestamp crDateTS = documentSnapshot.getTimestamp("cr_date");
                                            channel.setCrDate(crDateTS.toDate().getTime());
                                        }
                                        channel.setColorCode(String.valueOf(channelData.get("color_code")));
                                        channel.setChannelLogoUrl(String.valueOf(channelData.get("logo")));
                                        // change_timestamp follows the same rule as cr_date and
                                        // becomes the channel's last updated date.
                                        if (channelData.get("change_timestamp") instanceof Long) {
                                            long changeTimestamp = Long.parseLong(channelData.get("change_timestamp").toString());
                                            channel.setLastUpdatedDate(changeTimestamp);
                                        } else {
                                            Timestamp changeTimeTS = documentSnapshot.getTimestamp("change_timestamp");
                                            channel.setLastUpdatedDate(changeTimeTS.toDate().getTime());
                                        }
                                        // These change and order times come from the caller (a
                                        // list entry or the bundle), not from the channel
                                        // document.
                                        channel.setListChangeTimestamp(lts);
                                        channel.setDetailsChangeTimestamp(dts);
                                        channel.setTeamsChangeTimestamp(tts);
                                        channel.setOrderTimestamp(orderTimeStamp);
                                        if (channelData.containsKey("default_domain")) {
                                            channel.setDefaultDomain(channelData.get("default_domain").toString());
                                        }
                                        Log.d(TAG, "Need to save owner channel :" + channel.getTitle());
                                        // addChannel returns a positive row id on success.
                                        // Domains, events and chaining all happen only in that
                                        // case, and the id is needed to link domains and teams to
                                        // this channel.
                                        long result = channelDAO.addChannel(channel);
                                        if (result > 0) {
                                            channel.setId(result);
                                            Log.d(TAG, "Channel saved!!!" + result);
                                            // When no owner name was found, it is read from
                                            // user_details/{cr_by}.name. Only the owner name
                                            // column is updated, and any error is swallowed. This
                                            // update completes after channel_downloaded may
                                            // already have been sent, and no event follows it.
                                            if (channel.getOwnerName() == null) {
                                                firebaseFirestore.collection("user_details")
                                                        .document(channel.getCrBy())
                                                        .get()
                                                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                try {
                                                                    if (task.isSuccessful()) {
                                                                        DocumentSnapshot snapshot = task.getResult();
                                                                        Map<String, Object> data = snapshot.getData();
                                                                        if (data != null && data.containsKey("name")) {
                                                                            channel.setOwnerName(data.get("name").toString());
                                                                            channelDAO.updateChannelOwnerName(channel);
                                                                        }
                                                                    }
                                                                } catch (Exception e) {

                                                                }
                                                            }
                                                        });
                                            }
                                            Log.d("@ChannelsDebug", channel.getTitle() + " is saved "
                                                    + result + "###" + lts + "@" + dts);
                                            // Starts with the locally stored domains for this
                                            // channel, fetched together with its default domain.
                                            // Each domain from the document that saves
                                            // successfully is taken off this list, and whatever
                                            // remains afterwards is removed locally. Matching uses
                                            // Domain equality.
                                            List<Domain> obsoleteDomains = channelDAO.getChannelDomainList(channel.getKey(),
                                                    channel.getDefaultDomain());

                                            if (channelData.containsKey("domains")) {
                                                // "domains" is a map keyed by domain name. Each
                                                // value is itself a map holding type and status,
                                                // plus domainkey for type 1. type and status are
                                                // parsed from their string form, so a Long 1 becomes
                                                // the int 1.
                                                Map<String, Object> domainMap = (HashMap) channelData.get("domains");
                                                for (Map.Entry<String, Object> domEntry : domainMap.entrySet()) {
                                                    String domainName = domEntry.getKey();
                                                    Map<String, Object> domainData = (HashMap) domEntry.getValue();
                                                    Domain domain = new Domain();
                                                    domain.setChId(channel.getId());
                                                    domain.setChKey(channel.getKey());
                                                    domain.setChannelDomain(true);
                                                    domain.setName(domainName);
                                                    domain.setType(Integer.parseInt(domainData.get("type").toString()));
                                                    domain.setStatus(Integer.parseInt(domainData.get("status").toString()));
                                                    // Only type 1 domains carry a domainkey, which is
                                                    // stored as the domain's fbId.
                                                    if (domain.getType() == 1 && domainData.containsKey("domainkey")) {
                                                        domain.setFbId(domainData.get("domainkey").toString());
                                                    }
                                                    // The creation date is set to the sync time on every
                                                    // download, not taken from Firestore.
                                                    domain.setCrDate(System.currentTimeMillis());
                                                    long dId = channelDAO.addDomain(domain);
                                                    if (dId > 0) {
                                                        if (obsoleteDomains.contains(domain)) {
                                                            obsoleteDomains.remove(domain);
                                                        }
                                                        Log.d("@DomainDebug", "Channel Domain saved !!!" + dId + "#" + domain.getChKey() + "##" + domain.getName() + "@" + domain.getFbId() + "####" + channel.getDefaultDomain());
                                                        // One ch_domain_assigned event is sent per
                                                        // successfully saved domain, carrying its row id
                                                        // under "dId". It is skipped during a first-time
                                                        // download.
                                                        if (!isFirstTime) {
                                                            Bundle args = new Bundle();
                                                            args.putLong("dId", dId);
                                                            broadCastMessage("io.garronex.channel", "ch_domain_assigned", args);
                                                        }
                                                    }
                                                }
                                            }

                                            // Leftover domains are stored locally but absent from
                                            // the document. Type 1 domains go through
                                            // unAssignChannelCustomDomain; all other types are
                                            // deleted by id.
                                            for (Domain domain : obsoleteDomains) {
                                                if (domain.getType() == 1) {
                                                    boolean status = channelDAO.unAssignChannelCustomDomain(domain.getId());
                                                    if (status) {
                                                        Log.d("@DomainDebug", "Domain un assigned!!!" + domain.getFbId());
                                                    }
                                                } else {
                                                    boolean status = channelDAO.deleteChannelDomainById(domain.getId());
                                                    if (status) {
                                                        Log.d("@DomainDebug", "Domain deleted!!!" + domain.getFbId());
                                                    }
                                                }
                                            }

                                            if (!isFirstTime) {
                                                // commit writes the flag synchronously before the
                                                // event is broadcast, so a receiver reading the
                                                // preference after channel_downloaded sees true.
                                                mSession.edit().putBoolean("is_channel_data_updated", true).commit();
                                                publishResults("channel_downloaded", channel.getKey());
                                            }
                                            // Both flags start at details, whose chain ends with
                                            // teams. downloadTeams alone jumps straight to teams.
                                            // The channel key was just saved, so the later steps
                                            // can find the local row.
                                            if (downloadDetails && downloadTeams) {
                                                downloadChannelDetails(channelFBID, true);
                                            } else if (downloadTeams) {
                                                //call to download channel teams
                                                downloadChannelTeamDetails(channelFBID, channel.getId());
                                            }
                                        }
                                    }
                                }
                            }
                            // This check runs on every completion, whether the read succeeded,
                            // failed or found nothing. Single-channel actions pass false and never
                            // change the counter. In a full refresh of two channels, the first
                            // completion brings the count to 1 and sends nothing; the second
                            // brings it to 0 and sends the event.
                            if (isLastChannel && --pendingChannels == 0) {
                                publishResults("channels_downloaded", null);
                            }
                        }
                    });
        } catch (Exception e) {
            // Only an exception thrown while issuing the read lands here. Errors inside the
            // listener surface through the Task instead.
            e.printStackTrace();
        }
    }

    /**
     * Reads channels/{channelFBID}/details/details and updates the locally stored channel's unique
     * name and widget settings. It then chains to the services document. The document must contain
     * unique_name and the channel must already exist locally; otherwise the chain stops and no
     * event is sent.
     */
    private void downloadChannelDetails(String channelFBID, boolean downloadTeams) {
        try {
            Log.d("@ChannelDetailsDebug", "Downloading channel details....");
            firebaseFirestore.collection("channels").document(channelFBID)
                    .collection("details").document("details")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot documentSnapshot = task.getResult();
                                if (documentSnapshot.exists()) {
                                    Map<String, Object> channelDetails = (HashMap<String, Object>) documentSnapshot.getData();
                                    if (channelDetails != null && channelDetails.containsKey("unique_name")) {
                                        Log.d("@ChannelDetailsDebug", "Downloading channel details has unique name....");
                                        RapoChannel channel = channelDAO.getRapoChannelByKey(channelFBID);
                                        if (channel != null) {
                                            channel.setUniqueName(channelDetails.get("unique_name").toString());
                                            // Each widget setting defaults to 1 when its key is
                                            // absent. A present value is parsed from its string
                                            // form, so a Long 2 becomes 2.
                                            channel.setWidgetStatus(channelDetails.containsKey("web_widget") ? Integer.parseInt(channelDetails.get("web_widget").toString()) : 1);
                                            channel.setWidgetPanelType(channelDetails.containsKey("widget_panel_type") ? Integer.parseInt(channelDetails.get("widget_panel_type").toString()) : 1);
                                            channel.setWidgetIconPosition(channelDetails.containsKey("widget_position") ? Integer.parseInt(channelDetails.get("widget_position").toString()) : 1);
                                            Log.d(TAG, "Need to update channel details " + channel.getTitle());
                                            // The services step starts only when the local update
                                            // succeeds. A failed update ends the chain with just a
                                            // log line.
                                            boolean result = channelDAO.updateChannelDetails(channel);
                                            if (result) {
                                                Log.d("@ChannelDetailsDebug", "Downloading channel service details....");
                                                downloadChannelServiceDetails(channel.getKey(), channel.getId(), downloadTeams);
                                            } else {
                                                Log.d("@ChannelDetailsDebug", "Downloading channel details update failed...");
                                            }
                                        }
                                    } else {
                                        Log.d("@ChannelDetailsDebug", "Downloading channel details has no unique name....");
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads channels/{channelKey}/details/services. It stores each service's page list as text,
     * sets an on/off status per service from the "services" array, and updates the local channel.
     * It then either starts the team sync or, when teams are not requested, marks the result OK
     * and publishes channel_details_downloaded.
     */
    public void downloadChannelServiceDetails(final String channelKey, final long channelId, final boolean downloadTeams) {
        try {
            firebaseFirestore.collection("channels").document(channelKey)
                    .collection("details").document("services")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            try {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot snapshot = task.getResult();
                                    Map<String, Object> data = snapshot.getData();
                                    if (data != null) {
                                        // A service whose key is absent keeps an empty string. A
                                        // present list is saved as the Java list's toString form,
                                        // such as "[{a=1}]", not as JSON.
                                        String chatData = "", callData = "", boardData = "", circleData = "",
                                                trackerData = "", sportsData = "";
                                        List<String> tempServices;
                                        if (data.containsKey("service-chat")) {
                                            chatData = String.valueOf((ArrayList) data.get("service-chat"));
                                        }
                                        if (data.containsKey("service-call")) {
                                            callData = String.valueOf((ArrayList) data.get("service-call"));
                                        }

                                        if (data.containsKey("service-board")) {
                                            boardData = String.valueOf((ArrayList) data.get("service-board"));
                                        }
                                        if (data.containsKey("service-circle")) {
                                            circleData = String.valueOf((ArrayList) data.get("service-circle"));
                                        }

                                        if (data.containsKey("service-track")) {
                                            trackerData = String.valueOf((ArrayList) data.get("service-track"));
                                        }
                                        if(data.containsKey("service-sports")) {
                                            sportsData = String.valueOf((ArrayList) data.get("service-sports"));
                                        }

                                        Log.d(TAG, "#" + chatData);
                                        Log.d(TAG, "#" + callData);
                                        Log.d(TAG, "#" + boardData);
                                        Log.d(TAG, "#" + circleData);
                                        Log.d(TAG, "#" + trackerData);
                                        Log.d(TAG, "#" + sportsData);

                                        // Without a "services" array the list is empty, so all six
                                        // statuses become 0.
                                        if (data.containsKey("services")) {
                                            tempServices = (ArrayList) data.get("services");
                                        } else {
                                            tempServices = new ArrayList();
                                        }

                                        Log.d(TAG, "#Services" + tempServices);
                                        Log.d("@ChannelDetailsDebug","Channel services downloaded....");
                                        // The channel is read back from the database so the update
                                        // carries the row already saved by the earlier steps.
                                        RapoChannel channel = channelDAO.getRapoChannelByKey(channelKey);
                                        channel.setChatPagesData(chatData);
                                        channel.setCallPagesData(callData);
                                        channel.setBoardPagesData(boardData);
                                        channel.setRoomsPagesData(circleData);
                                        channel.setTrackerPagesData(trackerData);
                                        channel.setSportsPagesData(sportsData);

                                        // Each status is 1 only if its name appears in the
                                        // services array. For example, ["chat", "board"] gives
                                        // chat 1, call 0, board 1, circle 0, track 0 and sports 0.
                                        if (tempServices != null && tempServices.contains("chat")) {
                                            channel.setChatStatus(1);
                                        } else {
                                            channel.setChatStatus(0);
                                        }

                                        if (tempServices != null && tempServices.contains("call")) {
                                            channel.setCallStatus(1);
                                        } else {
                                            channel.setCallStatus(0);
                                        }

                                        if (tempServices != null && tempServices.contains("board")) {
                                            channel.setBoardStatus(1);
                                        } else {
                                            channel.setBoardStatus(0);
                                        }

                                        if (tempServices != null && tempServices.contains("circle")) {
                                            channel.setCircleStatus(1);
                                        } else {
                                            channel.setCircleStatus(0);
                                        }

                                        if (tempServices != null && tempServices.contains("track")) {
                                            channel.setTrackerStatus(1);
                                        } else {
                                            channel.setTrackerStatus(0);
                                        }

                                        if (tempServices != null && tempServices.contains("sports")) {
                                            channel.setSportsStatus(1);
                                        } else {
                                            channel.setSportsStatus(0);
                                        }

                                        Log.d(TAG, "@" + channel.getChatStatus() + "#" + channel.getCallStatus() + "#" + channel.getBoardStatus() + "#" + channel.getCircleStatus());

                                        //update service status and pages data to channel
                                        boolean updateStatus = channelDAO.updateRapoChannelServiceDetails(channel);
                                        if (updateStatus) {
                                            Log.d(TAG, "Channel services updated!!!" + channel.getKey());
                                        } else {
                                            Log.d("@ChannelDetailsDebug","Channel services db update failed!!!");
                                        }
                                    }
                                } else {
                                    // A failed read still falls through to the next step below, as
                                    // does a document with no data. The team sync or the
                                    // completion event therefore happens even when no service data
                                    // was saved.
                                    Log.d("@ChannelDetailsDebug","Error :" + task.getException().getMessage());
                                }

                                // With teams requested, the completion event comes from the team
                                // sync instead. Otherwise result becomes RESULT_OK and
                                // channel_details_downloaded is sent here, unless this is a
                                // first-time download.
                                if (downloadTeams) {
                                    downloadChannelTeamDetails(channelKey, channelId);
                                } else {
                                    result = Activity.RESULT_OK;
                                    if (!isFirstTime) {
                                        publishResults("channel_details_downloaded", channelKey);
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
     * Reconciles channels/{channelFbid}/teams with the local team list. Each remote team is saved,
     * its members are saved, and stored members it no longer lists are deleted. Local teams
     * missing from Firestore are deleted afterwards. Saving the last member of the last team
     * starts the channel-wide member roles download, and a successful read ends with RESULT_OK and
     * channel_details_downloaded.
     */
    public void downloadChannelTeamDetails(final String channelFbid, final long chId) {
        try {
            firebaseFirestore.collection("channels").document(channelFbid)
                    .collection("teams")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            try {
                                if (task.isSuccessful()) {
                                    // This snapshot of the local teams is taken before any write.
                                    // Teams matched below are removed from it, so the list ends up
                                    // holding only teams to delete.
                                    List<RapoChannelTeam> teams = channelDAO.getRapoChannelTeamList(channelFbid);
                                    List<DocumentSnapshot> qSnapshotList = task.getResult().getDocuments();
                                    // The id of the last team document decides when the roles
                                    // download starts; see the check beside the member save below.
                                    String lastTeamKey = null;
                                    if (qSnapshotList.size() > 0) {
                                        DocumentSnapshot lastTSnapshot = qSnapshotList.get(qSnapshotList.size() - 1);
                                        lastTeamKey = lastTSnapshot.getId();
                                    }
                                    for (DocumentSnapshot snapshot : qSnapshotList) {
                                        if (lastTeamKey != null && snapshot.getId().equals(lastTeamKey)) {
                                            Log.d("@UpdateTeamDebug", "@This is last team key!!!" + snapshot.getId());
                                        } else {
                                            Log.d("@UpdateTeamDebug", "Not last team " + snapshot.getId());
                                        }
                                        Map<String, Object> data = snapshot.getData();
                                        RapoChannelTeam team = new RapoChannelTeam();
                                        team.setKey(snapshot.getId());
                                        team.setChId(chId);
                                        team.setChKey(channelFbid);
                                        team.setName(data.get("name").toString());
                                        team.setColorCode(data.get("color_code").toString());
                                        // The team's service name is translated through
                                        // serviceTypes. For example, "call" is saved as 2.
                                        team.setService(serviceTypes.get(data.get("service").toString()));
                                        team.setIsDefault(Integer.parseInt(data.get("is_default").toString()));
                                        team.setCrBy(data.get("cr_by").toString());
                                        // cr_date is set only when it is a Firestore Timestamp;
                                        // any other form leaves the team's creation date unset.
                                        if (data.get("cr_date") instanceof Timestamp) {
                                            Timestamp crDateTS = (Timestamp) data.get("cr_date");
                                            long cDate = crDateTS.toDate().getTime();
                                            team.setCrDate(cDate);
                                        }
                                        // A missing invite key or message is stored as an empty
                                        // string. An empty key never triggers the join-duration
                                        // lookup.
                                        if (data.containsKey("agent_invite")) {
                                            team.setInviteKey(data.get("agent_invite").toString());
                                        } else {
                                            team.setInviteKey("");
                                        }

                                        if (data.containsKey("invite_msg")) {
                                            team.setInviteMessage(data.get("invite_msg").toString());
                                        } else {
                                            team.setInviteMessage("");
                                        }

                                        // Pages, circles, tracks and tournaments default to empty
                                        // lists, which are stored as the JSON text "[]".
                                        List<HashMap<String, Object>> pages = new ArrayList<>();
                                        if (data.containsKey("pages")) {
                                            pages = (ArrayList) data.get("pages");
                                        }

                                        List<HashMap<String, Object>> circles = new ArrayList<>();
                                        if (data.containsKey("circles")) {
                                            circles = (ArrayList) data.get("circles");
                                        }

                                        List<HashMap<String, Object>> tracks = new ArrayList<>();
                                        if (data.containsKey("tracks")) {
                                            tracks = (ArrayList) data.get("tracks");
                                        }

                                        List<HashMap<String, Object>> tournaments = new ArrayList<>();
                                        if(data.containsKey("tournaments")) {
                                            tournaments = (ArrayList) data.get("tournaments");
                                        }

                                        // Locations, languages, time slots and websites are saved
                                        // only when all four keys are present. JSONObject and
                                        // JSONArray turn the Firestore maps and lists into JSON
                                        // text before storing.
                                        if (data.containsKey("languages") && data.containsKey("locations")
                                                && data.containsKey("time_slots") && data.containsKey("websites")) {
                                            Map<String, Object> langData = (HashMap<String, Object>) data.get("languages");
                                            Map<String, Object> locData = (HashMap<String, Object>) data.get("locations");
                                            List<HashMap<String, Object>> timeSlots = (ArrayList) data.get("time_slots");
                                            List<HashMap<String, Object>> websites = (ArrayList) data.get("websites");
                                            team.setLocationsData(String.valueOf(new JSONObject(locData)));
                                            team.setLanguagesData(String.valueOf(new JSONObject(langData)));
                                            team.setWebsitesData(String.valueOf(new JSONArray(websites)));
                                            team.setTimeslotsData(String.valueOf(new JSONArray(timeSlots)));
                                        }


                                        team.setPagesData(String.valueOf(new JSONArray(pages)));
                                        team.setCirclesData(String.valueOf(new JSONArray(circles)));
                                        team.setTracksData(String.valueOf(new JSONArray(tracks)));
                                        team.setTournamentsData(String.valueOf(new JSONArray(tournaments)));
                                        Log.d(TAG, "DATA#>>> " + team.getLocationsData() + "#" + team.getLanguagesData() + "#" + team.getPagesData());

                                        // tempTeam is the previously stored version of this team,
                                        // matched by RapoChannelTeam equality. It supplies the old
                                        // invite key and the old member list for the comparisons
                                        // below.
                                        RapoChannelTeam tempTeam = null;
                                        if (teams.contains(team)) {
                                            tempTeam = teams.get(teams.indexOf(team));
                                        }

                                        // A positive result is the team's row id. Members, the
                                        // invite lookup and member cleanup all run only when the
                                        // save succeeds.
                                        long result = channelDAO.addChannelTeam(team);
                                        if (result > 0) {
                                            Log.d(TAG, "Team " + team.getName() + " saved:" + result + "#" + team.getService() + "#" + team.getKey() + "#" + team.getChKey());
                                            team.setId(result);
                                            Log.d("@TeamInvite", team.getInviteKey() + "#" + tempTeam);
                                            //set invite duration to team
                                            if (team.getInviteKey() != null && team.getInviteKey().length() > 0) {
                                                // The join duration is fetched for a new team, or
                                                // when the invite key has changed. For example, a
                                                // stored "k1" with a remote "k1" skips the lookup,
                                                // while a remote "k2" triggers it.
                                                if (tempTeam == null || (tempTeam != null && !tempTeam.getInviteKey().equals(team.getInviteKey()))) {
                                                    downloadChannelTeamInviteDuration(team);
                                                }
                                            }


                                            //check for team members
                                            Map<String, Object> teamMembers = (Map<String, Object>) data.get("members");
                                            if (teamMembers != null) {
                                                //handle members details here
                                                List<Map.Entry<String, Object>> members = new ArrayList(teamMembers.entrySet());
                                                // lastMember is the final entry in the map's
                                                // entry-set order. It is null only for an empty map,
                                                // in which case the loop below does not run.
                                                Map.Entry<String, Object> lastMember = members.isEmpty() ? null : members.get(members.size() - 1);
                                                Map<String, Object> memberData;

                                                for (Map.Entry<String, Object> member : members) {
                                                    String memberKey = member.getKey();
                                                    // Members under these temporary key prefixes are
                                                    // neither saved nor removed from the old member
                                                    // list. A stored member with such a key is therefore
                                                    // deleted in the cleanup after the loop.
                                                    if (memberKey.startsWith("updateuservice-") ||
                                                            memberKey.startsWith("UTMR-") ||
                                                            memberKey.startsWith("updateservice-") ||
                                                            memberKey.startsWith("update-") ||
                                                            memberKey.startsWith("new-")) {
                                                        //temp users are not saved
                                                        Log.d("@UpdateTeamDebug", "Temp Member key :" + memberKey);
                                                    } else {
                                                        memberData = (Map<String, Object>) member.getValue();
                                                        RapoChannelTeamMember teamMember = new RapoChannelTeamMember();
                                                        teamMember.setKey(memberKey);
                                                        teamMember.setChId(chId);
                                                        teamMember.setChKey(channelFbid);
                                                        teamMember.setTeamId(team.getId());
                                                        teamMember.setTeamKey(team.getKey());
                                                        teamMember.setName(memberData.get("name").toString());
                                                        teamMember.setColorCode(memberData.get("color_code").toString());
                                                        teamMember.setLogoUrl(memberData.get("logo_url").toString());
                                                        teamMember.setRole(Integer.parseInt(memberData.get("role").toString()));
                                                        // availability and status default to 1, and
                                                        // SA_status defaults to 0, when those keys are
                                                        // missing.
                                                        teamMember.setAvailability(memberData.containsKey("availability") ? Integer.parseInt(memberData.get("availability").toString()) : 1);
                                                        teamMember.setStatus(memberData.containsKey("status") ? Integer.parseInt(memberData.get("status").toString()) : 1);
                                                        teamMember.setSuperAdminStatus(memberData.containsKey("SA_status") ? Integer.parseInt(memberData.get("SA_status").toString()) : 0);

                                                        // A matched member is taken off the old list before
                                                        // saving, so only members no longer present in
                                                        // Firestore remain for deletion.
                                                        if (tempTeam != null) {
                                                            if (tempTeam.getMemberList().contains(teamMember)) {
                                                                tempTeam.getMemberList().remove(teamMember);
                                                            }
                                                        }
                                                        long memberResult = channelDAO.addChannelTeamMember(teamMember);
                                                        if (memberResult > 0) {
                                                            teamMember.setId(memberResult);
                                                            Log.d("@UpdateTeamDebug","Team member added!"+memberKey+" - "+teamMember.getRole()+"#"+teamMember.getSuperAdminStatus());
                                                            // The roles download starts once per sync: only
                                                            // after the last member of the last team document is
                                                            // saved. With teams t1 and t2, where t2 lists m1 and
                                                            // m2, it starts after m2 is saved. If that final
                                                            // member has a temporary key or fails to save, the
                                                            // roles download does not start.
                                                            if (snapshot.getId().equals(lastTeamKey) && memberKey.equals(lastMember.getKey())) {
                                                                Log.d("@UpdateTeamDebug","Last team and last member " + memberKey + "...Downloading channel roles");
                                                                downloadChannelMemberRoles(chId, channelFbid);
                                                            }
                                                        }
                                                    }
                                                    if (memberKey.equals(lastMember.getKey())) {
                                                        Log.d("@UpdateTeamDebug", "Last team member " + memberKey);
                                                    } else {
                                                        Log.d("@UpdateTeamDebug", "Not a last team member " + memberKey);
                                                    }
                                                }
                                            }

                                            // Old members that no remote entry matched are deleted
                                            // from the local team by team key and member key.
                                            if (tempTeam != null) {
                                                List<RapoChannelTeamMember> tempMembers = tempTeam.getMemberList();
                                                for (RapoChannelTeamMember tempTeamMember : tempMembers) {
                                                    channelDAO.deleteRapoChannelTeamMemberByKey(tempTeam.getKey(), tempTeamMember.getKey());
                                                    Log.d(TAG, "Member removed!!!");
                                                }
                                            }
                                        }

                                        // The matched team leaves the deletion list even when its
                                        // save failed, so it survives the cleanup below.
                                        if (tempTeam != null) {
                                            teams.remove(team);
                                        }
                                    }

                                    // Teams still on the list exist locally but not in Firestore,
                                    // and each one is deleted by key.
                                    for (RapoChannelTeam tm : teams) {
                                        channelDAO.deleteRapoChannelTeamByKey(tm.getKey());
                                        Log.d(TAG, "Team removed!!!" + tm.getName());
                                    }
                                    // This is reached only after a successful read. A failed read
                                    // is just logged, and neither result nor any event changes.
                                    result = Activity.RESULT_OK;
                                    if (!isFirstTime) {
                                        publishResults("channel_details_downloaded", channelFbid);
                                    }
                                } else {
                                    Log.d(TAG, "Error :" + task.getException().getMessage());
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
     * Reads channels/{channelKey}/members and saves each member that has a role, together with its
     * pages as JSON text. Temporary keys are skipped. Stored members not saved in this pass are
     * deleted, and a channel_member_deleted event is broadcast for each one.
     */
    public void downloadChannelMemberRoles(final long chId, final String channelKey) {
        try {
            firebaseFirestore.collection("channels").document(channelKey)
                    .collection("members").get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            try {
                                if (task.isSuccessful()) {
                                    // This is the local list to reconcile against. Each successful
                                    // save removes its match by equality, and the leftovers are
                                    // deleted at the end.
                                    List<RapoChannelTeamMember> existingMembers = channelDAO.getChannelMemberList(channelKey);
                                    String lastRoleMemberKey = null;
                                    // member_details_downloaded is tied to the last document in
                                    // the result. If that document is skipped, has no role or
                                    // fails to save, the event is not sent.
                                    if (task.getResult().getDocuments().size() > 0) {
                                        DocumentSnapshot snapshot = task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);
                                        lastRoleMemberKey = snapshot.getId();
                                    }

                                    for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                                        String key = snapshot.getId();
                                        if (key.startsWith("updateuservice-") ||
                                                key.startsWith("UTMR-") ||
                                                key.startsWith("updateservice-") ||
                                                key.startsWith("update-") ||
                                                key.startsWith("new-")) {
                                            //if member key is temp, skip the iteration
                                            continue;
                                        }
                                        Map<String, Object> channelMember = snapshot.getData();
                                        if (channelMember != null && channelMember.containsKey("role")) {
                                            RapoChannelTeamMember member = new RapoChannelTeamMember();
                                            member.setChId(chId);
                                            member.setChKey(channelKey);
                                            member.setKey(key);
                                            member.setName(channelMember.get("name").toString());
                                            member.setColorCode(channelMember.get("color_code").toString());
                                            member.setLogoUrl(channelMember.get("logo_url").toString());
                                            member.setChannelRole(Integer.parseInt(channelMember.get("role").toString()));
                                            List<HashMap<String, Object>> pageDataList = new ArrayList<>();
                                            // Pages are kept only when stored as a list; any other
                                            // form is saved as "[]".
                                            if (channelMember.containsKey("pages") && channelMember.get("pages") instanceof ArrayList) {
                                                pageDataList = (ArrayList) channelMember.get("pages");
                                            }
                                            String pagesData = new JSONArray(pageDataList).toString();
                                            member.setPageData(pagesData);

                                            long memberResult = channelDAO.addChannelMember(member);
                                            if (memberResult > 0) {
                                                // Removal happens only after a successful save. A
                                                // member whose save fails stays on the list and is
                                                // deleted below.
                                                existingMembers.remove(member);
                                                Log.d("@UpdateTeamDebug","Channel member added "+key+" - "+member.getChannelRole());
                                                if (!isFirstTime) {
                                                    if (lastRoleMemberKey != null && key.equals(lastRoleMemberKey)) {
                                                        Log.d("@UpdateTeamDebug","channel member roles downloaded!");
                                                        Intent intent = new Intent("io.garronex.channel");
                                                        intent.putExtra("receiver", "member_details_downloaded");
                                                        intent.putExtra("result", result);
                                                        intent.putExtra("channel_fbid", channelKey);
                                                        intent.putExtra("member_key", key);
                                                        sendBroadcast(intent);
                                                    }
                                                }
                                            }else {
                                                Log.d("@UpdateTeamDebug","Add channel member failed");
                                            }
                                        } else {
                                            Log.d("@UpdateTeamDebug","Member role not found " + channelMember);
                                        }
                                    }

                                    // These deletion events are sent even during a first-time
                                    // download. Unlike publishResults, each one also names the
                                    // deleted member under member_key.
                                    for (RapoChannelTeamMember member : existingMembers) {
                                        boolean status = channelDAO.deleteChannelMember(member.getChKey(), member.getKey());
                                        if (status) {
                                            Intent intent = new Intent("io.garronex.channel");
                                            intent.putExtra("receiver", "channel_member_deleted");
                                            intent.putExtra("result", result);
                                            intent.putExtra("channel_fbid", channelKey);
                                            intent.putExtra("member_key", member.getKey());
                                            sendBroadcast(intent);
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
     * Reads join/{inviteKey} and saves the invite schedule and expiry on the team. On success it
     * broadcasts ch_team_join_updated with the channel key, team key, service, duration and
     * expiry. Nothing is saved unless the document has durationStr, and this event is sent
     * regardless of isFirstTime.
     */
    public void downloadChannelTeamInviteDuration(final RapoChannelTeam team) {
        try {
            Log.d("@TeamInvite", "Downloading join duration...." + team.getInviteKey());
            firebaseFirestore.collection("join").document(team.getInviteKey())
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            try {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot snapshot = task.getResult();
                                    Map<String, Object> data = snapshot.getData();
                                    if (data != null && data.containsKey("durationStr")) {
                                        team.setInviteSchedule(data.get("durationStr").toString());
                                        // The expiry is parsed from the string form of duration.
                                        // When the key is missing, the current time is used, so
                                        // the invite counts as expiring now.
                                        team.setInviteExpires(data.containsKey("duration") ? Long.parseLong(data.get("duration").toString()) : System.currentTimeMillis());
                                        boolean status = channelDAO.updateChannelTeamJoinDuration(team);
                                        if (status) {
                                            Log.d("@TeamInvite", "Join duration udpated " + team.getInviteSchedule());
                                            Bundle args = new Bundle();
                                            args.putString("ch_key", team.getChKey());
                                            args.putString("team_key", team.getKey());
                                            args.putInt("service", team.getService());
                                            args.putString("duration", team.getInviteSchedule());
                                            args.putLong("expires", team.getInviteExpires());
                                            broadCastMessage("io.garronex.channel", "ch_team_join_updated", args);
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
     * Reads channels/{channelKey}/members but does not store anything from the result. Whether the
     * read succeeds or fails, it sets RESULT_OK and publishes channel_details_downloaded for the
     * channelFBID field taken from the bundle.
     */
    public void downloadChannelMemberDetails(String channelKey) {
        try {
            firebaseFirestore.collection("channels").document(channelKey).collection("members")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            try {
                                if (!task.isSuccessful()) {
                                    Log.d(TAG, "Error :" + task.getException().getMessage());
                                }
                                result = Activity.RESULT_OK;
                                if (!isFirstTime) {
                                    publishResults("channel_details_downloaded", channelFBID);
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
     * Every outcome is a broadcast on action "io.garronex.channel", and listeners tell events apart by
     * the receiver extra. channel_fbid is null for the list-level event.
     */
    private void publishResults(String receiver, String channelFBID) {
        Intent intent = new Intent("io.garronex.channel");
        intent.putExtra("receiver", receiver);
        // The current value of the shared result field is sent. See the result field for when it
        // becomes RESULT_OK.
        intent.putExtra("result", result);
        intent.putExtra("channel_fbid", channelFBID);
        sendBroadcast(intent);
        Log.d(TAG, "Channel downloaded at service!!!" + channelFBID);
        Log.d("@DownloadChannel", "Channels downloaded  " + action);
        // The "all" action only adds a log line here; nothing further is started.
        if (action != null && action.equals("all")) {
            Log.d("@DownloadChannel", "Downloading personal chats...");
        }
    }

    /**
     * Sends a broadcast for the given action. The receiver name and the args bundle (under "data")
     * are attached only when receiver is not null; otherwise the intent carries just the action.
     */
    private void broadCastMessage(String intentType, String receiver, Bundle args) {
        Intent intent = new Intent(intentType);
        if (receiver != null) {
            intent.putExtra("receiver", receiver);
            intent.putExtra("data", args);
        }
        sendBroadcast(intent);
    }
}
