package io.garronex;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.Notification;
import io.garronex.model.RapoCallQueue;
import io.garronex.model.RapoChannel;
import io.garronex.util.BasicTimers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Main activity hosting the business and personal tabs. It also receives the events of the
 * chat-queue, call-queue, personal-invite and notification dialogs.
 */
public class RapoMain extends BaseAppCompatActivity implements RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener, RapoChatQueueDialogFragment.ChatQueueHandler,
RapoCallQueueDialogFragment.CallQueueHandler, RapoPersonalInviteDialogFragment.PersonalInviteHandler,
RapoNotificationsDialogFragment.NotificationHandler {

    private SharedPreferences mSession;

    // [START declare_functions]
    private FirebaseFunctions mFunctions;
    // [END declare_functions]

    private boolean isPageUniqueTestDone = false;

    private TabLayout mainTabLayout;

    private RapoMainViewPagerAdapter rapoMainViewPagerAdapter;

    private RapoChannelDAO channelDAO;

    private RelativeLayout panelChannelPageCallCounts;

    private Context mContext;

    private RelativeLayout panelChannelPageChatCounts;

    private TextView labelChatNewCount;

    private ImageView imgCallQueue;

    private boolean isCallQueueDialogOpen;

    private TextView labelCallNewCount;

    private TextView labelCallTimer;

    private BasicTimers.TaskHandle connectedTimer;

    private TextView labelNotificationCount;

    private RelativeLayout panelNotifications;

    private boolean amICalled = false;

    /**
     * Checks pageUniqueName against the "checkPageName" callable for the edit-channel form. view
     * must contain the progress, text, icon and save-button ids, or the UI runnables throw
     * NullPointerException. posType is not read.
     */
    public void checkChannelPageUniqueName(String pageUniqueName, View view, int posType, RapoChannel channel) {
        Log.d("@FunDebug", "Called!!!");
        // The flag is cleared before the request so that nothing reading it sees a result left
        // over from a previously checked name while this check is in flight.
        isPageUniqueTestDone = false;
        final ProgressBar progressChannelPageUnique = (ProgressBar)view.findViewById(R.id.progressChannelPageUnique);
        final EditText txtChannelPageUniqueName = (EditText)view.findViewById(R.id.txtChannelPageUniqueName);
        final ImageView imgPageUniqueNameComplete = (ImageView)view.findViewById(R.id.imgPageUniqueNameComplete);
        final Button btnSaveChannel = (Button)view.findViewById(R.id.btnSaveChannel);

        // The field is disabled so the name cannot change while its availability is being checked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressChannelPageUnique.setVisibility(View.VISIBLE);
                txtChannelPageUniqueName.setEnabled(false);
                imgPageUniqueNameComplete.setVisibility(View.GONE);
            }
        });


        // [END] progress starts //
        Log.d("@FunDebug", "Page:"+pageUniqueName+"#"+channel);
        // The callable is invoked from the UI thread. Task listeners added without an executor
        // also run on the main thread, so the nested runOnUiThread calls below run their bodies
        // immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Map<String, Object> data = new HashMap<String, Object>();
                data.put("name", pageUniqueName);
                // channel must be non-null. Its key scopes the name check on the server side.
                data.put("chkey", channel.getKey());

                Log.d("@FuncDebug", "#"+data.toString());

                // [START] calling functions //

                mFunctions.getHttpsCallable("checkPageName").call(data).
                        addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {

                        Log.d("@FuncDebug", "Task executed!!!" + task.isSuccessful());

                        // The field is restored and marked invalid only when the failure is a
                        // FirebaseFunctionsException.
                        if (!task.isSuccessful()) {

                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {

                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.getCode();
                                ffe.getDetails();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RapoMain.this, "Calling error :"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                        isPageUniqueTestDone = false;
                                        progressChannelPageUnique.setVisibility(View.GONE);
                                        txtChannelPageUniqueName.setEnabled(true);
                                        imgPageUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                                        imgPageUniqueNameComplete.setVisibility(View.VISIBLE);
                                    }
                                });

                            }
                        }
                        // [END] calling error //
                        if (task.isSuccessful()) {

                            // The callable must return a map. The name counts as free only when
                            // "status" equals "ok" in any case and "isavail" parses to 1. For
                            // example {status: "OK", isavail: "1"} passes, while isavail "0" or
                            // status "error" goes to the taken branch.
                            final Map resp = (HashMap<String, Object>) task.getResult().getData();
                            Log.d("@FuncDebug", String.valueOf(resp));

                            // [START] checking success //
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A missing "status" or "isavail" key makes get() return null
                                    // and toString() throw, as does a non-numeric "isavail". The
                                    // catch below only prints it, so the progress stays visible
                                    // and the field stays disabled.
                                    try {
                                        if (resp != null &&
                                                (resp.get("status").toString().equalsIgnoreCase("ok") &&
                                                        Integer.parseInt(resp.get("isavail").toString()) == 1)) {
                                            // success //
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {


                                                    imgPageUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                                                    imgPageUniqueNameComplete.setVisibility(View.VISIBLE);

                                                    // isPageUniqueTestDone is set to true only here,
                                                    // after the server confirmed the name is available.
                                                    isPageUniqueTestDone = true;
                                                    progressChannelPageUnique.setVisibility(View.GONE);
                                                    txtChannelPageUniqueName.setEnabled(true);
                                                    btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                                                    btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.colorWhite));
                                                    btnSaveChannel.setEnabled(true);
                                                }
                                            });


                                        } else {
                                            // failed / already in use //
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    isPageUniqueTestDone = false;
                                                    Toast.makeText(RapoMain.this, "Channel page "+pageUniqueName+" has been taken. Please try with another name!", Toast.LENGTH_SHORT).show();

                                                    progressChannelPageUnique.setVisibility(View.GONE);
                                                    txtChannelPageUniqueName.setEnabled(true);
                                                    imgPageUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                                                    imgPageUniqueNameComplete.setVisibility(View.VISIBLE);

                                                }
                                            });

                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });


                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
                // [END] calling functions //
            }
        });



    }

    /**
     * Same server check for the create-page form. This overload toggles btnCreateChannelPage both
     * ways and takes colours and the toast context from mContext, so mContext must be set before
     * it is called.
     */
    public void checkChannelPageUniqueName(String pageUniqueName, final View view, RapoChannel channel) {

        isPageUniqueTestDone = false;
        final ProgressBar progressChannelPageUnique = (ProgressBar)view.findViewById(R.id.progressChannelPageUnique);
        final EditText txtChannelPageUniqueName = (EditText)view.findViewById(R.id.txtChannelPageUniqueName);
        final ImageView imgPageUniqueNameComplete = (ImageView)view.findViewById(R.id.imgPageUniqueNameComplete);
        final Button btnCreateChannelPage = (Button)view.findViewById(R.id.btnCreateChannelPage);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressChannelPageUnique.setVisibility(View.VISIBLE);
                txtChannelPageUniqueName.setEnabled(false);
                imgPageUniqueNameComplete.setVisibility(View.GONE);
            }
        });


        // [END] progress starts //
        Log.d("@NewPage", "Page:"+pageUniqueName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Map<String, Object> data = new HashMap<String, Object>();
                data.put("name", pageUniqueName);
                data.put("chkey", channel.getKey());

                // [START] calling functions //

                mFunctions.getHttpsCallable("checkPageName").call(data).
                        addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {

                                Log.d("@FuncDebug", "Task executed!!!" + task.isSuccessful());

                                if (!task.isSuccessful()) {

                                    Exception e = task.getException();
                                    if (e instanceof FirebaseFunctionsException) {

                                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                        ffe.getCode();
                                        // The details are read before posting, and the toast shows
                                        // them through String.valueOf, so absent details print as
                                        // "null".
                                        final Object details = ffe.getDetails();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(RapoMain.this, "Calling error :"+String.valueOf(details), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                }
                                // [END] calling error //
                                if (task.isSuccessful()) {

                                    Map resp = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@FuncDebug", String.valueOf(resp));

                                    // [START] checking success //
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (resp != null &&
                                                        (resp.get("status").toString().equalsIgnoreCase("ok") &&
                                                                Integer.parseInt(resp.get("isavail").toString()) == 1)) {
                                                    // success //
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            btnCreateChannelPage.setEnabled(true);
                                                            btnCreateChannelPage.setBackgroundResource(R.drawable.bg_btn2);
                                                            btnCreateChannelPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));

                                                            imgPageUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                                                            imgPageUniqueNameComplete.setVisibility(View.VISIBLE);

                                                            isPageUniqueTestDone = true;
                                                            progressChannelPageUnique.setVisibility(View.GONE);
                                                            txtChannelPageUniqueName.setEnabled(true);

                                                        }
                                                    });


                                                } else {
                                                    // failed / already in use //
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            isPageUniqueTestDone = false;
                                                            Toast.makeText(mContext, "Channel page has been taken. Please try with another name!", Toast.LENGTH_SHORT).show();
                                                            // A taken name greys out and disables the create
                                                            // button, so creating a page needs a fresh
                                                            // successful check.
                                                            btnCreateChannelPage.setEnabled(false);
                                                            btnCreateChannelPage.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
                                                            btnCreateChannelPage.setBackgroundResource(R.drawable.bg_btn6);

                                                            progressChannelPageUnique.setVisibility(View.GONE);
                                                            txtChannelPageUniqueName.setEnabled(true);
                                                            imgPageUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                                                            imgPageUniqueNameComplete.setVisibility(View.VISIBLE);

                                                        }
                                                    });

                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });


                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
                // [END] calling functions //
            }
        });
    }

    /**
     * Tab 0 is treated as business and tab 1 as personal. Each tab's custom view must contain
     * txtTabCount and txtPageMemberRequests. Any exception is printed and the indicators are left
     * as they were.
     */
    public void updateMainTabIndicators() {

        Log.d("@IndiDebug", "Called!!!");

        try {

            // Nothing is updated until the adapter and the layout exist and both tabs have been
            // added.
            if (rapoMainViewPagerAdapter != null && mainTabLayout != null && mainTabLayout.getTabCount() >= 2) {

                TextView txtCount = (TextView) mainTabLayout.getTabAt(0).getCustomView().findViewById(R.id.txtTabCount);
                TextView txtMemberRequests = (TextView) mainTabLayout.getTabAt(0).getCustomView().findViewById(R.id.txtPageMemberRequests);
                TextView personalTxtCount = (TextView) mainTabLayout.getTabAt(1).getCustomView().findViewById(R.id.txtTabCount);
                TextView personalTxtMemberRequests = (TextView) mainTabLayout.getTabAt(1).getCustomView().findViewById(R.id.txtPageMemberRequests);

                // getRegisteredFragment returns null before the fragment is created, and that
                // tab's indicator keeps its current state.
                if (((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)) != null) {


                    if (((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).hasOwnerUnreadCount ||
                            ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).hasMemberUnreadCount ||
                            ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).hasUserUnreadCount) {
                        txtCount.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the label's space so the tab title does not shift, while
                        // the member-request label below uses GONE and collapses.
                        txtCount.setVisibility(View.INVISIBLE);
                    }


                    if (channelDAO.getPendingPageRequestCount() > 0) {
                        txtMemberRequests.setVisibility(View.VISIBLE);
                    } else {
                        txtMemberRequests.setVisibility(View.GONE);
                    }

                    Log.d("@IndiDebug", "Business Called!!!" + ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).hasOwnerUnreadCount);

                }

                if (((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)) != null) {

                    // The personal tab never shows the member-request label.
                    personalTxtMemberRequests.setVisibility(View.GONE);
                    if (((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).hasPersonalUnreadCount ||
                            ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).hasGroupUnreadCount) {
                        personalTxtCount.setVisibility(View.VISIBLE);
                    } else {
                        personalTxtCount.setVisibility(View.INVISIBLE);
                    }

                    Log.d("@IndiDebug", "Called G!!!" + ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).hasPersonalUnreadCount
                            + "##" + ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).hasGroupUnreadCount);

                }

            }

        }catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds notifications from the JSON object stored under "latest_notification_list" in
     * mSession, one per top-level key. An absent entry gives an empty list, and so does a stored
     * string that is not a JSON object.
     */
    private List<Notification> getNotificationList() {

        List<Notification> notifications = new ArrayList<>();

        try {

            final String notification_list_session_key = "latest_notification_list";

            String jsonData = mSession.getString(notification_list_session_key, null);
            if (jsonData != null) {

                JSONObject jObject = new JSONObject(jsonData);
                if (jObject.length() > 0) {

                    for (int i=0; i<jObject.names().length(); i++) {

                        String key = jObject.names().getString(i);
                        JSONObject notificationObj = jObject.getJSONObject(key);

                        String nType = null;
                        // "type" wins over "notification_type". If neither is present the type
                        // stays null.
                        if (notificationObj.has("type")) {
                            nType = notificationObj.getString("type");
                        } else if (notificationObj.has("notification_type")) {
                            nType = notificationObj.getString("notification_type");
                        }

                        // The data is the nested "notification_data" object when present,
                        // otherwise the whole entry including its own type and date.
                        JSONObject dataObject = notificationObj;
                        if (notificationObj.has("notification_data")) {
                            dataObject = notificationObj.getJSONObject("notification_data");
                        }

                        Notification notification = new Notification();
                        // Ids are 1-based positions in names() order, so the third key gets id 3.
                        // They are not stable across reloads if keys are added or removed.
                        notification.setId(i+1);
                        notification.setKey(key);
                        notification.setType(nType);
                        // "cr_date" is required. If it is missing, getLong throws and the catch
                        // below ends the loop, so only the notifications parsed before that key
                        // are returned.
                        notification.setCrDate(notificationObj.getLong("cr_date"));
                        notification.setData(dataObject.toString());

                        notifications.add(notification);

                    }

                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

        return notifications;

    }

    private void updateNotificationData() {

        try {

            List<Notification> notifications = getNotificationList();

            Log.d("@NDebug", "Size:"+notifications.size());

            if (notifications.size() > 0) {
                // show panel and counts //
                panelNotifications.setVisibility(View.VISIBLE);
                // The count is concatenated into a String because setText(int) would treat the
                // number as a resource id.
                labelNotificationCount.setText(""+notifications.size());
            } else {
                // hide panel //
                panelNotifications.setVisibility(View.GONE);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Refreshes the chat and call badges, the call icon and the connected timer from the current
     * queues.
     */
    private void updateCallQueueData() {

        try {

            List chatQueues = getChatQueueList();
            List<RapoCallQueue> callList = getCallQueueList(null);

            // The business fragment receives the call list even when it is empty, so it can clear
            // its page call status. This is skipped while fragment 0 is not registered.
            if (((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)) != null) {
                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).updatePageCallStatus(callList);
            }

            if (chatQueues.size() > 0) {
                // New User Chat Count Block //
                labelChatNewCount.setText(""+chatQueues.size());
                panelChannelPageChatCounts.setVisibility(View.VISIBLE);
            } else {
                panelChannelPageChatCounts.setVisibility(View.GONE);
            }

            Log.d("@QueuesDebug", "Call Queue size:"+callList.size());
            if (callList.size() > 0) {

                // Only a lone entry with call type 1 hides the count badge. Two or more entries,
                // or a single entry of another type, show the count.
                if (callList.size() == 1 && (callList.get(0).getCallType() == 1)) {
                    // single on direct call receiver //
                    labelCallNewCount.setVisibility(View.GONE);

                    // Only the first entry's status drives the icon and timer. "active" or
                    // "connected" starts the timer from that call, and any other status stops it.
                    // A null status throws here and is swallowed by the outer catch.
                    if (callList.get(0).getCallStatus().equals("active") || callList.get(0).getCallStatus().equals("connected")) {
                        imgCallQueue.setImageResource(R.drawable.ic_call_service_green);
                        startCallTimerByConnectedTime(callList.get(0));
                    } else {
                        imgCallQueue.setImageResource(R.drawable.ic_call_service_white);
                        labelCallTimer.setVisibility(View.GONE);
                        // The handle is invalidated and then dropped. This means a later update
                        // never invalidates it twice, and a restart gets a new handle.
                        if (connectedTimer != null) {
                            connectedTimer.invalidate();
                            connectedTimer = null;
                        }
                    }

                } else {

                    labelCallNewCount.setVisibility(View.VISIBLE);
                    labelCallNewCount.setText(""+callList.size());
                    panelChannelPageCallCounts.setVisibility(View.VISIBLE);


                    if (callList.get(0).getCallStatus().equals("active") ||  callList.get(0).getCallStatus().equals("connected")) {
                        imgCallQueue.setImageResource(R.drawable.ic_call_service_green);
                        startCallTimerByConnectedTime(callList.get(0));
                    } else {
                        imgCallQueue.setImageResource(R.drawable.ic_call_service_white);
                        labelCallTimer.setVisibility(View.GONE);
                        if (connectedTimer != null) {
                            connectedTimer.invalidate();
                            connectedTimer = null;
                        }
                    }

                }


            } else {
                // hide panel //
                imgCallQueue.setImageResource(R.drawable.ic_call_service_white);
                // An empty queue also marks the call-queue dialog as closed, so the next non-empty
                // queue treats the dialog as not open.
                isCallQueueDialogOpen = false;
                panelChannelPageCallCounts.setVisibility(View.GONE);
                labelCallTimer.setVisibility(View.GONE);
                if (connectedTimer != null) {
                    connectedTimer.invalidate();
                    connectedTimer = null;
                }
            }


            // amICalled is reset after every update that finishes without an exception. When an
            // exception is thrown it keeps its previous value.
            amICalled = false;

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

}
