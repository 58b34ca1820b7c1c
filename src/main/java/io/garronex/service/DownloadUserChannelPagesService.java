/*
 * Runs as an IntentService whose onHandleIntent only sets up state and callbacks, so the actual
 * work happens later in Firebase callbacks. It reads the user id, custom token and channel id from
 * the intent and loads the local Channel row. It then registers an auth state listener and also
 * signs in with the token. The first of these two callbacks to see a signed-in user sets
 * isDownloadInit and calls downloadUserChannelPages. That method reads the user's page list under
 * user_channels, issues one read per page under channel_pages, and merges each page's shared
 * fields with the user's own chat, call and clog flags into a ChannelPage saved through
 * ChannelDAO. A counter shared by all page callbacks calls publishResults after the last read
 * finishes.
 */
package io.garronex.service;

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
import io.garronex.model.ChannelPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the pages of one channel that the logged-in user belongs to, stores each page in the
 * local database, and broadcasts once every listed page's read has completed. The work runs in
 * Firebase callbacks that fire after onHandleIntent has returned.
 */
public class DownloadUserChannelPagesService extends IntentService {
    private final String LOG_TAG = "@DwnUserChannelPages";
    /**
     * Taken from the intent extra loggedInUserId and used as the user segment of the user_channels
     * path.
     */
    private String loggedInUserId;
    private String personalChannelFBID;
    /**
     * Taken from extra channel_fbid; used to look up the local Channel and sent back in the
     * broadcast.
     */
    private String channelFBID;
    /**
     * Custom token for signInWithCustomToken; sign-in is only attempted when it is non-null and
     * non-empty.
     */
    private String fbToken;
    private RapoDBHelper rapoDBHelper;
    private ChannelDAO channelDAO;
    /**
     * Local row found by channelFBID; its FB id builds both Firebase paths and its local id is
     * stamped on every saved page.
     */
    private Channel channel;
    /**
     * Set by whichever auth callback starts the download first, so the other callback does not
     * start a second one.
     */
    private boolean isDownloadInit = false;
    private FirebaseAuth mAuth;
    private int result = 0;
    /**
     * Kept in a field so publishResults can detach the same listener instance.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Root reference used by both read stages; publishResults sets it to null, which happens only
     * after every page read has been issued and answered.
     */
    private DatabaseReference databaseReference;
    /**
     * No-arg constructor the system uses to create the service; the string names IntentService's
     * worker thread.
     */
    public DownloadUserChannelPagesService() {
        super("DownloadUserChannelPageServices");
    }

    /**
     * Lets a caller choose a different worker thread name.
     */
    public DownloadUserChannelPagesService(String name) {
        super(name);
    }

    /**
     * Returns as soon as the listener and sign-in are registered. Any exception during setup,
     * including the one a null intent causes at the first getStringExtra call, is caught and
     * printed, and no download starts.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            loggedInUserId = intent.getStringExtra("loggedInUserId");
            fbToken = intent.getStringExtra("fb_token");
            channelFBID = intent.getStringExtra("channel_fbid");
            rapoDBHelper = RapoDBHelper.getRapoDBInstance(getApplicationContext());
            channelDAO = ChannelDAO.getInstance( rapoDBHelper );
            // Logs the placeholder <token> instead of the token itself, or null when no token was
            // passed.
            Log.d(LOG_TAG, loggedInUserId + "##" + (fbToken != null ? "<token>" : null));
            // Looked up before sign-in because downloadUserChannelPages reads channel.getFbId()
            // and channel.getId() from this field.
            channel = channelDAO.getChannelByFBId(channelFBID);
            databaseReference = FirebaseDatabase.getInstance().getReference();
            mAuth = FirebaseAuth.getInstance();
            // Cleared for each intent so that a new intent handled by this instance can start its
            // own download.
            isDownloadInit = false;
            // Firebase calls an auth state listener once when it is added, with the current state,
            // so a user who is already signed in starts the download here without waiting for the
            // token sign-in.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        Log.d(LOG_TAG, "User logged in");
                        if (!isDownloadInit) {
                            isDownloadInit = true;
                            downloadUserChannelPages();
                        }
                    } else {
                        // Nothing starts here; a later successful token sign-in fires this
                        // listener again with a user.
                        Log.d(LOG_TAG, "User not logged in");
                    }
                }
            };

            // Attach the Auth state listener.
            mAuth.addAuthStateListener(mAuthListener);
            // Without a non-empty token, the download can only start through the listener when a
            // session already exists.
            if (mAuth != null && fbToken != null && !fbToken.equals("")) {
                mAuth.signInWithCustomToken(fbToken)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(LOG_TAG, "Auth:onComplete " + task.isSuccessful());
                                if (task.isSuccessful()) {
                                    // The flag stops either callback from starting a second
                                    // download after the other has started one.
                                    if (!isDownloadInit) {
                                        isDownloadInit = true;
                                        downloadUserChannelPages();
                                    }
                                } else {
                                    // A failed sign-in starts no download and sends no broadcast
                                    // from this callback.
                                    Log.d(LOG_TAG, "Authentication failed!!!" + task.getException().getMessage());
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-stage read. The first read fetches the user's record for this channel, whose pages map
     * lists page keys with per-user flags. Then there is one read per key at
     * channel_pages/<channel fb id>/<key>. Each addListenerForSingleValueEvent fires once and then
     * detaches.
     */
    private void downloadUserChannelPages() {
        try {
            Log.d(LOG_TAG, "Downloading user channel pages :" + "user_channels/" + loggedInUserId + "/" + channel.getFbId());

            databaseReference.child("user_channels/" + loggedInUserId+"/"+channel.getFbId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An absent node gives a null value, and the work stops here.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        // The cast expects the node to be an object whose children are keyed by
                        // name.
                        HashMap userChannelData = (HashMap<String, Object>) dataSnapshot.getValue();
                        if (userChannelData != null && userChannelData.containsKey("pages")) {
                            // Maps each page key to this user's entry for that page, for example
                            // {"p1": {"chat": 1, "call": 0}}.
                            Map channelPagesData = (HashMap<String, Object>) userChannelData.get("pages");
                            // Copied into a list so the page count is fixed before any page read
                            // is issued.
                            List<Map.Entry<String, Object>> channelPagesList = new ArrayList<>(channelPagesData.entrySet());
                            // Completion is counted across page reads, whatever their outcome, not
                            // tied to the entry the map iterates last. The page fetches are
                            // independent and may complete in any order.
                            final int pageCount = channelPagesList.size();
                            // A one-element array lets the anonymous listeners share a mutable
                            // count. Firebase delivers these callbacks on the main thread, so the
                            // increments happen one at a time.
                            final int[] completedPages = {0};
                            if (channelPagesData != null) {
                                for (final Map.Entry<String, Object> pageEntry : channelPagesList) {
                                    //Downloading the services data
                                    final String pageKey = pageEntry.getKey();
                                    // Captured for each iteration so the page callback reads the
                                    // chat, call and clog flags that belong to the same key.
                                    Map userChannelPageEntry = (HashMap<String, Object>) pageEntry.getValue();
                                    Log.d(LOG_TAG,"User Service DATA:"+userChannelPageEntry);
                                    databaseReference
                                            .child("channel_pages/" + channel.getFbId() + "/" +pageKey)
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot pageSnapshot) {
                                                    // An exception while building or saving one page is
                                                    // caught, for example from a missing required key or
                                                    // a non-numeric value. That page is dropped but
                                                    // still counts as finished in the finally block.
                                                    try {
                                                        if (pageSnapshot != null && pageSnapshot.getValue() != null) {
                                                            // A value that is not a map, such as a bare string,
                                                            // is skipped and still counted.
                                                            if (pageSnapshot.getValue() instanceof HashMap) {
                                                                Map channelPageData = (HashMap<String, Object>) pageSnapshot.getValue();
                                                                if (channelPageData != null) {
                                                                    ChannelPage page = new ChannelPage();
                                                                    page.setFbID(pageKey);
                                                                    // unique_name through color_code are read without
                                                                    // containsKey checks, so if any of them is missing
                                                                    // toString throws NullPointerException and this page
                                                                    // is not saved.
                                                                    page.setUniqueName(channelPageData.get("unique_name").toString());
                                                                    page.setUniqueID(channelPageData.get("unique_id").toString());
                                                                    page.setChannelId(channel.getId());
                                                                    page.setChannelFBID(channel.getFbId());
                                                                    page.setTitle(channelPageData.get("title").toString());
                                                                    page.setDesc(channelPageData.get("desc").toString());
                                                                    page.setLogoUrl(channelPageData.get("logo_url").toString());
                                                                    page.setQrCodeURL(channelPageData.get("qr_code_url").toString());
                                                                    page.setColorCode(channelPageData.get("color_code").toString());
                                                                    // Optional numeric fields fall back to defaults when
                                                                    // absent: visibility 2, widget_position 0,
                                                                    // engage_status 1, and the button, engage and popup
                                                                    // delays 30, 30 and 90. A stored "5" parses to 5; a
                                                                    // non-numeric value throws and drops the page.
                                                                    page.setPageStatus(channelPageData.containsKey("visibility") ? Integer.parseInt(channelPageData.get("visibility").toString()) : 2);
                                                                    page.setIconPosition(channelPageData.containsKey("widget_position") ? Integer.parseInt(channelPageData.get("widget_position").toString()) : 0);
                                                                    page.setEngageStatus(channelPageData.containsKey("engage_status") ? Integer.parseInt(channelPageData.get("engage_status").toString()) : 1);
                                                                    page.setButtonDelay(channelPageData.containsKey("widget_button_delay") ? Integer.parseInt(channelPageData.get("widget_button_delay").toString()) : 30);
                                                                    page.setEngageDelay(channelPageData.containsKey("engage_delay") ? Integer.parseInt(channelPageData.get("engage_delay").toString()) : 30);
                                                                    page.setEngagePopupDelay(channelPageData.containsKey("engage_popup_delay") ? Integer.parseInt(channelPageData.get("engage_popup_delay").toString()) : 90);
                                                                    // The embed snippet is built from the page key
                                                                    // rather than read from the database.
                                                                    page.setEmbeddedCode("<script type=\"text/javascript\" src=\"https://widgets.example/pagewidget/" + page.getFbID() + "/Widgetscript.js\"></script>");
                                                                    page.setWidgetStatus(channelPageData.containsKey("widget_status") ? Integer.parseInt(channelPageData.get("widget_status").toString()) : 1);
                                                                    page.setWidgetPanelType(channelPageData.containsKey("widget_panel_type") ? Integer.parseInt(channelPageData.get("widget_panel_type").toString()) : 0);
                                                                    // The clog conversation id is derived from the key;
                                                                    // for example, key p1 gives p1-clog.
                                                                    page.setClogConversationFBID(pageKey + "-clog");
                                                                    // page_permissions is optional. When it is present,
                                                                    // all four keys below must exist, or toString throws
                                                                    // and the page is dropped.
                                                                    HashMap<String, Object> page_settings = (HashMap<String, Object>) channelPageData.get("page_permissions");
                                                                    if (page_settings != null) {
                                                                        page.setLinkSharingData(page_settings.get("link_sharing").toString());
                                                                        page.setLoginDomainData(page_settings.get("login_domains").toString());
                                                                        page.setCustomSharingData(page_settings.get("custom_sharing").toString());
                                                                        page.setLocationData(page_settings.get("locations").toString());
                                                                    }
                                                                    // order_timestamp is parsed as a long and defaults
                                                                    // to 0. Each expiration field is parsed as an int
                                                                    // and also defaults to 0 when absent.
                                                                    page.setOrderTimeStamp(channelPageData.containsKey("order_timestamp") ? Long.parseLong(channelPageData.get("order_timestamp").toString()) : 0);
                                                                    page.setQueueExpirationIn(channelPageData.containsKey("queue_expiration") ? Integer.parseInt(channelPageData.get("queue_expiration").toString()) : 0);
                                                                    page.setActiveExpirationIn(channelPageData.containsKey("active_expiration") ? Integer.parseInt(channelPageData.get("active_expiration").toString()) : 0);
                                                                    page.setInActiveExpirationIn(channelPageData.containsKey("in_active_expiration") ? Integer.parseInt(channelPageData.get("in_active_expiration").toString()) : 0);
                                                                    page.setClosedExpirationIn(channelPageData.containsKey("closed_expiration") ? Integer.parseInt(channelPageData.get("closed_expiration").toString()) : 0);
                                                                    // Every page saved by this service gets page role 3.
                                                                    page.setPageRole(3);

                                                                    // The member flags come from the user's entry in the
                                                                    // pages map, not from the page node, and stay unset
                                                                    // when their key is absent.
                                                                    if(userChannelPageEntry.containsKey("chat"))
                                                                        page.setMemberChatStatus(Integer.parseInt(userChannelPageEntry.get("chat").toString()));

                                                                    if(userChannelPageEntry.containsKey("call"))
                                                                        page.setMemberCallStatus(Integer.parseInt(userChannelPageEntry.get("call").toString()));

                                                                    if(userChannelPageEntry.containsKey("clog"))
                                                                        page.setMemberCLOGStatus(Integer.parseInt(userChannelPageEntry.get("clog").toString()));
                                                                    long channelPageId = channelDAO.addChannelPage(page);
                                                                    // Only a positive row id counts as saved. Otherwise
                                                                    // no id is set.
                                                                    if (channelPageId > 0) {
                                                                        page.setId(channelPageId);

                                                                        Log.d("@UserChannelDebug", "User channel page added!!!");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        // Runs after success, skip and exception alike. With
                                                        // 3 pages, the count reaches 3 only on the last of
                                                        // the three completions, in whatever order they
                                                        // arrive, so publishResults runs once.
                                                        if (++completedPages[0] == pageCount)
                                                            publishResults();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    // A cancelled page read also counts, so one failed
                                                    // or denied page does not hold back the broadcast
                                                    // for the rest.
                                                    if (++completedPages[0] == pageCount)
                                                        publishResults();
                                                }
                                            });
                                }
                            }
                        }
                    }
                }

                // A cancelled read of the user's record ends the work with no page reads and no
                // broadcast.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts action "io.garronex.channel" with receiver "channel_pages_downloaded" and the channel
     * id; result stays 0 in this service. Removing the auth listener afterwards keeps later
     * sign-in changes from starting another download.
     */
    private void publishResults() {
        Intent intent = new Intent("io.garronex.channel");
        intent.putExtra("receiver","channel_pages_downloaded");
        intent.putExtra("channel_fbid",channelFBID);
        intent.putExtra("result", result);
        sendBroadcast(intent);
        //Clear the initializations
        if(mAuth!=null && mAuthListener!=null)
            mAuth.removeAuthStateListener(mAuthListener);
        // Cleared after broadcasting; no page callback still needs it, because all of them have
        // already completed.
        databaseReference = null;
        Log.d(LOG_TAG,"Service data cleaned!!!");
    }
}
