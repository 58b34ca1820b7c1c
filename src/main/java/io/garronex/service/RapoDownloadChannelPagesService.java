/*
 * Downloads a user's channel pages from Firestore and saves them to the local database through
 * RapoChannelDAO, as queued background work. enqueue packs a bundle into an intent, and
 * onHandleWork copies its extras into fields and picks one of four paths from the intent action.
 * For "all_pages_only" and "page_and_data_only", the user's membership documents under
 * user_details are read first; their status maps are then merged with each page's shared document
 * in downloadPage before saving. Unless the work is marked first-time, a save also sets the
 * "is_channel_data_updated" session flag and sends a "channel_pages_downloaded" broadcast. All
 * Firestore reads finish in completion listeners after onHandleWork has returned, so the flag and
 * action each request needs are captured before those callbacks run.
 */
package io.garronex.service;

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
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.UserAccount;
import io.garronex.receiver.RapoDownloadChannelPagesReceiver;
import io.garronex.util.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RapoDownloadChannelPagesService extends JobIntentService {
    private static final String TAG = "@RapoPagesDownload";
    private static final String RECEIVER = "downloadPagesReceiver";
    private ResultReceiver receiver;
    private RapoDBHelper rapoDBHelper;
    private RapoChannelDAO channelDAO;
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private SharedPreferences mSession;
    /**
     * Membership status map for the "page_only" path, taken from the intent; onHandleWork replaces
     * it for every intent.
     */
    private HashMap<String, Object> userPageData = new HashMap<>();

    private FirebaseFirestore firebaseFirestore;
    private String loggedInUserId;
    private UserAccount myAccount;

    private long channelId;
    private int chType;
    private String channelKey;
    private String pageKey;
    private String action;
    /**
     * Sent as the "result" extra of every broadcast; nothing in this class assigns it after it
     * starts at 0.
     */
    private int result = 0;
    /**
     * When true, pages are only saved, with no details download, no session flag and no broadcast.
     */
    private boolean isFirstTime = false;

    /**
     * JobIntentService needs the same job ID for every enqueueWork call to this service, so all
     * requests share it.
     */
    static final int DOWNLOAD_PAGES_JOB_ID = 34644;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Stored from the intent, but the shown methods report through sendBroadcast instead.
        receiver = intent.getParcelableExtra(RECEIVER);
        Bundle bundle = intent.getBundleExtra("data");
        // isFirstTime comes from the "data" bundle that enqueue attaches. Without that key, the
        // field is reset to false.
        isFirstTime = false;
        if(bundle!=null && bundle.containsKey("isFirstTime"))
            isFirstTime = intent.getBundleExtra("data").getBoolean("isFirstTime");
        action = intent.getAction();
        loggedInUserId = intent.getStringExtra("loggedInUserId");


        // The session preferences are fetched once and reused by later intents handled by the same
        // service instance.
        if (mSession == null)
            mSession = new SessionManager(getApplicationContext()).getSharedPreferences();

        // pageKey is only overwritten when the extra exists. enqueue always adds "page_key", even
        // as null, so work queued through it always sets the field.
        if(intent.hasExtra("page_key"))
            pageKey = intent.getStringExtra("page_key");

        // Like isFirstTime, userPageData is reset for every intent, so an intent without it does
        // not reuse the data of an earlier one.
        userPageData = new HashMap<>();
        if(intent.hasExtra("userPageData")) {
            userPageData = (HashMap<String, Object>) intent.getSerializableExtra("userPageData");
            Log.d("@PagesDebug", "#" + userPageData);
        }

        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getApplicationContext());
        userAccountDAO = UserAccountDAO.getInstance(rapoDBHelper);
        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);

        if (firebaseFirestore == null)
            firebaseFirestore = FirebaseFirestore.getInstance();

        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        Log.d(TAG, "#" + channelId + "#" + channelKey + "#" + pageKey+"#"+action);
        // Null or unknown actions fall through every branch, so nothing is downloaded. Each branch
        // starts asynchronous Firestore work and returns at once.
        if(action!=null && action.equals("page_only")) {
            // lastPageKey equals pageKey, so a successful save is always followed by the broadcast
            // unless the work is first-time.
            downloadPage(pageKey, userPageData, false, pageKey);
        } else if(action!=null && action.equals("all_pages_only")) {
            downloadPages();
        } else if(action!=null && action.equals("page_data_only")) {
            // "page_data_only" works only on a page already in the local database; when the lookup
            // returns null, nothing is fetched.
            RapoChannelPage channelPage = channelDAO.getRapoChannelPageByKey(pageKey);
            if(channelPage!=null)
                downloadPageDataOnly(channelPage);
        } else if(action!=null && action.equals("page_and_data_only")) {
            // This path fetches the user's own status document for the page before the page
            // itself, and also loads the details.
            downloadPageAndData(pageKey);
        }
    }

    /**
     * Reads isFirstTime and action when called. This is only correct when called synchronously
     * from onHandleWork, before a later intent can change those fields.
     */
    private void downloadPage(String pageKey, Map<String, Object> pageStatusData, boolean isDataRequired, String lastPageKey) {
        downloadPage(pageKey, pageStatusData, isDataRequired, lastPageKey, isFirstTime, action);
    }

    /**
     * Fetches pages/{pageKey}, builds a RapoChannelPage from the page document plus the given
     * status map, and saves it. lastPageKey decides whether this save publishes the completion
     * broadcast.
     */
    private void downloadPage(String pageKey, Map<String, Object> pageStatusData, boolean isDataRequired, String lastPageKey, boolean firstTime, String pageAction) {
        try {
            Log.d("@PageDebug", pageKey+"###"+pageStatusData);
            firebaseFirestore.collection("pages").document(pageKey)
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    try {
                        if (task.isSuccessful()) {
                            DocumentSnapshot pageDocumentSnapshot = task.getResult();
                            if (pageDocumentSnapshot.exists()) {

                                Map<String, Object> pageData = pageDocumentSnapshot.getData();

                                // A page is stored only when its document names a channel,
                                // "chkey", and that channel already exists locally, because the
                                // row needs the local channel id.
                                if (pageData != null && pageData.containsKey("chkey")) {
                                    Log.d("@PageDebug","Has chkey "+ pageData);
                                    RapoChannel rapoChannel = channelDAO.getRapoChannelByKey(pageData.get("chkey").toString());

                                    if (rapoChannel != null) {
                                        Log.d("@PageDebug","Channel exist!!!");
                                        final RapoChannelPage rapoChannelPage = new RapoChannelPage();
                                        rapoChannelPage.setKey(pageKey);
                                        // Each of these fields is read with toString, so a missing
                                        // one throws, the catch below logs it, and the page is not
                                        // saved.
                                        rapoChannelPage.setUniqueName(pageData.get("unique_name").toString());
                                        rapoChannelPage.setUniqueID(pageData.get("unique_id").toString());
                                        rapoChannelPage.setChId(rapoChannel.getId());
                                        rapoChannelPage.setChKey(pageData.get("chkey").toString());
                                        rapoChannelPage.setTitle(pageData.get("title").toString());
                                        rapoChannelPage.setDesc(pageData.get("desc").toString());
                                        rapoChannelPage.setLogoUrl(pageData.get("logo_url").toString());
                                        rapoChannelPage.setColorCode(pageData.get("color_code").toString());
                                        // Visibility defaults to 2 and member status to 1 when the
                                        // status map lacks them. String or numeric values both
                                        // work because they pass through toString and parseInt.
                                        rapoChannelPage.setPageStatus(pageStatusData.containsKey("visibility") ? Integer.parseInt(pageStatusData.get("visibility").toString()) : 2);
                                        rapoChannelPage.setPageMemberStatus(pageStatusData.containsKey("status") ? Integer.parseInt(pageStatusData.get("status").toString()) : 1);
                                        if (pageStatusData != null) {
                                            // chat, call, board and circle default to 1, and
                                            // sports defaults to 0 like track.
                                            rapoChannelPage.setMemberChatStatus(pageStatusData.containsKey("chat") ? Integer.parseInt(pageStatusData.get("chat").toString()) : 1);
                                            rapoChannelPage.setMemberCallStatus(pageStatusData.containsKey("call") ? Integer.parseInt(pageStatusData.get("call").toString()) : 1);
                                            rapoChannelPage.setMemberCLOGStatus(pageStatusData.containsKey("board") ? Integer.parseInt(pageStatusData.get("board").toString()) : 1);
                                            rapoChannelPage.setMemberCircleStatus(pageStatusData.containsKey("circle") ? Integer.parseInt(pageStatusData.get("circle").toString()) : 1);
                                            rapoChannelPage.setMemberTrackStatus(pageStatusData.containsKey("track") ? Integer.parseInt(pageStatusData.get("track").toString()) : 0); // Track is off by default
                                            rapoChannelPage.setMemberSportsStatus(pageStatusData.containsKey("sports") ? Integer.parseInt(pageStatusData.get("sports").toString()) : 0);

                                            // A role missing from the map depends on the channel
                                            // type: 0 when getcType() is 0, otherwise 2. For
                                            // example, a page in a type-1 channel without "chatR"
                                            // gets chat role 2.
                                            rapoChannelPage.setMemberChatRole(pageStatusData.containsKey("chatR") ? Integer.parseInt(pageStatusData.get("chatR").toString()) : rapoChannel.getcType() == 0 ? 0 : 2);
                                            rapoChannelPage.setMemberCallRole(pageStatusData.containsKey("callR") ? Integer.parseInt(pageStatusData.get("callR").toString()) : rapoChannel.getcType() == 0 ? 0 : 2);
                                            rapoChannelPage.setMemberBoardRole(pageStatusData.containsKey("boardR") ? Integer.parseInt(pageStatusData.get("boardR").toString()) : rapoChannel.getcType() == 0 ? 0 : 2);
                                            rapoChannelPage.setMemberCircleRole(pageStatusData.containsKey("circleR") ? Integer.parseInt(pageStatusData.get("circleR").toString()) : rapoChannel.getcType() == 0 ? 0 : 2);
                                            rapoChannelPage.setMemberTrackRole(pageStatusData.containsKey("trackR") ? Integer.parseInt(pageStatusData.get("trackR").toString()) : rapoChannel.getcType() == 0 ? 0 : 2);
                                            rapoChannelPage.setMemberSportsRole(pageStatusData.containsKey("sportsR") ? Integer.parseInt(pageStatusData.get("sportsR").toString()) : rapoChannel.getcType() == 0 ? 0 : 2);

                                            // Sport type and tournament key become empty strings
                                            // instead of null when absent.
                                            rapoChannelPage.setMemberSportsType(pageStatusData.containsKey("sport_type") ? String.valueOf(pageStatusData.get("sport_type").toString()) : "");
                                            rapoChannelPage.setSportsTournamentKey(pageStatusData.containsKey("tournament_key") ? String.valueOf(pageStatusData.get("tournament_key").toString()) : "");

                                            Log.d("@PageDebug", "@@ROLES: "+rapoChannelPage.getMemberChatRole() + "#" + rapoChannelPage.getMemberCallRole() + "#" + rapoChannelPage.getMemberBoardRole() + "#" + rapoChannelPage.getMemberCircleRole() + "#" + rapoChannelPage.getMemberTrackRole());

                                            // The value may come as a plain Long or as a Firestore
                                            // Timestamp, which is turned into epoch milliseconds.
                                            // Any other type leaves the list timestamp unset.
                                            if (pageStatusData.containsKey("lts")) {
                                                if (pageStatusData.get("lts") instanceof Long) {
                                                    rapoChannelPage.setListChangeTimestamp(Long.parseLong(pageStatusData.get("lts").toString()));
                                                } else if (pageStatusData.get("lts") instanceof Timestamp) {
                                                    rapoChannelPage.setListChangeTimestamp(((Timestamp) pageStatusData.get("lts")).toDate().getTime());
                                                }
                                            }

                                            if (pageStatusData.containsKey("dts")) {
                                                if (pageStatusData.get("dts") instanceof Long) {
                                                    rapoChannelPage.setDetailsChangeTimestamp(Long.parseLong(pageStatusData.get("dts").toString()));
                                                } else if (pageStatusData.get("dts") instanceof Timestamp) {
                                                    rapoChannelPage.setDetailsChangeTimestamp(((Timestamp) pageStatusData.get("dts")).toDate().getTime());
                                                }
                                            }

                                            // Without an order timestamp, the save time is used,
                                            // so such a page orders as most recent among pages
                                            // saved before it.
                                            if(pageStatusData.containsKey("order_timestamp")) {
                                                if (pageStatusData.get("order_timestamp") instanceof Long) {
                                                    rapoChannelPage.setOrderTimeStamp(Long.parseLong(pageStatusData.get("order_timestamp").toString()));
                                                } else if (pageStatusData.get("order_timestamp") instanceof Timestamp) {
                                                    rapoChannelPage.setOrderTimeStamp(((Timestamp) pageStatusData.get("order_timestamp")).toDate().getTime());
                                                }
                                            } else {
                                                rapoChannelPage.setOrderTimeStamp(System.currentTimeMillis());
                                            }
                                        }

                                        // addChannelPage returns the row id; a value above 0 is
                                        // treated as a successful save.
                                        long pageId = channelDAO.addChannelPage(rapoChannelPage);

                                        if (pageId > 0) {
                                            rapoChannelPage.setId(pageId);
                                            Log.d("@PageDebug","Page saved "+pageId+" @ "+rapoChannelPage.getKey()+"##"+rapoChannelPage.getTitle()+" > "+rapoChannelPage.getPageRole()+"##"+rapoChannelPage.getMemberChatStatus()+"#"+rapoChannelPage.getMemberCallStatus()+"#"+rapoChannelPage.getMemberCLOGStatus());

                                            // First-time work stops after the save, so none of the
                                            // steps below run for it.
                                            if(!firstTime) {
                                                if (isDataRequired)
                                                    downloadPageDataOnly(rapoChannelPage);

                                                // commit writes the flag synchronously, before the
                                                // broadcast below is sent.
                                                mSession.edit().putBoolean("is_channel_data_updated", true).commit();

                                                // For a bulk download, lastPageKey is the id of the
                                                // last document in the query result. With pages A, B
                                                // and C, only C's save broadcasts; single-page calls
                                                // pass their own key, so they always match.
                                                if (lastPageKey == null || (lastPageKey != null && lastPageKey.equals(pageKey))) {
                                                    Bundle extras = new Bundle();
                                                    extras.putString("channel_fbid", rapoChannelPage.getChKey());
                                                    extras.putString("page_fbid", rapoChannelPage.getKey());
                                                    extras.putString("action", pageAction);
                                                    // The page key goes both into the "page_fbid" extra
                                                    // and inside the bundle, together with the action
                                                    // that started the work.
                                                    publishResults("io.garronex.channel", "channel_pages_downloaded", rapoChannelPage.getChKey(), pageKey, extras);
                                                }
                                            }
                                        } else {
                                            Log.d("@PageDebug","Page save failed!!!"+ rapoChannelPage.getKey());
                                        }
                                    } else {
                                        Log.d("@PageDebug","Channel not exist in local!!!");
                                    }
                                } else {
                                    Log.d(TAG, "Invalid page data!!!");
                                }
                            }
                        }
                    } catch (Exception e1) {
                        Log.d("@PageDebug", "Error :" + e1.getMessage());
                        e1.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.d("@PageDebug", "Error2 :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads pages/{key}/details and saves the page again with the details applied. An empty or
     * failed result changes nothing, and this method sends no broadcast.
     */
    private void downloadPageDataOnly(RapoChannelPage channelPage) {
        try {
            firebaseFirestore.collection("pages").document(channelPage.getKey()).collection("details").get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().size() > 0) {
                                Map<String, Object> infoPage = new HashMap<>();
                                Map<String, Object> servicesPage = new HashMap<>();

                                // The page is marked as holding details before the loop, whichever
                                // documents are present.
                                channelPage.setDetailsUpdate(true);
                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                    String docId = documentSnapshot.getId();
                                    Map<String, Object> doc = documentSnapshot.getData();

                                    // Only the "info" document changes the page, giving it the QR
                                    // code URL or null. "members" and "services" are matched but
                                    // leave the page unchanged.
                                    if(docId.equals("info")) {
                                        channelPage.setQrCodeURL(doc.get("qr_code_url") != null ? doc.get("qr_code_url").toString() : null);
                                    } else if(docId.equals("members")) {
                                        // Members Data
                                    } else if(docId.equals("services")) {
                                        // Services Data
                                    }
                                }

                                // The same addChannelPage call used for the first save stores the
                                // page with its details.
                                long pageId = channelDAO.addChannelPage(channelPage);

                                if (pageId > 0) {
                                    channelPage.setId(pageId);
                                    Log.d("@PageDebug", "Channel page added to database!!!!"+channelPage.getQrCodeURL());
                                    // Flag the channel data as updated if the requested page is stored locally
                                    RapoChannelPage rapoChannelPage = channelDAO.getRapoChannelPageByKey(channelPage.getKey());
                                    if(rapoChannelPage != null)
                                        mSession.edit().putBoolean("is_channel_data_updated", true).commit();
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
     * Sends a broadcast whose action is broadCastResourceKey, with the status under "receiver" and
     * the channel and page keys under the same names the bundle uses.
     */
    private void publishResults(String broadCastResourceKey, String status, String channelKey, String extraData, Bundle bundle) {
        Intent intent = new Intent(broadCastResourceKey);
        intent.putExtra("receiver", status);
        intent.putExtra("channel_fbid", channelKey);
        intent.putExtra("page_fbid", extraData);
        intent.putExtra("data", bundle);
        intent.putExtra("result", result);
        sendBroadcast(intent);
        Log.d(TAG, "Channel pages downlaoded at "+channelKey+"#"+extraData+"##"+status);
        Log.d(TAG, "Service data cleaned!!!"+channelKey);
    }

    /**
     * The status and bundle are attached only when status is non-null; otherwise the broadcast
     * carries only its action.
     */
    private void broadCastMessage(String broadCastResourceKey, String status, Bundle bundle) {
        Intent intent = new Intent(broadCastResourceKey);
        if(status!=null) {
            intent.putExtra("receiver", status);
            intent.putExtra("data", bundle);
        }
        sendBroadcast(intent);
    }

    /**
     * The bundle supplies "loggedInUserId", "pageKey", the optional "userPageData" and "action",
     * and is also attached whole as "data", where onHandleWork reads "isFirstTime".
     */
    public static void enqueue(Context context, Bundle bundle, RapoDownloadChannelPagesReceiver resultReceiver) {
        Intent intent = new Intent(context, RapoDownloadChannelPagesService.class);
        intent.putExtra(RECEIVER, resultReceiver);
        intent.putExtra("data", bundle);
        intent.putExtra("loggedInUserId", bundle.getString("loggedInUserId"));
        intent.putExtra("page_key", bundle.getString("pageKey"));
        // userPageData must be Serializable; onHandleWork casts it back to a HashMap.
        if(bundle.containsKey("userPageData"))
            intent.putExtra("userPageData", bundle.getSerializable("userPageData"));
        intent.setAction(bundle.getString("action"));
        JobIntentService.enqueueWork(context, RapoDownloadChannelPagesService.class, DOWNLOAD_PAGES_JOB_ID, intent);
    }

    /**
     * Copies the first-time flag and action into finals because the listener runs after
     * onHandleWork has returned, when a later intent may have changed the fields.
     */
    private void downloadPageAndData(String pageKey) {
        final boolean firstTime = isFirstTime;
        final String pageAction = action;
        firebaseFirestore.collection("user_details")
            .document(loggedInUserId)
            .collection("pages")
            .document(pageKey).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                try {
                    if(task.isSuccessful()) {
                        // A missing membership document stops here, so the shared page document is
                        // never fetched.
                        if(task.getResult().exists()) {
                            Map<String, Object> pageData = task.getResult().getData();
                            // The membership document's data becomes the status map, and
                            // isDataRequired is true, so the details are downloaded after the
                            // save.
                            downloadPage(pageKey, pageData, true, pageKey, firstTime, pageAction);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Lists the user's page memberships with "visibility" above 0 and downloads each page,
     * capturing flag and action just as downloadPageAndData does.
     */
    private void downloadPages() {
        final boolean firstTime = isFirstTime;
        final String pageAction = action;
        try {
            firebaseFirestore.collection("user_details")
                .document(loggedInUserId)
                .collection("pages")
                .whereGreaterThan("visibility", 0)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot snapshots = task.getResult();
                            // An empty result ends the work quietly, with no save and no
                            // broadcast.
                            if(snapshots.size() > 0) {

                                String lastPageKey = null;
                                List<DocumentSnapshot> querySnapshots = snapshots.getDocuments();
                                if(querySnapshots.size() > 0) {
                                    // The last document's id marks which page's save sends the
                                    // broadcast.
                                    lastPageKey = querySnapshots.get(querySnapshots.size() - 1).getId();
                                }

                                // Download each page of the user from the fetched documents
                                for (DocumentSnapshot pageSnapShot : querySnapshots) {
                                    String pageKey = pageSnapShot.getId();
                                    Map<String, Object> pageStatusData = pageSnapShot.getData();
                                    // Each page is fetched on its own, with isDataRequired false,
                                    // so a bulk download never reads the details subcollection.
                                    downloadPage(pageKey, pageStatusData, false, lastPageKey, firstTime, pageAction);
                                }
                            }
                        } else {
                            // A failed query is only logged; no broadcast tells the caller.
                            Log.d(TAG, "Downloading pages query failed!!!"+task.getException().getMessage()+"#"+loggedInUserId);
                        }
                    }
                });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy only logs before the normal teardown; Firestore listeners already started are
        // left in place.
        Log.d("@PageDebug","Service destroyed!!!");
        super.onDestroy();
    }

}
