/*
 * Shows the call queue in a full-screen transparent dialog: the head call (active, connected or
 * outgoing) fills the top row and the other calls go to a RecyclerView. getCallQueueList parses
 * the session key "call_queue_list", and initData rebuilds the screen from it, first in
 * onCreateView and again on each "queue_updated" broadcast. Actions go out as
 * "io.garronex.call_actions" broadcasts or as Firebase callables (updateCall, callFromhere,
 * updateQhead), and replies arrive through two receivers registered in onResume and removed in
 * onPause. onDestroy releases the timers, recorder and player. setCallQueueHandler must come
 * before view creation, since initData may already dismiss and notify the handler.
 */
package io.garronex;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.RapoCallQueueListAdapter;
import io.garronex.custom.Circle;
import io.garronex.custom.CircleAngleAnimation;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.RapoCallQueue;
import io.garronex.model.RapoCallQueueUser;
import io.garronex.model.RapoChannel;
import io.garronex.model.UserAccount;
import io.garronex.service.RapoCallService;
import io.garronex.util.BasicTimers;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the adapter's CallQueueCallback, so taps on list rows reach callQueueActionHandler
 * and callEndHandler here. Both of them funnel into callActionHandler, the same path the head-call
 * buttons use, so list rows and the top row share one permission gate and one server request.
 */
public class RapoCallQueueDialogFragment extends DialogFragment implements RapoCallQueueListAdapter.CallQueueCallback {

    private FirebaseFunctions mFunctions;
    private Context mContext;
    private DatabaseReference rapoFBaseRoot;
    private SharedPreferences mSession;
    private RapoDBHelper rapoDBHelper;
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private RapoChannelDAO channelDAO;
    /**
     * Session value "rapoAccountKey", or an empty string when it is missing. It is compared with
     * each call user's id to pick out this device's participant, whose platform decides which
     * buttons and texts the head call gets, and it is passed on to the list adapter.
     */
    private String loggedInUserId;
    private final String LOG_TAG = "@CallQueueDebug";
    private RelativeLayout panelActiveCall;
    private RelativeLayout panelCallerQueueCount;
    private TextView labelCallerQueueCount;
    private RelativeLayout panelCallSubMenu, panelYou, panelActiveCallRow, panelCallYou;
    private RelativeLayout panelCallAction1, panelCallAction2, panelCallAction3;
    private ImageView imgCallAction1, imgCallAction2, imgCallAction3, imgCallOtherAgent;
    private ImageView imgCallOtherUser, imgCallOtherUserCallType;
    private ImageView imgCallOtherUserAgentIcon, imgCallOtherUserAgentIcon2;
    private ImageView imgCallYouR, imgCallYouDefault;
    private ImageView imgCallerQueueCountTail, imgCallOtherUserWave, imgCallYouRWave;
    private ImageView imgCallMicStatus, imgCallAudioStatus;
    private TextView labelCallAction1, labelCallAction2, labelCallAction3;
    private TextView labelCallOtherUserName, labelCallStatus, labelCallMsg, labelActiveCallStatus;
    private TextView labelCallYouRName, labelCallYouName;
    /**
     * Host callback. It is used without a null check in every close path, in initData's
     * empty-queue branch and in the ring toggle, so it must be set through setCallQueueHandler
     * before the dialog is shown.
     */
    private CallQueueHandler callQueueHandler;
    private LinearLayout panelCallChannelInfo;
    private ImageView imgChannelOwner;
    private TextView labelChannelOwner;
    private TextView labelCallChannelName, labelCallPageName;
    /**
     * After initData it holds only the calls below the head, because a qualifying head is moved to
     * firstCallQueue and removed from index 0. The adapter gets this same list object, and the
     * queue timer and the leave-panel close handlers read its size through this field.
     */
    private List<RapoCallQueue> callQueueList = new ArrayList<>();
    /**
     * Set to true when updateCall is sent and back to false when the reply carries a status,
     * whether that status is ok or not.
     */
    private boolean isAcceptInQueue = false;
    private RapoCallQueueListAdapter rapoCallQueueListAdapter;
    private ProgressBar progressSomething, progressCallie, progressCaller;
    private final String TAG = "@CallMain";
    /**
     * Request code of the system Bluetooth-enable prompt started in startBluetoothAudio;
     * onActivityResult matches it before switching audio to Bluetooth.
     */
    private int REQUEST_ENABLE_BT = 45454;
    private ImageView imgCallWith, imgLeaveMessage, imgDeclineCall, imgCallYou, imgCallType, imgCallSilence;
    private TextView labelCallWithName, labelCallerPage, labelCallerPageChannel, labelActiveCallQueueCount;
    private TextView labelCallQueuesInfo, labelCallWithAgent;
    private TextView txtCallWith, txtCallYou, txtChannelPageInit;
    private TextView labelCallOtherUserDefaultBG, labelCallOtherUserDefaultName;
    private TextView labelCallYouRDefaultBG, labelCallYouRDefaultName, labelCallPersonal;
    private RelativeLayout panelCallYouRDefault, panelCallOtherUserDefault;
    private RelativeLayout panelCallOtherUser, panelCallYouR, panelCallDialogView;
    private RelativeLayout panelCallPage;
    private LinearLayout btnCallPhone, btnCallBluetooth, btnCallSpeaker, btnConnectFromHere, btnCallSilence, btnCallMenu;
    private ImageView imgConnectFromHere;
    private ImageView imgCallPhone, imgCallBluetooth, imgCallMic, imgCallSpeaker;
    private ImageView imgCallWithMicStatus, imgCallYouMicStatus, imgAgentSmall;
    private FoldedPageView channelPageLogo;
    private Circle circleEndTimer;

    private LinearLayout panelPageCalInfo, btnCallQueue, btnEndCall, btnCallBack;
    private ImageView btnClearCallQueue, btnCloseCallMuteMenu, btnCloseCallQueue, imgCallRingStatus;
    private LinearLayout btnCallMic;
    private LinearLayout panelLeaveCallback;
    private ImageView btnCloseLeaveCallback;
    private TextView labelLeaveCallbackChannel, labelLeaveCallbackPage;
    private Spinner listCallbackTime;
    private SwitchCompat switchCallbackStatus;
    private Button btnSubmitLeaveCallback;
    private LinearLayout btnCallLeaveMsgText, btnCallLeaveMsgVoice, btnCallLeaveMsgCallback;
    private ImageView imgCallLeaveMsgText, imgCallLeaveMsgVoice, imgCallLeaveMsgCallback;
    private RelativeLayout panelCallLeaveMsgSubMenu;
    private LinearLayout panelLeaveTextMessage;
    private ImageView btnCloseLeaveTextMessage;
    private Button btnSubmitLeaveMessage;
    private LinearLayout panelLeaveVoiceMessage;
    private ImageView btnCloseLeaveVoiceMessage;
    private TextView labelLeaveVoiceMsgChannel, labelLeaveVoiceMsgPage, labelLeaveMsgTextChannel, labelLeaveMsgTextPage;
    private AnimationDrawable leaveMsgFrameAnimation;
    private LinearLayout panelCallQueueFilter;
    private RecyclerView listCallQueue;
    private Spinner listCallQueuePages;

    //Record...
    private ImageView btnRecordLeaveMsgController;
    private SeekBar seekBarLeaveMsg;
    private TextView labelRecordDuration, labelRecordTotalDuration, labelRecordTimer;
    private Button btnResetLeaveMsgRec;
    private LinearLayout panelRecordLeaveMsg, panelRecordLeaveMsgInRec;
    private TextView labelRecordStatus;
    private Button btnSubmitLeaveVoiceMessage;
    private ImageView imgRecordStatusIcon;
    private ImageView btnCallQueueFilter, btnCloseCallMessageMenu;
    private RelativeLayout btnRecordLeaveMsg;
    private MediaPlayer mediaPlayer;
    private EditText txtLeaveTextMessage, txtLeaveCallbackMessage;
    private TextView labelNoInternet, labelCurrentCallStatus;

    private MediaRecorder mediaRecorder;
    private String recFilePath;

    private RapoCallService rapoCallService;
    /**
     * Head call drawn in the top row, or null when index 0 of the parsed list is neither active,
     * connected nor outgoing. The end, connect, leave-message and queue buttons, the receivers and
     * the auto-end timer all act on it.
     */
    private RapoCallQueue firstCallQueue;
    /**
     * Becomes true when a "time" broadcast reports status 2 while the device is online; initData
     * resets it to false on every rebuild. The speaker, earpiece, silence and mic buttons do
     * nothing until it is true.
     */
    private boolean isCallTimerStarted;
    /**
     * One-second interval of startCallEndTimer that draws the countdown ring and ends an
     * unanswered call once 30 seconds have passed since its start time.
     */
    private BasicTimers.TaskHandle endCallTimer;
    /**
     * Repeating adapter refresh started by updateCallQueueTimer; it is cancelled when the list
     * empties and in onDestroy.
     */
    private BasicTimers.TaskHandle queueTimer;
    /**
     * Connection time in epoch milliseconds, taken from the head call's "cts". The connectedTimer
     * runnable reads this field on every tick, so a new value written by updateFirstCall takes
     * effect without restarting the timer.
     */
    private long connectedTime;
    /**
     * Per-second "Live Call" label timer, started only for heads answered on another platform.
     * Close, backdrop taps, lost connectivity and updateFirstCall invalidate it so it no longer
     * writes into the label.
     */
    private BasicTimers.TaskHandle connectedTimer;
    private UserAccount myAccount;
    /**
     * Pending arguments of callActionHandler, stored while the RC_CALL permission prompt is open.
     * onRequestPermissionsResult replays them through updateCallQueueAction once all five grants
     * arrive; a direct path through callActionHandler clears them.
     */
    private int permissionAction;
    private String permissionActiveCallKey;
    private RapoCallQueue permissionCallQueue;
    /**
     * Entries of R.array.callback_time, shown in the callback-time spinner through the adapter
     * built in initData.
     */
    private String[] callbackTimes;
    private ArrayAdapter<String> callbackTimeAdapter;
    private long queueTime = 5000; // Queue list refresh interval in milliseconds
    boolean isUpdated = false;
    /**
     * Length and current position of the voice message in milliseconds. The seek bar uses
     * finalTime as its maximum and startTime as its progress, and UpdateTime keeps startTime
     * current during playback.
     */
    int finalTime = 0;
    int startTime = 0;
    /**
     * Milliseconds counted by updateRecordTimer, one thousand per tick; reset to 0 at each
     * recording start.
     */
    int recTimer = 0;
    /**
     * 0/1 flags. isPlaying is toggled by the play button and cleared by recordLeaveMessage and
     * playback completion; isRecording selects the start or stop branch of recordLeaveMessage.
     */
    int isPlaying = 0;
    int isRecording = 0;
    /**
     * True only between a successful MediaRecorder.start and the next stop, so the stop branch and
     * onDestroy call stop just on a recorder that actually started.
     */
    private boolean isRecordStart;
    /**
     * Both handlers are built with no Looper argument, so they post to the thread that constructs
     * the fragment. mHandler runs UpdateTime and recTimerHandler runs updateRecordTimer.
     */
    Handler mHandler = new Handler();
    Handler recTimerHandler = new Handler();
    private FirebaseFirestore firebaseFirestore;
    /**
     * Request code for the five call permissions asked by callActionHandler; RC_BLUETOOTH_CALL
     * below covers the three Bluetooth ones asked by the Bluetooth button. Both are matched in
     * onRequestPermissionsResult.
     */
    private static final int RC_CALL = 11111;
    private static final int RC_BLUETOOTH_CALL = 22222;

    /**
     * Empty public constructor, since the framework recreates fragments through it; collaborators
     * arrive through setCallQueueHandler and the setup in onCreateView.
     */
    public RapoCallQueueDialogFragment() {

    }

    public void setCallQueueHandler(CallQueueHandler callQueueHandler) {
        this.callQueueHandler = callQueueHandler;
    }

    /**
     * Builds a bare dialog with no title bar, a transparent background and a match-parent window.
     * The placeholder RelativeLayout is replaced by the view from onCreateView, which
     * DialogFragment places into this dialog, so the layout covers the whole screen and its
     * see-through parts show what lies behind.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rl);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Session preferences, the local database DAOs and this user's account row are loaded
        // before inflation. myAccount may be null when no row exists, which updateCallLogos checks
        // before drawing the own avatar.
        mContext = getActivity();
        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        rapoFBaseRoot = FirebaseDatabase.getInstance().getReference();
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        userAccountDAO = UserAccountDAO.getInstance(rapoDBHelper);
        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        // Created once per fragment instance, so a re-created view keeps the same
        // FirebaseFunctions and Firestore objects.
        if (mFunctions == null)
            mFunctions = FirebaseFunctions.getInstance();
        if (firebaseFirestore == null)
            firebaseFirestore = FirebaseFirestore.getInstance();

        callbackTimes = getResources().getStringArray(R.array.callback_time);
        View view = inflater.inflate(R.layout.call_fragment_activity, container, false);

        progressSomething = view.findViewById(R.id.progressSomething);
        panelCallDialogView = view.findViewById(R.id.panelCallDialogView);
        panelActiveCallRow = view.findViewById(R.id.panelActiveCallRow);
        panelCallerQueueCount = view.findViewById(R.id.panelNotificationIndex);
        labelCallerQueueCount = view.findViewById(R.id.labelNotificationIndex);
        imgCallerQueueCountTail = view.findViewById(R.id.imgCallerQueueCountTail);
        imgCallOtherAgent = view.findViewById(R.id.imgCallOtherAgent);
        panelCallOtherUser = view.findViewById(R.id.panelCallOtherUser);
        imgCallOtherUser = view.findViewById(R.id.imgCallOtherUser);
        imgCallOtherUserAgentIcon = view.findViewById(R.id.imgCallOtherUserAgentIcon);
        imgCallOtherUserAgentIcon2 = view.findViewById(R.id.imgCallOtherUserAgentIcon2);
        panelCallOtherUserDefault = view.findViewById(R.id.panelCallOtherUserDefault);
        labelCallOtherUserDefaultBG = view.findViewById(R.id.labelCallOtherUserDefaultBG);
        labelCallOtherUserDefaultName = view.findViewById(R.id.labelCallOtherUserDefaultName);
        imgCallOtherUserWave = view.findViewById(R.id.imgCallOtherUserWave);
        imgCallOtherUserCallType = view.findViewById(R.id.imgCallOtherUserCallType);
        labelCallOtherUserName = view.findViewById(R.id.labelCallOtherUserName);
        labelCallPersonal = view.findViewById(R.id.labelCallPersonal);
        panelCallChannelInfo = view.findViewById(R.id.panelCallChannelInfo);
        imgChannelOwner = view.findViewById(R.id.imgChannelOwner);
        labelChannelOwner = view.findViewById(R.id.labelChannelOwner);
        labelCallChannelName = view.findViewById(R.id.labelCallChannelName);
        labelCallPageName = view.findViewById(R.id.labelCallPageName);
        labelActiveCallStatus = view.findViewById(R.id.labelActiveCallStatus);
        labelCallMsg = view.findViewById(R.id.labelCallMsg);
        panelCallAction1 = view.findViewById(R.id.panelCallAction1);
        imgCallAction1 = view.findViewById(R.id.imgCallAction1);
        labelCallAction1 = view.findViewById(R.id.labelCallAction1);
        panelCallAction2 = view.findViewById(R.id.panelCallAction2);
        imgCallAction2 = view.findViewById(R.id.imgCallAction2);
        labelCallAction2 = view.findViewById(R.id.labelCallAction2);
        panelYou = view.findViewById(R.id.panelYou);
        imgCallYouRWave = view.findViewById(R.id.imgCallYouRWave);
        panelCallYouR = view.findViewById(R.id.panelCallYouR);
        imgCallYouR = view.findViewById(R.id.imgCallYouR);
        labelCallYouRName = view.findViewById(R.id.labelCallYouRName);
        panelCallYouRDefault = view.findViewById(R.id.panelCallYouRDefault);
        labelCallYouRDefaultBG = view.findViewById(R.id.labelCallYouRDefaultBG);
        imgCallYouDefault = view.findViewById(R.id.imgCallYouDefault);
        labelCallYouRDefaultName = view.findViewById(R.id.labelCallYouRDefaultName);
        labelCallYouName = view.findViewById(R.id.labelCallYouName);
        panelCallAction3 = view.findViewById(R.id.panelCallAction3);
        imgCallAction3 = view.findViewById(R.id.imgCallAction3);
        labelCallAction3 = view.findViewById(R.id.labelCallAction3);
        circleEndTimer = view.findViewById(R.id.circleEndTimer);
        labelCallQueuesInfo = view.findViewById(R.id.labelCallQueuesInfo);

        //Call Queue Logos...
        panelActiveCall = view.findViewById(R.id.panelActiveCall);
        imgCallWith = view.findViewById(R.id.imgCallWith);
        txtCallWith = view.findViewById(R.id.txtCallWith);
        labelCallStatus = view.findViewById(R.id.labelCallStatus);
        imgCallType = view.findViewById(R.id.imgCallType);
        labelCallWithName = view.findViewById(R.id.labelCallWithName);
        labelCallerPage = view.findViewById(R.id.labelCallerPage);
        panelPageCalInfo = view.findViewById(R.id.panelPageCalInfo);
        labelCallerPageChannel = view.findViewById(R.id.labelCallerPageChannel);
        btnCallQueue = view.findViewById(R.id.btnCallQueue);
        panelCallPage = view.findViewById(R.id.panelCallPage);
        channelPageLogo = view.findViewById(R.id.channelPageLogo);
        txtChannelPageInit = view.findViewById(R.id.txtChannelPageInit);
        labelActiveCallQueueCount = view.findViewById(R.id.labelActiveCallQueueCount);
        btnConnectFromHere = view.findViewById(R.id.btnConnectFromHere);
        imgConnectFromHere = view.findViewById(R.id.imgConnectFromHere);
        //Call Widgets....
        imgCallWithMicStatus = view.findViewById(R.id.imgCallWithMicStatus);
        imgCallYouMicStatus = view.findViewById(R.id.imgCallYouMicStatus);
        btnCallMenu = view.findViewById(R.id.btnCallMenu);
        imgCallMicStatus = view.findViewById(R.id.imgCallMicStatus);
        imgCallAudioStatus = view.findViewById(R.id.imgCallAudioStatus);
        panelCallSubMenu = view.findViewById(R.id.panelCallSubMenu);
        btnCallPhone = view.findViewById(R.id.btnCallPhone);
        imgCallPhone = view.findViewById(R.id.imgCallPhone);
        btnCallBluetooth = view.findViewById(R.id.btnCallBluetooth);
        imgCallBluetooth = view.findViewById(R.id.imgCallBluetooth);
        btnCallSilence = view.findViewById(R.id.btnCallSilence);
        btnCloseCallMuteMenu = view.findViewById(R.id.btnCloseCallMuteMenu);
        imgCallSilence = view.findViewById(R.id.imgCallSilence);
        btnClearCallQueue = view.findViewById(R.id.btnClearNotification);
        imgCallRingStatus = view.findViewById(R.id.btnNotificationStatus);
        btnCallMic = view.findViewById(R.id.btnCallMic);
        labelCallWithAgent = view.findViewById(R.id.labelCallWithAgent);
        imgAgentSmall = view.findViewById(R.id.imgAgentSmall);

        panelCallLeaveMsgSubMenu = view.findViewById(R.id.panelCallLeaveMsgSubMenu);
        btnCallLeaveMsgText = view.findViewById(R.id.btnCallLeaveMsgText);
        imgCallLeaveMsgText = view.findViewById(R.id.imgCallLeaveMsgText);
        btnCallLeaveMsgVoice = view.findViewById(R.id.btnCallLeaveMsgVoice);
        imgCallLeaveMsgVoice = view.findViewById(R.id.imgCallLeaveMsgVoice);
        btnCallLeaveMsgCallback = view.findViewById(R.id.btnCallLeaveMsgCallback);
        btnCloseCallMessageMenu = view.findViewById(R.id.btnCloseCallMessageMenu);
        imgCallLeaveMsgCallback = view.findViewById(R.id.imgCallLeaveMsgCallback);

        //Leave Text Message...
        panelLeaveTextMessage = view.findViewById(R.id.panelLeaveTextMessage);
        btnCloseLeaveTextMessage = view.findViewById(R.id.btnCloseLeaveTextMessage);
        txtLeaveTextMessage = view.findViewById(R.id.txtLeaveTextMessage);
        btnSubmitLeaveMessage = view.findViewById(R.id.btnSubmitLeaveMessage);
        labelLeaveMsgTextChannel = view.findViewById(R.id.labelLeaveMsgTextChannel);
        labelLeaveMsgTextPage = view.findViewById(R.id.labelLeaveMsgTextPage);
        labelNoInternet = view.findViewById(R.id.labelNoInternet);
        //Leave Voice Message...
        panelLeaveVoiceMessage = view.findViewById(R.id.panelLeaveVoiceMessage);
        btnCloseLeaveVoiceMessage = view.findViewById(R.id.btnCloseLeaveVoiceMessage);
        labelLeaveVoiceMsgChannel = view.findViewById(R.id.labelLeaveVoiceMsgChannel);
        labelLeaveVoiceMsgPage = view.findViewById(R.id.labelLeaveVoiceMsgPage);
        btnRecordLeaveMsgController = view.findViewById(R.id.btnRecordLeaveMsgController);
        seekBarLeaveMsg = view.findViewById(R.id.seekBarLeaveMsg);
        labelRecordDuration = view.findViewById(R.id.labelRecordDuration);
        labelRecordTotalDuration = view.findViewById(R.id.labelRecordTotalDuration);
        btnResetLeaveMsgRec = view.findViewById(R.id.btnResetLeaveMsgRec);
        panelRecordLeaveMsg = view.findViewById(R.id.panelRecordLeaveMsg);
        panelRecordLeaveMsgInRec = view.findViewById(R.id.panelRecordLeaveMsgInRec);
        labelRecordTimer = view.findViewById(R.id.labelRecordTimer);
        btnRecordLeaveMsg = view.findViewById(R.id.btnRecordLeaveMsg);
        imgRecordStatusIcon = view.findViewById(R.id.imgRecordStatusIcon);
        labelRecordStatus = view.findViewById(R.id.labelRecordStatus);
        btnSubmitLeaveVoiceMessage = view.findViewById(R.id.btnSubmitLeaveVoiceMessage);
        //Leave CallBack Message...
        panelLeaveCallback = view.findViewById(R.id.panelLeaveCallback);
        btnCloseLeaveCallback = view.findViewById(R.id.btnCloseLeaveCallback);
        labelLeaveCallbackChannel = view.findViewById(R.id.labelLeaveCallbackChannel);
        labelLeaveCallbackPage = view.findViewById(R.id.labelLeaveCallbackPage);
        txtLeaveCallbackMessage = view.findViewById(R.id.txtLeaveCallbackMessage);
        listCallbackTime = view.findViewById(R.id.listCallbackTime);
        switchCallbackStatus = view.findViewById(R.id.switchCallbackStatus);
        btnSubmitLeaveCallback = view.findViewById(R.id.btnSubmitLeaveCallback);

        imgCallMic = view.findViewById(R.id.imgCallMic);
        btnCallSpeaker = view.findViewById(R.id.btnCallSpeaker);
        imgCallSpeaker = view.findViewById(R.id.imgCallSpeaker);
        panelCallYou = view.findViewById(R.id.panelCallYou);
        labelCurrentCallStatus = view.findViewById(R.id.labelCurrentCallStatus);
        btnCallBack = view.findViewById(R.id.btnCallBack);
        imgLeaveMessage = view.findViewById(R.id.imgLeaveMessage);
        btnEndCall = view.findViewById(R.id.btnEndCall);
        imgDeclineCall = view.findViewById(R.id.imgDeclineCall);
        circleEndTimer = view.findViewById(R.id.circleEndTimer);

        imgCallYou = view.findViewById(R.id.imgCallYou);
        txtCallYou = view.findViewById(R.id.txtCallYou);

        btnCloseCallQueue = view.findViewById(R.id.btnCloseCallQueue);
        listCallQueue = view.findViewById(R.id.listCallQueue);
        // Vertical list of the calls below the head; initData sets a new adapter on it at every
        // rebuild.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listCallQueue.setLayoutManager(linearLayoutManager);

        panelCallQueueFilter = view.findViewById(R.id.panelCallQueueFilter);
        btnCallQueueFilter = view.findViewById(R.id.btnCallQueueFilter);
        listCallQueuePages = view.findViewById(R.id.listCallQueuePages);

        progressCallie = view.findViewById(R.id.progressCallie);
        progressCaller = view.findViewById(R.id.progressCaller);

        // Closing tells the host the dialog is no longer shown, stops the live-call timer so it no
        // longer writes into the label, then dismisses and reports the close. Other timers keep
        // running until onDestroy.
        btnCloseCallQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callQueueHandler.updateDialogStatus(false);
                if (connectedTimer != null) {
                    connectedTimer.invalidate();
                    connectedTimer = null;
                }
                getDialog().dismiss();
                callQueueHandler.closedCallDialog();
            }
        });

        // initData runs before the listeners below are attached. When the queue is empty it
        // already dismisses the dialog here and returns early, so the rest of the screen is never
        // filled in.
        initData();

        //Call Menu Action...
        panelCallAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the three action panels dispatches on its tag, which updateFirstCall and
                // updateCallLogos set to "msg", "end", "connect" or "mute" to match the icon and
                // label they draw on it.
                callMenuActionHandler(view.getTag().toString(), panelCallAction1);
            }
        });
        panelCallAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callMenuActionHandler(view.getTag().toString(), panelCallAction2);
            }
        });
        panelCallAction3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callMenuActionHandler(view.getTag().toString(), panelCallAction3);
            }
        });
        // Toggles the queue list and records the state in the head call's expanded flag. With no
        // head call the tap does nothing and the list keeps its current visibility.
        btnCallQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (firstCallQueue != null) {
                    if (firstCallQueue.getIsExpanded() == 0) {
                        firstCallQueue.setIsExpanded(1);
                        listCallQueue.setVisibility(View.VISIBLE);
                    } else {
                        firstCallQueue.setIsExpanded(0);
                        listCallQueue.setVisibility(View.GONE);
                    }
                }

            }
        });
        // Shows or hides the audio sub-menu, the same toggle that the "mute" action tag performs.
        btnCallMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelCallSubMenu.getVisibility() == View.VISIBLE)
                    panelCallSubMenu.setVisibility(View.GONE);
                else
                    panelCallSubMenu.setVisibility(View.VISIBLE);
            }
        });
        // Shows or hides the leave-message menu, the same toggle that the "msg" action tag
        // performs.
        btnCallBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelCallLeaveMsgSubMenu.getVisibility() == View.VISIBLE)
                    panelCallLeaveMsgSubMenu.setVisibility(View.GONE);
                else
                    panelCallLeaveMsgSubMenu.setVisibility(View.VISIBLE);
            }
        });
        // Each leave-message option hides the menu, fills the channel and page labels from the
        // head call when there is one, shows its own panel and hides the other two, so at most one
        // leave panel is open at a time.
        btnCallLeaveMsgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelCallLeaveMsgSubMenu.setVisibility(View.GONE);
                if (firstCallQueue != null) {
                    labelLeaveMsgTextChannel.setText(firstCallQueue.getChannelTitle());
                    labelLeaveMsgTextPage.setText(firstCallQueue.getPageTitle());
                }
                panelLeaveVoiceMessage.setVisibility(View.GONE);
                panelLeaveCallback.setVisibility(View.GONE);
                panelLeaveTextMessage.setVisibility(View.VISIBLE);
            }
        });
        // Closing a leave panel completes a dismissal that initData held back while the panel was
        // open.
        btnCloseLeaveTextMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelLeaveTextMessage.setVisibility(View.GONE);
                Log.d("@QueuePosDebug", "Size :" + callQueueList.size());
                // callQueueList excludes the head call, so when only a head call is left its size
                // is 0 and closing the panel dismisses the dialog as well.
                if (callQueueList.size() == 0) {
                    getDialog().dismiss();
                    callQueueHandler.closedCallDialog();
                }
            }
        });
        btnCallLeaveMsgVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelCallLeaveMsgSubMenu.setVisibility(View.GONE);
                if (firstCallQueue != null) {
                    labelLeaveVoiceMsgChannel.setText(firstCallQueue.getChannelTitle());
                    labelLeaveVoiceMsgPage.setText(firstCallQueue.getPageTitle());
                }
                panelLeaveTextMessage.setVisibility(View.GONE);
                panelLeaveCallback.setVisibility(View.GONE);
                panelLeaveVoiceMessage.setVisibility(View.VISIBLE);
            }
        });
        btnCloseLeaveVoiceMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelLeaveVoiceMessage.setVisibility(View.GONE);
                if (callQueueList.size() == 0) {
                    getDialog().dismiss();
                    callQueueHandler.closedCallDialog();
                }
            }
        });
        btnCallLeaveMsgCallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelCallLeaveMsgSubMenu.setVisibility(View.GONE);
                if (firstCallQueue != null) {
                    labelLeaveCallbackChannel.setText(firstCallQueue.getChannelTitle());
                    labelLeaveCallbackPage.setText(firstCallQueue.getPageTitle());
                }
                panelLeaveVoiceMessage.setVisibility(View.GONE);
                panelLeaveTextMessage.setVisibility(View.GONE);
                panelLeaveCallback.setVisibility(View.VISIBLE);
            }
        });
        btnCloseCallMessageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelCallLeaveMsgSubMenu.setVisibility(View.GONE);
            }
        });
        btnCloseLeaveCallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelLeaveCallback.setVisibility(View.GONE);
                if (callQueueList.size() == 0) {
                    getDialog().dismiss();
                    callQueueHandler.closedCallDialog();
                }
            }
        });
        // Audio-route requests reach the call service as broadcasts. The route icons change only
        // when a later "settings" broadcast reaches updateCallSettings, not here.
        btnCallSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCallTimerStarted) {
                    Bundle bundle = new Bundle();
                    bundle.putString("req", "speaker");
                    broadcastCallRequest(bundle);
                    panelCallSubMenu.setVisibility(View.GONE);
                }
            }
        });
        btnCallPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCallTimerStarted) {
                    Bundle bundle = new Bundle();
                    bundle.putString("req", "earpiece");
                    broadcastCallRequest(bundle);
                    panelCallSubMenu.setVisibility(View.GONE);
                }
            }
        });
        // Needs a service reference and, from Android M on, three runtime permissions. A missing
        // grant asks through RC_BLUETOOTH_CALL, and onRequestPermissionsResult calls
        // startBluetoothAudio when all three come back granted. Exceptions are only logged.
        btnCallBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Bluetooth clicked!!!");
                try {

                    if (rapoCallService != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] permissions = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION};
                            if (getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                startBluetoothAudio();
                            } else {
                                requestPermissions(permissions, RC_BLUETOOTH_CALL);
                            }
                        } else {
                            startBluetoothAudio();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "Bluetooth error :" + ex.getMessage());
                }
            }
        });
        btnCallSilence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCallTimerStarted) {
                    Bundle bundle = new Bundle();
                    bundle.putString("req", "silence");
                    broadcastCallRequest(bundle);
                    panelCallSubMenu.setVisibility(View.GONE);
                }
            }
        });
        btnCloseCallMuteMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelCallSubMenu.setVisibility(View.GONE);
            }
        });
        btnCallMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCallTimerStarted) {
                    Bundle bundle = new Bundle();
                    bundle.putString("req", "mic");
                    broadcastCallRequest(bundle);
                    panelCallSubMenu.setVisibility(View.GONE);
                }
            }
        });
        // Marks the head call as acted on, greys its button and asks the server through
        // connectFromHere to move the call to this device.
        btnConnectFromHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstCallQueue.setIsActionCalled(1);
                imgConnectFromHere.setBackgroundResource(R.drawable.bg_circle_gray);
                connectFromHere(firstCallQueue);
            }
        });
        // Ends the head call. The platform defaults to "a" when this user is not among the call
        // users.
        btnEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstCallQueue.setIsActionCalled(1);
                imgDeclineCall.setBackgroundResource(R.drawable.bg_circle_gray);
                if (firstCallQueue != null) {
                    String platform = "a";
                    for (RapoCallQueueUser callQueueUser : firstCallQueue.getCallQueueUserList()) {
                        if (callQueueUser.getUserId().equals(loggedInUserId)) {
                            platform = callQueueUser.getPlatform();
                            break;
                        }
                    }
                    boolean isServiceRunning = isServiceRunning(RapoCallService.class);
                    Log.d("@CallEndDebug", firstCallQueue.getCallStatus() + "##" + platform + "#" + isServiceRunning);
                    // A live (active or connected) call on this Android device with the call
                    // service running is ended by the service through an end_call broadcast. With
                    // the service not running, or for any other status or platform, updateCall is
                    // sent with action 0 through callActionHandler.
                    if ((firstCallQueue.getCallStatus().equals("active") || firstCallQueue.getCallStatus().equals("connected")) && platform.equals("a")) {
                        if (firstCallQueue.getCallStatus().equals("active") || firstCallQueue.getCallStatus().equals("connected")) {
                            if (isServiceRunning) {
                                Bundle bundle = new Bundle();
                                bundle.putString("req", "end_call");
                                broadcastCallRequest(bundle);
                                panelCallSubMenu.setVisibility(View.GONE);
                            } else {
                                callActionHandler(firstCallQueue, 0, "");
                            }
                        }
                    } else {
                        callActionHandler(firstCallQueue, 0, "");
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("req", "end_call");
                    broadcastCallRequest(bundle);
                    panelCallSubMenu.setVisibility(View.GONE);
                }
            }
        });
        // Asks for confirmation before clearing; "No" closes the prompt.
        btnClearCallQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Clear Queues");
                builder.setMessage("Are you sure, do you want to clear all queues ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        // Flips the "call_ring_status" preference, which defaults to true, with a synchronous
        // commit, so the value is stored before the host reads it in ringStatusUpdate.
        imgCallRingStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSession.getBoolean("call_ring_status", true)) {
                    mSession.edit().putBoolean("call_ring_status", false).commit();
                    imgCallRingStatus.setAlpha(1f);
                } else {
                    mSession.edit().putBoolean("call_ring_status", true).commit();
                    imgCallRingStatus.setAlpha(0.4f);
                }
                callQueueHandler.ringStatusUpdate();
            }
        });
        // Tapping the backdrop stops the live-call timer and dismisses, unless one of the three
        // leave-message panels is open; in that case only the timer stops.
        panelCallDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectedTimer != null) {
                    connectedTimer.invalidate();
                    connectedTimer = null;
                }
                if (panelLeaveTextMessage.getVisibility() == View.GONE && panelLeaveVoiceMessage.getVisibility() == View.GONE && panelLeaveCallback.getVisibility() == View.GONE) {
                    getDialog().dismiss();
                    callQueueHandler.closedCallDialog();
                }
            }
        });
        // A 150 ms vibration confirms the tap. Recording needs the microphone and both storage
        // permissions; request code 7777 resumes recordLeaveMessage from
        // onRequestPermissionsResult after all three are granted.
        btnRecordLeaveMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
                } else {
                    ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        recordLeaveMessage();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7777);
                    }
                } else {
                    recordLeaveMessage();
                }
            }
        });
        // Plays or pauses the recorded message; with no recording path it only shows a toast.
        btnRecordLeaveMsgController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recFilePath == null) {
                    Toast.makeText(mContext, "Please record a message which you want to send!!!", Toast.LENGTH_SHORT).show();
                } else {
                    if (isPlaying == 0) {
                        isPlaying = 1;
                        try {
                            // A new player is built on each play press through
                            // initLeaveMessagePlayer, so playback starts again from the beginning
                            // of the file, also after a pause.
                            initLeaveMessagePlayer();
                            mediaPlayer.start();
                            finalTime = mediaPlayer.getDuration();
                            startTime = mediaPlayer.getCurrentPosition();
                            // On completion the position and flag reset, the icon returns to play,
                            // the reset button reappears and the position updates stop.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    startTime = 0;
                                    isPlaying = 0;
                                    btnRecordLeaveMsgController.setImageResource(R.drawable.ic_play_arrow);
                                    if (recFilePath != null)
                                        btnResetLeaveMsgRec.setVisibility(View.VISIBLE);
                                    mHandler.removeCallbacks(UpdateTime);
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        seekBarLeaveMsg.setMax(finalTime);
                        // startTime is about 0 right after start, so this first shows "0 min, 0
                        // sec"; UpdateTime then overwrites the label in mm:ss form every 100 ms.
                        labelRecordDuration.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(startTime), TimeUnit.MILLISECONDS.toSeconds(startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime))));
                        seekBarLeaveMsg.setProgress(startTime);
                        mHandler.postDelayed(UpdateTime, 100);
                        btnRecordLeaveMsgController.setImageResource(R.drawable.ic_pause_black);
                    } else {
                        // Pausing keeps the player, but the next play press builds a fresh one.
                        isPlaying = 0;
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mHandler.removeCallbacks(UpdateTime);
                            btnRecordLeaveMsgController.setImageResource(R.drawable.ic_play_arrow);
                        }
                    }
                }
            }
        });
        // Forgets the recording path and greys out and disables the submit button, so a new
        // recording is needed before sending. The recorded file is left where it is.
        btnResetLeaveMsgRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recFilePath = null;
                labelRecordDuration.setText("00:00");
                labelRecordTotalDuration.setText("00:00");
                seekBarLeaveMsg.setProgress(0);
                btnResetLeaveMsgRec.setVisibility(View.GONE);
                btnSubmitLeaveVoiceMessage.setBackgroundResource(R.drawable.bg_btn6);
                btnSubmitLeaveVoiceMessage.setTextColor(ContextCompat.getColor(mContext, R.color.colorGrayText));
                btnSubmitLeaveVoiceMessage.setEnabled(false);
            }
        });

        return view;
    }

    /**
     * Runs the action named by a panel's tag. Unknown tags do nothing, and any exception is logged
     * without reaching the caller.
     */
    private void callMenuActionHandler(String tag, RelativeLayout panelCallAction) {
        try {
            switch (tag) {
                case "msg":
                    if (panelCallLeaveMsgSubMenu.getVisibility() == View.VISIBLE)
                        panelCallLeaveMsgSubMenu.setVisibility(View.GONE);
                    else
                        panelCallLeaveMsgSubMenu.setVisibility(View.VISIBLE);
                    break;
                case "end":
                    // The pressed panel is disabled and dimmed to 0.3 so it cannot fire twice;
                    // updateFirstCall enables all three panels again when it next runs for a head
                    // call.
                    panelCallAction.setEnabled(false);
                    panelCallAction.setAlpha(0.3f);
                    firstCallQueue.setIsActionCalled(1);
                    imgDeclineCall.setBackgroundResource(R.drawable.bg_circle_gray);
                    if (firstCallQueue != null) {
                        String platform = "a";
                        for (RapoCallQueueUser callQueueUser : firstCallQueue.getCallQueueUserList()) {
                            if (callQueueUser.getUserId().equals(loggedInUserId)) {
                                platform = callQueueUser.getPlatform();
                                break;
                            }
                        }
                        boolean isServiceRunning = isServiceRunning(RapoCallService.class);
                        Log.d("@CallEndDebug", firstCallQueue.getCallStatus() + "##" + platform + "#" + isServiceRunning);
                        // Same decision as the end-call button: a live Android call with the
                        // service running is ended by broadcast, anything else by updateCall with
                        // action 0.
                        if ((firstCallQueue.getCallStatus().equals("active") || firstCallQueue.getCallStatus().equals("connected")) && platform.equals("a")) {
                            if (firstCallQueue.getCallStatus().equals("active") || firstCallQueue.getCallStatus().equals("connected")) {
                                if (isServiceRunning) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("req", "end_call");
                                    broadcastCallRequest(bundle);
                                    panelCallSubMenu.setVisibility(View.GONE);
                                } else {
                                    callActionHandler(firstCallQueue, 0, "");
                                }
                            }
                        } else {
                            callActionHandler(firstCallQueue, 0, "");
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("req", "end_call");
                        broadcastCallRequest(bundle);
                        panelCallSubMenu.setVisibility(View.GONE);
                    }
                    break;
                case "connect":
                    // Same path as the connect button: mark, grey and call connectFromHere for the
                    // head call.
                    panelCallAction.setEnabled(false);
                    panelCallAction.setAlpha(0.3f);
                    firstCallQueue.setIsActionCalled(1);
                    imgConnectFromHere.setBackgroundResource(R.drawable.bg_circle_gray);
                    connectFromHere(firstCallQueue);
                    break;
                case "mute":
                    if (panelCallSubMenu.getVisibility() == View.VISIBLE)
                        panelCallSubMenu.setVisibility(View.GONE);
                    else
                        panelCallSubMenu.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles between starting and stopping a recording on isRecording. Playback still running is
     * stopped and its player released before either branch runs.
     */
    private void recordLeaveMessage() {
        Log.d("@LeaveVoiceDebug", "Is Playing:" + isPlaying + "### Is Recording:" + isRecording);
        if (isPlaying == 1) {
            isPlaying = 0;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }
        // Starting switches the panel to its in-recording look, then sets up an AMR narrow-band
        // 3GP recorder fed by the microphone.
        if (isRecording == 0) {
            recTimer = 0;
            isRecording = 1;
            btnRecordLeaveMsg.setBackgroundResource(R.drawable.bg_circle_red);
            imgRecordStatusIcon.setImageResource(R.drawable.bg_square_purple);
            labelRecordStatus.setText("STOP");
            panelRecordLeaveMsg.setVisibility(View.GONE);
            panelRecordLeaveMsgInRec.setVisibility(View.VISIBLE);

            isRecordStart = true;
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // mkdirs also creates the missing parent folders of "Record".
            File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "RAPO" + File.separator + "Media" + File.separator + "Audios" + File.separator + "Record");
            Log.d("@RecordDebug", "Is Exist!!!" + fileDir.exists());
            if (!fileDir.exists())
                Log.d("@RecordDebug", "Is created!!!" + fileDir.mkdirs());

            // The file name is "Rec_" plus the current time in the given pattern; the ".mp3"
            // ending does not change the 3GP format set above.
            String tFileName = "Rec_" + new SimpleDateFormat("yyyymmddhhmmssSSS").format(new Date()) + ".mp3";
            String tFilePath = fileDir.getPath() + File.separator + tFileName;
            Log.d("@RecordDebug", "Path :" + tFilePath);
            mediaRecorder.setOutputFile(tFilePath);
            // Set before prepare(); a failed prepare or start puts the previous path back, releases
            // the recorder and returns the panel to the record state.
            String previousPath = recFilePath;
            recFilePath = tFilePath;

            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (Exception ex) {
                ex.printStackTrace();
                mediaRecorder.release();
                mediaRecorder = null;
                isRecordStart = false;
                isRecording = 0;
                recFilePath = previousPath;
                btnRecordLeaveMsg.setBackgroundResource(R.drawable.bg_circle_purple);
                imgRecordStatusIcon.setImageResource(R.drawable.bg_circle_red);
                labelRecordStatus.setText("RECORD");
                panelRecordLeaveMsg.setVisibility(View.VISIBLE);
                panelRecordLeaveMsgInRec.setVisibility(View.GONE);
                Toast.makeText(mContext, "Recording failed!!!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The timer label ticks once a second from here, and the submit button stays disabled
            // until the recording is stopped.
            recTimerHandler.postDelayed(updateRecordTimer, 1000);
            btnSubmitLeaveVoiceMessage.setBackgroundResource(R.drawable.bg_btn6);
            btnSubmitLeaveVoiceMessage.setTextColor(ContextCompat.getColor(mContext, R.color.colorGrayText));
            btnSubmitLeaveVoiceMessage.setEnabled(false);
        } else {
            // Stopping restores the record look. stop can throw a RuntimeException when too little
            // audio was captured; it is caught so release still runs and the recorder is dropped.
            isRecording = 0;
            btnRecordLeaveMsg.setBackgroundResource(R.drawable.bg_circle_purple);
            imgRecordStatusIcon.setImageResource(R.drawable.bg_circle_red);
            labelRecordStatus.setText("RECORD");
            panelRecordLeaveMsg.setVisibility(View.VISIBLE);
            panelRecordLeaveMsgInRec.setVisibility(View.GONE);
            if (isRecordStart) {
                if (mediaRecorder != null) {
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                    mediaRecorder.release();
                    mediaRecorder = null;
                    Toast.makeText(mContext, "Voice recorded!!!", Toast.LENGTH_SHORT).show();
                    btnSubmitLeaveVoiceMessage.setBackgroundResource(R.drawable.bg_btn2);
                    btnSubmitLeaveVoiceMessage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    btnSubmitLeaveVoiceMessage.setEnabled(true);
                }
                isRecordStart = false;
            }
            // The tick is removed before the player is built, so the timer label freezes at the
            // recorded length.
            recTimerHandler.removeCallbacks(updateRecordTimer);
            try {
                // A player is opened only to read the duration: the recorded file when a path
                // exists, else a bundled sound, in which case the reset button stays hidden.
                if (recFilePath == null) {
                    mediaPlayer = MediaPlayer.create(mContext, R.raw.dial_pad_digit_default);
                    btnResetLeaveMsgRec.setVisibility(View.GONE);
                } else {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(recFilePath);
                    mediaPlayer.prepare();
                    btnResetLeaveMsgRec.setVisibility(View.VISIBLE);
                }
                finalTime = mediaPlayer.getDuration();
                startTime = mediaPlayer.getCurrentPosition();

                long finalLongDuration = TimeUnit.MILLISECONDS.toMinutes((long) finalTime);
                long secondLongDuration = TimeUnit.MILLISECONDS.toSeconds((long) finalTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime));
                labelRecordDuration.setText("00:00");
                // Total length in two-digit minutes and seconds. For 65,000 ms the minutes are 1
                // and the seconds 65 − 60 = 5, giving "01:05".
                labelRecordTotalDuration.setText(((finalLongDuration < 10) ? "0" + finalLongDuration : "" + finalLongDuration) + ":" + ((secondLongDuration < 10) ? "0" + secondLongDuration : "" + secondLongDuration));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // initLeaveMessagePlayer then releases this player and prepares a fresh one on the
            // same file, which is the one the play button uses.
            initLeaveMessagePlayer();
        }
    }

    /**
     * Releases any previous player and prepares a new one on recFilePath, resets the elapsed label
     * to "00:00" and shows the total length in mm:ss. With no path it leaves the current player
     * untouched. Errors are logged and the labels keep their old text.
     */
    private void initLeaveMessagePlayer() {
        try {
            Log.d("@LeaveVoiceDebug", "Recorded Path:" + recFilePath);
            if (recFilePath != null) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(recFilePath);
                mediaPlayer.prepare();
                panelRecordLeaveMsgInRec.setVisibility(View.GONE);

                int duration = mediaPlayer.getDuration();
                mediaPlayer.getCurrentPosition();
                long finalLongDuration = TimeUnit.MILLISECONDS.toMinutes((long) duration);
                long secondLongDuration = TimeUnit.MILLISECONDS.toSeconds((long) duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration));
                labelRecordDuration.setText("00:00");
                labelRecordTotalDuration.setText(((finalLongDuration < 10) ? "0" + finalLongDuration : "" + finalLongDuration) + ":" + ((secondLongDuration < 10) ? "0" + secondLongDuration : "" + secondLongDuration));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies a "settings" broadcast: the ring icon from the preference first, then the mic and
     * audio-route icons, but only when both the "mic" and "audio" keys are present.
     */
    private void updateCallSettings(Bundle bundle) {
        //Ring Status...
        if (mSession.getBoolean("call_ring_status", true)) {
            imgCallRingStatus.setAlpha(1f);
        } else {
            imgCallRingStatus.setAlpha(0.4f);
        }

        if (bundle != null && bundle.containsKey("mic") && bundle.containsKey("audio")) {

            if (bundle.getBoolean("mic")) {
                imgCallMicStatus.setImageResource(R.drawable.ic_mike_on);
                imgCallMic.setImageResource(R.drawable.ic_mike_on);
            } else {
                imgCallMicStatus.setImageResource(R.drawable.ic_mike_off_red);
                imgCallMic.setImageResource(R.drawable.ic_mike_off);
            }
            // audio values 0, 1, 2 and 3 highlight the speaker, phone, Bluetooth and silence
            // button in turn and clear the other three; any other value leaves the route icons as
            // they were.
            if (bundle.getInt("audio") == 0) {
                imgCallAudioStatus.setImageResource(R.drawable.ic_volume_on);
                imgCallSpeaker.setBackgroundResource(R.drawable.bg_border_circle_gray);
                imgCallPhone.setBackgroundResource(0);
                imgCallBluetooth.setBackgroundResource(0);
                imgCallSilence.setBackgroundResource(0);
            } else if (bundle.getInt("audio") == 1) {
                imgCallAudioStatus.setImageResource(R.drawable.ic_phone_sound);
                imgCallSpeaker.setBackgroundResource(0);
                imgCallPhone.setBackgroundResource(R.drawable.bg_border_circle_gray);
                imgCallBluetooth.setBackgroundResource(0);
                imgCallSilence.setBackgroundResource(0);
            } else if (bundle.getInt("audio") == 2) {
                imgCallAudioStatus.setImageResource(R.drawable.ic_bluetooth);
                imgCallSpeaker.setBackgroundResource(0);
                imgCallPhone.setBackgroundResource(0);
                imgCallBluetooth.setBackgroundResource(R.drawable.bg_border_circle_gray);
                imgCallSilence.setBackgroundResource(0);
            } else if (bundle.getInt("audio") == 3) {
                imgCallAudioStatus.setImageResource(R.drawable.ic_volume_off_red);
                imgCallSpeaker.setBackgroundResource(0);
                imgCallPhone.setBackgroundResource(0);
                imgCallBluetooth.setBackgroundResource(0);
                imgCallSilence.setBackgroundResource(R.drawable.bg_border_circle_gray);
            }
        }
    }

    /**
     * A null default adapter means the device has no Bluetooth. A disabled adapter opens the
     * system enable prompt, and onActivityResult switches audio when the user agrees; an enabled
     * one switches at once and closes the menu.
     */
    private void startBluetoothAudio() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(mContext, "Device does not support bluetooth!!!", Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            rapoCallService.makeBluetoothAudio();
            panelCallSubMenu.setVisibility(View.GONE);
            updateCallSettings();
        }
    }


    /**
     * Rebuilds the whole screen from the session queue: picks the head call, fills the top row,
     * sets a new list adapter, starts the refresh timer and writes the coloured summary line.
     */
    public void initData() {
        callbackTimeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview2, Arrays.asList(callbackTimes));
        listCallbackTime.setAdapter(callbackTimeAdapter);

        boolean isServiceRunning = isServiceRunning(RapoCallService.class);
        // Replaces the list object; the adapter built further down receives the new one, while the
        // old adapter keeps the old list until then.
        callQueueList = getCallQueueList();
        Log.d("@CallQueueDebug", "Size :" + callQueueList.size());

        for (RapoCallQueue chPosQueue : callQueueList) {
            Log.d("@CallQueueDebug", chPosQueue.getKey() + "#" + chPosQueue.getConKey() + "#" + chPosQueue.getCallStatus());
        }

        // With no calls at all both timers stop, and the dialog closes unless a leave-message
        // panel is open; closing that panel later finishes the dismissal. The early return skips
        // the rest of the rebuild.
        if (callQueueList.size() == 0) {
            panelActiveCallRow.setVisibility(View.GONE);
            if (connectedTimer != null) {
                connectedTimer.invalidate();
                connectedTimer = null;
            }
            if (queueTimer != null) {
                queueTimer.invalidate();
                queueTimer = null;
            }

            if (panelLeaveTextMessage.getVisibility() == View.GONE && panelLeaveVoiceMessage.getVisibility() == View.GONE && panelLeaveCallback.getVisibility() == View.GONE) {
                getDialog().dismiss();
                callQueueHandler.closedCallDialog();
            }
            return;
        } else {
            updateCallQueueTimer();
        }

        if (mSession.getBoolean("call_ring_status", true)) {
            imgCallRingStatus.setAlpha(1f);
        } else {
            imgCallRingStatus.setAlpha(0.4f);
        }
        Log.d("@CallMain", "#" + callQueueList.get(0).getCallStatus() + "#" + isServiceRunning);
        // Reset on every rebuild; a following "time" broadcast with status 2 sets it again.
        isCallTimerStarted = false;
        // Index 0 becomes the head only when it is active, connected or outgoing, the same test
        // getCallQueueList uses to put a call first.
        if (callQueueList.size() > 0 && (callQueueList.get(0).getCallStatus().equals("active") || callQueueList.get(0).getCallStatus().equals("connected") || callQueueList.get(0).getCallType() == 1)) {
            firstCallQueue = callQueueList.get(0);
            updateFirstCall(firstCallQueue);
            if (callQueueList.size() > 1) {
                btnCallQueue.setVisibility(View.VISIBLE);
                // Count of the other calls, taken before the head is removed: 4 entries in the
                // list show "3".
                labelActiveCallQueueCount.setText(callQueueList.size() - 1 + "");
            } else {
                btnCallQueue.setVisibility(View.GONE);
            }
            // The head leaves the list so the adapter and the queue timer only see the calls below
            // it.
            callQueueList.remove(0);
            panelActiveCallRow.setVisibility(View.VISIBLE);
            // A head on hold gets the hold colour, any other head the active colour.
            if (firstCallQueue.getCallStatus().equals("hold"))
                panelActiveCallRow.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_call_hold));
            else
                panelActiveCallRow.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_call_active));
        } else {
            firstCallQueue = null;
            panelActiveCallRow.setVisibility(View.GONE);
        }
        // More than five waiting calls give the list a fixed 350 dp height; the height is not set
        // back when a later rebuild has fewer calls.
        if (callQueueList.size() > 5) {
            int height = convertDpToPx(350);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            listCallQueue.setLayoutParams(layoutParams);
        }

        rapoCallQueueListAdapter = new RapoCallQueueListAdapter(mContext, channelDAO, loggedInUserId, callQueueList, this);
        listCallQueue.setAdapter(rapoCallQueueListAdapter);

        // The summary words are coloured by their first occurrence: "Active" over 6 characters,
        // "Hold" over 4 and "Queue" over 5. An empty summary hides the label.
        String queueInfo = getCallQueueInfo();
        if (queueInfo != null && queueInfo.length() > 0) {
            Spannable spannable = new SpannableString(queueInfo);
            if (queueInfo.contains("Active")) {
                int start = queueInfo.indexOf("Active");
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_call_active)), start, start + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (queueInfo.contains("Hold")) {
                int start = queueInfo.indexOf("Hold");
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_call_hold)), start, start + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (queueInfo.contains("Queue")) {
                int start = queueInfo.indexOf("Queue");
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_dark_orange)), start, start + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            labelCallQueuesInfo.setText(spannable);
            labelCallQueuesInfo.setVisibility(View.VISIBLE);
        } else {
            labelCallQueuesInfo.setVisibility(View.GONE);
        }

    }

    /**
     * Scales by the horizontal physical dpi over 160, the default density: 350 dp at an xdpi of
     * 320 gives 700 px.
     */
    private int convertDpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float px = dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Counts head plus list by status: new, received and Noagent as queued, hold as held, active
     * and connected as active; other statuses are not counted. One active head and two new calls
     * give "1 Active call,2 Calls in Queue", with no space after the comma.
     */
    private String getCallQueueInfo() {
        String info = "";
        int activeCount = 0, holdCount = 0, queueCount = 0;
        if (firstCallQueue != null) {
            if (firstCallQueue.getCallStatus().equals("new") || firstCallQueue.getCallStatus().equals("received") || firstCallQueue.getCallStatus().equals("Noagent"))
                queueCount++;
            else if (firstCallQueue.getCallStatus().equals("hold"))
                holdCount++;
            else if (firstCallQueue.getCallStatus().equals("active") || firstCallQueue.getCallStatus().equals("connected"))
                activeCount++;
        }
        for (RapoCallQueue queue : callQueueList) {
            if (queue.getCallStatus().equals("new") || queue.getCallStatus().equals("received") || queue.getCallStatus().equals("Noagent"))
                queueCount++;
            else if (queue.getCallStatus().equals("hold"))
                holdCount++;
            else if (queue.getCallStatus().equals("active") || queue.getCallStatus().equals("connected"))
                activeCount++;
        }
        if (activeCount > 0)
            info = info + "" + activeCount + " Active call" + ((activeCount > 1) ? "s," : ",");
        if (holdCount > 0)
            info = info + holdCount + " Call" + ((holdCount > 1) ? "s" : "") + " on Hold,";
        if (queueCount > 0)
            info = info + queueCount + " Call" + ((queueCount > 1) ? "s" : "") + " in Queue,";

        // Each part ends with a comma, so the last character is cut; an empty result stays empty.
        if (!info.equals("")) {
            info = info.substring(0, info.length() - 1);
        }
        return info;
    }

    /**
     * Fills the top row for the head call: enables the action panels, finds this user's platform
     * and the other participant, lets updateCallLogos draw avatars and actions, then sets status
     * texts by hold state and platform. Any exception is logged and leaves the row as drawn so
     * far.
     */
    private void updateFirstCall(RapoCallQueue queue) {
        try {
            // The offline state is flagged first; later status texts in this method and in
            // updateCallLogos may overwrite this label.
            if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                labelActiveCallStatus.setText("Lost internet connection");
                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_disconnected));
                labelNoInternet.setVisibility(View.VISIBLE);
            }
            panelCallAction1.setEnabled(true);
            panelCallAction1.setAlpha(1f);
            panelCallAction2.setEnabled(true);
            panelCallAction2.setAlpha(1f);
            panelCallAction3.setEnabled(true);
            panelCallAction3.setAlpha(1f);
            panelCallAction2.setTag("end");

            // The platform defaults to "a"; currentUser ends as the last participant that is not
            // this user, or null when there is none.
            String platform = "a";
            RapoCallQueueUser currentUser = null;
            for (RapoCallQueueUser user : queue.getCallQueueUserList()) {
                if (user.getUserId().equals(loggedInUserId)) {
                    platform = user.getPlatform();
                } else {
                    Log.d("@CallDialog", "Other user found!!!" + user.getUserId());
                    currentUser = user;
                }
            }

            Log.d("@CallDialog", queue.getKey() + "##" + queue.getCallType() + "##" + queue.getCallStatus() + "##" + platform + "####" + queue.getYouAreInQueue() + "##" + queue.getCallQueueUserList().size());
            // Any running live timer is stopped; the platform branches below start a new one when
            // the call is live on another platform.
            if (connectedTimer != null) {
                connectedTimer.invalidate();
                connectedTimer = null;
            }
            updateCallLogos(queue, currentUser, platform);

            // Category "c" shows channel and page names with an owner badge chosen by the local
            // channel's cType; any other category shows the personal label instead.
            if (queue.getCallCategory().equals("c")) {
                labelCallChannelName.setText(queue.getChannelTitle());
                labelCallPageName.setText(queue.getPageTitle());
                labelCallPersonal.setVisibility(View.GONE);
                panelCallChannelInfo.setVisibility(View.VISIBLE);
                RapoChannel rapoChannel = channelDAO.getRapoChannelByKey(queue.getChKey());
                if (rapoChannel != null) {
                    // cType 0 shows "ME", 1 and 2 the owner's name with the member icon, 3 the
                    // owner's name with the subscribed icon. A channel missing from the local
                    // table leaves the badge as it was.
                    if (rapoChannel.getcType() == 0) {
                        imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
                        labelChannelOwner.setText("ME : ");
                    } else if (rapoChannel.getcType() == 1 || rapoChannel.getcType() == 2) {
                        imgChannelOwner.setImageResource(R.drawable.ic_member_channel_support_on);
                        if (rapoChannel.getcType() == 1)
                            labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                        else if (rapoChannel.getcType() == 2)
                            labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                    } else if (rapoChannel.getcType() == 3) {
                        imgChannelOwner.setImageResource(R.drawable.ic_subscribed_businesses);
                        labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                    }
                    imgChannelOwner.setVisibility(View.VISIBLE);
                    labelChannelOwner.setVisibility(View.VISIBLE);
                }
            } else {
                imgChannelOwner.setVisibility(View.GONE);
                labelChannelOwner.setVisibility(View.GONE);
                labelCallPersonal.setVisibility(View.VISIBLE);
                panelCallChannelInfo.setVisibility(View.GONE);
            }

            Log.d("@FirstCallDebug", "Platform :" + platform + "###" + queue.getCallStatus());
            // A held call offers only Stop through action 2; the first action panel is hidden.
            if (queue.getCallStatus().equals("hold")) {
                labelActiveCallStatus.setText("Call on Hold");
                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_call_default_text));
                labelCallMsg.setText("");
                imgCallAction2.setImageResource(R.drawable.ic_call_stop);
                labelCallAction2.setText("Stop");
                panelCallAction2.setTag("end");
                panelCallAction1.setVisibility(View.GONE);
            } else {
                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                // For a call handled on another platform ("wi", "w" or "i") the message says where
                // it is calling, connecting or connected. Once active or connected, a local timer
                // shows the live duration from the server timestamp, but only while online.
                if (platform.equals("wi")) {
                    if (queue.getCallStatus().equals("new") || queue.getCallStatus().equals("received")) {
                        if (queue.getCallStatus().equals("new")) {
                            labelActiveCallStatus.setText("Calling");
                            labelCallMsg.setText("Calling in Widget...");
                        } else {
                            labelActiveCallStatus.setText("Connecting");
                            labelCallMsg.setText("Connecting in Widget...");
                        }
                        if (connectedTimer != null) {
                            connectedTimer.invalidate();
                            connectedTimer = null;
                        }
                    } else if (queue.getCallStatus().equals("active") || queue.getCallStatus().equals("connected")) {
                        connectedTime = queue.getConnectedTimestamp();
                        // Started when no timer exists and the device is online; a lost connection
                        // stops a running timer so it no longer writes the label.
                        if (connectedTimer == null && NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) > 0) {
                            startCallTimerByConnectedTime(queue);
                        } else if (connectedTimer != null && NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                            connectedTimer.invalidate();
                            connectedTimer = null;
                        }
                        labelActiveCallStatus.setText("");
                        if (queue.getCallStatus().equals("active"))
                            labelCallMsg.setText("Connecting in Widget");
                        else
                            labelCallMsg.setText("Connected in Widget");
                    }
                } else if (platform.equals("w")) {
                    if (queue.getCallStatus().equals("new") || queue.getCallStatus().equals("received")) {
                        if (queue.getCallStatus().equals("new")) {
                            labelActiveCallStatus.setText("Calling");
                            labelCallMsg.setText("Calling in Web...");
                        } else {
                            labelActiveCallStatus.setText("Connecting");
                            labelCallMsg.setText("Connecting in Web...");
                        }
                        if (connectedTimer != null) {
                            connectedTimer.invalidate();
                            connectedTimer = null;
                        }
                    } else if (queue.getCallStatus().equals("active") || queue.getCallStatus().equals("connected")) {
                        connectedTime = queue.getConnectedTimestamp();
                        if (connectedTimer == null && NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) > 0) {
                            startCallTimerByConnectedTime(queue);
                        } else if (connectedTimer != null && NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                            connectedTimer.invalidate();
                            connectedTimer = null;
                        }
                        labelActiveCallStatus.setText("");
                        if (queue.getCallStatus().equals("active"))
                            labelCallMsg.setText("Connecting in Web");
                        else
                            labelCallMsg.setText("Connected in Web");
                    }
                } else if (platform.equals("i")) {
                    if (queue.getCallStatus().equals("new") || queue.getCallStatus().equals("received")) {
                        if (queue.getCallStatus().equals("new")) {
                            labelActiveCallStatus.setText("Calling");
                            labelCallMsg.setText("Calling in iOS...");
                        } else {
                            labelActiveCallStatus.setText("Connecting");
                            labelCallMsg.setText("Connecting in iOS...");
                        }
                        if (connectedTimer != null) {
                            connectedTimer.invalidate();
                            connectedTimer = null;
                        }
                    } else if (queue.getCallStatus().equals("active") || queue.getCallStatus().equals("connected")) {
                        connectedTime = queue.getConnectedTimestamp();
                        if (connectedTimer == null && NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) > 0) {
                            startCallTimerByConnectedTime(queue);
                        } else if (connectedTimer != null && NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                            connectedTimer.invalidate();
                            connectedTimer = null;
                        }
                        labelActiveCallStatus.setText("");
                        if (queue.getCallStatus().equals("active"))
                            labelCallMsg.setText("Connecting in iOS");
                        else
                            labelCallMsg.setText("Connected in iOS");
                    }
                } else if (platform.equals("a")) {
                    // On this device only the connected state changes the row here: the first
                    // action panel is shown again and action 2 becomes End.
                    if (queue.getCallStatus().equals("connected")) {
                        panelCallAction1.setVisibility(View.VISIBLE);
                        imgCallAction2.setImageResource(R.drawable.ic_call_end);
                        labelCallAction2.setText("End");
                        panelCallAction2.setTag("end");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the call direction, queue position, the other party's avatar, this user's avatar and
     * the action panels for the call's status. Status texts set here can be overwritten by
     * updateFirstCall afterwards.
     */
    private void updateCallLogos(RapoCallQueue queue, RapoCallQueueUser currentUser, String platform) {
        // Call type 1 is drawn as outgoing. While it waits (new or received), a positive queue
        // position shows "You are N in queue" and the position badge, else "Calling".
        if (queue.getCallType() == 1) {
            imgCallOtherUserCallType.setImageResource(R.drawable.ic_call_outgoing);
            if (queue.getCallStatus().equals("new") || queue.getCallStatus().equals("received")) {
                if (queue.getYouAreInQueue() > 0) {
                    labelActiveCallStatus.setText("Your call is in Q");
                    labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    labelCallMsg.setText("You are " + queue.getYouAreInQueue() + " in queue");
                    labelCallerQueueCount.setText(queue.getYouAreInQueue() + "");
                    panelCallerQueueCount.setVisibility(View.VISIBLE);
                } else {
                    labelActiveCallStatus.setText("Calling");
                    labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    panelCallerQueueCount.setVisibility(View.GONE);
                    labelCallMsg.setText("");
                }
            } else {
                panelCallerQueueCount.setVisibility(View.GONE);
            }
        } else {
            imgCallOtherUserCallType.setImageResource(R.drawable.ic_call_incoming);
            panelCallerQueueCount.setVisibility(View.GONE);
        }
        if (queue.getCallCategory().equals("c")) {
            // A channel call that is outgoing and still waiting shows the agent placeholder and
            // the name "Agent" instead of a participant avatar.
            if (queue.getCallType() == 1 && (queue.getCallStatus().equals("new") || queue.getCallStatus().equals("received") || queue.getCallStatus().equals("Noagent"))) {
                imgCallOtherAgent.setVisibility(View.VISIBLE);
                panelCallOtherUser.setVisibility(View.GONE);
                panelCallOtherUserDefault.setVisibility(View.GONE);
                labelCallOtherUserName.setText("Agent");
            } else {
                labelCallOtherUserName.setText(currentUser.getName());
                imgCallOtherAgent.setVisibility(View.GONE);
                // Avatar order: the bitmap logo when it has width, else two initials on a circle
                // tinted by color_code when that has at least seven characters, the length of
                // "#RRGGBB".
                if (currentUser.getLogo() != null && currentUser.getLogo().getWidth() > 0) {
                    imgCallOtherUser.setImageBitmap(currentUser.getLogo());
                    panelCallOtherUser.setVisibility(View.VISIBLE);
                    panelCallOtherUserDefault.setVisibility(View.GONE);
                } else {
                    imgCallOtherAgent.setVisibility(View.GONE);
                    panelCallOtherUser.setVisibility(View.GONE);
                    labelCallOtherUserDefaultName.setText(Helper.getFirstTwoChars(currentUser.getName()));
                    if (currentUser.getColorCode() != null && currentUser.getColorCode().length() >= 7) {
                        labelCallOtherUserDefaultBG.getBackground().setColorFilter(Color.parseColor(currentUser.getColorCode()), PorterDuff.Mode.SRC);
                    }
                    panelCallOtherUserDefault.setVisibility(View.VISIBLE);
                }
            }
        } else if (queue.getCallCategory().equals("p")) {
            // Personal calls add a third avatar source: with no bitmap logo, the logo URL is
            // downloaded before falling back to initials.
            Log.d("@CallDialog", currentUser + "" + "-" + (currentUser != null ? currentUser.getName() + "#" + currentUser.getLogoURL() : ""));
            labelCallOtherUserName.setText(currentUser.getName());
            imgCallOtherAgent.setVisibility(View.GONE);
            imgCallOtherUserAgentIcon.setVisibility(View.GONE);
            imgCallOtherUserAgentIcon2.setVisibility(View.GONE);
            if (currentUser.getLogo() != null && currentUser.getLogo().getWidth() > 0) {
                imgCallOtherUser.setImageBitmap(currentUser.getLogo());
                panelCallOtherUser.setVisibility(View.VISIBLE);
                panelCallOtherUserDefault.setVisibility(View.GONE);
                Log.d("@OtherUserDebug", "Width :" + currentUser.getLogo().getWidth());
            } else if (currentUser.getLogoURL() != null && currentUser.getLogoURL().length() > 0) {
                Log.d("@OtherUserDebug", "#" + currentUser.getLogoURL());
                try {
                    // Loaded at 64×64, fit-centred, with all disk caching. The fixed override size
                    // lets Glide start without asking this target for its size, and the bitmap
                    // replaces the default avatar when it arrives.
                    RequestOptions options = new RequestOptions().fitCenter().override(64, 64).diskCacheStrategy(DiskCacheStrategy.ALL);
                    GlideApp.with(mContext).asBitmap().apply(options).load(currentUser.getLogoURL()).into(new Target<Bitmap>() {
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                imgCallOtherUser.setImageBitmap(resource);
                                panelCallOtherUser.setVisibility(View.VISIBLE);
                                panelCallOtherUserDefault.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(@Nullable Request request) {

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }


                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                imgCallOtherAgent.setVisibility(View.GONE);
                panelCallOtherUser.setVisibility(View.GONE);
                labelCallOtherUserDefaultName.setText(Helper.getFirstTwoChars(currentUser.getName()));
                if (currentUser.getColorCode() != null && currentUser.getColorCode().length() >= 7) {
                    labelCallOtherUserDefaultBG.getBackground().setColorFilter(Color.parseColor(currentUser.getColorCode()), PorterDuff.Mode.SRC);
                }
                panelCallOtherUserDefault.setVisibility(View.VISIBLE);
            }
        }
        // This user's avatar is the account photo when it has width, else initials on a tint from
        // the account's colour code; without an account row nothing changes.
        if (myAccount != null) {
            if (myAccount.getPhoto() != null && myAccount.getPhoto().getWidth() > 0) {
                imgCallYouR.setImageBitmap(myAccount.getPhoto());
                labelCallYouRName.setText("You");
                panelCallYouR.setVisibility(View.VISIBLE);
                panelCallYouRDefault.setVisibility(View.GONE);
            } else {
                if (myAccount.getColorCode() != null && myAccount.getColorCode().length() >= 7) {
                    labelCallYouRDefaultBG.getBackground().setColorFilter(Color.parseColor(myAccount.getColorCode()), PorterDuff.Mode.SRC);
                }
                labelCallYouRDefaultName.setText(Helper.getFirstTwoChars(myAccount.getUserName()));
                labelCallYouName.setText(myAccount.getUserName());
                panelCallYouR.setVisibility(View.GONE);
                panelCallYouRDefault.setVisibility(View.VISIBLE);
            }
        }
        labelCallMsg.setText("");
        // Waiting, unanswered and dropped calls get Message and End. Noagent swaps End for the
        // timer icon, asks for a message and starts the 30-second auto-end from the head call's
        // start time.
        if (queue.getCallStatus().equals("new") || queue.getCallStatus().equals("received") || queue.getCallStatus().equals("Noagent") || queue.getCallStatus().equals("disconnected")) {
            imgCallAction1.setImageResource(R.drawable.ic_call_leave_message);
            labelCallAction1.setText("Message");
            panelCallAction1.setTag("msg");

            if (queue.getCallStatus().equals("Noagent")) {
                imgCallAction2.setImageResource(R.drawable.ic_call_end_timer);
                labelActiveCallStatus.setText("No agent is available");
                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_disconnected));
                labelCallMsg.setText("Please leave a msg");
            } else
                imgCallAction2.setImageResource(R.drawable.ic_call_end);
            labelCallAction2.setText("End");
            panelCallAction2.setTag("end");
            if (queue.getCallStatus().equals("Noagent"))
                startCallEndTimer(firstCallQueue.getStartTime());
            else if (queue.getCallStatus().equals("disconnected")) {
                // Online, a dropped call shows "Call Disconnected" and after one second "Trying to
                // reconnect..."; when the reconnect text is already there, the first text is
                // skipped.
                if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) > 0) {
                    if (!labelActiveCallStatus.getText().toString().equalsIgnoreCase("Trying to reconnect...")) {
                        labelActiveCallStatus.setText("Call Disconnected");
                        labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_disconnected));
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            labelActiveCallStatus.setText("Trying to reconnect...");
                            labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                        }
                    }, 1000);
                } else {
                    labelActiveCallStatus.setText("Lost internet connection");
                    labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_disconnected));
                }
            }

        } else if (queue.getCallStatus().equals("active") || queue.getCallStatus().equals("connected")) {

            if (queue.getCallStatus().equals("connected") && NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) > 0) {
                labelActiveCallStatus.setText("Call Connected");
                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }

            // Live calls ask the service for its audio settings, which return as a "settings"
            // broadcast to updateCallSettings.
            Bundle bundle = new Bundle();
            bundle.putString("req", "settings");
            broadcastCallRequest(bundle);
            // On this device action 1 is Mute and action 2 End; on another platform action 1 ends
            // the call and action 2 offers Connect to move it here.
            if (platform.equals("a")) {
                imgCallAction1.setImageResource(R.drawable.ic_call_menu);
                labelCallAction1.setText("Mute");
                panelCallAction1.setTag("mute");
            } else {
                imgCallAction1.setImageResource(R.drawable.ic_call_end);
                labelCallAction1.setText("End");
                panelCallAction1.setTag("end");
            }
            if (platform.equals("a")) {
                imgCallAction2.setImageResource(R.drawable.ic_call_end);
                labelCallAction2.setText("End");
                panelCallAction2.setTag("end");
            } else {
                imgCallAction2.setImageResource(R.drawable.ic_call);
                labelCallAction2.setText("Connect");
                panelCallAction2.setTag("connect");
            }
        }
    }

    /**
     * Starts the per-second "Live Call" timer for a head call answered on another platform,
     * replacing any running one.
     */
    private void startCallTimerByConnectedTime(RapoCallQueue queue) {
        if (connectedTimer != null) {
            connectedTimer.invalidate();
            connectedTimer = null;
        }
        String platform = "a";
        for (RapoCallQueueUser callQueueUser : queue.getCallQueueUserList()) {
            if (callQueueUser.getUserId().equals(loggedInUserId)) {
                platform = callQueueUser.getPlatform();
                break;
            }
        }
        Log.d("@TimerDebug", "Platform :" + platform);
        // No local timer for platform "a"; the "time" branch of callServiceReceiver writes the
        // same label for such calls.
        if (!platform.equals("a")) {
            Log.d("@CallTimerDebug", "#" + connectedTime);
            connectedTimer = BasicTimers.setInterval(new Runnable() {
                @Override
                public void run() {
                    long tConnectedTime = connectedTime;
                    Log.d("@CallTimerDebug", "Connected time stamp :" + tConnectedTime);
                    if (tConnectedTime > 0) {
                        // Elapsed time counts from the millisecond timestamp; a timestamp of 0 or
                        // one in the future leaves the label untouched.
                        long mElapsedTime = System.currentTimeMillis() - tConnectedTime;
                        Log.d("@TimerDebug", "Elapsed Time:" + mElapsedTime);
                        if (mElapsedTime > 0) {
                            long finalLongDuration = TimeUnit.MILLISECONDS.toMinutes(mElapsedTime);
                            long secondLongDuration = TimeUnit.MILLISECONDS.toSeconds(mElapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mElapsedTime));
                            // Two-digit minutes and seconds: 3,725,000 ms is 62 minutes and 5
                            // seconds, "62:05"; past 99 minutes all digits show.
                            labelActiveCallStatus.setText("Live Call : " + ((finalLongDuration < 10) ? "0" + finalLongDuration : "" + finalLongDuration) + ":" + ((secondLongDuration < 10) ? "0" + secondLongDuration : "" + secondLongDuration));
                            labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_call_live));
                        }

                    }
                }
            }, 1000);
        }

    }

    /**
     * Restarts the auto-end countdown from callStartTime in epoch milliseconds. The leave-message
     * icon animates for 10 seconds, and a ring on action 2 fills once a second.
     */
    private void startCallEndTimer(final long callStartTime) {
        Log.d("@EndTimer", "Start time :" + callStartTime);
        if (endCallTimer != null) {
            endCallTimer.invalidate();
            endCallTimer = null;
        }

        Log.d("@EndTimer", "Start time :" + callStartTime);
        // imgLeaveMessage's background must be an AnimationDrawable, or this cast throws.
        leaveMsgFrameAnimation = (AnimationDrawable) imgLeaveMessage.getBackground();
        leaveMsgFrameAnimation.start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (leaveMsgFrameAnimation != null) {
                    leaveMsgFrameAnimation.stop();
                    leaveMsgFrameAnimation = null;
                }
            }
        }, 10000);

        endCallTimer = BasicTimers.setInterval(new Runnable() {
            @Override
            public void run() {
                if (callStartTime > 0) {
                    long elapsedTime = System.currentTimeMillis() - callStartTime;
                    long elapsedTimeSeconds = elapsedTime / 1000;
                    Log.d("@EndTimer", "Elapsed time :" + elapsedTimeSeconds);
                    // Before a whole second has passed nothing is drawn, and a start time of 0
                    // disables the countdown.
                    if (elapsedTimeSeconds > 0) {
                        imgCallAction2.setImageResource(R.drawable.ic_call_end_timer);
                        circleEndTimer.setVisibility(View.VISIBLE);
                        // 12 degrees per second: the ring is full after 30 seconds, when the call is ended
                        int degrees = (int) elapsedTimeSeconds * 12;
                        Log.d("@EndTimer", "#Degress " + degrees);
                        // At 15 seconds the ring animates to 180 degrees over one second; past 30
                        // seconds the degrees exceed 360 and no animation runs.
                        if (degrees <= 360) {
                            CircleAngleAnimation animation = new CircleAngleAnimation(circleEndTimer, degrees);
                            animation.setDuration(1000);
                            circleEndTimer.startAnimation(animation);
                        }
                        // At 30 seconds the ring hides, the head call is ended with action 0
                        // through callActionHandler, and the interval cancels itself.
                        if (elapsedTimeSeconds >= 30) {
                            circleEndTimer.setVisibility(View.GONE);
                            if (firstCallQueue != null)
                                callActionHandler(firstCallQueue, 0, "");
                            endCallTimer.invalidate();
                            endCallTimer = null;
                        }
                    }
                }
            }
        }, 1000);

    }

    /**
     * Parses the session key "call_queue_list", a JSON object keyed by queue key. An entry that is
     * active, connected or outgoing (call type 1) becomes the head at index 0, and the rest follow
     * sorted by sortByTimestampAsc. At most one head is kept; when a later qualifying entry
     * replaces an earlier one, the earlier one joins the list. An empty object makes names()
     * return null, which ends in an empty list. A missing required field throws, and the catch
     * then returns the entries added so far, unsorted and without the head.
     */
    private List<RapoCallQueue> getCallQueueList() {
        List<RapoCallQueue> arrayList = new ArrayList<>();
        try {
            // A missing "call_queue_list" key leaves the list empty without parsing.
            String callQueueList = mSession.getString("call_queue_list", null);
            if (callQueueList != null) {
                RapoCallQueue mqueue = null;
                JSONObject queuesJson = new JSONObject(callQueueList);
                for (int i = 0; i < queuesJson.names().length(); i++) {
                    String tKey = queuesJson.names().getString(i);
                    JSONObject jsonObj = queuesJson.getJSONObject(queuesJson.names().getString(i));
                    Log.d("@CallDebug", tKey + "##" + jsonObj.toString());
                    RapoCallQueue tQueue = new RapoCallQueue();
                    tQueue.setKey(tKey);
                    // These fields are read with getString or getLong, so each one is required in
                    // every entry.
                    tQueue.setChKey(jsonObj.getString("channel_id"));
                    tQueue.setChannelTitle(jsonObj.getString("chname"));
                    tQueue.setPageKey(jsonObj.getString("pagekey"));
                    tQueue.setPageTitle(jsonObj.getString("pagetitle"));
                    tQueue.setConKey(jsonObj.getString("conversation_id"));
                    tQueue.setUserId(jsonObj.getString("user_id"));
                    tQueue.setUserName(jsonObj.getString("cr_name"));
                    tQueue.setUserThumbnailURL(jsonObj.getString("user_thumb"));
                    tQueue.setUserColor(jsonObj.getString("user_color"));
                    tQueue.setStartTime(jsonObj.getLong("cr_date"));
                    Log.d("@DownloadImage", "URL:" + tQueue.getUserThumbnailURL());
                    // The caller thumbnail comes from the local contact with the same user id when
                    // its photo has width; else it is loaded from user_thumb at 64×64 and the
                    // adapter is refreshed when it arrives.
                    Contact contact = contactDAO.getContactByRuId(tQueue.getUserId());
                    if (contact != null && contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 0) {
                        tQueue.setUserThumbnail(contact.getPhotoThumbnail());
                    } else {
                        if (tQueue.getUserThumbnailURL() != null && tQueue.getUserThumbnailURL().length() > 0) {
                            final RapoCallQueue callQueue = tQueue;
                            Log.d("@DownloadImage", tQueue.getUserThumbnailURL());
                            RequestOptions options = new RequestOptions().fitCenter().override(64, 64).diskCacheStrategy(DiskCacheStrategy.ALL);
                            GlideApp.with(mContext).asBitmap().apply(options).load(tQueue.getUserThumbnailURL()).into(new Target<Bitmap>() {
                                @Override
                                public void onLoadStarted(@Nullable Drawable placeholder) {

                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {

                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        callQueue.setUserThumbnail(resource);
                                        if (rapoCallQueueListAdapter != null)
                                            rapoCallQueueListAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }

                                @Override
                                public void getSize(@NonNull SizeReadyCallback cb) {

                                }

                                @Override
                                public void removeCallback(@NonNull SizeReadyCallback cb) {

                                }

                                @Override
                                public void setRequest(@Nullable Request request) {

                                }

                                @Nullable
                                @Override
                                public Request getRequest() {
                                    return null;
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onStop() {

                                }

                                @Override
                                public void onDestroy() {

                                }
                            });
                        }
                    }
                    int ringStatus = 0;
                    if (jsonObj.has("call_cat"))
                        tQueue.setCallCategory(jsonObj.getString("call_cat"));
                    if (jsonObj.has("cts")) {
                        tQueue.setConnectedTimestamp(jsonObj.getLong("cts"));
                    }
                    // qstatus is read only for categories other than "p"; ringStatus becomes 1
                    // when any entry has head_staus 1 and stays 0 otherwise. Both branches read
                    // call_cat with getString, so an entry without it throws.
                    if (jsonObj.has("qstatus") && !jsonObj.getString("call_cat").equals("p")) {
                        JSONArray statuses = jsonObj.getJSONArray("qstatus");
                        for (int k = 0; k < statuses.length(); k++) {
                            JSONObject status = statuses.getJSONObject(k);
                            if (status.getInt("head_staus") == 1) {
                                ringStatus = 1;
                                break;
                            }
                        }
                    } else
                        tQueue.setCallCategory(jsonObj.getString("call_cat"));

                    tQueue.setRingStatus(ringStatus);
                    if (jsonObj.has("duser"))
                        tQueue.setDisconnectedBy(jsonObj.getString("duser"));
                    // qcount is the queue position shown for outgoing calls; status, huser and
                    // duser are optional.
                    if (jsonObj.has("qcount"))
                        tQueue.setYouAreInQueue(jsonObj.getInt("qcount"));
                    if (jsonObj.has("status"))
                        tQueue.setCallStatus(jsonObj.getString("status"));
                    if (jsonObj.has("huser"))
                        tQueue.sethUser(jsonObj.getString("huser"));
                    // call_type and users are required, and the users object must have at least
                    // one key for names() to return a list.
                    tQueue.setCallType(jsonObj.getInt("call_type"));
                    JSONObject users = jsonObj.getJSONObject("users");
                    if (users != null) {
                        // Each participant comes from users keyed by user id; mute, platform,
                        // name, logo_url and color_code are optional, with platform defaulting to
                        // "a".
                        for (int u = 0; u < users.names().length(); u++) {
                            String tUserId = users.names().getString(u);
                            JSONObject friendJsonObj = users.getJSONObject(tUserId);
                            Log.d("@AgentDebug", "DATA:####" + friendJsonObj.toString());
                            RapoCallQueueUser callUser = new RapoCallQueueUser();
                            callUser.setUserId(tUserId);
                            callUser.setType(friendJsonObj.getInt("type"));
                            callUser.setMuteStatus(friendJsonObj.has("mute") ? friendJsonObj.getInt("mute") : 0);
                            callUser.setPlatform(friendJsonObj.has("platform") ? friendJsonObj.getString("platform") : "a");
                            callUser.setName(friendJsonObj.has("name") ? friendJsonObj.getString("name") : "");
                            // The contact photo is looked up by the entry's user_id, so each
                            // participant gets that contact's photo when it exists; else logo_url
                            // is loaded at 200×200.
                            Contact tContact = contactDAO.getContactByRuId(tQueue.getUserId());
                            callUser.setLogoURL(friendJsonObj.has("logo_url") ? friendJsonObj.getString("logo_url") : "");
                            callUser.setColorCode(friendJsonObj.has("color_code") ? friendJsonObj.getString("color_code") : "");
                            if (tContact != null && tContact.getPhotoThumbnail() != null && tContact.getPhotoThumbnail().getWidth() > 0) {
                                callUser.setLogo(tContact.getPhotoThumbnail());
                            } else {
                                if (callUser.getLogoURL() != null && callUser.getLogoURL().length() > 0) {
                                    final RapoCallQueueUser tCallUser = callUser;
                                    Log.d("@DownloadImage", callUser.getLogoURL());
                                    RequestOptions options = new RequestOptions().fitCenter().override(200, 200).diskCacheStrategy(DiskCacheStrategy.ALL);
                                    GlideApp.with(mContext).asBitmap().apply(options).load(callUser.getLogoURL()).into(new Target<Bitmap>() {
                                        @Override
                                        public void onLoadStarted(@Nullable Drawable placeholder) {

                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            if (resource != null) {
                                                tCallUser.setLogo(resource);
                                                rapoCallQueueListAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }

                                        @Override
                                        public void getSize(@NonNull SizeReadyCallback cb) {

                                        }

                                        @Override
                                        public void removeCallback(@NonNull SizeReadyCallback cb) {

                                        }

                                        @Override
                                        public void setRequest(@Nullable Request request) {

                                        }

                                        @Nullable
                                        @Override
                                        public Request getRequest() {
                                            return null;
                                        }

                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onStop() {

                                        }

                                        @Override
                                        public void onDestroy() {

                                        }
                                    });
                                }
                            }
                            tQueue.getCallQueueUserList().add(callUser);
                        }
                    }
                    // Same head test as initData. The queue position of the current head is copied
                    // over, so a rebuild does not reset the shown position.
                    if ((tQueue.getCallStatus() != null && (tQueue.getCallStatus().equals("active") || tQueue.getCallStatus().equals("connected"))) || tQueue.getCallType() == 1) {
                        if (firstCallQueue != null)
                            tQueue.setYouAreInQueue(firstCallQueue.getYouAreInQueue());
                        Log.d("@CQueueListDebug", "#First queue " + tQueue.getKey() + " > " + tQueue.getCallStatus());
                        if (mqueue != null)
                            arrayList.add(mqueue);
                        mqueue = tQueue;
                    } else {
                        Log.d("@CQueueListDebug", "#Queue added to list " + tQueue.getKey() + " > " + tQueue.getCallStatus());
                        arrayList.add(tQueue);
                    }
                }
                // Sorting runs before the head is inserted, so the head stays at index 0.
                if (arrayList.size() > 0) {
                    Collections.sort(arrayList, RapoCallQueue.sortByTimestampAsc);
                }
                if (mqueue != null) {
                    arrayList.add(0, mqueue);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Receivers are registered as not exported, so only broadcasts from this app reach them, and a
     * settings request then refreshes the audio icons.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            ContextCompat.registerReceiver(getActivity(), callServiceReceiver, new IntentFilter("io.garronex.call_service"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("io.garronex.call"), ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d(TAG, "@Timer started:" + isCallTimerStarted);
            Bundle bundle = new Bundle();
            bundle.putString("req", "settings");
            broadcastCallRequest(bundle);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unregisters both receivers; an exception, such as one for a receiver that was not
     * registered, is only logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(callServiceReceiver);
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the "io.garronex.call_service" broadcasts. Exceptions, such as a null head call in the
     * status branch, are caught and logged.
     */
    private BroadcastReceiver callServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("type")) {
                    String type = extras.getString("type");
                    Log.d("@CallTimerDebug", "Broadcast Receive :" + type);
                    // type "settings" updates the icons; "status", "time" and "stop" are handled
                    // below, and any other type is ignored.
                    if (type.equals("settings")) {
                        updateCallSettings(extras);
                    } else if (type.equals("status")) {
                        // call_status −1 shows Call Closed, 0 and 1 a connecting or reconnecting
                        // text, 2 asks for settings until the timer has started, 3 Disconnected.
                        int callStatus = extras.getInt("call_status");
                        Log.d("@CallServiceMsg", "Call Status:" + callStatus);
                        if (callStatus == -1) {
                            labelActiveCallStatus.setText("Call Closed");
                            labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_disconnected));
                        } else if (callStatus == 1 || callStatus == 0) {
                            // The head call's own status picks between the first-connection text
                            // and the reconnection text.
                            if (!firstCallQueue.getCallStatus().equals("connected") && !firstCallQueue.getCallStatus().equals("disconnected") && !firstCallQueue.getCallStatus().equals("reconnecting")) {
                                labelActiveCallStatus.setText("Connecting...");
                                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                            } else {
                                labelActiveCallStatus.setText("Trying to reconnect...");
                                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                            }
                        } else if (callStatus == 2) {
                            if (!isCallTimerStarted) {
                                Bundle bundle = new Bundle();
                                bundle.putString("req", "settings");
                                broadcastCallRequest(bundle);
                            }
                        } else if (callStatus == 3) {
                            labelActiveCallStatus.setText("Disconnected");
                            labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_disconnected));
                        }
                    } else if (type.equals("time")) {
                        int callStatus = extras.getInt("call_status");
                        // Only status 2 updates the label, as "Live Call : mm:ss" from
                        // call_start_time, and marks the call timer as started, which enables the
                        // audio buttons. Offline, it shows the lost-connection text instead.
                        if (callStatus == 2) {
                            if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) > 0) {
                                isCallTimerStarted = true;
                                long connectedTime = extras.getLong("call_start_time");
                                long mElapsedTime = System.currentTimeMillis() - connectedTime;
                                if (mElapsedTime > 0) {
                                    long finalLongDuration = TimeUnit.MILLISECONDS.toMinutes(mElapsedTime);
                                    long secondLongDuration = TimeUnit.MILLISECONDS.toSeconds(mElapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mElapsedTime));
                                    labelActiveCallStatus.setText("Live Call : " + ((finalLongDuration < 10) ? "0" + finalLongDuration : "" + finalLongDuration) + ":" + ((secondLongDuration < 10) ? "0" + secondLongDuration : "" + secondLongDuration));
                                    labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_call_live));
                                }
                            } else {
                                labelActiveCallStatus.setText("Lost internet connection");
                                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_disconnected));
                            }
                        }
                    } else if (type.equals("stop")) {
                        // A "stop" message ends RapoCallService from here.
                        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), RapoCallService.class);
                        getActivity().stopService(serviceIntent);
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Each request code resumes its action only when every grant arrives, checked by exact array
     * length: 3 for Bluetooth, 5 for calls, 3 for recording. Anything else shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_BLUETOOTH_CALL) {
            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                startBluetoothAudio();
            } else {
                Toast.makeText(mContext, "Permissions are needed!!!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == RC_CALL) {
            if (grantResults.length == 5 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED && grantResults[4] == PackageManager.PERMISSION_GRANTED) {
                // Replays the arguments that callActionHandler stored in the permission fields.
                updateCallQueueAction(permissionCallQueue, permissionAction, permissionActiveCallKey);
            } else {
                Toast.makeText(mContext, "Permissions are needed!!!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 7777) {
            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                recordLeaveMessage();
            } else {
                Toast.makeText(mContext, "Permissions are needed to record message!!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void callQueueActionHandler(RapoCallQueue queue, int action) {
        try {
            Log.d("@HeadFirstDebug", "###" + queue.getKey());
            // When the first call in the sorted list is a different one that is new or received,
            // updateQhead goes out for it with action 0 first, and the tapped action follows after
            // its ok reply.
            if ((callQueueList.size() > 0) && !callQueueList.get(0).getKey().equals(queue.getKey()) && (callQueueList.get(0).getCallStatus().equalsIgnoreCase("new") || callQueueList.get(0).getCallStatus().equalsIgnoreCase("received"))) {
                Log.d("@HeadFirstDebug", callQueueList.get(0).getKey() + "==" + queue.getKey() + "##" + callQueueList.get(0).getCallStatus());
                updateQueueHeadFirstStatus(callQueueList.get(0), queue, 0, action);
                return;
            }
            // Accepting (action 1) while a head exists is allowed only when the head is active,
            // connected or on hold; its key goes along so it can be put on hold, and other head
            // states only show a toast.
            if (firstCallQueue != null && action == 1) {
                if (firstCallQueue.getCallStatus().equals("active") || firstCallQueue.getCallStatus().equals("connected") || firstCallQueue.getCallStatus().equals("hold"))
                    callActionHandler(queue, action, firstCallQueue.getKey());
                else
                    Toast.makeText(mContext, "Call in progress...", Toast.LENGTH_SHORT).show();
            } else {
                callActionHandler(queue, action, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends a row's call with action 0 and passes the head key when there is one.
     */
    @Override
    public void callEndHandler(RapoCallQueue queue) {
        callActionHandler(queue, 0, firstCallQueue != null ? firstCallQueue.getKey() : "");
    }

    /**
     * Calls "callFromhere" with the queue key and platform "a". An "ok" status activates the queue
     * with action 1. The spinner shown here is hidden by the updateCall response, or at once when
     * the call fails.
     */
    private void connectFromHere(final RapoCallQueue callQueue) {
        try {
            progressSomething.setVisibility(View.VISIBLE);
            Map<String, Object> requestData = new HashMap<>();
            requestData.put("qkey", callQueue.getKey());
            requestData.put("p", "a");
            Log.d("@CallFromDebug", "#" + requestData);
            mFunctions.getHttpsCallable("callFromhere").call(requestData).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    if (task.isSuccessful()) {
                        try {
                            Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                            Log.d("@CallFromDebug", "Resp  of Call From Here:" + result);
                            if (result != null && result.get("status").toString().equals("ok")) {
                                Log.d("@CallFromDebug", "Make it as active!!!");
                                callActionHandler(callQueue, 1, "");
                            }
                        } catch (Exception ex) {
                            Toast.makeText(mContext, "#Error :" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            ex.printStackTrace();
                        }
                    } else {
                        progressSomething.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Request error!!!" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls "updateQhead" for nextFirstQueue with the given action. On an "ok" status it sends
     * actionId for currentCallQueue together with the current head key. A non-ok status or a
     * failed call hides the spinner, since no action follows.
     */
    public void updateQueueHeadFirstStatus(RapoCallQueue nextFirstQueue, final RapoCallQueue currentCallQueue, int action, final int actionId) {
        try {
            progressSomething.setVisibility(View.VISIBLE);
            Map<String, Object> requestData = new HashMap<>();
            requestData.put("qkey", nextFirstQueue.getKey());
            requestData.put("action", new Integer(action));
            mFunctions.getHttpsCallable("updateQhead").call(requestData).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            try {
                                Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                Log.d("@CallHeadFirst", "Resp :" + result);
                                if ((result != null) && !result.get("status").toString().equals("ok")) {
                                    Log.d("@CallHeadFirst", "Call head status update failed!!!");
                                    progressSomething.setVisibility(View.GONE);
                                } else if (result != null && result.get("status").toString().equals("ok")) {
                                    Log.d("@CallHeadFirst", "Call head status updated!!!");
                                    callActionHandler(currentCallQueue, actionId, firstCallQueue != null ? firstCallQueue.getKey() : "");
                                }
                            } catch (Exception ex) {
                                Toast.makeText(mContext, "#Error :" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }
                        } else {
                            progressSomething.setVisibility(View.GONE);
                            Toast.makeText(mContext, "Request error!!!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        progressSomething.setVisibility(View.GONE);
                        Toast.makeText(mContext, "updateQHead error:" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gate in front of updateCall: from Android M on, all five permissions must be granted.
     * Otherwise the arguments are saved and RC_CALL is requested; the saved fields are cleared
     * when the call goes straight through.
     */
    private void callActionHandler(RapoCallQueue callQueue, int action, String activeCallQKey) {
        String[] permissionArr = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                permissionCallQueue = null;
                permissionAction = 0;
                permissionActiveCallKey = null;
                updateCallQueueAction(callQueue, action, activeCallQKey);
            } else {
                permissionCallQueue = callQueue;
                permissionAction = action;
                permissionActiveCallKey = activeCallQKey;
                requestPermissions(permissionArr, RC_CALL);
            }
        } else {
            permissionCallQueue = null;
            permissionAction = 0;
            permissionActiveCallKey = null;
            updateCallQueueAction(callQueue, action, activeCallQKey);
        }
    }

    private void updateCallQueueAction(final RapoCallQueue callQueue, int action, String activeCallKey) {
        try {
            progressSomething.setVisibility(View.VISIBLE);
            isServiceRunning(RapoCallService.class);
            isAcceptInQueue = true;
            Map<String, Object> requestData = new HashMap<>();
            requestData.put("chkey", callQueue.getChKey());
            requestData.put("pkey", callQueue.getPageKey());
            requestData.put("ckey", callQueue.getConKey());
            requestData.put("qkey", callQueue.getKey());
            // pqkey is the head call's key or an empty string; in the calls made here action 0
            // ends a call and 1 activates it.
            requestData.put("pqkey", activeCallKey);
            requestData.put("action", new Integer(action));
            requestData.put("p", "a");
            Log.d("@CallDebug", "#" + requestData);

            // call_queue_local_list is a JSON object keyed by queue key; an absent value or "[]"
            // counts as empty.
            String tCallQueueList = mSession.getString("call_queue_local_list", null);
            JSONObject tLocalList = new JSONObject();
            if (tCallQueueList != null && !tCallQueueList.equals("[]"))
                tLocalList = new JSONObject(tCallQueueList);

            // Every other locally known queue is put on hold
            JSONObject arrJson = new JSONObject();
            if (tLocalList.length() > 0) {
                for (int i = 0; i < tLocalList.names().length(); i++) {
                    if (!tLocalList.names().getString(i).equals(callQueue.getKey())) {
                        arrJson.put(tLocalList.names().getString(i), "hold");
                    }
                }
            }
            // The head key is added only for action 1 and only when not already present. Local
            // keys {A, B, C}, queue B, action 1 and head D give {A:hold, C:hold, D:hold}.
            if ((activeCallKey != null && activeCallKey.length() > 0) && !arrJson.has(activeCallKey)) {
                if (action == 1) {
                    arrJson.put(activeCallKey, "hold");
                }
            }
            Log.d("@HoldDebug", action + "#" + arrJson);
            // Stored with commit before updateCall is sent, so the hold map is written even when
            // the request fails.
            mSession.edit().putString("call_queue_local_list", arrJson.toString()).commit();

            mFunctions.getHttpsCallable("updateCall").call(requestData).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    // A successful request hides the spinner shown here and by connectFromHere and
                    // updateQueueHeadFirstStatus; a non-ok status shows a toast.
                    if (task.isSuccessful()) {
                        progressSomething.setVisibility(View.GONE);
                        try {
                            Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                            Log.d("@CallQueueDebug", "Resp :" + result);
                            if ((result != null) && !result.get("status").toString().equals("ok")) {
                                isAcceptInQueue = false;
                                Toast.makeText(mContext, "Call activation failed!!!", Toast.LENGTH_SHORT).show();
                            } else if ((result != null) && result.get("status").toString().equals("ok")) {
                                Log.w("@CallQueueDebug", callQueue.getChKey() + "##" + callQueue.getPageKey() + "##" + callQueue.getConKey());
                                isAcceptInQueue = false;
                            }
                        } catch (Exception ex) {
                            progressSomething.setVisibility(View.GONE);
                            Toast.makeText(mContext, "#updateCall Error:" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            ex.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "updateCall Request error!!!" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        progressSomething.setVisibility(View.GONE);
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Restarts the refresh interval: every queueTime milliseconds the adapter redraws, and the
     * timer cancels itself once the list is empty.
     */
    private void updateCallQueueTimer() {
        if (queueTimer != null) {
            queueTimer.invalidate();
            queueTimer = null;
        }
        queueTimer = BasicTimers.setInterval(new Runnable() {
            @Override
            public void run() {
                if (callQueueList.size() > 0) {
                    rapoCallQueueListAdapter.notifyDataSetChanged();
                } else {
                    if (queueTimer != null)
                        queueTimer.invalidate();
                    queueTimer = null;
                }
            }
        }, queueTime);
    }

    /**
     * Cancels every timer and posted runnable before releasing media, so no callback touches a
     * released recorder or player; stop runs only for a recording that started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (endCallTimer != null) {
                endCallTimer.invalidate();
                endCallTimer = null;
            }
            if (connectedTimer != null) {
                connectedTimer.invalidate();
                connectedTimer = null;
            }
            if (leaveMsgFrameAnimation != null) {
                leaveMsgFrameAnimation.stop();
                leaveMsgFrameAnimation = null;
            }
            if (queueTimer != null) {
                queueTimer.invalidate();
                queueTimer = null;
            }
            recTimerHandler.removeCallbacks(updateRecordTimer);
            mHandler.removeCallbacks(UpdateTime);
            if (mediaRecorder != null) {
                if (isRecordStart) {
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                    isRecordStart = false;
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scans the running services for the class name; no match returns false.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * After the user enables Bluetooth from startBluetoothAudio's prompt, audio is routed to it; a
     * declined prompt does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                rapoCallService.makeBluetoothAudio();
                panelCallSubMenu.setVisibility(View.GONE);
                updateCallSettings();
            }
        }
    }

    /**
     * Adds one second per tick and reposts itself; only the stop branch of recordLeaveMessage and
     * onDestroy remove it. After 3 ticks the label reads "00:03".
     */
    Runnable updateRecordTimer = new Runnable() {
        @Override
        public void run() {
            recTimer = recTimer + 1000;
            Log.d("@LeaveVoiceDebug", "Recording time....." + recTimer);
            long finalLongDuration = TimeUnit.MILLISECONDS.toMinutes((long) recTimer);
            long secondLongDuration = TimeUnit.MILLISECONDS.toSeconds((long) recTimer) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) recTimer));
            labelRecordTimer.setText(((finalLongDuration < 10) ? "0" + finalLongDuration : "" + finalLongDuration) + ":" + ((secondLongDuration < 10) ? "0" + secondLongDuration : "" + secondLongDuration));
            recTimerHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Every 100 ms copies the playback position to the label and seek bar until pause, completion
     * or onDestroy removes it. An IllegalStateException releases the player and ends the loop.
     */
    private Runnable UpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                Log.d("@RecordDebug", "Updating time.....");
                try {
                    startTime = mediaPlayer.getCurrentPosition();
                    long finalLongDuration = TimeUnit.MILLISECONDS.toMinutes((long) startTime);
                    long secondLongDuration = TimeUnit.MILLISECONDS.toSeconds((long) startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime));
                    labelRecordDuration.setText(((finalLongDuration < 10) ? "0" + finalLongDuration : "" + finalLongDuration) + ":" + ((secondLongDuration < 10) ? "0" + secondLongDuration : "" + secondLongDuration));
                    seekBarLeaveMsg.setProgress(startTime);
                    mHandler.postDelayed(this, 100);
                } catch (Exception ex) {
                    Log.d("@RecordDebug", "Error :" + ex.getMessage());
                    if (ex instanceof IllegalStateException) {
                        mediaPlayer.release();
                    }
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends a control request as the "io.garronex.call_actions" broadcast. The "req" values used here
     * are speaker, earpiece, silence, mic, end_call and settings.
     */
    private void broadcastCallRequest(Bundle bundle) {
        Intent intent = new Intent("io.garronex.call_actions");
        intent.putExtras(bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Appends one line to call_log.txt at the external storage root, creating the file first;
     * errors are logged.
     */
    private void writeLogToFile(String data) {
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            File logFile = new File(sdCard, "call_log.txt");
            if (!logFile.exists()) {
                if (logFile.createNewFile())
                    Log.d("@CallMain", "Log file created!!!");
            }
            if (logFile.exists()) {
                FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.append(data + System.getProperty("line.separator"));
                outputStreamWriter.close();
                fileOutputStream.close();
                Log.d("@CallMain", "Log string added!!!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateCallSettings() {}

    /**
     * Handles the "io.garronex.call" broadcasts, dispatched on the "receiver" extra.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                Log.d("@NetworkDebug", "GOT Service response." + ((extras != null) ? extras.getString("receiver") : ""));
                if ((extras != null) && extras.containsKey("receiver")) {
                    // "queue_updated" rebuilds the whole screen from the session list.
                    if (extras.getString("receiver").equalsIgnoreCase("queue_updated")) {
                        initData();
                    } else if (extras.getString("receiver").equalsIgnoreCase("queue_pos_updated")) {
                        // "queue_pos_updated" applies only to the head call with the same
                        // queueKey: a positive queuePos shows the position, zero or less clears it
                        // and shows "Calling" with the page title from the local channel table.
                        Bundle data = extras.getBundle("data");
                        if (firstCallQueue != null && firstCallQueue.getKey().equalsIgnoreCase(data.getString("queueKey"))) {
                            Log.d("@CallTest", "Pos :" + data.getInt("queuePos"));
                            if (data.getInt("queuePos") > 0) {
                                firstCallQueue.setYouAreInQueue(data.getInt("queuePos"));
                                labelActiveCallStatus.setText("You are " + firstCallQueue.getYouAreInQueue() + " in queue");
                                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                            } else {
                                firstCallQueue.setYouAreInQueue(0);
                                ChannelDAO channelDAO = ChannelDAO.getInstance(rapoDBHelper);
                                ChannelPage tPage = channelDAO.getChannelPageByFBID(firstCallQueue.getPageKey());
                                labelActiveCallStatus.setText("Calling " + tPage.getTitle());
                                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                            }
                        }
                    } else if (extras.getString("receiver").equalsIgnoreCase("queue_end_timer_started")) {
                        // "queue_end_timer_started" restarts the auto-end countdown for the
                        // matching head call from the sent time.
                        Bundle data = extras.getBundle("data");
                        if (firstCallQueue != null && firstCallQueue.getKey().equalsIgnoreCase(data.getString("queueKey"))) {
                            long callStartTime = data.getLong("time");
                            startCallEndTimer(callStartTime);
                        }
                    } else if (extras.getString("receiver").equalsIgnoreCase("network_status")) {
                        Bundle data = extras.getBundle("data");
                        // "network_status" 0 shows the offline banner, stops the live timer and
                        // marks the head call offline; any other or missing status hides the
                        // banner.
                        if (data != null && data.containsKey("status") && data.getInt("status") == 0) {
                            labelNoInternet.setVisibility(View.VISIBLE);
                            Log.d("@NetworkDebug", "Status :" + data.getInt("status") + "#" + firstCallQueue);
                            if (connectedTimer != null) {
                                connectedTimer.invalidate();
                                connectedTimer = null;
                            }
                            if (firstCallQueue != null) {
                                labelActiveCallStatus.setText("Lost internet connection!");
                                labelActiveCallStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_disconnected));
                            }
                        } else {
                            labelNoInternet.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(LOG_TAG, "Error :" + ex.getMessage());
            }
        }
    };

    /**
     * Implemented by the host: updateDialogStatus(false) runs on the close button,
     * closedCallDialog after each dismissal here, and ringStatusUpdate after the ring toggle.
     */
    public interface CallQueueHandler {

        void updateDialogStatus(boolean status);

        void reloadCallQueueList();

        void closedCallDialog();

        void ringStatusUpdate();
    }
}
