/*
 * Shows the conversations of the user's personal channel in a RecyclerView, under three sub-tabs:
 * all, individual (conversation type 1) and group (type 2). A tab click highlights the tab through
 * selectTab and calls updateContacts. updateContacts reloads the list from the local DAO on a
 * background task, builds a fresh adapter, and may query Firebase for the first page. Each
 * Firebase key leads to getChannelConversationData, which saves the conversation and its users
 * locally and appends them to the shared list. getChannelConversationLastMessage then adds the
 * latest message. Two receivers, registered in onResume and removed in onPause, patch that same
 * list in place and redraw it, so init must have run first.
 */
package io.garronex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import io.garronex.adapter.PersonalChatListAdapter;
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
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment holding one mutable list, channelConversationList, that the tab loads, the Firebase
 * callbacks and the broadcast receivers all read and change. The adapter draws from that list, so
 * every change is followed by notifyDataSetChanged.
 */
public class PersonalChatListFragment extends Fragment {

    private final static String LOG_TAG = "@PersonalChats";
    /**
     * Set by every getInstance call. updateContacts hands this static reference, not this, to each
     * new PersonalChatListAdapter, so the adapter talks to the fragment that getInstance built
     * most recently.
     */
    private static PersonalChatListFragment personalChatListFragment;

    private SharedPreferences mSession;

    private Context mContext;

    private ProgressDialog mProgressDialog;

    private RapoDBHelper dbHelper;

    private ContactDAO contactDAO;
    private ChannelDAO channelDAO;
    private ChannelConversationDAO channelConversationDAO;
    private ChannelConversationMessageDAO channelConversationMessageDAO;

    private RecyclerView listPersonalChat;

    private RelativeLayout btnChatAll;
    private RelativeLayout btnPersonalChat;
    private TextView txtSubTabPersonalCount;
    private RelativeLayout btnGroupChat;
    private TextView txtSubTabGroupCount;
    private RelativeLayout panelNoChats;
    private TextView labelNoChannel;
    private TextView labelNoChannelDesc;
    private LinearLayout panelChatListMain;
    private LinearLayout panelChatButtons;
    private RelativeLayout panelChatsLoading;

    private PersonalChatListAdapter adapter;

    /**
     * Read from the session key "personal_channel_fbid", so it is null until that key exists;
     * onResume reads it again while it is still null. It is the last segment of the Firebase
     * conversation paths, and the receivers compare it with each broadcast's channel_fbid to
     * ignore other channels.
     */
    private String personalChannelFBID;
    /**
     * Session value under "rapoAccountKey", "" when absent. It is compared with each conversation
     * user's id to tell the signed-in user apart, for member strings, titles, colours and contact
     * lookups.
     */
    private String loggedInUserId;

    /**
     * Local row for the personal channel. Its unread thread counts feed the two sub-tab badges in
     * updateThreadCount. The "ch_new_msg"-type broadcasts overwrite those counts from a fresh DB
     * read.
     */
    private Channel personalChannel;

    private FloatingActionButton btnAddNewGroup;
    /**
     * Selected sub-tab: 0 all, 1 individual, 2 group. Only selectTab writes it. onResume re-clicks
     * this tab, showHideLoader picks its empty-state text from it, and getChannelConversationData
     * uses it to decide whether a fetched conversation belongs on screen.
     */
    private int selBtnPos;

    /**
     * Each flag is true while the first Firebase page of its kind is outstanding (status 0 for
     * one-to-one, status 1 for group). showHideLoader shows the empty panel for a tab only when
     * its flags are false, so a slow fetch is not mistaken for "no chats".
     */
    private boolean isOneToOneLoading = false;
    private boolean isGroupLoading = false;

    private FirebaseHelper firebaseHelper;

    private DatabaseReference rapoFirebaseRef;

    /**
     * Replaced with a new list on every updateContacts run, on the background thread. The
     * receivers and the Firebase callbacks change it in place. The adapter built in that same run
     * wraps this object, which is why in-place edits show after notifyDataSetChanged.
     */
    private List<ChannelConversation> channelConversationList;

    /**
     * Keeps onResume from registering the two receivers twice. onPause clears it before
     * unregistering, so the next resume registers them again even if unregistering threw.
     */
    private boolean isRegistered = false;

    /**
     * Creates a fragment with an empty argument bundle and also stores it in the static field that
     * later adapters receive.
     */
    public static PersonalChatListFragment getInstance() {

        Bundle bundle = new Bundle();

        personalChatListFragment = new PersonalChatListFragment();

        personalChatListFragment.setArguments(bundle);

        Log.d(LOG_TAG,"Instance created!!!");

        return personalChatListFragment;
    }

    /**
     * Resolves the context, the session preferences, the Firebase helpers, the DB helper and the
     * DAO singletons that every other method reads. It must run before any tab click or broadcast.
     * onCreateView calls it first, so it runs again each time the view is rebuilt.
     */
    public void init() {

        Log.d(LOG_TAG, "IT IS INIT");

        // The activity's base context is kept for intents, inflaters, toasts, the network check
        // and the adapter. getActivity() must be non-null here, which holds while the fragment is
        // creating its view.
        mContext = getActivity().getBaseContext();

        mSession = new SessionManager(mContext).getSharedPreferences();

        firebaseHelper = new FirebaseHelper(mContext);

        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();

        personalChannelFBID = mSession.getString("personal_channel_fbid", null);
        loggedInUserId = mSession.getString("rapoAccountKey", "");

        Log.d(LOG_TAG,"@@@@@Personal channel FBID : -"+personalChannelFBID);

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);

        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = ChannelDAO.getInstance(dbHelper);
        channelConversationDAO = ChannelConversationDAO.getInstance(dbHelper);
        channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(dbHelper);

        // Without a stored channel id there is nothing to look up. personalChannel then stays
        // null, and updateThreadCount does nothing until onResume finds the id.
        if (personalChannelFBID != null) {
            personalChannel = channelDAO.getChannelByFBId(personalChannelFBID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        init();

        Log.d(LOG_TAG, "IT IS VIEW");

        // inflate the layout for this fragment

        View view = inflater.inflate(R.layout.chat_list_fragment, container, false);

        // The layout manager below and the adapter set later by updateContacts are both attached
        // to this list.
        listPersonalChat = (RecyclerView) view.findViewById(R.id.myRaposListView);

        panelChatsLoading = (RelativeLayout) view.findViewById(R.id.panelChatsLoading);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());

        listPersonalChat.setLayoutManager(layoutManager);

        // Lets RecyclerView skip re-measuring itself when items change. The adapter is swapped and
        // notified often through notifyDataSetChanged.
        listPersonalChat.setHasFixedSize(true);

        Log.d(LOG_TAG, "Personal chat view called!!!");

        panelChatButtons = (LinearLayout) view.findViewById(R.id.panelChatButtons);
        btnChatAll = (RelativeLayout) view.findViewById(R.id.btnChatAll);
        btnPersonalChat = (RelativeLayout) view.findViewById(R.id.btnPersonalChat);
        txtSubTabPersonalCount = (TextView) view.findViewById(R.id.txtSubTabPersonalCount);
        btnGroupChat = (RelativeLayout) view.findViewById(R.id.btnGroupChat);
        txtSubTabGroupCount = (TextView) view.findViewById(R.id.txtSubTabGroupCount);

        panelNoChats = (RelativeLayout) view.findViewById(R.id.panelNoChats);
        labelNoChannel = (TextView) view.findViewById(R.id.labelNoChannel);
        labelNoChannelDesc = (TextView) view.findViewById(R.id.labelNoChannelDesc);
        panelChatListMain = (LinearLayout) view.findViewById(R.id.panelChatListMain);
        btnAddNewGroup = (FloatingActionButton) view.findViewById(R.id.btnAddNewGroup);

        // Each tab handler first highlights the tab and stores selBtnPos, then reloads with a type
        // filter: null for all, "1" for individual, "2" for group. updateContacts passes that
        // value to the DAO as a one-element array and compares it by reference.
        btnChatAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);

                updateContacts(null);
            }
        });

        btnPersonalChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);

                updateContacts("1");
            }
        });

        btnGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);

                updateContacts("2");
            }
        });

        // Opens NewChatActivity without keeping it in the back stack, because of
        // FLAG_ACTIVITY_NO_HISTORY.
        btnAddNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, NewChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        // Hides the add button while the list is dragged or settling and shows it again when
        // scrolling stops, so the button does not cover rows in motion.
        listPersonalChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        btnAddNewGroup.setVisibility(View.GONE);
                    }
                    break;
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        btnAddNewGroup.setVisibility(View.GONE);
                    }
                    break;
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        btnAddNewGroup.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Clicking the All tab runs the first load for a new view. onResume later clicks the tab
        // stored in selBtnPos again.
        btnChatAll.performClick();

        // When the session records the user's conversations as loaded (value 1), the loading panel
        // is hidden at once. Any other value, including the default 0 when the key is missing,
        // leaves the panel as the layout sets it.
        if(mSession.getInt("is_user_conversations_loaded",0) == 1)
            panelChatsLoading.setVisibility(View.GONE);

        return view;
    }

    /**
     * Shows the active unread thread count on the individual badge and the pending unread thread
     * count on the group badge, hiding a badge whose count is zero or less. With active 3 and
     * pending 0, the individual badge reads "3" and the group badge is gone. It does nothing while
     * personalChannel is null.
     */
    private void updateThreadCount() {

        if (personalChannel != null) {
            Log.d(LOG_TAG, "PERSONAL UNREAD THREAD COUNT:" + personalChannel.getUnreadActiveConvMsgThreadCount() + "##" + personalChannel.getUnreadPendingConvMsgThreadCount());

            if (personalChannel.getUnreadActiveConvMsgThreadCount() > 0) {

                // The empty-string concatenation turns the count into text. TextView.setText(int)
                // would treat the number as a string resource id.
                txtSubTabPersonalCount.setText("" + personalChannel.getUnreadActiveConvMsgThreadCount());
                txtSubTabPersonalCount.setVisibility(View.VISIBLE);
            } else {
                txtSubTabPersonalCount.setVisibility(View.GONE);
            }

            if (personalChannel.getUnreadPendingConvMsgThreadCount() > 0) {
                txtSubTabGroupCount.setText("" + personalChannel.getUnreadPendingConvMsgThreadCount());
                txtSubTabGroupCount.setVisibility(View.VISIBLE);
            } else {
                txtSubTabGroupCount.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(LOG_TAG, "IT IS ATTACHED!!!");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(LOG_TAG, "IT IS READY!!!");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(LOG_TAG, "IT IS VISIBLE!!!");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Brings the screen up to date each time it returns to the foreground. It reloads the channel
     * row, hides the loader if a list is already in memory, re-clicks the saved tab so the list
     * reloads, refreshes the badges and registers the receivers.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "IT IS RESUMED!!!");

        if (personalChannelFBID == null)
            personalChannelFBID = mSession.getString("personal_channel_fbid", null);

        // Runs on every resume, even when the id came from init, so badge counts changed while the
        // fragment was paused are picked up.
        personalChannel = channelDAO.getChannelByFBId(personalChannelFBID);

        Log.d(LOG_TAG, "Chats resumed!!!"+(channelConversationList != null?channelConversationList.size():"null")+"~"+mSession.getInt("is_contacts_rapo_id_updated",0)+"#~#"+mSession.getInt("is_user_conversations_loaded",0));

        if(channelConversationList != null && channelConversationList.size() > 0)
            panelChatsLoading.setVisibility(View.GONE);

        // performClick runs the same handler as a tap, so both selectTab and updateContacts run
        // for the remembered tab.
        if (selBtnPos == 0)
            btnChatAll.performClick();
        else if (selBtnPos == 1)
            btnPersonalChat.performClick();
        else if (selBtnPos == 2)
            btnGroupChat.performClick();

        updateThreadCount();

        if (!isRegistered) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. "io.garronex"
            // carries typing, status, unread, read-receipt and delete events for firebaseReceiver.
            // "io.garronex.channel" carries conversation changes for broadcastReceiver.
            ContextCompat.registerReceiver(getActivity(), firebaseReceiver, new IntentFilter("io.garronex"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);

            isRegistered = true;

            Log.d(LOG_TAG, "IT IS Registered");
        }
    }

    /**
     * Unregisters both receivers so no list updates arrive while the view is hidden. Unregistering
     * a receiver that is not registered throws IllegalArgumentException. The catch logs it and
     * lets the pause finish, and isRegistered is cleared before the calls either way.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(LOG_TAG, "IT IS paused!!!");

        try {

            isRegistered = false;

            getActivity().unregisterReceiver(firebaseReceiver);
            getActivity().unregisterReceiver(broadcastReceiver);

            Log.d(LOG_TAG, "FirebaseService Receiver UnRegistered!!!");


        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Un register error:" + e.getMessage());
        }
    }

    /**
     * Lets callers read the selected sub-tab: 0, 1 or 2.
     */
    public int getTabPosition() {

        return this.selBtnPos;
    }

    /**
     * Handles "io.garronex.channel" broadcasts. Their extras hold a "receiver" event name and a
     * "data" Bundle with channel_fbid and channel_conv_fbid. Events for other channels are
     * dropped. For matching ones the current row is reloaded from the DB and the matching list
     * entry is changed. Any exception is printed, so a malformed broadcast does not escape
     * onReceive.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d("@ChannelConversation", "GOT BROADCAST MESSAGE!!!!@");
                Bundle notifyData = intent.getExtras();
                if (notifyData != null && notifyData.containsKey("receiver")) {
                    Log.d("@ChannelConversation", "RECEIVER :-" + notifyData.getString("receiver"));

                    // Only a Bundle under "data" is handled. A missing or differently typed value
                    // skips every branch, and the null log below is reached only when getBundle
                    // itself returns null.
                    if (notifyData.get("data") instanceof Bundle) {
                        Bundle convBundle = notifyData.getBundle("data");
                        if (convBundle != null) {
                            // The exit flag changed: copy the stored exit type onto the listed
                            // conversation so the adapter can draw it as left or closed.
                            if (notifyData.getString("receiver").equals("ch_conv_exit_flag_updated")) {

                                String channelFBId = convBundle.getString("channel_fbid");
                                String conversationFBId = convBundle.getString("channel_conv_fbid");
                                if (conversationFBId != null && channelFBId != null) {
                                    if (personalChannelFBID.equals(channelFBId)) {
                                        ChannelConversation conversation = channelConversationDAO.getChannelConversationByFBId(conversationFBId);
                                        if (conversation != null) {
                                            Log.d("@ChannelConversation", "#" + conversation.getExitType());
                                            updateConversationExitFlag(conversation);
                                        }
                                    }

                                }
                            } else if (notifyData.getString("receiver").equals("ch_conv_updated")) {

                                // The conversation changed: updateConversation refreshes the
                                // entry's dates and messages, or appends it when the list does not
                                // hold it yet.
                                String channelFBId = convBundle.getString("channel_fbid");
                                String conversationFBId = convBundle.getString("channel_conv_fbid");
                                if (conversationFBId != null && channelFBId != null) {
                                    if (personalChannelFBID.equals(channelFBId)) {
                                        ChannelConversation conversation = channelConversationDAO.getChannelConversationByFBId(conversationFBId);
                                        if (conversation != null) {
                                            Log.d("@ChannelConversation", "#" + conversation.getType());
                                            updateConversation(conversation);
                                        }
                                    }

                                }
                            } else if (notifyData.getString("receiver").equals("ch_conv_users_updated")) {

                                // The member list changed: updateConversationUsers swaps in the
                                // stored users, or appends the conversation when it is not listed.
                                String channelFBId = convBundle.getString("channel_fbid");
                                String conversationFBId = convBundle.getString("channel_conv_fbid");
                                if (conversationFBId != null && channelFBId != null) {
                                    if (personalChannelFBID.equals(channelFBId)) {
                                        ChannelConversation conversation = channelConversationDAO.getChannelConversationByFBId(conversationFBId);
                                        if (conversation != null) {
                                            updateConversationUsers(conversation);
                                        }
                                    }

                                }
                            } else if (notifyData.getString("receiver").equals("ch_new_msg") || notifyData.getString("receiver").equals("ch_count_upd") || notifyData.getString("receiver").equals("ch_conv_count_upd")) {

                                // A new message or a count change: copy the channel's active
                                // thread count and pending message count into personalChannel,
                                // then refresh the matching list entry's last-message fields,
                                // unread count and messages from the DB row, re-sort and redraw.
                                String channelFBID = convBundle.getString("channel_fbid");
                                String convFBID = convBundle.getString("channel_conv_fbid");

                                Log.d("@ChannelConversation", channelFBID + "##" + convFBID);

                                if (channelFBID != null && convFBID != null && channelFBID.equals(personalChannelFBID)) {

                                    Channel channel = channelDAO.getChannelByFBId(channelFBID);

                                    ChannelConversation conversation = channelConversationDAO.getChannelConversationByFBId(convFBID);

                                    personalChannel.setUnreadActiveConvMsgThreadCount(channel.getUnreadActiveConvMsgThreadCount());
                                    personalChannel.setUnreadPendingConvMsgCount(channel.getUnreadPendingConvMsgCount());

                                    if (conversation != null) {
                                        Log.d("@ChannelConversation", "#" + conversation.getType());
                                        // Entries are matched by FBID string here, not through
                                        // equals. A conversation that is not in the list is not
                                        // added by this branch.
                                        for (ChannelConversation conv : channelConversationList) {
                                            if (conv.getFbId().equals(convFBID)) {
                                                Log.d("@ChannelConversation", "#It is found!!!");


                                                conv.setLastMessageTime(conversation.getLastMessageTime());
                                                conv.setLastMessageTimeForOrder(conversation.getLastMessageTimeForOrder());
                                                conv.setUpdatedDate(conversation.getUpdatedDate());
                                                conv.setUnreadMsgCount(conversation.getUnreadMsgCount());
                                                conv.setMessageList(conversation.getMessageList());

                                                // The last-message order time may have changed, so
                                                // the list is sorted again with
                                                // sortByLastMsgDateOrderDesc before redrawing. A
                                                // conversation that just received a message can move
                                                // position.
                                                Collections.sort(channelConversationList, ChannelConversation.sortByLastMsgDateOrderDesc);
                                                adapter.notifyDataSetChanged();

                                                updateThreadCount();

                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else
                            Log.d("@ChannelConversation", "Notification data is null!!!");
                    }

                } else if (notifyData == null) {
                    Log.d(LOG_TAG, "Broadcast coming without any data!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles "io.garronex" broadcasts. The "type" extra picks the event (typing, onlineStatus,
     * unreadCount, rrs or msg_delete), compared without case. Each branch changes list entries in
     * memory and redraws, without touching the DB.
     */
    private BroadcastReceiver firebaseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            Log.d(LOG_TAG, "GOT Service response." + (bundle != null ? bundle.getString("type") : ""));

            if (bundle != null) {

                // Typing events carry convFBId and typingStr in "data". The string is stored as
                // given, null included, so the adapter shows or clears the typing line from it.
                if (bundle.getString("type").equalsIgnoreCase("typing")) {

                    Bundle dataObj = bundle.getBundle("data");

                    if (dataObj != null) {

                        String convFbId = dataObj.getString("convFBId");
                        String typingStr = dataObj.getString("typingStr");

                        if (convFbId != null) {
                            updateConversationTyping(convFbId, typingStr);
                        }
                    }
                } else if (bundle.getString("type").equalsIgnoreCase("onlineStatus")) {

                    // Online-status events carry userId and status at the top level. A missing
                    // status reads as 0 through Bundle.getInt.
                    String userRapoId = bundle.getString("userId");
                    int onlineStatus = bundle.getInt("status");

                    if (userRapoId != null) {
                        updateConversationUserStatus(userRapoId, onlineStatus);
                    }
                } else if (bundle.getString("type").equalsIgnoreCase("unreadCount")) {

                    // Only the conversation id from the broadcast is used. The unread count comes
                    // from the conversation's DB row, so an id with no stored row changes nothing.
                    Bundle dataObj = bundle.getBundle("data");

                    if (dataObj != null) {
                        String convFbId = dataObj.getString("convFBId");

                        ChannelConversation conversation = channelConversationDAO.getChannelConversationByFBId(convFbId);

                        if (conversation != null) {
                            updateConversationUnreadCount(convFbId, conversation.getUnreadMsgCount());
                        }
                    }
                } else if (bundle.getString("type").equalsIgnoreCase("rrs")) {

                    // Read-receipt events carry convFBId, msgFBId and an int status, which reads
                    // as 0 when missing. Both ids are needed, because only the conversation's
                    // latest message can be updated.
                    Log.d(LOG_TAG, "Read Receipts need to be handled!!!");

                    Bundle dataObj = bundle.getBundle("data");

                    if (dataObj != null) {
                        String convFbId = dataObj.getString("convFBId");
                        String msgFbId = dataObj.getString("msgFBId");
                        int readReceiptsStatus = dataObj.getInt("status");

                        Log.d(LOG_TAG, "" + convFbId + "@" + msgFbId + "@" + String.valueOf(readReceiptsStatus));

                        if (convFbId != null && msgFbId != null) {
                            Log.d(LOG_TAG, "Going to update Last MSG RRS!!!");
                            updateLastMessageReadReceiptStatus(convFbId, msgFbId, readReceiptsStatus);
                        }
                    } else {
                        Log.d(LOG_TAG, "Bundle is null!!!");
                    }
                } else if (bundle.getString("type").equalsIgnoreCase("msg_delete")) {
                    Log.d(LOG_TAG,"Msg deleted!!!");
                    Bundle dataObj = bundle.getBundle("data");

                    if (dataObj != null) {
                        updateContacts(null);
                    }
                }
            }
        }
    };

    /**
     * Pager adapter for three fixed tabs. getTabView builds a tab header: the All tab uses its own
     * tab_all layout, and the others use sub_tab_item with an icon.
     */
    private class ChatTabAdapter extends FragmentPagerAdapter {

        private final int TAB_COUNT = 3;

        private String[] chatTabs = {
                "All",
                "Individual",
                "Group"
        };

        /**
         * Index 0 holds 0 because position 0 inflates tab_all and never reads an icon. Positions 1
         * and 2 map to the individual and group drawables.
         */
        private int[] chatTabIcons = {
                0,
                R.drawable.ic_individual_chat,
                R.drawable.ic_group_chat
        };

        private Context context;

        public ChatTabAdapter(FragmentManager fm, Context context) {
            super(fm);

            this.context = context;
        }

        @Override
        public Fragment getItem(int i) {
            return null;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        /**
         * Inflates with no parent, so the caller attaches the returned view. For position 0 the
         * first inflated item is thrown away and replaced by tab_all.
         */
        public View getTabView(int position) {
            View item = LayoutInflater.from(mContext).inflate(R.layout.sub_tab_item, null);
            ImageView imgIcon = (ImageView) item.findViewById(R.id.imgSubTabIcon);
            TextView txtCount = (TextView) item.findViewById(R.id.txtSubTabCount);

            if (position != 0)
                imgIcon.setImageResource(chatTabIcons[position]);
            else {

                item = LayoutInflater.from(mContext).inflate(R.layout.tab_all, null);

            }

            return item;
        }
    }

    /**
     * Finds the entry through List.contains and indexOf, which rely on ChannelConversation.equals,
     * and copies only the exit type onto it. An empty list or a conversation that is not listed
     * changes nothing and draws nothing.
     */
    private void updateConversationExitFlag(ChannelConversation channelConversation) {
        try {
            if (channelConversationList.size() > 0) {
                if ((channelConversationList).contains(channelConversation)) {
                    ChannelConversation conversation = (channelConversationList).get((channelConversationList).indexOf(channelConversation));
                    if (conversation != null) {
                        Log.d(LOG_TAG, "Find in Closed conversations!!!!");
                        conversation.setExitType(channelConversation.getExitType());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes created date, count timestamp and message list on the matching entry (matched
     * through equals). Otherwise it appends the conversation, which also happens when the list is
     * empty. The list is not re-sorted, so an appended conversation sits at the end until the next
     * sort.
     */
    private void updateConversation(ChannelConversation channelConversation) {
        try {

            if (channelConversationList.size() > 0 && channelConversationList.contains(channelConversation)) {

                ChannelConversation dataUserObj = channelConversationList.get(channelConversationList.indexOf(channelConversation));

                if (dataUserObj != null) {
                    dataUserObj.setCreatedDate(channelConversation.getCreatedDate());
                    dataUserObj.setCountTimeStamp(channelConversation.getCountTimeStamp());
                    dataUserObj.setMessageList(channelConversation.getMessageList());
                }
            } else {
                channelConversationList.add(channelConversation);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the matching entry's member list, or appends the conversation when it is not
     * listed, then redraws.
     */
    private void updateConversationUsers(ChannelConversation conv) {
        try {

            if (channelConversationList.contains(conv)) {

                ChannelConversation dataUserObj = channelConversationList.get(channelConversationList.indexOf(conv));

                dataUserObj.setConversationUserList(conv.getConversationUserList());

            } else {
                channelConversationList.add(conv);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread. With an empty list it hides the list and shows the selected tab's
     * empty message only once that tab's loads have finished. On tab 0 with the group load still
     * pending, no text is shown and the loader stays. A non-empty list is shown, and both panels
     * are hidden.
     */
    private void showHideLoader() {
        if (channelConversationList == null || channelConversationList.size() == 0) {

            if (selBtnPos == 0 && (!isOneToOneLoading && !isGroupLoading)) {
                panelNoChats.setVisibility(View.VISIBLE);
                labelNoChannel.setText("You have no personal chats !!!");
                labelNoChannelDesc.setText("You can do personal and group chats with your contacts.");

                panelChatsLoading.setVisibility(View.GONE);
            } else if (selBtnPos == 1 && (!isOneToOneLoading)) {
                panelNoChats.setVisibility(View.VISIBLE);
                labelNoChannel.setText("You have no individual chats !!!");
                labelNoChannelDesc.setText("You can do one to one chats with your contacts.");

                panelChatsLoading.setVisibility(View.GONE);
            } else if (selBtnPos == 2 && (!isGroupLoading)) {
                panelNoChats.setVisibility(View.VISIBLE);
                labelNoChannel.setText("You have no group chats !!!");
                labelNoChannelDesc.setText("You can do Group chat with your contacts.");

                panelChatsLoading.setVisibility(View.GONE);
            }

            // The list view is hidden whenever there are no conversations, even while the loading
            // panel is still on screen.
            listPersonalChat.setVisibility(View.GONE);
        } else {
            listPersonalChat.setVisibility(View.VISIBLE);
            panelNoChats.setVisibility(View.GONE);

            panelChatsLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the conversation by FBID without case and looks only at the last element of its
     * message list. The status is written only when that element's FBID equals msgFBId, so
     * receipts for older messages are ignored. An empty message list makes get(-1) throw; the
     * catch skips the redraw.
     */
    private void updateLastMessageReadReceiptStatus(String convFBId, String msgFBId, int readReceiptsStatus) {

        try {
            for (ChannelConversation conv : channelConversationList) {

                if (conv.getFbId().equalsIgnoreCase(convFBId)) {

                    Log.d(LOG_TAG, "RRS Conversation Found!!!");

                    Message msg = conv.getMessageList().get(conv.getMessageList().size() - 1);

                    if (msg != null) {
                        if (msg.getFbId().equalsIgnoreCase(msgFBId)) {
                            msg.setReadReceiptsStatus(readReceiptsStatus);
                        }
                    }

                    break;
                }
            }

            adapter.notifyDataSetChanged();

            Log.d(LOG_TAG, "Message Read Receipt Status notified!!!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the unread count on the first matching conversation, then re-sorts and redraws even
     * when no entry matched.
     */
    private void updateConversationUnreadCount(String convFBId, int unreadMsgCount) {

        try {
            for (ChannelConversation conv : channelConversationList) {

                if (conv.getFbId().equalsIgnoreCase(convFBId)) {

                    conv.setUnreadMsgCount(unreadMsgCount);

                    break;
                }
            }

            Collections.sort(channelConversationList, ChannelConversation.sortByLastMsgDateOrderDesc);
            adapter.notifyDataSetChanged();

            Log.d(LOG_TAG, "Unread count notified!!!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the typing text on the first matching conversation and redraws the list.
     */
    private void updateConversationTyping(String convFBId, String typingString) {

        try {
            for (ChannelConversation conv : channelConversationList) {
                if (conv.getFbId().equalsIgnoreCase(convFBId)) {

                    conv.setTypingStatus(typingString);

                    break;
                }
            }

            adapter.notifyDataSetChanged();

            Log.d(LOG_TAG, "Typing status notified!!!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 3 is stored as 2 (4 stays 4, 1 stays 1). The break leaves only the inner loop, so a
     * user in several conversations is updated in each. Collections.sort is stable, so sorting by
     * type and name first and then by status leaves users ordered by status, with ties kept in
     * type/name order.
     */
    private void updateConversationUserStatus(String userRapoId, int onlineStatus) {

        try {
            for (ChannelConversation conv : channelConversationList) {

                for (ChannelConversationUser user : conv.getConversationUserList()) {

                    if (user.getUserRapoId().equals(userRapoId)) {
                        user.setStatus((onlineStatus == 3 ? 2 : onlineStatus));

                        Collections.sort(conv.getConversationUserList(), ChannelConversationUser.SORT_BY_TYPE_NAME_DESC);

                        Collections.sort(conv.getConversationUserList(), ChannelConversationUser.ChatUserStatusComparator);

                        adapter.notifyDataSetChanged();

                        Log.d(LOG_TAG, "User Online status updated!!!");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each member's status from the local contacts table, with the same mapping of 3 to 2.
     * Members without a contact row keep their status. The list is not redrawn here, so callers
     * sort or notify afterwards.
     */
    private void updateConversationUsersOnlineStatus() {
        try {
            for (ChannelConversation conv : channelConversationList) {
                for (ChannelConversationUser user : conv.getConversationUserList()) {
                    Contact userContact = contactDAO.getContactByRuId(user.getUserRapoId());
                    if (userContact != null) {
                        user.setStatus((userContact.getStatus() == 3 ? 2 : userContact.getStatus()));
                        Log.d("@UpdateConvUserSTS", user.getName() + " " + user.getStatus());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the conversations for one type filter (null, "1" or "2") on a background AsyncTask.
     * It then attaches a new adapter on the UI thread and decides, per kind, whether to fetch the
     * first Firebase page or just update the empty-state panels.
     */
    public void updateContacts(final String type) {

        Log.d(LOG_TAG, "Updating my rapos!!!"+type);

        try {

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    try {

                        // Swaps in a new list object. Any earlier adapter still holds the old
                        // list, which is why a new adapter is built just below.
                        channelConversationList = channelConversationDAO.getChannelConversationsByType(personalChannelFBID, new String[]{type});

                        updateConversationUsersOnlineStatus();
                        Log.d("@UpdateConvUserSTS", "Done");

                        Collections.sort(channelConversationList, ChannelConversation.sortByLastMsgDateOrderDesc);

                        // Built on the background thread, but attached to the RecyclerView only
                        // from runOnUiThread. Views may only be touched on the UI thread.
                        adapter = new PersonalChatListAdapter(mContext, contactDAO, personalChatListFragment, loggedInUserId,channelConversationList);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listPersonalChat.setAdapter(adapter);
                            }
                        });

                        // Check if the first page was loaded and if any conversation is already available in db
                        if(type == null || type == "1") {


                            // Reached for the All or individual tab. Fetch when the one-to-one
                            // first page was never marked loaded, or when nothing is stored
                            // locally. On a first launch the flag is 0, so the fetch runs even if
                            // the DB already has rows. The spinner is shown only when the list is
                            // empty.
                            if (mSession.getInt("is_personal_conversations_loaded",0) == 0 || channelConversationList.size() == 0) {

                                if (channelConversationList.size() == 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            panelChatsLoading.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                // Set before the query starts, so showHideLoader keeps the "no
                                // individual chats" panel hidden until the answer arrives.
                                isOneToOneLoading = true;

                                // Status 0 holds one-to-one links. "up" with no last key asks for
                                // the newest 20 keys.
                                getChannelConversationList(loggedInUserId, "c_agent_conversations", 0, null, 20, "up");
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showHideLoader();
                                    }
                                });
                            }
                        } else
                        {
                            // Group tab: there is no individual load to run, so the panels are
                            // updated right away for the current list.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideLoader();
                                }
                            });
                        }

                        // The checks use == on strings. They match because the tab handlers pass
                        // the literals "1" and "2", and identical literals are the same interned
                        // object. On the All tab both this block and the one above can start a
                        // query, and both test the size of the combined list.
                        if (type == null || type == "2") {

                            if (mSession.getInt("is_group_conversations_loaded",0) == 0 || channelConversationList.size() == 0)
                            {

                                if (channelConversationList.size() == 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            panelChatsLoading.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                isGroupLoading = true;

                                // Status 1 holds group links. getChannelConversationData later
                                // turns status 1 into conversation type 2.
                                getChannelConversationList(loggedInUserId, "c_agent_conversations", 1, null, 20, "up");
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showHideLoader();
                                    }
                                });
                            }
                        } else
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideLoader();
                                }
                            });
                        }

                    } catch (Exception e) {
                        // Catches anything from the DAO or a later step, including a null
                        // getActivity() once the fragment has detached before the task finishes.
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "All rapos update error:" + e.getMessage());
        }
    }

    /**
     * Queries c_agent_conversations-style links at
     * convPath/userId/status:type/personalChannelFBID, ordered by key. For example, user U1, type
     * 0 and channel C1 give "c_agent_conversations/U1/status:0/C1". Nothing is queried without a
     * network or a channel id, and then the caller's loading flag stays true.
     */
    private void getChannelConversationList(String userId, String convPath, int type, String lastConvFBID, int limit, final String queryType) {
        if (Helper.isNetworkConnected(mContext)) {

            if (personalChannelFBID != null) {

                Log.d("@ChatError", "Getting channel conversations for :" + convPath + "/" + userId + "/status:" + type + "###" + personalChannelFBID + "##" + queryType + "##" + lastConvFBID + "##" + limit);

                Query rapoChannelIdQuery = null;

                // "up" takes the last limit keys, up to and including lastConvFBID when one is
                // given. "down" takes the first limit keys from lastConvFBID onward. Only these
                // two values are handled.
                if (queryType.equals("up")) {
                    if (lastConvFBID == null) {
                        rapoChannelIdQuery = FirebaseDatabase.getInstance().getReference().child(convPath + "/" + userId + "/status:" + type + "/" + personalChannelFBID).orderByKey().limitToLast(limit);
                    } else {
                        rapoChannelIdQuery = FirebaseDatabase.getInstance().getReference().child(convPath + "/" + userId + "/status:" + type + "/" + personalChannelFBID).orderByKey().endAt(lastConvFBID).limitToLast(limit);
                    }

                } else if (queryType.equals("down")) {
                    if (lastConvFBID == null) {
                        rapoChannelIdQuery = FirebaseDatabase.getInstance().getReference().child(convPath + "/" + userId + "/status:" + type + "/" + personalChannelFBID).orderByKey().limitToFirst(limit);
                    } else {
                        rapoChannelIdQuery = FirebaseDatabase.getInstance().getReference().child(convPath + "/" + userId + "/status:" + type + "/" + personalChannelFBID).orderByKey().startAt(lastConvFBID).limitToFirst(limit);
                    }
                }

                final int finalType = type;

                // A one-time read: later server changes reach this screen only through the
                // broadcasts above.
                rapoChannelIdQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Each child key is a conversation FBID. Its value map holds channel_id,
                        // plus unread_count and status_timestamp when present.
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                            try {
                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                    Log.d("@ChatError", "KEY :" + postSnapshot.getKey());

                                    Log.d("@ChatError", "Type:" + finalType);

                                    String channelConvFID = postSnapshot.getKey();

                                    if (postSnapshot.getValue() instanceof HashMap) {

                                        Map<String, Object> map = (HashMap<String, Object>) postSnapshot.getValue();

                                        if (map != null) {

                                            int unreadMsgCount = 0;

                                            // Firebase numbers arrive as objects, so they are
                                            // parsed from their text. A stored 5 becomes "5" and
                                            // then 5.
                                            if (map.containsKey("unread_count"))
                                                unreadMsgCount = Integer.parseInt(map.get("unread_count").toString());

                                            String statusTimestamp = null;

                                            if (map.containsKey("status_timestamp"))
                                                statusTimestamp = String.valueOf(map.get("status_timestamp"));

                                            // String.valueOf turns a missing channel_id into the
                                            // text "null". That text is then used as a path
                                            // segment.
                                            String dataChannelFBID = String.valueOf(map.get("channel_id"));

                                            Log.d("@ChatError", "CHFBID:" + dataChannelFBID + "##" + channelConvFID + "#" + unreadMsgCount+"#"+statusTimestamp);

                                            // Starts one asynchronous detail read per key. The
                                            // loop does not wait for them, so conversations appear
                                            // one by one as each read returns.
                                            getChannelConversationData(dataChannelFBID, channelConvFID, finalType, convPath,unreadMsgCount,statusTimestamp,map);
                                        }
                                    }
                                }
                                // Mark as loaded.
                                if(finalType == 0) {
                                    isOneToOneLoading = false;
                                    mSession.edit().putInt("is_personal_conversations_loaded",1).commit();
                                }

                                if(finalType == 1) {
                                    isGroupLoading = false;
                                    mSession.edit().putInt("is_group_conversations_loaded",1).commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else
                        {
                            // No links stored: clear this kind's loading flag and let
                            // showHideLoader show the empty message if the other kind is also
                            // done.
                            try {
                                if (finalType == 0) {
                                    isOneToOneLoading = false;
                                }

                                if (finalType == 1) {
                                    isGroupLoading = false;
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showHideLoader();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // A cancelled read leaves the loading flag set, so that tab's empty panel
                    // stays hidden.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } else {

                Log.d("@ChannelConversation", "Personal Channel id is null !!!!");
            }
        } else {
            Log.d("@ChannelConversation", "No networkd !!!!");
        }
    }

    /**
     * Reads one conversation node, saves it and its members locally, and adds it to the on-screen
     * list when it fits the current tab. For c_agent_conversations the link status becomes the
     * conversation type by adding one: status 0 gives type 1 (individual), status 1 gives type 2
     * (group).
     */
    public void getChannelConversationData(String dataChannelFBID, String channelConvFID, int finalType, String convPath, int unreadMsgCount, String statusTimestamp, Map<String,Object> userConversationMap) {
        try {
            //Determine the conversation type!!!
            int thisConvType = finalType;
            if (convPath.equals("c_agent_conversations")) {
                thisConvType++;
            }

            //Get conversation
            Log.d("@ChatError", "PATH:c_conversations/" + dataChannelFBID + "/" + channelConvFID);
            final int finalThisConvType = thisConvType;
            // Conversation details live at c_conversations/<channel id from the
            // link>/<conversation FBID>, apart from the per-user link list.
            FirebaseDatabase.getInstance().getReference().child("c_conversations/" + dataChannelFBID + "/" + channelConvFID).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        try {

                            Map<String, Object> convMap = (HashMap<String, Object>) dataSnapshot.getValue();

                            if (convMap != null) {

                                Log.d("@ChatError", "DATA:" + convMap);

                                Log.d("@ChatError", "Last Msg ID:" + convMap.get("last_msg_id"));

                                {
                                    // Fields read through String.valueOf become the text "null"
                                    // when missing. The title set here may be replaced below by
                                    // the other member's name for one-to-one chats.
                                    ChannelConversation conversationObj = new ChannelConversation();

                                    conversationObj.setFbId(channelConvFID);
                                    conversationObj.setDataChannelFBID(dataChannelFBID);
                                    conversationObj.setChannelFBID(personalChannelFBID);
                                    conversationObj.setCustomInputVal(String.valueOf(convMap.get("custom_input_val")));
                                    conversationObj.setCustomerMetadata(String.valueOf(convMap.get("customer_metadata")));
                                    conversationObj.setType(finalThisConvType);

                                    conversationObj.setConvCrBy(String.valueOf(convMap.get("cr_by")));

                                    conversationObj.setConvCrName(String.valueOf(convMap.get("cr_name")));

                                    conversationObj.setTitle(String.valueOf(convMap.get("title")));
                                    Log.d("@ChatError", "CR DATE:" + convMap.get("cr_date"));
                                    // cr_date is required: a missing value makes parseLong("null")
                                    // throw NumberFormatException. The catch below then skips this
                                    // conversation.
                                    conversationObj.setCreatedDate(Long.parseLong(String.valueOf(convMap.get("cr_date"))));

                                    // Without last_update_date, the current time stands in as the
                                    // update date.
                                    if(convMap.containsKey("last_update_date")) {
                                        conversationObj.setUpdatedDate(Long.parseLong(String.valueOf(convMap.get("last_update_date"))));
                                    } else
                                        conversationObj.setUpdatedDate(System.currentTimeMillis());

                                    conversationObj.setPlace(convMap.containsKey("from")?String.valueOf(convMap.get("from")):"");

                                    conversationObj.setStatusTimeStamp(statusTimestamp == null ? 0 : Long.parseLong(statusTimestamp));

                                    conversationObj.setUnreadMsgCount(unreadMsgCount);

                                    // The exit type comes from the per-user link entry's
                                    // del_status, not from the conversation node. It is null when
                                    // the link has no such key.
                                    conversationObj.setExitType(userConversationMap.containsKey("del_status")?String.valueOf(userConversationMap.get("del_status")):null);

                                    conversationObj.setPageFBID(dataChannelFBID);
                                    conversationObj.setPageTitle(conversationObj.getTitle());

                                    // Only a positive row id counts as saved. On failure nothing
                                    // else is stored or shown for this conversation.
                                    long chatConversationId = channelConversationDAO.saveChannelConversation(conversationObj);

                                    if (chatConversationId > 0) {
                                        conversationObj.setId(chatConversationId);

                                        Log.d(LOG_TAG, "Channel Conversation saved in db!!!");

                                        Map<String, Object> convUserMap = null;

                                        // "users" maps each member id to a map holding user_name,
                                        // user_type, color_code, logo, timestamps and user_cat.
                                        if (convMap.containsKey("users")) {

                                            convUserMap = (HashMap<String, Object>) convMap.get("users");

                                            if (convUserMap != null) {

                                                for (Map.Entry<String, Object> entry : convUserMap.entrySet()) {


                                                    String ruid = entry.getKey();
                                                    Map<String, Object> userData = (HashMap<String, Object>) entry.getValue();

                                                    if (userData != null) {

                                                        Contact contact = contactDAO.getContactByRuId(ruid);

                                                        ChannelConversationUser cUser = new ChannelConversationUser();

                                                        cUser.setConvId(chatConversationId);
                                                        cUser.setConvFBId(channelConvFID);

                                                        cUser.setUserRapoId(ruid);

                                                        // The local contact's display name wins over the
                                                        // name stored in Firebase, so members show as the
                                                        // user saved them.
                                                        if(contact!= null && contact.getDispName() != null) {
                                                            cUser.setName(contact.getDispName());
                                                        } else
                                                        {
                                                            cUser.setName(String.valueOf(userData.get("user_name")));
                                                        }

                                                        cUser.setColorCode(userData.containsKey("color_code") ? userData.get("color_code").toString() : null);

                                                        // user_type is required: a missing value throws and
                                                        // drops the rest of this conversation.
                                                        cUser.setType(Integer.parseInt(String.valueOf(userData.get("user_type"))));

                                                        // A contact bitmap with positive width is reused
                                                        // along with its URL. Otherwise a non-empty logo
                                                        // value becomes the thumbnail URL, to be loaded
                                                        // later.
                                                        if(contact != null && contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 0) {
                                                            cUser.setPhotoThumbnail(contact.getPhotoThumbnail());
                                                            cUser.setPhotoThumbnailUrl(contact.getThumbUrl());
                                                        }
                                                        else if(String.valueOf(userData.get("logo")) != null && !String.valueOf(userData.get("logo")).equals("")) {
                                                            cUser.setPhotoThumbnailUrl(String.valueOf(userData.get("logo")));
                                                        }

                                                        // The signed-in member gets this user's own personal
                                                        // channel id. Others get their contact's id when one
                                                        // is known.
                                                        if (ruid.equals(loggedInUserId)) {
                                                            cUser.setPersonalChannelFBID(personalChannelFBID);
                                                        } else {
                                                            if(contact != null && contact.getPersonalChannelFBID() != null && !ruid.equals(loggedInUserId)) {
                                                                cUser.setPersonalChannelFBID(contact.getPersonalChannelFBID());
                                                            }
                                                        }

                                                        // Each missing timestamp is stored as 0.
                                                        cUser.setLoadTime(userData.containsKey("last_load_timestamp") ? Long.parseLong(String.valueOf(userData.get("last_load_timestamp"))) : 0);
                                                        cUser.setReadTime(userData.containsKey("last_read_timestamp") ? Long.parseLong(String.valueOf(userData.get("last_read_timestamp"))) : 0);
                                                        cUser.setLeaveTime(userData.containsKey("leave_timestamp") ? Long.parseLong(String.valueOf(userData.get("leave_timestamp"))) : 0);
                                                        cUser.setEmailTime(userData.containsKey("last_mail_timestamp") ? Long.parseLong(String.valueOf(userData.get("last_mail_timestamp"))) : 0);

                                                        cUser.setCategory(userData.containsKey("user_cat") ? String.valueOf(userData.get("user_cat")) : null);

                                                        // A member joins the in-memory list only after its
                                                        // DB row is created, so the list mirrors saved rows.
                                                        long chatConversationUCreated = channelConversationDAO.addUserToChannelConversation(cUser);
                                                        if (chatConversationUCreated > 0) {

                                                            cUser.setId(chatConversationUCreated);

                                                            conversationObj.getConversationUserList().add(cUser);

                                                            Log.d(LOG_TAG, cUser.getName()+" User added to Channel Conversation saved in db!!!");

                                                            // Without a usable bitmap, a background task fetches
                                                            // the thumbnail and stores it through the DAO.
                                                            if(cUser.getPhotoThumbnail() == null || cUser.getPhotoThumbnail().getWidth() == 0) {
                                                                AsyncTaskManager.updateChannelConversationUserThumbnail(mContext, cUser, channelConversationDAO);
                                                            }

                                                            // An unknown personal channel id is looked up in the
                                                            // background using the contact found above, which
                                                            // may be null.
                                                            if(cUser.getPersonalChannelFBID() == null) {
                                                                AsyncTaskManager.getUserPersonalChannelID(channelConversationDAO,contactDAO,cUser,contact);
                                                            }

                                                            //Update conversation title
                                                            if (conversationObj.getType() == 1) {
                                                                // For a one-to-one chat, the title becomes the other
                                                                // member's name: the contact display name when a
                                                                // contact exists, else the Firebase user name. For
                                                                // members me and U2, the title is U2's name, and it
                                                                // is persisted.
                                                                if (!cUser.getUserRapoId().equals(loggedInUserId)) {
                                                                    if(contact != null) {
                                                                        conversationObj.setTitle(contact.getDispName());
                                                                    } else
                                                                    {
                                                                        conversationObj.setTitle(cUser.getName());
                                                                    }

                                                                    channelConversationDAO.updateChannelConversationTitle(conversationObj);
                                                                }
                                                            }

                                                        }
                                                    }
                                                }

                                                // Member statuses start from the local contacts
                                                // table before the conversation is drawn.
                                                updateConversationUsersOnlineStatus();
                                            }

                                            // Whether a conversation is shown depends on the tab
                                            // at the moment it arrives. Type 1 shows on tabs 0 and
                                            // 1, and type 2 on tabs 0 and 2. An individual chat
                                            // arriving while tab 2 is up is saved but not listed.
                                            int selChannelType = selBtnPos;

                                            if (finalThisConvType == 1 && (selChannelType == 0 || selChannelType == 1)) {

                                                // contains goes through equals, so a conversation
                                                // already loaded from the DB is not added twice. The
                                                // sort then places the new entry by its last-message
                                                // order.
                                                if (channelConversationList.contains(conversationObj) == false) {
                                                    channelConversationList.add(conversationObj);

                                                    Collections.sort(channelConversationList, ChannelConversation.sortByLastMsgDateOrderDesc);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            } else if (finalThisConvType == 2 && (selChannelType == 0 || selChannelType == 2)) {
                                                if (channelConversationList.contains(conversationObj) == false) {

                                                    channelConversationList.add(conversationObj);

                                                    Collections.sort(channelConversationList, ChannelConversation.sortByLastMsgDateOrderDesc);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }

                                            // Runs for every saved conversation, shown or not, so
                                            // the local DB gains its latest message either way.
                                            getChannelConversationLastMessage(dataChannelFBID, conversationObj);
                                        }

                                        // The panels are refreshed after each saved conversation,
                                        // so the loader disappears as soon as the first one is
                                        // listed.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showHideLoader();
                                            }
                                        });
                                    } else {
                                        Log.d(LOG_TAG, "Save conversation in db failed!!!");
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("@ChatError", "PATH:c_conversations/" + dataChannelFBID + "/" + channelConvFID);
                            Log.d("@ChatError", "Error:" + e.getMessage());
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
     * Reads the single newest message under c_messages/<conversation FBID>, by key order. It saves
     * that message locally, updates the conversation's ordering time, and adds the message to the
     * in-memory conversation. It needs personalChannel to be non-null, because the message takes
     * the channel's id and type.
     */
    private void getChannelConversationLastMessage(String channelFBId, ChannelConversation channelConversation) {

        if (channelFBId != null && channelConversation != null) {

            Log.d(LOG_TAG,"PATH:c_messages/" + channelConversation.getFbId());

            rapoFirebaseRef.child("c_messages/" + channelConversation.getFbId()).orderByKey().limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Log.d(LOG_TAG,String.valueOf(dataSnapshot.getValue()));

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        try {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                Map<String, Object> map = (HashMap<String, Object>) postSnapshot.getValue();

                                if (map != null) {

                                    Message message = new Message();
                                    message.setConvId(channelConversation.getId());
                                    message.setConvFBID(channelConversation.getFbId());
                                    message.setChannelId(personalChannel.getId());
                                    message.setChannelType(personalChannel.getcType());

                                    message.setFbId(postSnapshot.getKey().toString());
                                    // tp, time and crBy are required. A missing one throws on
                                    // toString, and the catch drops the message.
                                    message.setType(Integer.parseInt(map.get("tp").toString()));
                                    message.setMsgDate(Long.parseLong(map.get("time").toString()));
                                    message.setCreatedBy(map.get("crBy").toString());

                                    if(map.containsKey("user_meta")) {
                                        Map<String,String> usermeta = (HashMap<String, String>) map.get("user_meta");
                                    }

                                    // The helper returns two values: index 0 is the read-receipt
                                    // status and index 1 the read status, both computed from the
                                    // message time against the channel and conversation.
                                    int[] receiptData = firebaseHelper.getMessageReadReceiptStatus(loggedInUserId, message.getMsgDate(), personalChannel, channelConversation);

                                    message.setReadReceiptsStatus(receiptData[0]);

                                    message.setReadStatus(receiptData[1]);

                                    Log.d("@MessageRRS", map.get("msg").toString() + "@" + receiptData.toString());

                                    // Only the text and the creator id go into the stored metadata
                                    // JSON.
                                    JSONObject msgObj = new JSONObject();
                                    msgObj.put("msg",map.get("msg").toString());
                                    msgObj.put("crBy",map.get("crBy").toString());

                                    message.setMetaData(msgObj.toString());

                                    // fmkey and lmkey, when they are maps, carry "key" and "msg"
                                    // of the first and last replied-to messages. They are copied
                                    // for the reply preview.
                                    if(map.containsKey("fmkey")) {
                                        Object fmkeyObj = map.get("fmkey");

                                        if (fmkeyObj != null && fmkeyObj instanceof HashMap) {

                                            Map<String,String> firstMsgMap = (HashMap<String,String>) fmkeyObj;

                                            if(firstMsgMap != null) {

                                                message.setFirstMessageFBID(firstMsgMap.get("key").toString());
                                                message.setReplyFirstMessage(firstMsgMap.get("msg").toString());
                                            }
                                        }
                                    }

                                    if(map.containsKey("lmkey")) {
                                        Object lmkeyObj = map.get("lmkey");

                                        if (lmkeyObj != null && lmkeyObj instanceof HashMap) {

                                            Map<String,String> lastMsgMap = (HashMap<String,String>) lmkeyObj;

                                            if(lastMsgMap != null) {

                                                message.setLastMessageFBID(lastMsgMap.get("key").toString());
                                                message.setReplyLastMessage(lastMsgMap.get("msg").toString());
                                            }
                                        }
                                    }

                                    Log.d(LOG_TAG,String.valueOf(msgObj));

                                    long chatMessageId = channelConversationMessageDAO.addChannelConversationMessage(message);

                                    if (chatMessageId > 0) {

                                        message.setId(chatMessageId);

                                        Log.d(LOG_TAG, "Message added to channel conversation in db!!!");

                                        // A changed ordering time is written both in memory and to
                                        // the DB. With a stored 100 and a message time of 250, it
                                        // becomes 250, and the sort below can move the
                                        // conversation up.
                                        if (channelConversation.getLastMessageTimeForOrder() != message.getMsgDate()) {

                                            channelConversation.setLastMessageTimeForOrder(message.getMsgDate());

                                            if (channelConversationDAO.updateChannelConversationLastMsgTimeStampForOrder(channelConversation)) {
                                                Log.d(LOG_TAG, "Last message time stamp updated for order!!!");

                                            }
                                        }

                                        // contains relies on Message.equals, so a message that is
                                        // already held is neither added again nor re-sorted.
                                        if (channelConversation.getMessageList().contains(message) == false) {
                                            channelConversation.getMessageList().add(message);
                                            Collections.sort(channelConversationList, ChannelConversation.sortByLastMsgDateOrderDesc);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

    }

    /**
     * Gives the chosen tab the selected background and makes the other two transparent. A position
     * outside 0..2 changes no background but is still stored in selBtnPos.
     */
    public void selectTab(int pos) {
        try {
            if (pos == 0) {
                btnChatAll.setBackgroundResource(R.drawable.bg_tab_select);
                btnPersonalChat.setBackgroundResource(android.R.color.transparent);
                btnGroupChat.setBackgroundResource(android.R.color.transparent);
            } else if (pos == 1) {
                btnChatAll.setBackgroundResource(android.R.color.transparent);
                btnPersonalChat.setBackgroundResource(R.drawable.bg_tab_select);
                btnGroupChat.setBackgroundResource(android.R.color.transparent);
            } else if (pos == 2) {
                btnChatAll.setBackgroundResource(android.R.color.transparent);
                btnPersonalChat.setBackgroundResource(android.R.color.transparent);
                btnGroupChat.setBackgroundResource(R.drawable.bg_tab_select);
            }

            this.selBtnPos = pos;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the names of every member other than the signed-in user with commas. More than two
     * members start the string with "You,". Members me, A and B give "You,A,B"; me and A give "A".
     * The trailing comma is cut off, and a null list gives "".
     */
    public String getConversationMembersStr(List<ChannelConversationUser> conversationUsers) {

        StringBuilder str = null;

        if (conversationUsers != null) {

            try {

                if (conversationUsers.size() > 2)
                    str = new StringBuilder("You,");
                else
                    str = new StringBuilder("");

                Log.d("@ChatList", "Conv User Count:" + String.valueOf(conversationUsers.size()));

                for (ChannelConversationUser conversationUser : conversationUsers) {

                    Log.d("@ChatList", conversationUser.getUserRapoId() + "##" + conversationUser.getName());

                    if (!conversationUser.getUserRapoId().equals(loggedInUserId))
                        str.append(conversationUser.getName() + ",");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return str != null && str.length() > 0 ? str.substring(0, str.length() - 1) : "";
    }

    /**
     * Opens the chat screen for a tapped row. A one-to-one chat needs the other member's contact
     * and passes that contact and its conversation id. A group passes an empty contact and the
     * row's own FBID. Other types do nothing.
     */
    public void onConversationClickHandler(ChannelConversation channelConversation) {
        try {

            if (channelConversation.getType() == 1) {

                Contact conversationContact = getConversationContact(channelConversation);

                if (conversationContact != null) {

                    Intent channelConvIntent = new Intent(mContext, ChannelChatConversation.class);
                    channelConvIntent.putExtra("channel_conv_type", channelConversation.getType());
                    channelConvIntent.putExtra("contactObj", conversationContact);
                    channelConvIntent.putExtra("channel_fbid", mSession.getString("personal_channel_fbid", null));
                    channelConvIntent.putExtra("channel_conv_fbid", conversationContact.getConversationId());
                    channelConvIntent.putExtra("from", "contacts");
                    startActivity(channelConvIntent);
                } else {
                    // No contact could be found for the other member, so the chat is not opened.
                    Toast.makeText(mContext, "Converse leaved this chat!!!",Toast.LENGTH_SHORT).show();
                }

            } else if (channelConversation.getType() == 2) {

                Intent channelConvIntent = new Intent(mContext, ChannelChatConversation.class);
                channelConvIntent.putExtra("channel_conv_type", channelConversation.getType());
                channelConvIntent.putExtra("contactObj", "");
                channelConvIntent.putExtra("channel_fbid", personalChannelFBID);
                channelConvIntent.putExtra("channel_conv_fbid", channelConversation.getFbId());
                channelConvIntent.putExtra("from", "groups");
                startActivity(channelConvIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the contact of the first member who is not the signed-in user, then stops. It
     * returns null when only that user is listed or the member has no contact row.
     */
    private Contact getConversationContact(ChannelConversation channelConv) {

        Contact contact = null;

        for (ChannelConversationUser conversationUser : channelConv.getConversationUserList()) {

            if (!conversationUser.getUserRapoId().equals(loggedInUserId)) {
                contact = contactDAO.getContactByRuId(conversationUser.getUserRapoId());

             break;
            }
        }

        return contact;
    }

    /**
     * Asks for confirmation, then runs three steps in order, each only after the one before
     * succeeded. It removes the link at
     * c_user_conversations/<user>/status:<type>/<channel>/<conversation>, marks del_status "au"
     * under c_agent_conversations/<channel>/<conversation>, and deletes the local row. A failed
     * step stops the chain without a message. The on-screen list is not changed here.
     */
    public void deleteTempConversationHandler(final ChannelConversation channelConversation) {
        try {

            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Delete temporary conversation").setMessage("Are you sure, do you want to delete this conversation?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            rapoFirebaseRef.child("c_user_conversations/"+loggedInUserId+"/status:"+channelConversation.getType()+"/"+personalChannelFBID+"/"+channelConversation.getFbId()).removeValue(new DatabaseReference.CompletionListener() {

                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if(databaseError == null) {
                                        Log.d("@ConversationDelete","User conversation link removed!!!");

                                        Map<String,Object> updateAttributes = new HashMap<>();
                                        updateAttributes.put("del_status","au");

                                        rapoFirebaseRef.child("c_agent_conversations/"+personalChannelFBID+"/"+channelConversation.getFbId()).updateChildren(updateAttributes, new DatabaseReference.CompletionListener() {

                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                if(databaseError == null) {
                                                    Log.d("@ConversationDelete","Conversation System path updated!!!");

                                                    if(channelConversationDAO.deleteChannelConversation(channelConversation.getId())) {
                                                        Log.d(LOG_TAG,"Channel conversation is deleted from DB!!!");
                                                    }

                                                }
                                            }
                                        });

                                    }
                                }
                            });
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // AlertDialog returns its buttons only once it is shown, so the buttons are recoloured
            // in the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnNegative.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));

                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnPositive.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the colour code of the last member, other than the signed-in user, who has a contact
     * row. The loop does not stop early. It returns null when no such member exists.
     */
    public String getConversationColor(List<ChannelConversationUser> conversationUsers) {
        String color = null;

        for (ChannelConversationUser conversationUser : conversationUsers) {

            if (!conversationUser.getUserRapoId().equals(loggedInUserId)) {

                Contact contact = contactDAO.getContactByRuId(conversationUser.getUserRapoId());
                if(contact != null) {
                    color = contact.getColorCode();
                }
            }
        }

        return color;
    }
}
