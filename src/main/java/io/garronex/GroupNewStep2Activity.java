/*
 * Lets the user pick members for a new group conversation whose title arrives in the "title"
 * intent extra, then creates that group in Firebase and in the local database. Contacts load
 * through GroupNewContactsTask, which runs again on every search edit. Each run builds a fresh
 * sticky-header adapter and carries the previous adapter's selected contacts into it. Its
 * onPostExecute then calls updateSelectionToolbar, which switches between the plain toolbar and
 * the selection toolbar. Either done button runs saveGroupHandler, which works in the background
 * on rapoAdapter's current selection. The shared fields rapoAdapter, rapoList and rapoGroups are
 * reassigned on background threads and read on the UI thread.
 */
package io.garronex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import io.garronex.adapter.GroupStickyListAdapter;
import io.garronex.adapter.SelectContactAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.ConversationDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.model.Conversation;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupNewStep2Activity extends AppCompatActivity {
    private static final String LOG_TAG = "GroupNewStep2";

    private Context mContext;
    private RapoDBHelper dbHelper;
    private ConversationDAO conversationDAO;
    private ContactDAO contactDAO;
    private FirebaseHelper firebaseHelper;

    private StickyListHeadersListView rapoListView;
    private GroupStickyListAdapter rapoAdapter;
    /**
     * Contacts from the most recent search; each GroupNewContactsTask run reassigns this list.
     */
    private List<Contact> rapoList;
    private List<ListGroup> rapoGroups;
    private EditText txtSearchContact;
    private Toolbar groupToolbar, groupSelToolbar;
    private Button btnDone, btnDone2;
    private TextView labelSelMemberCount;
    private LinearLayout panelSelection;
    private SelectContactAdapter selectContactAdapter;
    private RecyclerView selContactListView;
    private ImageView btnClearSearch, btnSelectionClose;
    /**
     * loggedInUser is null if "rapoAccountKey" was never stored in the session. groupTitle is null
     * when the launching intent carries no "title" extra, and saveGroupHandler then refuses to
     * save.
     */
    private String loggedInUser, groupTitle;
    private DatabaseReference rapoFirebaseRef;
    private SharedPreferences mSession;

    /**
     * Local record built from the newly created conversation; only saveGroupHandler's background
     * work sets it.
     */
    private Conversation groupConversation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The slide animation is set before the layout, so it applies to this activity's entry.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.group_new2);

        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
        loggedInUser = mSession.getString("rapoAccountKey", null);

        groupTitle = getIntent().getStringExtra("title");
        Log.d(LOG_TAG, "Title :" + groupTitle);

        groupToolbar = (Toolbar) findViewById(R.id.newGroupToolbar);
        groupSelToolbar = (Toolbar) findViewById(R.id.newGroupToolbar2);

        // The plain toolbar becomes the action bar. The selection toolbar stays a separate view
        // that updateSelectionToolbar shows in its place.
        setSupportActionBar(groupToolbar);
        setTitle("Add members");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        firebaseHelper = new FirebaseHelper(mContext);

        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);

        //Create Contact and Conversation instances
        contactDAO = ContactDAO.getInstance(dbHelper);
        conversationDAO = new ConversationDAO(mContext, dbHelper);

        //Init UI
        initUI();
    }
    private void initUI() {
        // All view binding and listener setup sits in one try, so an exception at any step leaves
        // the later listeners unattached.
        try {
            //Define User Interface
            btnDone = (Button) groupToolbar.findViewById(R.id.btnGroupDone);
            btnDone2 = (Button) groupSelToolbar.findViewById(R.id.btnGroupDone2);
            btnClearSearch = (ImageView)findViewById(R.id.btnClearSearch);
            labelSelMemberCount = (TextView) groupSelToolbar.findViewById(R.id.labelSelectedMemberCount);
            btnSelectionClose = (ImageView) groupSelToolbar.findViewById(R.id.imgCloseSelectionToolbar);

            //Search
            txtSearchContact = (EditText) findViewById(R.id.txtSearchMember);

            //List
            rapoListView = (StickyListHeadersListView) findViewById(R.id.listGroupMembers);
            panelSelection = (LinearLayout) findViewById(R.id.panelSelection);
            //Selection Panel
            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

            // A horizontal layout manager makes the selected-contacts strip scroll sideways.
            selContactListView = (RecyclerView) findViewById(R.id.listSelContacts);
            selContactListView.setLayoutManager(horizontalLayoutManager);

            //Load contacts
            new GroupNewContactsTask().execute("");

            //Search
            txtSearchContact.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        if(editable != null) {
                            if(editable.length() > 0)
                                btnClearSearch.setVisibility(View.VISIBLE);
                            else
                                btnClearSearch.setVisibility(View.GONE);

                            new GroupNewContactsTask().execute(editable.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //Done
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveGroupHandler();
                }
            });
            //Done2
            btnDone2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveGroupHandler();
                }
            });
            //Clear selection toolbar
            btnSelectionClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rapoAdapter.clearSelections();
                    updateSelectionToolbar(new ArrayList<Contact>());
                }
            });
            //Clear search
            btnClearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting empty text fires afterTextChanged, which hides this button and
                    // reloads the unfiltered list. The tapped view is also hidden here directly.
                    txtSearchContact.setText("");
                    view.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void saveGroupHandler(){
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        List<Contact> selContacts = rapoAdapter.getSelContacts();
                        // Saving needs a title and at least one selected contact; otherwise only a
                        // toast is shown.
                        if(groupTitle != null && selContacts != null && selContacts.size() > 0){
                            // Without a network connection, or with airplane mode on, nothing is
                            // written and only a log line records it.
                            if(Helper.isNetworkConnected(mContext) &&
                                    !Helper.isAirplaneModeOn(mContext)) {

                                DatabaseReference conversationRef = rapoFirebaseRef.child("conversations/");

                                Map<String, Object> conversationObj = new HashMap<>();
                                conversationObj.put("title", groupTitle);
                                // Type 1 marks a group. groupConversation.getType() is checked
                                // against the same value below before any members are added.
                                conversationObj.put("type", 1);
                                conversationObj.put("pid", "null");
                                conversationObj.put("crBy", loggedInUser);
                                // ServerValue.TIMESTAMP is a placeholder that Firebase replaces
                                // with the server's time when the write is stored.
                                conversationObj.put("time", ServerValue.TIMESTAMP);
                                conversationObj.put("lastMsgId", "");

                                Log.d(LOG_TAG+"_NEW", "Conversation Obj:" + conversationObj.toString());

                                // addConversation returns the new conversation key, or null. On
                                // null nothing else is written and the screen stays open.
                                String conversationFBID = FirebaseHelper.addConversation(conversationRef, conversationObj);
                                if(conversationFBID != null){
                                    //Add creator to group
                                    Map<String, Object> creatorObj = new HashMap<>();
                                    // The creator's name comes from the session's "rapoEmailId",
                                    // with a single space as the fallback.
                                    creatorObj.put("name", mSession.getString("rapoEmailId", " "));
                                    firebaseHelper.addUserToConversation(conversationFBID, loggedInUser, creatorObj);

                                    //Update Conversation to Local DB
                                    conversationObj.put("crBy", loggedInUser);
                                    // The map now holds the device clock in place of the
                                    // ServerValue placeholder, so onConversationReceive gets a
                                    // concrete number for the local record.
                                    conversationObj.put("time", System.currentTimeMillis());
                                    // Element 0 of the returned array is taken as the
                                    // Conversation. If it is null, no members are added and the
                                    // activity stays open.
                                    Object[] conversationObjects = firebaseHelper.onConversationReceive(conversationObj, conversationFBID, loggedInUser);
                                    groupConversation = (Conversation)conversationObjects[0];

                                    if(groupConversation != null){

                                        Log.d(LOG_TAG+"_NEW", "Conversation added to DB!!!");

                                        if(groupConversation.getType() == 1) {

                                            // Each selected contact is written twice, under their
                                            // rapo user id with their display name: once to the
                                            // local conversation members and once to the Firebase
                                            // conversation.
                                            for (Contact item : selContacts) {
                                                //Add member to local db
                                                conversationDAO.addUserToConversation(conversationFBID, item.getDispName(), item.getRapoUserId());
                                                //Create user object for firebase
                                                Map<String, Object> memberObj = new HashMap<>();
                                                memberObj.put("name", item.getDispName());
                                                //Add member to group conversation in firebase
                                                firebaseHelper.addUserToConversation(conversationFBID, item.getRapoUserId(), memberObj);

                                                Log.d(LOG_TAG+"_NEW", "Member added to firebase and db!!!");
                                            }
                                            //Add conversation to creator
                                            DatabaseReference conversationSenderUserRef = rapoFirebaseRef.child("user_conversations/" + loggedInUser + "/" + conversationFBID);
                                            Map<String, Object> memberObj = new HashMap<>();
                                            memberObj.put("title", groupTitle);
                                            memberObj.put("unread_count", 0);
                                            memberObj.put("isOpen", 0);

                                            FirebaseHelper.addConversationToUser(conversationSenderUserRef, memberObj);
                                            //Add group to receiver's conversations
                                            for (Contact member : selContacts) {
                                                //Add conversation to firebase user conversation
                                                Map<String, Object> conversationReceiverObj = new HashMap<>();
                                                conversationReceiverObj.put("title", groupTitle);
                                                conversationReceiverObj.put("unread_count", 0);
                                                conversationReceiverObj.put("isOpen", 0);
                                                //Receiver's conversation
                                                DatabaseReference conversationReceiverRef = rapoFirebaseRef.child("user_conversations/" + member.getRapoUserId() + "/" + conversationFBID);
                                                FirebaseHelper.addConversationToUser(conversationReceiverRef, conversationReceiverObj);
                                                Log.d(LOG_TAG+"_NEW", "Convesation added to Receiver!!!");
                                            }

                                            //Finish Activity after adding to Local DB, Firebase
                                            Log.d(LOG_TAG+"_NEW", "Group creation completed!!!");
                                            // finish is reached only after a conversation key and
                                            // a type 1 local record were obtained and all member
                                            // writes were issued. Any earlier exit leaves the
                                            // screen open with the selection intact.
                                            finish();
                                        }
                                    }
                                }
                            } else {
                                Log.d(LOG_TAG+"_NEW","No internet!!!!!");
                            }
                        }
                        else{
                            //Toasts must be shown from the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "Please select contacts!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after each load and when the selection is cleared. The list is first stored on the
     * adapter, and then the UI follows its size. With 3 contacts, the plain toolbar hides, the
     * label reads "3 Selected" and the horizontal strip gets a new SelectContactAdapter over those
     * 3.
     */
    public void updateSelectionToolbar(List<Contact> selContacts){
        rapoAdapter.updateSelectionContacts(selContacts);
        Log.d(LOG_TAG,"Count :" + String.valueOf(selContacts.size()));
        if(selContacts.size() > 0){
            rapoAdapter.notifyDataSetChanged();

            groupToolbar.setVisibility(View.GONE);
            groupSelToolbar.setVisibility(View.VISIBLE);

            labelSelMemberCount.setText(String.valueOf(selContacts.size())
                    +" Selected");
            panelSelection.setVisibility(View.VISIBLE);
            selectContactAdapter = new SelectContactAdapter(mContext, selContacts);
            selContactListView.setAdapter(selectContactAdapter);
        }
        else{
            groupSelToolbar.setVisibility(View.GONE);
            groupToolbar.setVisibility(View.VISIBLE);
            panelSelection.setVisibility(View.GONE);

            // Restores the up arrow on groupToolbar, which is the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }
    /**
     * Builds one header for each section index from 0 to 4, using the index as both id and type.
     * Given a list, the counts come from that list; given null, they come from contactDAO. For
     * example, 4 contacts of type 1 and 2 of type 2 give the counts 0, 4, 2, 0, 0.
     */
    private ArrayList<ListGroup> getContactGroupList(List<Contact> rapoMembers){
        ArrayList<ListGroup> groups = new ArrayList<ListGroup>();
        String[] sectionTitles = {"", "MY RAPOS", "PEOPLE ON RAPO", "PEOPLE YOU MAY KNOW", "PEOPLE ON RAPO GROUPS"};
        for (int i = 0; i < sectionTitles.length; i++){
            int groupCount = 0;
            if(rapoMembers == null){
                groupCount = contactDAO.getContactsTypeCount(String.valueOf(i));
            }
            else{
                groupCount = getContactsTypeCount(i, rapoMembers);
            }

            groups.add(new ListGroup(i, i, sectionTitles[i], groupCount));
        }
        if(rapoMembers != null)
            Log.d("@ContactGroups", rapoMembers.size() + ":: MyRapo's Count:" + getContactsTypeCount(1, rapoMembers));
        return groups;
    }
    /**
     * Linear count of the contacts whose type equals the given section index; an empty list gives
     * 0.
     */
    private int getContactsTypeCount(int type, List<Contact> contacts){
        int i = 0;
        for(int k = 0; k < contacts.size(); k++){
            if(contacts.get(k).getType() == type)
                i++;
        }
        return i;
    }
    /**
     * Loads contacts for one search string in params[0] and builds a new adapter; the empty string
     * loads the full list.
     */
    private class GroupNewContactsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                //Get Contacts
                rapoList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1", "2"}, params[0]);

                Log.d(LOG_TAG, "Group Contacts size:" + String.valueOf(rapoList.size()));
                //Create Groups
                rapoGroups = getContactGroupList(rapoList);
                // Selections survive a new search because the previous adapter's selected contacts
                // are handed to the new adapter. On the first run no adapter exists yet, so an
                // empty list is used.
                List<Contact> selRapoList = null;
                if(rapoAdapter != null)
                    selRapoList = rapoAdapter.getSelContacts();
                else
                    selRapoList = new ArrayList<>();
                //Create Adapter
                rapoAdapter = new GroupStickyListAdapter(mContext, rapoList, rapoGroups, params[0], selRapoList);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //Set Adapter
            rapoListView.setAdapter(rapoAdapter);

            // Re-syncing the toolbar with the carried-over selection keeps the count label and the
            // strip in step after each reload.
            updateSelectionToolbar(rapoAdapter.getSelContacts());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The session status is 1 on pause and 2 on resume. It is written with commit, which
        // stores it synchronously before mSession is passed to updateUserStatus.
        mSession.edit().putInt("user_online_status", 1).commit();
        firebaseHelper.updateUserStatus(mSession, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mSession.edit().putInt("user_online_status", 2).commit();
        firebaseHelper.updateUserStatus(mSession, 2000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the back key, and the call still falls through to the
        // superclass.
        if(id == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
