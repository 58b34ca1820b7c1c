/*
 * Lists the user's conversations of type "0" in a RecyclerView and keeps the rows current from
 * in-app broadcasts. onResume reloads the list from the local database through
 * updateConversations, which sorts it and installs a fresh GroupsAdapter, then registers
 * firebaseReceiver; onPause unregisters it, so updates arrive only while the fragment is resumed.
 * The receiver dispatches on the "type" extra. Typing, online status, unread count and read
 * receipt events change the matching in-memory Conversation and notify the adapter, while message
 * deletes and broadcasts without extras trigger a full reload. conversationList and adapter are
 * shared by all these paths and are replaced on every reload.
 */
package io.garronex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.adapter.GroupsAdapter;
import io.garronex.dao.ConversationDAO;
import io.garronex.dao.MessageDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Conversation;
import io.garronex.model.Message;
import io.garronex.util.SessionManager;

import java.util.Collections;
import java.util.List;

public class RapoListFragment extends Fragment {

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private RecyclerView recyclerView;
    private GroupsAdapter adapter;

    private ConversationDAO conversationDAO;
    private MessageDAO messageDAO;
    private List<Conversation> conversationList;

    private RapoDBHelper dbHelper;

    private SharedPreferences mSession;

    /**
     * Attaches an empty arguments bundle, since the fragment reads no arguments.
     */
    public static RapoListFragment getInstance() {
        Bundle bundle = new Bundle();
        RapoListFragment rapoListFragment = new RapoListFragment();
        rapoListFragment.setArguments(bundle);
        Log.d("@MyRaposList", "Instance created!!!");
        return rapoListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's base context is shared by the session, database helper, DAOs and adapter.
        mContext = getActivity().getBaseContext();
        mSession = new SessionManager(mContext).getSharedPreferences();

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        conversationDAO = new ConversationDAO(mContext, dbHelper);
        messageDAO = new MessageDAO(mContext, dbHelper);

        View rootView = inflater
                .inflate(R.layout.chat_list_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.myRaposListView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        Log.d("@MyRaposList", "MyRapos view called!!!");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading before registering means every broadcast handled afterwards updates the newly
        // built list and adapter.
        updateConversations();
        // NOT_EXPORTED restricts delivery to broadcasts from this app with action "io.garronex".
        ContextCompat.registerReceiver(getActivity(), firebaseReceiver, new IntentFilter("io.garronex"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d("@FirebaseService-2", "Receiver registered!!!");
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged here.
            getActivity().unregisterReceiver(firebaseReceiver);
            Log.d("@RapoListFragment", "FirebaseService Receiver UnRegistered!!!");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.d("@RapoListFragment", "Un register error:" + ex.getMessage());
        }
    }

    private BroadcastReceiver firebaseReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context arg0, Intent data)
        {
            Bundle bundle = data.getExtras();
            Log.d("@RapoListFragment", "GOT Service response."+ ((bundle!=null)?bundle.getString("type"):""));
            if (bundle!=null) {
                // Typing events carry the conversation id and typing text in a nested "data"
                // bundle.
                if (bundle.getString("type").equalsIgnoreCase("typing")) {
                    Bundle b = bundle.getBundle("data");
                    if (b!=null) {
                        String fbId = b.getString("convFBId");
                        String typingStr = b.getString("typingStr");
                        if (fbId!=null) {
                            updateConversationTyping(fbId, typingStr);
                        }
                    }
                }
                else if (bundle.getString("type").equalsIgnoreCase("onlineStatus")) {
                    // Unlike the other event types, online status reads its fields from the
                    // top-level extras rather than from "data".
                    String fbId = bundle.getString("convFBId");
                    String fromKey = bundle.getString("userId");
                    int onlineStatus = bundle.getInt("status");
                    if (fbId!=null) {
                        updateConversationUserStatus(fbId, fromKey, onlineStatus);
                    }
                }
                else if (bundle.getString("type").equalsIgnoreCase("unreadCount")) {
                    Bundle b = bundle.getBundle("data");
                    if (b!=null) {
                        String convFbId = b.getString("convFBId");

                        // The unread count is taken from the database record, not from the
                        // broadcast, and is then copied into the matching list entry.
                        Conversation conversation = conversationDAO.getConversationByFBId(convFbId);
                        if (conversation!=null) {
                            updateConversationUnreadCount(convFbId, conversation.getUnreadMsgCount());
                        }
                    }
                }
                else if (bundle.getString("type").equalsIgnoreCase("rrs")) {
                    Log.d("@AllRapoListFragment", "Read Receipts need to be handled!!!");
                    Bundle b = bundle.getBundle("data");
                    if (b!=null) {
                        String convFbId = b.getString("convFBId");
                        String msgFbId = b.getString("msgFBId");
                        // Bundle.getInt returns 0 when "status" is absent.
                        int status = b.getInt("status");

                        Log.d("@AllRapoListFragment", convFbId + "@" + msgFbId + "@" + String.valueOf(status));

                        if (convFbId!=null && msgFbId!=null) {
                            Log.d("@AllRapoListFragment", "Going to update Last MSG RRS!!!");
                            updateLastMessageReadReceiptStatus(convFbId, msgFbId, status);
                        }
                    }
                    else {
                        Log.d("@AllRapoListFragment", "Bundle is null!!!");
                    }
                }
                else if (bundle.getString("type").equalsIgnoreCase("msg_delete")) {
                    Log.d("@AllRapoListFragment", "Msg deleted!!!");
                    Bundle b = bundle.getBundle("data");
                    if (b!=null) {
                        updateConversations();
                    }
                }
            }
            else {
                // A broadcast without extras causes a full reload from the database.
                updateConversations();
            }

        }
    };

    /**
     * Changes the status only when the conversation's last message has the given id, and stops at
     * the first conversation whose id matches, ignoring case. Earlier messages in that
     * conversation keep their status.
     */
    private void updateLastMessageReadReceiptStatus(String convFbId, String msgFbId, int status) {
        try {
            for (Conversation c :conversationList) {
                if (c.getFbId().equalsIgnoreCase(convFbId)) {
                    Log.d("@AllRapoListFragment", "RRS Conversation Found!!!");
                    Message m = c.getMessageList().get(c.getMessageList().size() -1);
                    if (m!=null && m.getFbId().equalsIgnoreCase(msgFbId)) {
                        m.setReadReceiptsStatus(status);
                    }
                    break;
                }
            }
            // The whole list is refreshed even when no message matched.
            adapter.notifyDataSetChanged();
            Log.d("@AllRapoListFragment", "Message Read Receipt Status notified!!!");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateConversationUnreadCount(String convFbId, int unreadCount) {
        try {
            for (Conversation c : conversationList) {
                if (c.getFbId().equalsIgnoreCase(convFbId)) {
                    c.setUnreadMsgCount(unreadCount);
                    break;
                }
            }
            // Re-sorts with the same comparator used on load, so the row order follows the updated
            // counts.
            Collections.sort(conversationList, Conversation.LastMessageComparator);
            adapter.notifyDataSetChanged();
            Log.d("@RapoListFragment", "Unread count notified!!!");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateConversationTyping(String fbId, String typingStr) {
        try {
            for (Conversation c : conversationList) {
                if (c.getFbId().equalsIgnoreCase(fbId)) {
                    c.setTypingStatus(typingStr);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
            Log.d("@RapoListFragment", "Typing status notified!!!");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the status only when fromKey is found among the conversation's users. The loop does
     * not stop at the first match and notifies the adapter once for each matching conversation.
     */
    private void updateConversationUserStatus(String convFbId, String fromKey, int onlineStatus) {
        try {
            for (Conversation c : conversationList) {
                if (c.getFbId().equalsIgnoreCase(convFbId)) {
                    if (c.getConvUsers().indexOf(fromKey)!=-1) {
                        c.setUserOnlineStatus(onlineStatus);
                        adapter.notifyDataSetChanged();
                        Log.d("@RapoListFragment", "User Online status updated!!!");
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public, so other code can force a reload; it rebuilds the list and the adapter from the
     * database.
     */
    public void updateConversations() {
        Log.d("@RapoListFragment", "Updating my rapos!!!");
        try {
            conversationList = conversationDAO.getUserConversationsByType("0");
            Collections.sort(conversationList, Conversation.LastMessageComparator);
            // The new adapter replaces the one that the update methods notify, which keeps those
            // methods tied to the current list.
            adapter = new GroupsAdapter(mContext, conversationList);
            recyclerView.setAdapter(adapter);
        }
        catch (Exception ex) {
            // If loading fails, the previous list and adapter, if any, remain in place.
            ex.printStackTrace();
            Log.d("@RapoListFragment", "Myrapos update error:" + ex.getMessage());
        }
    }
}
