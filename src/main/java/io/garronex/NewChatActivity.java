/*
 * Lets the user start a chat by searching stored contacts, then open a one-to-one chat, build a
 * new group, or edit the members of an existing group chat loaded from the conv_id extra. Each
 * edit of the search text runs GroupNewContactsTask, which replaces rapoList, the sticky-header
 * adapter and its groups while carrying the current selections over; the selection strip and the
 * create button follow the adapter's selected contacts through updateSelectionToolbar. A typed
 * email or phone number with no local match is resolved on the server, through Firebase callable
 * functions or an HTTP POST, and then opened as a chat or added to the selection. One card shows
 * the user's invite link and its time left, refreshed by a 30-second interval timer and by a
 * broadcast received between onResume and onPause; another card asks for contacts permission and
 * broadcasts a download request once it is granted.
 */
package io.garronex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.GroupStickyListAdapter;
import io.garronex.adapter.SelectContactAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.model.UserAccount;
import io.garronex.util.BasicTimers;
import io.garronex.util.NetworkUtil;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NewChatActivity extends BaseAppCompatActivity {
    private static String LOG_TAG = "@NewChat";
    private Context mContext;
    private SharedPreferences mSession;
    private String loggedInUserId;
    private ImageView imgGoBack;
    private ImageView btnEditGroupTitle;
    private ImageView btnCreateGroupChat;
    private TextView labelGroupChatTitle;
    private TextView txtConversationChannelTitle;
    private StickyListHeadersListView listGroupChatMembers;
    private LinearLayout panelNewGroupTitle, panelEditGroupTitle;
    private LinearLayout panelChatType;
    private EditText txtGroupChatTitle;
    private LinearLayout labelPersonalChat, labelGroupChat;
    private SwitchCompat switchChatType;
    private EditText txtSearchChatMember;
    private ImageView btnClearSearch;
    private List<Contact> rapoList;
    private GroupStickyListAdapter rapoAdapter;
    private SelectContactAdapter selectContactAdapter;
    private RecyclerView listSelContacts;
    private List<ListGroup> rapoGroups;
    private LinearLayout panelSelection;
    private Button btnChatNow, btnPersonalInvite, btnAddToGroup;
    private TextView labelNoRapoContacts;
    private ProgressBar progressbarPersonal;
    private DatabaseReference rapoFirebaseRef;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Needs a plus, one to three digits from 1 to 9, then 10 to 14 more digits, so 11 to 17 digits
     * in all; "+15551234567" matches by taking "1" as the prefix and the remaining ten digits, and
     * a number without the plus never matches.
     */
    private String phonePattern = "^\\+[1-9]{1,3}[0-9]{10,14}$";

    /**
     * Read from the session and may be null; it is only copied onto the self contact that is built
     * when the logged-in user is a member of the group being edited.
     */
    private String personalChannelFBID;
    private FirebaseHelper firebaseHelper;
    private FirebaseFunctions mFunctions;
    /**
     * Non-null only when the conv_id extra names a stored conversation; together with its type it
     * decides whether the create button updates members of an existing chat or starts a new group.
     */
    private RapoChat rapoChat;
    private RapoDBHelper dbHelper;
    private ContactDAO contactDAO;
    private ChannelDAO channelDAO;
    private UserAccountDAO userAccountDAO;
    private UserAccount myAccount;
    private CardView cardConnectMeViaLink;
    private ImageView imgRapoUser;
    private RelativeLayout panelRapoUserDefault;
    private TextView labelRapoUserDefaultBG;
    private TextView labelRapoUserDefaultName;
    /**
     * Debounce timer for the group title editor; every text change cancels the previous timer and
     * schedules a new one, so only the last edit within two seconds is applied.
     */
    private Timer groupTitleTimer;
    /**
     * Set on a touch of the title editor and cleared once a title is applied, so programmatic text
     * changes made before any touch never start the debounce timer.
     */
    private boolean isGroupTitleTouched;
    private TextView labelConnectMeViaLink;
    private TextView labelUserLinkStatus;
    private TextView labelUserLinkStatusIndicator;
    private TextView labelLinkDurationLeft;
    private CardView cardAllowContacts;
    private TextView labelNoThanks;
    private Button btnAllowContacts;
    /**
     * Handle of the repeating countdown for the invite link; it is invalidated before a new one
     * starts, when the countdown reaches expiry, and in onDestroy, so at most one runs at a time.
     */
    private BasicTimers.TaskHandle durationTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.new_chat_activity);
        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
        // Key of the logged-in user; it is compared against contact and member keys to block self
        // chat and to place the user in the member list of an edited group.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        personalChannelFBID = mSession.getString("personal_channel_fbid", null);
        firebaseHelper = new FirebaseHelper(mContext);
        mFunctions = FirebaseFunctions.getInstance();
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = ChannelDAO.getInstance(dbHelper);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);

        // updateConnectMeData and the self-contact builders dereference this account without a
        // null check, so the screen expects a stored account for the session's user key.
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        imgGoBack = (ImageView)findViewById(R.id.imgGoBack);
        txtConversationChannelTitle = (TextView)findViewById(R.id.txtConversationChannelTitle);
        panelNewGroupTitle = (LinearLayout)findViewById(R.id.panelNewGroupTitle);
        txtGroupChatTitle = (EditText)findViewById(R.id.txtGroupChatTitle);
        panelEditGroupTitle = (LinearLayout)findViewById(R.id.panelEditGroupTitle);
        labelGroupChatTitle = (TextView)findViewById(R.id.labelGroupChatTitle);
        btnEditGroupTitle = (ImageView)findViewById(R.id.btnEditGroupTitle);
        panelChatType = (LinearLayout)findViewById(R.id.panelChatType);
        labelPersonalChat = (LinearLayout)findViewById(R.id.labelPersonalChat);
        labelGroupChat = (LinearLayout) findViewById(R.id.labelGroupChat);
        btnCreateGroupChat = (ImageView)findViewById(R.id.btnCreateGroupChat);
        switchChatType = (SwitchCompat)findViewById(R.id.switchChatType);
        txtSearchChatMember = (EditText)findViewById(R.id.txtSearchPagePermissionContact);
        btnClearSearch = (ImageView)findViewById(R.id.btnClearSearch);
        listGroupChatMembers = (StickyListHeadersListView)findViewById(R.id.listRapoContacts);
        panelSelection = (LinearLayout)findViewById(R.id.panelSelection);
        listSelContacts = (RecyclerView)findViewById(R.id.listSelContacts);
        LinearLayoutManager llm = null;
        // The selected-contacts strip scrolls sideways, so its layout manager is horizontal and
        // not reversed.
        llm = new LinearLayoutManager(NewChatActivity.this,
                LinearLayoutManager.HORIZONTAL, false);
        listSelContacts.setLayoutManager(llm);
        btnChatNow = (Button)findViewById(R.id.btnChatNow);
        btnPersonalInvite = (Button)findViewById(R.id.btnPersonalInvite);
        btnAddToGroup = (Button)findViewById(R.id.btnAddToPagePermissions);
        labelNoRapoContacts = (TextView)findViewById(R.id.labelNoRapoContacts);
        progressbarPersonal = (ProgressBar)findViewById(R.id.progressbarPersonal);
        cardConnectMeViaLink = (CardView)findViewById(R.id.cardConnectMeViaLink);
        imgRapoUser = (ImageView)findViewById(R.id.imgRapoUser);
        panelRapoUserDefault = (RelativeLayout)findViewById(R.id.panelRapoUserDefault);
        labelRapoUserDefaultBG = (TextView)findViewById(R.id.labelRapoUserDefaultBG);
        labelRapoUserDefaultName = (TextView)findViewById(R.id.labelRapoUserDefaultName);
        labelConnectMeViaLink = (TextView)findViewById(R.id.labelConnectMeViaLink);
        labelUserLinkStatus = (TextView)findViewById(R.id.labelUserLinkStatus);
        labelUserLinkStatusIndicator = (TextView)findViewById(R.id.labelUserLinkStatusIndicator);
        labelLinkDurationLeft = (TextView)findViewById(R.id.labelLinkDurationLeft);
        cardAllowContacts = (CardView)findViewById(R.id.cardAllowContacts);
        labelNoThanks = (TextView)findViewById(R.id.labelNoThanks);
        btnAllowContacts = (Button)findViewById(R.id.btnAllowContacts);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The conversation key comes from the launching intent; without it rapoChat stays null
            // and the screen runs in new-chat mode.
            String convId = extras.getString("conv_id");
            Log.d(LOG_TAG, "CONVERSATION ID:"+convId);
            if(convId != null) {
                this.rapoChat = channelDAO.getPageConversationByKey(convId);
            }
            // Type 2 is treated as a group chat here and in isGroupChat: the personal/group switch
            // is hidden and the title shows as a label with an edit button, seeded with the stored
            // title.
            if(rapoChat != null && this.rapoChat.getType() == 2){
                panelChatType.setVisibility(View.GONE);
                panelNewGroupTitle.setVisibility(View.VISIBLE);
                txtConversationChannelTitle.setVisibility(View.GONE);
                txtGroupChatTitle.setVisibility(View.GONE);
                panelEditGroupTitle.setVisibility(View.VISIBLE);
                labelGroupChatTitle.setText(this.rapoChat.getTitle());
                txtGroupChatTitle.setText(this.rapoChat.getTitle());
                btnCreateGroupChat.setVisibility(View.GONE);
            } else {
                // In every case the create button starts hidden; the title debounce and
                // updateSelectionToolbar show it once there is a title or a selection.
                btnCreateGroupChat.setVisibility(View.GONE);
            }
        }
        //Get Contacts Permission
        if (Build.VERSION.SDK_INT >= 23) {
            //From API 23 the permissions are requested from the user at runtime
            int hasReadPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            int hasGetAccount = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
            // The card stays hidden when both contact permissions are granted or when the user
            // chose "no thanks" earlier, a choice kept in the session preferences; below API 23
            // the permissions are granted at install, so the card is never needed there.
            if ( (hasReadPermission == PackageManager.PERMISSION_GRANTED &&
              hasGetAccount == PackageManager.PERMISSION_GRANTED) || mSession.getBoolean("no_thanks_clicked", false)) {
                //Already granted or declined, hide the card
                cardAllowContacts.setVisibility(View.GONE);
            } else {
                cardAllowContacts.setVisibility(View.VISIBLE);
            }
        } else {
            cardAllowContacts.setVisibility(View.GONE);
        }
        //set connect me data
        updateConnectMeData(myAccount);
        btnEditGroupTitle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The edit button swaps the title label for the editable field; the debounce below
                // swaps them back after a non-empty title is applied.
                panelEditGroupTitle.setVisibility(View.GONE);
                txtGroupChatTitle.setVisibility(View.VISIBLE);
            }
        });
        txtGroupChatTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places the cursor as usual.
                isGroupTitleTouched = true;
                return false;
            }
        });
        txtGroupChatTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each change cancels the pending timer and schedules a new one two seconds out,
                // so typing "Team" with short pauses applies the title once, two seconds after the
                // last letter; the timer thread posts the work back to the UI thread because it
                // touches views.
                if(isGroupTitleTouched) {
                    if (groupTitleTimer != null) {
                        groupTitleTimer.cancel();
                    }

                    groupTitleTimer = new Timer();
                    groupTitleTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty title is not applied, so the editor stays open and
                                    // the touched flag stays set until the user types something.
                                    if (txtGroupChatTitle.getText().toString().length() > 0) {
                                        labelGroupChatTitle.setText(txtGroupChatTitle.getText().toString());
                                        if (rapoChat != null) {
                                            rapoChat.setTitle(txtGroupChatTitle.getText().toString());
                                        }
                                        panelEditGroupTitle.setVisibility(View.VISIBLE);
                                        txtGroupChatTitle.setVisibility(View.GONE);
                                        // Applying a title shows the create button even with no
                                        // contacts selected; the click handler then asks for
                                        // contacts before doing anything.
                                        btnCreateGroupChat.setVisibility(View.VISIBLE);
                                        isGroupTitleTouched = false;
                                    }
                                }
                            });
                        }
                    }, 2000);
                }
            }
        });
        //Group chat
        switchChatType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on shows the group title panel; turning it off hides it and
                // clears every selection in both adapters, since a personal chat carries no
                // selected members.
                if(isChecked){
                    txtConversationChannelTitle.setVisibility(View.GONE);
                    panelNewGroupTitle.setVisibility(View.VISIBLE);
                } else {
                    txtConversationChannelTitle.setVisibility(View.VISIBLE);
                    panelNewGroupTitle.setVisibility(View.GONE);
                    rapoAdapter.clearSelections();
                    if(selectContactAdapter != null) {
                        selectContactAdapter.clearSelections();
                    }
                    panelSelection.setVisibility(View.GONE);
                }
                // A search that is a valid email or phone with no local contact offers Add to
                // Group in group mode or Chat Now in personal mode; otherwise the button for the
                // current mode is hidden.
                if (txtSearchChatMember.getText().toString() != null && (txtSearchChatMember.getText().toString().matches(emailPattern) || txtSearchChatMember.getText().toString().matches(phonePattern)) && rapoList.size()==0) {
                    //show add to group or chat now button
                    if(isChecked) {
                        btnAddToGroup.setVisibility(View.VISIBLE);
                        btnChatNow.setVisibility(View.GONE);
                        btnPersonalInvite.setVisibility(View.GONE);
                    } else {
                        btnChatNow.setVisibility(View.VISIBLE);
                        btnAddToGroup.setVisibility(View.GONE);
                    }
                } else {
                    if(isChecked) {
                        btnAddToGroup.setVisibility(View.GONE);
                    } else {
                        btnChatNow.setVisibility(View.GONE);
                        btnPersonalInvite.setVisibility(View.GONE);
                    }
                }
            }
        });
        labelPersonalChat.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Tapping either label just moves the switch, so the switch listener above does
                // all the work.
                switchChatType.setChecked(false);
            }
        });
        labelGroupChat.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                switchChatType.setChecked(true);
            }
        });
        txtSearchChatMember.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // rapoList here still holds the previous search's results; GroupNewContactsTask
                // repeats the same button check against the new results on the UI thread.
                if (editable != null) {
                    try {
                        Log.d("@ChatSearch", rapoList.size() + " Search String:" + editable.toString()+"@"+switchChatType.isChecked());
                        if (editable.length() > 0) {
                            btnClearSearch.setVisibility(View.VISIBLE);
                        } else {
                            btnClearSearch.setVisibility(View.GONE);
                        }
                        if ((txtSearchChatMember.getText().toString().matches(emailPattern) || txtSearchChatMember.getText().toString().matches(phonePattern)) && rapoList.size()==0) {
                            //show new chat button
                            if(isGroupChat()) {
                                btnAddToGroup.setVisibility(View.VISIBLE);
                                btnChatNow.setVisibility(View.GONE);
                                btnPersonalInvite.setVisibility(View.GONE);
                            } else {
                                btnChatNow.setVisibility(View.VISIBLE);
                                btnAddToGroup.setVisibility(View.GONE);
                            }
                        } else if(isGroupChat()) {
                            btnAddToGroup.setVisibility(View.GONE);
                        } else {
                            btnChatNow.setVisibility(View.GONE);
                            btnPersonalInvite.setVisibility(View.GONE);
                        }
                        // Every edit starts a fresh load, including the empty text left after
                        // clearing, which reloads the full unfiltered list.
                        new GroupNewContactsTask().execute(editable.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        btnClearSearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Setting empty text fires the search watcher, so clearing also reloads the
                // contact list and hides the action buttons.
                txtSearchChatMember.setText("");
                btnClearSearch.setVisibility(View.GONE);
            }
        });
        btnPersonalInvite.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (txtSearchChatMember.getText().toString().matches(emailPattern)) {

                } else if (txtSearchChatMember.getText().toString().matches(phonePattern)) {

                }
                // The button is greyed and disabled with a spinner for the duration of the call;
                // every outcome below restores it, so one invite is in flight at a time.
                btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn6);
                btnPersonalInvite.setEnabled(false);
                progressbarPersonal.setVisibility(View.VISIBLE);
                final String email = txtSearchChatMember.getText().toString();
                Map<String, String> data = new HashMap<>();
                data.put("email", email);
                // Calls the sendEmailInvite function with the search text under "email" and reads
                // a map reply whose "status" must be "ok", in any case, for success.
                mFunctions
                        .getHttpsCallable("sendEmailInvite")
                        .call(data)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                try {
                                    if (task.isSuccessful()) {
                                        Map<String, Object> response = (HashMap<String, Object>) task.getResult().getData();
                                        // A reply without a status throws on toString and falls
                                        // into the catch, which restores the button and shows the
                                        // error message.
                                        if (response != null && response.get("status").toString().equalsIgnoreCase("ok")) {
                                            Toast.makeText(NewChatActivity.this, "Invite email has been sent to " + email + " successfully!", Toast.LENGTH_SHORT).show();
                                            // On success the search is cleared through the clear
                                            // button, which also reloads the contact list.
                                            btnClearSearch.performClick();
                                            btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn2);
                                            btnPersonalInvite.setEnabled(true);
                                            progressbarPersonal.setVisibility(View.GONE);
                                        } else {
                                            Toast.makeText(NewChatActivity.this, "Invite error!!!", Toast.LENGTH_SHORT).show();
                                            btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn2);
                                            btnPersonalInvite.setEnabled(true);
                                            progressbarPersonal.setVisibility(View.GONE);
                                        }
                                    } else {
                                        Toast.makeText(NewChatActivity.this, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                        btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn2);
                                        btnPersonalInvite.setEnabled(true);
                                        progressbarPersonal.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(NewChatActivity.this, "Invite error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn2);
                                    btnPersonalInvite.setEnabled(true);
                                    progressbarPersonal.setVisibility(View.GONE);
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });

        btnAddToGroup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Made unclickable until either the contact is added to the selection or
                // enableAddToGroup restores it after a failure.
                btnAddToGroup.setClickable(false);
                btnAddToGroup.setBackgroundResource(R.drawable.bg_btn6);
                addNewEmailContact(txtSearchChatMember.getText().toString());
            }
        });

        btnChatNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typing the user's own email is refused before any server call.
                if (myAccount != null && myAccount.getEmailId() != null && myAccount.getEmailId().equals(txtSearchChatMember.getText().toString())) {
                    Toast.makeText(mContext, "Sorry, You can not do self chat!!!", Toast.LENGTH_SHORT).show();
                } else {
                    btnChatNow.setBackgroundResource(R.drawable.bg_btn6);
                    btnChatNow.setEnabled(false);
                    Map<String, String> data = new HashMap<>();
                    data.put("udata", txtSearchChatMember.getText().toString());

                    // The type tells the server how to read udata; these buttons appear only when
                    // the text matches one of the two patterns.
                    if (txtSearchChatMember.getText().toString().matches(emailPattern)) {
                        data.put("type", "email");
                        //we have email id, check with email id user is exist
                    } else if (txtSearchChatMember.getText().toString().matches(phonePattern)) {
                        //we have phone no, check with user exist
                        data.put("type", "phone");
                    }
                    Log.d("@EmailChat", "#" + data);
                    // Calls getUserByEmailOrPhone; an "ok" reply carries the user's key, profile
                    // fields and an optional conversation key, and "fail" means no account uses
                    // that email or phone.
                    mFunctions
                            .getHttpsCallable("getUserByEmailOrPhone")
                            .call(data)
                            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    if (task.isSuccessful()) {
                                        btnChatNow.setBackgroundResource(R.drawable.bg_btn3);
                                        btnChatNow.setEnabled(true);
                                        Map<String, Object> response = (HashMap<String, Object>) task.getResult().getData();
                                        Log.d("@EmailChat", "#RESP:" + response);

                                        if (response != null && response.get("status").toString().equals("ok")) {
                                            // A missing conkey gives an empty key, which openChat
                                            // treats as no conversation yet.
                                            String convKey = (response.get("conkey") != null) ? response.get("conkey").toString() : "";

                                            final Contact contact = new Contact();
                                            // String.valueOf turns a missing field into the text
                                            // "null", so absent profile values reach the chat
                                            // screen as that string.
                                            contact.setRapoUserId(String.valueOf(response.get("key")));
                                            contact.setDispName(String.valueOf(response.get("name")));
                                            contact.setColorCode(String.valueOf(response.get("color_code")));
                                            contact.setEmail(String.valueOf(response.get("email")));
                                            contact.setMobileNo(String.valueOf(response.get("mobile")));
                                            contact.setThumbUrl(String.valueOf(response.get("thumb")));
                                            // Checks by user key as well, since a phone number or
                                            // a second email can resolve to the user's own
                                            // account.
                                            if (contact.getRapoUserId().equals(loggedInUserId)) {
                                                //Self chat can not allowed!!!
                                                Toast.makeText(NewChatActivity.this, "Self chat can not allowed!!!", Toast.LENGTH_SHORT).show();
                                            } else {
                                                //start personal chat
                                                openChat(convKey, contact);
                                            }

                                        } else if (response != null && response.get("status").toString().equals("fail")) {
                                            //user is not avaialble with this email id
                                            Toast.makeText(mContext, "User does not exist with this " + txtSearchChatMember.getText().toString() + "!!!", Toast.LENGTH_SHORT).show();
                                            // With no account behind the address, the invite
                                            // button replaces Chat Now so the user can send an
                                            // email invite instead.
                                            btnPersonalInvite.setVisibility(View.VISIBLE);
                                            btnChatNow.setVisibility(View.GONE);
                                        } else {
                                            //chat now failed
                                            Toast.makeText(mContext, "Chatnow request failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        btnChatNow.setBackgroundResource(R.drawable.bg_btn3);
                                        btnChatNow.setEnabled(true);
                                        Toast.makeText(mContext, "Chatnow request failed!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });
        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnCreateGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time; when editing, the debounce has already copied an applied
                // title into rapoChat.
                final String groupTitle = txtGroupChatTitle.getText().toString();

                List<Contact> selContacts = rapoAdapter.getSelContacts();
                List<Contact> delContacts = rapoAdapter.getDelContacts();
                // A new group needs a title, while an existing chat keeps its stored title; either
                // way at least one selected contact is required.
                if (rapoChat == null && (groupTitle == null || groupTitle.equals(""))) {
                    txtGroupChatTitle.requestFocus();
                    Toast.makeText(mContext, "Please enter group title!!!", Toast.LENGTH_SHORT).show();
                } else if (selContacts == null || selContacts.size() == 0) {
                    Toast.makeText(mContext, "Please select group contacts!!!", Toast.LENGTH_SHORT).show();
                } else {
                    // Disabled while the request runs; the update path re-enables it on any
                    // failure, while the new-group path leaves it disabled as it opens the chat
                    // screen.
                    btnCreateGroupChat.setBackgroundResource(R.drawable.bg_btn6);
                    btnCreateGroupChat.setEnabled(false);
                    for (Contact contact : selContacts) {
                        Log.d(LOG_TAG, contact.getDispName() + "#" + contact.getRole() + "##" + contact.getPersonalChannelFBID()+"#"+contact.getColorCode());
                    }
                    // Editing an existing chat sends the full new member set to the server;
                    // delContacts is only logged, so members left unselected are dropped by their
                    // absence from this set.
                    if (rapoChat != null) {
                        Log.d(LOG_TAG, "Need to update group chat members!!!" + delContacts.size());
                        try {
                            JSONObject selUserArray = new JSONObject();
                            for (Contact contact : selContacts) {
                                RapoChatUser searchUser = new RapoChatUser();
                                searchUser.setUserKey(contact.getRapoUserId());
                                JSONArray userSelRole = new JSONArray();
                                userSelRole.put(contact.getRole());
                                // The probe RapoChatUser carries only the key, so it is matched
                                // against the current members to carry over a member's leave
                                // status; new members start at 0.
                                if (rapoChat.getRapoChatUserList().contains(searchUser)) {
                                    int userIdx = rapoChat.getRapoChatUserList().indexOf(searchUser);
                                    RapoChatUser rapoChatUser = rapoChat.getRapoChatUserList().get(userIdx);
                                    userSelRole.put(rapoChatUser.getLeaveStatus());
                                } else {
                                    userSelRole.put(0);
                                }
                                if(contact.getHasEmailChat() == 1) {
                                    selUserArray.put(contact.getEmail(), userSelRole);
                                } else {
                                    selUserArray.put(contact.getRapoUserId(), userSelRole);
                                }
                            }
                            Map<String, String> data = new HashMap<>();
                            data.put("users", selUserArray.toString());
                            data.put("conkey", rapoChat.getChatKey());
                            Log.d("@ManageMembers", "#" + data.toString());

                            // The member map goes as a JSON string under "users", alongside the
                            // chat key under "conkey".
                            mFunctions
                                    .getHttpsCallable("updateChatUsers")
                                    .call(data)
                                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                            if (task.isSuccessful()) {
                                                try {
                                                    // The result is read through its string form as
                                                    // JSON; a parse error or missing status falls into
                                                    // the catch, which restores the button.
                                                    JSONObject resp = new JSONObject(task.getResult().getData().toString());
                                                    Log.d("@ManageMembers", String.valueOf(resp));
                                                    if (resp.getString("status").equals("ok")) {
                                                        // On success the screen waits one second, shows the
                                                        // toast, returns result code 4433 with status "ok"
                                                        // to the caller, and finishes.
                                                        final Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(NewChatActivity.this, groupTitle + " is updated successfully!!!", Toast.LENGTH_SHORT).show();

                                                                Intent returnIntent = new Intent();
                                                                returnIntent.putExtra("status", "ok");
                                                                setResult(4433, returnIntent);
                                                                finish();
                                                            }
                                                        }, 1000);
                                                    } else {
                                                        btnCreateGroupChat.setBackgroundResource(R.drawable.bg_btn3);
                                                        btnCreateGroupChat.setEnabled(true);
                                                        Toast.makeText(NewChatActivity.this, "Update group chat failed!!!", Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    btnCreateGroupChat.setBackgroundResource(R.drawable.bg_btn3);
                                                    btnCreateGroupChat.setEnabled(true);
                                                    Toast.makeText(NewChatActivity.this, "Update group chat failed!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                btnCreateGroupChat.setBackgroundResource(R.drawable.bg_btn3);
                                                btnCreateGroupChat.setEnabled(true);

                                                Toast.makeText(NewChatActivity.this, "Update group chat failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Each selected contact becomes an object with user_cat "E" and the
                            // email as id for email-chat contacts, or "R" and the user key as id
                            // otherwise, plus name, role, color and thumbnail.
                            JSONArray userArray = new JSONArray();
                            for (Contact contact : selContacts) {
                                JSONObject userObj = new JSONObject();
                                if (contact.getHasEmailChat() == 1) {
                                    userObj.put("user_cat", "E");
                                    userObj.put("user_type", 0);
                                    userObj.put("id", contact.getEmail());
                                    userObj.put("user_name", contact.getDispName());
                                    userObj.put("role", contact.getRole());
                                    userObj.put("color_code", contact.getColorCode());
                                    userObj.put("thumb", contact.getThumbUrl());
                                } else {
                                    userObj.put("user_cat", "R");
                                    userObj.put("user_type", 0);
                                    userObj.put("id", contact.getRapoUserId());
                                    userObj.put("user_name", contact.getDispName());
                                    userObj.put("role", contact.getRole());
                                    userObj.put("color_code", contact.getColorCode());
                                    userObj.put("thumb", contact.getThumbUrl());

                                }
                                userArray.put(userObj);

                            }
                            // start activity
                            Intent conIntent = new Intent(mContext, RapoChatActivity.class);
                            // For a group not yet created, the channel, page and conversation keys
                            // are empty and the members and title travel as extras;
                            // RapoChatActivity is started for a result under request code 1117.
                            conIntent.putExtra("channel_key", "");
                            conIntent.putExtra("page_key", "");
                            conIntent.putExtra("conv_key", "");
                            conIntent.putExtra("new_conv_users", userArray.toString());
                            conIntent.putExtra("group_title", groupTitle);
                            conIntent.putExtra("from", "group");
                            conIntent.putExtra("email_id", "");
                            startActivityForResult(conIntent, 1117);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });
        // The dialog is shown under the tag "personal_invite", which the broadcast receiver uses
        // to find it and push new invite data into it.
        cardConnectMeViaLink.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    RapoPersonalInviteDialogFragment personalInviteDialogFragment = new RapoPersonalInviteDialogFragment();
                    personalInviteDialogFragment.show(fragmentManager, "personal_invite");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        labelNoThanks.setOnClickListener(new View.OnClickListener(){
           public void onClick(View view) {
               // commit writes the choice synchronously, so the card stays hidden on the next
               // visit to this screen.
               mSession.edit().putBoolean("no_thanks_clicked", true).commit();
               cardAllowContacts.setVisibility(View.GONE);
           }
        });
        btnAllowContacts.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // The network check comes first because granting the permission starts a contact
                // download broadcast.
                if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                    Toast.makeText(NewChatActivity.this, "Please check your network!", Toast.LENGTH_SHORT).show();
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        //From API 23 the permissions are requested from the user at runtime
                        int hasReadPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
                        int hasGetAccount = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
                        // With both permissions already held, the button is disabled and the
                        // download requested at once, so repeated taps send no second request.
                        if (hasReadPermission == PackageManager.PERMISSION_GRANTED
                          && hasGetAccount == PackageManager.PERMISSION_GRANTED) {
                            //already granted
                            btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                            btnAllowContacts.setEnabled(false);
                            allowContacts();
                        } else {
                            // Both branches make the same request for both permissions under code
                            // 56459, which onRequestPermissionsResult matches.
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                                    && !shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                                // Never Ask Again triggered OR first time asking
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 56459);
                            } else {
                                //should show rationale triggered
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 56459);
                            }
                        }
                    } else {
                        // Below API 23 the permissions come with the install, so the download is
                        // requested directly.
                        btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                        btnAllowContacts.setEnabled(false);
                        allowContacts();
                    }
                }
            }
        });
        // Starts the first contact load with empty search text; until it completes, rapoList and
        // rapoAdapter are unset.
        new GroupNewContactsTask().execute("");
    }
    /**
     * Copies the invite fields of userData onto myAccount, which is often the same object, then
     * redraws the link card: the link and ON state when an invite key exists, and OFF otherwise.
     */
    public void updateConnectMeData(final UserAccount userData){
        myAccount.setInviteDuration(userData.getInviteDuration());
        myAccount.setInviteKey(userData.getInviteKey());
        myAccount.setInviteExpires(userData.getInviteExpires());
        myAccount.setInviteMessage(userData.getInviteMessage());
        if(myAccount.getPhoto() != null){
            imgRapoUser.setImageBitmap(myAccount.getPhoto());
        }
        // An expiry of 0 leaves duration_left at 0, shown as "Never Expires"; a past expiry gives
        // a negative value, shown as "Link Expired"; a future one starts the countdown.
        long duration_left = 0L;
        long current_time = System.currentTimeMillis();
        long expiration_time = userData.getInviteExpires();
        if (expiration_time != 0) {
            duration_left = expiration_time - current_time;
        }
        // Stopping any earlier countdown first keeps repeated calls, such as one per broadcast,
        // from stacking interval timers.
        if (durationTimer != null) {
            durationTimer.invalidate();
            durationTimer = null;
        }
        if (myAccount.getInviteKey() != null && myAccount.getInviteKey().length() > 0) {
            labelConnectMeViaLink.setVisibility(View.VISIBLE);
            // The shown link is the fixed join address followed by the invite key, underlined
            // across its full length.
            String aLink = "https://chat.example/join/"+myAccount.getInviteKey();
            SpannableString connectLink = new SpannableString(aLink);
            connectLink.setSpan(new UnderlineSpan(), 0, aLink.length(), 0);
            labelConnectMeViaLink.setText(connectLink);
            labelUserLinkStatus.setText("ON");
            labelUserLinkStatusIndicator.setBackgroundResource(R.drawable.bg_circle_on);
        } else {
            labelConnectMeViaLink.setVisibility(View.GONE);
            labelUserLinkStatus.setText("OFF");
            labelUserLinkStatusIndicator.setBackgroundResource(R.drawable.bg_circle_off);
        }
        // A positive time left is drawn at once and then every 30,000 ms; each tick recomputes
        // from userData's expiry and the current clock rather than counting down a stored value.
        if (duration_left > 0L && myAccount.getInviteKey() != null && myAccount.getInviteKey().length() > 0) {
            labelLinkDurationLeft.setTextColor(ContextCompat.getColor(this, R.color.clr_dark_red));
            updateDurationLeftTime(duration_left);
            this.durationTimer = BasicTimers.setInterval(new Runnable() {
                @Override
                public void run() {
                    long current_time = System.currentTimeMillis();
                    long expiration_time = userData.getInviteExpires();
                    long duration_left = expiration_time - current_time;
                    updateDurationLeftTime(duration_left);
                }
            }, 30000L);
            labelLinkDurationLeft.setVisibility(View.VISIBLE);
        } else {
            if (myAccount.getInviteKey() != null && myAccount.getInviteKey().length() > 0) {
                // With a key but no positive time left, 0 means the link has no expiry and
                // anything negative means it has lapsed.
                if (duration_left == 0L) {
                    labelLinkDurationLeft.setText("Never Expires");
                    labelLinkDurationLeft.setTextColor(ContextCompat.getColor(this, R.color.clr_light_green));

                } else {
                    labelLinkDurationLeft.setText("Link Expired");
                    labelLinkDurationLeft.setTextColor(ContextCompat.getColor(this, R.color.clr_dark_red));
                }
                labelLinkDurationLeft.setVisibility(View.VISIBLE);
            } else {
                labelLinkDurationLeft.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Splits milliseconds into whole days, hours and minutes; for 183,900,000 ms, days is 2, total
     * hours 51 less 48 gives 3, and 3065 minutes mod 60 gives 5, so it shows "2 Days,3 Hours,5 Min
     * left", while 2,700,000 ms shows "45 Min left".
     */
    private void updateDurationLeftTime(long duration_left) {
        long days = TimeUnit.MILLISECONDS.toDays(duration_left);
        long minutes = (duration_left / (1000 * 60) % 60);
        // This is the total number of hours, so the days branch takes away 24 per day before
        // showing it.
        long hours = (duration_left / (1000 * 60 * 60));
        if (days > 0) {
            hours = hours - (days * 24);
            labelLinkDurationLeft.setText(days + " Day" + ((days > 0) ? "s" : "") + "," + hours + " Hour" + ((hours > 0) ? "s" : "") + "," + minutes + " Min left");
        } else if (hours > 0) {
            labelLinkDurationLeft.setText(hours + " Hour" + ((hours > 0) ? "s" : "") + "," + minutes + " Min left");
        } else if (minutes > 0) {
            labelLinkDurationLeft.setText(minutes + " Min left");
        } else {
            // Under one full minute, such as 59,000 ms, minutes is 0, so the link reads as expired
            // and the interval timer is stopped.
            labelLinkDurationLeft.setText("Link Expired");
            labelLinkDurationLeft.setTextColor(ContextCompat.getColor(this, R.color.clr_dark_red));
            if (durationTimer != null) {
                durationTimer.invalidate();
                durationTimer = null;
            }
        }
    }
    /**
     * Sends the "download_myrapos" broadcast with doFromThisDevice set, leaving the contact
     * download to whichever receiver handles that action.
     */
    private void allowContacts() {
        try {
            Intent intent = new Intent("download_myrapos");
            intent.putExtra("doFromThisDevice", true);
            intent.setAction("download_myrapos");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts RapoChatActivity for a one-to-one chat with a single "R" member built from the
     * contact; a null or empty key is passed on as an empty conv_key, and the result comes back
     * under request code 1117.
     */
    private void openChat(String convKey, final Contact contact){
        try {
            JSONArray user_array = new JSONArray();
            JSONObject user_obj = new JSONObject();
            user_obj.put("user_cat", "R");
            user_obj.put("user_type", 0);
            user_obj.put("id", contact.getRapoUserId());
            user_obj.put("user_name", contact.getDispName());
            user_obj.put("color_code", contact.getColorCode());
            user_obj.put("thumb", contact.getThumbUrl());
            user_array.put(user_obj);

            // start activity
            Intent conIntent = new Intent(NewChatActivity.this, RapoChatActivity.class);
            conIntent.putExtra("channel_key", "");
            conIntent.putExtra("page_key", "");
            conIntent.putExtra("contact_id", contact.getRapoUserId());
            if(convKey != null && convKey.length()>0) {
                conIntent.putExtra("conv_key", convKey);
            } else {
                conIntent.putExtra("conv_key", "");
            }
            conIntent.putExtra("new_conv_users", user_array.toString());
            conIntent.putExtra("group_title", "");
            conIntent.putExtra("from", "contacts");
            conIntent.putExtra("email_id", "");
            startActivityForResult(conIntent, 1117);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the email as a one-item JSON array in the form field "data" to the user creation
     * endpoint, then reads the user's status and personal channel from the Realtime Database
     * before adding the contact to the group selection; every failure path calls enableAddToGroup.
     */
    private void addNewEmailContact(final String emailChatId) {
        try {
            JSONArray userData = new JSONArray();
            JSONObject userObj = new JSONObject();
            userObj.put("email", emailChatId);
            userObj.put("thumb", "");
            userData.put(userObj);

            OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("data", userData.toString());
            RequestBody formBody = formBuilder.build();
            Request request = new Request.Builder()
                    .url("https://www.chat.example/user/createEmailUser")
                    .post(formBody)
                    .build();
            // OkHttp runs this callback on a background thread, which is why the failure paths go
            // through enableAddToGroup and its runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@EmailChat", "ERROR:" + e.getMessage());
                    e.printStackTrace();
                    enableAddToGroup();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A failed status restores the button first; the IOException then thrown ends
                    // this callback.
                    if (response == null || !response.isSuccessful()) {
                        enableAddToGroup();
                        throw new IOException("Unexpected code " + response);
                    } else {
                        try {
                            final String json_str = response.body().string();
                            final JSONObject jsonObject = new JSONObject(json_str);
                            Log.d("@EmailChat", "Reponse:" + jsonObject);
                            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                Log.d("@EmailChat", "Now you can continue!!!");
                                JSONArray mRapoUsers = jsonObject.getJSONArray("data");
                                if(mRapoUsers != null) {
                                    // Only the first entry of the returned data array is read,
                                    // giving the user's key and category.
                                    JSONObject mRapoUser = mRapoUsers.getJSONObject(0);
                                    if (mRapoUser != null) {
                                        final String userRapoId = mRapoUser.getString("key");
                                        final String userCategory = mRapoUser.getString("type");
                                        // A stored contact with this key is reused so that its
                                        // local fields survive, and it takes the typed email when
                                        // it has none.
                                        Contact contact = contactDAO.getContactByRuId(userRapoId);
                                        if (contact != null) {
                                            Log.d("@EmailChat", "Contact already exist locally");
                                            Log.d("@EmailChat", contact.getDispName() + "#" + contact.getRapoUserId() + "#" + contact.getColorCode()+"#"+contact.getEmail()+"#"+contact.getHasEmailChat()+"#"+contact.getPersonalChannelFBID());
                                            if (contact.getEmail() == null) {
                                                contact.setEmail(emailChatId);
                                            }
                                        }
                                        final Contact mContact = (contact != null) ? contact : new Contact();
                                        // Realtime Database delivers listener callbacks on the
                                        // main thread, so the views changed below need no
                                        // runOnUiThread.
                                        rapoFirebaseRef.child("user_status/" + userRapoId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                    Map<String, Object> userStatus = (HashMap<String, Object>) dataSnapshot.getValue();
                                                    if (userStatus != null) {
                                                        String thumb_url = null;
                                                        String user_color_code =  null;
                                                        mContact.setRapoUserId(userRapoId);

                                                        if(userStatus.containsKey("name")) {
                                                            mContact.setDispName(userStatus.get("name").toString());
                                                        } else {
                                                            mContact.setDispName(emailChatId.split("@")[0]);
                                                        }

                                                        if (userStatus.containsKey("thumbnail")) {
                                                            thumb_url = userStatus.get("thumbnail").toString();
                                                        }
                                                        mContact.setThumbUrl(thumb_url);
                                                        if(userStatus.containsKey("color_code")) {
                                                            user_color_code = userStatus.get("color_code").toString();
                                                        }
                                                        mContact.setColorCode(user_color_code);
                                                        mContact.setEmail(emailChatId);
                                                        // Category "E" marks an email-chat user, which
                                                        // decides whether the group member map and member
                                                        // list use the email or the user key as id.
                                                        mContact.setHasEmailChat((userCategory.equals("E")) ? 1:0);
                                                        // Looks up the user's channels whose type child
                                                        // equals "p", the personal channel, and attaches the
                                                        // key of each one found before selecting the
                                                        // contact.
                                                        rapoFirebaseRef.child("rapo_channels/" + userRapoId).orderByChild("type").equalTo("p").addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                                    for (DataSnapshot channel : dataSnapshot.getChildren()) {
                                                                        String pChannelId = channel.getKey();
                                                                        Log.d("@EmailChat", "Contact Personal Channel id:"+pChannelId);
                                                                        if(pChannelId != null) {
                                                                            mContact.setPersonalChannelFBID(pChannelId);
                                                                            // Clearing the search reloads the list; the contact
                                                                            // is then added to the selection as selected and the
                                                                            // strip is redrawn from the adapter's selection
                                                                            // list.
                                                                            btnClearSearch.performClick();
                                                                            btnAddToGroup.setBackgroundResource(R.drawable.bg_btn2);
                                                                            btnAddToGroup.setClickable(true);
                                                                            rapoAdapter.updateSelection(true, mContact, null);
                                                                            updateSelectionToolbar(rapoAdapter.getSelContacts());
                                                                        }
                                                                    }
                                                                } else {
                                                                    Log.d("@EmailChat", "No Personal channel id not created for this contact!!!");
                                                                    // With no personal channel the contact is still
                                                                    // selected, only without a personal channel key.
                                                                    btnClearSearch.performClick();
                                                                    btnAddToGroup.setBackgroundResource(R.drawable.bg_btn2);
                                                                    btnAddToGroup.setClickable(true);
                                                                    rapoAdapter.updateSelection(true, mContact, null);
                                                                    updateSelectionToolbar(rapoAdapter.getSelContacts());
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                                enableAddToGroup();
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // With no status record, the contact is selected as
                                                    // found, with the user's key and email set.
                                                    Log.d("@EmailChat", "User data not found!!!");
                                                    mContact.setRapoUserId(userRapoId);
                                                    mContact.setEmail(emailChatId);
                                                    btnClearSearch.performClick();
                                                    btnAddToGroup.setBackgroundResource(R.drawable.bg_btn2);
                                                    btnAddToGroup.setClickable(true);
                                                    rapoAdapter.updateSelection(true, mContact, null);
                                                    updateSelectionToolbar(rapoAdapter.getSelContacts());
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                enableAddToGroup();
                                            }
                                        });

                                    }
                                }
                            } else {
                                enableAddToGroup();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("@EmailChat", "ERROR:" + e.getMessage());
                            enableAddToGroup();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread because it is called from OkHttp and database callbacks; it makes Add
     * to Group clickable again and reports the failure.
     */
    private void enableAddToGroup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnAddToGroup.setBackgroundResource(R.drawable.bg_btn2);
                btnAddToGroup.setClickable(true);
                Toast.makeText(NewChatActivity.this, "Add to group failed!!!", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Opens a one-to-one chat, first asking getPersonalConv for a conversation key when the
     * contact has none stored.
     */
    public void openChatWindow(final Contact contact){
        try {
            // A null or empty id counts as no conversation yet; a stored id skips the server call.
            if (contact.getConversationId() == null || (contact.getConversationId() != null && contact.getConversationId().length() == 0)) {
                Map<String, String> data = new HashMap<>();
                data.put("user", contact.getRapoUserId());
                Log.d("@ContactDebug", "#Send:" + data);
                mFunctions
                        .getHttpsCallable("getPersonalConv")
                        .call(data)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                if (task.isSuccessful()) {
                                    String convKey = "";
                                    Map<String, Object> response = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@ContactDebug", "#"+response);

                                    // A new key is stored on the contact and in the local
                                    // database, so later taps take the stored-key path without a
                                    // server call.
                                    if (response != null && response.get("status") != null && response.get("status").toString().equals("ok")) {
                                        if (response.containsKey("conkey")) {
                                            convKey = response.get("conkey").toString();
                                            contact.setConversationId(convKey);
                                            boolean updateOk = contactDAO.updateContactConversationId(contact);
                                            if (updateOk) {
                                                Log.d("@ContactChat", "Contact conversation id updated!!!");
                                            }
                                        }
                                    }
                                    // The chat opens after any successful call, with an empty key
                                    // when the reply carries none; only a failed call stops it
                                    // with a toast.
                                    rapoAdapter.notifyDataSetChanged();
                                    //open chat
                                    openChat(convKey, contact);
                                } else {
                                    Toast.makeText(NewChatActivity.this, "Creating personal chat failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                Log.d("@ContactDebug", "Has key"+contact.getConversationId());
                openChat(contact.getConversationId(), contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing type 2 chat is always a group, whatever the switch shows; otherwise the switch
     * decides.
     */
    public boolean isGroupChat() {
        if(rapoChat != null && rapoChat.getType() == 2) {
            return true;
        }
        return switchChatType.isChecked();
    }
    /**
     * Posts to the UI thread so it can be called from network and database callbacks; it sorts the
     * given list in place, hands it to the adapter, and shows the strip and create button only
     * when something is selected.
     */
    public void updateSelectionToolbar(final List<Contact> selContacts) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(selContacts, Contact.ContactTypeComparator);
                    rapoAdapter.updateSelectionContacts(selContacts);
                    Log.d(LOG_TAG, "Count :" + String.valueOf(selContacts.size()));
                    if (selContacts.size() > 0) {
                        rapoAdapter.notifyDataSetChanged();
                        panelSelection.setVisibility(View.VISIBLE);
                        // A new strip adapter is built from the current list on every call rather
                        // than updating the old one.
                        selectContactAdapter = new SelectContactAdapter(mContext, selContacts);
                        listSelContacts.setAdapter(selectContactAdapter);
                        btnCreateGroupChat.setVisibility(View.VISIBLE);
                    } else {
                        panelSelection.setVisibility(View.GONE);
                        btnCreateGroupChat.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves each member of the edited chat to the top of rapoList as type 0, under the "PEOPLE IN
     * GROUP" header, with the role taken from the chat user's type.
     */
    private void addGroupSelectedContacts(){
        if(rapoChat != null){
            // Sorts the chat's own member list in place before the loop.
            Collections.sort(rapoChat.getRapoChatUserList(), RapoChatUser.SORT_BY_TYPE_NAME_DESC);
            for(RapoChatUser chatUser: rapoChat.getRapoChatUserList()){
                Contact searchContact = new Contact();
                searchContact.setRapoUserId(chatUser.getUserKey());
                if(rapoList.contains(searchContact)){
                    int contactIdx = rapoList.indexOf(searchContact);
                    Contact selContact = rapoList.get(contactIdx);
                    if(selContact != null) {
                        Log.d(LOG_TAG, "User Role : "+String.valueOf(selContact.getDispName())+"#"+String.valueOf(selContact.getRole()));

                        selContact.setType(0);
                        selContact.setRole(chatUser.getUserType());
                        contactIdx = rapoList.indexOf(searchContact);
                        rapoList.remove(contactIdx);
                        // Each found member is inserted at index 0, so the top of the list ends up
                        // in the reverse of the loop's order: members A, B, C yield C, B, A.
                        rapoList.add(0, selContact);
                    }
                }else if(chatUser.getUserKey().equals(loggedInUserId)) {
                    final Contact selfContact = new Contact();
                    selfContact.setType(0);
                    selfContact.setRole(2);
                    selfContact.setRapoUserId(loggedInUserId);
                    Log.d(LOG_TAG, "My Mobile no:"+myAccount.getCountryCode()+myAccount.getMobileNo());
                    selfContact.setMobileNo(myAccount.getCountryCode()+myAccount.getMobileNo());
                    selfContact.setChannelFBID(personalChannelFBID);
                    selfContact.setPersonalChannelFBID(personalChannelFBID);
                    selfContact.setDispName(myAccount.getUserName());
                    selfContact.setThumbUrl((myAccount.getPhoto_url() != null) ? myAccount.getPhoto_url(): "");
                    selfContact.setColorCode(myAccount.getColorCode());
                    if(!rapoList.contains(selfContact)) {
                        rapoList.add(0, selfContact);
                    }
                }
            }
        }
    }
    /**
     * Adds the edited chat's members, the user included with role 2, to the adapter's selection
     * list, skipping any already there, then redraws the strip.
     */
    private void updateGroupSelectedContacts(){
        if(rapoChat != null){
            for(RapoChatUser chatUser: rapoChat.getRapoChatUserList()){
                Contact searchContact = new Contact();
                searchContact.setRapoUserId(chatUser.getUserKey());
                if(rapoList.contains(searchContact)){
                    int contactIdx = rapoList.indexOf(searchContact);
                    Contact selContact = rapoList.get(contactIdx);
                    // Contacts already selected keep their current role, so a role changed on
                    // screen is not reset by a new search.
                    if(selContact != null && !rapoAdapter.getSelContacts().contains(selContact)) {
                        selContact.setRole(chatUser.getUserType());
                        rapoAdapter.getSelContacts().add(selContact);
                    }
                }else if(chatUser.getUserKey().equals(loggedInUserId)) {
                    final Contact selfContact = new Contact();
                    selfContact.setRole(2);
                    selfContact.setRapoUserId(loggedInUserId);
                    Log.d(LOG_TAG, "My Mobile no:"+myAccount.getCountryCode()+myAccount.getMobileNo());
                    selfContact.setMobileNo(myAccount.getCountryCode()+myAccount.getMobileNo());
                    selfContact.setChannelFBID(personalChannelFBID);
                    selfContact.setPersonalChannelFBID(personalChannelFBID);
                    selfContact.setDispName(myAccount.getUserName());
                    selfContact.setThumbUrl((myAccount.getPhoto_url() != null) ? myAccount.getPhoto_url(): "");
                    selfContact.setColorCode(myAccount.getColorCode());
                    if(!rapoAdapter.getSelContacts().contains(selfContact)) {
                        rapoAdapter.getSelContacts().add(selfContact);
                    }
                }
            }
            updateSelectionToolbar(rapoAdapter.getSelContacts());
        }
    }
    /**
     * Builds the three header groups in fixed order, indices 0, 1 and 2, each with id index+1 and
     * the count of contacts of that type; with no list the counts come from the database.
     */
    private ArrayList<ListGroup> getContactGroupList(List<Contact> listContacts) {
        int counts = 0;
        ArrayList<ListGroup> groups = new ArrayList<ListGroup>();
        String[] groupNames = {"PEOPLE IN GROUP", "MY RAPOS", "PEOPLE ON RAPO"};
        for(int gIdx=0; gIdx< groupNames.length; gIdx++){
            if(listContacts == null) {
                counts = contactDAO.getContactsTypeCount(String.valueOf(gIdx));
            } else {
                counts = getContactsTypeCount(gIdx, listContacts);
            }
            Log.d(LOG_TAG, gIdx+"#"+groupNames[gIdx]+"#"+counts);
            // For contact types [0,1,1,2] the counts are 1, 2 and 1 for the three headers.
            groups.add(new ListGroup((gIdx+1), gIdx, groupNames[gIdx], counts));
        }

        if(listContacts != null) {
            Log.d("@ContactGroups", listContacts.size() + ":: MyRapo's Count:" + getContactsTypeCount(1, listContacts));
        }
        return groups;
    }
    /**
     * Counts contacts whose type equals typeid; an empty list gives 0.
     */
    private int getContactsTypeCount(int typeid, List<Contact> contacts) {
        int counts = 0;
        for(int ctIdx=0; ctIdx< contacts.size(); ctIdx++){
            if(contacts.get(ctIdx).getType() == typeid) {
                counts++;
            }
        }
        return counts;
    }
    /**
     * Loads contacts of types 1 and 2 that match the search text, puts the members of the chat
     * being edited at the top as type 0, and rebuilds the adapter. doInBackground runs off the UI
     * thread, so only the query runs there; the fields and views change through runOnUiThread or
     * onPostExecute.
     */
    private class GroupNewContactsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(final String... params) {
            try {
                // Only types 1 and 2 are loaded here; type 0 contacts come from
                // addGroupSelectedContacts moving chat members to the top.
                final List<Contact> foundContacts = contactDAO.getContactsListByTypeAndSearch(new String[]{"1", "2"}, params[0]);

                // The list, groups, adapter and selections are replaced on the UI thread, which
                // the screen's handlers read them from, before onPostExecute attaches the adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new result list replaces the old one before the chat members are
                        // moved up, since the member pass edits this list.
                        rapoList = foundContacts;
                        addGroupSelectedContacts();
                        Log.d(LOG_TAG, "Group Contacts size : " + String.valueOf(rapoList.size()));

                        rapoGroups = getContactGroupList(rapoList);
                        // Selections from the previous adapter are passed into the new one, so a
                        // contact stays selected across searches.
                        List<Contact> oldSelContacts = new ArrayList<>();
                        if(rapoAdapter != null) {
                            oldSelContacts = rapoAdapter.getSelContacts();
                        }

                        rapoAdapter = new GroupStickyListAdapter(mContext, rapoList, rapoGroups, params[0], oldSelContacts);
                        // Must run after the new adapter exists, since it adds the chat members to
                        // that adapter's selection list.
                        updateGroupSelectedContacts();

                        // Same rule as the search watcher, now checked against the fresh results.
                        if ( params[0] != null && (params[0].matches(emailPattern) || params[0].matches(phonePattern)) && rapoList.size()==0) {
                            //show new chat button
                            if(isGroupChat()) {
                                btnAddToGroup.setVisibility(View.VISIBLE);
                                btnChatNow.setVisibility(View.GONE);
                            } else {
                                btnChatNow.setVisibility(View.VISIBLE);
                                btnAddToGroup.setVisibility(View.GONE);
                            }
                        } else {
                            if(isGroupChat()) {
                                btnAddToGroup.setVisibility(View.GONE);
                            } else {
                                btnChatNow.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The adapter built on the UI thread during the background step is attached here, with
            // the empty label shown when no contact matched.
            listGroupChatMembers.setAdapter(rapoAdapter);
            if (rapoList.size() == 0) {
                labelNoRapoContacts.setVisibility(View.VISIBLE);
            } else {
                labelNoRapoContacts.setVisibility(View.GONE);
            }
            updateSelectionToolbar(rapoAdapter.getSelContacts());
        }
    }
    @Override
    protected void onResume() {
        try {
            // Listens for "io.garronex.channel" only while the screen is in the foreground, as a
            // receiver not exported to other apps; it is unregistered in onPause.
            ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }
    @Override
    protected void onPause() {
        try {
            // An exception, as when the receiver was never registered, is only logged.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        try {
            // Both timers are stopped so that neither one fires on this screen's views after it is
            // destroyed.
            if (durationTimer != null) {
                durationTimer.invalidate();
                durationTimer = null;
            }
            if (groupTitleTimer != null) {
                groupTitleTimer.cancel();
                groupTitleTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    /**
     * Handles "user_invite_updated" broadcasts: the invite fields from the nested "data" bundle
     * are copied onto myAccount, pushed to the invite dialog if it is showing, and redrawn on the
     * link card.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                Log.d("@MainBRDebug", "GOT Service response."+((bundle != null) ? bundle.getString("receiver") : ""));
                if (bundle != null) {
                    // A broadcast without "receiver" is skipped here; one with a null receiver
                    // value throws on equals and is only logged.
                    if(bundle.containsKey("receiver") && bundle.getString("receiver").equals("user_invite_updated")) {
                        Log.d("@UserDetDebug", "Got broadcast!!!");
                        Bundle bundleData = bundle.getBundle("data");
                        if (bundleData != null) {
                            String invite_key = bundleData.getString("invite_key");
                            String duration = bundleData.getString("duration");
                            int service = bundleData.getInt("service");
                            String invite_msg = bundleData.getString("msg");
                            long invite_expires = bundleData.getLong("expires");
                            myAccount.setInviteKey(invite_key);
                            myAccount.setInviteDuration(duration);
                            myAccount.setInviteService(service);
                            myAccount.setInviteMessage(invite_msg);
                            myAccount.setInviteExpires(invite_expires);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // The dialog is found by the tag it was shown with and updated only
                            // while it is visible.
                            RapoPersonalInviteDialogFragment personalInviteDialogFragment = (RapoPersonalInviteDialogFragment) fragmentManager.findFragmentByTag("personal_invite");
                            if(personalInviteDialogFragment != null && personalInviteDialogFragment.isVisible()) {
                                personalInviteDialogFragment.updateData(invite_key, duration, service, invite_msg, invite_expires);
                            }
                            updateConnectMeData(myAccount);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 56459, from the allow contacts button, is handled; the download starts only
        // when both READ_CONTACTS and GET_ACCOUNTS are granted, in that order.
        switch (requestCode) {
            case 56459: {
                try {
                    // An empty result array, as on a cancelled request, throws inside the try and
                    // is only logged.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        //granted
                        btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                        btnAllowContacts.setEnabled(false);
                        Toast.makeText(mContext, "Calling allowContacts...", Toast.LENGTH_SHORT).show();
                        allowContacts();
                    } else {
                        //not granted
                        Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
