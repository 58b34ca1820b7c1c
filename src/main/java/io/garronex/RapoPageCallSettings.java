/*
 * Lets a page manager view and change the call settings of one channel page. onCreate loads the
 * channel, the page and its Call model from the local database using the intent extras. initUI
 * then binds views, initData paints the stored values and initListeners wires the controls. Each
 * user toggle first changes the in-memory Call and then posts the change to a backend endpoint,
 * while pageCallReceiver writes updates pushed through app broadcasts into the same model.
 * Dialpads are edited only in memory, and updateDialpadDigit opens a per-digit dialog that can
 * record and play a prompt, sharing the player, the recorder and one progress dialog with the rest
 * of the activity.
 */
package io.garronex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.skyfishjy.library.RippleBackground;

import io.garronex.adapter.CallDialpadDigitListAdapter;
import io.garronex.adapter.CallDialpadListAdapter;
import io.garronex.adapter.PageGroupRoutingListAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Call;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.Dialpad;
import io.garronex.model.DialpadDigit;
import io.garronex.model.Domain;
import io.garronex.model.ListGroup;
import io.garronex.model.OldChat;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamMemberSearchItem;
import io.garronex.model.UserAccount;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity passes itself as the digit handler to CallDialpadListAdapter in initData, so
 * adapter callbacks run against the same channelPage model that the settings switches change.
 */
public class RapoPageCallSettings extends BaseAppCompatActivity implements CallDialpadDigitListAdapter.DialpadDigitHandler {
    /**
     * Holds the activity itself; it is used for views, toasts, system services and adapters, so it
     * stays valid only as long as the activity.
     */
    private Context mContext;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private ChannelDAO channelDAO;
    private SharedPreferences mSession;
    private String loggedInUserId, emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private TextView labelNoInternet, labelChannelTitle, labelChannelOwner, labelPageTitle, txtCallUrlUniqueID, txtCallUrlUniqueName, txtPageCallStatus, txtDialpadStatus;
    private ImageView btnCallGoBack, imgChannelOwner, btnDoneCallSettings, imgCallQRCode, btnCopyCallUrl, btnCopyCallUniqueUrlID, btnShareCallUrl, btnShareCallUniqueUrlID, btnNavHome, imgPageCallInfoStepArrow, imgPageCallRoutingStepArrow, imgPageRoutingGroupsStepArrow, imgCallList;
    private RippleBackground callRippleBackground;
    private LinearLayout panelNavBar, panelPageCallRoutingGroups, panelSupportedLogins;
    private HorizontalScrollView navBarScrollView;
    private RelativeLayout panelPageCallInfo, panelPageCallRouting, panelPageCallDialpads, panelPageCallRoutingGroupsContent;
    private DatabaseReference rapoFirebaseRef;
    /**
     * The open page and its Call model. Every switch, checkbox and radio listener writes into
     * channelPage.getCall(), and the broadcast receiver writes there too, so both paths share this
     * one object.
     */
    private ChannelPage channelPage;
    private Channel channel;
    private UserAccount myAccount;
    private Button btnAddDialpad;
    private Button btnAddRoutingGroup;
    private RecyclerView listCallDialpads, listCallRoutingGroups;
    /**
     * Each SwitchCompat mirrors one integer flag of the Call model, where 1 means on and any other
     * value means off.
     */
    private SwitchCompat switchDialpadStatus, switchCallType, switchCallTypeRingStatus, switchCallLeaveVoiceMessage, switchCallLeaveVideoMessage, switchCallLeaveChatMessage, switchCallEndCallFeedback, switchCallCallBackStatus;
    /**
     * A single dialog is reused by every network update. Overlapping requests therefore share it,
     * and the first one to finish hides it.
     */
    private ProgressDialog mProgressDialog;
    private CallDialpadListAdapter callDialpadListAdapter;
    private FirebaseFunctions mFunctions;
    private FirebaseHelper firebaseHelper;
    private PageGroupRoutingListAdapter pageGroupRoutingListAdapter;
    private CheckBox chkClick2CallURL1, chkClick2CallURL2;
    private Spinner listPageCallDomains, listCallUniqueIDDomains;
    private SeekBar seekBarDialpadDigitRecMsg;
    /**
     * Loaded from R.array.dialpad_digits in onCreate. Each dialpad gets one DialpadDigit per
     * entry, with ids 1 to n in array order, so the array length fixes the number of keys.
     */
    private String[] dialpadDigits;
    private ArrayAdapter<Domain> chatPageUniqueNameDomainAdapter, chatPageUniqueIDDomainAdapter;
    /**
     * Filled with three domains in initData. Both domain spinners use this list, so a spinner
     * position is also an index into this list when the copy and share buttons build a URL.
     */
    private List<Domain> chatURLDomainList;
    /**
     * Shared by the digit editor dialog and onPause. Each new playback or reload replaces the
     * reference, and the editor's dismiss listener releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer;
    private static Pattern pDomainNameOnly;
    /**
     * Matches a bare host name: one or more labels of 1 to 63 letters, digits or hyphens that
     * neither start nor end with a hyphen, each followed by a dot, then a top-level part of 2 to 6
     * letters. "mail.example.com" matches, while "-bad.com" fails at the first label.
     */
    private final static String DOMAIN_NAME_PATTERN
            = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
    /**
     * Output path of the latest recording started by recordDialpadVoice; it is also copied onto
     * the dialpad that was passed in.
     */
    private String recFilePath;
    /**
     * Chat settings of the same page, taken from channelPage in onCreate.
     */
    private OldChat pageChat;
    private RadioGroup radioCallUserAccess;
    /**
     * Each flag is set by a switch's touch listener and checked in its change listener. A request
     * is sent only for a change that follows a real touch, and programmatic setChecked calls are
     * ignored. Every flag is reset after its request is sent.
     */
    private boolean isSwitchCallTypeTouched, isSwitchCallTypeRingStatusTouched, isSwitchCallLeaveVoiceMessageTouched, isSwitchCallLeaveVideoMessageTouched, isSwitchCallLeaveChatMessageTouched, isSwitchCallCallBackStatusTouched, isSwitchCallEndCallFeedbackTouched, isCallUserAccessTouched;
    private boolean isSwitchPageCallStatusTouched;
    private int lastProgress = 0;
    private Handler mHandler = new Handler();
    /**
     * Shared by the digit editor and recordDialpadVoice. stopRecording and the editor's dismiss
     * listener stop and release whatever recorder this field holds at that moment.
     */
    private MediaRecorder mediaRecorder;
    /**
     * isRecordStart is true from a successful start until the recorder is stopped. A failed
     * prepare or start, stopRecording and the editor's stop branch all set it back to false.
     */
    private boolean isRecordStart, isPlaying = false;
    static {
        // Compiles the host name pattern once, when the class loads, so each later match reuses
        // the same Pattern object.
        pDomainNameOnly = Pattern.compile(DOMAIN_NAME_PATTERN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the slide-in animation for the transition into this screen before the layout is
        // set.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.page_call_settings);
        mContext = RapoPageCallSettings.this;
        // The session preferences supply the logged-in account key here and the "has_call_queues"
        // flag that onResume and the receiver read.
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");

        // Created once and only reconfigured by showProgressDialog, so every request shows the
        // same dialog with a new message.
        mProgressDialog = new ProgressDialog(RapoPageCallSettings.this);
        firebaseHelper = new FirebaseHelper(mContext);
        mFunctions = FirebaseFunctions.getInstance();
        // The three DAOs share one database helper instance obtained from getRapoDBInstance.
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = ChannelDAO.getInstance(dbHelper);
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        btnNavHome = findViewById(R.id.btnNavHome);
        panelNavBar = findViewById(R.id.panelNavBar);
        dialpadDigits = getResources().getStringArray(R.array.dialpad_digits);
        // The extras identify the channel and the page by their Firebase ids. initData
        // dereferences both channel and channelPage, so opening this screen needs extras that
        // resolve to stored rows.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String chFBID = bundle.getString("chFBID");
            String chPageFBID = bundle.getString("chPageFBID");
            // The account, the channel and the page are all read from the local database, not from
            // the network.
            myAccount = userAccountDAO.getUserAccount(loggedInUserId);
            channel = channelDAO.getChannelByFBId(chFBID);
            channelPage = channelDAO.getChannelPageByFBID(chPageFBID);
            if (channelPage != null) {
                pageChat = channelPage.getOldChat();
                // When the page's Call has no cached QR bitmap, a background download is started
                // from the CDN base address plus the stored qrCodeUrl. The screen opens at once
                // without the image. The receiver's "call_qr_code_updated" branch reloads the Call
                // from the DAO and shows the bitmap if one is then present.
                if (channelPage.getCall().getQrCode() == null) {
                    Log.d("@CallQRCode", "Downloading QRCode :http://cdn.example/qrcodes/" + channelPage.getCall().getQrCodeUrl());
                    AsyncTaskManager.updateChannelPageCallQRCode(mContext, channelPage.getCall(), ("http://cdn.example/qrcodes/" + channelPage.getCall().getQrCodeUrl()), channelDAO);
                }
            }
        }
        // Runs after the model is loaded, because initUI goes straight on to initData, which reads
        // channel and channelPage.
        initUI();
    }

    /**
     * Looks up every view in page_call_settings. It then runs initData before initListeners, so
     * the setChecked calls that paint the stored state happen while no change listener is attached
     * and no request is sent.
     */
    private void initUI() {
        labelNoInternet = findViewById(R.id.labelNoInternet);
        labelChannelTitle = findViewById(R.id.labelChannelTitle);
        labelPageTitle = findViewById(R.id.labelPageTitle);
        btnCallGoBack = findViewById(R.id.btnCallGoBack);
        btnDoneCallSettings = findViewById(R.id.btnDoneCallSettings);
        btnNavHome = findViewById(R.id.btnNavHome);
        panelNavBar = findViewById(R.id.panelNavBar);
        navBarScrollView = findViewById(R.id.navBarScrollView);
        imgChannelOwner = findViewById(R.id.imgChannelOwner);
        labelChannelOwner = findViewById(R.id.labelChannelOwner);
        txtPageCallStatus = findViewById(R.id.txtPageCallStatus);
        imgPageCallInfoStepArrow = findViewById(R.id.imgPageCallInfoStepArrow);
        panelPageCallInfo = findViewById(R.id.panelPageCallInfo);
        chkClick2CallURL1 = findViewById(R.id.chkClick2CallURL1);
        chkClick2CallURL2 = findViewById(R.id.chkClick2CallURL2);
        listPageCallDomains = findViewById(R.id.listPageCallDomains);
        txtCallUrlUniqueName = findViewById(R.id.txtCallUrlUniqueName);
        btnCopyCallUrl = findViewById(R.id.btnCopyCallUrl);
        btnShareCallUrl = findViewById(R.id.btnShareCallUrl);
        listCallUniqueIDDomains = findViewById(R.id.listCallUniqueIDDomains);
        txtCallUrlUniqueID = findViewById(R.id.txtCallUrlUniqueID);
        btnCopyCallUniqueUrlID = findViewById(R.id.btnCopyCallUniqueUrlID);
        btnShareCallUniqueUrlID = findViewById(R.id.btnShareCallUniqueUrlID);
        imgCallQRCode = findViewById(R.id.imgCallQRCode);
        imgPageCallRoutingStepArrow = findViewById(R.id.imgCallRoutingStepArrow);
        panelPageCallRouting = findViewById(R.id.panelCallRouting);
        btnAddDialpad = findViewById(R.id.btnAddDialpad);
        panelPageCallDialpads = findViewById(R.id.panelPageCallDialpads);
        listCallDialpads = findViewById(R.id.listCallDialpadDigits);
        // The dialpad list stacks its items vertically; CallDialpadListAdapter is attached later
        // in initData.
        LinearLayoutManager dialpadsLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listCallDialpads.setLayoutManager(dialpadsLayoutManager);
        txtDialpadStatus = findViewById(R.id.txtDialpadStatus);
        switchDialpadStatus = findViewById(R.id.switchDialpadStatus);
        panelPageCallRoutingGroups = findViewById(R.id.panelPageCallRoutingGroups);
        imgPageRoutingGroupsStepArrow = findViewById(R.id.imgPageRoutingGroupsStepArrow);
        panelPageCallRoutingGroupsContent = findViewById(R.id.panelPageCallRoutingGroupsContent);
        btnAddRoutingGroup = findViewById(R.id.btnAddRoutingGroup);
        imgCallList = findViewById(R.id.imgCallList);
        callRippleBackground = findViewById(R.id.callRippleBackground);
        switchCallType = findViewById(R.id.switchCallType);
        switchCallTypeRingStatus = findViewById(R.id.switchCallTypeRingStatus);
        switchCallLeaveVoiceMessage = findViewById(R.id.switchCallLeaveVoiceMessage);
        switchCallLeaveVideoMessage = findViewById(R.id.switchCallLeaveVideoMessage);
        switchCallLeaveChatMessage = findViewById(R.id.switchCallLeaveChatMessage);
        switchCallCallBackStatus = findViewById(R.id.switchCallCallBackStatus);
        switchCallEndCallFeedback = findViewById(R.id.switchCallEndCallFeedback);
        radioCallUserAccess = findViewById(R.id.radioCallUserAccess);
        panelSupportedLogins = findViewById(R.id.panelSupportedLogins);
        initData();
        initListeners();
    }

    /**
     * Copies the loaded channel, page and Call values into the views. It then merges the default
     * digits into each dialpad and attaches the dialpad adapter. The role check near the end makes
     * the controls read-only for page role 1.
     */
    private void initData() {
        // Channel type 0 shows "ME : " with the own-business icon. Types 1 and 2 show the owner's
        // name with the member icon. Type 3 shows the owner's name with the subscribed icon. Any
        // other type leaves the layout defaults.
        if (channel.getcType() == 0) {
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
        labelPageTitle.setText(channelPage.getUniqueName());
        // The three fixed click-to-call domains. The spinners display each Domain through its
        // toString, and the copy and share handlers concatenate the selected Domain object in the
        // same way.
        chatURLDomainList = new ArrayList<>();
        Domain domain_1 = new Domain();
        domain_1.setName("https://domain-one.example");
        Domain domain_2 = new Domain();
        domain_2.setName("https://domain-two.example");
        Domain domain_3 = new Domain();
        domain_3.setName("https://domain-three.example");
        chatURLDomainList.add(domain_1);
        chatURLDomainList.add(domain_2);
        chatURLDomainList.add(domain_3);
        // Both adapters start with the spinner_textview2 layout. The disabled branches below
        // replace them with spinner_textview1 adapters, so the item layout, together with the text
        // colour, shows whether each URL is active.
        chatPageUniqueNameDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview2, chatURLDomainList );
        chatPageUniqueIDDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview2, chatURLDomainList );
        if (channelPage != null) {
            // Shows only the path part of each URL: "/call/" plus the page's unique name, and
            // "/call/" plus its unique id. The domain comes from the spinner beside it.
            txtCallUrlUniqueName.setText("/call/" + channelPage.getUniqueName());
            txtCallUrlUniqueID.setText("/call/" + channelPage.getUniqueID());
        }
        // Shows a QR bitmap that is already cached; otherwise the view keeps its layout image
        // until the receiver supplies one.
        if (channelPage.getCall().getQrCode() != null) {
            imgCallQRCode.setImageBitmap(channelPage.getCall().getQrCode());
        }
        // A status of 1 checks the first click-to-call box, uses the active spinner layout and the
        // domain text colour. Any other value uses the inactive layout and dark gray text. The
        // checkbox listener is not attached yet, so this setChecked sends nothing.
        if(channelPage.getCall().getC2cURL1Status()==1){
            chkClick2CallURL1.setChecked(true);
            listPageCallDomains.setAdapter(chatPageUniqueNameDomainAdapter);
            txtCallUrlUniqueName.setTextColor(ContextCompat.getColor(mContext, R.color.domain_text_color));
        }else{
            chatPageUniqueNameDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview1, chatURLDomainList );
            listPageCallDomains.setAdapter(chatPageUniqueNameDomainAdapter);
            txtCallUrlUniqueName.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
        }
        // Same rule as above for the unique-id URL, driven by c2cURL2Status and its own checkbox,
        // spinner and adapter.
        if(channelPage.getCall().getC2cURL2Status()==1){
            chkClick2CallURL2.setChecked(true);
            listCallUniqueIDDomains.setAdapter(chatPageUniqueIDDomainAdapter);
            txtCallUrlUniqueID.setTextColor(ContextCompat.getColor(mContext, R.color.domain_text_color));
        }else{
            chatPageUniqueIDDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview1, chatURLDomainList );
            listCallUniqueIDDomains.setAdapter(chatPageUniqueIDDomainAdapter);
            txtCallUrlUniqueID.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
        }
        // Each of the following blocks turns one Call integer into a switch state: 1 checks the
        // switch and every other value, including 0, unchecks it.
        if(channelPage.getCall().getCallType()==1){
            switchCallType.setChecked(true);
        }else{
            switchCallType.setChecked(false);
        }
        if(channelPage.getCall().getCallTypeRing() ==1){
            switchCallTypeRingStatus.setChecked(true);
        }else{
            switchCallTypeRingStatus.setChecked(false);
        }
        if(channelPage.getCall().getLeaveVoiceMsgStatus()==1){
            switchCallLeaveVoiceMessage.setChecked(true);
        }else{
            switchCallLeaveVoiceMessage.setChecked(false);
        }
        if(channelPage.getCall().getLeaveVideoMsgStatus()==1){
            switchCallLeaveVideoMessage.setChecked(true);
        }else{
            switchCallLeaveVideoMessage.setChecked(false);
        }
        if(channelPage.getCall().getLeaveChatMsgStatus()==1){
            switchCallLeaveChatMessage.setChecked(true);
        }else{
            switchCallLeaveChatMessage.setChecked(false);
        }
        if(channelPage.getCall().getLeaveCallBackStatus()==1){
            switchCallCallBackStatus.setChecked(true);
        }else{
            switchCallCallBackStatus.setChecked(false);
        }
        if(channelPage.getCall().getEndCallFeedBack()==1){
            switchCallEndCallFeedback.setChecked(true);
        }else{
            switchCallEndCallFeedback.setChecked(false);
        }
        // Page role 1 gets a read-only view: the click-to-call checkboxes and the add-dialpad
        // button are hidden, and every call switch, both access radio buttons and the dialpad
        // status switch are disabled. The same role is also passed to the dialpad adapter below.
        if (channelPage.getPageRole() == 1) {
            chkClick2CallURL1.setVisibility(View.GONE);
            chkClick2CallURL2.setVisibility(View.GONE);
            switchCallType.setEnabled(false);
            switchCallTypeRingStatus.setEnabled(false);
            switchCallLeaveVoiceMessage.setEnabled(false);
            switchCallLeaveVideoMessage.setEnabled(false);
            switchCallLeaveChatMessage.setEnabled(false);
            switchCallCallBackStatus.setEnabled(false);
            switchCallEndCallFeedback.setEnabled(false);
            radioCallUserAccess.getChildAt(0).setEnabled(false);
            radioCallUserAccess.getChildAt(1).setEnabled(false);

            switchDialpadStatus.setEnabled(false);
            btnAddDialpad.setVisibility(View.GONE);
        }
        // Every stored dialpad is filled up to the full digit set, and its digits are ordered by
        // the dialpad_digits array before the adapter displays them.
        for (Dialpad dialpad : channelPage.getCall().getDialpadList()) {
            addDefaultDialpadDigits(dialpad);
        }
        // The circle next to the page title is green-style (bg_circle_on) when memberCallStatus is
        // 1 and off-style for any other value. The receiver's "page_service_status_updated" branch
        // repaints the same view later.
        if(channelPage.getMemberCallStatus()==1){
            txtPageCallStatus.setBackgroundResource(R.drawable.bg_circle_on);
        }else{
            txtPageCallStatus.setBackgroundResource(R.drawable.bg_circle_off);
        }
        // The dialpad status switch text and the indicator circle both follow dialpadStatus: 1
        // shows "ON" and the on circle, anything else shows "OFF" and the off circle.
        if (channelPage.getCall().getDialpadStatus() == 1) {
            switchDialpadStatus.setText("ON");
            switchDialpadStatus.setChecked(true);
            txtDialpadStatus.setBackgroundResource(R.drawable.bg_circle_on);
        } else {
            switchDialpadStatus.setText("OFF");
            switchDialpadStatus.setChecked(false);
            txtDialpadStatus.setBackgroundResource(R.drawable.bg_circle_off);
        }
        // When the page has exactly one dialpad, it is expanded so its digits are visible without
        // a tap. With two or more, the stored expand flags are kept.
        if (channelPage.getCall().getDialpadList().size() == 1) {
            channelPage.getCall().getDialpadList().get(0).setIsExpand(1);
        }
        // The adapter receives the live dialpad list, not a copy made here. addNewDialpad appends
        // to that same list, so notifyDataSetChanged is enough to show a new dialpad.
        callDialpadListAdapter = new CallDialpadListAdapter(mContext, channelPage.getPageRole(), channelPage.getCall().getDialpadList(), this);
        listCallDialpads.setAdapter(callDialpadListAdapter);
        // Access type 0 checks the guest radio button and hides the supported-logins panel. Type 1
        // checks the verified radio button and shows the panel. Other values leave both radio
        // buttons as the layout set them.
        if(channelPage.getCall().getCallUserAccessType()==0 ){
           RadioButton radioCallUserAccessGuest = radioCallUserAccess.findViewById(R.id.radioCallUserAccessGuest);
            radioCallUserAccessGuest.setChecked(true);
            panelSupportedLogins.setVisibility(View.GONE);
        }else if(channelPage.getCall().getCallUserAccessType()==1){
            RadioButton radioCallUserAccessVerified = radioCallUserAccess.findViewById(R.id.radioCallUserAccessVerified);
            radioCallUserAccessVerified.setChecked(true);
            panelSupportedLogins.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches every control listener. The call-feature switches use a touch guard before sending,
     * while the checkboxes, the dialpad status switch and the access radio group act on every
     * change once attached.
     */
    private void initListeners() {
        btnCallGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Opens RapoCallQueueDialogFragment through the support fragment manager under the tag
        // "call_list"; the tag lookup beforehand only decides whether a toast is shown.
        imgCallList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                RapoCallQueueDialogFragment callQueueDialogFragment = new RapoCallQueueDialogFragment();
                if (fragmentManager.findFragmentByTag("call_list") != null) {
                    Toast.makeText(mContext, "It is already exist", Toast.LENGTH_SHORT).show();
                }
                callQueueDialogFragment.show(fragmentManager, "call_list");
            }
        });
        // Checking the box sets c2cURL1Status to 1 and swaps in an active-layout adapter with
        // domain-coloured text. Unchecking sets 0 with the inactive layout and gray text. The new
        // value is then posted with type "c2u1_status". There is no touch guard, so any setChecked
        // after this point also sends a request.
        chkClick2CallURL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                   chatPageUniqueNameDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview2, chatURLDomainList );
                   txtCallUrlUniqueName.setTextColor(ContextCompat.getColor(mContext, R.color.domain_text_color));
                   channelPage.getCall().setC2cURL1Status(1);
                }else{
                    chatPageUniqueNameDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview1, chatURLDomainList );
                    txtCallUrlUniqueName.setTextColor(ContextCompat.getColor(mContext,R.color.clr_dark_gray));
                    channelPage.getCall().setC2cURL1Status(0);
                }
                listPageCallDomains.setAdapter(chatPageUniqueNameDomainAdapter);
                updateClick2Call("c2u1_status",channelPage.getCall().getC2cURL1Status());
            }
        });
        // Mirror of the first checkbox for the unique-id URL. It writes c2cURL2Status and posts it
        // with type "c2u2_status".
        chkClick2CallURL2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    chatPageUniqueIDDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview2, chatURLDomainList );
                    txtCallUrlUniqueID.setTextColor(ContextCompat.getColor(mContext, R.color.domain_text_color));
                    channelPage.getCall().setC2cURL2Status(1);
                }else{
                    chatPageUniqueIDDomainAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview1, chatURLDomainList );
                    txtCallUrlUniqueID.setTextColor(ContextCompat.getColor(mContext,R.color.clr_dark_gray));
                    channelPage.getCall().setC2cURL2Status(0);
                }
                listCallUniqueIDDomains.setAdapter(chatPageUniqueIDDomainAdapter);
                updateClick2Call("c2u2_status",channelPage.getCall().getC2cURL2Status());
            }
        });

        // Returning false lets the switch still handle the touch and flip itself. The only effect
        // here is to mark the next checked-state change as user-driven.
        switchCallType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSwitchCallTypeTouched = true;
                return false;
            }
        });

        // Writes call type 1 or 0 into the model and posts it under "call_type" only when the
        // touch flag is set. Clearing the flag afterwards keeps a later programmatic change from
        // being sent.
        switchCallType.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if(isSwitchCallTypeTouched){
                            if(isChecked){
                                channelPage.getCall().setCallType(1);
                            }else{
                                channelPage.getCall().setCallType(0);
                            }
                            updateCallFeatures("call_type",channelPage.getCall().getCallType());
                            isSwitchCallTypeTouched = false;
                        }
                    }
                });
        // The same touch guard for the ring switch.
        switchCallTypeRingStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSwitchCallTypeRingStatusTouched = true;
                return false;
            }
        });

        // Ring status 1 or 0 goes to the model and to updateCallFeatures under the key
        // "call_type_ring".
        switchCallTypeRingStatus.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if(isSwitchCallTypeRingStatusTouched){
                            if(isChecked){
                                channelPage.getCall().setCallTypeRing(1);
                            }else{
                                channelPage.getCall().setCallTypeRing(0);
                            }
                            updateCallFeatures("call_type_ring",channelPage.getCall().getCallTypeRing());
                            isSwitchCallTypeRingStatusTouched = false;
                        }
                    }
                });
        // The same touch guard for the voice-message switch.
        switchCallLeaveVoiceMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSwitchCallLeaveVoiceMessageTouched = true;
                return false;
            }
        });

        // The leave-voice-message flag goes to the missed-call endpoint under "lvm". The
        // receiver's "page_missed_call_features_updated" branch uses the same key for incoming
        // changes.
        switchCallLeaveVoiceMessage.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if(isSwitchCallLeaveVoiceMessageTouched){
                            if(isChecked){
                                channelPage.getCall().setLeaveVoiceMsgStatus(1);
                            }else{
                                channelPage.getCall().setLeaveVoiceMsgStatus(0);
                            }
                            updateMissedCallFeatures("lvm",channelPage.getCall().getLeaveVoiceMsgStatus());
                            isSwitchCallLeaveVoiceMessageTouched = false;
                        }
                    }
                });
        // The same touch guard for the video-message switch.
        switchCallLeaveVideoMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSwitchCallLeaveVideoMessageTouched = true;
                return false;
            }
        });

        // The leave-video-message flag goes to the missed-call endpoint under "lvim".
        switchCallLeaveVideoMessage.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if(isSwitchCallLeaveVideoMessageTouched){
                            if(isChecked){
                                channelPage.getCall().setLeaveVideoMsgStatus(1);
                            }else{
                                channelPage.getCall().setLeaveVideoMsgStatus(0);
                            }
                            updateMissedCallFeatures("lvim",channelPage.getCall().getLeaveVideoMsgStatus());
                            isSwitchCallLeaveVideoMessageTouched = false;
                        }
                    }
                });
        // The same touch guard for the chat-message switch.
        switchCallLeaveChatMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSwitchCallLeaveChatMessageTouched = true;
                return false;
            }
        });

        // The leave-chat-message flag goes to the missed-call endpoint under "lcm".
        switchCallLeaveChatMessage.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if(isSwitchCallLeaveChatMessageTouched){
                            if(isChecked){
                                channelPage.getCall().setLeaveChatMsgStatus(1);
                            }else{
                                channelPage.getCall().setLeaveChatMsgStatus(0);
                            }
                            updateMissedCallFeatures("lcm",channelPage.getCall().getLeaveChatMsgStatus());
                            isSwitchCallLeaveChatMessageTouched = false;
                        }
                    }
                });
        // The same touch guard for the call-back switch.
        switchCallCallBackStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSwitchCallCallBackStatusTouched = true;
                return false;
            }
        });

        // The call-back flag is stored as leaveCallBackStatus and posted to the missed-call
        // endpoint under "cbm".
        switchCallCallBackStatus.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if(isSwitchCallCallBackStatusTouched){
                            if(isChecked){
                                channelPage.getCall().setLeaveCallBackStatus(1);
                            }else{
                                channelPage.getCall().setLeaveCallBackStatus(0);
                            }
                            updateMissedCallFeatures("cbm",channelPage.getCall().getLeaveCallBackStatus());
                            isSwitchCallCallBackStatusTouched = false;
                        }
                    }
                });
        // The same touch guard for the end-call feedback switch.
        switchCallEndCallFeedback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSwitchCallEndCallFeedbackTouched = true;
                return false;
            }
        });

        // End-call feedback is sent to the general call-features endpoint under
        // "end_call_feedback", not to the missed-call endpoint used by the three message switches
        // and call-back.
        switchCallEndCallFeedback.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if(isSwitchCallEndCallFeedbackTouched){
                            if(isChecked){
                              channelPage.getCall().setEndCallFeedBack(1);
                            }else{
                                channelPage.getCall().setEndCallFeedBack(0);
                            }
                            updateCallFeatures("end_call_feedback",channelPage.getCall().getEndCallFeedBack());
                            isSwitchCallEndCallFeedbackTouched = false;
                        }
                    }
                });

        btnCopyCallUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callPageUrl =chatURLDomainList.get(listPageCallDomains.getSelectedItemPosition()) + "/call/" + channelPage.getUniqueName();
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("call_unique_name_url", callPageUrl);
                cm.setPrimaryClip(clipData);
                Toast.makeText(mContext, "Call URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });
        // Builds the same unique-name URL and hands it as plain text to an ACTION_SEND intent, so
        // any app that accepts shared text can receive it.
        btnShareCallUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callPageUrl =chatURLDomainList.get(listPageCallDomains.getSelectedItemPosition()) + "/call/" + channelPage.getUniqueName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, callPageUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        // The same as the copy button above, but it uses the unique-id spinner and the page's
        // unique id, under the clip label "call_unique_id_url".
        btnCopyCallUniqueUrlID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callPageUrl =chatURLDomainList.get(listCallUniqueIDDomains.getSelectedItemPosition()) + "/call/" + channelPage.getUniqueID();
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("call_unique_id_url", callPageUrl);
                cm.setPrimaryClip(clipData);
                Toast.makeText(mContext, "Call URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });
        // Shares the unique-id URL as plain text, built the same way as the unique-id copy.
        btnShareCallUniqueUrlID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callPageUrl =chatURLDomainList.get(listCallUniqueIDDomains.getSelectedItemPosition()) + "/call/" + channelPage.getUniqueID();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, callPageUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        // Flips dialpadStatus based on the model value, not on the switch's own state, and
        // repaints the text and the indicator. Only the in-memory Call changes here; no request is
        // sent.
        switchDialpadStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channelPage.getCall().getDialpadStatus() == 1) {
                    channelPage.getCall().setDialpadStatus(0);
                    switchDialpadStatus.setText("OFF");
                    txtDialpadStatus.setBackgroundResource(R.drawable.bg_circle_off);
                } else {
                    channelPage.getCall().setDialpadStatus(1);
                    switchDialpadStatus.setText("ON");
                    txtDialpadStatus.setBackgroundResource(R.drawable.bg_circle_on);
                }
            }
        });
        // Appends a dialpad to the list the adapter already holds, then refreshes the whole list
        // so the new, expanded dialpad appears and the collapsed ones redraw.
        btnAddDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewDialpad();
                callDialpadListAdapter.notifyDataSetChanged();
            }
        });
        radioCallUserAccess.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isCallUserAccessTouched = true;
                return false;
            }
        });
        // Guest sets access type 0 and hides the supported logins; Verified sets 1 and shows them.
        // Any other id leaves the model as it was. updateCallUserAccess then posts whatever type
        // the model holds.
        radioCallUserAccess.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int resID) {
                if(resID==R.id.radioCallUserAccessGuest){
                    panelSupportedLogins.setVisibility(View.GONE);
                    channelPage.getCall().setCallUserAccessType(0);
                }else if(resID==R.id.radioCallUserAccessVerified){
                    panelSupportedLogins.setVisibility(View.VISIBLE);
                    channelPage.getCall().setCallUserAccessType(1);
                }
                updateCallUserAccess();
            }
        });
    }

    /**
     * Accordion toggle for the two settings sections, keyed by the view tag. "ci" toggles call
     * info and closes routing. "cr" closes info and toggles routing. The dialpad status switch is
     * visible only while routing is open, and the indicator circle takes its place otherwise.
     */
    public void onCallSettingsStepClickHandler(View view) {
        String tag = view.getTag().toString();
        if (tag != null) {
            if (tag.equals("ci")) {
                if (panelPageCallInfo.getVisibility() == View.VISIBLE) {
                    panelPageCallInfo.setVisibility(View.GONE);
                } else {
                    panelPageCallInfo.setVisibility(View.VISIBLE);
                }
                panelPageCallRouting.setVisibility(View.GONE);
                switchDialpadStatus.setVisibility(View.GONE);
                txtDialpadStatus.setVisibility(View.VISIBLE);
            } else if (tag.equals("cr")) {
                panelPageCallInfo.setVisibility(View.GONE);
                if (panelPageCallRouting.getVisibility() == View.VISIBLE) {
                    panelPageCallRouting.setVisibility(View.GONE);
                    switchDialpadStatus.setVisibility(View.GONE);
                    txtDialpadStatus.setVisibility(View.VISIBLE);
                } else {
                    panelPageCallRouting.setVisibility(View.VISIBLE);
                    switchDialpadStatus.setVisibility(View.VISIBLE);
                    txtDialpadStatus.setVisibility(View.GONE);
                }
            }
            // An arrow points up only when its own section was the one tapped and is now open. For
            // example, tapping "cr" while routing is closed opens routing, sets its arrow up and
            // resets the info arrow to down.
            if (tag.equals("ci") && panelPageCallInfo.getVisibility() == View.VISIBLE) {
                imgPageCallInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageCallInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }
            if (tag.equals("cr") && panelPageCallRouting.getVisibility() == View.VISIBLE) {
                imgPageCallRoutingStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageCallRoutingStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }
        }
    }

    /**
     * Returns the members whose names contain the query, ignoring case. When nothing matches, the
     * full member list is returned instead of an empty one. For "an" with Anna and Bob only Anna
     * is returned, and for "zz" both are. An empty query matches every name. The query must not be
     * null.
     */
    private List<TeamMember> getPageGroupMemberSearchList(PageTeam pageGroup, String query) {
        List<TeamMember> tempGroupMemberList = new ArrayList<>();
        for (TeamMember teamMember : pageGroup.getTeamMemberList()) {
            if (teamMember.getName().toLowerCase().indexOf(query.toLowerCase()) != -1) {
                tempGroupMemberList.add(teamMember);
            }
        }
        return tempGroupMemberList.size() == 0 ? pageGroup.getTeamMemberList() : tempGroupMemberList;
    }

    /**
     * Builds one search list of members first, then contacts. Ids run on from 1 across both loops,
     * so two members and three contacts get ids 1 and 2, then 3, 4 and 5. Members have item type 1
     * and contacts item type 2.
     */
    private List<TeamMemberSearchItem> getGroupMembersSearchItemList(List<TeamMember> teamMemberList, List<Contact> mFilteredList) {
        List<TeamMemberSearchItem> filteredTeamMemberSearchItemList = new ArrayList<>();
        int identity = 1;
        for (TeamMember teamMember : teamMemberList) {
            TeamMemberSearchItem teamMemberSearchItem = new TeamMemberSearchItem();
            teamMemberSearchItem.setId(identity);
            teamMemberSearchItem.setuId(teamMember.getRapoId());
            teamMemberSearchItem.setItemType(1);
            teamMemberSearchItem.setType(0);
            teamMemberSearchItem.setGroupMember(teamMember);
            // The channel creator gets role 0 and every other member role 2. Contacts added below
            // always get role 2.
            if (teamMember.getRapoId().equals(channel.getCrBy())) {
                teamMemberSearchItem.setRole(0);
            } else {
                teamMemberSearchItem.setRole(2);
            }
            filteredTeamMemberSearchItemList.add(teamMemberSearchItem);
            identity++;
        }
        Log.d("@PageGroup", "Contacts size:" + mFilteredList.size());
        for (Contact contact : mFilteredList) {
            TeamMemberSearchItem teamMemberSearchItem = new TeamMemberSearchItem();
            teamMemberSearchItem.setId(identity);
            // A contact of type 1 or 2 with a user id is keyed by that id. Otherwise its mobile
            // number is used, then its email. With neither, uId is left unset.
            if ((contact.getType() == 1 || contact.getType() == 2) && contact.getRapoUserId() != null) {
                teamMemberSearchItem.setuId(contact.getRapoUserId());
            } else {
                if (contact.getMobileNo() != null) {
                    teamMemberSearchItem.setuId(contact.getMobileNo());
                } else if (contact.getEmail() != null) {
                    teamMemberSearchItem.setuId(contact.getEmail());
                }
            }
            teamMemberSearchItem.setItemType(2);
            teamMemberSearchItem.setType(contact.getType());
            teamMemberSearchItem.setContact(contact);
            teamMemberSearchItem.setRole(2);
            filteredTeamMemberSearchItemList.add(teamMemberSearchItem);
            identity++;
        }
        return filteredTeamMemberSearchItemList;
    }

    /**
     * Returns three headers with their counts. Index 0 counts the team members. Indexes 1 and 2
     * count contacts of that type, taken from the database when no filtered list is given, or from
     * the filtered list otherwise. For filtered contact types [1, 2, 1] the counts are 2 and 1.
     */
    private ArrayList<ListGroup> getAddGroupMemberHeaderList(List<TeamMember> teamMemberList, List<Contact> mFilteredList) {
        ArrayList<ListGroup> headerList = new ArrayList<>();
        String headers[] = {"GROUP MEMBERS", "MY RAPOS", "PEOPLE ON RAPO"};
        for (int i = 0; i < headers.length; i++) {
            int typeCount = 0;
            if (i == 0) {
                typeCount = teamMemberList.size();
            } else {
                if (mFilteredList == null) {
                    typeCount = contactDAO.getContactsTypeCount(String.valueOf(i));
                } else {
                    typeCount = getAddGroupMemberHeaderTypeCount(i, mFilteredList);
                }
            }
            Log.d("@ChannelGroup", i + "#" + headers[i] + "#" + typeCount);
            headerList.add(new ListGroup(i, i, headers[i], typeCount));
        }
        return headerList;
    }

    /**
     * Counts the contacts in the list whose type equals i. It returns 0 for an empty list.
     */
    private int getAddGroupMemberHeaderTypeCount(int i, List<Contact> mFilteredList) {
        int typeCount = 0;
        for (int s = 0; s < mFilteredList.size(); s++) {
            if (mFilteredList.get(s).getType() == i) {
                typeCount++;
            }
        }
        return typeCount;
    }

    /**
     * Creates an expanded dialpad with an id drawn by Helper.getRandNum(9999, 999999) and a full
     * digit set. The first dialpad on the page becomes the default. All other dialpads are
     * collapsed because hideRestofDialpads tells them apart by id.
     */
    private void addNewDialpad() {
        Dialpad dialpad = new Dialpad();
        dialpad.setId(Helper.getRandNum(9999, 999999));
        dialpad.setIsExpand(1);
        if (channelPage.getCall().getDialpadList().size() == 0) {
            dialpad.setIsDefault(1);
        }
        // The number in the title is the new dialpad's position: with two dialpads already present
        // the title is "Dailpad 3", spelled as in the code.
        dialpad.setTitle("Dailpad " + (channelPage.getCall().getDialpadList().size() + 1));
        // New digits get ids 1 to n and the new dialpad's id. Unlike addDefaultDialpadDigits, no
        // order value is set here.
        for (int s = 0; s < dialpadDigits.length; s++) {
            DialpadDigit dialpadDigit = new DialpadDigit();
            dialpadDigit.setId(s+1);
            dialpadDigit.setDialPadId(dialpad.getId());
            dialpadDigit.setDigit(dialpadDigits[s]);
            dialpad.getDialpadDigitList().add(dialpadDigit);
        }
        // The dialpad is appended before the others are collapsed, so the size check in
        // hideRestofDialpads counts it.
        channelPage.getCall().getDialpadList().add(dialpad);
        hideRestofDialpads(dialpad);
    }

    /**
     * Merges the full digit set into a stored dialpad. A missing digit is added, while a digit
     * already present keeps its saved settings and only gets its array position as order. Whether
     * a digit counts as present depends on DialpadDigit's equals, which contains and indexOf both
     * use.
     */
    private void addDefaultDialpadDigits(Dialpad dialpad) {
        for (int s = 0; s < dialpadDigits.length; s++) {
            DialpadDigit dialpadDigit = new DialpadDigit();
            dialpadDigit.setId(s+1);
            dialpadDigit.setDialPadId(dialpad.getId());
            dialpadDigit.setDigit(dialpadDigits[s]);
            dialpadDigit.setOrder(s);
            if(!dialpad.getDialpadDigitList().contains(dialpadDigit)){
                dialpad.getDialpadDigitList().add(dialpadDigit);
            }else{
               // The stored instance, not the fresh template, stays in the list, so titles,
               // actions and recordings that were already saved survive the merge.
               DialpadDigit dialpadDigitSaved = dialpad.getDialpadDigitList().get(dialpad.getDialpadDigitList().indexOf(dialpadDigit));
               dialpadDigitSaved.setOrder(s);
            }

        }
        // Sorting by order puts every digit in dialpad_digits array sequence, whatever order the
        // stored list had.
        Collections.sort(dialpad.getDialpadDigitList(), DialpadDigit.SortByOrder);
    }

    /**
     * With more than one dialpad, every dialpad whose id differs from the given one is collapsed.
     * The given dialpad keeps its own expand flag, and a single dialpad is never touched.
     */
    private void hideRestofDialpads(Dialpad dialpad) {
        if (channelPage.getCall().getDialpadList().size() > 1) {
            for (Dialpad dialpadItem : channelPage.getCall().getDialpadList()) {
                if (dialpadItem.getId() != dialpad.getId()) {
                    dialpadItem.setIsExpand(0);
                }
            }
        }
    }

    /**
     * Opens a full-width dialog to edit one digit: its title, its action, an optional user-input
     * prompt and a recorded or default audio message. Changes are written to the digit only when
     * Done passes validation, after which the adapter passed in is refreshed. Closing the dialog
     * any other way leaves the action, title and user-input flag as they were.
     */
    public void updateDialpadDigit(DialpadDigit dialpadDigit, CallDialpadDigitListAdapter dialpadDigitListAdapter) {
        // One-element arrays let the anonymous listeners and runnables below change these values,
        // since Java only allows them to capture effectively final locals. isUpdated marks a touch
        // on the title field, the times are in milliseconds, and isPlaying and isRecording are 0
        // or 1 switches local to this dialog.
        boolean[] isUpdated = {false};
        int finalTime[] = {0};
        int startTime[] = {0};
        int recTimer[] = {0};
        int isPlaying[] = {0};
        int isRecording[] = {0};
        // These handlers belong to this dialog. mHandler drives playback progress and
        // recTimerHandler drives the recording clock, and the dismiss listener removes both
        // callbacks.
        Handler mHandler = new Handler();
        Handler recTimerHandler = new Handler();
        // Inflated with no parent because the dialog builder takes the view and supplies the
        // container.
        View mView = LayoutInflater.from(mContext).inflate(R.layout.dialpad_digit_edit_view, null);
        TextView labelEditDialpadDigit = mView.findViewById(R.id.labelEditDialpadDigit);
        ImageView btnDoneDialpadDigitEdit = mView.findViewById(R.id.btnDoneDialpadDigitEdit);
        ImageView btnClosePopup = mView.findViewById(R.id.btnClosePopup);
        EditText txtDigitTitle = mView.findViewById(R.id.txtDigitTitle);
        LinearLayout panelGoHomeDialpad = mView.findViewById(R.id.panelGoHomeDialpad);
        RadioButton radioHomeDialpad = mView.findViewById(R.id.radioHomeDialpad);
        LinearLayout panelGoPreviousDialpad = mView.findViewById(R.id.panelGoPreviousDialpad);
        RadioButton radioGoPreviousDialpad = mView.findViewById(R.id.radioGoPreviousDialpad);
        LinearLayout panelShowDialpad = mView.findViewById(R.id.panelShowDialpad);
        RadioButton radioShowDialpad = mView.findViewById(R.id.radioShowDialpad);
        Spinner listAvailDiapads = mView.findViewById(R.id.listAvailDiapads);
        LinearLayout panelForwardToGroupOrUser = mView.findViewById(R.id.panelForwardToGroupOrUser);
        RadioButton radioForwardToGroupOrUser = mView.findViewById(R.id.radioForwardToGroupOrUser);
        SwitchCompat switchForwardToGroupOrUser = mView.findViewById(R.id.switchForwardToGroupOrUser);
        TextView labelForwardActionHelp = mView.findViewById(R.id.labelForwardActionHelp);
        LinearLayout panelDialpadTakeUserContainer = mView.findViewById(R.id.panelDialpadTakeUserContainer);
        SwitchCompat switchCallUserInput = mView.findViewById(R.id.switchCallUserInput);
        LinearLayout panelCallUserInput = mView.findViewById(R.id.panelCallUserInput);
        EditText txtUserInputBeforeCalling = mView.findViewById(R.id.txtUserInputBeforeCalling);
        ImageView btnRecordDialpadDigitMsgController = mView.findViewById(R.id.btnRecordDialpadDigitMsgController);
        seekBarDialpadDigitRecMsg = mView.findViewById(R.id.seekBarDialpadDigitRecMsg);
        RelativeLayout btnRecordDialpadDigitMsg = mView.findViewById(R.id.btnRecordDialpadDigitMsg);
        RecyclerView listDialpadDigitPageGroupSelect = mView.findViewById(R.id.listDialpadDigitPageGroupSelect);
        LinearLayoutManager layoutManagerTeamGroup = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listDialpadDigitPageGroupSelect.setLayoutManager(layoutManagerTeamGroup);
        LinearLayout panelDialpadDigitGroupsContainer = mView.findViewById(R.id.panelDialpadDigitGroupsContainer);
        RecyclerView listDialpadDigitPageUserSelect = mView.findViewById(R.id.listDialpadDigitPageUserSelect);
        LinearLayoutManager listDialpadDigitPageUserSelectLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listDialpadDigitPageUserSelect.setLayoutManager(listDialpadDigitPageUserSelectLayoutManager);
        TextView labelRecordDuration = mView.findViewById(R.id.labelRecordDuration);
        TextView labelRecordTotalDuration = mView.findViewById(R.id.labelRecordTotalDuration);
        // This local and the field assigned above resolve to the same seek bar in mView. The
        // playback runnable and the play button use this local.
        SeekBar seekBarDialpadDigitRecMsg = mView.findViewById(R.id.seekBarDialpadDigitRecMsg);
        TextView labelRecordTimer = mView.findViewById(R.id.labelRecordTimer);
        Button btnResetDialpadMsg = mView.findViewById(R.id.btnResetToDefaultDialpadDigitMsgRec);
        ImageView imgRecordStatusIcon = mView.findViewById(R.id.imgRecordStatusIcon);
        TextView labelRecordStatus = mView.findViewById(R.id.labelRecordStatus);
        LinearLayout panelRecordDialpadMsg = mView.findViewById(R.id.panelRecordDialpadMsg);
        LinearLayout panelRecordDialpadMsgInRec = mView.findViewById(R.id.panelRecordDialpadMsgInRec);
        Runnable UpdateTime;
        Runnable recTimeRunnable;
        // Every 100 ms while a player is set, it reads the playback position, shows it as mm:ss,
        // moves the seek bar and posts itself again. The completion listener, the pause branch and
        // the dismiss listener stop it by removing the callback.
        UpdateTime = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    Log.d("@RecordDebug", "Updating time.....");
                    try {
                        startTime[0] = mediaPlayer.getCurrentPosition();
                        // Minutes come from the position, and seconds are the remainder after
                        // whole minutes. For example 75,400 ms gives 1 minute and 75 - 60 = 15
                        // seconds, which is shown as "01:15". Values under 10 get a leading zero.
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(startTime[0]);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(startTime[0])
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime[0]));
                        labelRecordDuration.setText(String.format("%s:%s", (minutes < 10) ? ("0" + minutes) : ("" + minutes), (seconds < 10) ? ("0" + seconds) : ("" + seconds)));
                        seekBarDialpadDigitRecMsg.setProgress(startTime[0]);
                        mHandler.postDelayed(this, 100);
                    } catch (Exception e) {
                        Log.d("@RecordDebug", "Error :" + e.getMessage());
                        // An IllegalStateException from the player ends the loop, because this run
                        // does not post again, and releases that player.
                        if (e instanceof IllegalStateException) {
                            mediaPlayer.release();
                        }
                        e.printStackTrace();
                    }
                }
            }
        };
        // Adds 1000 ms per tick and reposts itself every second, so after three ticks the label
        // reads "00:03". Minutes of 10 or more are shown without padding: 600,000 ms is "10:00".
        // The loop runs until the stop branch or the dismiss listener removes it.
        recTimeRunnable = new Runnable() {
            @Override
            public void run() {
                recTimer[0] = recTimer[0] + 1000;
                Log.d("@RecordDebug", "Recording time....." + recTimer[0]);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(recTimer[0]);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(recTimer[0])
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(recTimer[0]));
                labelRecordTimer.setText(String.format("%s:%s", (minutes < 10) ? ("0" + minutes) : ("" + minutes), (seconds < 10) ? ("0" + seconds) : ("" + seconds)));
                recTimerHandler.postDelayed(this, 1000);
            }
        };
        // Position 0 of the target spinner is a fresh "Select Dialpad" entry. Done treats an id of
        // 0 as this placeholder and stores no target for it.
        List<Dialpad> dialpads = new ArrayList<>();
        Dialpad dialpad = new Dialpad();
        dialpad.setTitle("Select Dialpad");
        dialpads.add(dialpad);
        // The digit's own dialpad is left out, so "show dialpad" can only point to a different
        // dialpad.
        for(Dialpad dialpadItem : channelPage.getCall().getDialpadList()){
            if(dialpadItem.getId()!=dialpadDigit.getDialPadId()) {
                dialpads.add(dialpadItem);
            }
        }
        listAvailDiapads.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_textview4, dialpads));
        // The saved target is found with indexOf, so reselecting it depends on Dialpad's equals
        // matching the stored instance.
        if (dialpadDigit.getSelDialpad()!=null) {
            listAvailDiapads.setSelection(dialpads.indexOf(dialpadDigit.getSelDialpad()));
        }
        // Any selection in the target spinner reveals the Done button.
        listAvailDiapads.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {


            }
        });
        // The window attributes are available only after show, so the width is forced to
        // MATCH_PARENT once the dialog is on screen.
        final Dialog alertDialog = new AlertDialog.Builder(mContext).setView(mView).show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window dialogWindow = alertDialog.getWindow();
        layoutParams.copyFrom(dialogWindow.getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);
        // The heading shows the digit character itself, and the title field is filled only when a
        // title was saved.
        labelEditDialpadDigit.setText(dialpadDigit.getDigit());
        if (dialpadDigit.getDigitTitle() != null) {
            txtDigitTitle.setText(dialpadDigit.getDigitTitle());
        }
        // The text watcher reveals Done only after the field has been touched, so text changes
        // without a touch do not reveal it.
        txtDigitTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isUpdated[0] = true;
                return false;
            }
        });
        txtDigitTitle.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (isUpdated[0]) {
                    btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
                }
            }
        });
        // User input status 1 checks the switch and shows the prompt field; any other value hides
        // it.
        if (dialpadDigit.getUserInputStatus() == 1) {
            switchCallUserInput.setChecked(true);
            panelCallUserInput.setVisibility(View.VISIBLE);
        } else {
            switchCallUserInput.setChecked(false);
            panelCallUserInput.setVisibility(View.GONE);
        }
        // Action codes: 0 goes to the home dialpad, 1 to the previous dialpad, 2 shows a chosen
        // dialpad, 3 forwards to a team and 4 forwards to a user. Codes 0 to 2 hide every
        // forwarding panel and highlight their own row. Only code 2 shows the target spinner.
        if (dialpadDigit.getAction() == 0 || dialpadDigit.getAction() == 1 || dialpadDigit.getAction() == 2) {
            listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
            listDialpadDigitPageUserSelect.setVisibility(View.GONE);
            panelDialpadTakeUserContainer.setVisibility(View.GONE);
            panelDialpadDigitGroupsContainer.setVisibility(View.GONE);
            if (dialpadDigit.getAction() == 0) {
                radioHomeDialpad.setChecked(true);
                listAvailDiapads.setVisibility(View.GONE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            } else if (dialpadDigit.getAction() == 1) {
                radioGoPreviousDialpad.setChecked(true);
                listAvailDiapads.setVisibility(View.GONE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            } else if (dialpadDigit.getAction() == 2) {
                radioShowDialpad.setChecked(true);
                listAvailDiapads.setVisibility(View.VISIBLE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            }
        } else if (dialpadDigit.getAction() >= 3) {
            radioForwardToGroupOrUser.setChecked(true);
            listAvailDiapads.setVisibility(View.GONE);
            panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
            panelDialpadTakeUserContainer.setVisibility(View.VISIBLE);
            panelDialpadDigitGroupsContainer.setVisibility(View.VISIBLE);
            if (switchForwardToGroupOrUser.isChecked()) {
                listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                listDialpadDigitPageUserSelect.setVisibility(View.VISIBLE);
                labelForwardActionHelp.setText("Call forward to User");
            } else {
                listDialpadDigitPageGroupSelect.setVisibility(View.VISIBLE);
                listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                labelForwardActionHelp.setText("Call forward to Team");
            }
        }
        // Shows or hides the prompt field to match the switch and reveals Done. The status itself
        // is written only when Done is pressed.
        switchCallUserInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchCallUserInput.isChecked()) {
                    panelCallUserInput.setVisibility(View.VISIBLE);
                } else {
                    panelCallUserInput.setVisibility(View.GONE);
                }
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
        // Each option row and its radio button have matching click handlers. They check their own
        // button, clear the other three, set the panel visibility and highlight for that option,
        // and reveal Done. Exactly one of the four radio buttons stays checked.
        panelGoHomeDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHomeDialpad.setChecked(true);
                radioGoPreviousDialpad.setChecked(false);
                radioShowDialpad.setChecked(false);
                radioForwardToGroupOrUser.setChecked(false);
                listAvailDiapads.setVisibility(View.GONE);
                listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                panelDialpadTakeUserContainer.setVisibility(View.GONE);
                panelDialpadDigitGroupsContainer.setVisibility(View.GONE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
        // The same effect as tapping the home row.
        radioHomeDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHomeDialpad.setChecked(true);
                radioGoPreviousDialpad.setChecked(false);
                radioShowDialpad.setChecked(false);
                radioForwardToGroupOrUser.setChecked(false);
                listAvailDiapads.setVisibility(View.GONE);
                listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                panelDialpadTakeUserContainer.setVisibility(View.GONE);
                panelDialpadDigitGroupsContainer.setVisibility(View.GONE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
        // Selects "go to previous dialpad"; all forwarding panels and the target spinner are
        // hidden.
        panelGoPreviousDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHomeDialpad.setChecked(false);
                radioGoPreviousDialpad.setChecked(true);
                radioShowDialpad.setChecked(false);
                radioForwardToGroupOrUser.setChecked(false);
                listAvailDiapads.setVisibility(View.GONE);
                listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                panelDialpadTakeUserContainer.setVisibility(View.GONE);
                panelDialpadDigitGroupsContainer.setVisibility(View.GONE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
        // The same effect as tapping the previous-dialpad row.
        radioGoPreviousDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHomeDialpad.setChecked(false);
                radioGoPreviousDialpad.setChecked(true);
                radioShowDialpad.setChecked(false);
                radioForwardToGroupOrUser.setChecked(false);
                listAvailDiapads.setVisibility(View.GONE);
                listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                panelDialpadTakeUserContainer.setVisibility(View.GONE);
                panelDialpadDigitGroupsContainer.setVisibility(View.GONE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
        // Selects "show dialpad" and shows the target spinner. Done later rejects this option
        // while the spinner is still on its placeholder.
        panelShowDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHomeDialpad.setChecked(false);
                radioGoPreviousDialpad.setChecked(false);
                radioShowDialpad.setChecked(true);
                radioForwardToGroupOrUser.setChecked(false);
                listAvailDiapads.setVisibility(View.VISIBLE);
                listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                panelDialpadTakeUserContainer.setVisibility(View.GONE);
                panelDialpadDigitGroupsContainer.setVisibility(View.GONE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
        // The same effect as tapping the show-dialpad row.
        radioShowDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHomeDialpad.setChecked(false);
                radioGoPreviousDialpad.setChecked(false);
                radioShowDialpad.setChecked(true);
                radioForwardToGroupOrUser.setChecked(false);
                listAvailDiapads.setVisibility(View.VISIBLE);
                listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                panelDialpadTakeUserContainer.setVisibility(View.GONE);
                panelDialpadDigitGroupsContainer.setVisibility(View.GONE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
        // Selects forwarding and shows its panels. The switch then decides the list: checked shows
        // the user list with "Call forward to User", unchecked shows the team list with "Call
        // forward to Team".
        panelForwardToGroupOrUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHomeDialpad.setChecked(false);
                radioGoPreviousDialpad.setChecked(false);
                radioShowDialpad.setChecked(false);
                radioForwardToGroupOrUser.setChecked(true);
                listAvailDiapads.setVisibility(View.GONE);
                panelDialpadTakeUserContainer.setVisibility(View.VISIBLE);
                panelDialpadDigitGroupsContainer.setVisibility(View.VISIBLE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
                if (switchForwardToGroupOrUser.isChecked()) {
                    labelForwardActionHelp.setText("Call forward to User");
                    listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                    listDialpadDigitPageUserSelect.setVisibility(View.VISIBLE);
                } else {
                    labelForwardActionHelp.setText("Call forward to Team");
                    listDialpadDigitPageGroupSelect.setVisibility(View.VISIBLE);
                    listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                }

            }
        });
        // A saved action of 4 turns the forward switch on and shows the user list. This runs after
        // the initial branch, which could only read the switch's layout state.
        if (dialpadDigit.getAction() == 4) {
            switchForwardToGroupOrUser.setChecked(true);
            labelForwardActionHelp.setText("Call forward to User");
            listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
            listDialpadDigitPageUserSelect.setVisibility(View.VISIBLE);
        }
        // The same effect as tapping the forwarding row.
        radioForwardToGroupOrUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHomeDialpad.setChecked(false);
                radioGoPreviousDialpad.setChecked(false);
                radioShowDialpad.setChecked(false);
                radioForwardToGroupOrUser.setChecked(true);
                listAvailDiapads.setVisibility(View.GONE);
                panelDialpadTakeUserContainer.setVisibility(View.VISIBLE);
                panelDialpadDigitGroupsContainer.setVisibility(View.VISIBLE);
                panelGoHomeDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelGoPreviousDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelShowDialpad.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                panelForwardToGroupOrUser.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dialpad_digit_action));
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
                if (switchForwardToGroupOrUser.isChecked()) {
                    labelForwardActionHelp.setText("Call forward to User");
                    listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                    listDialpadDigitPageUserSelect.setVisibility(View.VISIBLE);
                } else {
                    labelForwardActionHelp.setText("Call forward to Team");
                    listDialpadDigitPageGroupSelect.setVisibility(View.VISIBLE);
                    listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                }
            }
        });
        // Switches between the team and user lists without changing the selected option. Done maps
        // checked to action 4 only while forwarding is selected.
        switchForwardToGroupOrUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchForwardToGroupOrUser.isChecked()) {
                    labelForwardActionHelp.setText("Call forward to User");
                    listDialpadDigitPageGroupSelect.setVisibility(View.GONE);
                    listDialpadDigitPageUserSelect.setVisibility(View.VISIBLE);
                } else {
                    labelForwardActionHelp.setText("Call forward to Team");
                    listDialpadDigitPageGroupSelect.setVisibility(View.VISIBLE);
                    listDialpadDigitPageUserSelect.setVisibility(View.GONE);
                }
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
        // The reset button is offered only while the digit holds a recorded message path.
        if (dialpadDigit.getRecordMessagePath() == null) {
            btnResetDialpadMsg.setVisibility(View.GONE);
        } else {
            btnResetDialpadMsg.setVisibility(View.VISIBLE);
        }
        // Clears the recorded path so the digit falls back to the default clip. The default clip
        // is then loaded only to show its length, with elapsed time reset to "00:00".
        btnResetDialpadMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialpadDigit.setRecordMessagePath(null);
                try {
                    if (dialpadDigit.getRecordMessagePath() == null) {
                        mediaPlayer = MediaPlayer.create(mContext, R.raw.dial_pad_digit_default);
                    } else {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(dialpadDigit.getRecordMessagePath());
                        mediaPlayer.prepare();
                    }
                    finalTime[0] = mediaPlayer.getDuration();
                    startTime[0] = mediaPlayer.getCurrentPosition();

                    long minutes = TimeUnit.MILLISECONDS.toMinutes(finalTime[0]);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(finalTime[0])
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalTime[0]));
                    labelRecordDuration.setText("00:00");
                    labelRecordTotalDuration.setText(String.format("%s:%s", (minutes < 10) ? ("0" + minutes) : ("" + minutes), (seconds < 10) ? ("0" + seconds) : ("" + seconds)));
                    btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                btnResetDialpadMsg.setVisibility(View.GONE);
            }
        });
        // One button toggles recording. The first press starts a take, and the next press stops it
        // and loads the result for playback.
        btnRecordDialpadDigitMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives a 150 ms vibration: a one-shot effect with amplitude 10 on API 26 and
                // above, and the older duration-only call below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
                } else {
                    ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);

                }
                // Recording needs microphone, write and read storage permissions. Without all
                // three, they are requested under code 7777 and nothing is recorded on this tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(mContext,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(mContext,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // A playing preview is stopped and released first, so the player does not
                        // run while the microphone records.
                        if (isPlaying[0] == 1) {
                            isPlaying[0] = 0;
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                            }
                        }
                        // Starting a take: the clock restarts at 0, the button turns red with a
                        // stop icon, and the record panel is replaced by the in-recording panel.
                        if (isRecording[0] == 0) {
                            recTimer[0] = 0;
                            isRecording[0] = 1;
                            btnRecordDialpadDigitMsg.setBackgroundResource(R.drawable.bg_circle_red);
                            imgRecordStatusIcon.setImageResource(R.drawable.bg_square_purple);
                            labelRecordStatus.setText("STOP");
                            panelRecordDialpadMsg.setVisibility(View.GONE);
                            panelRecordDialpadMsgInRec.setVisibility(View.VISIBLE);
                            // TO BEGIN RECORDING, FIRST SPECIFY THE AUDIO SOURCE, USUALLY THE MICROPHONE
                            isRecordStart = true;
                            mediaRecorder = new MediaRecorder();
                            // NOW SPECIFY THE OUTPUT FORMAT (TYPE OF AUDIO FILE) AND INPUT FORMAT (TYPE OF AUDIO ENCODING)
                            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            // The recorder writes a THREE_GPP container with AMR narrow-band
                            // audio. The source, format and encoder are set in that order before
                            // the output file is set.
                            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                            // SPECIFY THE PATH AND TITLE OF THE FILE WE WILL SAVE IN THE EXTERNAL STORAGE
                            File recordDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + File.separator + "RAPO" + File.separator + "Media" + File.separator
                                    + "Audios" + File.separator + "Record");
                            // The RAPO/Media/Audios/Record folder under external storage is
                            // created when missing; the result of mkdirs is only logged.
                            Log.d("@RecordDebug", "Is Exist!!!" + recordDir.exists());
                            if (!recordDir.exists()) {
                                Log.d("@RecordDebug", "Is created!!!" + recordDir.mkdirs());
                            }
                            // The file name is "Rec_" plus the current time formatted with the
                            // pattern shown and ".mp3", so each take gets its own file.
                            @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyymmddhhmmssSSS");
                            String date = dateFormat.format(new Date());
                            String fileName = "Rec_" + date + ".mp3";
                            String recordingPath = recordDir.getPath() + File.separator + fileName;
                            Log.d("@RecordDebug", "Path :" + recordingPath);
                            mediaRecorder.setOutputFile(recordingPath);
                            // The path is stored on the digit before recording starts; a take
                            // that fails to prepare or start puts the previous path back.
                            String previousPath = dialpadDigit.getRecordMessagePath();
                            dialpadDigit.setRecordMessagePath(recordingPath);
                            // A failed prepare or start releases the recorder and returns the
                            // UI to the record state.
                            try {
                                mediaRecorder.prepare();
                                mediaRecorder.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                mediaRecorder.release();
                                mediaRecorder = null;
                                isRecordStart = false;
                                isRecording[0] = 0;
                                dialpadDigit.setRecordMessagePath(previousPath);
                                btnRecordDialpadDigitMsg.setBackgroundResource(R.drawable.bg_circle_purple);
                                imgRecordStatusIcon.setImageResource(R.drawable.bg_circle_red);
                                labelRecordStatus.setText("RECORD");
                                panelRecordDialpadMsg.setVisibility(View.VISIBLE);
                                panelRecordDialpadMsgInRec.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Recording failed!!!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The first clock tick comes one second after a successful start, and
                            // the timer is not started at all when start fails.
                            recTimerHandler.postDelayed(recTimeRunnable, 1000);
                        } else {
                            isRecording[0] = 0;
                            btnRecordDialpadDigitMsg.setBackgroundResource(R.drawable.bg_circle_purple);
                            imgRecordStatusIcon.setImageResource(R.drawable.bg_circle_red);
                            labelRecordStatus.setText("RECORD");
                            panelRecordDialpadMsg.setVisibility(View.VISIBLE);
                            panelRecordDialpadMsgInRec.setVisibility(View.GONE);
                            if (isRecordStart) {
                                // CLOSE THE MEDIARECORDER. RELEASE THE RESOURCE AND CLEAN UP
                                if (mediaRecorder != null) {
                                    try {
                                        mediaRecorder.stop();
                                        Toast.makeText(mContext, "Voice recorded!!!", Toast.LENGTH_SHORT).show();
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                    mediaRecorder.release();
                                    mediaRecorder = null;
                                }
                                isRecordStart = false;
                            }
                            // The clock stops and Done is revealed, because a new recording counts
                            // as an edit.
                            recTimerHandler.removeCallbacks(recTimeRunnable);
                            btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
                            // Reloads the player from the recorded path, or from the default clip
                            // when none is set, so the total length label shows the new take, for
                            // example 4,200 ms as "00:04". The reset button is shown only for a
                            // recorded path.
                            try {
                                if (dialpadDigit.getRecordMessagePath() == null) {
                                    mediaPlayer = MediaPlayer.create(mContext, R.raw.dial_pad_digit_default);
                                    btnResetDialpadMsg.setVisibility(View.GONE);
                                } else {
                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setDataSource(dialpadDigit.getRecordMessagePath());
                                    mediaPlayer.prepare();
                                    btnResetDialpadMsg.setVisibility(View.VISIBLE);
                                }
                                finalTime[0] = mediaPlayer.getDuration();
                                startTime[0] = mediaPlayer.getCurrentPosition();

                                long minutes = TimeUnit.MILLISECONDS.toMinutes(finalTime[0]);
                                long seconds = TimeUnit.MILLISECONDS.toSeconds(finalTime[0])
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalTime[0]));
                                labelRecordDuration.setText("00:00");
                                labelRecordTotalDuration.setText(String.format("%s:%s", (minutes < 10) ? ("0" + minutes) : ("" + minutes), (seconds < 10) ? ("0" + seconds) : ("" + seconds)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // The result comes back through onRequestPermissionsResult under the same
                        // code 7777 that recordDialpadVoice uses.
                        requestPermissions(new String[]{
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 7777);
                    }
                }
            }
        });
        // When the dialog opens, the player is prepared from the digit's recording or from the
        // default raw clip, only to show its total length; playback does not start here.
        try {
            if (dialpadDigit.getRecordMessagePath() == null) {
                mediaPlayer = MediaPlayer.create(mContext, R.raw.dial_pad_digit_default);
            } else {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(dialpadDigit.getRecordMessagePath());
                mediaPlayer.prepare();
            }
            finalTime[0] = mediaPlayer.getDuration();
            startTime[0] = mediaPlayer.getCurrentPosition();

            long minutes = TimeUnit.MILLISECONDS.toMinutes(finalTime[0]);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(finalTime[0])
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalTime[0]));
            labelRecordDuration.setText("00:00");
            labelRecordTotalDuration.setText(String.format("%s:%s", (minutes < 10) ? ("0" + minutes) : ("" + minutes), (seconds < 10) ? ("0" + seconds) : ("" + seconds)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Toggles playback of the digit's message. Each play builds a new player, so playing again
        // after a pause starts from the beginning.
        btnRecordDialpadDigitMsgController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying[0] == 0) {
                    isPlaying[0] = 1;
                    try {
                        Log.d("@RecordDebug", "Media Player init....");
                        // Any earlier player, including the one prepared when the dialog opened,
                        // is released before it is replaced.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        if (dialpadDigit.getRecordMessagePath() == null) {
                            mediaPlayer = MediaPlayer.create(mContext, R.raw.dial_pad_digit_default);
                        } else {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(dialpadDigit.getRecordMessagePath());
                            mediaPlayer.prepare();
                        }
                        mediaPlayer.start();
                        finalTime[0] = mediaPlayer.getDuration();
                        startTime[0] = mediaPlayer.getCurrentPosition();
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(finalTime[0]);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(finalTime[0])
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalTime[0]));
                        labelRecordDuration.setText("00:00");
                        labelRecordTotalDuration.setText(String.format("%s:%s", (minutes < 10) ? ("0" + minutes) : ("" + minutes), (seconds < 10) ? ("0" + seconds) : ("" + seconds)));
                        // When playback ends, the position and play flag reset, the play icon
                        // returns, the progress loop stops, and the reset button reappears for a
                        // recorded message.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                startTime[0] = 0;
                                isPlaying[0] = 0;
                                btnRecordDialpadDigitMsgController.setImageResource(R.drawable.ic_play_arrow);
                                if (dialpadDigit.getRecordMessagePath() != null) {
                                    btnResetDialpadMsg.setVisibility(View.VISIBLE);
                                }
                                mHandler.removeCallbacks(UpdateTime);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The seek bar range is the clip length in milliseconds, so its progress uses
                    // the same unit as the player position that UpdateTime reads.
                    seekBarDialpadDigitRecMsg.setMax(finalTime[0]);
                    seekBarDialpadDigitRecMsg.setProgress(startTime[0]);
                    mHandler.postDelayed(UpdateTime, 100);
                    btnRecordDialpadDigitMsgController.setImageResource(R.drawable.ic_pause_black);
                } else {
                    // Pausing stops the progress loop and restores the play icon only if the
                    // player is actually playing.
                    isPlaying[0] = 0;
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mHandler.removeCallbacks(UpdateTime);
                            btnRecordDialpadDigitMsgController.setImageResource(R.drawable.ic_play_arrow);
                        }
                    }
                }
            }
        });
        // Saves the edits into the digit. An empty or blank title is rejected first. The action
        // code is then chosen by the checked radio button, and "show dialpad" with the placeholder
        // still selected is rejected.
        btnDoneDialpadDigitEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtDigitTitle.getText().toString().trim().length() == 0) {
                    Toast.makeText(mContext, "Please enter digit title!", Toast.LENGTH_SHORT).show();
                    txtDigitTitle.requestFocus();
                } else {
                    // The checks run in order and each later match overwrites the earlier one, so
                    // only the checked option's code remains.
                    if (radioHomeDialpad.isChecked()) {
                        dialpadDigit.setAction(0);
                    }
                    if (radioGoPreviousDialpad.isChecked()) {
                        dialpadDigit.setAction(1);
                    }
                    if (radioShowDialpad.isChecked() && listAvailDiapads.getSelectedItemPosition() == 0) {
                        Toast.makeText(mContext, "Please select dialpad", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (radioShowDialpad.isChecked()) {
                        dialpadDigit.setAction(2);
                    }
                    if (radioForwardToGroupOrUser.isChecked()) {
                        dialpadDigit.setAction(3);

                    }
                    // Forwarding first sets 3 and is raised to 4 when the switch is on, so the
                    // switch chooses between forwarding to a team and forwarding to a user.
                    if (radioForwardToGroupOrUser.isChecked() && switchForwardToGroupOrUser.isChecked()) {
                        dialpadDigit.setAction(4);
                    }
                    if (switchCallUserInput.isChecked()) {
                        dialpadDigit.setUserInputStatus(1);
                    } else {
                        dialpadDigit.setUserInputStatus(0);
                    }
                    dialpadDigit.setDigitTitle(txtDigitTitle.getText().toString());
                    // The spinner's current entry is stored whatever action is chosen. An id of 0
                    // marks the placeholder and is stored as no target.
                    Dialpad selDialpad = dialpads.get(listAvailDiapads.getSelectedItemPosition());
                    if(selDialpad.getId()==0){
                        dialpadDigit.setSelDialpad(null);
                    }else{
                        dialpadDigit.setSelDialpad(selDialpad);
                    }
                    // Refreshes the digit list that owns this digit, then closes the dialog, which
                    // also runs the cleanup in the dismiss listener.
                    dialpadDigitListAdapter.notifyDataSetChanged();
                    alertDialog.dismiss();
                }
            }
        });
        // Closes without saving; fields already changed directly on the digit, such as a recorded
        // path, stay set.
        btnClosePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // However the editor closes (close, Done or back), its timers, recorder and player stop.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                recTimerHandler.removeCallbacks(recTimeRunnable);
                mHandler.removeCallbacks(UpdateTime);
                if (isRecording[0] == 1 && isRecordStart && mediaRecorder != null) {
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    mediaRecorder.release();
                    mediaRecorder = null;
                    isRecordStart = false;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
    }

    /**
     * Handles only request code 7777. Recording is not retried here: when all three permissions
     * are granted the user is told to try again, and otherwise a toast says they are needed.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 7777: {
                // IF REQUEST IS CANCELLED, THE RESULT ARRAYS ARE EMPTY
                if (grantResults.length == 3
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(mContext, "Try now", Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(mContext, "Permissions are needed to use this!!!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Starts recording a voice file for a whole dialpad, using the same vibration, permission
     * check, format and folder as the digit editor. The path is kept in recFilePath and on the
     * dialpad, and stopRecording ends the take.
     */
    public void recordDialpadVoice(Dialpad dialpad) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
        } else {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {
                // Set before the recorder is built, so stopRecording, including the call from
                // onPause, finds the take even though the recorder is still being prepared.
                isRecordStart = true;

                // TO BEGIN RECORDING, FIRST SPECIFY THE AUDIO SOURCE, USUALLY THE MICROPHONE
                mediaRecorder = new MediaRecorder();
                // NOW SPECIFY THE OUTPUT FORMAT (TYPE OF AUDIO FILE) AND INPUT FORMAT (TYPE OF AUDIO ENCODING)
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // SPECIFY THE PATH AND TITLE OF THE FILE WE WILL SAVE IN THE EXTERNAL STORAGE
                File recordDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "RAPO" + File.separator + "Media" + File.separator
                        + "Audios" + File.separator + "Record");
                Log.d("@RecordDebug", "Is Exist!!!" + recordDir.exists());
                if (!recordDir.exists()) {
                    Log.d("@RecordDebug", "Is created!!!" + recordDir.mkdirs());
                }
                @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyymmddhhmmssSSS");
                String date = dateFormat.format(new Date());
                String fileName = "Rec_" + date + ".mp3";
                // The path is also kept in the field so it is still available after the recorder
                // is released.
                recFilePath = recordDir.getPath() + File.separator + fileName;
                Log.d("@RecordDebug", "Path :" + recFilePath);
                mediaRecorder.setOutputFile(recFilePath);
                // A failed prepare or start releases the recorder and puts the previous path back.
                String previousPath = dialpad.getRecordFilePath();
                dialpad.setRecordFilePath(recFilePath);
                try {
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    isRecordStart = false;
                    dialpad.setRecordFilePath(previousPath);
                    Toast.makeText(mContext, "Recording failed!!!", Toast.LENGTH_SHORT).show();
                }
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 7777);
            }
        }
    }

    /**
     * Stops and releases the shared recorder only while a take is marked as started, then clears
     * the mark. The dialpad argument is not read, so onPause can pass null. A stop that throws is
     * caught, and the recorder is still released.
     */
    public void stopRecording(Dialpad dialpad) {
        if (isRecordStart) {
            // CLOSE THE MEDIARECORDER. RELEASE THE RESOURCE AND CLEAN UP
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                    Toast.makeText(mContext, "Voice recorded!!!", Toast.LENGTH_SHORT).show();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
            isRecordStart = false;
        }
    }

    /**
     * On every resume the no-internet label is refreshed from the current connection type, the
     * broadcast receiver is registered, and the call queue icon and ripple follow the
     * "has_call_queues" session flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (NetworkUtil.getConnectivityStatus(this.getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                labelNoInternet.setVisibility(View.VISIBLE);
            } else {
                labelNoInternet.setVisibility(View.GONE);
            }
            // Registered as not exported, so only broadcasts from within the app on the
            // "io.garronex.call" action reach this receiver. It is paired with the unregister in
            // onPause.
            ContextCompat.registerReceiver(this, pageCallReceiver, new IntentFilter("io.garronex.call"), ContextCompat.RECEIVER_NOT_EXPORTED);
            if (mSession.getBoolean("has_call_queues", false)) {
                imgCallList.setVisibility(View.VISIBLE);
                callRippleBackground.startRippleAnimation();
            } else {
                imgCallList.setVisibility(View.GONE);
                callRippleBackground.stopRippleAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On pause, the receiver is unregistered, any recording is stopped, and a playing preview is
     * stopped and released.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Kept in its own try, because unregistering a receiver that is not registered throws,
            // and the audio cleanup below must still run.
            unregisterReceiver(pageCallReceiver);
            Log.d("@ChannelDebug", "Pause-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stopRecording(null);
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one click-to-call URL status as form fields chkey, pagekey, type and status to
     * updateCUStatus. The model already holds the new value when the request is sent. Every
     * outcome hides the progress dialog and shows a toast.
     */
    private void updateClick2Call(final String type,int status) {
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("chkey", channel.getFbId())
                .add("pagekey", channelPage.getFbID())
                .add("type", type+"")
                .add("status",status+"");
        FormBody formBody = formBuilder.build();
        Log.d("@CallDebug", "Chid:" + channel.getFbId()+" Page ID:"+channelPage.getFbID()+" Data:"+channelPage.getCall().getC2cURL1Status()+"#"+channelPage.getCall().getC2cURL2Status());
        // Shown before enqueueing, so the dialog is up until a callback hides it.
        showProgressDialog("Updating click 2 call...");
        Request request = new Request.Builder()
                .url("https://api.example/page/updateCUStatus")
                .post(formBody)
                .build();
        // enqueue runs the request off the main thread and calls back on an OkHttp worker thread.
        // For that reason every view and toast change in the callbacks is posted through
        // runOnUiThread.
        OKHttpSingleTon.getInstance(RapoPageCallSettings.this).getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.d("@CallDebug", "Update failed!!!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Updating call url status got failed!!!", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // A non-2xx reply shows the failure toast, then the throw ends the callback so the
                // body is never parsed.
                if (response != null && !response.isSuccessful()) {
                    Log.d("@CallDebug", "Updating call url status got failed!!!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Updating call url status got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    throw new IOException("ERROR:" + response);
                }
                try {
                    // Success needs a JSON body whose "status" is "ok" in any letter case. A
                    // missing field or a body that is not JSON throws, and the catch shows the
                    // failure toast.
                    JSONObject jobj = new JSONObject(response.body().string());
                    Log.d("@CallDebug", String.valueOf(jobj));
                    if (jobj.getString("status").equalsIgnoreCase("ok")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Call URL status updated successfully!!!", Toast.LENGTH_SHORT).show();

                                }
                            });
                    } else {
                        hideProgressAndToast("Updating call url status got failed!!!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressAndToast("Updating call url status got failed!!!");
                }

            }
        });
    }
    /**
     * Posts one call feature (call_type, call_type_ring or end_call_feedback) with its 0 or 1
     * status to updateCallFeatures. It has the same form fields, threading and success rule as
     * updateClick2Call.
     */
    private void updateCallFeatures(final String type,int status) {
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("chkey", channel.getFbId())
                .add("pagekey", channelPage.getFbID())
                .add("type", type+"")
                .add("status",status+"");
        FormBody formBody = formBuilder.build();
        Log.d("@CallDebug", "Chid:" + channel.getFbId()+" Page ID:"+channelPage.getFbID()+"Type :"+type+" Status:"+status);
        showProgressDialog("Updating call features...");
        Request request = new Request.Builder()
                .url("https://api.example/page/updateCallFeatures")
                .post(formBody)
                .build();
        OKHttpSingleTon.getInstance(RapoPageCallSettings.this).getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.d("@CallDebug", "Update failed!!!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Updating call features got failed!!!", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response != null && !response.isSuccessful()) {
                    Log.d("@CallDebug", "Updating call features got failed!!!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Updating call features got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    throw new IOException("ERROR:" + response);
                }
                try {
                    JSONObject jobj = new JSONObject(response.body().string());
                    Log.d("@CallDebug", String.valueOf(jobj));
                    if (jobj.getString("status").equalsIgnoreCase("ok")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Call Features updated successfully!!!", Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        hideProgressAndToast("Updating call features got failed!!!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressAndToast("Updating call features got failed!!!");
                }

            }
        });
    }
    /**
     * Posts one missed-call feature (lvm, lvim, lcm or cbm) to updateMissedCallFeature. Its
     * failure and success toasts reuse the call-features wording.
     */
    private void updateMissedCallFeatures(final String type,int status) {
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("chkey", channel.getFbId())
                .add("pagekey", channelPage.getFbID())
                .add("type", type+"")
                .add("status",status+"");
        FormBody formBody = formBuilder.build();
        Log.d("@CallDebug", "Chid:" + channel.getFbId()+" Page ID:"+channelPage.getFbID()+"Type :"+type+" Status:"+status);
        showProgressDialog("Updating Missed call features...");
        Request request = new Request.Builder()
                .url("https://api.example/page/updateMissedCallFeature")
                .post(formBody)
                .build();
        OKHttpSingleTon.getInstance(RapoPageCallSettings.this).getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.d("@CallDebug", "Update failed!!!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Updating call features got failed!!!", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response != null && !response.isSuccessful()) {
                    Log.d("@CallDebug", "Updating call features got failed!!!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Updating call features got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    throw new IOException("ERROR:" + response);
                }
                try {
                    JSONObject jobj = new JSONObject(response.body().string());
                    Log.d("@CallDebug", String.valueOf(jobj));
                    if (jobj.getString("status").equalsIgnoreCase("ok")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Call Features updated successfully!!!", Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        hideProgressAndToast("Updating call features got failed!!!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressAndToast("Updating call features got failed!!!");
                }

            }
        });
    }
    /**
     * Sends the page's call status through the "updateServiceStatus" callable function, with type
     * 1 and the given status as Integers alongside the channel and page keys.
     */
    private void updatePageCallStatus(int status) {
        Map<String, Object> callSettingsMap = new HashMap<>();
        callSettingsMap.put("chkey", channel.getFbId());
        callSettingsMap.put("pagekey", channelPage.getFbID());
        callSettingsMap.put("type", new Integer(1));
        callSettingsMap.put("status", new Integer(status));
        Log.d("@CallDebug", String.valueOf(callSettingsMap));
        showProgressDialog("Updating Call status...");
        // The listener is added without an executor, so it runs on the main thread and can hide
        // the dialog and show toasts directly.
        mFunctions.getHttpsCallable("updateServiceStatus").call(callSettingsMap).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                try {
                    if (task.isSuccessful()) {
                        Map<String, Object> map = (HashMap<String, Object>) task.getResult().getData();
                        Log.d("@CallDebug", String.valueOf(map));
                        // Success needs a non-null result map whose "status" is "ok" in any letter
                        // case. A map without "status" throws inside the try and is reported by
                        // the catch.
                        if (map != null&& map.get("status").toString().equalsIgnoreCase("ok")) {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Call Status updated successfully!!!", Toast.LENGTH_SHORT).show();
                        } else {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Updating call status got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A failed task shows the exception message from the task.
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
     * Handles broadcasts on "io.garronex.call", keyed by the "receiver" extra. Each page branch
     * compares "page_fbid" with the open page and ignores other pages. Any exception, including
     * one from missing extras, is swallowed by the outer catch.
     */
    private BroadcastReceiver pageCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            try {
            // Status 0 in the "data" bundle shows the no-internet label. A missing bundle, a
            // missing key or any other value hides it.
            if (bundle.getString("receiver").equalsIgnoreCase("network_status")) {
                try {
                    Bundle data = bundle.getBundle("data");
                    if (data != null && data.containsKey("status") && data.getInt("status") == 0) {
                        labelNoInternet.setVisibility(View.VISIBLE);
                    } else {
                        labelNoInternet.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (bundle != null && bundle.containsKey("receiver")) {
                Log.d("@CallDebug", "Receiver :"+ bundle.getString("receiver"));
                // Writes the pushed status into c2cURL1Status for url 1 or c2cURL2Status for url
                // 2. Only the model changes here, and updates for other pages are ignored.
                if (bundle.getString("receiver").equalsIgnoreCase("page_call_url_status_updated")) {
                    Bundle data = bundle.getBundle("data");
                    String page_fbid = data.getString("page_fbid");
                    int url = data.getInt("url");
                    int status = data.getInt("status");
                    if (page_fbid != null && channelPage != null && channelPage.getFbID().equals(page_fbid)) {
                        if(url==1){
                            channelPage.getCall().setC2cURL1Status(status);
                        }if(url==2){
                            channelPage.getCall().setC2cURL2Status(status);
                        }
                    }
                }else if (bundle.getString("receiver").equalsIgnoreCase("page_missed_call_features_updated")) {
                    Bundle data = bundle.getBundle("data");
                    String page_fbid = data.getString("page_fbid");
                    String f = data.getString("f");
                    int status = data.getInt("status");
                    if (page_fbid != null && channelPage != null && channelPage.getFbID().equals(page_fbid)) {
                        if(f.equals("lvm")){
                            channelPage.getCall().setLeaveVoiceMsgStatus(status);
                        }if(f.equals("lvim")){
                            channelPage.getCall().setLeaveVideoMsgStatus(status);
                        }if(f.equals("lcm")){
                            channelPage.getCall().setLeaveChatMsgStatus(status);
                        }if(f.equals("cbm")){
                            channelPage.getCall().setLeaveCallBackStatus(status);
                        }
                    }
                }else if (bundle.getString("receiver").equalsIgnoreCase("page_call_features_updated")) {
                    Bundle data = bundle.getBundle("data");
                    String page_fbid = data.getString("page_fbid");
                    String f = data.getString("f");
                    int status = data.getInt("status");
                    if (page_fbid != null && channelPage != null && channelPage.getFbID().equals(page_fbid)) {
                        if(f.equals("call_type")){
                            channelPage.getCall().setCallType(status);
                        }else
                        if(f.equals("call_type_ring")){
                            channelPage.getCall().setCallTypeRing(status);
                        }else if(f.equals("end_call_feedback")){
                            channelPage.getCall().setEndCallFeedBack(status);
                        }
                    }
                }else if (bundle.getString("receiver").equalsIgnoreCase("call_qr_code_updated")) {
                    Bundle data = bundle.getBundle("data");
                    String pagefbid = data.getString("page_fbid");
                    if (pagefbid != null && channelPage != null && channelPage.getFbID().equals(pagefbid)) {
                        Call call = channelDAO.getPageCall(pagefbid);
                        if (call != null) {
                            if (call.getQrCode() != null) {
                                imgCallQRCode.setImageBitmap(call.getQrCode());
                            }
                        }
                    }
                }else if (bundle.getString("receiver").equalsIgnoreCase("call_queue_updated")) {
                    if (mSession.getBoolean("has_call_queues", false)) {
                        imgCallList.setVisibility(View.VISIBLE);
                        callRippleBackground.startRippleAnimation();
                    } else {
                        imgCallList.setVisibility(View.GONE);
                        callRippleBackground.stopRippleAnimation();
                    }
                } else if (bundle.getString("receiver").equalsIgnoreCase("page_service_status_updated")) {
                    Bundle data = bundle.getBundle("data");
                    String page_fbid = data.getString("page_fbid");
                    String type = data.getString("type");
                    int status = data.getInt("status");
                    if (page_fbid != null && channelPage != null && channelPage.getFbID().equals(page_fbid)) {
                        if(type.equals("call")){
                            if(status==1){
                                txtPageCallStatus.setBackgroundResource(R.drawable.bg_circle_on);
                            }else{
                                txtPageCallStatus.setBackgroundResource(R.drawable.bg_circle_off);
                            }
                        }
                    }
                } else if (bundle.getString("receiver").equalsIgnoreCase("page_service_access_updated")) {
                    Bundle data = bundle.getBundle("data");
                    String page_fbid = data.getString("page_fbid");
                    String type = data.getString("type");
                    int accessType = data.getInt("access_type");
                    if (page_fbid != null && channelPage != null && channelPage.getFbID().equals(page_fbid)) {
                        if(type.equals("call")){
                            if(accessType==0){
                                channelPage.getCall().setCallUserAccessType(0);
                                panelSupportedLogins.setVisibility(View.GONE);
                            }else if(accessType==1){
                                channelPage.getCall().setCallUserAccessType(1);
                                panelSupportedLogins.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            } catch (Exception e) {

            }
        }
    };
    /**
     * Posts the page's call access type (0 for guest, 1 for verified) to updateServiceAccess with
     * the fixed service type "1". It has the same threading and success rule as the other form
     * requests.
     */
    public void updateCallUserAccess() {
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("chkey", channel.getFbId())
                .add("pagekey", channelPage.getFbID())
                .add("type", "1")
                .add("status",channelPage.getCall().getCallUserAccessType()+"");
        FormBody formBody = formBuilder.build();
        Log.d("@CallDebug", "Chid:" + channel.getFbId()+" Page ID:"+channelPage.getFbID()+"Type :1 Status:"+channelPage.getCall().getCallUserAccessType());
        showProgressDialog("Updating Call Access...");
        Request request = new Request.Builder()
                .url("https://api.example/page/updateServiceAccess")
                .post(formBody)
                .build();
        OKHttpSingleTon.getInstance(RapoPageCallSettings.this).getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.d("@CallDebug", "Update call access failed!!!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Updating call access got failed!!!", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response != null && !response.isSuccessful()) {
                    Log.d("@CallDebug", "Updating call access got failed!!!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Updating call access got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    throw new IOException("ERROR:" + response);
                }
                try {
                    JSONObject jobj = new JSONObject(response.body().string());
                    Log.d("@CallDebug", String.valueOf(jobj));
                    if (jobj.getString("status").equalsIgnoreCase("ok")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Call Access updated successfully!!!", Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        hideProgressAndToast("Updating call access got failed!!!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressAndToast("Updating call access got failed!!!");
                }

            }
        });
    }
    /**
     * Reuses the single dialog. The message changes per request, and the spinner is indeterminate
     * because no progress is reported.
     */
    private void showProgressDialog(String message) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    /**
     * Hides the dialog only while it is showing, so extra calls from overlapping requests do
     * nothing.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }

    /**
     * Posts both steps to the main thread, so OkHttp worker callbacks can call it directly.
     */
    private void hideProgressAndToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
