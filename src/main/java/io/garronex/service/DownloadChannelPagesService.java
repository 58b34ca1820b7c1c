/*
 * Rebuilds the locally stored copy of one channel's pages, teams, members and their conditions
 * from Realtime Database reads, choosing what to refresh by the intent's type code, and broadcasts
 * the outcome. onHandleIntent finds the channel in the local store and dispatches to one download
 * method, whose single-value read hands its snapshot to an update method that saves rows through
 * ChannelDAO and prunes stale ones. For "all", each page's teams, members, chat, clog and call
 * data pass through addOrUpdatePageData into the same update methods with a type that none of
 * their broadcast checks match. The callbacks read intent values from instance fields.
 */
package io.garronex.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Call;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Chat;
import io.garronex.model.Clog;
import io.garronex.model.Dialpad;
import io.garronex.model.DialpadDigit;
import io.garronex.model.DialpadDigitTeam;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Re-syncs a channel that is already stored locally (its pages, teams, members and their
 * conditions) from Realtime Database into the local store through ChannelDAO, then broadcasts on
 * "io.garronex.channel". Every updater follows the same pattern: save each item from the snapshot,
 * remove each saved item from a list loaded from the local store, then delete whatever is left in
 * that list.
 */
public class DownloadChannelPagesService extends IntentService {
    private final String LOG_TAG = "@DownloadChannelPages";
    /**
     * Root database reference, assigned in onHandleIntent before any download method runs; every
     * read path below is built from it with child().
     */
    private DatabaseReference databaseReference;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseAuth mAuth;
    /**
     * Filled from the intent extras at the start of each onHandleIntent. IntentService handles
     * queued intents one at a time on the same instance, so a later intent overwrites these
     * values, and the Firebase callbacks that run afterwards read channelFBID and loggedInUserId
     * from these fields rather than from captured copies.
     */
    private String pageFBID, channelFBID, type, fbToken, teamFBID, memberID, personalChannelFBID;
    private String loggedInUserId;
    private RapoDBHelper rapoDBHelper;
    /**
     * Fetched per intent from the shared RapoDBHelper instance; every stale list loaded from the
     * local store and every save and delete in the update methods go through it.
     */
    private ChannelDAO channelDAO;
    /**
     * The channel row matched by channel_fbid, or null when that channel is not stored locally, in
     * which case no download starts.
     */
    private Channel channel;
    private boolean isDownloadInit = false;
    /**
     * Sent as the "result" extra with every broadcast. It starts as RESULT_CANCELED and is set to
     * RESULT_OK only when a page download handles its last page entry; no code here sets it back,
     * so broadcasts from the narrower types carry whatever value the field holds at that moment.
     */
    private int result = Activity.RESULT_CANCELED;

    /**
     * The name given to IntentService labels its worker thread, and onHandleIntent runs on that
     * thread.
     */
    public DownloadChannelPagesService() {
        super("DownloadChannelPagesService");
    }

    /**
     * Same service with a worker thread name chosen by the caller.
     */
    public DownloadChannelPagesService(String name) {
        super(name);
    }

    /**
     * Runs on the worker thread for each queued intent. It only reads extras, looks up the channel
     * and registers a database read; saving, pruning and broadcasting happen later in the read
     * callbacks, after this method has returned. A channel that is not stored locally, or a type
     * that matches none of the codes below, ends the call with at most a log line, and no
     * broadcast is sent in either case.
     */
    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        try {
            // Needed by the "all" path for channels of cType 1 or 2, where it forms the
            // agent_channels path, and by the unread-count service started once pages are
            // downloaded.
            loggedInUserId = intent.getStringExtra("loggedInUserId");
            fbToken = intent.getStringExtra("fb_token");
            channelFBID = intent.getStringExtra("channel_fbid");
            pageFBID = intent.getStringExtra("page_fbid");
            teamFBID = intent.getStringExtra("team_fbid");
            memberID = intent.getStringExtra("member_id");
            type = intent.getStringExtra("type");
            // The helper and DAO are fetched before the channel lookup because that lookup already
            // goes through the DAO.
            rapoDBHelper = RapoDBHelper.getRapoDBInstance(getApplicationContext());
            channelDAO = ChannelDAO.getInstance(rapoDBHelper);
            Log.d(LOG_TAG, loggedInUserId + "#" + channelFBID + "#" + pageFBID + "#" + teamFBID + "#" + memberID + "#" + type);
            // Only channels that already exist locally are refreshed; this service reads data
            // under an existing channel and does not create the channel row itself.
            channel = channelDAO.getChannelByFBId(channelFBID);
            // Assigned before dispatch because every download method builds its read path from
            // this field.
            databaseReference = FirebaseDatabase.getInstance().getReference();
            if (channel != null) {
                // The chain compares the type code in order and calls at most one download method.
                // A null type throws on this comparison and the catch below logs it. Example: type
                // "cptlou" with team_fbid "t1" reads
                // channel_pages/<channel>/<page>/teams/t1/locations.
                if (type.equals("all")) {
                    downloadChannelPages(channel, type);
                } else if (type.equals("pta")) {
                    // Page teams use the stored channel's own id and fbId, while the page comes
                    // from the page_fbid extra.
                    downloadChannelPageTeams(channel.getId(), channel.getFbId(), pageFBID, type);
                } else if (type.equals("cptu")) {
                    // Team-level codes use team_fbid and member-level codes use member_id. A
                    // missing extra is null, and string concatenation turns it into the text null
                    // inside the database path, for example
                    // channel_pages/c1/p1/teams/null/members.
                    downloadTeamMembers(channelFBID, pageFBID, teamFBID, type);
                } else if (type.equals("cpma")) {
                    downloadPageMember(channelFBID, pageFBID, memberID, type);
                } else if (type.equals("cpmlu")) {
                    downloadPageMemberList(channelFBID, pageFBID, type);
                } else if (type.equals("cptlou")) {
                    downloadPageTeamLocations(channelFBID, pageFBID, teamFBID, type);
                } else if (type.equals("cptwsa")) {
                    downloadPageTeamWebsites(channelFBID, pageFBID, teamFBID, type);
                } else if (type.equals("cpttsa")) {
                    downloadPageTeamTimeSlots(channelFBID, pageFBID, teamFBID, type);
                } else if (type.equals("cptlau")) {
                    downloadPageTeamLanguages(channelFBID, pageFBID, teamFBID, type);
                } else if (type.equals("cpmlou")) {
                    downloadPageMemberLocations(channelFBID, pageFBID, memberID, type);
                } else if (type.equals("cpmlau")) {
                    downloadPageMemberLanguages(channelFBID, pageFBID, memberID, type);
                } else if (type.equals("cpmwsa")) {
                    downloadPageMemberWebpages(channelFBID, pageFBID, memberID, type);
                } else if (type.equals("cpmtsa")) {
                    downloadPageMemberTimeSlots(channelFBID, pageFBID, memberID, type);
                }
            } else {
                // Nothing is broadcast for an unknown channel, so receivers of io.garronex.channel
                // hear nothing about this intent.
                Log.d(LOG_TAG, "Channel not exist " + channelFBID);
            }
        } catch (Exception e) {
            // Only failures in the synchronous part land here; exceptions thrown later inside a
            // read callback are outside this try.
            e.printStackTrace();
        }
    }

    /**
     * Refreshes every page of the channel. cType 0 reads the whole channel_pages node for the
     * channel at once; cType 1 or 2 first reads the page keys the logged-in agent holds under
     * agent_channels, then reads each of those pages separately. Any other cType registers no
     * read. The stale list is the channel's stored page list, trimmed as pages are saved.
     * synchronized covers only the registration; the callbacks run later, outside this lock.
     */
    private synchronized void downloadChannelPages(Channel channel, String type) {
        Log.d("@RapoMainService", "Downloading pages of " + channel.getFbId());
        try {
            //list of channel pages in the channel
            List<ChannelPage> toBeDeleteChannelPageList = channel.getChannelPageList();
            // Pages saved by the two branches differ in member status, 1 here and 0 in the agent
            // branch, and each branch deletes only stored pages that carry its own status, so one
            // branch's pages survive the other branch's pruning.
            if (channel.getcType() == 0) {
                Log.d(LOG_TAG, "Getting channel pages:channel_pages/" + channel.getFbId());
                // One single-value read returns every page under the channel, each child keyed by
                // the page's database id.
                databaseReference.child("channel_pages/" + channel.getFbId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot pagesSnapShot) {
                                // One try covers the whole loop, so an exception on any page, for
                                // example a missing required key such as title, stops the
                                // remaining pages, the final broadcast if that page was not yet
                                // reached, and the stale-page deletion below.
                                try {
                                    //loop through above pages nodes
                                    if (pagesSnapShot != null && pagesSnapShot.getValue() != null) {
                                        // Firebase returns an object node as a map; here each
                                        // entry maps a page id to that page's field map.
                                        HashMap<String, HashMap<String, Object>> pages = (HashMap<String, HashMap<String, Object>>) pagesSnapShot.getValue();
                                        List<Map.Entry<String, HashMap<String, Object>>> pageList = new ArrayList<Map.Entry<String, HashMap<String, Object>>>(pages.entrySet());
                                        // pageList is built from the same map that the loop
                                        // iterates, so its last element is the last entry the loop
                                        // visits. Example: if iteration yields p1, p2, p3, the
                                        // broadcast and unread-count request fire while handling
                                        // p3, after p1 and p2 have been handled.
                                        Map.Entry<String, HashMap<String, Object>> lastPageObj = pageList.get(pageList.size() - 1);

                                        if (pages != null) {
                                            for (Map.Entry<String, HashMap<String, Object>> pageObj : pages.entrySet()) {
                                                // The child key is the page's database id and
                                                // becomes the ChannelPage's fbID.
                                                String pFBID = pageObj.getKey();
                                                HashMap<String, Object> page = pageObj.getValue();
                                                if (page != null) {
                                                    //create channel page object
                                                    ChannelPage channelPage = new ChannelPage();
                                                    channelPage.setFbID(pFBID);
                                                    // These plain fields are required: unique_name,
                                                    // unique_id, title, desc, logo_url, qr_code_url,
                                                    // color_code and page_status. A missing one makes
                                                    // get return null, and toString on it throws, with
                                                    // the effect described for the try above.
                                                    channelPage.setUniqueName(page.get("unique_name").toString());
                                                    channelPage.setUniqueID(page.get("unique_id").toString());
                                                    channelPage.setChannelId(channel.getId());
                                                    channelPage.setChannelFBID(channel.getFbId());
                                                    channelPage.setTitle(page.get("title").toString());
                                                    channelPage.setDesc(page.get("desc").toString());
                                                    channelPage.setLogoUrl(page.get("logo_url").toString());
                                                    channelPage.setQrCodeURL(page.get("qr_code_url").toString());
                                                    channelPage.setColorCode(page.get("color_code").toString());
                                                    // page_status is parsed with parseInt on its text
                                                    // form, so a stored integer 1 works while a
                                                    // fractional value such as 1.5, whose text is "1.5",
                                                    // throws NumberFormatException.
                                                    channelPage.setPageStatus(Integer.parseInt(page.get("page_status").toString()));
                                                    // Optional settings fall back to fixed defaults when
                                                    // the key is absent: widget_position 0,
                                                    // engage_status 1, widget_button_delay 30,
                                                    // engage_delay 30, engage_popup_delay 90,
                                                    // widget_status 1, widget_panel_type 0. Example: a
                                                    // page with only engage_delay set to 45 ends up with
                                                    // button delay 30, engage delay 45 and popup delay
                                                    // 90. Present keys are still parsed, so a
                                                    // non-integer value throws.
                                                    channelPage.setIconPosition(page.containsKey("widget_position") ?
                                                            Integer.parseInt(page.get("widget_position").toString()) : 0);
                                                    channelPage.setEngageStatus(page.containsKey("engage_status") ?
                                                            Integer.parseInt(page.get("engage_status").toString()) : 1);
                                                    channelPage.setButtonDelay(page.containsKey("widget_button_delay") ?
                                                            Integer.parseInt(page.get("widget_button_delay").toString()) : 30);
                                                    channelPage.setEngageDelay(page.containsKey("engage_delay") ?
                                                            Integer.parseInt(page.get("engage_delay").toString()) : 30);
                                                    channelPage.setEngagePopupDelay(page.containsKey("engage_popup_delay") ?
                                                            Integer.parseInt(page.get("engage_popup_delay").toString()) : 90);
                                                    // The embed snippet is built from the page id alone,
                                                    // not from any stored field, so it changes only when
                                                    // the id does.
                                                    channelPage.setEmbeddedCode("<script type=\"text/javascript\" src=\"https://widgets.example/pagewidget/" + channelPage.getFbID() +
                                                            "/Widgetscript.js\"></script>");
                                                    channelPage.setWidgetStatus(page.containsKey("widget_status") ?
                                                            Integer.parseInt(page.get("widget_status").toString()) : 1);
                                                    channelPage.setWidgetPanelType(page.containsKey("widget_panel_type") ?
                                                            Integer.parseInt(page.get("widget_panel_type").toString()) : 0);
                                                    // Owner pages carry role 0 and member status 1; the
                                                    // deletion after the loop checks that status 1.
                                                    channelPage.setPageRole(0);
                                                    channelPage.setPageMemberStatus(1);
                                                    // Derived from the page id: page p1 gets clog
                                                    // conversation id "p1-clog".
                                                    channelPage.setClogConversationFBID(pFBID + "-clog");
                                                    HashMap<String, Object> chatData = (HashMap<String, Object>) page.get("chat_data");
                                                    HashMap<String, Object> pagePermissionData = (HashMap<String, Object>) page.get("page_permissions");
                                                    // page_permissions is optional, but once present all
                                                    // four keys link_sharing, login_domains,
                                                    // custom_sharing and locations must exist; each
                                                    // value is stored through toString, so a nested map
                                                    // is kept in its string form.
                                                    if (pagePermissionData != null) {
                                                        channelPage.setLinkSharingData(pagePermissionData.get("link_sharing").toString());
                                                        channelPage.setLoginDomainData(pagePermissionData.get("login_domains").toString());
                                                        channelPage.setCustomSharingData(pagePermissionData.get("custom_sharing").toString());
                                                        channelPage.setLocationData(pagePermissionData.get("locations").toString());
                                                    }
                                                    // order_timestamp is parsed as a long and each
                                                    // expiration as an int; all five default to 0 when
                                                    // absent.
                                                    channelPage.setOrderTimeStamp(page.containsKey("order_timestamp") ? Long.parseLong(page.get("order_timestamp").toString()) : 0);
                                                    channelPage.setQueueExpirationIn(page.containsKey("queue_expiration") ? Integer.parseInt(page.get("queue_expiration").toString()) : 0);
                                                    channelPage.setActiveExpirationIn(page.containsKey("active_expiration") ? Integer.parseInt(page.get("active_expiration").toString()) : 0);
                                                    channelPage.setInActiveExpirationIn(page.containsKey("in_active_expiration") ? Integer.parseInt(page.get("in_active_expiration").toString()) : 0);
                                                    channelPage.setClosedExpirationIn(page.containsKey("closed_expiration") ? Integer.parseInt(page.get("closed_expiration").toString()) : 0);
                                                    // A returned id above zero is treated as success.
                                                    // The id is copied onto the page before
                                                    // addOrUpdatePageData because the chat, clog, call
                                                    // and member rows saved there take the page's local
                                                    // id from chPage.getId(). A failed save skips the
                                                    // nested data, the stale-list removal and, for the
                                                    // last entry, the broadcast.
                                                    long channelPageId = channelDAO.addChannelPage(channelPage);
                                                    if (channelPageId > 0) {
                                                        channelPage.setId(channelPageId);
                                                        Log.d("@PageDebug", "Channel page added to database!!!!");
                                                        // Saves this page's teams, members, chat, clog and
                                                        // call data; that method catches its own exceptions,
                                                        // so a failure inside it does not stop this loop.
                                                        addOrUpdatePageData(page, channel, channelPage, type);

                                                        //remove added pages from the old list
                                                        if (toBeDeleteChannelPageList.contains(channelPage)) {
                                                            // Removal relies on ChannelPage.equals to match the
                                                            // freshly built page to a stored one; a stored page
                                                            // that no built page equals is left in the list and
                                                            // becomes a deletion candidate.
                                                            toBeDeleteChannelPageList.remove(channelPage);

                                                        }

                                                        // result is set before publishing so this broadcast
                                                        // carries RESULT_OK. The unread-count request
                                                        // follows the broadcast and is made only here, at
                                                        // most once per run of this branch.
                                                        if (lastPageObj != null && lastPageObj.getKey().equals(pFBID)) {
                                                            result = Activity.RESULT_OK;
                                                            Bundle data = new Bundle();
                                                            data.putString("channel_fbid", channel.getFbId());

                                                            publishResults("channel_pages_downloaded", channel.getFbId(), null, data);
                                                            //Download channel pages unread notifications details
                                                            Log.d(LOG_TAG, "Downloading channel page unread counts....");
                                                            // Starts a separate service for the unread counts;
                                                            // this call does not wait for it.
                                                            downloadChannelPageUnreadCounts(channel.getFbId());
                                                        }
                                                    }
                                                }
                                            }
                                            //delete pages those are not in the latest update
                                            if (toBeDeleteChannelPageList.size() > 0) {
                                                // Whatever is still in the stale list had no
                                                // matching saved entry in this snapshot. Example:
                                                // stored pages A, B, C and a snapshot holding A and
                                                // C leave B, which is deleted if its member status
                                                // is 1.
                                                for (ChannelPage p : toBeDeleteChannelPageList) {
                                                    if (p.getPageMemberStatus() == 1) {
                                                        if (channelDAO.deleteChannelPage(p)) {
                                                            Log.d("@ChannelPages", p.getTitle() + " Page deleted!!!");
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Logs and stops; pages saved before the failure stay saved.
                                    Log.d("@ChannelPages", "Error :" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            // A cancelled read is ignored: nothing is saved, deleted or broadcast,
                            // and result keeps its value.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            } else if (channel.getcType() == 1 || channel.getcType() == 2) {
                // Agent channels read the per-agent page index first; its keys are page ids and
                // each value may carry a role.
                Log.d("@MemberPageTeam", "Downloading member channel pages :agent_channels/" + loggedInUserId + "/" + channel.getFbId() + "/pages");
                databaseReference.child("agent_channels/" + loggedInUserId + "/" + channel.getFbId() + "/pages")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot memberPagesSnapShot) {
                                if (memberPagesSnapShot != null && memberPagesSnapShot.getValue() != null) {
                                    // Maps each page id to a small detail map, of which only the
                                    // role key is read.
                                    HashMap<String, Object> memberPages = (HashMap<String, Object>) memberPagesSnapShot.getValue();
                                    List<Map.Entry<String, Object>> pageList = new ArrayList<Map.Entry<String, Object>>(memberPages.entrySet());
                                    // As in the owner branch, the last element of this list is the
                                    // last key the loop visits, and the broadcast is keyed to it.
                                    Map.Entry<String, Object> lastPageObj = pageList.get(pageList.size() - 1);
                                    if (memberPages != null) {
                                        for (Map.Entry<String, Object> memberPage : memberPages.entrySet()) {
                                            final String memberPageKey = memberPage.getKey();
                                            HashMap<String, Object> pageDetails = (HashMap<String, Object>) memberPage.getValue();
                                            // Agents default to role 1. Example: an index {p1:
                                            // {role: 2}, p2: {}} gives p1 role 2 and p2 role 1. A
                                            // detail value that is not a map throws a
                                            // ClassCastException in the cast above, and this
                                            // callback has no try of its own around it.
                                            int pageRole = 1;
                                            if (pageDetails.containsKey("role")) {
                                                pageRole = Integer.parseInt(pageDetails.get("role").toString());
                                            }
                                            Log.d("@MemberPageTeam", "Member channel page key :" + memberPageKey + " Role:" + pageRole);
                                            // Copied into a final local so the nested callback
                                            // below can capture it.
                                            final int memberPageRole = pageRole;
                                            // Each page is fetched by its own read; the loop does
                                            // not wait, so every page read is registered before
                                            // any of them completes.
                                            databaseReference.child("channel_pages/" + channel.getFbId() + "/" + memberPageKey)
                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot pageSnapshot) {
                                                            // An exception from a missing key or a bad number is
                                                            // caught below, and only this page is skipped.
                                                            try {
                                                            if (pageSnapshot != null && pageSnapshot.getValue() != null) {
                                                                HashMap<String, Object> page = (HashMap<String, Object>) pageSnapshot.getValue();
                                                                if (page != null) {
                                                                    ChannelPage channelPage = new ChannelPage();
                                                                    // The page id comes from the agent index key, not
                                                                    // from the page snapshot.
                                                                    channelPage.setFbID(memberPageKey);
                                                                    channelPage.setUniqueName(page.get("unique_name").toString());
                                                                    channelPage.setUniqueID(page.get("unique_id").toString());
                                                                    channelPage.setChannelId(channel.getId());
                                                                    channelPage.setChannelFBID(channel.getFbId());
                                                                    channelPage.setTitle(page.get("title").toString());
                                                                    channelPage.setDesc(page.get("desc").toString());
                                                                    channelPage.setLogoUrl(page.get("logo_url").toString());
                                                                    channelPage.setQrCodeURL(page.get("qr_code_url").toString());
                                                                    channelPage.setColorCode(page.get("color_code").toString());
                                                                    // This branch reads visibility instead of
                                                                    // page_status and defaults it to 2 when absent; the
                                                                    // other optional settings use the same defaults as
                                                                    // the owner branch.
                                                                    channelPage.setPageStatus(page.containsKey("visibility") ?
                                                                            Integer.parseInt(page.get("visibility").toString()) : 2);
                                                                    channelPage.setIconPosition(page.containsKey("widget_position") ?
                                                                            Integer.parseInt(page.get("widget_position").toString()) : 0);
                                                                    channelPage.setEngageStatus(page.containsKey("engage_status") ?
                                                                            Integer.parseInt(page.get("engage_status").toString()) : 1);
                                                                    channelPage.setButtonDelay(page.containsKey("widget_button_delay") ?
                                                                            Integer.parseInt(page.get("widget_button_delay").toString()) : 30);
                                                                    channelPage.setEngageDelay(page.containsKey("engage_delay") ?
                                                                            Integer.parseInt(page.get("engage_delay").toString()) : 30);
                                                                    channelPage.setEngagePopupDelay(page.containsKey("engage_popup_delay") ?
                                                                            Integer.parseInt(page.get("engage_popup_delay").toString()) : 90);
                                                                    channelPage.setEmbeddedCode("<script type=\"text/javascript\" src=\"https://widgets.example/pagewidget/" + channelPage.getFbID() +
                                                                            "/Widgetscript.js\"></script>");
                                                                    channelPage.setWidgetStatus(page.containsKey("widget_status") ?
                                                                            Integer.parseInt(page.get("widget_status").toString()) : 1);
                                                                    channelPage.setWidgetPanelType(page.containsKey("widget_panel_type") ?
                                                                            Integer.parseInt(page.get("widget_panel_type").toString()) : 0);
                                                                    // Agent pages take their role from the agent index
                                                                    // and member status 0, the status this branch's
                                                                    // deletion checks.
                                                                    channelPage.setPageRole(memberPageRole);
                                                                    channelPage.setPageMemberStatus(0);
                                                                    channelPage.setClogConversationFBID(memberPageKey + "-clog");
                                                                    HashMap<String, Object> chatData = (HashMap<String, Object>) page.get("chat_data");
                                                                    HashMap<String, Object> pagePermissionData = (HashMap<String, Object>) page.get("page_permissions");
                                                                    if (pagePermissionData != null) {
                                                                        channelPage.setLinkSharingData(pagePermissionData.get("link_sharing").toString());
                                                                        channelPage.setLoginDomainData(pagePermissionData.get("login_domains").toString());
                                                                        channelPage.setCustomSharingData(pagePermissionData.get("custom_sharing").toString());
                                                                        channelPage.setLocationData(pagePermissionData.get("locations").toString());
                                                                    }
                                                                    channelPage.setOrderTimeStamp(page.containsKey("order_timestamp") ? Long.parseLong(page.get("order_timestamp").toString()) : 0);
                                                                    channelPage.setQueueExpirationIn(page.containsKey("queue_expiration") ? Integer.parseInt(page.get("queue_expiration").toString()) : 0);
                                                                    channelPage.setActiveExpirationIn(page.containsKey("active_expiration") ? Integer.parseInt(page.get("active_expiration").toString()) : 0);
                                                                    channelPage.setInActiveExpirationIn(page.containsKey("in_active_expiration") ? Integer.parseInt(page.get("in_active_expiration").toString()) : 0);
                                                                    channelPage.setClosedExpirationIn(page.containsKey("closed_expiration") ? Integer.parseInt(page.get("closed_expiration").toString()) : 0);
                                                                    // Same save and id hand-off as in the owner branch;
                                                                    // a result of zero or below is only logged.
                                                                    long channelPageId = channelDAO.addChannelPage(channelPage);
                                                                    if (channelPageId > 0) {
                                                                        channelPage.setId(channelPageId);
                                                                        Log.d("@MemberPageTeam", "Member channel page saved in DB " + channelPage.getId());
                                                                        addOrUpdatePageData(page, channel, channelPage, type);

                                                                        //remove added pages from the old list
                                                                        if (toBeDeleteChannelPageList.contains(channelPage)) {
                                                                            toBeDeleteChannelPageList.remove(channelPage);

                                                                        }

                                                                        // The broadcast fires when the callback for the last
                                                                        // key in iteration order saves its page, independent
                                                                        // of how many other page reads have completed by
                                                                        // then.
                                                                        if (lastPageObj != null && lastPageObj.getKey().equals(memberPageKey)) {
                                                                            result = Activity.RESULT_OK;
                                                                            Bundle data = new Bundle();
                                                                            // Taken from the instance field filled in
                                                                            // onHandleIntent, whereas the owner branch uses the
                                                                            // channel's own id.
                                                                            data.putString("channel_fbid", channelFBID);

                                                                            publishResults("channel_pages_downloaded", channel.getFbId(), null, data);
                                                                            //Download channel pages unread notifications details
                                                                            Log.d(LOG_TAG, "Downloading channel page unread counts....");
                                                                            downloadChannelPageUnreadCounts(channel.getFbId());
                                                                        }
                                                                    } else {
                                                                        Log.d("@MemberPageTeam", "Member channel page saved in DB faild!!!");
                                                                    }
                                                                }
                                                            }
                                                            } catch (Exception e) {
                                                                // Only this page's callback ends here; the other
                                                                // page reads registered in the loop still run.
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {

                                                        }
                                                    });
                                            //delete pages those are not in the latest update
                                            if (toBeDeleteChannelPageList.size() > 0) {
                                                // This deletion runs once per agent key, right after
                                                // that key's page read is registered and before any
                                                // per-page callback has trimmed the list, so it goes
                                                // by the agent keys instead. Only pages saved on this
                                                // path (member status 0) whose key the agent no longer
                                                // holds are removed.
                                                for (ChannelPage p : toBeDeleteChannelPageList) {
                                                    if (p.getPageMemberStatus() == 0 && !memberPages.containsKey(p.getFbID())) {
                                                        if (channelDAO.deleteChannelPage(p)) {
                                                            Log.d("@ChannelPages", p.getTitle() + " Page deleted!!!");
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // A cancelled index read is ignored; no page is read, deleted or
                            // broadcast.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        } catch (Exception e) {
            // Catches only failures while registering a read; failures inside the callbacks are
            // handled there.
            Log.d("@ChannelPages", "PAGE ERROR:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Serves type "pta": reads one page's teams node and passes it to updatePageTeams with that
     * type, which then broadcasts once per saved team.
     */
    private synchronized void downloadChannelPageTeams(final long channelId, final String channelFBID, final String pageFBID, final String type) {
        try {
            Log.d(LOG_TAG, channelId + " Updating page teams :channel_pages/" + channelFBID + "/" + pageFBID + "/teams");
            databaseReference.child("channel_pages/" + channelFBID + "/" + pageFBID + "/teams")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot teamsSnapShot) {
                            // The instanceof check skips a teams node that comes back as a list
                            // rather than a map, so such a node changes nothing locally.
                            if (teamsSnapShot != null && teamsSnapShot.getValue() != null && teamsSnapShot.getValue() instanceof HashMap) {
                                HashMap<String, Object> teams = (HashMap<String, Object>) teamsSnapShot.getValue();
                                updatePageTeams(channelId, channelFBID, pageFBID, teams, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cpmlu". The page, with its stored member list, is loaded before the read so it
     * is ready when the members node arrives; updatePageMembers then prunes against that list and
     * broadcasts.
     */
    private synchronized void downloadPageMemberList(String channelFBID, final String pageFBID, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pageFBID);

            databaseReference.child("channel_pages/" + channelFBID + "/" + pageFBID + "/members")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot membersSnapShot) {
                            // An absent members node gives a null value and skips the update, so
                            // no stored member is deleted and no broadcast is sent.
                            if (membersSnapShot != null && membersSnapShot.getValue() != null) {
                                HashMap<String, Object> members = (HashMap<String, Object>) membersSnapShot.getValue();
                                if (members != null) {
                                    updatePageMembers(members, page, type);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cptu". The stored page and team are loaded before the read; the team's member
     * list is the stale list pruned after the snapshot is saved, and the whole sync and the
     * broadcast run in the callback.
     */
    private synchronized void downloadTeamMembers(String cFBID, String pFBID, String teamFBID, final String type) {
        final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
        final PageTeam team = channelDAO.getPageTeamBYFBID(teamFBID);
        databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/teams/" + teamFBID + "/members")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot membersSnapShot) {
                        HashMap<String, Object> members = (HashMap<String, Object>) membersSnapShot.getValue();
                        updatePageTeamMembers(team, members, page, type);
                    }

                    @Override
                    public void onCancelled(DatabaseError throwable) {

                    }
                });
    }

    /**
     * Serves type "cpma" and refreshes one page member. When the page is not stored locally no
     * read is registered and nothing is broadcast.
     */
    private synchronized void downloadPageMember(String cFBID, String pFBID, String mRapoId, final String type) {
        ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
        if (page != null) {
            final ChannelPage cPage = page;
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/members/" + mRapoId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot memberSnapShot) {
                            if (memberSnapShot != null && memberSnapShot.getValue() != null) {
                                // The snapshot key is the last path segment, which is the member
                                // id from the intent.
                                String memberKey = memberSnapShot.getKey();
                                HashMap<String, Object> member = (HashMap<String, Object>) memberSnapShot.getValue();
                                // services is read as a list of maps; when absent it is null, and
                                // addOrUpdatePageMember then leaves the chat, call and page
                                // statuses at 0.
                                List<Object> services = (ArrayList<Object>) member.get("services");
                                // The type is passed on here, so a member that saves sends
                                // page_member_added.
                                addOrUpdatePageMember(memberKey, member, services, cPage, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }

    /**
     * Serves type "cptlou". The team is loaded from the local store, so its stored location list
     * is the stale list that updatePageTeamLocations prunes. This try covers only the lookups and
     * the registration; an exception inside the later callback is not caught here.
     */
    private synchronized void downloadPageTeamLocations(String cFBID, final String pFBID, String teamFBID, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
            final PageTeam team = channelDAO.getPageTeamBYFBID(teamFBID);
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/teams/" + teamFBID + "/locations")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot locationsSnapShot) {
                            // An absent locations node skips the update entirely, so stored team
                            // locations stay as they are and no broadcast is sent.
                            if (locationsSnapShot != null && locationsSnapShot.getValue() != null) {
                                HashMap<String, Object> locations = (HashMap<String, Object>) locationsSnapShot.getValue();
                                updatePageTeamLocations(team, locations, page, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cptwsa". Team websites are an array node, which Firebase returns as a list;
     * each element is a map with url, rt and optionally rts.
     */
    private synchronized void downloadPageTeamWebsites(String cFBID, final String pFBID, String teamFBID, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
            final PageTeam team = channelDAO.getPageTeamBYFBID(teamFBID);
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/teams/" + teamFBID + "/websites")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot webpagesSnapShot) {
                            if (webpagesSnapShot != null && webpagesSnapShot.getValue() != null) {
                                List<Object> webpages = (ArrayList<Object>) webpagesSnapShot.getValue();
                                updatePageTeamWebPages(team, webpages, page, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cpttsa". Time slots are an array node read as a list; elements that are not
     * maps are skipped by the update method.
     */
    private synchronized void downloadPageTeamTimeSlots(String cFBID, final String pFBID, String teamFBID, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
            final PageTeam team = channelDAO.getPageTeamBYFBID(teamFBID);
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/teams/" + teamFBID + "/time_slots")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot timeSlotsSnapShot) {
                            if (timeSlotsSnapShot != null && timeSlotsSnapShot.getValue() != null) {
                                List<Object> timeslots = (ArrayList<Object>) timeSlotsSnapShot.getValue();
                                updatePageTeamTimeSlots(team, timeslots, page, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cptlau". Languages are a map keyed by ISO code, each value holding lan and rt.
     */
    private synchronized void downloadPageTeamLanguages(String cFBID, final String pFBID, String teamFBID, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
            final PageTeam team = channelDAO.getPageTeamBYFBID(teamFBID);
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/teams/" + teamFBID + "/languages")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot languagesSnapShot) {
                            if (languagesSnapShot != null && languagesSnapShot.getValue() != null) {
                                HashMap<String, Object> languages = (HashMap<String, Object>) languagesSnapShot.getValue();
                                updatePageTeamLanguages(team, languages, page, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cpmlou". The stored page and member are loaded first; the member's location
     * list, as loaded, is what updatePageMemberLocationConditions prunes against.
     */
    private synchronized void downloadPageMemberLocations(String cFBID, final String pFBID, String mRapoId, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
            final TeamMember member = channelDAO.getPageMember(pFBID, mRapoId);
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/members/" + mRapoId + "/locations")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot locationsSnapShot) {
                            if (locationsSnapShot != null && locationsSnapShot.getValue() != null) {
                                HashMap<String, Object> locations = (HashMap<String, Object>) locationsSnapShot.getValue();
                                updatePageMemberLocationConditions(member, locations, page, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cpmlau"; same shape as the location method, with the member's stored language
     * list as the stale list.
     */
    private synchronized void downloadPageMemberLanguages(String cFBID, final String pFBID, String mRapoId, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
            final TeamMember member = channelDAO.getPageMember(pFBID, mRapoId);
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/members/" + mRapoId + "/languages")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot languagesSnapShot) {
                            if (languagesSnapShot != null && languagesSnapShot.getValue() != null) {
                                HashMap<String, Object> languages = (HashMap<String, Object>) languagesSnapShot.getValue();
                                updatePageMemberLanguageConditions(member, languages, page, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cpmwsa". Member websites arrive as a list of maps, and each parent url may
     * carry exclude children under rts.
     */
    private synchronized void downloadPageMemberWebpages(String cFBID, final String pFBID, String mRapoId, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
            final TeamMember member = channelDAO.getPageMember(pFBID, mRapoId);
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/members/" + mRapoId + "/websites")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot webpagesSnapShot) {
                            if (webpagesSnapShot != null && webpagesSnapShot.getValue() != null) {
                                List<Object> webpages = (ArrayList<Object>) webpagesSnapShot.getValue();
                                updatePageMemberWebPageConditions(member, webpages, page, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves type "cpmtsa"; the member's stored time slot list is pruned against the slots read
     * here.
     */
    private synchronized void downloadPageMemberTimeSlots(String cFBID, final String pFBID, String mRapoId, final String type) {
        try {
            final ChannelPage page = channelDAO.getChannelPageByFBID(pFBID);
            final TeamMember member = channelDAO.getPageMember(pFBID, mRapoId);
            databaseReference.child("channel_pages/" + cFBID + "/" + pFBID + "/members/" + mRapoId + "/time_slots")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot timeslotsSnapShot) {
                            if (timeslotsSnapShot != null && timeslotsSnapShot.getValue() != null) {
                                List<Object> timeslots = (ArrayList<Object>) timeslotsSnapShot.getValue();
                                updatePageMemberTimeSlotConditions(member, timeslots, page, type);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves everything nested inside one page snapshot in a fixed order: teams, members, chat,
     * clog, then call with its dialpads, digits and digit teams. One try wraps all sections, so an
     * exception in one section skips the sections after it for this page while the caller's page
     * loop continues. chPage must already carry its local id.
     */
    private void addOrUpdatePageData(Map<String, Object> page, Channel channel, ChannelPage chPage, String type) {
        try {
            // Teams get the caller's type, which on this path is "all", so no page_team_added
            // broadcast results.
            if (page.containsKey("teams")) {
                Log.d("@PageDebug", "#Has teams...." + chPage.getFbID());
                HashMap<String, Object> teams = (HashMap<String, Object>) page.get("teams");
                if (teams != null) {
                    updatePageTeams(channel.getId(), channel.getFbId(), chPage.getFbID(), teams, type);
                }
            }

            // Members are synced with a null type, so no per-member broadcasts are sent, and
            // stored members missing from this node are deleted by updatePageMembers.
            if (page.containsKey("members")) {
                HashMap<String, Object> members = (HashMap<String, Object>) page.get("members");
                updatePageMembers(members, chPage, null);
            }

            // chat_status and user_access are required once chat exists; qr_code_url is optional.
            if (page.containsKey("chat")) {
                HashMap<String, Object> chat = (HashMap<String, Object>) page.get("chat");
                int chatStatus = Integer.parseInt(chat.get("chat_status").toString());
                int ca = Integer.parseInt(chat.get("user_access").toString());
                Chat pageChat = new Chat();
                pageChat.setChannelId(channel.getId());
                pageChat.setPageId(chPage.getId());
                pageChat.setPageFBID(chPage.getFbID());
                pageChat.setChatStatus(chatStatus);
                pageChat.setChatUserAccessType(ca);
                if (chat.containsKey("qr_code_url")) {
                    pageChat.setQrCodeUrl(chat.get("qr_code_url").toString());
                }

                long chatId = channelDAO.addPageChat(pageChat);
                if (chatId > 0) {
                    Log.d("@ChatDebug", "~~~~Chat id:" + chatId + "@" + chPage.getFbID());
                    pageChat.setId(chatId);
                }

            }

            // clog needs clog_status, and the row is linked to the page by both its local id and
            // its database id.
            if (page.containsKey("clog")) {
                HashMap<String, Object> clog = (HashMap<String, Object>) page.get("clog");
                int clogStatus = Integer.parseInt(clog.get("clog_status").toString());
                Clog pageClog = new Clog();
                pageClog.setChannelId(channel.getId());
                pageClog.setPageId(chPage.getId());
                pageClog.setPageFBID(chPage.getFbID());
                pageClog.setClogStatus(clogStatus);
                long clogId = channelDAO.addPageClog(pageClog);
                if (clogId > 0) {
                    Log.d("@ClogDebug", "~~~~Clog id:" + clogId + "@" + chPage.getFbID());
                    pageClog.setId(clogId);
                }
            }

            // call_status, dp_status and user_access are required once call exists.
            if (page.containsKey("call")) {
                Log.d("@PageDebug", "Has Call data....");
                HashMap<String, Object> call = (HashMap<String, Object>) page.get("call");
                int callStatus = Integer.parseInt(call.get("call_status").toString());
                int dialpadStatus = Integer.parseInt(call.get("dp_status").toString());
                int caType = Integer.parseInt(call.get("user_access").toString());
                HashMap<String, Object> missedCallFeatures = (HashMap<String, Object>) call.get("missed_call_features");
                Call pageCall = new Call();
                pageCall.setChannelId(channel.getId());
                pageCall.setPageId(chPage.getId());
                pageCall.setPageFBID(chPage.getFbID());
                pageCall.setCallStatus(callStatus);
                pageCall.setCallUserAccessType(caType);
                if (call.containsKey("qr_code_url")) {
                    pageCall.setQrCodeUrl(call.get("qr_code_url").toString());
                }
                pageCall.setDialpadStatus(dialpadStatus);
                // The presence of call_type decides whether the ring type and end-call feedback
                // are read; when it is present those two keys are required as well.
                if (call.containsKey("call_type")) {
                    pageCall.setCallType(Integer.parseInt(call.get("call_type").toString()));
                    pageCall.setCallTypeRing(Integer.parseInt(call.get("call_type_ring").toString()));
                    pageCall.setEndCallFeedBack(Integer.parseInt(call.get("end_call_feedback").toString()));
                }
                // missed_call_features is optional, but when present all four of its flags lvm,
                // lvim, lcm and cbm are required.
                if (missedCallFeatures != null) {
                    pageCall.setLeaveVoiceMsgStatus(Integer.parseInt(missedCallFeatures.get("lvm").toString()));
                    pageCall.setLeaveVideoMsgStatus(Integer.parseInt(missedCallFeatures.get("lvim").toString()));
                    pageCall.setLeaveChatMsgStatus(Integer.parseInt(missedCallFeatures.get("lcm").toString()));
                    pageCall.setLeaveCallBackStatus(Integer.parseInt(missedCallFeatures.get("cbm").toString()));
                }

                // The two status keys are read independently, and each is left unset when absent.
                if (call.containsKey("c2u1_status")) {
                    pageCall.setC2cURL1Status(Integer.parseInt(call.get("c2u1_status").toString()));
                }

                if (call.containsKey("c2u2_status")) {
                    pageCall.setC2cURL2Status(Integer.parseInt(call.get("c2u2_status").toString()));
                }

                Log.d("@PageDebug", "~~~~Saving Call data...." + pageCall.getPageFBID());
                // Dialpads are saved only after the call row succeeds; they are tied to the page
                // by its ids, not to the call's id.
                long callId = channelDAO.addPageCall(pageCall);
                if (callId > 0) {
                    Log.d("@PageDebug", "~~~~Call id:" + callId + "@" + chPage.getFbID());
                    pageCall.setId(callId);

                    //Adding page call dial pad lines
                    HashMap<String, Object> dialpads = (HashMap<String, Object>) call.get("dialpads");
                    // When the call was saved, dialpads are read without a presence check; a call
                    // node lacking them ends this method through the catch after the call row is
                    // stored.
                    for (Map.Entry<String, Object> pad : dialpads.entrySet()) {
                        String padFBID = pad.getKey();
                        HashMap<String, Object> padData = (HashMap<String, Object>) pad.getValue();
                        String padTitle = padData.get("title").toString();
                        // title, is_default and digits are required per pad; rec_voice_path is
                        // optional.
                        int isDefaultPad = Integer.parseInt(padData.get("is_default").toString());
                        List<Object> padDigits = (ArrayList<Object>) padData.get("digits");

                        Log.d("@PageDebug", padFBID + "#" + padTitle + "##" + padDigits.toString());

                        Dialpad dialpad = new Dialpad();
                        dialpad.setFbID(padFBID);
                        dialpad.setChId(channel.getId());
                        dialpad.setPageId(chPage.getId());
                        dialpad.setPageFBID(chPage.getFbID());
                        // Pads are stored with status 0.
                        dialpad.setStatus(0);
                        dialpad.setIsDefault(isDefaultPad);
                        dialpad.setTitle(padTitle);
                        if (padData.containsKey("rec_voice_path")) {
                            dialpad.setRecordFilePath(padData.get("rec_voice_path").toString());
                        }
                        // Digits are saved only under a pad that was saved, because each digit
                        // takes the pad's local id.
                        long dialpadId = channelDAO.addCallDialpad(dialpad);
                        if (dialpadId > 0) {
                            dialpad.setId(dialpadId);
                            Log.d("@PageDebug", "Call dialpad id:" + dialpadId);

                            //Adding page call dialpad digits
                            for (Object digit : padDigits) {
                                // Each digit entry is a map with digit, title, is_enabled and
                                // action required, and sel_user and sel_dialpad optional.
                                HashMap<String, Object> obj = (HashMap<String, Object>) digit;
                                Log.d("@PageDebug", obj.get("digit").toString() + "###" + obj.get("title") + "#" + digit.toString());
                                DialpadDigit dialpadDigit = new DialpadDigit();
                                dialpadDigit.setDialPadId(dialpad.getId());
                                dialpadDigit.setDialpadFBID(dialpad.getFbID());
                                dialpadDigit.setDigit(obj.get("digit").toString());
                                dialpadDigit.setDigitTitle(obj.get("title").toString());
                                dialpadDigit.setIsChecked(Integer.parseInt(obj.get("is_enabled").toString()));
                                dialpadDigit.setAction(Integer.parseInt(obj.get("action").toString()));
                                if (obj.containsKey("sel_user")) {
                                    dialpadDigit.setSelUserId(obj.get("sel_user").toString());
                                }
                                if (obj.containsKey("sel_dialpad")) {
                                    dialpadDigit.setSelDialpadId(obj.get("sel_dialpad").toString());
                                }

                                // Digit teams need the digit's local id, so they are added only
                                // after the digit saves.
                                long dialpadDigitId = channelDAO.addCallDialpadDigit(dialpadDigit);
                                if (dialpadDigitId > 0) {
                                    Log.d("@PageDebug", "Dialpad digit added " + dialpadDigitId);
                                    dialpadDigit.setId(dialpadDigitId);

                                    //Adding dial pad digit teams
                                    if (obj.containsKey("sel_teams")) {
                                        // Only the keys of sel_teams are used, as team ids; the
                                        // values are ignored. Example: {t1: true, t2: true} saves
                                        // two rows for this digit, one per team.
                                        HashMap<String, Object> dgTeams = (HashMap<String, Object>) obj.get("sel_teams");
                                        for (Map.Entry<String, Object> dgTeam : dgTeams.entrySet()) {
                                            DialpadDigitTeam dialpadTeam = new DialpadDigitTeam();
                                            dialpadTeam.setDialpadId(dialpad.getId());
                                            dialpadTeam.setDialpadFBID(dialpad.getFbID());
                                            dialpadTeam.setDialpadDigitId(dialpadDigit.getId());
                                            dialpadTeam.setDigit(dialpadDigit.getDigit());
                                            dialpadTeam.setTeamFBID(dgTeam.getKey());
                                            long dialpadDigitTeamId = channelDAO.addDialpadDigitTeam(dialpadTeam);
                                            if (dialpadDigitTeamId > 0) {
                                                dialpadTeam.setId(dialpadDigitTeamId);
                                                Log.d("@PageDebug", "#Dialpad Team id:" + dialpadDigitTeamId);
                                            }
                                        }
                                    }
                                } else {
                                    Log.d("@PageDebug", "Saving dialpad digit failed");
                                }
                            }
                        }
                    }
                } else {
                    Log.d("@PageDebug", "Saving Call data failed....");
                }

            }

        } catch (Exception e) {
            // Logs and returns; the page row and any sections saved before the failure stay.
            Log.d("@PageDebug", "#Error :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Saves each team in the map, syncs its members and conditions, and finally deletes stored
     * teams of the page that no saved team matched. The page, whose stored team list is the stale
     * list, is reloaded from the local store by id, so callers pass only ids; if it is not stored,
     * nothing happens. A single try covers all teams.
     */
    private void updatePageTeams(long channelId, String channelFBID, String pageFBID, Map<String, Object> teams, String type) {
        try {
            ChannelPage channelPage = channelDAO.getChannelPageByFBID(pageFBID);
            if (channelPage != null) {
                for (Map.Entry<String, Object> team : teams.entrySet()) {
                    String teamId = team.getKey();
                    HashMap<String, Object> teamData = (HashMap<String, Object>) team.getValue();
                    // name, cr_by and cr_date are required per team; is_default defaults to 0.
                    Log.d(LOG_TAG, teamId + "#" + teamData.get("name").toString());
                    PageTeam pageTeam = new PageTeam();
                    pageTeam.setChannelId(channelId);
                    pageTeam.setPageId(channelPage.getId());
                    pageTeam.setPageFBID(channelPage.getFbID());
                    pageTeam.setCrBy(teamData.get("cr_by").toString());
                    pageTeam.setCrDate(Long.parseLong(teamData.get("cr_date").toString()));
                    pageTeam.setTeamFBID(teamId);
                    pageTeam.setTeamTitle(teamData.get("name").toString());
                    pageTeam.setIsDefault(teamData.containsKey("is_default") ? Integer.parseInt(teamData.get("is_default").toString()) : 0);
                    pageTeam.setChatStatus(0);
                    pageTeam.setCallStatus(0);
                    pageTeam.setPageStatus(0);
                    // services lists numeric codes, and codes 1, 2 and 3 switch on chat, call and
                    // page status respectively. Example: ["1","3"] gives chat 1, call 0, page 1;
                    // an absent list leaves all three at 0.
                    if (teamData.containsKey("services")) {
                        List<Object> services = (ArrayList<Object>) teamData.get("services");
                        for (Object s : services) {
                            int serviceId = Integer.parseInt(s.toString());
                            if (serviceId == 1) {
                                pageTeam.setChatStatus(1);
                            }
                            if (serviceId == 2) {
                                pageTeam.setCallStatus(1);
                            }
                            if (serviceId == 3) {
                                pageTeam.setPageStatus(1);
                            }
                        }
                    }
                    // A returned id above zero means saved; only then are members and conditions
                    // synced and the team taken off the stale list.
                    long teamObjId = channelDAO.addPageTeam(pageTeam);
                    PageTeam delTeam = null;
                    if (channelPage.getPageTeamList().contains(pageTeam)) {
                        delTeam = channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam));
                    }
                    if (teamObjId > 0) {
                        pageTeam.setId(teamObjId);
                        Log.d(LOG_TAG, "Team added!!!" + teamObjId);
                        //Add page team members,conditions...
                        HashMap<String, Object> locations = teamData.get("locations") != null ? (HashMap<String, Object>) teamData.get("locations") : new HashMap<String, Object>();
                        List<Object> websites = teamData.get("websites") != null ? (ArrayList<Object>) teamData.get("websites") : new ArrayList<Object>();
                        List<Object> timeSlots = teamData.get("time_slots") != null ? (ArrayList<Object>) teamData.get("time_slots") : new ArrayList<Object>();
                        HashMap<String, Object> languages = teamData.get("languages") != null ? (HashMap<String, Object>) teamData.get("languages") : new HashMap<String, Object>();
                        // Absent locations, websites, time_slots or languages are passed as empty.
                        // Members are passed on without a null check, so a team lacking them
                        // throws. The catch below
                        // then ends the pass, skipping later teams and the stale-team deletion.
                        // The null type means these updates send no broadcasts.
                        updatePageTeamMembers(pageTeam, (HashMap<String, Object>) teamData.get("members"), channelPage, null);
                        // The nested updaters get the PageTeam just built from the snapshot, not
                        // the stored one, so the stale lists they prune come from this new object
                        // rather than from the local store.
                        updatePageTeamLocations(pageTeam, locations, channelPage, null);
                        updatePageTeamWebPages(pageTeam, websites, channelPage, null);
                        updatePageTeamTimeSlots(pageTeam, timeSlots, channelPage, null);
                        updatePageTeamLanguages(pageTeam, languages, channelPage, null);

                        //remove from the delete teams list
                        if (channelPage.getPageTeamList().contains(pageTeam)) {
                            // Matching is by PageTeam.equals; a stored team that no saved team
                            // equals stays in the list and is deleted after the loop.
                            channelPage.getPageTeamList().remove(pageTeam);

                        }


                        // With "pta", one broadcast is sent per saved team. Example: three teams
                        // saved give three page_team_added broadcasts for the same page.
                        if (type != null && type.equals("pta")) {
                            Bundle data = new Bundle();
                            data.putString("channel_fbid", channelFBID);
                            data.putString("page_fbid", pageFBID);

                            publishResults("page_team_added", channelFBID, pageFBID, data);
                        }
                    }
                }
                Log.d("@PageDebug", "To Be Del Team size:" + channelPage.getPageTeamList().size());
                // Runs after every team is handled; an exception earlier in the loop skips it.
                for (PageTeam team : channelPage.getPageTeamList()) {
                    if (channelDAO.deletePageTeam(team)) {
                        Log.d(LOG_TAG, "Page team deleted " + team.getTeamTitle());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Download page teams error :" + e.getMessage());
        }
    }

    /**
     * Saves each member of one team, deletes the team's stored members that no saved member
     * matched, and broadcasts for "cptu". There is no try here, so an exception propagates to the
     * caller.
     */
    private void updatePageTeamMembers(PageTeam pageTeam, Map<String, Object> members, ChannelPage page, String type) {
        for (Map.Entry<String, Object> member : members.entrySet()) {
            String memberRapoId = member.getKey();
            HashMap<String, Object> memberData = (HashMap<String, Object>) member.getValue();
            // Per member, name, role, color_code, mobile_no and logo_url are required, and role is
            // parsed as an integer.
            Log.d("@PageDebug", "#" + memberRapoId + "#" + memberData.get("name").toString());
            TeamMember teamMember = new TeamMember();
            teamMember.setPageID(page.getId());
            teamMember.setPageFBID(page.getFbID());
            teamMember.setTeamId(pageTeam.getId());
            teamMember.setTeamFBID(pageTeam.getTeamFBID());
            teamMember.setRapoId(memberRapoId);
            teamMember.setName(memberData.get("name").toString());
            teamMember.setRole(Integer.parseInt(memberData.get("role").toString()));
            teamMember.setColorCode(memberData.get("color_code").toString());
            teamMember.setMobileNo(memberData.get("mobile_no").toString());
            teamMember.setLogoUrl(memberData.get("logo_url").toString());
            // Team members are linked by the team's local id, so pageTeam must already carry the
            // id assigned when it was saved.
            long teamMemberId = channelDAO.addPageTeamMember(teamMember);
            if (teamMemberId > 0) {
                Log.d("@PageDebug", "Team member added!!!" + teamMemberId);
                if (pageTeam.getTeamMemberList().contains(teamMember)) {
                    pageTeam.getTeamMemberList().remove(teamMember);

                }
            }
        }
        if (pageTeam != null) {
            Log.d("@PageDebug", "To Be Del Team Member size:" + pageTeam.getTeamMemberList().size());
            // Everything still in the team's member list was absent from this snapshot or failed
            // to save.
            for (TeamMember member : pageTeam.getTeamMemberList()) {
                channelDAO.deletePageTeamMember(member);
            }
        }

        // Only the direct "cptu" path broadcasts; calls from updatePageTeams pass null.
        if (type != null && type.equals("cptu")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("team_fbid", pageTeam.getTeamFBID());

            publishResults("page_team_members_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /**
     * Saves each member web page condition, recursing into its exclude children, then deletes
     * stored conditions that no saved one matched, with their children first. url and rt are
     * required per entry.
     */
    private void updatePageMemberWebPageConditions(TeamMember member, List<Object> webpages, ChannelPage page, String type) {
        for (Object webpage : webpages) {
            Log.d("@MemberDebug", "#" + webpage.toString());
            HashMap<String, Object> webpageData = (HashMap<String, Object>) webpage;
            TeamAccessWebPage condition = new TeamAccessWebPage();
            condition.setChId(page.getChannelId());
            condition.setPageId(page.getId());
            condition.setPageFBID(page.getFbID());
            condition.setMemberId(member.getId());
            condition.setMemberRapoID(member.getRapoId());
            condition.setUrl(webpageData.get("url").toString());
            condition.setRestrictionType(Integer.parseInt(webpageData.get("rt").toString()));
            long conditionId = channelDAO.addPageMemberAccessWebPageCondition(condition);
            if (conditionId > 0) {
                Log.d("@WebPageExclude", "Member webpage id:" + conditionId);
                //Add member exclude web page conditions
                if (webpageData.containsKey("rts")) {
                    // Children under rts are synced against the stored parent's exclude list; this
                    // runs only after the parent saved.
                    Log.d("@WebPageExclude", "Has childes!!!!" + webpageData.toString() + "#" + conditionId);
                    List<Object> excludePages = (ArrayList<Object>) webpageData.get("rts");
                    updatePageMemberWebPageExcludeConditions(condition, excludePages);

                }

                // Matching goes through TeamAccessWebPage.equals.
                if (member != null && member.getWebPageList().contains(condition)) {
                    member.getWebPageList().remove(condition);
                }
            }
        }

        if (member != null) {
            Log.d("@WebPageExclude", "To Be Del Member Web Pages size:" + member.getWebPageList().size());
            // Each leftover parent's exclude children, taken from its own exclude list as loaded,
            // are deleted before the parent itself.
            for (TeamAccessWebPage condition : member.getWebPageList()) {
                if (condition.getExcludeList().size() > 0) {
                    for (TeamAccessWebPage c : condition.getExcludeList()) {
                        if (channelDAO.deletePageMemberWebPage(c)) {
                            Log.d("@WebPageExclude", "Exclude WebPage deleted!!!");
                        }
                    }
                }
                if (channelDAO.deletePageMemberWebPage(condition)) {
                    Log.d("@WebPageExclude", "WebPage deleted!!!");
                }
            }
        }

        // Only the direct "cpmwsa" path broadcasts, once after all deletions.
        if (type != null && type.equals("cpmwsa")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("member_rapo_id", member.getRapoId());

            publishResults("page_member_webpages_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    private void updatePageMemberWebPageExcludeConditions(TeamAccessWebPage parentCondition, List<Object> childPages) {
        //retrieving db stored member web page conditions and setting to the parent child condition list
        TeamAccessWebPage dbParentPage = channelDAO.getPageMemberAccessWebPageCondition(parentCondition.getPageFBID(), parentCondition.getMemberRapoID(), parentCondition.getUrl());

        // Each child copies the parent's channel, page and member links and records the parent's
        // url as parentURL, which ties it to the parent. The stored parent was looked up by page
        // id, member id and url, and its exclude list, as loaded by the DAO, is the stale list.
        // Example: stored children x and y with incoming x and z save x and z and delete y.
        for (Object childData : childPages) {
            HashMap<String, Object> cData = (HashMap<String, Object>) childData;
            TeamAccessWebPage childPage = new TeamAccessWebPage();
            childPage.setChId(parentCondition.getChId());
            childPage.setPageId(parentCondition.getPageId());
            childPage.setPageFBID(parentCondition.getPageFBID());
            childPage.setMemberId(parentCondition.getMemberId());
            childPage.setMemberRapoID(parentCondition.getMemberRapoID());
            childPage.setUrl(cData.get("url").toString());
            childPage.setRestrictionType(Integer.parseInt(cData.get("rt").toString()));
            childPage.setParentURL(parentCondition.getUrl());
            long conditionId = channelDAO.addPageMemberAccessWebPageCondition(childPage);
            if (conditionId > 0) {
                Log.d("@WebPageExclude", "Added " + conditionId + "###" + childPage.getUrl() + "####Parent:" + childPage.getParentURL());
                //remove from to be deleted list
                if (dbParentPage != null) {
                    if (dbParentPage.getExcludeList().contains(childPage)) {
                        dbParentPage.getExcludeList().remove(childPage);
                    }
                }

            }

        }
        // When no stored parent is found, no child is deleted.
        if (dbParentPage != null) {
            for (TeamAccessWebPage c : dbParentPage.getExcludeList()) {
                channelDAO.deletePageMemberWebPage(c);
            }
        }
    }

    /**
     * Team counterpart of the member web page sync: saves each entry with its exclude children,
     * then deletes stored team entries that were not matched, children first. Entries are linked
     * by team id and team database id rather than by member.
     */
    private void updatePageTeamWebPages(PageTeam team, List<Object> webPages, ChannelPage page, String type) {
        for (Object webpage : webPages) {
            Log.d("@cptwsa", "#" + webpage.toString());
            HashMap<String, Object> webpageData = (HashMap<String, Object>) webpage;
            TeamAccessWebPage condition = new TeamAccessWebPage();
            condition.setChId(page.getChannelId());
            condition.setPageId(page.getId());
            condition.setTeamId(team.getId());
            condition.setTeamFBID(team.getTeamFBID());
            condition.setUrl(webpageData.get("url").toString());
            condition.setRestrictionType(Integer.parseInt(webpageData.get("rt").toString()));
            long conditionId = channelDAO.addPageTeamAccessWebPage(condition);
            if (conditionId > 0) {
                Log.d("@cptwsa", "Team webpage id:" + conditionId);
                if (webpageData.containsKey("rts")) {
                    List<Object> excludePages = (ArrayList<Object>) webpageData.get("rts");
                    updatePageTeamWebPageExcludes(condition, excludePages);
                }
                if (team != null && team.getTeamAccessWebPageList().contains(condition)) {
                    team.getTeamAccessWebPageList().remove(condition);
                }
            }
        }
        if (team != null) {
            Log.d("@cptwsa", "To Be Del Team Web Pages size:" + team.getTeamAccessWebPageList().size());
            for (TeamAccessWebPage condition : team.getTeamAccessWebPageList()) {
                if (condition.getExcludeList().size() > 0) {
                    for (TeamAccessWebPage c : condition.getExcludeList()) {
                        channelDAO.deletePageTeamWebPage(c);
                    }
                }
                channelDAO.deletePageTeamWebPage(condition);
            }
        }

        // Only the direct "cptwsa" path broadcasts.
        if (type != null && type.equals("cptwsa")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("team_fbid", team.getTeamFBID());

            publishResults("page_team_webpages_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /**
     * The stored parent is found by team database id and url only, and its exclude list is the
     * stale list; children carry the parent url as parentURL. Example: incoming children [a]
     * against stored [a, b] keep a and delete b.
     */
    private void updatePageTeamWebPageExcludes(TeamAccessWebPage parentCondition, List<Object> childPages) {
        //retrieving db stored team web page conditions and setting to the parent child condition list
        TeamAccessWebPage dbParentPage = channelDAO.getPageTeamAccessWebPage(parentCondition.getTeamFBID(), parentCondition.getUrl());

        for (Object childData : childPages) {
            HashMap<String, Object> cData = (HashMap<String, Object>) childData;
            TeamAccessWebPage childPage = new TeamAccessWebPage();
            childPage.setChId(parentCondition.getChId());
            childPage.setPageId(parentCondition.getPageId());
            childPage.setTeamId(parentCondition.getTeamId());
            childPage.setTeamFBID(parentCondition.getTeamFBID());
            childPage.setUrl(cData.get("url").toString());
            childPage.setRestrictionType(Integer.parseInt(cData.get("rt").toString()));
            childPage.setParentURL(parentCondition.getUrl());
            long conditionId = channelDAO.addPageTeamAccessWebPage(childPage);
            if (conditionId > 0) {
                //remove from to be deleted list
                if (dbParentPage != null) {
                    if (dbParentPage.getExcludeList().contains(childPage)) {
                        dbParentPage.getExcludeList().remove(childPage);
                    }
                }

            }

        }
        if (dbParentPage != null) {
            for (TeamAccessWebPage c : dbParentPage.getExcludeList()) {
                channelDAO.deletePageTeamWebPage(c);
            }
        }
    }

    /**
     * Saves each member time slot, deletes the member's stored slots that no saved one matched,
     * and broadcasts for "cpmtsa". The keys fday, fhour, fhour_at, tday, thour, thour_at,
     * time_zone and rt are required per slot.
     */
    private void updatePageMemberTimeSlotConditions(TeamMember member, List<Object> timeslots, ChannelPage page, String type) {
        for (Object timeslot : timeslots) {
            Log.d("@PageDebug", "#" + timeslot.toString());
            // Firebase turns an integer-keyed node with gaps into a list padded with null, for
            // example keys 0 and 2 give [slot0, null, slot2]; the instanceof check skips the null
            // and any other non-map element.
            if (timeslot instanceof HashMap) {
                HashMap<String, Object> timeSlotData = (HashMap<String, Object>) timeslot;
                TeamTimeSlot pageTimeSlot = new TeamTimeSlot();
                pageTimeSlot.setChId(page.getChannelId());
                pageTimeSlot.setPageId(page.getId());
                pageTimeSlot.setPageFBID(page.getFbID());
                pageTimeSlot.setMemberId(member.getId());
                pageTimeSlot.setMemberRapoId(member.getRapoId());
                pageTimeSlot.setDayFrom(timeSlotData.get("fday").toString());
                pageTimeSlot.setStartHour(timeSlotData.get("fhour").toString());
                pageTimeSlot.setStartAT(timeSlotData.get("fhour_at").toString());
                pageTimeSlot.setDayTo(timeSlotData.get("tday").toString());
                pageTimeSlot.setEndHour(timeSlotData.get("thour").toString());
                pageTimeSlot.setEndAT(timeSlotData.get("thour_at").toString());
                pageTimeSlot.setTimeZone(timeSlotData.get("time_zone").toString());
                pageTimeSlot.setRestrictionType(Integer.parseInt(timeSlotData.get("rt").toString()));
                long timeSlotId = channelDAO.addPageMemberTimeSlotCondition(pageTimeSlot);
                if (timeSlotId > 0) {
                    Log.d("@PageDebug", "Team time slot id:" + timeSlotId + "##" + pageTimeSlot.getRestrictionType());
                    if (member != null && member.getTimeSlotList().contains(pageTimeSlot)) {
                        member.getTimeSlotList().remove(pageTimeSlot);
                    }
                }
            }
        }
        if (member != null) {
            Log.d("@PageDebug", "To Be Del Member Time slots size:" + member.getTimeSlotList().size());
            for (TeamTimeSlot timeSlot : member.getTimeSlotList()) {
                channelDAO.deletePageMemberTimeSlot(timeSlot);
            }
        }

        if (type != null && type.equals("cpmtsa")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("member_rapo_id", member.getRapoId());

            publishResults("page_member_timeslots_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /**
     * Team variant of the time slot sync: slots are linked by team id and team database id,
     * non-map elements are skipped the same way, and the team's stored slot list is the stale
     * list.
     */
    private void updatePageTeamTimeSlots(PageTeam team, List<Object> timeslots, ChannelPage page, String type) {
        for (Object timeslot : timeslots) {
            Log.d("@PageDebug", "#" + timeslot.toString());
            if (timeslot instanceof HashMap) {
                HashMap<String, Object> timeSlotData = (HashMap<String, Object>) timeslot;
                TeamTimeSlot pageTimeSlot = new TeamTimeSlot();
                pageTimeSlot.setChId(page.getChannelId());
                pageTimeSlot.setPageId(page.getId());
                pageTimeSlot.setPageFBID(page.getFbID());
                pageTimeSlot.setTeamId(team.getId());
                pageTimeSlot.setTeamFBID(team.getTeamFBID());
                pageTimeSlot.setDayFrom(timeSlotData.get("fday").toString());
                pageTimeSlot.setStartHour(timeSlotData.get("fhour").toString());
                pageTimeSlot.setStartAT(timeSlotData.get("fhour_at").toString());
                pageTimeSlot.setDayTo(timeSlotData.get("tday").toString());
                pageTimeSlot.setEndHour(timeSlotData.get("thour").toString());
                pageTimeSlot.setEndAT(timeSlotData.get("thour_at").toString());
                pageTimeSlot.setTimeZone(timeSlotData.get("time_zone").toString());
                pageTimeSlot.setRestrictionType(Integer.parseInt(timeSlotData.get("rt").toString()));
                long timeSlotId = channelDAO.addPageTeamTimeSlot(pageTimeSlot);
                if (timeSlotId > 0) {
                    Log.d("@PageDebug", "Team time slot id:" + timeSlotId + "##" + pageTimeSlot.getRestrictionType());
                    if (team != null && team.getTeamTimeSlotList().contains(pageTimeSlot)) {
                        team.getTeamTimeSlotList().remove(pageTimeSlot);
                    }
                }
            }

        }
        if (team != null) {
            Log.d("@PageDebug", "To Be Del Team Time slots size:" + team.getTeamTimeSlotList().size());
            for (TeamTimeSlot timeSlot : team.getTeamTimeSlotList()) {
                channelDAO.deletePageTeamTimeSlot(timeSlot);
            }
        }

        // Only the direct "cpttsa" path broadcasts.
        if (type != null && type.equals("cpttsa")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("team_fbid", team.getTeamFBID());

            publishResults("page_team_timeslots_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /**
     * Saves every member of a page through addOrUpdatePageMember, then deletes the page's stored
     * members whose ids were not in the node. A member leaves the stale list whether or not its
     * save succeeded, because the removal is keyed only on the member id. Example: stored m1, m2,
     * m3 and a node holding m1 and m3 delete m2.
     */
    private void updatePageMembers(Map<String, Object> members, ChannelPage page, String type) {
        for (Map.Entry<String, Object> member : members.entrySet()) {
            String memberRapoId = member.getKey();
            HashMap<String, Object> memberData = (HashMap<String, Object>) member.getValue();
            // services may be absent; the null list is passed on and leaves the service statuses
            // at 0.
            List<Object> services = (ArrayList<Object>) memberData.get("services");
            // A null type keeps addOrUpdatePageMember from sending page_member_added for each
            // member.
            addOrUpdatePageMember(memberRapoId, memberData, services, page, null);

            //remove the updated member from the to-be-deleted list
            TeamMember _pm = new TeamMember();
            // Only the id is set on this probe; whether it matches a stored member is decided by
            // TeamMember.equals.
            _pm.setRapoId(memberRapoId);
            if (page.getPageMemberList().contains(_pm)) {
                page.getPageMemberList().remove(_pm);
            }
        }

        //Deleting members those are not in the latest update
        for (TeamMember pm : page.getPageMemberList()) {
            channelDAO.deletePageMember(pm);
        }

        // The "cpmlu" broadcast is sent once, after the deletions.
        if (type != null && type.equals("cpmlu")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());

            publishResults("page_member_status_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /**
     * Builds and saves one page member, then syncs its locations, websites, time slots and
     * languages. A null member map or one without a name key saves nothing. Its own try means a
     * bad member ends only this member's handling.
     */
    private void addOrUpdatePageMember(String memberRapoId, Map<String, Object> member, List<Object> services, ChannelPage page, String type) {
        Log.d("@MemberDebug", "#Mem :" + memberRapoId);
        if (member != null) {
            try {
                if (member.containsKey("name")) {
                    TeamMember pageMember = new TeamMember();
                    pageMember.setChannelId(page.getChannelId());
                    pageMember.setPageID(page.getId());
                    pageMember.setPageFBID(page.getFbID());
                    pageMember.setRapoId(memberRapoId);
                    pageMember.setName(member.get("name").toString());
                    // Besides name, mobile_no, logo_url, color_code and role are required; a
                    // missing one throws and this member is skipped.
                    pageMember.setMobileNo(member.get("mobile_no").toString());
                    pageMember.setLogoUrl(member.get("logo_url").toString());
                    pageMember.setColorCode(member.get("color_code").toString());
                    pageMember.setRole(Integer.parseInt(member.get("role").toString()));
                    //status defaults to 1 when missing
                    pageMember.setStatus(member.containsKey("status") ? Integer.parseInt(member.get("status").toString()) : 1);
                    // All three service flags start at 0 and are switched on only by a matching
                    // entry in services.
                    pageMember.setChatStatus(0);
                    pageMember.setCallStatus(0);
                    pageMember.setPageStatus(0);


                    if (services != null) {
                        for (Object obj : services) {
                            // Each service entry needs type and role, and mute defaults to 0.
                            // Example: {type: 2, role: 1} sets call status 1, call role 1 and call
                            // mute 0. A later entry of the same type overwrites the earlier one's
                            // role and mute.
                            HashMap<String, Object> data = (HashMap<String, Object>) obj;
                            int serviceType = Integer.parseInt(data.get("type").toString()); //1.chat, 2.call, 3.page
                            int role = Integer.parseInt(data.get("role").toString());
                            int muteStatus = data.containsKey("mute") ? Integer.parseInt(data.get("mute").toString()) : 0;
                            if (serviceType == 1) {
                                pageMember.setChatStatus(1);
                                pageMember.setChatRole(role);
                                pageMember.setChatMuteStatus(muteStatus);
                            }
                            if (serviceType == 2) {
                                pageMember.setCallStatus(1);
                                pageMember.setCallRole(role);
                                pageMember.setCallMuteStatus(muteStatus);
                            }
                            if (serviceType == 3) {
                                pageMember.setPageStatus(1);
                                pageMember.setPageRole(role);
                                pageMember.setClogMuteStatus(muteStatus);
                            }
                        }
                    }

                    long pageMemberId = channelDAO.addPageMember(pageMember);
                    if (pageMemberId > 0) {
                        pageMember.setId(pageMemberId);
                        Log.d("@MemberDebug", "Page Member added " + pageMemberId + "###" + pageMember.getChatStatus() + "#" + pageMember.getCallStatus());

                        //Adding member locations,websites,timeslots,languages
                        if (member.containsKey("locations")) {
                            // Conditions are synced against the pageMember just built, not a
                            // stored member, so the stale lists they prune come from this new
                            // object; each condition set is touched only when its key is present.
                            Log.d("@MemberDebug", "Has locations!!!");
                            HashMap<String, Object> locations = (HashMap<String, Object>) member.get("locations");
                            updatePageMemberLocationConditions(pageMember, locations, page, null);
                        }
                        if (member.containsKey("websites")) {
                            Log.d("@MemberDebug", "Has websites!!!");
                            List<Object> webpages = (ArrayList<Object>) member.get("websites");
                            updatePageMemberWebPageConditions(pageMember, webpages, page, null);
                        }
                        if (member.containsKey("time_slots")) {
                            List<Object> timeslots = (ArrayList<Object>) member.get("time_slots");
                            updatePageMemberTimeSlotConditions(pageMember, timeslots, page, null);
                        }
                        if (member.containsKey("languages")) {
                            HashMap<String, Object> languages = (HashMap<String, Object>) member.get("languages");
                            updatePageMemberLanguageConditions(pageMember, languages, page, null);
                        }

                        // Only the direct "cpma" path passes this type; the broadcast is sent
                        // after the member and its conditions are saved.
                        if (type != null && type.equals("cpma")) {
                            Bundle data = new Bundle();
                            data.putString("channel_fbid", page.getChannelFBID());
                            data.putString("page_fbid", page.getFbID());
                            data.putString("member_rapo_id", memberRapoId);

                            publishResults("page_member_added", page.getChannelFBID(), page.getFbID(), data);
                        }
                    }
                }
            } catch (Exception ex) {
                // Logs and skips this member; sibling members in updatePageMembers continue.
                ex.printStackTrace();
            }

        }
    }

    /**
     * Saves each member location keyed by ISO code, deletes the member's stored locations that no
     * saved one matched, and broadcasts for "cpmlou". Each value needs loc and rt. Example: {FR:
     * {loc: France, rt: 1}} saves ISO code FR, location France and restriction type 1.
     */
    private void updatePageMemberLocationConditions(TeamMember member, Map<String, Object> locations, ChannelPage page, String type) {
        for (Map.Entry<String, Object> L : locations.entrySet()) {
            HashMap<String, Object> locationData = (HashMap<String, Object>) L.getValue();
            TeamLocation pageMemberLocation = new TeamLocation();
            pageMemberLocation.setChId(page.getChannelId());
            pageMemberLocation.setPageId(page.getId());
            pageMemberLocation.setPageFBID(page.getFbID());
            pageMemberLocation.setMemberId(member.getId());
            pageMemberLocation.setMemberRapoId(member.getRapoId());
            pageMemberLocation.setLocation(locationData.get("loc").toString());
            pageMemberLocation.setRestrictionType(Integer.parseInt(locationData.get("rt").toString()));
            pageMemberLocation.setIsoCode(L.getKey());
            long locationId = channelDAO.addPageMemberLocationCondition(pageMemberLocation);
            if (locationId > 0) {
                // Matching goes through TeamLocation.equals.
                if (member.getLocationList().contains(pageMemberLocation)) {
                    member.getLocationList().remove(pageMemberLocation);
                }
            }
        }
        if (member != null) {
            for (TeamLocation location : member.getLocationList()) {
                channelDAO.deletePageMemberLocation(location);
            }
        }
        // Only the direct "cpmlou" path broadcasts.
        if (type != null && type.equals("cpmlou")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("member_rapo_id", member.getRapoId());

            publishResults("page_member_locations_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /**
     * Team variant of the location sync, linked by team id and team database id, with the team's
     * stored location list as the stale list.
     */
    private void updatePageTeamLocations(PageTeam team, Map<String, Object> locations, ChannelPage page, String type) {
        for (Map.Entry<String, Object> L : locations.entrySet()) {
            HashMap<String, Object> locationData = (HashMap<String, Object>) L.getValue();
            TeamLocation pageTeamLocation = new TeamLocation();
            pageTeamLocation.setChId(page.getChannelId());
            pageTeamLocation.setPageId(page.getId());
            pageTeamLocation.setPageFBID(page.getFbID());
            pageTeamLocation.setTeamId(team.getId());
            pageTeamLocation.setTeamFBID(team.getTeamFBID());
            pageTeamLocation.setLocation(locationData.get("loc").toString());
            pageTeamLocation.setRestrictionType(Integer.parseInt(locationData.get("rt").toString()));
            pageTeamLocation.setIsoCode(L.getKey());
            long locationId = channelDAO.addPageTeamLocation(pageTeamLocation);
            if (locationId > 0) {
                Log.d("@PageDebug", "Member location id:" + locationId + "#" + team.getTeamFBID());
                if (team.getTeamLocationList().contains(pageTeamLocation)) {
                    team.getTeamLocationList().remove(pageTeamLocation);
                }
            } else {
                // A failed save leaves any equal stored location on the stale list, so that stored
                // location is deleted below.
                Log.d("@PageDebug", "-----Member location add failed!!!" + pageTeamLocation.getLocation() + "##" + pageTeamLocation.getRestrictionType() + "##" + pageTeamLocation.getIsoCode());
            }
        }
        if (team != null) {
            Log.d("@PageDebug", "To Be Del Member Locations size:" + team.getTeamLocationList().size());
            for (TeamLocation location : team.getTeamLocationList()) {
                channelDAO.deletePageTeamLocation(location);
            }
        }
        // Only the direct "cptlou" path broadcasts.
        if (type != null && type.equals("cptlou")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("team_fbid", team.getTeamFBID());

            publishResults("page_team_locations_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /**
     * Saves each member language keyed by ISO code with lan and rt required, then deletes the
     * member's stored languages that no saved one matched, and broadcasts for "cpmlau".
     */
    private void updatePageMemberLanguageConditions(TeamMember member, Map<String, Object> languages, ChannelPage page, String type) {
        for (Map.Entry<String, Object> L : languages.entrySet()) {
            HashMap<String, Object> languageData = (HashMap<String, Object>) L.getValue();
            TeamLanguage pageMemberLanguage = new TeamLanguage();
            pageMemberLanguage.setChId(page.getChannelId());
            pageMemberLanguage.setPageId(page.getId());
            pageMemberLanguage.setPageFBID(page.getFbID());
            pageMemberLanguage.setMemberId(member.getId());
            pageMemberLanguage.setMemberRapoId(member.getRapoId());
            pageMemberLanguage.setLanguage(languageData.get("lan").toString());
            pageMemberLanguage.setRestrictionType(Integer.parseInt(languageData.get("rt").toString()));
            pageMemberLanguage.setIsoCode(L.getKey());
            long languageId = channelDAO.addPageMemberLanguageCondition(pageMemberLanguage);
            if (languageId > 0) {
                Log.d("@PageDebug", "Member language id:" + languageId + "##" + pageMemberLanguage.getLanguage());
                if (member.getLanguageList().contains(pageMemberLanguage)) {
                    member.getLanguageList().remove(pageMemberLanguage);
                }
            }

        }

        if (member != null) {
            Log.d("@PageDebug", "To Be Del Team language size:" + member.getLanguageList().size());
            for (TeamLanguage language : member.getLanguageList()) {
                channelDAO.deletePageMemberLanguage(language);
            }
        }

        // Only the direct "cpmlau" path broadcasts.
        if (type != null && type.equals("cpmlau")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("member_rapo_id", member.getRapoId());

            publishResults("page_member_languages_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /**
     * Team variant of the language sync, linked by team id and team database id, with the team's
     * stored language list as the stale list.
     */
    private void updatePageTeamLanguages(PageTeam team, Map<String, Object> languages, ChannelPage page, String type) {
        for (Map.Entry<String, Object> L : languages.entrySet()) {
            HashMap<String, Object> languageData = (HashMap<String, Object>) L.getValue();
            TeamLanguage pageTeamLanguage = new TeamLanguage();
            pageTeamLanguage.setChId(page.getChannelId());
            pageTeamLanguage.setPageId(page.getId());
            pageTeamLanguage.setPageFBID(page.getFbID());
            pageTeamLanguage.setTeamId(team.getId());
            pageTeamLanguage.setTeamFBID(team.getTeamFBID());
            pageTeamLanguage.setLanguage(languageData.get("lan").toString());
            pageTeamLanguage.setRestrictionType(Integer.parseInt(languageData.get("rt").toString()));
            // toString on a String key returns the key itself.
            pageTeamLanguage.setIsoCode(L.getKey().toString());
            long languageId = channelDAO.addPageTeamLanguage(pageTeamLanguage);
            if (languageId > 0) {
                Log.d("@PageDebug", "Team language id:" + languageId + "##" + pageTeamLanguage.getLanguage());
                if (team.getTeamLanguageList().contains(pageTeamLanguage)) {
                    team.getTeamLanguageList().remove(pageTeamLanguage);
                }
            }

        }
        if (team != null) {
            Log.d("@PageDebug", "To Be Del Team language size:" + team.getTeamLanguageList().size());
            for (TeamLanguage language : team.getTeamLanguageList()) {
                channelDAO.deletePageTeamLanguage(language);
            }
        }
        // Only the direct "cptlau" path broadcasts.
        if (type != null && type.equals("cptlau")) {
            Bundle data = new Bundle();
            data.putString("channel_fbid", page.getChannelFBID());
            data.putString("page_fbid", page.getFbID());
            data.putString("team_fbid", team.getTeamFBID());

            publishResults("page_team_languages_updated", page.getChannelFBID(), page.getFbID(), data);
        }
    }

    /*Related channel page unread notifications methods */
    private void downloadChannelPageUnreadCounts(String chId) {
        // Hands the channel id to UpdateChannelPageUnreadCounts as channel_key together with the
        // user id, and returns without waiting for it.
        Intent svc = new Intent(getApplicationContext(), UpdateChannelPageUnreadCounts.class);
        svc.putExtra("loggedInUserId", loggedInUserId);
        svc.putExtra("channel_key", chId);
        startService(svc);

    }

    /**
     * Broadcasts channel page results.
     */
    private void publishResults(String action, String channelFBID, String pageFBID, Bundle data) {
        // Every broadcast uses the one action io.garronex.channel; receivers tell results apart by
        // the "receiver" extra, which holds a name such as channel_pages_downloaded. page_fbid is
        // null for channel-level results, and the data bundle carries the ids for each result
        // kind.
        Intent intent = new Intent("io.garronex.channel");
        intent.putExtra("receiver", action);
        intent.putExtra("channel_fbid", channelFBID);
        intent.putExtra("page_fbid", pageFBID);
        intent.putExtra("data", data);
        // Reflects the result field at send time; see its declaration for when it changes.
        intent.putExtra("result", result);
        sendBroadcast(intent);
        if (mAuth != null && mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        Log.d(LOG_TAG, "Channel pages downlaoded at " + channelFBID + "#" + pageFBID + "##" + action);
        Log.d(LOG_TAG, "Service data cleaned!!!" + channelFBID);

    }
}
