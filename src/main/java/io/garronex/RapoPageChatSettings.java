/*
 * Shows and edits the chat settings of one channel page. It loads the channel, the page and the
 * current user from the local database using keys in the launching intent, shows the page's chat
 * URLs, and lets the user pick, create, edit, preview and delete pre-chat and post-chat forms.
 * Form saves and deletes go as form-encoded POSTs through the shared OkHttp client, while chat
 * status and access changes go through Firebase callable functions. The lists channelPreForms and
 * channelPostForms are shared state: updateForms fills them before their adapters are built, and
 * the form dialog's callbacks add to or remove from both lists and then refresh the adapters. A
 * broadcast receiver, registered in onResume and removed in onPause, updates the offline banner,
 * the status circle and the logins panel while the screen is in front.
 */
package io.garronex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.ChannelFormFieldAdapter;
import io.garronex.adapter.ChannelFormPreviewAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.custom.ScrollingLinearLayoutManager;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.ChannelForm;
import io.garronex.model.ChannelFormField;
import io.garronex.model.ChannelFormFieldOption;
import io.garronex.model.Domain;
import io.garronex.model.OldChat;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the view references found once in initUI, plus the loaded channel, page and form lists.
 * The callbacks below change these fields only on the main thread; OkHttp results are posted back
 * through runOnUiThread before they touch them.
 */
public class RapoPageChatSettings extends BaseAppCompatActivity {

    //UI Components
    private LinearLayout panelNavBar;
    private HorizontalScrollView navBarScrollView;
    private TextView labelNoInternet, labelChannelTitle, labelPageTitle;
    private SwitchCompat switchPageChatPostFormStatus, switchPageChatPreFormStatus;

    private Spinner listPageChatDomains, listChatUniqueIDDomains, listPageChatPreForms, listPageChatPostForms;
    private EditText txtShowChatUserEngageMessage, txtShowChatWelcomeMessage, txtShowChatAgentBusyMessage, txtWidgetChatOfflineMessage;
    private ImageView btnNavHome, btnChatGoBack, btnDoneChatSettings, btnCopyChatUrl, btnShareChatUrl, btnCopyChatUniqueUrlID, btnShareChatUniqueUrlID, imgChatQRCode;
    private ImageView imgPageChatInfoStepArrow, imgPageChatFormsStepArrow, imgPageChatSettingsStepArrow, imgPageChatWidgetBehaviorStepArrow,
            imgPageChatBehaviorPositionStepArrow, imgPageChatBehaviorMessageStepArrow, imgPageChatPreFormStepArrow, imgPageChatPostFormStepArrow,
            imgPageChatPreFormStatus, imgPageChatPostFormStatus, imgChannelOwner, btnAddPageChatPreForm, btnAddPageChatPostForm,
            btnEditPreForm, btnEditPostForm;
    private TextView labelChannelOwner, txtPageChatStatus, txtChatUrlUniqueName, txtChatUrlUniqueID;
    private RelativeLayout panelPageChatInfo, panelPageChatForms, panelPageChatSettings, panelPageChatWidgetBehavior, panelPageChatPreForm, panelPageChatPostForm;
    private LinearLayout panelPageChatBehaviorMessage, panelPageChatBehaviorPosition, panelSupportedLogins;
    private CardView cardPageChatPreForm, cardPageChatPostForm;

    private RadioGroup radioChatUserAccess;
    private boolean isChatUserAccessTouched = false, isSwitchPageChatStatusTouched = false;

    //Adapter
    private ArrayAdapter<Domain> chatPageUniqueNameDomainAdapter, chatPageUniqueIDDomainAdapter;
    /**
     * Both adapters wrap the list objects that updateForms assigns. The lists must therefore be
     * replaced before these adapters are created, and afterwards only changed in place and
     * followed by notifyDataSetChanged.
     */
    private ArrayAdapter<ChannelForm> preFormArrayAdapter, postFormArrayAdapter;

    //Database
    private SharedPreferences mSession;
    private String loggedInUserId;
    private RapoDBHelper dbHelper;
    private RapoChannel channel;
    private RapoChannelPage channelPage;
    private UserAccount myAccount;
    private OldChat pageChat;
    /**
     * One domain list backs both URL spinners, so the two spinners offer the same entries in the
     * same order.
     */
    private List<Domain> chatURLDomainList;
    private FirebaseFunctions mFunctions;
    private FirebaseHelper firebaseHelper;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private UserAccountDAO userAccountDAO;
    private RapoChannelDAO channelDAO;
    private ContactDAO contactDAO;
    private DatabaseReference rapoFirebaseRef;
    /**
     * These start as empty lists, and updateForms replaces both with lists from the DAO. The
     * channel's own forms and the placeholder are the same objects in both lists, so a form edited
     * or removed through one spinner changes the other the same way.
     */
    private List<ChannelForm> channelPreForms = new ArrayList<>();
    private List<ChannelForm> channelPostForms = new ArrayList<>();

    /**
     * Each flag turns true on the first touch of its form spinner and stays true. Setting an
     * adapter makes a Spinner report an initial selection of position 0 on layout. The
     * item-selected listeners ignore any selection made before the user has touched the spinner,
     * so opening the screen does not reveal the done button.
     */
    private boolean isPageChatPreFormsTouched = false;
    private boolean isPageChatPostFormsTouched = false;

    private boolean txtShowChatUserEngageMessageTouched = false, txtShowChatWelcomeMessageTouched = false;
    private boolean txtShowChatAgentBusyMessageTouched = false, txtWidgetChatOfflineMessageTouched = false;
    /**
     * Public so that code outside this class can record the field editor it last used. The save
     * handler clears this view's focus before it reads the form. Nothing in this class assigns it
     * beyond its null start.
     */
    public EditText lastEditView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.rapo_page_chat_settings);
        mContext = this;
        // The logged-in account key comes from the session preferences, and an empty string
        // results when none is stored. That key is sent as ekey and cr_by in every form request.
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        // A single progress dialog serves every network call on this screen; showProgressDialog
        // and hideProgressDialog reuse it and only change its message.
        mProgressDialog = new ProgressDialog(this);
        firebaseHelper = new FirebaseHelper(mContext);
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        mFunctions = FirebaseFunctions.getInstance();
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();

        btnNavHome = (ImageView) findViewById(R.id.btnNavHome);
        panelNavBar = (LinearLayout) findViewById(R.id.panelNavBar);

        //Default domains
        chatURLDomainList = new ArrayList<>();
        // Three fixed base URLs fill the domain list here. initData builds an identical list again
        // before the spinner adapters are made, and that second list is the one the adapters hold.
        Domain rapoMe = new Domain();
        rapoMe.setName("https://domain-one.example");

        Domain rapoChat = new Domain();
        rapoChat.setName("https://domain-two.example");

        Domain rapoMKT = new Domain();
        rapoMKT.setName("https://domain-three.example");

        chatURLDomainList.add(rapoMe);
        chatURLDomainList.add(rapoChat);
        chatURLDomainList.add(rapoMKT);

        // The launching intent must carry chFBID and chPageFBID, and both keys must resolve in the
        // local database. initData dereferences channel and channelPage without a null check, so
        // both have to be present before initUI runs.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String chFBKey = extras.getString("chFBID");
            String chPageFBKey = extras.getString("chPageFBID");

            myAccount = userAccountDAO.getUserAccount(loggedInUserId);
            channel = channelDAO.getRapoChannelByKey(chFBKey);

            channelPage = channelDAO.getRapoChannelPageByKey(chPageFBKey);
        }

        // initUI runs last, so its view lookups, data binding and listeners all see the objects
        // loaded above.
        initUI();
    }

    /**
     * Looks up every view first, then binds data, then attaches listeners. Because listeners are
     * attached after initData, the adapter and text setup there runs before any click, touch or
     * checked-change handler exists.
     */
    private void initUI() {

        labelNoInternet = (TextView) findViewById(R.id.labelNoInternet);
        labelChannelTitle = (TextView) findViewById(R.id.labelChannelTitle);
        labelPageTitle = (TextView) findViewById(R.id.labelPageTitle);
        btnChatGoBack = (ImageView) findViewById(R.id.btnChatGoBack);
        btnDoneChatSettings = (ImageView) findViewById(R.id.btnDoneChatSettings);

        btnNavHome = (ImageView) findViewById(R.id.btnNavHome);
        panelNavBar = (LinearLayout) findViewById(R.id.panelNavBar);
        navBarScrollView = (HorizontalScrollView) findViewById(R.id.navBarScrollView);

        imgChannelOwner = (ImageView) findViewById(R.id.imgChannelOwner);
        labelChannelOwner = (TextView) findViewById(R.id.labelChannelOwner);
        txtPageChatStatus = (TextView) findViewById(R.id.txtPageChatStatus);

        imgPageChatInfoStepArrow = (ImageView) findViewById(R.id.imgPageChatInfoStepArrow);
        panelPageChatInfo = (RelativeLayout) findViewById(R.id.panelPageChatInfo);
        listPageChatDomains = (Spinner) findViewById(R.id.listPageChatDomains);
        txtChatUrlUniqueName = (TextView) findViewById(R.id.txtChatUrlUniqueName);
        btnCopyChatUrl = (ImageView) findViewById(R.id.btnCopyChatUrl);
        btnShareChatUrl = (ImageView) findViewById(R.id.btnShareChatUrl);
        listChatUniqueIDDomains = (Spinner) findViewById(R.id.listChatUniqueIDDomains);
        txtChatUrlUniqueID = (TextView) findViewById(R.id.txtChatUrlUniqueID);
        btnCopyChatUniqueUrlID = (ImageView) findViewById(R.id.btnCopyChatUniqueUrlID);
        btnShareChatUniqueUrlID = (ImageView) findViewById(R.id.btnShareChatUniqueUrlID);
        imgChatQRCode = (ImageView) findViewById(R.id.imgChatQRCode);

        //Page Forms
        imgPageChatFormsStepArrow = (ImageView) findViewById(R.id.imgPageChatFormsStepArrow);
        panelPageChatForms = (RelativeLayout) findViewById(R.id.panelPageChatForms);

        //Chat PreForm
        cardPageChatPreForm = (CardView) findViewById(R.id.cardPageChatPreForm);
        imgPageChatPreFormStepArrow = (ImageView) findViewById(R.id.imgPageChatPreFormStepArrow);
        imgPageChatPreFormStatus = (ImageView) findViewById(R.id.imgPageChatPreFormStatus);
        switchPageChatPreFormStatus = (SwitchCompat) findViewById(R.id.switchPageChatPreFormStatus);
        panelPageChatPreForm = (RelativeLayout) findViewById(R.id.panelPageChatPreForm);
        listPageChatPreForms = (Spinner) findViewById(R.id.listPageChatPreForms);
        btnAddPageChatPreForm = (ImageView) findViewById(R.id.btnAddPageChatPreForm);

        //Chat PostForm
        cardPageChatPostForm = (CardView) findViewById(R.id.cardPageChatPostForm);
        btnEditPreForm = (ImageView) findViewById(R.id.btnEditPreForm);
        btnEditPostForm = (ImageView) findViewById(R.id.btnEditPostForm);
        imgPageChatPostFormStepArrow = (ImageView) findViewById(R.id.imgPageChatPostFormStepArrow);
        imgPageChatPostFormStatus = (ImageView) findViewById(R.id.imgPageChatPostFormStatus);
        panelPageChatPostForm = (RelativeLayout) findViewById(R.id.panelPageChatPostForm);
        switchPageChatPostFormStatus = (SwitchCompat) findViewById(R.id.switchPageChatPostFormStatus);
        listPageChatPostForms = (Spinner) findViewById(R.id.listPageChatPostForms);
        btnAddPageChatPostForm = (ImageView) findViewById(R.id.btnAddPageChatPostForm);
        //Page Settings

        imgPageChatSettingsStepArrow = (ImageView) findViewById(R.id.imgPageChatSettingsStepArrow);
        panelPageChatSettings = (RelativeLayout) findViewById(R.id.panelPageChatSettings);
        imgPageChatWidgetBehaviorStepArrow = (ImageView) findViewById(R.id.imgPageChatWidgetBehaviorStepArrow);
        panelPageChatWidgetBehavior = (RelativeLayout) findViewById(R.id.panelPageChatWidgetBehavior);

        //Message Panel
        imgPageChatBehaviorMessageStepArrow = (ImageView) findViewById(R.id.imgPageChatBehaviorMessageStepArrow);
        panelPageChatBehaviorMessage = (LinearLayout) findViewById(R.id.panelPageChatBehaviorMessage);
        txtShowChatUserEngageMessage = (EditText) findViewById(R.id.txtShowChatUserEngageMessage);
        txtShowChatWelcomeMessage = (EditText) findViewById(R.id.txtShowChatWelcomeMessage);
        txtShowChatAgentBusyMessage = (EditText) findViewById(R.id.txtShowChatAgentBusyMessage);
        txtWidgetChatOfflineMessage = (EditText) findViewById(R.id.txtWidgetChatOfflineMessage);

        //Behavior Panel
        imgPageChatBehaviorPositionStepArrow = (ImageView) findViewById(R.id.imgPageChatBehaviorPositionStepArrow);
        panelPageChatBehaviorPosition = (LinearLayout) findViewById(R.id.panelPageChatBehaviorPosition);

         //Radio Group
        radioChatUserAccess = (RadioGroup) findViewById(R.id.radioChatUserAccess);
        panelSupportedLogins = (LinearLayout) findViewById(R.id.panelSupportedLogins);

        initData();
        initListeners();
    }

    private void initData() {
        // cType picks the owner icon and label. 0 shows "ME : " with the business icon. 1 and 2
        // share the member icon and show the owner's name followed by "'s : ". 3 uses the
        // subscribed icon with the same owner label. Any other value leaves the layout's defaults.
        if(channel.getcType() == 0) {
            imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
            labelChannelOwner.setText("ME : ");
        } else if (channel.getcType() == 1 || channel.getcType() == 2) {
            imgChannelOwner.setImageResource(R.drawable.ic_member_channel_support_on);
            if (channel.getcType() == 1) {
                labelChannelOwner.setText(channel.getOwnerName() + "'s : ");
            } else if (channel.getcType() == 2) {
                labelChannelOwner.setText(channel.getOwnerName() + "'s : ");
            }
        } else if (channel.getcType() == 3) {
            imgChannelOwner.setImageResource(R.drawable.ic_subscribed_businesses);
            labelChannelOwner.setText(channel.getOwnerName() + "'s : ");
        }

        labelChannelTitle.setText(channel.getTitle());
        // The header shows the page's unique name, which is the same value used in the unique-name
        // URL below.
        labelPageTitle.setText(channelPage.getUniqueName());

        btnChatGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        chatURLDomainList = new ArrayList<>();
        Domain rapoMe = new Domain();
        rapoMe.setName("https://domain-one.example");

        Domain rapoChat = new Domain();
        rapoChat.setName("https://domain-two.example");

        Domain rapoMKT = new Domain();
        rapoMKT.setName("https://domain-three.example");

        chatURLDomainList.add(rapoMe);
        chatURLDomainList.add(rapoChat);
        chatURLDomainList.add(rapoMKT);
        // Both adapters wrap the same chatURLDomainList with the same row layout, so the
        // unique-name and unique-ID spinners list the same three base URLs.
        chatPageUniqueNameDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview2, chatURLDomainList);
        listPageChatDomains.setAdapter(chatPageUniqueNameDomainAdapter);
        chatPageUniqueIDDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview2, chatURLDomainList);
        listChatUniqueIDDomains.setAdapter(chatPageUniqueIDDomainAdapter);

        // Each URL suffix joins a slash, the page value and "#chat"; a unique name of "shop" gives
        // "/shop#chat". The suffix is shown beside whichever domain the matching spinner holds.
        if (channelPage != null) {
            txtChatUrlUniqueName.setText("/" + channelPage.getUniqueName() + "#chat");
            txtChatUrlUniqueID.setText("/" + channelPage.getUniqueID() + "#chat");
        }

        // A memberChatStatus of 1 shows the on circle, and any other value, including 0, shows the
        // off circle. The receiver changes this same view when a matching
        // page_service_status_updated broadcast arrives.
        if (channelPage.getMemberChatStatus() == 1) {
            txtPageChatStatus.setBackgroundResource(R.drawable.bg_circle_on);
        } else {
            txtPageChatStatus.setBackgroundResource(R.drawable.bg_circle_off);
        }

        // updateForms must run before the adapters below because it assigns new list objects to
        // channelPreForms and channelPostForms. Adapters built earlier would keep wrapping the old
        // empty lists and would never show the loaded forms.
        updateForms();

        //Pre Form
        preFormArrayAdapter = new ArrayAdapter<ChannelForm>(mContext, android.R.layout.simple_spinner_dropdown_item, channelPreForms);
        listPageChatPreForms.setAdapter(preFormArrayAdapter);

        //Post Form
        postFormArrayAdapter = new ArrayAdapter<ChannelForm>(mContext, android.R.layout.simple_spinner_dropdown_item, channelPostForms);
        listPageChatPostForms.setAdapter(postFormArrayAdapter);
    }

    /**
     * Builds each spinner list as the placeholder, then the system forms of that kind, then the
     * channel's own forms. For example, two system pre forms and three channel forms give a pre
     * list of six entries. The placeholder sits at index 0, so spinner position 0 is the "Select
     * Form" row.
     */
    private void updateForms() {
        List<ChannelForm> channelFormList = channelDAO.getChannelFormList(channel.getId());
        // Kind 1 is requested for the pre list and kind 2 for the post list. Each returned list is
        // then extended in place.
        channelPreForms =  channelDAO.getChannelSystemFormList(1);
        channelPostForms =  channelDAO.getChannelSystemFormList(2);

        if(channelFormList.size() > 0) {
            // The same ChannelForm objects from one DAO query go into both lists. A channel form
            // edited through either spinner is therefore the very instance held by the other
            // spinner.
            channelPreForms.addAll(channelFormList);
            channelPostForms.addAll(channelFormList);
        }

        // A single placeholder object heads both lists. Its type of -1 fails the type-0 check that
        // reveals the edit buttons, so picking it hides them.
        ChannelForm defaultForm = new ChannelForm();
        defaultForm.setFormTitle("Select Form");
        defaultForm.setChannelId(channel.getId());
        defaultForm.setType(-1);//Placeholder entry
        channelPreForms.add(0, defaultForm);
        channelPostForms.add(0, defaultForm);
    }

    private void initListeners() {
        // The touch listener returns false so that the touch still reaches the radio buttons; it
        // only records that the user touched the group.
        radioChatUserAccess.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isChatUserAccessTouched = true;
                return false;
            }
        });

        // Choosing guest hides the supported-logins panel and choosing verified shows it. The new
        // choice is then sent at once through updateChatUserAccess. Any other checked id leaves
        // the panel unchanged but still sends an update.
        radioChatUserAccess.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.radioChatUserAccessGuest) {
                    panelSupportedLogins.setVisibility(View.GONE);
                } else if (checkedId == R.id.radioChatUserAccessVerified) {
                    panelSupportedLogins.setVisibility(View.VISIBLE);
                }

                updateChatUserAccess();
            }
        });

        // Both add buttons open the same editor with a fresh ChannelForm. The editor opens in add
        // mode unless the form's id is above 0, and a new form that saves successfully joins both
        // lists, not only the one whose button was tapped.
        btnAddPageChatPreForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOrUpdateChannelForm(new ChannelForm());
            }
        });

        btnAddPageChatPostForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOrUpdateChannelForm(new ChannelForm());
            }
        });

        // Only type-0 forms reach the editor; the placeholder (type -1) and every other type are
        // ignored, which matches the rule that shows the edit button. getSelectedItem returns the
        // object held in channelPreForms, so changes made in the editor land on that list entry
        // directly.
        btnEditPreForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelForm form = (ChannelForm) listPageChatPreForms.getSelectedItem();
                if (form != null && form.getType() == 0) {
                    addOrUpdateChannelForm(form);
                }
            }
        });

        btnEditPostForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelForm form = (ChannelForm) listPageChatPostForms.getSelectedItem();
                if (form != null && form.getType() == 0) {
                    addOrUpdateChannelForm(form);
                }
            }
        });

        // A click listener, not a checked-change listener, drives the icon and label, so only user
        // taps update them. The new state is not sent anywhere here; a tap only reveals the done
        // button.
        switchPageChatPreFormStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchPageChatPreFormStatus.isChecked()) {
                    imgPageChatPreFormStatus.setImageResource(R.drawable.ic_tick_complete_green);
                    switchPageChatPreFormStatus.setText("ENABLE ");
                } else {
                    imgPageChatPreFormStatus.setImageResource(R.drawable.ic_tick_uncomplete);
                    switchPageChatPreFormStatus.setText("DISABLE ");
                }
                btnDoneChatSettings.setVisibility(View.VISIBLE);
            }
        });

        // Returning false lets the Spinner still open its dropdown; the listener only marks the
        // user's first touch.
        listPageChatPreForms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isPageChatPreFormsTouched = true;
                return false;
            }
        });

        // position indexes channelPreForms directly because the adapter wraps that very list. With
        // the placeholder at index 0, selecting it hides the edit button.
        listPageChatPreForms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isPageChatPreFormsTouched) {
                    btnDoneChatSettings.setVisibility(View.VISIBLE);
                    ChannelForm form = channelPreForms.get(position);
                    if (form != null && form.getType() == 0) {
                        btnEditPreForm.setVisibility(View.VISIBLE);
                    } else {
                        btnEditPreForm.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Works the same way as the pre-form switch, but for the post-form icon and label.
        switchPageChatPostFormStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchPageChatPostFormStatus.isChecked()) {
                    imgPageChatPostFormStatus.setImageResource(R.drawable.ic_tick_complete_green);
                    switchPageChatPostFormStatus.setText("ENABLE ");
                } else {
                    imgPageChatPostFormStatus.setImageResource(R.drawable.ic_tick_uncomplete);
                    switchPageChatPostFormStatus.setText("DISABLE ");
                }
                btnDoneChatSettings.setVisibility(View.VISIBLE);
            }
        });

        listPageChatPostForms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isPageChatPostFormsTouched = true;
                return false;
            }
        });

        // Mirrors the pre-form listener, reading channelPostForms and showing or hiding the
        // post-form edit button.
        listPageChatPostForms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isPageChatPostFormsTouched) {
                    btnDoneChatSettings.setVisibility(View.VISIBLE);
                    ChannelForm form = channelPostForms.get(position);
                    if(form != null && form.getType() == 0) {
                        btnEditPostForm.setVisibility(View.VISIBLE);
                    } else {
                        btnEditPostForm.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds the form editor dialog around the given form and edits that object in place. Field
     * adds, title changes and the field adapter's edits all land on this object and its field list
     * before any save. The delete, preview, add-field and save handlers all close over this one
     * object and over channelFormFieldAdapter, so each sees the others' changes.
     */
    public void addOrUpdateChannelForm(ChannelForm channelForm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The editor view is inflated without a parent because the AlertDialog supplies the
        // container once setView is called.
        View formsView = getLayoutInflater().inflate(R.layout.channel_form, null);
        builder.setView(formsView);
        TextView txtChannelFormTitle = (TextView) formsView.findViewById(R.id.txtChannelFormTitle);
        ImageView imgCloseFormPopup = (ImageView) formsView.findViewById(R.id.imgCloseFormPopup);
        ImageView btnAddFormField = (ImageView) formsView.findViewById(R.id.btnAddFormField);
        EditText txtFormTitle = (EditText) formsView.findViewById(R.id.txtFormTitle);
        Button btnSaveForm = (Button) formsView.findViewById(R.id.btnSaveForm);
        Button btnPreviewForm = (Button) formsView.findViewById(R.id.btnPreviewForm);
        Button btnDeleteForm = (Button) formsView.findViewById(R.id.btnDeleteForm);
        RecyclerView listFormFields = (RecyclerView) formsView.findViewById(R.id.listChannelFormFields);
        listFormFields.setLayoutManager(new ScrollingLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false, 200));
        // Sorting by changed sequence number reorders the form's own field list in place before
        // the adapter wraps it. The rows appear in that order, and later positions refer to the
        // sorted list.
        Collections.sort(channelForm.getChannelFormFieldList(), ChannelFormField.sortByChangedSeqNo);

        // The adapter receives the same field list, the form and the DAO, so any field change it
        // makes lands in channelForm's list.
        ChannelFormFieldAdapter channelFormFieldAdapter = new ChannelFormFieldAdapter(mContext, channelForm.getChannelFormFieldList(), channelForm, channelDAO);

        listFormFields.setAdapter(channelFormFieldAdapter);

        // An id above 0 marks an existing form: the title is filled in, the header reads "Edit
        // Form", and delete becomes available. Otherwise the layout's default texts stay and
        // delete is hidden.
        if (channelForm.getId() > 0) {
            txtChannelFormTitle.setText("Edit Form");
            btnSaveForm.setText("Save");
            txtFormTitle.setText(channelForm.getFormTitle());
            btnDeleteForm.setVisibility(View.VISIBLE);
        } else {
            btnDeleteForm.setVisibility(View.GONE);
        }

        txtFormTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    channelForm.setFormTitle(editable.toString());
                    channelForm.setIsEdited(1);
                }
            }
        });

        // The dialog is created once here and captured by the close, delete and save callbacks;
        // delete and save dismiss it only after a successful response.
        Dialog addFormDialog = builder.create();

        imgCloseFormPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFormDialog.dismiss();
            }
        });

        btnPreviewForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on preview builds a new dialog from the fields as they stand at that
                // moment.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                View formsPreview = getLayoutInflater().inflate(R.layout.channel_form_preview, null);
                TextView txtPreviewTitle = (TextView) formsPreview.findViewById(R.id.txtChannelFormTitle);
                ImageView imgClosePreview = (ImageView) formsPreview.findViewById(R.id.imgCloseFormPopup);
                RecyclerView listPreviewFields = (RecyclerView) formsPreview.findViewById(R.id.listChannelPreviewFormFields);
                listPreviewFields.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

                Log.d("@FormPreview", "Fields size:" + channelFormFieldAdapter.getChannelFormFieldList().size());
                // Only the first character of the title is upper-cased, so "feedback" becomes
                // "Feedback". A null or empty title leaves the preview layout's own title text.
                if (channelForm.getFormTitle() != null && !channelForm.getFormTitle().isEmpty()) {
                    txtPreviewTitle.setText(channelForm.getFormTitle().substring(0, 1).toUpperCase() +
                            channelForm.getFormTitle().substring(1, channelForm.getFormTitle().length()));
                }

                // The preview reads the editor adapter's current list, so fields added in this
                // session appear even before they are saved.
                ChannelFormPreviewAdapter previewAdapter = new ChannelFormPreviewAdapter(mContext, channelFormFieldAdapter.getChannelFormFieldList(), channelDAO);
                listPreviewFields.setAdapter(previewAdapter);
                builder.setView(formsPreview);
                Dialog formPreviewDialog = builder.create();
                imgClosePreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        formPreviewDialog.dismiss();
                    }
                });
                formPreviewDialog.show();
            }
        });

        btnDeleteForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A form whose FbId channelDAO reports as in use is refused before any
                // confirmation dialog or request.
                if (channelDAO.isFormInUse(channelForm.getFbId())) {
                    Toast.makeText(mContext, "Form is assigned to chat. Un-assign the form before you delete it!!!", Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setTitle("Remove Form")
                        .setMessage("Are you sure, do you want to remove form?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The progress dialog appears before the request is queued, and
                                // each outcome branch below hides it again.
                                showProgressDialog("Deleting form.....");

                                // The delete request names the user, channel, page and form keys;
                                // chkey and pagekey are taken from the page record, not from
                                // channel.
                                FormBody formBody = new FormBody.Builder()
                                        .add("ekey", loggedInUserId)
                                        .add("chkey", channelPage.getChKey())
                                        .add("pagekey", channelPage.getKey())
                                        .add("fkey", channelForm.getFbId())
                                        .build();
                                Request request = new Request.Builder()
                                        .url("https://api.example/channel/deleteForm")
                                        .post(formBody)
                                        .build();
                                // OkHttp runs these callbacks on a background thread, so every
                                // toast, list change and dialog call below is posted back through
                                // runOnUiThread.
                                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(mContext, "Delete form failed!!!", Toast.LENGTH_SHORT).show();
                                                hideProgressDialog();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {
                                        // A response outside the 2xx range is reported to the user
                                        // and then thrown as an IOException, which leaves
                                        // onResponse before the body is read.
                                        if (response != null && !response.isSuccessful()) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(mContext, "Delete form failed!!!", Toast.LENGTH_SHORT).show();
                                                    hideProgressDialog();
                                                }
                                            });
                                            throw new IOException("Error:" + response);
                                        }

                                        try {
                                            // The body is read once as a string and then parsed. A
                                            // missing status key or malformed JSON goes to the
                                            // catch below, which shows the same failure toast.
                                            String resData = response.body().string();
                                            JSONObject jsonObject = new JSONObject(resData);
                                            String status = jsonObject.getString("status");
                                            if(status.equals("ok")) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(mContext, "Form deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                                        // The form is removed from both lists so the two
                                                        // spinners stay in step; then both adapters are
                                                        // refreshed and the editor closes.
                                                        channelPreForms.remove(channelForm);
                                                        channelPostForms.remove(channelForm);
                                                        preFormArrayAdapter.notifyDataSetChanged();
                                                        postFormArrayAdapter.notifyDataSetChanged();
                                                        if (addFormDialog != null) {
                                                            addFormDialog.dismiss();
                                                        }
                                                        hideProgressDialog();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(mContext, "Delete form failed!!!", Toast.LENGTH_SHORT).show();
                                                        hideProgressDialog();
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(mContext, "Delete form failed!!!", Toast.LENGTH_SHORT).show();
                                                    hideProgressDialog();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                // Button colors are set in onShow because an AlertDialog's buttons are only built
                // once the dialog is shown, and getButton returns null before that.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                    }
                });

                alertDialog.show();
            }
        });

        btnAddFormField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                View formFieldPickerView = getLayoutInflater().inflate(R.layout.channel_form_fields_picker, null);
                builder.setView(formFieldPickerView);
                Dialog addFormFieldDialog = builder.create();
                ImageView imgCloseFormFieldsPopup = (ImageView) formFieldPickerView.findViewById(R.id.imgCloseFormFieldsPopup);
                LinearLayout panelFormFields = (LinearLayout) formFieldPickerView.findViewById(R.id.panelFormFields);
                // Child i of the picker panel must contain a view tagged "field" plus i+1; for
                // example, the third child holds "field3". The handler reads only the tag's last
                // character as the type, so this numbering works for at most nine choices.
                for (int i = 0; i < panelFormFields.getChildCount(); i++) {
                    View child = panelFormFields.getChildAt(i);
                    View rChild = child.findViewWithTag("field" + (i + 1));
                    rChild.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String fieldTag = String.valueOf(view.getTag());
                            // Example: the tag "field5" yields "5", which gives type 5 before the
                            // option remap below.
                            String fieldTypeValue = fieldTag.substring(fieldTag.length() - 1, fieldTag.length());
                            int fieldType = Integer.parseInt(fieldTypeValue);
                            Log.d("@FormField", "Field Type:" + fieldType);
                            ChannelFormField channelFormField = new ChannelFormField();
                            // Field ids come from Helper.getRandNum. Both sequence numbers are the
                            // list size plus one, so with two fields already present the new field
                            // gets 3 for each.
                            channelFormField.setId(Helper.getRandNum(9999, 999999));
                            channelFormField.setType(fieldType);
                            channelFormField.setChannelId(channelPage.getChId());
                            channelFormField.setFormId(channelForm.getId());
                            channelFormField.setSeqNo(channelForm.getChannelFormFieldList().size() + 1);
                            channelFormField.setChangedSeqNo(channelForm.getChannelFormFieldList().size() + 1);
                            channelFormField.setIsRequired(1);

                            // Picker types 3, 4 and 5 are stored as 5, 6 and 7; for example, the
                            // tag "field4" gives type 6. Fields of these option types start with
                            // one option whose type equals the stored field type.
                            if (fieldType == 3 || fieldType == 4 || fieldType == 5) {
                                fieldType = fieldType + 2;
                                channelFormField.setType(fieldType);
                                //Option fields start with one default option
                                ChannelFormFieldOption channelFormFieldOption = new ChannelFormFieldOption();
                                channelFormFieldOption.setId(Helper.getRandNum(9999, 999999));
                                channelFormFieldOption.setTitle("Option - 1");
                                channelFormFieldOption.setType(fieldType);
                                channelFormFieldOption.setSeqNo(1);
                                channelFormFieldOption.setChangedSeqNo(1);
                                channelFormField.getFieldOptionList().add(channelFormFieldOption);
                            }

                            // The field goes straight into the form's list, which the editor
                            // adapter wraps, so notifyDataSetChanged shows it without building a
                            // new adapter.
                            channelForm.getChannelFormFieldList().add(channelFormField);
                            channelFormFieldAdapter.notifyDataSetChanged();
                            addFormFieldDialog.dismiss();
                            // The 400 ms delay gives the RecyclerView time to lay out the new row
                            // before the scroll starts.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The scroll targets the new list size, which is the index
                                    // just past the last row.
                                    listFormFields.smoothScrollToPosition(channelForm.getChannelFormFieldList().size());
                                }
                            }, 400);
                        }
                    });
                }

                imgCloseFormFieldsPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addFormFieldDialog.dismiss();
                    }
                });
                addFormFieldDialog.show();
            }
        });

        btnSaveForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Validation checks an empty title EditText before an empty field list, and
                    // neither case sends a request.
                    if (txtFormTitle.getText().toString().equals("")) {
                        Toast.makeText(mContext, "Please enter form title!!!", Toast.LENGTH_SHORT).show();
                        txtFormTitle.requestFocus();
                    } else if (channelForm.getChannelFormFieldList().size() == 0) {
                        Toast.makeText(mContext, "Please add form fields!!!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Focus is cleared from lastEditView, when outside code has set it, before
                        // the field list is turned into JSON.
                        if(lastEditView != null) {
                            lastEditView.clearFocus();
                        }

                        try {
                            // For a form titled Feedback with one field added from the tag
                            // "field3", fdata reads {"title":"Feedback","cr_by":<user
                            // key>,"fields":[{"key":"","title":<field
                            // title>,"type":5,"isRequired":1,"seq_no":1,"options":[{"key":"","title":"Option
                            // - 1","seq_no":1}]}]}. org.json's put removes the key when the value
                            // is null, so a field with a null title sends no title key.
                            JSONObject channelFormObj = new JSONObject();
                            channelFormObj.put("title", channelForm.getFormTitle());
                            channelFormObj.put("cr_by", loggedInUserId);
                            JSONArray fieldsArray = new JSONArray();
                            for (ChannelFormField field : channelForm.getChannelFormFieldList()) {
                                JSONObject fieldObj = new JSONObject();
                                JSONArray optionsArray = new JSONArray();
                                // Fields and options that have no FbId yet send an empty key
                                // string rather than null.
                                fieldObj.put("key", field.getFbId() == null ? "" : field.getFbId());
                                fieldObj.put("title", field.getTitle());
                                fieldObj.put("type", field.getType());
                                fieldObj.put("isRequired", field.getIsRequired());
                                // Fields send seqNo while options send changedSeqNo; the order of
                                // the field list itself follows the changed-sequence sort done
                                // when the dialog opened.
                                fieldObj.put("seq_no", field.getSeqNo());

                                if (field.getFieldOptionList().size() > 0) {
                                    for (ChannelFormFieldOption fieldOption : field.getFieldOptionList()) {
                                        JSONObject fieldOptionObj = new JSONObject();
                                        fieldOptionObj.put("key", fieldOption.getFbId() == null ? "" : fieldOption.getFbId());
                                        fieldOptionObj.put("title", fieldOption.getTitle());
                                        fieldOptionObj.put("seq_no", fieldOption.getChangedSeqNo());
                                        optionsArray.put(fieldOptionObj);
                                    }
                                }

                                fieldObj.put("options", optionsArray);
                                fieldsArray.put(fieldObj);
                            }

                            channelFormObj.put("fields", fieldsArray);

                            Log.d("@Form", "Data:" + channelFormObj);
                            // The progress dialog appears only after the JSON has been built.
                            showProgressDialog("Saving form.....");

                            // fkey is an empty string for a form with no FbId, and fdata carries
                            // the JSON above as a string.
                            FormBody formBody = new FormBody.Builder()
                                    .add("ekey", loggedInUserId)
                                    .add("chkey", channelPage.getChKey())
                                    .add("pagekey", channelPage.getKey())
                                    .add("fkey", channelForm.getFbId() != null ? channelForm.getFbId() : "")
                                    .add("fdata", String.valueOf(channelFormObj))
                                    .build();

                            Request request = new Request.Builder()
                                    .url("https://api.example/channel/addForm")
                                    .post(formBody)
                                    .build();

                            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            hideProgressDialog();
                                            Toast.makeText(mContext, "Form save failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    // As in delete, a response outside the 2xx range ends with a
                                    // failure toast and a thrown IOException.
                                    if (response != null && !response.isSuccessful()) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Form save failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        throw new IOException("ERROR :" + response);
                                    }

                                    try {
                                        // The body is parsed as in delete, and any parse error
                                        // shows the save failure toast.
                                        String resData = response.body().string();
                                        JSONObject jsonObject = new JSONObject(resData);
                                        String status = jsonObject.getString("status");
                                        // The editor dialog closes only when the server answers
                                        // with status "ok". A new form then joins both lists, as
                                        // channel forms appear in each; an edited one is in them.
                                        if (status.equals("ok")) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // The == test compares references, so only the exact
                                                    // instance passed to this dialog counts as already
                                                    // listed.
                                                    if (channelPreForms.stream().noneMatch(form -> form == channelForm)) {
                                                        channelPreForms.add(channelForm);
                                                        channelPostForms.add(channelForm);
                                                    }
                                                    // Both adapters are refreshed even for an edited
                                                    // form, so a changed title shows in the spinner
                                                    // rows.
                                                    preFormArrayAdapter.notifyDataSetChanged();
                                                    postFormArrayAdapter.notifyDataSetChanged();
                                                    hideProgressDialog();
                                                    if (addFormDialog != null) {
                                                        addFormDialog.dismiss();
                                                    }
                                                    Toast.makeText(mContext, "Form saved successfully!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    hideProgressDialog();
                                                    Toast.makeText(mContext, "Form save failed!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Form save failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The dialog is shown only after all of its button handlers are attached.
        addFormDialog.show();
    }


    /**
     * Toggles the behavior cards by the clicked view's tag. "wb" and "wbm" each flip their own
     * panel. "pr" and "po" work as a pair in which opening one card closes the other. Any other
     * tag only produces the log line.
     */
    public void onChatClickHandler(View view) {
        String mTag = view.getTag().toString();
        if (mTag != null) {
            Log.d("@ClickDebug", "Card Type:" + mTag);
            if (mTag.equals("wb")) {
                if (panelPageChatWidgetBehavior.getVisibility() == View.VISIBLE) {
                    panelPageChatWidgetBehavior.setVisibility(View.GONE);
                } else {
                    panelPageChatWidgetBehavior.setVisibility(View.VISIBLE);
                }
            } else if (mTag.equals("wbm")) {
                if (panelPageChatBehaviorMessage.getVisibility() == View.VISIBLE) {
                    panelPageChatBehaviorMessage.setVisibility(View.GONE);
                } else {
                    panelPageChatBehaviorMessage.setVisibility(View.VISIBLE);
                }
            } else if (mTag.equals("pr")) {
                // An open pre-form card shows its add button and enable switch in place of the
                // status icon; collapsing it swaps them back and points the arrow down.
                if (panelPageChatPreForm.getVisibility() == View.VISIBLE) {
                    panelPageChatPreForm.setVisibility(View.GONE);
                    imgPageChatPreFormStepArrow.setImageResource(R.drawable.ic_arrow_down);
                    btnAddPageChatPreForm.setVisibility(View.GONE);
                    imgPageChatPreFormStatus.setVisibility(View.VISIBLE);
                    switchPageChatPreFormStatus.setVisibility(View.GONE);
                } else {
                    panelPageChatPreForm.setVisibility(View.VISIBLE);
                    imgPageChatPreFormStepArrow.setImageResource(R.drawable.ic_arrow_up);
                    btnAddPageChatPreForm.setVisibility(View.VISIBLE);
                    imgPageChatPreFormStatus.setVisibility(View.GONE);
                    switchPageChatPreFormStatus.setVisibility(View.VISIBLE);

                }

                // Whatever happened to the pre-form card, the post-form card is forced closed. So
                // with the pre-form card open, tapping "po" opens the post-form card and closes
                // the pre-form card.
                panelPageChatPostForm.setVisibility(View.GONE);
                imgPageChatPostFormStepArrow.setImageResource(R.drawable.ic_arrow_down);
                btnAddPageChatPostForm.setVisibility(View.GONE);
                imgPageChatPostFormStatus.setVisibility(View.VISIBLE);
                switchPageChatPostFormStatus.setVisibility(View.GONE);
            } else if(mTag.equals("po")) {
                if (panelPageChatPostForm.getVisibility() == View.VISIBLE) {
                    panelPageChatPostForm.setVisibility(View.GONE);
                    imgPageChatPostFormStepArrow.setImageResource(R.drawable.ic_arrow_down);
                    btnAddPageChatPostForm.setVisibility(View.GONE);
                    imgPageChatPostFormStatus.setVisibility(View.VISIBLE);
                    switchPageChatPostFormStatus.setVisibility(View.GONE);
                } else {
                    panelPageChatPostForm.setVisibility(View.VISIBLE);
                    imgPageChatPostFormStepArrow.setImageResource(R.drawable.ic_arrow_up);
                    btnAddPageChatPostForm.setVisibility(View.VISIBLE);
                    imgPageChatPostFormStatus.setVisibility(View.GONE);
                    switchPageChatPostFormStatus.setVisibility(View.VISIBLE);

                }

                panelPageChatPreForm.setVisibility(View.GONE);
                imgPageChatPreFormStepArrow.setImageResource(R.drawable.ic_arrow_down);
                btnAddPageChatPreForm.setVisibility(View.GONE);
                imgPageChatPreFormStatus.setVisibility(View.VISIBLE);
                switchPageChatPreFormStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the three step headers as an accordion. "ci", "cf" and "cs" each toggle their own
     * panel and close the other two, while "cr" closes all three. The arrows are then set from the
     * result: only the tapped step's arrow can point up, and only when its panel is now visible.
     */
    public void onChatSettingsStepClickHandler(View view) {
        String mTag = view.getTag().toString();
        if (mTag != null) {
            if (mTag.equals("ci")) {
                if (panelPageChatInfo.getVisibility() == View.VISIBLE) {
                    panelPageChatInfo.setVisibility(View.GONE);
                } else {
                    panelPageChatInfo.setVisibility(View.VISIBLE);
                }
                panelPageChatForms.setVisibility(View.GONE);
                panelPageChatSettings.setVisibility(View.GONE);
            } else if (mTag.equals("cr")) {
                panelPageChatInfo.setVisibility(View.GONE);
                panelPageChatForms.setVisibility(View.GONE);
                panelPageChatSettings.setVisibility(View.GONE);
            } else if (mTag.equals("cf")) {
                panelPageChatInfo.setVisibility(View.GONE);
                if (panelPageChatForms.getVisibility() == View.VISIBLE) {
                    panelPageChatForms.setVisibility(View.GONE);
                } else {
                    panelPageChatForms.setVisibility(View.VISIBLE);
                }
                panelPageChatSettings.setVisibility(View.GONE);
            } else if (mTag.equals("cs")) {
                panelPageChatInfo.setVisibility(View.GONE);
                if (panelPageChatSettings.getVisibility() == View.VISIBLE) {
                    panelPageChatSettings.setVisibility(View.GONE);
                } else {
                    panelPageChatSettings.setVisibility(View.VISIBLE);
                }
                panelPageChatForms.setVisibility(View.GONE);
            }

            // Example: tapping "cf" while the forms panel is hidden shows it, turns its arrow up
            // and sets the info and settings arrows down. Tapping "cf" again hides the panel, and
            // all three arrows point down.
            if (mTag.equals("ci")) {
                if (panelPageChatInfo.getVisibility() == View.VISIBLE) {
                    imgPageChatInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
                } else {
                    imgPageChatInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
                }
            } else {
                imgPageChatInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }

            if (mTag.equals("cf")) {
                if (panelPageChatForms.getVisibility() == View.VISIBLE) {
                    imgPageChatFormsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
                } else {
                    imgPageChatFormsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
                }
            } else {
                imgPageChatFormsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }

            if (mTag.equals("cs")) {
                if (panelPageChatSettings.getVisibility() == View.VISIBLE) {
                    imgPageChatSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
                } else {
                    imgPageChatSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
                }
            } else {
                imgPageChatSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }
        }
    }

    /**
     * Asks the updateServiceStatus callable to set the chat service (type 0) of this channel and
     * page, with the status fixed at 1 here. Firebase task listeners run on the main thread, so
     * the toasts and dialog calls in onComplete need no runOnUiThread.
     */
    private void updatePageChatStatus() {
        Map<String, Object> serviceData = new HashMap<>();
        // chkey is taken from channel here, while the form requests take it from
        // channelPage.getChKey().
        serviceData.put("chkey", channel.getKey());
        serviceData.put("pagekey", channelPage.getKey());
        serviceData.put("type", new Integer(0));
        serviceData.put("status", new Integer(1));

        Log.d("@ChatDebug", String.valueOf(serviceData));

        showProgressDialog("Updating Chat status...");
        mFunctions.getHttpsCallable("updateServiceStatus")
                .call(serviceData)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                Log.d("@ChatDebug", String.valueOf(result));
                                // Success needs a non-null result map whose status equals "ok"
                                // ignoring case. A map without a status entry throws inside the
                                // try, and the catch hides the dialog and shows the exception
                                // message.
                                if (result != null && (result.get("status").toString()).equalsIgnoreCase("ok")) {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Chat Status updated successfully!!!", Toast.LENGTH_SHORT).show();

                                } else {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Chat Status update failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            hideProgressDialog();
                            e.printStackTrace();
                            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Calls the updateServiceAccess callable with the channel and page keys, type 0 and status 0
     * for guest or 1 for verified. Its completion runs on the main thread, as in updatePageChatStatus.
     */
    public void updateChatUserAccess() {
        Map<String, Object> settingsData = new HashMap<>();
        settingsData.put("chkey", channel.getKey());
        settingsData.put("pagekey", channelPage.getKey());
        settingsData.put("type", new Integer(0));
        // getCheckedRadioButtonId returns -1 when nothing is checked. That is not the guest id, so
        // an unchecked group sends status 1, the same as verified.
        settingsData.put("status", radioChatUserAccess.getCheckedRadioButtonId() == R.id.radioChatUserAccessGuest ? 0 : 1);

        showProgressDialog("Updating Chat Access...");
        mFunctions.getHttpsCallable("updateServiceAccess")
                .call(settingsData)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                Log.d("@ChatDebug", String.valueOf(result));
                                if (result != null && (result.get("status").toString()).equalsIgnoreCase("ok")) {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Chat Access updated successfully!!!", Toast.LENGTH_SHORT).show();
                                } else {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Chat Access update failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            hideProgressDialog();
                            e.printStackTrace();
                            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Handles "io.garronex.chat" broadcasts while the activity is resumed. The "receiver" extra names
     * the event and "data" carries its bundle. Page events apply only when page_fbid matches this
     * page and the type is "chat". A missing data bundle throws, and the outer catch absorbs it.
     */
    private BroadcastReceiver pageChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    if (bundle.containsKey("receiver")) {
                        Log.d("@ChatDebug", "Receiver :" + bundle.getString("receiver"));
                        // A network_status event whose data has status 0 shows the offline banner;
                        // any other status, or a missing data bundle, hides it.
                        if (bundle.getString("receiver").equalsIgnoreCase("network_status")) {
                            try {
                                Bundle netData = bundle.getBundle("data");
                                if (netData != null) {
                                    if (netData.containsKey("status") && netData.getInt("status") == 0) {
                                        labelNoInternet.setVisibility(View.VISIBLE);
                                    } else {
                                        labelNoInternet.setVisibility(View.GONE);
                                    }
                                } else {
                                    labelNoInternet.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("chat_qr_code_updated")) {
                            Bundle mData = bundle.getBundle("data");
                            String pageKey = mData.getString("page_fbid");
                            if (pageKey != null && channelPage != null && channelPage.getKey().equals(pageKey)) {

                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("call_queue_updated")) {
                            boolean hasCallQueues = mSession.getBoolean("has_call_queues", false);
                        } else if (bundle.getString("receiver").equalsIgnoreCase("page_service_status_updated")) {
                            Bundle statusData = bundle.getBundle("data");
                            String pageKey = statusData.getString("page_fbid");
                            String serviceType = statusData.getString("type");
                            int serviceStatus = statusData.getInt("status");
                            // A null type throws at equals, and the outer catch absorbs it. Status
                            // 1 turns the circle on; any other value, including a missing int that
                            // getInt reads as 0, turns it off.
                            if (pageKey != null && channelPage != null && channelPage.getKey().equals(pageKey) && serviceType.equals("chat")) {
                                if (serviceStatus == 1) {
                                    txtPageChatStatus.setBackgroundResource(R.drawable.bg_circle_on);
                                } else {
                                    txtPageChatStatus.setBackgroundResource(R.drawable.bg_circle_off);
                                }
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("page_service_access_updated")) {
                            Bundle accessData = bundle.getBundle("data");
                            String pageKey = accessData.getString("page_fbid");
                            String serviceType = accessData.getString("type");
                            // access_type 0 hides the supported-logins panel and 1 shows it, while
                            // other values leave it alone. A missing key reads as 0 and hides the
                            // panel. The radio group itself is not changed here.
                            int serviceAccessStatus = accessData.getInt("access_type");
                            if (pageKey != null && channelPage != null && channelPage.getKey().equals(pageKey) && serviceType.equals("chat")) {
                                if (serviceAccessStatus == 0) {
                                    panelSupportedLogins.setVisibility(View.GONE);
                                } else if (serviceAccessStatus == 1) {
                                    panelSupportedLogins.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The banner is set from the current connection on every resume, because
            // network_status broadcasts sent while the screen was paused were not received.
            if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                labelNoInternet.setVisibility(View.VISIBLE);
            } else {
                labelNoInternet.setVisibility(View.GONE);
            }

            // The receiver is registered as not exported, so only broadcasts from this app reach
            // it. onPause removes it, which limits registration to the time the screen is resumed.
            ContextCompat.registerReceiver(this, pageChatReceiver, new IntentFilter("io.garronex.chat"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // instance when registration in onResume failed; the catch absorbs it.
            unregisterReceiver(pageChatReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the single dialog created in onCreate: it sets the message and indeterminate mode,
     * then shows the dialog. A second call while the dialog is showing just changes the message.
     */
    private void showProgressDialog(String msg) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(msg);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    /**
     * hide is used rather than dismiss, so the same dialog object serves the next
     * showProgressDialog call; nothing happens when the dialog is not showing.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }
}
