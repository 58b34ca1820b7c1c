/*
 * Shows and edits the member list of one page conversation, found through the "conv_id" intent
 * extra. The conversation, its channel and its page are read from local DAOs. A background task
 * builds a searchable contact list and moves the conversation's members and the page's members to
 * the front of it. A Firestore snapshot listener on the conversation document and a broadcast
 * about downloaded page data both save fresh member data and rebuild that list. Adapter callbacks
 * keep the selection toolbar current, and the update button sends one callable-function request
 * per added or removed member. A typed email that matches no contact can be resolved over HTTP and
 * the Realtime Database into a newly selected contact.
 */
package io.garronex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.ClogSelectContactAdapter;
import io.garronex.adapter.ManageCLOGMembersStickyListAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.PageTeam;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.model.TeamMember;
import io.garronex.model.UserAccount;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ManageCLOGMembers extends BaseAppCompatActivity implements ManageCLOGMembersStickyListAdapter.ClogMembersEventHandler{

    /**
     * The activity itself, kept so anonymous listeners and network callbacks can build toasts,
     * dialogs and adapters without qualifying the outer class.
     */
    private Context mContext;
    private static String LOG_TAG ="@ManageCLOGMembers";


    /**
     * Session preferences: read once in onCreate for the user key and personal channel id, and
     * written with "chat_members_updated" true after the last member in an update batch succeeds.
     */
    private SharedPreferences mSession;
    /**
     * Callable-functions client that updateClogMember uses to send "addMember" and
     * "updateMemberService" requests.
     */
    private FirebaseFunctions mFunctions;
    /**
     * Key of the signed-in account. It is compared with conversation user keys and with the key
     * returned by the email lookup, so the current user gets special handling in both places.
     */
    private String loggedInUserId;
    /**
     * Personal channel id of the signed-in user, null when the session has none; it is copied onto
     * the self contact that updateClogSelectedContacts adds to the selection.
     */
    private String personalChannelFBID;

    private FirebaseFirestore firebaseFirestore;
    /**
     * Realtime Database root, used only by the email lookup to read "user_status/<key>" and
     * "rapo_channels/<key>".
     */
    private DatabaseReference rapoFirebaseRef;
    private FirebaseHelper firebaseHelper;

    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private ContactDAO contactDAO;
    private UserAccountDAO userAccountDAO;
    /**
     * Local record of the signed-in user; its name, photo, color and country code plus mobile
     * number fill the self contact when that user is not already in the contact list.
     */
    private UserAccount myAccount;
    /**
     * Conversation being edited. It stays null when the extra is missing or unknown; then no
     * Firestore listener is attached and the update button sends nothing.
     */
    private RapoChat rapoChat;
    private Channel channel;
    /**
     * Page that owns the conversation. Its member list feeds the page-members group and
     * updateClogMember, and the page-data broadcast replaces it with a fresh copy.
     */
    private ChannelPage channelPage;

    /**
     * Snapshot listener registration on the conversation document, removed in onDestroy.
     */
    private ListenerRegistration clogListener;


    private ImageView imgGoBack;
    private TextView labelCardChannelTitle;
    private TextView labelCardPageTitle;
    private ImageView imgChannelOwner;
    private TextView labelChannelOwner;

    private LinearLayout panelCLOGActions;
    private ImageView btnUpdateCLOGMembers;

    private EditText txtSearchForManageMember;
    private ImageView btnClearSearch;
    private StickyListHeadersListView listRapoContacts;

    private LinearLayout panelSelection;
    private RecyclerView listSelContacts;
    private ClogSelectContactAdapter selectContactAdapter;

    private Button btnAddToCLOG;

    /**
     * Rebuilt by every GroupNewContactsTask run. The new instance receives the previous instance's
     * selection list, so selections survive searches and reloads.
     */
    private ManageCLOGMembersStickyListAdapter manageCLOGMembersStickyListAdapter;
    /**
     * Result of the latest contact query. It is replaced on each run and then reordered in place
     * by addClogSelectedContacts, and the type of each contact decides which group header it falls
     * under.
     */
    private List<Contact> rapoList;
    private List<ListGroup> rapoGroups;

    /**
     * Set on the first member click and never cleared here; once true, every toolbar refresh shows
     * the update button.
     */
    private boolean isChanged;

    private UserAccount userAccount;


    /******************************* Service Response Handler **************************************************************/
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Acts only on "ch_page_data_downloaded" broadcasts whose page id matches the page shown
        // here. It waits one second, rereads the page from the local database and reloads the
        // list. It is registered in onResume and unregistered in onPause, so it is only delivered
        // while the screen is in front.
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                Bundle bundle = intent.getExtras();
                Log.d("@RapoChatBR", ("GOT Service response.")+(bundle != null? bundle.getString("receiver"):""));
                if (bundle != null && bundle.containsKey("receiver") ) {
                    String channelfbid = bundle.getString("channel_fbid");
                    String pagefbid = bundle.getString("page_fbid");

                    if (bundle.getString("receiver").equalsIgnoreCase("ch_page_data_downloaded")) {
                        // channelPage is null when the conversation could not be loaded, so in
                        // that case every broadcast is ignored.
                        if(channelPage != null && channelPage.getFbID().equals(pagefbid)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Yes, this is on the main thread
                                    channelPage = channelDAO.getChannelPageByFBID(pagefbid);
                                    // The reload passes an empty filter, so text in the search
                                    // field is not applied to this refresh even though it stays
                                    // visible.
                                    new GroupNewContactsTask().execute("");
                                }
                            }, 1000);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Order matters here: session values and DAOs come first, because the conversation lookup, the
     * initial load and the snapshot listener all depend on loggedInUserId, myAccount and rapoChat
     * being set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Slide-in transition applied as the screen opens.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.manage_clog_members_activity);

        //Get User Session
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        personalChannelFBID = mSession.getString("personal_channel_fbid",null);

        //Initialized Firebase Object
        mFunctions = FirebaseFunctions.getInstance();
        if(firebaseFirestore == null)
            firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseHelper = new FirebaseHelper(mContext);
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();

        //Initialized DAOs
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = ChannelDAO.getInstance(dbHelper);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);

        // Looked up once; the self contact built later reads this object each time the list is
        // rebuilt.
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        imgGoBack = (ImageView)findViewById(R.id.imgGoBack);
        labelCardChannelTitle = (TextView) findViewById(R.id.labelCardChannelTitle);
        labelCardPageTitle = (TextView) findViewById(R.id.labelCardPageTitle);

        imgChannelOwner = (ImageView) findViewById(R.id.imgChannelOwner);
        labelChannelOwner = (TextView)findViewById(R.id.labelChannelOwner);

        panelCLOGActions = (LinearLayout)findViewById(R.id.panelCLOGActions);
        btnUpdateCLOGMembers = (ImageView)findViewById(R.id.btnUpdateCLOGMembers);

        txtSearchForManageMember = (EditText)findViewById(R.id.txtSearchForManageMember);
        btnClearSearch = (ImageView)findViewById(R.id.btnClearSearch);
        listRapoContacts = (StickyListHeadersListView)findViewById(R.id.listRapoContacts);

        panelSelection = (LinearLayout) findViewById(R.id.panelSelection) ;
        listSelContacts = (RecyclerView)findViewById(R.id.listSelContacts);
        // Selected contacts in the toolbar are laid out in one horizontal, non-reversed row.
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        listSelContacts .setLayoutManager(layoutManager);
        btnAddToCLOG = (Button)findViewById(R.id.btnAddToCLOG);

        // The channel and the page are found through keys stored on the conversation. The header
        // is filled only when both are found, and otherwise it keeps its layout defaults.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            String conversationId = extras.getString("conv_id");
            Log.d(LOG_TAG, "CONVERSATION ID:"+conversationId);
            rapoChat = channelDAO.getPageConversationByKey(conversationId);
            if(rapoChat!=null){
                channel = channelDAO.getChannelByFBId(rapoChat.getChKey());
                channelPage = channelDAO.getChannelPageByFBID(rapoChat.getPageKey());

                if(channel!=null && channelPage!=null){
                    labelCardChannelTitle.setText(channel.getDomainUniqueId());
                    labelCardPageTitle.setText(channelPage.getUniqueName());
                    // cType 0 shows "ME : ", while 1, 2 and 3 show the owner's name with "'s : "
                    // and differ only in the icon for 3. Any other value leaves the icon and owner
                    // label unchanged.
                    if(channel.getcType() == 0) {
                        imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
                        labelChannelOwner.setText("ME : ");
                    } else if(channel.getcType() == 1 || channel.getcType() == 2 ) {
                        imgChannelOwner.setImageResource(R.drawable.ic_member_channel_support_on);
                        if(channel.getcType() == 1){
                            labelChannelOwner.setText(channel.getOwnerName()+"'s : ");
                        }else if(channel.getcType() == 2){
                            labelChannelOwner.setText(channel.getOwnerName()+"'s : ");
                        }
                    } else if(channel.getcType() == 3){
                        imgChannelOwner.setImageResource(R.drawable.ic_subscribed_businesses);
                        labelChannelOwner.setText(channel.getOwnerName()+"'s : ");
                    }
                }
            }
        }

        // Each edit, including clearing the field, queues a new load with the current text as the
        // filter. AsyncTask.execute runs tasks one at a time in submission order, so fast typing
        // produces a chain of loads and the last one decides what is shown.
        txtSearchForManageMember.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                try{
                    if(s!=null) {
                        Log.d(LOG_TAG, "Search String:"+s.toString());
                        // The clear icon is visible only while the field holds text.
                        if(s.length()>0){
                            btnClearSearch.setVisibility(View.VISIBLE);
                        } else{
                            btnClearSearch.setVisibility(View.GONE);
                        }
                        new GroupNewContactsTask().execute(s.toString());
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires afterTextChanged, which hides this icon again and
                // reloads the full, unfiltered list.
                txtSearchForManageMember.setText("");
                btnClearSearch.setVisibility(View.GONE);
            }
        });

        btnAddToCLOG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the lookup selects the contact or fails.
                btnAddToCLOG.setClickable(false);
                btnAddToCLOG.setBackgroundResource(R.drawable.bg_btn6);
                // The whole field text is sent as typed. The button is only shown when the task
                // found the text to match emailPattern.
                String emailText = txtSearchForManageMember.getText().toString();
                addNewEmailContact(emailText);
            }
        });

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnUpdateCLOGMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists belong to the current adapter instance; the selection list is the
                // same list object the toolbar sorts and displays.
                List<Contact> selCont = manageCLOGMembersStickyListAdapter.getSelContacts();
                List<Contact> delMembers = manageCLOGMembersStickyListAdapter.getDelContacts();

                // An empty selection stops here with a toast, so removals are only sent together
                // with at least one selected member.
                if(selCont==null || selCont.size()==0){
                    Toast.makeText(mContext, "Please select CARD members!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog can be cancelled by the user; otherwise it is hidden only when the
                // last contact of a batch gets an "ok" response.
                final ProgressDialog updateClogDialog = new ProgressDialog(mContext);
                updateClogDialog.setTitle("CARD Chat");

                if(rapoChat==null){
                    updateClogDialog.setMessage("Adding CARD members...");
                } else {
                    updateClogDialog.setMessage("Updating CARD members...");
                }
                updateClogDialog.setCancelable(true);

                for(Contact con:selCont ){
                    Log.d(LOG_TAG, con.getDispName()+"#"+con.getRole()+"##"+con.getPersonalChannelFBID()+"#"+con.getColorCode());
                }

                /********************** UPDATE IS SELECTED MEMBERS **************************/
                if(rapoChat!=null){
                    Log.d(LOG_TAG, "Need to update clog chat members!!!"+delMembers.size());

                    try{
                        JSONObject addMembersData = new JSONObject();
                        for(Contact con:selCont ){
                            if(con.getHasEmailChat()==1) {
                                addMembersData.put(con.getEmail(), con.getRole());
                            } else {
                                addMembersData.put(con.getRapoUserId(), con.getRole());
                            }
                        }
                        Log.d("@ClogDebug", String.valueOf(selCont));
                        Log.d("@ClogDebug", String.valueOf(delMembers));

                        // Additions are sent first with isAdd true and removals second with isAdd
                        // false, both sharing one dialog. Each call starts its requests without
                        // waiting, so the two batches run at the same time.
                        if(selCont.size()>0){
                            updateClogDialog.show();
                            updateClogMember(selCont, true, updateClogDialog);
                        }
                        if(delMembers.size()>0){
                            updateClogDialog.show();
                            updateClogMember(delMembers, false, updateClogDialog);
                        }
                        Log.d("@ClogDebug", "Done!!");

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        //Load contact list in the background thread
        new GroupNewContactsTask().execute("");


        /**************************UPDATE CLOG DATA **************************************/
        if(rapoChat != null){
            // Firestore calls this once with the current document and again after each change.
            // Each entry of the "users" map becomes a RapoChatUser, is saved locally and is merged
            // into rapoChat's user list before the contact list is rebuilt.
            clogListener
                    = firebaseFirestore
                    .collection("page_conversations")
                    .document(rapoChat.getChatKey())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                            try {
                                if (snapshot.exists()) {
                                    Log.d("@ClogDebug","#####clog changed!!!");
                                    // "users" maps each user key to a map of that user's fields.
                                    Map<String, Object> clogUsers = (HashMap<String, Object>) snapshot.getData().get("users");
                                    if(clogUsers!=null){
                                        for (Map.Entry m : clogUsers.entrySet()) {
                                            String uid = (String) m.getKey();
                                            Map<String, Object> rUserData = (HashMap<String, Object>) m.getValue();

                                            if(rUserData!=null) {
                                                // The stored record is read only to carry over its
                                                // thumbnail, which the document does not hold.
                                                RapoChatUser chatUserExist = channelDAO.getConversationUser(uid);

                                                RapoChatUser rapoChatUserObj = new RapoChatUser();
                                                rapoChatUserObj.setUserKey(uid);
                                                rapoChatUserObj.setChatKey(rapoChat.getChatKey());
                                                rapoChatUserObj.setChatId(rapoChat.getId());
                                                // color_code is read without a presence check. An
                                                // entry that lacks it throws, and the catch below
                                                // then ends the processing of the whole snapshot,
                                                // including the users after it.
                                                rapoChatUserObj.setColorCode(rUserData.get("color_code").toString());
                                                if (rUserData.containsKey("isOpen"))
                                                    rapoChatUserObj.setIsOpen(Integer.parseInt(rUserData.get("isOpen").toString()));
                                                if (rUserData.containsKey("logo") && rUserData.get("logo").toString().length() > 0)
                                                    rapoChatUserObj.setThumbURL(rUserData.get("logo").toString());
                                                if (chatUserExist != null && chatUserExist.getThumbnail() != null) {
                                                    rapoChatUserObj.setThumbnail(chatUserExist.getThumbnail());
                                                }
                                                if (rUserData.containsKey("rt")) {
                                                    Log.d(LOG_TAG, "######HAS RT :" + rUserData.get("rt").toString() + "#" + rapoChatUserObj.getUserKey());
                                                    // rt is read as a Firestore Timestamp through a
                                                    // dotted field path, for example "users.u7.rt", and
                                                    // stored as epoch milliseconds.
                                                    Timestamp ctstamp = snapshot.getTimestamp("users." + uid + ".rt");
                                                    rapoChatUserObj.setRt(ctstamp.toDate().getTime());
                                                }
                                                if (rUserData.containsKey("join_date")) {
                                                    // join_date is expected to be a Timestamp object in
                                                    // the map and is stored as epoch milliseconds.
                                                    Date jDate = ((Timestamp) rUserData.get("join_date")).toDate();
                                                    rapoChatUserObj.setJoiningDate(jDate.getTime());
                                                }
                                                if (rUserData.containsKey("uc")) {
                                                    rapoChatUserObj.setUc(Integer.parseInt(rUserData.get("uc").toString()));
                                                }
                                                // user_cat defaults to an empty string, and
                                                // user_name takes priority over name when both
                                                // exist.
                                                rapoChatUserObj.setUserCategory(rUserData.containsKey("user_cat") ? rUserData.get("user_cat").toString() : "");
                                                if (rUserData.containsKey("user_name"))
                                                    rapoChatUserObj.setUserName(rUserData.get("user_name").toString());
                                                else if (rUserData.containsKey("name"))
                                                    rapoChatUserObj.setUserName(rUserData.get("name").toString());
                                                if (rUserData.containsKey("user_type"))
                                                    rapoChatUserObj.setUserType(Integer.parseInt(rUserData.get("user_type").toString()));
                                                // Outside type 4 conversations the signed-in user's
                                                // row is always stored with status 2 and marked
                                                // open, whatever the document says.
                                                if (rapoChat.getType() != 4) {
                                                    if (rapoChatUserObj.getUserKey().equals(loggedInUserId)) {
                                                        rapoChatUserObj.setStatus(2);
                                                        rapoChatUserObj.setIsOpen(1);
                                                    }
                                                }
                                                // Only type 4 conversations copy "status" into the
                                                // clog status; addClogSelectedContacts treats a
                                                // value of 1 as membership.
                                                if (rapoChat.getType() == 4) {
                                                    if (rUserData.containsKey("status"))
                                                        rapoChatUserObj.setClogStatus(Integer.parseInt(rUserData.get("status").toString()));
                                                }

                                                // A positive return is taken as the stored row id.
                                                // Only then is the user merged, replacing an equal
                                                // entry in the list or appending a new one.
                                                long returnValue = channelDAO.addOrUpdateConversationUser(rapoChatUserObj);
                                                if (returnValue > 0) {
                                                    rapoChatUserObj.setId(returnValue);
                                                    Log.d(LOG_TAG, "Chat user saved!!!" + rapoChatUserObj.getId());
                                                    // Synchronized on the activity, the same lock held
                                                    // by the synchronized list-building methods, so the
                                                    // background task never walks the user list while it
                                                    // is being changed.
                                                    synchronized (ManageCLOGMembers.this) {
                                                        if (!rapoChat.getRapoChatUserList().contains(rapoChatUserObj))
                                                            rapoChat.getRapoChatUserList().add(rapoChatUserObj);
                                                        else
                                                            rapoChat.getRapoChatUserList().set(rapoChat.getRapoChatUserList().indexOf(rapoChatUserObj), rapoChatUserObj);
                                                    }
                                                }
                                            }
                                            // This is inside the per-user loop, so a document with
                                            // three users queues three full reloads with an empty
                                            // filter, run one after another.
                                            new GroupNewContactsTask().execute("");
                                        }
                                    }
                                }
                            }catch (Exception e1){
                                e1.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Returns the first team flagged with isDefault 1, or null when the page has none; channelPage
     * must be loaded first.
     */
    private PageTeam getDefaultPageTeam(){
        PageTeam defTeam = null;
        for(PageTeam team:channelPage.getPageTeamList()){
            if(team.getIsDefault()==1){
                defTeam = team;
                break;
            }
        }
        return defTeam;
    }

    /**
     * Sends one request per contact in memList. Existing page members get "updateMemberService"
     * with their rebuilt services array, and other contacts get "addMember" with full member data.
     * Example: a member with chat status 1, chat role 2, mute 0 and call status 0 yields [{type 1,
     * role 2, mute 0}, {type 3, role r, mute 0}] when added and only the type 1 entry when
     * removed.
     */
    private void updateClogMember(List<Contact> memList, boolean isAdd, ProgressDialog updateClogDialog ){
        try{
            PageTeam defTeam = getDefaultPageTeam();
            for(Contact selCon:memList) {
                TeamMember currTeamMember = null;
                TeamMember checkTeamMember = new TeamMember();
                checkTeamMember.setRapoId(selCon.getRapoUserId());
                // Membership is checked with a probe TeamMember that carries only the rapo id,
                // located through contains and indexOf on the page member list.
                if(channelPage.getPageMemberList().contains(checkTeamMember)){
                    currTeamMember = channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(checkTeamMember));
                }
                Log.d("@ClogDebug", selCon.getRapoUserId() + "######" + currTeamMember);
                JSONObject members = new JSONObject();
                //Service json array
                JSONArray sArray = new JSONArray();
                // The chat (type 1) and call (type 2) services of an existing member are kept with
                // their stored role and mute values; a type 3 entry is added only when adding.
                if(currTeamMember==null) {
                    if(isAdd) {
                        JSONObject sRow0 = new JSONObject();
                        sRow0.put("type", 3);
                        sRow0.put("role", selCon.getRole());
                        sRow0.put("mute", 0);
                        sArray.put(sRow0);
                    }
                } else {
                    if(currTeamMember.getChatStatus() == 1){
                        JSONObject sRow1 = new JSONObject();
                        sRow1.put("type", 1);
                        sRow1.put("role", currTeamMember.getChatRole());
                        sRow1.put("mute", currTeamMember.getChatMuteStatus());
                        sArray.put(sRow1);
                    }
                    if(currTeamMember.getCallStatus() == 1) {
                        JSONObject sRow1 = new JSONObject();
                        sRow1.put("type", 2);
                        sRow1.put("role", currTeamMember.getCallRole());
                        sRow1.put("mute", currTeamMember.getCallMuteStatus());
                        sArray.put(sRow1);
                    }
                    if(isAdd) {
                        JSONObject sRow0 = new JSONObject();
                        sRow0.put("type", 3);
                        sRow0.put("role", selCon.getRole());
                        sRow0.put("mute", 0);
                        sArray.put(sRow0);
                    }
                }
                //New Member JObject
                JSONObject sMem = new JSONObject();
                sMem.put("name", selCon.getDispName());
                sMem.put("logo_url", selCon.getThumbUrl() !=null ? selCon.getThumbUrl():"");
                // New members get page role 1, while existing members keep their current page
                // role.
                sMem.put("role", currTeamMember==null?1:currTeamMember.getRole());
                sMem.put("color_code", selCon.getColorCode());
                sMem.put("mobile_no", selCon.getMobileNo() !=null ? selCon.getMobileNo():"");
                sMem.put("services", sArray);
                // The member data holds a single entry keyed by the contact's rapo user id.
                members.put(selCon.getRapoUserId(), sMem);

                Map<String, Object> dataMap = new HashMap<>();
                String url = "";
                if(currTeamMember ==null){
                    url = "addMember";
                    // The add request takes the channel key from the channel record, while the
                    // update request takes it from the page's stored channel id.
                    dataMap.put("chkey", channel.getFbId());
                    dataMap.put("pagekey", channelPage.getFbID());
                    dataMap.put("def_team", "");
                    dataMap.put("memberdata", members.toString());
                } else {
                    url = "updateMemberService";
                    dataMap.put("chkey", channelPage.getChannelFBID());
                    dataMap.put("pagekey", channelPage.getFbID());
                    dataMap.put("memberkey", selCon.getRapoUserId());
                    dataMap.put("mdata", sArray.toString());
                }
                Log.d("@ClogDebug", url+"##"+dataMap);


                // Requests run in parallel, so responses can arrive in any order. Success is
                // reported when the contact at the last index of memList answers "ok", whether or
                // not the earlier ones have finished.
                mFunctions.getHttpsCallable(url)
                    .call(dataMap)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if(task.isSuccessful()) {
                                    Map<String, Object> response =  (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@ClogDebug",String.valueOf(response));
                                    // A response without "status" throws here and is reported
                                    // through the catch below as a failure for this contact.
                                    if(response!= null && response.get("status").toString().equalsIgnoreCase("ok")) {
                                        if(memList.indexOf(selCon) == (memList.size() - 1)) {
                                            updateClogDialog.hide();
                                            Toast.makeText(mContext, "CARD members updated successfully!!!", Toast.LENGTH_SHORT).show();
                                            mSession.edit().putBoolean("chat_members_updated", true).commit();
                                        }
                                    }
                                } else {
                                    // Failures are reported per contact, and the dialog is left
                                    // open.
                                    Toast.makeText(mContext, selCon.getDispName()+" CARD members update failed!!!"+task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } catch(Exception e){
                                Toast.makeText(mContext, selCon.getDispName()+" CARD members update failed!!!"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resolves a typed email in three async steps: an HTTP POST creates or finds a user and
     * returns its key and type, then user_status supplies name, photo and color, and finally
     * rapo_channels supplies the personal channel id. Each successful path clears the search and
     * selects the contact; each failure calls enableAddToCLOG so the button works again.
     */
    private void addNewEmailContact(String email){
        try{
            JSONArray eArray = new JSONArray();
            JSONObject eUser = new JSONObject();
            eUser.put("email", email);
            eUser.put("thumb","");
            eArray.put(eUser);

            // The form carries one field, "data", holding a JSON array with a single {email,
            // thumb:""} object.
            FormBody reqBody = new FormBody.Builder()
                .add("data", eArray.toString())
                .build();

            Request request = new Request.Builder()
                .url("https://www.chatservice.example/user/createEmailUser")
                .post(reqBody)
                .build();
            // OkHttp calls back on a background thread, so UI changes from these callbacks go
            // through runOnUiThread or enableAddToCLOG.
            OKHttpSingleTon.getInstance(this)
                .getOkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
                 @Override
                 public void onFailure(Call call, IOException e) {
                     Log.d("@EmailChat", "ERROR:"+e.getMessage());
                     e.printStackTrace();
                     enableAddToCLOG();
                 }

                 @Override
                 public void onResponse(Call call, Response response) throws IOException {
                     if(response!=null && response.isSuccessful()){
                         try{
                             String rStr = response.body().string();
                             JSONObject rJson = new JSONObject(rStr);
                             Log.d("@EmailChat","Reponse:"+rJson);
                             // Expected reply: status "ok" and a "data" array whose first element
                             // holds "key" and "type". Any other status simply re-enables the
                             // button.
                             if(rJson.getString("status").equalsIgnoreCase("ok")){
                                 Log.d("@EmailChat","Now you can continue!!!");
                                 JSONArray uarray = rJson.getJSONArray("data");
                                 if(uarray!=null) {
                                     JSONObject userInfo = uarray.getJSONObject(0);
                                     if(userInfo!=null){
                                         final String ruid = userInfo.getString("key");
                                         final String type = userInfo.getString("type");
                                         // The signed-in user's own email is refused with a toast.
                                         if(ruid.equals(loggedInUserId)) {
                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     Toast.makeText(mContext, "You can not add your own email id!!!", Toast.LENGTH_SHORT).show();
                                                 }
                                             });
                                             enableAddToCLOG();
                                         } else {
                                             // An existing local contact with the returned key is
                                             // reused, and its email is filled in only when it has
                                             // none.
                                             Contact existNoChatCon = contactDAO.getContactByRuId(ruid);
                                             if(existNoChatCon!=null){
                                                 Log.d("@EmailChat","Contact already exist locally");
                                                 Log.d("@EmailChat",existNoChatCon.getDispName()+"#"+existNoChatCon.getRapoUserId()+"#"+existNoChatCon.getColorCode()+"#"+existNoChatCon.getEmail()+"#"+existNoChatCon.getHasEmailChat()+"#"+existNoChatCon.getPersonalChannelFBID());
                                                 if(existNoChatCon.getEmail()==null) {
                                                     existNoChatCon.setEmail(email);
                                                 }
                                             }
                                             // Realtime Database delivers its callbacks on the
                                             // main thread, so the view calls in the two listeners
                                             // below run directly.
                                             final Contact finalEmailContact = existNoChatCon !=null ? existNoChatCon:new Contact();

                                             //Load User Status
                                             rapoFirebaseRef.child("user_status/"+ruid)
                                                     .addListenerForSingleValueEvent(new ValueEventListener() {
                                                         @Override
                                                         public void onDataChange(DataSnapshot dataSnapshot) {
                                                             if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                                                                 Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                                                                 if(map!= null){
                                                                     finalEmailContact.setRapoUserId(ruid);
                                                                     finalEmailContact.setDispName( map.containsKey("name") ? map.get("name").toString(): email.split("@")[0]);
                                                                     finalEmailContact.setThumbUrl( map.containsKey("thumbnail") ? map.get("thumbnail").toString():null );
                                                                     finalEmailContact.setColorCode( map.containsKey("color_code") ? map.get("color_code").toString():null);
                                                                     finalEmailContact.setEmail( email);
                                                                     finalEmailContact.setHasEmailChat(type.equals("E")?1:0);
                                                                 }

                                                                 //Load Personal Channel Data
                                                                 rapoFirebaseRef.child("rapo_channels/"+ruid)
                                                                     .orderByChild("type")
                                                                     .equalTo("p")
                                                                     .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                         @Override
                                                                         public void onDataChange(DataSnapshot dataSnapshot) {
                                                                             if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                                                                                 // The query is filtered to type "p"; the selection
                                                                                 // steps run once for each matching child, and each
                                                                                 // one overwrites the personal channel id.
                                                                                 for (DataSnapshot pChannelSnap: dataSnapshot.getChildren()) {
                                                                                     String pChannelFbidKey = pChannelSnap.getKey();
                                                                                     Log.d("@EmailChat","Contact Personal Channel id:"+pChannelFbidKey);
                                                                                     if(pChannelFbidKey!=null) {
                                                                                         finalEmailContact.setPersonalChannelFBID(pChannelFbidKey);
                                                                                         // The clear click empties the search, which also
                                                                                         // queues a full reload. The contact is then added to
                                                                                         // the current adapter's selection and the toolbar is
                                                                                         // refreshed.
                                                                                         btnClearSearch.performClick();
                                                                                         btnAddToCLOG.setBackgroundResource(R.drawable.bg_btn2);
                                                                                         btnAddToCLOG.setClickable(true);
                                                                                         manageCLOGMembersStickyListAdapter.updateSelection(true, finalEmailContact);
                                                                                         updateSelectionToolbar(manageCLOGMembersStickyListAdapter.getSelContacts());
                                                                                     }
                                                                                 }
                                                                             } else {
                                                                                 //Personal Channel id not created.
                                                                                 Log.d("@EmailChat", "No Personal channel id not created for this contact!!!");
                                                                                 btnClearSearch.performClick();
                                                                                 btnAddToCLOG.setBackgroundResource(R.drawable.bg_btn2);
                                                                                 btnAddToCLOG.setClickable(true);
                                                                                 manageCLOGMembersStickyListAdapter.updateSelection(true, finalEmailContact);
                                                                                 updateSelectionToolbar(manageCLOGMembersStickyListAdapter.getSelContacts());
                                                                             }
                                                                         }

                                                                         @Override
                                                                         public void onCancelled(DatabaseError databaseError) {
                                                                             enableAddToCLOG();
                                                                         }
                                                                     });
                                                             } else {
                                                                 // When user_status is missing, the contact is
                                                                 // selected with only its key and email set, so no
                                                                 // name, photo or color is attached.
                                                                 Log.d("@EmailChat", "User data not found!!!");
                                                                 finalEmailContact.setRapoUserId(ruid);
                                                                 finalEmailContact.setEmail(email);
                                                                 btnClearSearch.performClick();
                                                                 btnAddToCLOG.setBackgroundResource(R.drawable.bg_btn2);
                                                                 btnAddToCLOG.setClickable(true);
                                                                 manageCLOGMembersStickyListAdapter.updateSelection(true, finalEmailContact);
                                                                 updateSelectionToolbar(manageCLOGMembersStickyListAdapter.getSelContacts());
                                                             }
                                                         }

                                                         @Override
                                                         public void onCancelled(DatabaseError databaseError) {
                                                             enableAddToCLOG();
                                                         }
                                                     });
                                         }
                                     }
                                 }
                             } else {
                                 enableAddToCLOG();
                             }
                         }catch (Exception e){
                             e.printStackTrace();
                             Log.d("@EmailChat", "ERROR:"+e.getMessage());
                             enableAddToCLOG();
                         }

                     } else {
                         //Error
                         enableAddToCLOG();
                         // On a non-success HTTP code the button is re-enabled first, then an
                         // IOException is raised out of the callback.
                         throw new IOException("Unexpected code " + response);
                     }
                 }
             });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores the clickable state and the bg_btn2 background on the main thread, so it can be
     * called from network threads.
     */
    private void enableAddToCLOG(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnAddToCLOG.setBackgroundResource(R.drawable.bg_btn2);
                btnAddToCLOG.setClickable(true);
            }
        });
    }

    /**
     * Places conversation members (type 0) first in rapoList and page members who are not
     * conversation members (type 1) right after them. position counts the filled front slots: with
     * two conversation members, the first page member goes to index 2.
     */
    private synchronized void addClogSelectedContacts(){

        List<String> ccontacts = new ArrayList<>();
        int position = 0;

        /***************************************Conversation Members*************************************/
        if(rapoChat !=null) {
            Log.d("@CLOG", "Conversation users size:" + rapoChat.getRapoChatUserList().size());
            // The sort runs first and each member is then inserted at index 0, so the final order
            // is the reverse of the sort. For example, a sorted [C, B, A] ends up as [A, B, C].
            Collections.sort(rapoChat.getRapoChatUserList(), RapoChatUser.SORT_BY_TYPE_NAME_DESC);
            for (RapoChatUser clogMember : rapoChat.getRapoChatUserList()) {
                Contact clogMContact = new Contact();
                clogMContact.setRapoUserId(clogMember.getUserKey());

                //For clog member
                if (clogMember.getClogStatus() == 1) {
                    // Only users with clog status 1 count as members; other conversation users
                    // stay where the query put them.
                    ccontacts.add(clogMember.getUserKey());
                    if (rapoList.contains(clogMContact)){
                        // The contact already in the list is reused, so its type, role and status
                        // change on the shared object before it moves to the front.
                        clogMContact = rapoList.get(rapoList.indexOf(clogMContact));
                        if(clogMContact!= null){
                            Log.d("@CLOG","Conv User Role : "+clogMContact.getDispName()+"#"+clogMContact.getRole());
                            clogMContact.setType(0);
                            clogMContact.setRole(clogMember.getUserType());
                            clogMContact.setClogMemberStatus(clogMember.getClogStatus());
                            //Remove from current position and add to the beginning of the list
                            if(clogMContact.getClogMemberStatus()==1) {
                                int currpos = rapoList.indexOf(clogMContact);
                                rapoList.remove(currpos);
                                rapoList.add(0, clogMContact);
                                position++;
                            }
                        }
                    } else {
                        // A signed-in user missing from the contact query is built from myAccount,
                        // and other missing users from their stored conversation data.
                        if(clogMember.getUserKey().equals(loggedInUserId)) {
                            clogMContact = new Contact();
                            clogMContact.setType(0);
                            clogMContact.setRole(clogMember.getUserType());
                            clogMContact.setRapoUserId(loggedInUserId);
                            clogMContact.setClogMemberStatus(clogMember.getClogStatus());
                            Log.d("@CLOG", "Conv My Mobile no:" + myAccount.getCountryCode() + myAccount.getMobileNo());

                            clogMContact.setDispName(myAccount.getUserName());
                            clogMContact.setThumbUrl(myAccount.getPhoto_url() != null ? myAccount.getPhoto_url() : "");
                            clogMContact.setColorCode(myAccount.getColorCode());
                            if (!rapoList.contains(clogMContact)) {
                                rapoList.add(0, clogMContact);
                                position++;
                            }
                        } else {
                            clogMContact = new Contact();
                            clogMContact.setType(0);
                            clogMContact.setRole(clogMember.getUserType());
                            clogMContact.setRapoUserId(clogMember.getUserKey());
                            clogMContact.setClogMemberStatus(clogMember.getClogStatus());
                            clogMContact.setDispName(clogMember.getUserName());
                            clogMContact.setThumbUrl(clogMember.getThumbURL() != null ? clogMember.getThumbURL() : "");
                            clogMContact.setPhotoThumbnail(clogMember.getThumbnail());
                            clogMContact.setColorCode(clogMember.getColorCode());
                            if (!rapoList.contains(clogMContact)) {
                                rapoList.add(0, clogMContact);
                                position++;
                            }
                        }
                    }
                }
            }

        }
        /*********************************Page Members *******************************************/
        if(channelPage != null){
            Log.d("@CLOG","Next pos:"+position);
            for (TeamMember member:channelPage.getPageMemberList()) {
                // Users already placed as conversation members are skipped, so nobody appears in
                // both front groups.
                if(!ccontacts.contains(member.getRapoId())) {
                    Contact clogMContact = new Contact();
                    clogMContact.setRapoUserId(member.getRapoId());
                    // A page member already in the list is moved into the slot after the
                    // conversation members with role 1 and status 0; otherwise one is built from
                    // the TeamMember fields.
                    if (rapoList.contains(clogMContact)) {
                        clogMContact = rapoList.get(rapoList.indexOf(clogMContact));
                        clogMContact.setType(1);
                        clogMContact.setRole(1);
                        clogMContact.setClogMemberStatus(0);
                        int currpos = rapoList.indexOf(clogMContact);
                        rapoList.remove(currpos);
                        rapoList.add(position, clogMContact);
                        position++;
                    } else {
                        //For not clog member
                        clogMContact = new Contact();
                        clogMContact.setType(1);
                        clogMContact.setRole(1);
                        clogMContact.setRapoUserId(member.getRapoId());
                        clogMContact.setClogMemberStatus(0);
                        clogMContact.setDispName(member.getName());
                        clogMContact.setThumbUrl(member.getLogoUrl() !=null ? member.getLogoUrl():"");
                        clogMContact.setPhotoThumbnail(member.getLogo());
                        clogMContact.setColorCode(member.getColorCode());
                        if(!rapoList.contains(clogMContact)) {
                            rapoList.add(position, clogMContact);
                            position++;
                        }
                    }
                }
            }
        }

    }

    /**
     * Adds every contact with clog status 1 that is not yet selected to the adapter's selection
     * list, changing that list directly. Page members are checked before conversation users, so a
     * person in both keeps the page role. It must run after addClogSelectedContacts, which sets
     * those statuses.
     */
    private synchronized void updateClogSelectedContacts(){
        /***************************************Conversation Members*************************************/
        if(rapoChat !=null) {
            //Update Selected Contact List
            if(channelPage!= null) {
                for (TeamMember member:channelPage.getPageMemberList()) {
                    Contact clogMContact = new Contact();
                    clogMContact.setRapoUserId(member.getRapoId());
                    if (rapoList.contains(clogMContact)) {
                        clogMContact = rapoList.get(rapoList.indexOf(clogMContact));
                        //Check if this member is joined in the clog earlier
                        if(clogMContact!= null && clogMContact.getClogMemberStatus()==1 && !manageCLOGMembersStickyListAdapter.getSelContacts().contains(clogMContact)) {
                            // The role is taken from the page member record when the contact is
                            // first selected.
                            clogMContact.setRole(member.getRole());
                            manageCLOGMembersStickyListAdapter.getSelContacts().add(clogMContact);
                        }
                    }
                }
            }

            // The user type becomes the role only for contacts not already selected through the
            // page loop.
            for (RapoChatUser clogMember : rapoChat.getRapoChatUserList()) {
                Contact clogMContact = new Contact();
                clogMContact.setRapoUserId(clogMember.getUserKey());
                if (rapoList.contains(clogMContact)) {
                    clogMContact = rapoList.get(rapoList.indexOf(clogMContact));
                    //Check if this member is joined in the clog earlier
                    if(clogMContact!= null && clogMContact.getClogMemberStatus()==1 && !manageCLOGMembersStickyListAdapter.getSelContacts().contains(clogMContact)) {
                        clogMContact.setRole(clogMember.getUserType());
                        manageCLOGMembersStickyListAdapter.getSelContacts().add(clogMContact);
                    }
                } else {
                    // A signed-in user absent from rapoList is selected with role 0 and the
                    // session's personal channel id.
                    if (clogMember.getUserKey().equals(loggedInUserId)) {
                        clogMContact = new Contact();
                        clogMContact.setRole(0);
                        clogMContact.setRapoUserId(loggedInUserId);
                        Log.d(LOG_TAG, "My Mobile no:" + myAccount.getCountryCode() + myAccount.getMobileNo());
                        // The country code and number are joined with no separator.
                        clogMContact.setMobileNo(myAccount.getCountryCode() + myAccount.getMobileNo());
                        clogMContact.setChannelFBID(personalChannelFBID);
                        clogMContact.setPersonalChannelFBID(personalChannelFBID);
                        clogMContact.setDispName( myAccount.getUserName());
                        clogMContact.setThumbUrl(myAccount.getPhoto_url() != null ? myAccount.getPhoto_url() : "");
                        clogMContact.setColorCode(myAccount.getColorCode());
                        if (!manageCLOGMembersStickyListAdapter.getSelContacts().contains(clogMContact))
                            manageCLOGMembersStickyListAdapter.getSelContacts().add(clogMContact);
                    }
                }
            }
            // The toolbar refresh is posted to the main thread, since this method runs inside the
            // background task.
            updateSelectionToolbar(manageCLOGMembersStickyListAdapter.getSelContacts());
        }
    }

    /**
     * Adapter callback for any selection change; it marks the screen as changed so the update
     * button appears.
     */
    @Override
    public void onMemberClick(List<Contact> selContacts) {
        isChanged = true;
        updateSelectionToolbar(selContacts);
    }

    @Override
    public void onRoleChange(Contact selContact) {

    }

    /**
     * Posts its work to the main thread, so it can be called from any thread. The list is sorted
     * in place, and the adapter's own selection list is usually passed in, so the adapter sees the
     * new order too.
     */
    public void updateSelectionToolbar(final List<Contact> selContacts){
        try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(selContacts, Contact.ContactTypeComparator);
                    manageCLOGMembersStickyListAdapter.updateSelectionContacts(selContacts);
                    Log.d(LOG_TAG,"Count :"+String.valueOf(selContacts.size()));
                    if (selContacts.size() > 0) {
                        manageCLOGMembersStickyListAdapter.notifyDataSetChanged();
                        panelSelection.setVisibility(View.VISIBLE);
                        // A fresh horizontal adapter is created on each refresh instead of
                        // notifying the old one.
                        selectContactAdapter = new ClogSelectContactAdapter(mContext, selContacts);
                        listSelContacts.setAdapter(selectContactAdapter);
                    } else {
                        panelSelection.setVisibility(View.GONE);
                    }
                    // The update button is never hidden again here once shown.
                    if(isChanged){
                        btnUpdateCLOGMembers.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * params[0] is the search text, and an empty string loads the full list. The query, member
     * merge, grouping and new adapter are all prepared off the main thread; the adapter is
     * attached in onPostExecute.
     */
    private class GroupNewContactsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Queries contacts of types "1" and "2" that match the search text. Every result's
                // role is then reset to 1 before membership roles are applied.
                rapoList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1",
                        "2"}, params[0], 1);

                for (Contact con:rapoList) {
                    con.setRole(1);
                }
                Log.d("@CLOG", "Before RAPO LIST:" + String.valueOf(rapoList.size()));
                //Add clog and page members that are missing from the local contacts
                addClogSelectedContacts();
                Log.d("@CLOG", "After RAPO LIST:" + String.valueOf(rapoList.size()));


                Log.d(LOG_TAG, "Group Contacts size : " + String.valueOf(rapoList.size()));
                // The group counts are taken after the member merge, so they include the
                // conversation and page members added by it.
                rapoGroups = getContactGroupList(rapoList);
                List<Contact> selContacts = new ArrayList<Contact>();

                // Reusing the previous adapter's selection list keeps the user's picks across
                // searches and rebuilds; the first run starts empty.
                if(manageCLOGMembersStickyListAdapter!=null){
                    selContacts = manageCLOGMembersStickyListAdapter.getSelContacts();
                }

                /*********************Populate view***************************************/
                manageCLOGMembersStickyListAdapter = new ManageCLOGMembersStickyListAdapter(mContext, rapoList, rapoGroups, params[0], selContacts, ManageCLOGMembers.this);

                //Mark Selected Contacts For CLOG
                updateClogSelectedContacts();

                // Logging the user list under the activity lock keeps it from reading the list
                // while the snapshot listener is changing it.
                if(rapoChat!=null){
                    synchronized (ManageCLOGMembers.this) {
                        for(RapoChatUser chatUser:rapoChat.getRapoChatUserList()){
                            Log.d("@ClogDebug", "User :"+chatUser.getUserName()+" -"+chatUser.getClogStatus());
                        }
                    }
                }

                // rapoList already holds conversation and page members added regardless of the
                // filter, so they count toward these sizes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (params[0]!=null) {
                            if(params[0].matches(emailPattern) &&rapoList.size() == 0 ){
                                btnAddToCLOG.setVisibility(View.VISIBLE);
                            } else {
                                btnAddToCLOG.setVisibility(View.GONE);
                            }
                        } else {
                            btnAddToCLOG.setVisibility(View.GONE);
                        }
                    }
                });

                // Both posted blocks run in order on the main thread, so this later one sets the
                // final visibility: an email-shaped search with zero or one result shows the add
                // button, and two or more hide it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (params[0]!=null) {
                            if(params[0].matches(emailPattern) &&rapoList.size() <= 1 ){
                                btnAddToCLOG.setVisibility(View.VISIBLE);
                            } else {
                                btnAddToCLOG.setVisibility(View.GONE);
                            }
                        } else {
                            btnAddToCLOG.setVisibility(View.GONE);
                        }
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread: it attaches the adapter built in the background and refreshes
         * the toolbar from its selection.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listRapoContacts.setAdapter(manageCLOGMembersStickyListAdapter);
            updateSelectionToolbar(manageCLOGMembersStickyListAdapter.getSelContacts());
        }
    }

    /**
     * Builds the four headers in fixed order with id i+1 and type i; each count is the number of
     * contacts of that type. For example, types [0, 0, 1, 2] give counts 2, 1, 1 and 0.
     */
    private ArrayList<ListGroup> getContactGroupList(List<Contact> contacts) {
        ArrayList<ListGroup> list = new ArrayList<>();
        String[] groupNames  = {"MEMBERS IN CLOG", "PAGE MEMBERS", "MY RAPOS", "PEOPLE ON RAPO"};
        for (int i = 0; i < groupNames.length; i++) {
            int groupCount = getContactsTypeCount(i,contacts);

            Log.d("@CLOG", i+"#"+groupNames[i]+"#"+groupCount);
            list.add(new ListGroup((i+1), i, groupNames[i], groupCount));
        }

        return list;
    }

    /**
     * A linear scan; it returns 0 for an empty list.
     */
    private int getContactsTypeCount(int groupType, List<Contact> contacts){
        int count = 0;
        for(int i=0; i < contacts.size(); i++){
            if(contacts.get(i).getType() == groupType){
                count++;
            }
        }
        return count;
    }


    /**
     * Unregistering a receiver that was never registered throws, and the catch absorbs that.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try{
            unregisterReceiver(broadcastReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Listens for the "io.garronex.channel" action, not exported, so only broadcasts from this app
     * reach the page-data reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The Firestore listener is removed before the activity is torn down, so no further snapshot
     * events reach this instance.
     */
    @Override
    protected void onDestroy() {
        if (clogListener != null) {
            clogListener.remove();
            clogListener = null;
        }
        super.onDestroy();
    }

}
