package io.garronex;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.NewChatStickyListAdapter;
import io.garronex.adapter.RapoPersonalChatListAdapter;
import io.garronex.adapter.SelectContactAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.ChannelConversationMessageDAO;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.model.UserAccount;
import io.garronex.util.BasicTimers;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Personal chat list with all, individual and group tabs, a contact picker for new one-to-one or
 * group chats, and the user's invite-link card.
 */
public class RapoMainPersonalFragment extends Fragment implements NewChatStickyListAdapter.NewChatActionListener, RapoPersonalChatListAdapter.RapoChatCallback {

    private SharedPreferences mSession;
    private static final String LOG_TAG = "@PersonalDebug";
    private PersonalFragmentEventListener listener;
    private RecyclerView myRaposListView;
    private RelativeLayout btnChatAll;
    private RelativeLayout panelAllChats;
    private RelativeLayout btnPersonalChat;
    private RelativeLayout panelIndividualChats;
    private RelativeLayout btnGroupChat;
    private RelativeLayout panelGroupChats;
    private FloatingActionButton btnAddNewChat;
    private SwitchCompat switchChatType;
    private LinearLayout labelPersonalChat;
    private LinearLayout labelGroupChat;
    private EditText txtSearchChatMember;
    private ImageView btnClearSearch;
    private LinearLayout panelSelection;
    private StickyListHeadersListView listGroupChatMembers;
    private RecyclerView listSelContacts;
    private CardView cardConnectMeViaLink;
    private CardView cardAllowContacts;
    private Button btnAllowContacts;
    private Button btnChatNow;
    private Button btnPersonalInvite;
    private Button btnAddToGroup;
    private TextView labelNoRapoContacts;
    private TextView txtIndividualCount;
    private TextView txtGroupCount;
    private Button btnLoadContacts;
    private TextView labelConnectMeViaLink;
    private TextView labelUserLinkStatus;
    private TextView labelUserLinkStatusIndicator;
    private TextView labelLinkDurationLeft;
    private TextView labelNoThanks;
    private ImageView imgRapoUser;
    private RelativeLayout panelRapoUserDefault;
    private TextView labelRapoUserDefaultBG;
    private TextView labelRapoUserDefaultName;
    private LinearLayout panelNewPersonalChat;
    private LinearLayout panelPersonalChats;
    private LinearLayout panelNewGroupTitle;
    private TextView txtConversationChannelTitle;
    private EditText txtGroupChatTitle;
    private ImageView btnCreateGroupChat;
    private ProgressBar progressbarPersonal;
    private RelativeLayout panelRapoPersonalLoading;

    private BasicTimers.TaskHandle durationTimer;
    private UserAccount myAccount;
    private boolean hasContactPermissions;
    private String loggedInUserId;
    private RapoPersonalChatListAdapter rapoPersonalChatListAdapter;

    private List<RapoChat> personalAllChats = new ArrayList<>();
    private List<RapoChat> personalIndividualChats = new ArrayList<>();
    private List<RapoChat> personalGroupChats = new ArrayList<>();

    private RapoChat rapoChat;
    private String convFBID;
    private FirebaseHelper firebaseHelper;
    /**
     * -1 selects the all-chats tab, 1 individual and 2 group, matching the click handlers below.
     */
    private int selChatType = -1;

    private TextView labelNoInternet;
    private ContactDAO contactDAO;
    private ChannelDAO channelDAO;
    private ChannelConversationDAO channelConversationDAO;
    private ChannelConversationMessageDAO channelConversationMessageDAO;
    private UserAccountDAO userAccountDAO;
    private RapoDBHelper rapoDBHelper;
    private List<Contact> rapoList;
    private NewChatStickyListAdapter rapoAdapter;
    private List<ListGroup> rapoGroups;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Requires a leading +, one to three digits from 1 to 9, then 10 to 14 digits. +10000000000
     * matches. A country code starting with 0 fails, and so does a number without the +.
     */
    private String phonePattern = "^\\+[1-9]{1,3}[0-9]{10,14}$";

    private SelectContactAdapter selectContactAdapter;
    private Channel personalChannel;
    private String personalChannelFBID;
    private FirebaseUser loggedInUser;
    private FirebaseFunctions mFunctions;
    private String verifyEmail;
    private static final int EMAIL_PICKER_REQ = 4534;
    public boolean hasPersonalUnreadCount;
    public boolean hasGroupUnreadCount;
    private DatabaseReference rapoFirebaseRef;

    public static RapoMainPersonalFragment newInstance(String loggedInUserId, String personalChannelId) {
        RapoMainPersonalFragment fragment = new RapoMainPersonalFragment();
        Bundle args = new Bundle();
        args.putString("logged_in_user", loggedInUserId);
        args.putString("personal_channel_id", personalChannelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rapo_main_personal_activity, container, false);
        initUI(view);
        return view;
    }

    /**
     * newInstance never sets conv_id, so rapoChat stays null and the picker creates new groups
     * unless a caller adds that argument. initData runs only when arguments are present.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
            loggedInUserId = args.getString("logged_in_user", null);
            personalChannelFBID = args.getString("personal_channel_id", null);
            Log.d(LOG_TAG, "Fragments DATA :" + loggedInUserId + "#" + personalChannelFBID);
            convFBID = args.getString("conv_id");
            mFunctions = FirebaseFunctions.getInstance();
            initData();
        } else {
            Log.d(LOG_TAG, "Fragments Arguments are null");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PersonalFragmentEventListener, because the new-chat
        // button calls it.
        if (context instanceof PersonalFragmentEventListener) {
            listener = (PersonalFragmentEventListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implemenet RapoMainPersonalFragment.PersonalFragmentEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Status 0 means no connection, the same value NetworkUtil.getConnectivityStatus returns
     * offline.
     */
    public void networkUpdate(int status) {
        if (status == 0) {
            labelNoInternet.setVisibility(View.VISIBLE);
        } else {
            labelNoInternet.setVisibility(View.GONE);
        }
    }

    /**
     * initChats reads isDataLoading when the list is empty, to choose between the loading panel
     * and the new-chat panel.
     */
    public void setDataLoading(boolean isLoading) {
        if (isLoading) {
            panelNewPersonalChat.setVisibility(View.GONE);
            panelRapoPersonalLoading.setVisibility(View.VISIBLE);
        } else {
            panelRapoPersonalLoading.setVisibility(View.GONE);
        }
        this.isDataLoading = isLoading;
    }

    private void initUI(View view) {
        //Others
        labelNoInternet = view.findViewById(R.id.labelNoInternet);
        progressbarPersonal = view.findViewById(R.id.progressbarPersonal);
        panelRapoPersonalLoading = view.findViewById(R.id.panelRapoPersonalLoading);
        //Panels
        panelPersonalChats = view.findViewById(R.id.panelPersonalChats);
        panelNewPersonalChat = view.findViewById(R.id.panelNewPersonalChat);
        txtConversationChannelTitle = view.findViewById(R.id.txtConversationChannelTitle);
        panelNewGroupTitle = view.findViewById(R.id.panelNewGroupTitle);
        //Text Box
        txtGroupChatTitle = view.findViewById(R.id.txtGroupChatTitle);
        //Image Button
        btnCreateGroupChat = view.findViewById(R.id.btnCreateGroupChat);
        //Recycler View
        myRaposListView = view.findViewById(R.id.myRaposListView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        myRaposListView.setLayoutManager(linearLayoutManager);
        //Panel
        panelAllChats = view.findViewById(R.id.panelAllChats);
        //Relative Layout
        btnChatAll = view.findViewById(R.id.btnChatAll);
        panelIndividualChats = view.findViewById(R.id.panelIndividualChats);
        //Relative Layout
        btnPersonalChat = view.findViewById(R.id.btnPersonalChat);
        panelGroupChats = view.findViewById(R.id.panelGroupChats);
        //Relative Layout
        btnGroupChat = view.findViewById(R.id.btnGroupChat);
        //Floating Action Button
        btnAddNewChat = view.findViewById(R.id.btnAddNewChat);
        //Switch
        switchChatType = view.findViewById(R.id.switchChatType);
        //Label
        labelPersonalChat = view.findViewById(R.id.labelPersonalChat);
        //Label
        labelGroupChat = view.findViewById(R.id.labelGroupChat);
        //editText
        txtSearchChatMember = view.findViewById(R.id.txtSearchPagePermissionContact);
        //Clear search
        btnClearSearch = view.findViewById(R.id.btnClearSearch);
        //Group chat members list
        listGroupChatMembers = view.findViewById(R.id.listRapoContacts);
        //Panel Selection
        panelSelection = view.findViewById(R.id.panelSelection);
        //List Selected Contacts
        listSelContacts = view.findViewById(R.id.listSelContacts);
        LinearLayoutManager horizontalManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        listSelContacts.setLayoutManager(horizontalManager);
        //Next call to action button
        btnChatNow = view.findViewById(R.id.btnChatNow);
        //Personal Email Invite
        btnPersonalInvite = view.findViewById(R.id.btnPersonalInvite);
        //Add to group
        btnAddToGroup = view.findViewById(R.id.btnAddToPagePermissions);
        //No rapo contacts
        labelNoRapoContacts = view.findViewById(R.id.labelNoRapoContacts);
        // Chat tabs count
        txtIndividualCount = view.findViewById(R.id.txtIndividualCount);
        txtGroupCount = view.findViewById(R.id.txtGroupCount);
        //Load contacts link
        btnLoadContacts = view.findViewById(R.id.btnLoadContacts);
        // Connect me and contact permissions
        cardConnectMeViaLink = view.findViewById(R.id.cardConnectMeViaLink);
        imgRapoUser = view.findViewById(R.id.imgRapoUser);
        panelRapoUserDefault = view.findViewById(R.id.panelRapoUserDefault);
        labelRapoUserDefaultBG = view.findViewById(R.id.labelRapoUserDefaultBG);
        labelRapoUserDefaultName = view.findViewById(R.id.labelRapoUserDefaultName);
        labelConnectMeViaLink = view.findViewById(R.id.labelConnectMeViaLink);
        labelUserLinkStatus = view.findViewById(R.id.labelUserLinkStatus);
        labelUserLinkStatusIndicator = view.findViewById(R.id.labelUserLinkStatusIndicator);
        labelLinkDurationLeft = view.findViewById(R.id.labelLinkDurationLeft);

        cardAllowContacts = view.findViewById(R.id.cardAllowContacts);
        labelNoThanks = view.findViewById(R.id.labelNoThanks);
        btnAllowContacts = view.findViewById(R.id.btnAllowContacts);
    }

    public void hideLoadContacts() {
        btnLoadContacts.setVisibility(View.GONE);
    }

    public void initData() {
        checkContactsPermissions();
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        mSession = new SessionManager(getActivity().getApplicationContext()).getSharedPreferences();
        firebaseHelper = new FirebaseHelper(getActivity().getApplicationContext());
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        userAccountDAO = UserAccountDAO.getInstance(rapoDBHelper);
        channelDAO = ChannelDAO.getInstance(rapoDBHelper);
        channelConversationDAO = ChannelConversationDAO.getInstance(rapoDBHelper);
        channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(rapoDBHelper);

        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        Log.d("@UserAccountDebug", "Error :" + loggedInUserId + "#" + myAccount);
        if (convFBID != null) {
            rapoChat = channelDAO.getPageConversationByKey(convFBID);
        }
        rapoList = contactDAO.getContactListByType(new String[]{"1", "2", "3"});

        // The load-contacts button needs both session flags set.
        if (mSession.getBoolean("has_more_imei", false) && mSession.getBoolean("has_contact_permissions", false)) {
            btnLoadContacts.setVisibility(View.VISIBLE);
        } else {
            btnLoadContacts.setVisibility(View.GONE);
        }

        //Hide layout
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED || mSession.getBoolean("no_thanks_clicked", false)) {
            cardAllowContacts.setVisibility(View.GONE);
        } else {
            cardAllowContacts.setVisibility(View.VISIBLE);
        }

        updateConnectMeData(myAccount);

        initChats();
    }

    public void updateConnectMeData(final UserAccount userAccount) {
        // Copies the invite fields onto myAccount, which must already be non-null. initData passes
        // myAccount itself, so on first load this copies the object onto itself.
        myAccount.setInviteDuration(userAccount.getInviteDuration());
        myAccount.setInviteKey(userAccount.getInviteKey());
        myAccount.setInviteExpires(userAccount.getInviteExpires());
        myAccount.setInviteMessage(userAccount.getInviteMessage());

        if (myAccount.getPhoto() != null) {
            imgRapoUser.setImageBitmap(myAccount.getPhoto());
        }

        // Any earlier interval is cancelled first, so at most one countdown writes to the duration
        // label at a time.
        if (durationTimer != null) {
            durationTimer.invalidate();
            durationTimer = null;
        }

        // An expiry of 0 means the link never expires, so durationLeft stays exactly 0. A past
        // expiry makes it negative. The branches below tell "Never Expires" from "Link Expired" by
        // that sign alone.
        long tsLong = System.currentTimeMillis();
        long durationLeft = 0;
        if (userAccount.getInviteExpires() != 0) {
            durationLeft = (userAccount.getInviteExpires() - tsLong);
        }

        // An empty invite key counts as no link, the same as null.
        if (myAccount.getInviteKey() != null && myAccount.getInviteKey().length() > 0) {
            labelConnectMeViaLink.setVisibility(View.VISIBLE);
            String inviteLink = "https://app.example/join/" + myAccount.getInviteKey();
            SpannableString content = new SpannableString(inviteLink);
            content.setSpan(new UnderlineSpan(), 0, inviteLink.length(), 0);
            labelConnectMeViaLink.setText(content);
            labelUserLinkStatus.setText("ON");
            labelUserLinkStatusIndicator.setBackgroundResource(R.drawable.bg_circle_on);
        } else {
            labelConnectMeViaLink.setVisibility(View.GONE);
            labelUserLinkStatus.setText("OFF");
            labelUserLinkStatusIndicator.setBackgroundResource(R.drawable.bg_circle_off);
        }

        // The countdown runs only for a live link with time left. Every 30 s the task recomputes
        // from the expiry captured in userAccount rather than from myAccount.
        if (durationLeft > 0 && (myAccount.getInviteKey() != null && myAccount.getInviteKey().length() > 0)) {
            labelLinkDurationLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_red));
            updateDurationLeftTime(durationLeft);
            durationTimer = BasicTimers.setInterval(new Runnable() {
                @Override
                public void run() {
                    long tsLong = System.currentTimeMillis();
                    long durationLeft = (userAccount.getInviteExpires() - tsLong);
                    updateDurationLeftTime(durationLeft);
                }
            }, 30000);
            labelLinkDurationLeft.setVisibility(View.VISIBLE);
        } else if (myAccount.getInviteKey() != null && myAccount.getInviteKey().length() > 0) {
            // durationLeft is 0 only when the expiry is 0, which means the link never expires.
            if (durationLeft == 0) {
                labelLinkDurationLeft.setText("Never Expires");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_light_green));
            } else {
                labelLinkDurationLeft.setText("Link Expired");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_red));
                labelUserLinkStatus.setText("OFF");
                labelUserLinkStatusIndicator.setBackgroundResource(R.drawable.bg_circle_off);
                labelConnectMeViaLink.setVisibility(View.GONE);
            }
            labelLinkDurationLeft.setVisibility(View.VISIBLE);
        } else {
            labelLinkDurationLeft.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the remaining milliseconds into whole days, hours past those days, and minutes past
     * the hour, truncating each. For 90,061,000 ms (1 day, 1 h, 1 min, 1 s): days = 1, hours = 25
     * before the day is taken off and 1 after, minutes = 1501 % 60 = 1. Anything under 60,000 ms
     * gives 0 in all three and falls into the expired branch, as does a negative value.
     */
    private void updateDurationLeftTime(long durationLeft) {
        long days = TimeUnit.MILLISECONDS.toDays(durationLeft);
        long minutes = (durationLeft / (60 * 1000) % 60);
        long hours = (durationLeft / (60 * 60 * 1000));

        if (days > 0) {
            hours = hours - (24 * days);
            labelLinkDurationLeft.setText(days + " Day" + (days > 0 ? "s" : "") + "," + hours + " Hour" + (hours > 0 ? "s" : "") + "," + minutes + " Min left");
        } else if (hours > 0) {
            labelLinkDurationLeft.setText(hours + " Hour" + (hours > 0 ? "s" : "") + "," + minutes + " Min left");
        } else if (minutes > 0) {
            labelLinkDurationLeft.setText(minutes + " Min left");
        } else {
            labelLinkDurationLeft.setText("Link Expired");
            labelLinkDurationLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_red));
            labelUserLinkStatus.setText("OFF");
            labelUserLinkStatusIndicator.setBackgroundResource(R.drawable.bg_circle_off);
            labelConnectMeViaLink.setVisibility(View.GONE);
            // The expired branch is the only place the interval stops itself. Otherwise it keeps
            // firing every 30 s until updateConnectMeData replaces it or onDestroy cancels it.
            if (durationTimer != null) {
                durationTimer.invalidate();
                durationTimer = null;
            }
        }
    }

    private boolean isOneToOneLoading = false;
    private boolean isGroupLoading = false;
    private boolean isNotRegistered = false;
    private boolean isDataLoading = false;

    /**
     * Reloads after 1000 ms if the loading panel is showing or no chats are loaded yet.
     * isDataLoading is cleared first so an empty result shows the new-chat panel rather than the
     * spinner.
     */
    public void loadData() {
        if (panelRapoPersonalLoading.getVisibility() == View.VISIBLE || personalAllChats.size() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    panelRapoPersonalLoading.setVisibility(View.GONE);
                    isDataLoading = false;
                    initChats();
                }
            }, 1000);
        }
    }

    public void updateChatCount(final String chatKey, final int unreadCount) {
        List<RapoChat> allChats;
        List<RapoChat> individualChats;
        List<RapoChat> groupChats;
        if (chatKey != null && this.personalAllChats.size() > 0) {
            RapoChat chat = new RapoChat();
            chat.setChatKey(chatKey);
            // The probe carries only the chat key, so contains and indexOf find a chat only
            // through RapoChat equality on that key. A key not in the list triggers a full reload
            // instead. When personalAllChats is empty, nothing happens at all.
            if (this.personalAllChats.contains(chat) && rapoPersonalChatListAdapter != null) {
                allChats = this.personalAllChats;
                allChats.get(allChats.indexOf(chat)).setUnreadCount(unreadCount);
                // initChats and updateChat put the same RapoChat instances into the type lists as
                // into personalAllChats. These two updates therefore usually repeat the write
                // already made on that object.
                if (this.personalIndividualChats.contains(chat) && rapoPersonalChatListAdapter != null) {
                    individualChats = this.personalIndividualChats;
                    individualChats.get(individualChats.indexOf(chat)).setUnreadCount(unreadCount);
                }
                if (this.personalGroupChats.contains(chat) && rapoPersonalChatListAdapter != null) {
                    groupChats = this.personalGroupChats;
                    groupChats.get(groupChats.indexOf(chat)).setUnreadCount(unreadCount);
                }
                this.rapoPersonalChatListAdapter.notifyDataSetChanged();
            } else {
                Log.d("@MainBRDebug", "Chats init called!!!");
                initChats();
            }

        }
    }

    public void updateUserStatus(String userKey, int status) {
        boolean updated;
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append(userKey);
        sb.append("#");
        sb.append(status);
        Log.d("@UserStatus", sb.toString());
        RapoChatUser user = new RapoChatUser();
        user.setUserKey(userKey);
        updated = false;
        Iterator<RapoChat> chatIterator = personalAllChats.iterator();
        while(chatIterator.hasNext()){
            RapoChat chat = chatIterator.next();
            // The probe user carries only the key, so matching depends on RapoChatUser equality on
            // the user key. The list is re-sorted after the change because the new status moves
            // the user's position.
            if(chat.getRapoChatUserList().contains(user) && chat.getRapoChatUserList().indexOf(user) != -1) {
                chat.getRapoChatUserList().get(chat.getRapoChatUserList().indexOf(user)).setStatus(status);
                // Collections.sort is stable, so sorting by name first and then by status leaves
                // users ordered by status descending, with equal statuses kept in name order.
                // Swapping the two calls would make the result a plain name order.
                Collections.sort(chat.getRapoChatUserList(), RapoChatUser.SORT_BY_NAME_ASC);
                Collections.sort(chat.getRapoChatUserList(), RapoChatUser.SORT_BY_STATUS_DESC);
                updated = true;
            }
        }


        chatIterator = personalGroupChats.iterator();
        while(chatIterator.hasNext()){
            RapoChat chat = chatIterator.next();
            if(chat.getRapoChatUserList().contains(user) && chat.getRapoChatUserList().indexOf(user) != -1) {
                chat.getRapoChatUserList().get(chat.getRapoChatUserList().indexOf(user)).setStatus(status);
                Collections.sort(chat.getRapoChatUserList(), RapoChatUser.SORT_BY_NAME_ASC);
                Collections.sort(chat.getRapoChatUserList(), RapoChatUser.SORT_BY_STATUS_DESC);
                updated = true;
            }
        }


        chatIterator = personalIndividualChats.iterator();
        while(chatIterator.hasNext()){
            RapoChat chat = chatIterator.next();
            if(chat.getRapoChatUserList().contains(user) && chat.getRapoChatUserList().indexOf(user) != -1) {
                chat.getRapoChatUserList().get(chat.getRapoChatUserList().indexOf(user)).setStatus(status);
                Collections.sort(chat.getRapoChatUserList(), RapoChatUser.SORT_BY_NAME_ASC);
                Collections.sort(chat.getRapoChatUserList(), RapoChatUser.SORT_BY_STATUS_DESC);
                updated = true;
            }
        }

        RapoPersonalChatListAdapter adapter = this.rapoPersonalChatListAdapter;
        if ((adapter != null) && (updated)) {
            adapter.notifyDataSetChanged();
            Log.d("@UserStatus", "Updated");
        }
    }

    /**
     * The user is read from the database, and only the thumbnail is copied into every matching
     * chat entry. An unknown key changes nothing.
     */
    public void updateUserThumbnail(String userKey) {
        RapoChatUser chatUser = null;
        chatUser = this.channelDAO.getConversationUser(userKey);
        if (chatUser != null) {
            boolean updated = false;
            for (RapoChat chat : this.personalAllChats) {
                if ((chat.getRapoChatUserList().contains(chatUser)) && (chat.getRapoChatUserList().indexOf(chatUser) != -1)) {
                    chat.getRapoChatUserList().get(chat.getRapoChatUserList().indexOf(chatUser)).setThumbnail(chatUser.getThumbnail());
                    updated = true;
                }
            }
            for (RapoChat chat : this.personalGroupChats) {
                if ((chat.getRapoChatUserList().contains(chatUser)) && (chat.getRapoChatUserList().indexOf(chatUser) != -1)) {
                    chat.getRapoChatUserList().get(chat.getRapoChatUserList().indexOf(chatUser)).setThumbnail(chatUser.getThumbnail());
                    updated = true;
                }
            }
            for (RapoChat chat : this.personalIndividualChats) {
                if ((chat.getRapoChatUserList().contains(chatUser)) && (chat.getRapoChatUserList().indexOf(chatUser) != -1)) {
                    chat.getRapoChatUserList().get(chat.getRapoChatUserList().indexOf(chatUser)).setThumbnail(chatUser.getThumbnail());
                    updated = true;
                }
            }
            RapoPersonalChatListAdapter adapter = this.rapoPersonalChatListAdapter;
            if ((adapter != null) && (updated)) {
                adapter.notifyDataSetChanged();
                Log.d("@UserStatus", "Updated");
            }
        }
    }

    /**
     * Reloads chats of types 1 and 2 from the database and rebinds the list. It replaces all three
     * lists, so references held to the old lists go stale. It touches views and must run on the UI
     * thread.
     */
    public void initChats() {
        Log.d("@UserStatus", "all chat data updated!!!");
        this.personalAllChats = new ArrayList();
        this.personalIndividualChats = new ArrayList();
        this.personalGroupChats = new ArrayList();
        this.personalAllChats = this.channelDAO.getPageConversationsByType(null, new String[]{"1", "2"});
        Collections.sort(this.personalAllChats, new RapoChat.SortByUpdatedDate());
        for (RapoChat chat : this.personalAllChats) {
            // The same two-pass sort as in updateUserStatus: status descending, with ties broken
            // by ascending name. The name pass has to run first.
            Collections.sort(chat.getRapoChatUserList(), RapoChatUser.SORT_BY_NAME_ASC);
            Collections.sort(chat.getRapoChatUserList(), RapoChatUser.SORT_BY_STATUS_DESC);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Size :");
        sb.append(this.personalAllChats.size());
        Log.d("@RapoChats", sb.toString());
        // The adapter starts on the combined list, and showChatList may then switch it to the
        // selected tab.
        this.rapoPersonalChatListAdapter = new RapoPersonalChatListAdapter(getContext(), this.loggedInUserId, this.personalAllChats, this);
        this.myRaposListView.setAdapter(this.rapoPersonalChatListAdapter);

        Log.d(LOG_TAG,"Chats Size :"+this.personalAllChats.size());
        LinearLayout personalChatsPanel = this.panelPersonalChats;
        if (this.personalAllChats.size() > 0) {
            personalChatsPanel = panelPersonalChats;
            personalChatsPanel.setVisibility(View.VISIBLE);
            panelNewPersonalChat.setVisibility(View.GONE);
            panelRapoPersonalLoading.setVisibility(View.GONE);
        }else{
            personalChatsPanel.setVisibility(View.GONE);
            // With no chats, the loading panel shows while setDataLoading(true) is in effect.
            // Otherwise the new-chat panel shows.
            if(isDataLoading){
                panelRapoPersonalLoading.setVisibility(View.VISIBLE);
            }else{
                panelNewPersonalChat.setVisibility(View.VISIBLE);
            }
        }

        for (RapoChat chat : this.personalAllChats) {
            if (chat.getType() == 1) {
                if (!this.personalIndividualChats.contains(chat)) {
                    this.personalIndividualChats.add(chat);
                } else {
                    List<RapoChat> individualChats = this.personalIndividualChats;
                    individualChats.set(individualChats.indexOf(chat), chat);
                }
            } else if (chat.getType() == 2) {
                if (!this.personalGroupChats.contains(chat)) {
                    this.personalGroupChats.add(chat);
                } else {
                    List<RapoChat> groupChats = this.personalGroupChats;
                    groupChats.set(groupChats.indexOf(chat), chat);
                }
            }
        }
        showTabIndicator();
        // Runs on every reload. The setOn...Listener calls replace earlier listeners, but
        // addTextChangedListener adds one more watcher on each call.
        initListeners();
        initButtons();
    }

    /**
     * Rebuilds the contact picker for the search text in params[0], where "" means no filter. The
     * adapter is created off the UI thread, and only button visibility is posted back to it.
     * Selections from the previous adapter are carried into the new one.
     */
    private class GroupNewContactsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String[] params) {
            try {
                rapoList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1", "2"}, params[0]);
                Log.d("@RapoMainPersonal", "Rapo list size:" + rapoList.size());
                addGroupSelectedContacts();
                rapoGroups = null;
                rapoGroups = getContactGroupList(rapoList);

                List<Contact> selContacts = new ArrayList<>();
                if (rapoAdapter != null){
                    selContacts = rapoAdapter.getSelContacts();
                }
                rapoAdapter = null;
                // Selected contacts are taken from the old adapter before it is dropped. Without
                // this, every keystroke would clear the group selection.
                rapoAdapter = new NewChatStickyListAdapter(getContext(), rapoList, rapoGroups, params[0], selContacts, RapoMainPersonalFragment.this);
                updateGroupSelectedContacts();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Chat Now or Add to Group appears only when the text is a full email or
                        // phone number and no local contact matched it.
                        if (params[0] != null && (params[0].matches(emailPattern) || params[0].matches(phonePattern)) && rapoList.size() == 0) {
                            if (switchChatType.isChecked()) {
                                btnAddToGroup.setVisibility(View.VISIBLE);
                                btnChatNow.setVisibility(View.GONE);
                            } else {
                                btnChatNow.setVisibility(View.VISIBLE);
                                btnAddToGroup.setVisibility(View.GONE);
                            }
                        } else {
                            if (switchChatType.isChecked()) {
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
            // This runs on the UI thread after doInBackground. rapoAdapter must be non-null here,
            // so an exception before the adapter was built makes getSelContacts throw.
            listGroupChatMembers.setAdapter(rapoAdapter);
            Log.d("@RapoMainPersonal", "Rapo list set to list!!!");
            updateSelectionToolbar(rapoAdapter.getSelContacts());
        }
    }

    private void checkContactsPermissions() {
        // Below API 23 permissions are granted at install time, so they count as held. From 23 on,
        // all five must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                hasContactPermissions = true;
            } else {
                hasContactPermissions = false;
            }
        } else {
            hasContactPermissions = true;
        }
    }

    public void updateChat(final String chatKey) {
        try {
            RapoChat personalChat = new RapoChat();
            personalChat.setChatKey(chatKey);
            RapoChat rapoChatFromDatabase = channelDAO.getPageConversationByKey(chatKey);
            // A chat not yet shown is appended to personalAllChats and to the list for its type (1
            // individual, 2 group). Other type values go only into the all-chats list.
            if (!this.personalAllChats.contains(personalChat)) {
                this.personalAllChats.add(rapoChatFromDatabase);
                if (rapoChatFromDatabase.getType() == 1) {
                    this.personalIndividualChats.add(rapoChatFromDatabase);
                } else if (rapoChatFromDatabase.getType() == 2) {
                    this.personalGroupChats.add(rapoChatFromDatabase);
                }
            } else {
                // For a known chat, the message fields are copied onto the instance already on
                // screen rather than replacing it. That instance is shared with the type lists, so
                // they see the change without their own update.
                RapoChat conv = this.personalAllChats.get(this.personalAllChats.indexOf(rapoChatFromDatabase));
                conv.setLastMsgId(rapoChatFromDatabase.getLastMsgId());
                conv.setLastMsgText(rapoChatFromDatabase.getLastMsgText());
                conv.setLastUpdateDate(rapoChatFromDatabase.getLastUpdateDate());
                conv.setRapoChatMessageList(rapoChatFromDatabase.getRapoChatMessageList());
                conv.setUnreadCount(rapoChatFromDatabase.getUnreadCount());
            }
            // All three lists are re-sorted because the adapter may be bound to any one of them,
            // depending on the selected tab.
            Collections.sort(this.personalAllChats, new RapoChat.SortByUpdatedDate());
            Collections.sort(this.personalIndividualChats, new RapoChat.SortByUpdatedDate());
            Collections.sort(this.personalGroupChats, new RapoChat.SortByUpdatedDate());
            if (rapoPersonalChatListAdapter != null && panelPersonalChats.getVisibility() == View.VISIBLE) {
                rapoPersonalChatListAdapter.notifyDataSetChanged();
            } else {
                initChats();
            }
            showTabIndicator();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteChat(final String conversationKey) {
        try {
            RapoChat personalChat = new RapoChat();
            personalChat.setChatKey(conversationKey);
            // Remove the chat from every list it appears in
            if (personalAllChats.contains(personalChat)) {
                personalAllChats.remove(personalChat);
            }
            if (personalIndividualChats.contains(personalChat)) {
                personalIndividualChats.remove(personalChat);
            }
            if (this.personalGroupChats.contains(personalChat))  {
                this.personalGroupChats.remove(personalChat);
            }

            // Removing the last chat calls for a full rebuild so the empty-state panel replaces
            // the list. Otherwise a refresh of the current adapter is enough.
            if(personalAllChats.size() == 0){
                initChats();
            }else {
                rapoPersonalChatListAdapter.notifyDataSetChanged();
            }
            showTabIndicator();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showChatList() {
        // Re-selects the tab that was active before a rebuild. If that tab's list is empty, no
        // click happens and the all-chats adapter from initChats stays bound.
        if (selChatType == -1 && personalAllChats.size() > 0) {
            btnChatAll.performClick();
        } else if (selChatType == 1 && personalIndividualChats.size() > 0) {
            btnPersonalChat.performClick();
        } else if (selChatType == 2 && (personalGroupChats.size() > 0)) {
            btnGroupChat.performClick();
        }
    }

    private void initListeners() {
        cardConnectMeViaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FragmentManager f = getActivity().getSupportFragmentManager();
                    RapoPersonalInviteDialogFragment dialogFragment = new RapoPersonalInviteDialogFragment();
                    dialogFragment.show(f, "personal_invite");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //Allow permission
        labelNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSession.edit().putBoolean("no_thanks_clicked", true).commit();
                cardAllowContacts.setVisibility(View.GONE);
            }
        });
        btnAllowContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.getConnectivityStatus(getContext().getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                    Toast.makeText(getContext(), "Please check your network!", Toast.LENGTH_SHORT).show();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                            btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                            btnAllowContacts.setEnabled(false);
                            allowContacts();
                        } else {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) && shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 56459);
                            } else {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.GET_ACCOUNTS}, 56459);
                            }
                        }
                    } else {
                        btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                        btnAllowContacts.setEnabled(false);
                        allowContacts();
                    }
                }
            }
        });
        btnLoadContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnLoadContacts.setBackgroundResource(R.drawable.bg_btn6);
                btnLoadContacts.setEnabled(false);
                // The broadcast carries doFromThisDevice so the download uses this device's
                // contacts.
                Intent intent = new Intent("download_myrapos");
                intent.putExtra("doFromThisDevice", true);
                intent.setAction("download_myrapos");
                getContext().sendBroadcast(intent);
            }
        });
        //Click Listener - Chat All
        btnChatAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selChatType = -1;
                btnChatAll.setBackgroundResource(R.drawable.bg_tab_select);
                btnPersonalChat.setBackgroundResource(0);
                btnGroupChat.setBackgroundResource(0);
                Collections.sort(personalAllChats,new RapoChat.SortByUpdatedDate());
                // Each tab gets a new adapter over its own list. rapoPersonalChatListAdapter then
                // always refers to the visible tab, and that is the adapter the update methods
                // refresh.
                rapoPersonalChatListAdapter = new RapoPersonalChatListAdapter(getContext(), loggedInUserId, personalAllChats, RapoMainPersonalFragment.this);
                myRaposListView.setAdapter(rapoPersonalChatListAdapter);

            }
        });
        btnPersonalChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selChatType = 1;
                btnChatAll.setBackgroundResource(0);
                btnPersonalChat.setBackgroundResource(R.drawable.bg_tab_select);
                btnGroupChat.setBackgroundResource(0);
                Collections.sort(personalIndividualChats,new RapoChat.SortByUpdatedDate());
                rapoPersonalChatListAdapter = new RapoPersonalChatListAdapter(getContext(), loggedInUserId, personalIndividualChats, RapoMainPersonalFragment.this);
                myRaposListView.setAdapter(rapoPersonalChatListAdapter);
            }
        });
        btnGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selChatType = 2;
                btnChatAll.setBackgroundResource(0);
                btnPersonalChat.setBackgroundResource(0);
                btnGroupChat.setBackgroundResource(R.drawable.bg_tab_select);
                Collections.sort(personalGroupChats,new RapoChat.SortByUpdatedDate());
                rapoPersonalChatListAdapter = new RapoPersonalChatListAdapter(getContext(), loggedInUserId, personalGroupChats, RapoMainPersonalFragment.this);
                myRaposListView.setAdapter(rapoPersonalChatListAdapter);

            }
        });
        //Create new chat
        btnAddNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.startNewPersonalChat();
            }
        });
        switchChatType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning group mode off clears every selection. rapoAdapter must exist by then,
                // and it is created by GroupNewContactsTask.
                if (isChecked) {
                    panelNewGroupTitle.setVisibility(View.VISIBLE);
                } else {
                    panelNewGroupTitle.setVisibility(View.GONE);
                    rapoAdapter.clearSelections();
                    if (selectContactAdapter != null) {
                        selectContactAdapter.clearSelections();
                    }
                    panelSelection.setVisibility(View.GONE);
                }
                if ((txtSearchChatMember.getText().toString().matches(emailPattern) || txtSearchChatMember.getText().toString().matches(phonePattern)) && rapoList.size() == 0) {
                    if (isChecked) {
                        btnAddToGroup.setVisibility(View.VISIBLE);
                        btnChatNow.setVisibility(View.GONE);
                        btnPersonalInvite.setVisibility(View.GONE);
                    } else {
                        btnChatNow.setVisibility(View.VISIBLE);
                        btnAddToGroup.setVisibility(View.GONE);
                    }
                } else {
                    if (isChecked) {
                        btnAddToGroup.setVisibility(View.GONE);
                    } else {
                        btnChatNow.setVisibility(View.GONE);
                        btnPersonalInvite.setVisibility(View.GONE);
                    }
                }
            }
        });
        labelPersonalChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked notifies the switch listener only when the state actually changes.
                switchChatType.setChecked(false);
            }
        });
        labelGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchChatType.setChecked(true);
            }
        });
        txtSearchChatMember.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    try {
                        if (s.length() > 0) {
                            btnClearSearch.setVisibility(View.VISIBLE);
                        } else {
                            btnClearSearch.setVisibility(View.GONE);
                        }
                        if ((txtSearchChatMember.getText().toString().matches(emailPattern) || txtSearchChatMember.getText().toString().matches(phonePattern)) && rapoList.size() == 0) {
                            if (switchChatType.isChecked()) {
                                btnAddToGroup.setVisibility(View.VISIBLE);
                                btnChatNow.setVisibility(View.GONE);
                                btnPersonalInvite.setVisibility(View.GONE);
                            } else {
                                btnChatNow.setVisibility(View.VISIBLE);
                                btnAddToGroup.setVisibility(View.GONE);
                            }
                        } else {
                            if (switchChatType.isChecked()) {
                                btnAddToGroup.setVisibility(View.GONE);
                            } else {
                                btnChatNow.setVisibility(View.GONE);
                                btnPersonalInvite.setVisibility(View.GONE);
                            }
                        }
                        new GroupNewContactsTask().execute(s.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which reruns the search with "".
                txtSearchChatMember.setText("");
                btnClearSearch.setVisibility(View.GONE);
            }
        });
        btnAddToGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnAddToGroup.setClickable(false);
                btnAddToGroup.setBackgroundResource(R.drawable.bg_btn6);
                addNewEmailContact(txtSearchChatMember.getText().toString());
            }
        });
        // Chat Now
        btnChatNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Self-chat is blocked only when the typed text equals the account email exactly.
                if ((myAccount != null && myAccount.getEmailId() != null) && myAccount.getEmailId().equals(txtSearchChatMember.getText().toString())) {
                    Toast.makeText(getContext(), "Sorry, You can not do self chat!!!", Toast.LENGTH_SHORT).show();
                } else {
                    progressbarPersonal.setVisibility(View.VISIBLE);
                    btnChatNow.setBackgroundResource(R.drawable.bg_btn6);
                    btnChatNow.setEnabled(false);

                    Map<String, Object> user = new HashMap<>();
                    user.put("udata", txtSearchChatMember.getText().toString());
                    // The type field is omitted when the text matches neither pattern.
                    if (txtSearchChatMember.getText().toString().matches(emailPattern)) {
                        user.put("type", "email");
                    } else if (txtSearchChatMember.getText().toString().matches(phonePattern)) {
                        user.put("type", "phone");
                    }
                    Log.d("@EmailChat","#"+user);
                    mFunctions.getHttpsCallable("getUserByEmailOrPhone").call(user).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                btnChatNow.setBackgroundResource(R.drawable.bg_btn3);
                                btnChatNow.setEnabled(true);
                                progressbarPersonal.setVisibility(View.GONE);
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                Log.d("@EmailChat", "#RESP:" + result);
                                // "ok" opens the chat with the returned conversation key. "fail"
                                // means no such user, so the invite button replaces Chat Now.
                                if (result != null && result.get("status").toString().equals("ok")) {
                                    String conversationKey = result.get("conkey") != null ? result.get("conkey").toString() : "";
                                    Contact emailContact = new Contact();
                                    emailContact.setRapoUserId(String.valueOf(result.get("key")));
                                    emailContact.setDispName(String.valueOf(result.get("name")));
                                    emailContact.setColorCode(String.valueOf(result.get("color_code")));
                                    emailContact.setEmail(String.valueOf(result.get("email")));
                                    emailContact.setMobileNo(String.valueOf(result.get("mobile")));
                                    emailContact.setThumbUrl(String.valueOf(result.get("thumb")));
                                    openChat(emailContact, conversationKey);
                                } else if (result != null && result.get("status").toString().equals("fail")) {
                                    Toast.makeText(getContext(), "User does not exist with this " + txtSearchChatMember.getText().toString() + ". Please send an invite.", Toast.LENGTH_LONG).show();
                                    btnPersonalInvite.setVisibility(View.VISIBLE);
                                    btnChatNow.setVisibility(View.GONE);
                                } else {
                                    Toast.makeText(getContext(), "Chatnow request failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                btnChatNow.setBackgroundResource(R.drawable.bg_btn3);
                                btnChatNow.setEnabled(true);
                                progressbarPersonal.setVisibility(View.GONE);
                                Toast.makeText(getContext(), "Chatnow request failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        //Email Invite
        btnPersonalInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtSearchChatMember.getText().toString().matches(emailPattern)) {

                } else if (txtSearchChatMember.getText().toString().matches(phonePattern)) {

                }
                btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn6);
                btnPersonalInvite.setEnabled(false);
                progressbarPersonal.setVisibility(View.VISIBLE);
                final String email = txtSearchChatMember.getText().toString();
                Map<String, Object> map = new HashMap<>();
                map.put("email", email);
                mFunctions.getHttpsCallable("sendEmailInvite").call(map).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {

                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            // Every branch below restores the invite button and hides the progress
                            // bar, so the button can be used again after any outcome.
                            if (task.isSuccessful()) {
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                                    Toast.makeText(getContext(), "Invite email has been sent to " + email + " successfully!", Toast.LENGTH_SHORT).show();
                                    btnClearSearch.performClick();
                                    btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn2);
                                    btnPersonalInvite.setEnabled(true);
                                    progressbarPersonal.setVisibility(View.GONE);
                                } else {
                                    Toast.makeText(getContext(), "Invite error!!!", Toast.LENGTH_SHORT).show();
                                    btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn2);
                                    btnPersonalInvite.setEnabled(true);
                                    progressbarPersonal.setVisibility(View.GONE);
                                }
                            } else {
                                Toast.makeText(getContext(), "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn2);
                                btnPersonalInvite.setEnabled(true);
                                progressbarPersonal.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "Invite error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            btnPersonalInvite.setBackgroundResource(R.drawable.bg_btn2);
                            btnPersonalInvite.setEnabled(true);
                            progressbarPersonal.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        btnCreateGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String groupTitle = txtGroupChatTitle.getText().toString();
                // fetching selected contacts
                List<Contact> selContacts = rapoAdapter.getSelContacts();
                List<Contact> deletedContacts = rapoAdapter.getDelContacts();
                // A title is required only when creating a group. When editing (rapoChat set), an
                // empty title is accepted.
                if (rapoChat == null && (groupTitle == null || groupTitle.equals(""))) {
                    txtGroupChatTitle.requestFocus();
                    Toast.makeText(getContext(), "Please enter group title!!!", Toast.LENGTH_SHORT).show();
                } else if (selContacts == null || selContacts.size() == 0) {
                    Toast.makeText(getContext(), "Please select group contacts!!!", Toast.LENGTH_SHORT).show();
                } else {
                    for (Contact selContact : selContacts) {
                        Log.d(LOG_TAG, selContact.getDispName() + "#" + selContact.getRole() + "##" + selContact.getPersonalChannelFBID() + "#" + selContact.getColorCode());
                    }

                    if (rapoChat != null) {
                        Log.d(LOG_TAG, "Need to update group chat members!!!" + deletedContacts.size());
                        try {
                            JSONObject chatUserRole = new JSONObject();
                            // Each participant maps to [role, leaveStatus], keyed by email for
                            // email-chat contacts and by user id otherwise. Existing members keep
                            // their leave status, while newly added ones get 0. For example,
                            // {"id1":[1,0]}.
                            for (Contact selContact : selContacts) {
                                RapoChatUser conversationUser = new RapoChatUser();
                                conversationUser.setUserKey(selContact.getRapoUserId());
                                JSONArray userData = new JSONArray();
                                userData.put(selContact.getRole());
                                if (rapoChat.getRapoChatUserList().contains(conversationUser)) {
                                    userData.put(rapoChat.getRapoChatUserList().get(rapoChat.getRapoChatUserList().indexOf(conversationUser)).getLeaveStatus());
                                } else {
                                    userData.put(0);
                                }
                                if (selContact.getHasEmailChat() == 1) {
                                    chatUserRole.put(selContact.getEmail(), userData);
                                } else {
                                    chatUserRole.put(selContact.getRapoUserId(), userData);
                                }
                            }
                            Map<String, Object> map = new HashMap<>();
                            map.put("users", chatUserRole.toString());
                            map.put("conkey", rapoChat.getChatKey());
                            mFunctions.getHttpsCallable("updateChatUsers").call(map).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            JSONObject data = new JSONObject(task.getResult().getData().toString());
                                            Log.d("@Update group chat", String.valueOf(data));
                                            if (data.getString("status").equals("ok")) {
                                                Toast.makeText(getContext(), groupTitle + " is updated successfully!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getContext(), "Creating new chat failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), "Creating new chat failed!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            // Generate Change participants call
                            JSONObject selParticipants = new JSONObject();
                            // The second request sends the same participants as a simple
                            // id-to-role map, with the same email-or-id key choice as above.
                            for (Contact selContact : selContacts) {
                                if (selContact.getHasEmailChat() == 1) {
                                    selParticipants.put(selContact.getEmail(), selContact.getRole());
                                } else {
                                    selParticipants.put(selContact.getRapoUserId(), selContact.getRole());
                                }
                            }

                            FormBody formData = new FormBody.Builder()
                                    .add("ekey", loggedInUserId)
                                    .add("conkey", rapoChat.getChatKey() == null ? "" : rapoChat.getChatKey())
                                    .add("users", String.valueOf(selParticipants))
                                    .build();
                            Log.d("@NewChat", loggedInUserId + "#" + rapoChat.getChatKey() + "##" + selParticipants);
                            Request request = new Request.Builder().url("https://www.app.example/channel/updateCannelUsers").post(formData).build();
                            OKHttpSingleTon.getInstance(getContext()).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                // OkHttp calls back on a background thread, so every view or Toast
                                // call here goes through runOnUiThread.
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "Update group members failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    e.printStackTrace();
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response != null && !response.isSuccessful()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), "Update group members failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        throw new IOException("Error :" + response);
                                    }
                                    try {
                                        Log.d("@NewChat", String.valueOf(response));
                                        Log.d("@NewChat", String.valueOf(response.body()));
                                        JSONObject resp = new JSONObject(response.body().string());
                                        Log.d("@NewChat", String.valueOf(resp));
                                        if (resp.getString("status").equals("ok")) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // The success Toast is delayed 200 ms per selected
                                                    // contact. For example, 5 contacts give 1000 ms.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(getContext(), rapoChat.getTitle() + " is updated successfully!!!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }, (200 * selContacts.size()));
                                                }
                                            });
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONArray newConversationUsers = new JSONArray();
                            // New-group participants use category and type "E" for email-chat
                            // contacts and "R" otherwise, with an empty thumb instead of null.
                            for (Contact selContact : selContacts) {
                                JSONObject contact = new JSONObject();
                                if (selContact.getHasEmailChat() == 1) {
                                    contact.put("category", "E");
                                    contact.put("type", "E");
                                    contact.put("id", selContact.getEmail());
                                    contact.put("name", selContact.getDispName());
                                    contact.put("role", selContact.getRole());
                                    contact.put("color_code", selContact.getColorCode());
                                    contact.put("thumb", selContact.getThumbUrl() != null ? selContact.getThumbUrl() : "");
                                } else {
                                    contact.put("category", "R");
                                    contact.put("type", "R");
                                    contact.put("id", selContact.getRapoUserId());
                                    contact.put("name", selContact.getDispName());
                                    contact.put("role", selContact.getRole());
                                    contact.put("color_code", selContact.getColorCode());
                                    contact.put("thumb", selContact.getThumbUrl() != null ? selContact.getThumbUrl() : "");
                                }
                                newConversationUsers.put(contact);
                            }

                            // Empty channel, page and conversation keys along with new_conv_users
                            // tell RapoChatActivity to start a new group. Request code 1117 is
                            // shared with openChat.
                            Intent conversationIntent = new Intent(getContext(), RapoChatActivity.class);
                            conversationIntent.putExtra("channel_key", "");
                            conversationIntent.putExtra("page_key", "");
                            conversationIntent.putExtra("conv_key", "");
                            conversationIntent.putExtra("new_conv_users", newConversationUsers.toString());
                            conversationIntent.putExtra("group_title", groupTitle);
                            conversationIntent.putExtra("from", "group");
                            conversationIntent.putExtra("email_id", "");
                            startActivityForResult(conversationIntent, 1117);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Group Chat contacts data
        if (personalAllChats.size() == 0) {
            new GroupNewContactsTask().execute("");
        }
    }

    private void initButtons() {
        // The All, Individual and Group tabs appear only when both kinds of chat exist. Otherwise
        // the combined list is shown without tabs.
        if (personalAllChats.size() > 0) {
            btnAddNewChat.show();
            if (personalIndividualChats.size() > 0 && personalGroupChats.size() > 0) {
                panelAllChats.setVisibility(View.VISIBLE);
                panelIndividualChats.setVisibility(View.VISIBLE);
                panelGroupChats.setVisibility(View.VISIBLE);
                showChatList();
            }else{
                panelAllChats.setVisibility(View.GONE);
                panelIndividualChats.setVisibility(View.GONE);
                panelGroupChats.setVisibility(View.GONE);
            }

        } else {
            panelAllChats.setVisibility(View.GONE);
            panelIndividualChats.setVisibility(View.GONE);
            panelGroupChats.setVisibility(View.GONE);
            btnAddNewChat.hide();
        }
    }

    /**
     * Sets the public unread flags and shows a tab badge when any chat of that kind has unread
     * messages.
     */
    public void showTabIndicator() {
        hasPersonalUnreadCount = false;
        hasGroupUnreadCount = false;
        if (personalAllChats != null) {
            for (RapoChat rapoChat : personalIndividualChats) {
                if (rapoChat.getUnreadCount() > 0) {
                    hasPersonalUnreadCount = true;
                    break;
                }
            }
            for (RapoChat rapoChat : personalGroupChats) {
                if (rapoChat.getUnreadCount() > 0) {
                    hasGroupUnreadCount = true;
                    break;
                }
            }

            if (hasPersonalUnreadCount) {
                txtIndividualCount.setVisibility(View.VISIBLE);
            } else {
                txtIndividualCount.setVisibility(View.GONE);
            }

            if (hasGroupUnreadCount) {
                txtGroupCount.setVisibility(View.VISIBLE);
            } else {
                txtGroupCount.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Asks for the contact download by broadcast and hides the permission card.
     */
    private void allowContacts() {
        try {
            Intent intent = new Intent("download_myrapos");
            intent.putExtra("doFromThisDevice", true);
            intent.setAction("download_myrapos");
            getContext().sendBroadcast(intent);
            cardAllowContacts.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Editing an existing group chat counts as group mode whatever the switch shows.
     */
    public boolean isGroupChat() {
        if (rapoChat != null && rapoChat.getType() == 2) {
            return true;
        } else {
            return switchChatType.isChecked();
        }
    }

    /**
     * Uses the conversation id cached on the contact when present. Otherwise it asks the server,
     * stores any returned key on the contact in the database, and opens the chat. If no key is
     * returned, the chat still opens with an empty key.
     */
    public void openChatWindow(Contact userContact) {
        try {
            if (userContact.getConversationId() != null && ((userContact.getConversationId() != null && userContact.getConversationId().length() != 0))) {
                openChat(userContact, userContact.getConversationId());
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("user", userContact.getRapoUserId());
                mFunctions.getHttpsCallable("getPersonalConv").call(map).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                            String conversationKey = "";
                            if (result != null && result.get("status") != null && result.get("status").toString().equals("ok") && result.containsKey("conkey")) {
                                conversationKey = result.get("conkey").toString();
                                userContact.setConversationId(conversationKey);
                                boolean status = contactDAO.updateContactConversationId(userContact);
                                if (status) {
                                    Log.d("@ContactChat", "Contact conversation id updated!!!");
                                }
                            }
                            rapoAdapter.notifyDataSetChanged();
                            openChat(userContact, conversationKey);
                        } else {
                            Toast.makeText(getContext(), "Creating personal chat failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a single-participant payload with role 0 for the other user. A null or empty key is
     * passed on as "".
     */
    private void openChat(Contact userContact, String conversationKey) {
        try {
            Log.d("@ContactChat", "#" + conversationKey);
            JSONArray newConversationUsers = new JSONArray();
            JSONObject conversationUser = new JSONObject();
            conversationUser.put("category", "R");
            conversationUser.put("type", "R");
            conversationUser.put("id", userContact.getRapoUserId());
            conversationUser.put("user_name", userContact.getDispName());
            conversationUser.put("color_code", userContact.getColorCode());
            conversationUser.put("role", 0);
            conversationUser.put("thumb", userContact.getThumbUrl() != null ? userContact.getThumbUrl() : "");
            newConversationUsers.put(conversationUser);
            Intent conversationIntent = new Intent(getContext(), RapoChatActivity.class);
            conversationIntent.putExtra("channel_key", "");
            conversationIntent.putExtra("page_key", "");
            conversationIntent.putExtra("contact_id", userContact.getRapoUserId());
            conversationIntent.putExtra("conv_key", (conversationKey == null || conversationKey.length() <= 0) ? "" : conversationKey);
            conversationIntent.putExtra("new_conv_users", newConversationUsers.toString());
            conversationIntent.putExtra("group_title", "");
            conversationIntent.putExtra("from", "contacts");
            conversationIntent.putExtra("email_id", "");
            startActivityForResult(conversationIntent, 1117);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateSelection(boolean isAdd, Contact userContact) {
        if (isGroupChat()) {
            if (isAdd) {
                Log.d("@GroupSelAdapter", "Contact added");
                if (!rapoAdapter.getSelContacts().contains(userContact)) {
                    rapoAdapter.getSelContacts().add(userContact);
                }
                if (userContact.getType() == 0 && rapoAdapter.getDelContacts().contains(userContact)) {
                    rapoAdapter.getDelContacts().remove(userContact);
                }
            } else {
                Log.d("@GroupSelAdapter", "Contact removed");
                if (userContact.getType() == 0 && !rapoAdapter.getDelContacts().contains(userContact)) {
                    rapoAdapter.getDelContacts().add(userContact);
                }
                rapoAdapter.getSelContacts().remove(userContact);
            }
            updateSelectionToolbar(rapoAdapter.getSelContacts());
        } else {
            openChatWindow(userContact);
        }
    }

    @Override
    public int getChatType() {
        return switchChatType.isChecked() ? 1 : 0;
    }

    /**
     * Returns the contact for the first participant who is not the logged-in user. It returns null
     * when every participant is that user or the list is empty.
     */
    private Contact getConversationContact(ChannelConversation channelConversation) {
        for (ChannelConversationUser channelConversationUser : channelConversation.getConversationUserList()) {
            if (!channelConversationUser.getUserRapoId().equals(loggedInUserId)) {
                return contactDAO.getContactByRuId(channelConversationUser.getUserRapoId());
            }
        }
        return null;
    }

    /**
     * Opens an existing conversation by its key alone, without waiting for a result.
     */
    @Override
    public void onChatClick(RapoChat rapoChat) {
        try {
            Intent conversationIntent = new Intent(getContext(), RapoChatActivity.class);
            conversationIntent.putExtra("channel_key", "");
            conversationIntent.putExtra("page_key", "");
            conversationIntent.putExtra("conv_key", rapoChat.getChatKey());
            conversationIntent.putExtra("new_conv_users", "");
            conversationIntent.putExtra("group_title", "");
            conversationIntent.putExtra("from", "personal");
            conversationIntent.putExtra("email_id", "");
            startActivity(conversationIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addGroupSelectedContacts() {
        if (rapoChat != null) {
            // Each member found in rapoList is moved to index 0. As a result, members end up in
            // the reverse of the SORT_BY_TYPE_NAME_DESC order and ahead of all other contacts.
            Collections.sort(rapoChat.getRapoChatUserList(), RapoChatUser.SORT_BY_TYPE_NAME_DESC);
            for (RapoChatUser rapoChatUser : rapoChat.getRapoChatUserList()) {
                Contact userContact = new Contact();
                userContact.setRapoUserId(rapoChatUser.getUserKey());
                if (rapoList.contains(userContact)) {
                    Contact contact = rapoList.get(rapoList.indexOf(userContact));
                    if (contact != null) {
                        // Type 0 marks a contact as an existing member. It is the first header,
                        // "PEOPLE IN GROUP", in getContactGroupList, and the type that
                        // updateSelection tracks for deletion.
                        contact.setType(0);
                        contact.setRole(rapoChatUser.getUserType());
                        int pos = rapoList.indexOf(userContact);
                        rapoList.remove(pos);
                        rapoList.add(0, contact);
                    }
                } else {
                    // The logged-in user never appears in the contact list. A member entry for
                    // them is built from myAccount with role 2 and added only when editing a chat
                    // they belong to.
                    if (rapoChatUser.getUserKey().equals(loggedInUserId)) {
                        Contact rapoUserContact = new Contact();
                        rapoUserContact.setType(0);
                        rapoUserContact.setRole(2);
                        rapoUserContact.setRapoUserId(loggedInUserId);
                        rapoUserContact.setMobileNo(myAccount.getCountryCode() + myAccount.getMobileNo());
                        rapoUserContact.setChannelFBID(personalChannelFBID);
                        rapoUserContact.setPersonalChannelFBID(personalChannelFBID);
                        rapoUserContact.setDispName(myAccount.getUserName());
                        rapoUserContact.setThumbUrl(myAccount.getPhoto_url() != null ? myAccount.getPhoto_url() : "");
                        rapoUserContact.setColorCode(myAccount.getColorCode());
                        if (!rapoList.contains(rapoUserContact)) {
                            rapoList.add(0, rapoUserContact);
                        }
                    }

                }
            }
        }
    }

    /**
     * Pre-selects every existing member in the freshly built adapter. The contains checks keep a
     * member from being added twice when the search reruns.
     */
    private void updateGroupSelectedContacts() {
        if (rapoChat != null) {
            for (RapoChatUser rapoChatUser : rapoChat.getRapoChatUserList()) {
                Contact userContact = new Contact();
                userContact.setRapoUserId(rapoChatUser.getUserKey());
                if (rapoList.contains(userContact)) {
                    Contact contact = rapoList.get(rapoList.indexOf(userContact));
                    if (contact != null) {
                        if (!rapoAdapter.getSelContacts().contains(contact)) {
                            contact.setRole(rapoChatUser.getUserType());
                            rapoAdapter.getSelContacts().add(contact);
                        }
                    }
                } else {
                    if (rapoChatUser.getUserKey().equals(loggedInUserId)) {
                        Contact rapoUserContact = new Contact();
                        rapoUserContact.setRole(2);
                        rapoUserContact.setRapoUserId(loggedInUserId);
                        rapoUserContact.setMobileNo(myAccount.getCountryCode() + myAccount.getMobileNo());
                        rapoUserContact.setChannelFBID(personalChannelFBID);
                        rapoUserContact.setPersonalChannelFBID(personalChannelFBID);
                        rapoUserContact.setDispName(myAccount.getUserName());
                        rapoUserContact.setThumbUrl(myAccount.getPhoto_url() != null ? myAccount.getPhoto_url() : "");
                        rapoUserContact.setColorCode(myAccount.getColorCode());
                        if (!rapoAdapter.getSelContacts().contains(rapoUserContact)) {
                            rapoAdapter.getSelContacts().add(rapoUserContact);
                        }
                    }

                }
            }
            updateSelectionToolbar(rapoAdapter.getSelContacts());
        }
    }

    /**
     * Sorts the given list in place, and it is usually the adapter's own selection list. The strip
     * of selected contacts is rebuilt only when the list is non-empty.
     */
    public void updateSelectionToolbar(List<Contact> userContacts) {
        try {
            Collections.sort(userContacts, Contact.ContactTypeComparator);
            rapoAdapter.updateSelectionContacts(userContacts);
            if (userContacts.size() > 0) {
                rapoAdapter.notifyDataSetChanged();
                panelSelection.setVisibility(View.VISIBLE);
                selectContactAdapter = new SelectContactAdapter(getContext(), userContacts);
                listSelContacts.setAdapter(selectContactAdapter);
            } else {
                panelSelection.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the three sticky headers. The index i is both the contact type counted and the header
     * position, and the group id is i + 1. The titles must stay in type order 0, 1, 2. With a null
     * list, counts come from the database instead.
     */
    private ArrayList<ListGroup> getContactGroupList(List<Contact> rapoList) {
        ListGroup newGroup;
        ArrayList<ListGroup> rapoGroups = new ArrayList<>();
        String[] listTitles = {"PEOPLE IN GROUP", "MY RAPOS", "PEOPLE ON RAPO"};
        for (int i = 0; i < listTitles.length; i++) {
            int count = 0;
            if (rapoList == null) {
                count = contactDAO.getContactsTypeCount(String.valueOf(i));
            } else {
                count = getContactsTypeCount(i, rapoList);
            }
            newGroup = new ListGroup(i + 1, i, listTitles[i], count);
            rapoGroups.add(newGroup);
        }
        if (rapoList != null) {
            Log.d("@ContactGroups", rapoList.size() + ":: MyRapo's Count:" + getContactsTypeCount(1, rapoList));
        }
        return rapoGroups;
    }

    private int getContactsTypeCount(int typePosition, final List<Contact> rapoList) {
        int count = 0;
        for (int i = 0; i < rapoList.size(); i++) {
            if (rapoList.get(i).getType() == typePosition) {
                count = count + 1;
            }
        }
        return count;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 56459: {
                try {
                    // Results come in the order requested: READ_CONTACTS, then GET_ACCOUNTS.
                    // Android delivers an empty array when the request is interrupted, and that
                    // case ends in the catch.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                        btnAllowContacts.setEnabled(false);
                        allowContacts();
                    } else {
                        Toast.makeText(getContext(), "Permissions required!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers the typed email on the server, then fills in a contact from user_status and
     * rapo_channels before adding it to the group selection. The Add button stays disabled until
     * the request succeeds or fails.
     */
    private void addNewEmailContact(final String emailChatId) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", emailChatId);
            jsonObject.put("thumb", "");
            jsonArray.put(jsonObject);
            FormBody formData = new FormBody.Builder()
                    .add("data", jsonArray.toString())
                    .build();
            Request request = new Request.Builder().url("https://www.app.example/user/createEmailUser").post(formData).build();
            OKHttpSingleTon.getInstance(getContext()).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@EmailChat", "ERROR:" + e.getMessage());
                    e.printStackTrace();
                    onAddEmailContactFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response == null || !response.isSuccessful()) {
                        onAddEmailContactFailed();
                        throw new IOException("Unexpected code " + response);
                    }
                    try {
                        String resp = response.body().string();
                        JSONObject data = new JSONObject(resp);
                        Log.d("@EmailChat", "Reponse:" + data);
                        if (data.getString("status").equalsIgnoreCase("ok")) {
                            Log.d("@EmailChat", "Now you can continue!!!");
                            JSONArray dataArray = data.getJSONArray("data");
                            if (dataArray != null) {
                                // Only the first returned user is used.
                                JSONObject user = dataArray.getJSONObject(0);
                                if (user != null) {
                                    final String userRapoId = user.getString("key");
                                    final String userCategory = user.getString("type");
                                    Contact emailContact = contactDAO.getContactByRuId(userRapoId);
                                    if (emailContact != null) {
                                        Log.d("@EmailChat", "Contact already exist locally");
                                        Log.d("@EmailChat", emailContact.getDispName() + "#" + emailContact.getRapoUserId() + "#" + emailContact.getColorCode() + "#" + emailContact.getEmail() + "#" + emailContact.getHasEmailChat() + "#" + emailContact.getPersonalChannelFBID());
                                        if (emailContact.getEmail() == null) {
                                            emailContact.setEmail(emailChatId);
                                        }
                                    }
                                    // An existing local contact is reused and updated in place.
                                    // Otherwise a new Contact is filled in from the server data.
                                    final Contact finalEmailContact = emailContact == null ? new Contact() : emailContact;

                                    // Firebase delivers these callbacks on the main thread, which
                                    // is why views are touched directly inside them even though
                                    // the surrounding code runs on an OkHttp thread.
                                    rapoFirebaseRef.child("user_status/" + userRapoId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                Map<String, Object> statusMap = (Map<String, Object>) dataSnapshot.getValue();
                                                if (statusMap != null) {
                                                    finalEmailContact.setRapoUserId(userRapoId);
                                                    finalEmailContact.setDispName(statusMap.containsKey("name") ? statusMap.get("name").toString() : emailChatId.split("@")[0]);
                                                    finalEmailContact.setThumbUrl(statusMap.containsKey("thumbnail") ? statusMap.get("thumbnail").toString() : null);
                                                    finalEmailContact.setColorCode(statusMap.containsKey("color_code") ? statusMap.get("color_code").toString() : null);
                                                    finalEmailContact.setEmail(emailChatId);
                                                    finalEmailContact.setHasEmailChat(userCategory.equals("E") ? 1 : 0);
                                                    rapoFirebaseRef.child("rapo_channels/" + userRapoId).orderByChild("type").equalTo("p").addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot personalChannels) {
                                                            if (personalChannels != null && personalChannels.getValue() != null) {
                                                                // The selection step runs once per personal channel
                                                                // found. The contains check in updateSelection keeps
                                                                // repeats from adding the contact twice.
                                                                for (DataSnapshot personalChannel : personalChannels.getChildren()) {
                                                                    String personalChannelFBID = personalChannel.getKey();
                                                                    Log.d("@EmailChat", "Contact Personal Channel id:" + personalChannelFBID);
                                                                    if (personalChannelFBID != null) {
                                                                        finalEmailContact.setPersonalChannelFBID(personalChannelFBID);
                                                                        btnClearSearch.performClick();
                                                                        btnAddToGroup.setBackgroundResource(R.drawable.bg_btn2);
                                                                        btnAddToGroup.setClickable(true);
                                                                        // updateSelection adds to the group only while
                                                                        // isGroupChat is true. Otherwise it opens a
                                                                        // one-to-one chat with this contact.
                                                                        updateSelection(true, finalEmailContact);
                                                                        updateSelectionToolbar(rapoAdapter.getSelContacts());
                                                                    }
                                                                }
                                                            } else {
                                                                Log.d("@EmailChat", "No Personal channel id not created for this contact!!!");
                                                                btnClearSearch.performClick();
                                                                btnAddToGroup.setBackgroundResource(R.drawable.bg_btn2);
                                                                btnAddToGroup.setClickable(true);
                                                                updateSelection(true, finalEmailContact);
                                                                updateSelectionToolbar(rapoAdapter.getSelContacts());
                                                            }

                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {
                                                            onAddEmailContactFailed();
                                                        }
                                                    });
                                                }
                                            } else {
                                                Log.d("@EmailChat", "User data not found!!!");
                                                finalEmailContact.setRapoUserId(userRapoId);
                                                finalEmailContact.setEmail(emailChatId);
                                                btnClearSearch.performClick();
                                                btnAddToGroup.setBackgroundResource(R.drawable.bg_btn2);
                                                btnAddToGroup.setClickable(true);
                                                updateSelection(true, finalEmailContact);
                                                updateSelectionToolbar(rapoAdapter.getSelContacts());
                                            }

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            onAddEmailContactFailed();
                                        }
                                    });

                                }
                            }
                        } else {
                            onAddEmailContactFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("@EmailChat", "ERROR:" + e.getMessage());
                        onAddEmailContactFailed();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAddEmailContactFailed() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnAddToGroup.setBackgroundResource(R.drawable.bg_btn2);
                btnAddToGroup.setClickable(true);
                Toast.makeText(getContext(), "Add to group failed!!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void checkAndLoadChatIfNotExist(){
    }


    /**
     * Reads one page of conversations from cFor/path/status:cType/personalChannelFBID. For
     * example, cFor "a", path "b", cType 0 gives a/b/status:0/ followed by the channel id. "up"
     * takes the last `limit` keys ending at lastKey, and "down" takes the first `limit` keys
     * starting at it. Both bounds include lastKey.
     */
    private void getChannelConversationList(String path, final String cFor, final int cType, String lastKey, int limit, final String order) {
        if (!Helper.isNetworkConnected(getContext())) {
            Log.d("@ChannelConversation", "No networkd !!!!");
            return;
        }
        if (personalChannelFBID != null) {
            Log.d(LOG_TAG, "Getting channel conversations for :" + cFor + "/" + path + "/status:" + cType + "###" + personalChannelFBID+"##"+order+"##"+lastKey+"##"+limit);
            Query dbQuery = null;
            if (order.equals("up")) {
                if (lastKey == null) {
                    dbQuery = FirebaseDatabase.getInstance().getReference().child(cFor + "/" + path + "/status:" + cType + "/" + personalChannelFBID).orderByKey().limitToLast(limit);
                } else {
                    dbQuery = FirebaseDatabase.getInstance().getReference().child(cFor + "/" + path + "/status:" + cType + "/" + personalChannelFBID).orderByKey().endAt(lastKey).limitToLast(limit);
                }
            } else if (order.equals("down")) {
                if (lastKey == null) {
                    dbQuery = FirebaseDatabase.getInstance().getReference().child(cFor + "/" + path + "/status:" + cType + "/" + personalChannelFBID).orderByKey().limitToFirst(limit);
                } else {
                    dbQuery = FirebaseDatabase.getInstance().getReference().child(cFor + "/" + path + "/status:" + cType + "/" + personalChannelFBID).orderByKey().startAt(lastKey).limitToFirst(limit);
                }
            }
            dbQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        try {

                            for (DataSnapshot conversation : dataSnapshot.getChildren()) {
                                Log.d("@ChatError", "KEY :" + conversation.getKey());
                                Log.d("@ChatError", "Type:" + cType);
                                String conversationFBID = conversation.getKey();
                                Object cObject = conversation.getValue();
                                // Only map-valued children are read. unread_count is parsed from
                                // its string form and defaults to 0.
                                if (cObject instanceof HashMap) {
                                    Map<String, Object> conversationMap = (Map<String, Object>) cObject;
                                    if (conversationMap != null) {
                                        int unreadCount = conversationMap.containsKey("unread_count") ? Integer.parseInt(conversationMap.get("unread_count").toString()) : 0;
                                        String statusTimestamp = conversationMap.containsKey("status_timestamp") ? String.valueOf(conversationMap.get("status_timestamp")) : null;
                                        String chFBID = String.valueOf(conversationMap.get("channel_id"));
                                        Log.d("@ChatError", "CHFBID:" + chFBID + "##" + conversationFBID + "#" + unreadCount + "#" + statusTimestamp);
                                        getChannelConversationData(chFBID, conversationFBID, cType, cFor, unreadCount, statusTimestamp, conversationMap);
                                    }
                                }
                            }

                            // cType 0 is one-to-one and 1 is group. Each records a loaded flag in
                            // the session once a page arrives.
                            if (cType == 0) {
                                isOneToOneLoading = false;
                                mSession.edit().putInt("is_personal_conversations_loaded", 1).apply();
                            }
                            if (cType == 1) {
                                isGroupLoading = false;
                                mSession.edit().putInt("is_group_conversations_loaded", 1).apply();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (cType == 0) {
                                isOneToOneLoading = false;
                            }
                            if (cType == 1) {
                                isGroupLoading = false;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            Log.d("@ChannelConversation", "Personal Channel id is null !!!!");
        }

    }

    private void getChannelConversationLastMessage(final String conversationFBID, final ChannelConversation channelConversation) {
    }

    public void getChannelConversationData(String chFBID, String conversationFBID, int cType, String cFor, int unreadCount, String statusTimestamp, Map<String, Object> conversationMap) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EMAIL_PICKER_REQ && resultCode == Activity.RESULT_OK) {
            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initData must have run before this, since it sets mSession. The flag is cleared
        // synchronously right after the reload, so the reload runs once per flag.
        if (mSession.getBoolean("is_personal_chat_updated", false)) {
            initChats();
            mSession.edit().putBoolean("is_personal_chat_updated", false).commit();
        }
    }

    public interface PersonalFragmentEventListener {
        void startNewPersonalChat();
    }

    @Override
    public void onDestroy() {
        try {
            if (durationTimer != null) {
                durationTimer.invalidate();
                durationTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
