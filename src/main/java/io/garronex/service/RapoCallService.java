/*
 * Runs one two-party audio call as a foreground service. onStartCommand stores the call's keys
 * from the start intent and shows the ongoing notification. It then starts an 800 ms status
 * broadcast and queues peer-connection setup on a static single-thread executor. The side started
 * with isCaller true creates the offer. Both sides trade SDP and ICE by writing child entries
 * under the peer's user_status/<id>/rtc node and reading their own. ICE state sets callStatus,
 * which the timers broadcast, and an ok server reply to action 0, 3 or 4 leads to stopCall, which
 * releases everything and calls stopSelf.
 */
package io.garronex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.AppRTCAudioManager;
import io.garronex.R;
import io.garronex.RapoAudioCallActivity;
import io.garronex.RapoMain;
import io.garronex.RecordedAudioToFileController;
import io.garronex.util.BasicTimers;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;
import io.garronex.util.SoundLevelUpdatable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.LegacyAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Foreground service that runs one WebRTC audio call. Signaling goes through the Realtime Database
 * under user_status/<id>/rtc, and queue and mute state go through callable functions. Status,
 * timer and settings updates go out as broadcasts. UI requests arrive on "io.garronex.call_actions"
 * and network changes on "io.garronex.call".
 */
public class RapoCallService extends Service implements SoundLevelUpdatable {
    /**
     * Resource id used as the notification id when the notification is cancelled in onDestroy and
     * endCall.
     */
    private int NOTIFICATION = R.string.call_service;

    /**
     * Text returned by getLog.
     */
    private StringBuilder log = new StringBuilder();

    private final String TAG = "@RapoCallService";

    /**
     * Preferences from SessionManager, loaded again on every start. They hold the transport type,
     * the signaling deletion delay, the active queue key and the local queue list read on ICE
     * disconnect.
     */
    private SharedPreferences mSession;

    // Firebase Database
    private DatabaseReference signalingServerRef;
    /**
     * Only one listener is set per call. When the logged-in user is the caller, the caller
     * listener watches the caller node; otherwise the callee listener watches the callee node.
     * stopCall detaches whichever is non-null.
     */
    private ChildEventListener calleeSignalingServerListener;
    private ChildEventListener callerSignalingServerListener;
    /**
     * References to user_status/<calleeId>/rtc and user_status/<callerId>/rtc. They are built once
     * in initCallListener and cleared in stopCall only for the side that had a listener.
     */
    private DatabaseReference calleeSignalingServerNode;
    private DatabaseReference callerSignalingServerNode;

    // The cloud functions.
    private FirebaseFunctions mFunctions;

    /**
     * Static, so every instance of the service queues onto the same single worker thread. Tasks
     * run one at a time in submit order. Because of this, an offer or candidate queued while
     * initCallListener is running is sent only after that task has set the signaling nodes.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final int RC_CALL = 111;

    /**
     * The default handler in place before the first start replaced it. Every start's handler
     * passes on to it, so the handlers of earlier starts are not chained in.
     */
    private static Thread.UncaughtExceptionHandler previousHandler;

    /**
     * JSON list of ICE servers parsed in createPeerConnection. An entry with a credential yields
     * servers with username and password; an entry without one yields plain servers. Each URL
     * becomes its own server.
     */
    private String iceServersStr = "[{\"urls\":[\"stun:w1.xirsys.com\"]},{\"username\":\"TURN_USERNAME_PLACEHOLDER\",\"credential\":\"TURN_CREDENTIAL_PLACEHOLDER\",\"urls\":[\"turn:w1.xirsys.com:80?transport=udp\",\"turn:w1.xirsys.com:3478?transport=udp\",\"turn:w1.xirsys.com:80?transport=tcp\",\"turn:w1.xirsys.com:3478?transport=tcp\",\"turns:w1.xirsys.com:443?transport=tcp\",\"turns:w1.xirsys.com:5349?transport=tcp\"]}]";

    private PeerConnection peerConnection;
    private PeerConnectionFactory factory;
    private EglBase rootEglBase;
    /**
     * Set from the isCaller extra. It decides whether maybeStart creates the offer; it does not
     * decide which node messages are written to.
     */
    private boolean isInitiator;
    private boolean isChannelReady;
    /**
     * Set true once, in maybeStart. Until then handleCallerMessages ignores incoming answers and
     * candidates.
     */
    private boolean isStarted;

    // Audio Stuffs
    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;
    private AudioSource remoteAudioSource;
    private AudioTrack remoteAudioTrack;
    private int callMicStatus;
    private int callAudioOutput;
    private boolean speakerEnabled = true;
    private boolean micEnabled = true;
    /**
     * Starts at 0 and is written by onIceConnectionChange. The status timer reads it every tick
     * and starts the call timer when it sees 2.
     */
    private int callStatus;
    private int callAction;
    /**
     * Wall-clock milliseconds when ICE reached CONNECTED. The call timer sends it every second as
     * call_start_time.
     */
    private long callTime;
    /**
     * Created and started on the main thread by audioManagerRunnable, and stopped and cleared on
     * the main thread in stopCall. The routing and mute methods call it without a null check, so
     * they need it to exist already.
     */
    private AppRTCAudioManager appRTCAudioManager = null;
    /**
     * Main-thread handler used for all work on the audio manager and the remote track's routing
     * state.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * callStatusHandler repeats from service start. callTimerHandler is created on the first
     * status tick that sees callStatus 2, and its null check keeps a second call timer from
     * starting.
     */
    private BasicTimers.TaskHandle callStatusHandler;
    private BasicTimers.TaskHandle callTimerHandler;
    @Nullable
    private RecordedAudioToFileController saveRecordedAudioToFile = null;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyy HH:mm:ss");

    private String calleeId;
    private String callerId;
    private String callerName;
    private String callerColor;
    /**
     * Key of this call's queue entry. It is the inner key of every signaling message sent, the
     * callee's filter on incoming messages, and the qkey sent to both callable functions.
     */
    private String callerQueueKey;

    private String chKey;
    private String chTitle;
    private String pageKey;
    private String pageTitle;

    private String loggedInUserId;
    private String convKey;

    private NotificationManager mNM;

    /**
     * Replaced on each start by the stored call_transport_type. ALL keeps the WebRTC default ICE
     * transport policy.
     */
    private String transportType = "ALL";
    /**
     * Seconds a sent signaling entry stays in the database before the sender removes it.
     * onStartCommand replaces this with the stored value, or 5 when none is stored.
     */
    private int signalingDelTime = 10;

    private BroadcastReceiver notificationReceiver = null;
    private BroadcastReceiver callActionHandlerReceiver = null;
    private BroadcastReceiver callReceiver = null;
    /**
     * Action of the broadcast fired by the notification's delete intent and by its Hang Up button.
     * Both carry the extra type call_stop.
     */
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

    @Override
    public void onCreate() {
        Log.d("@CallDebug2", "#Call service created!!!");

        if(notificationReceiver != null){
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }

        if(callActionHandlerReceiver != null){
            unregisterReceiver(callActionHandlerReceiver);
            callActionHandlerReceiver = null;
        }

        if(callReceiver != null){
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }

        // Handles the notification's delete and Hang Up broadcasts; it is registered in
        // getCallNotificationBuilder rather than here. A call_stop asks the server to set action 0
        // for this queue entry, and the call ends only after the server replies ok.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                Log.d(TAG,"Notification deleted!!!");

                Bundle bundle = intent.getExtras();

                if(bundle != null){
                    if(bundle.getString("type").equals("call_stop")){
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                updateCallQueueStatus(chKey, pageKey, convKey, callerQueueKey, 0);
                            }
                        });
                    }
                }
            }
        };

        // Maps UI requests to call actions. end_call goes through the server first, while call_end
        // and back_to_queue_end stop the call locally at once on the executor. mic, silence,
        // earpiece and speaker change the local audio state. Errors inside any handler are printed
        // and the request is dropped.
        callActionHandlerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                try{
                    Bundle bundle = intent.getExtras();

                    if(bundle != null && bundle.containsKey("req")){
                        String req = bundle.getString("req");

                        Log.d(TAG, "Req ::::"+req);

                        if(req != null){
                            if(req.equals("end_call")){
                                endActiveCall(0);
                            }else if(req.equals("mic")){
                                toggleCallMic();
                            }else if(req.equals("silence")){
                                makeAudioOutputMute();
                            }else if(req.equals("earpiece")){
                                makePhoneAsAudioOutput();
                            }else if(req.equals("speaker")){
                                makeSpeakerAsAudioOutput();
                            }else if(req.equals("call_end")){
                                String queueKey = null;

                                if(bundle.containsKey("queue_key")){
                                    queueKey = bundle.getString("queue_key");
                                }

                                // call_end with no queue_key ends whatever call is running; with a
                                // key it ends the call only on a match. Example: a queue_key equal
                                // to callerQueueKey ends this call, and any other key is ignored.
                                if(queueKey == null || (queueKey != null && queueKey.equals(callerQueueKey))){
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            endCall();
                                        }
                                    });
                                }
                            }else if(req.equals("back_to_queue_end")){
                                // Unlike call_end, a missing queue_key here leaves the call
                                // running.
                                String queueKey = bundle.getString("queue_key");

                                if(queueKey != null && queueKey.equals(callerQueueKey)){
                                    Log.d(TAG, "~~~~CLOSING BACK TO QUEUE END CALL "+queueKey);
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            endCall();
                                        }
                                    });
                                }
                            }

                            // Runs for every non-null req, including unknown ones, so the call
                            // screen gets the current mic and output settings back after each
                            // request.
                            sendCallSettings();
                        }
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };

        // Listens for relayed network status. A status of 0 inside the data bundle ends the call
        // locally without contacting the server; any other status is ignored.
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                try{
                    Bundle bundle = intent.getExtras();

                    Log.d("@NetworkDebug", "GOT Service response."+(bundle != null ? bundle.getString("callReceiver") : ""));

                    if(bundle != null && bundle.containsKey("callReceiver")){
                        String callReceiver = bundle.getString("callReceiver");

                        if(callReceiver != null && callReceiver.equalsIgnoreCase("network_status")){
                            Bundle n_bundle = bundle.getBundle("data");

                            if(n_bundle != null && n_bundle.containsKey("status")){
                                int status = n_bundle.getInt("status");

                                if(status == 0){
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            endCall();
                                        }
                                    });
                                }
                            }
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        };

        // Register the receiver
        ContextCompat.registerReceiver(this, callActionHandlerReceiver, new IntentFilter("io.garronex.call_actions"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Both receivers are registered as not exported, so only broadcasts sent from inside the
        // app reach them.
        ContextCompat.registerReceiver(this, callReceiver, new IntentFilter("io.garronex.call"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"Received start id " + startId + ": " + intent);
        // Preferences are reloaded on every start, so a changed transport type or deletion delay
        // is picked up at the next start.
        mSession =  new SessionManager(getApplicationContext()).getSharedPreferences();

        // Cloud functions.
        if(mFunctions == null){
            mFunctions = FirebaseFunctions.getInstance();
        }

        transportType = mSession.getString("call_transport_type", "ALL");
        // The fallback here is 5 seconds, which replaces the field's initial 10 whenever no value
        // is stored.
        signalingDelTime = mSession.getInt("call_signaling_del_time", 5);

        // A null intent arrives when the system restarts this sticky service after killing it.
        // With no call data to restore, the service stops instead.
        if(intent == null){
            stopSelf();
            return START_NOT_STICKY;
        }

        Bundle bundle = intent.getExtras();

        if(bundle != null){
            loggedInUserId = bundle.getString("loggedInUserId");
            callerId = bundle.getString("callerId");
            calleeId = bundle.getString("callieId");
            callerName = bundle.getString("callerName");
            callerColor = bundle.getString("callerColor");
            callerQueueKey = bundle.getString("callerQueueKey");
            chKey = bundle.getString("chKey");
            chTitle = bundle.getString("chTitle");
            pageKey = bundle.getString("pageKey");
            pageTitle = bundle.getString("pageTitle");
            convKey = bundle.getString("convKey");
            // isCaller decides who creates the offer. The node each side writes to is chosen
            // separately, by comparing callerId with loggedInUserId.
            isInitiator = bundle.getBoolean("isCaller");

            // commit writes synchronously, so the active queue key is stored before setup begins.
            // stopCall later writes null back.
            mSession.edit().putString("call_active_queue", callerQueueKey).commit();
        }

        // Every start removes call_log.txt from the external storage root.
        deleteLogFile();

        Log.e(TAG," Caller ID:"+callerId+" #Callie ID:"+calleeId+"# Am i caller:"+isInitiator+" #Queue key:"+callerQueueKey);

        Log.d(TAG, loggedInUserId+"#"+callerId+"##"+chKey+"##"+pageKey+"##"+isInitiator+"##"+callerQueueKey+"#"+convKey+"##"+callerColor+"##"+chTitle+"#"+pageTitle);

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Building the notification also registers notificationReceiver for the delete action.
        Notification notification = getCallNotificationBuilder().build();
        // Make this service run in the foreground, supplying the ongoing
        // notification to be shown to the user while in this state.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;

        // The service runs in the foreground under id 989876 with the call notification and its
        // Hang Up action.
        startForeground(989876, notification);

        // The status timer starts before the peer connection exists, so the first broadcasts
        // report callStatus 0.
        startCallStatusTimer();

        // Peer connection setup and the database listener run on the executor, off the main
        // thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                initCallListener();
            }
        });

        // Replaces the process-wide default handler on every start. An uncaught exception on any
        // thread is logged and sent to Crashlytics, then passed on to the previous handler.
        if(previousHandler == null){
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
                if(previousHandler != null){
                    previousHandler.uncaughtException(t, e);
                }
            }
        });

        // Tell the system to create the service continue
        // running until instructed otherwise.
        return START_STICKY;
    }

    /**
     * Logs the message and stack trace and records the message with Crashlytics at priority 1. It
     * does not end the call or release anything.
     */
    public void handleUncaughtException(Thread t, Throwable e) {
        Log.d("@Error", "###"+e.getMessage());
        e.printStackTrace();

        Crashlytics.log(1, "Uncaught Exception", e.getMessage());
    }

    /**
     * Handed to RapoAudioCallActivity when it binds, so the call screen can read the call's
     * status and act on it. Other clients talk to the service through broadcasts.
     */
    public class LocalBinder extends Binder {
        public RapoCallService getService() {
            return RapoCallService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder, and every one of them points at this same service
        // instance.
        return new LocalBinder();
    }

    /**
     * Runs stopCall even when endCall already did. The null checks skip the steps that were
     * finished, but the executor task is queued again and calls stopSelf once more.
     */
    @Override
    public void onDestroy() {
        Log.d("@CallDebug2", "Call service Ondestroy called!!!");

        if (mNM != null) {
            // Cancel the persistent notification.
            mNM.cancel(NOTIFICATION);
        }

        stopCall();
    }

    /**
     * Builds the ongoing call notification. On Android O and later it creates the io.garronex.call
     * channel at high importance before the builder refers to it. Tapping the notification opens
     * RapoMain with the call's keys. Swiping it away or pressing Hang Up sends the call_stop
     * broadcast.
     */
    private Notification.Builder getCallNotificationBuilder(){
        String channelID = "io.garronex.call";
        Notification.Builder builder = null;
        // Shown as chTitle/pageTitle. A missing title prints as null through string concatenation.
        String title = chTitle+"/"+pageTitle;

        NotificationChannel notificationChannel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(channelID, "io.garronex.call.channel", NotificationManager.IMPORTANCE_HIGH);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The PendingIntent to launch our activity if the user selects
        // this notification

        Intent contentintent = new Intent(this, RapoMain.class);
        contentintent.putExtra("from", "notification");
        contentintent.putExtra("loggedInUserId", loggedInUserId);
        contentintent.putExtra("callerId", callerId);
        contentintent.putExtra("callerName", callerName);
        contentintent.putExtra("callerColor", callerColor);
        contentintent.putExtra("callerQueueKey", callerQueueKey);
        contentintent.putExtra("chKey", chKey);
        contentintent.putExtra("chTitle", chTitle);
        contentintent.putExtra("pageKey", pageKey);
        contentintent.putExtra("pageTitle", pageTitle);
        contentintent.putExtra("convKey", convKey);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later build reuses this pending intent
        // and replaces its extras.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, contentintent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, channelID);
            builder.setCategory(Notification.CATEGORY_SERVICE);
        } else {
            builder = new Notification.Builder(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primaryColor));
        }

        Intent san_intent = new Intent(NOTIFICATION_DELETED_ACTION);
        // setPackage limits delivery of the broadcast to this app's receivers.
        san_intent.setPackage(getPackageName());
        san_intent.putExtra("type", "call_stop");
        PendingIntent cancel_intent = PendingIntent.getBroadcast(getApplicationContext(), 0, san_intent, 0);

        // notificationReceiver is registered for the delete action every time a builder is made.
        ContextCompat.registerReceiver(this, notificationReceiver, new IntentFilter(NOTIFICATION_DELETED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        builder.setDeleteIntent(cancel_intent);

        // Set the info for the views that show in the notification panel.
        builder.setSmallIcon(R.drawable.ic_rapo_logo)  // the status icon
                .setTicker("Rapo")  // the status text
                .setWhen(System.currentTimeMillis())  // the time stamp
                .setContentTitle(title)  // the label of the entry
                .setContentText("Live call")  // the contents of the entry
                .setContentIntent(pendingNotificationIntent);  // The intent to send when the entry is clicked

        // Android KitKat Watch and later take a Notification.Action object; older versions use the
        // three-argument addAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.addAction(new Notification.Action(R.drawable.ic_call_end,
                    "Hang Up", cancel_intent));
        }else{
            builder.addAction(R.drawable.ic_call_end,
                    "Hang Up", cancel_intent);
        }

        return builder;
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // The same text is used for the ticker and the expanded notification
        CharSequence text = getText(R.string.call_service_started);

        // The PendingIntent to launch our activity if the user selects this notification
        Intent contentintent = new Intent(this, RapoAudioCallActivity.class);
        contentintent.putExtra("loggedInUserId", loggedInUserId);
        contentintent.putExtra("callerId", callerId);
        contentintent.putExtra("callerName", callerName);
        contentintent.putExtra("callerColor", callerColor);
        contentintent.putExtra("callerQueueKey", callerQueueKey);
        contentintent.putExtra("chKey", chKey);
        contentintent.putExtra("chTitle", chTitle);
        contentintent.putExtra("pageKey", pageKey);
        contentintent.putExtra("pageTitle", pageTitle);
        contentintent.putExtra("convKey", convKey);

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0,
                contentintent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);

        // Set the info for the views that show in the notification panel.
        builder.setSmallIcon(R.drawable.ic_call_service)  // the status icon
                .setTicker(text)  // the status text
                .setWhen(System.currentTimeMillis())  // the time stamp
                .setContentTitle(getText(R.string.call_service_label))  // the label of the entry
                .setContentText(text)  // the contents of the entry
                .setContentIntent(pendingNotificationIntent);  // The intent to send when the entry is clicked

        Intent san_intent = new Intent(NOTIFICATION_DELETED_ACTION);
        san_intent.setPackage(getPackageName());
        san_intent.putExtra("type", "call_stop");
        PendingIntent cancel_intent = PendingIntent.getBroadcast(getApplicationContext(), 0, san_intent, 0);

        ContextCompat.registerReceiver(this, notificationReceiver, new IntentFilter(NOTIFICATION_DELETED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        builder.setDeleteIntent(cancel_intent);

        // Send the notification.
        mNM.notify(NOTIFICATION, builder.build());
    }

    /**
     * Runs on the executor. It builds the peer connection first, which for the initiator already
     * queues the offer. It then sets up the node references and one child listener. The queued
     * offer waits behind this task on the same thread, so it never runs before the nodes exist.
     */
    private void initCallListener(){
        initCall();

        Log.d(TAG, "###Signaling is going to start....");

        // The nodes are built once per instance from calleeId and callerId, which must be set by
        // the start intent.
        if(signalingServerRef == null){
            signalingServerRef = FirebaseDatabase.getInstance().getReference();
            calleeSignalingServerNode = signalingServerRef.child("user_status/" + calleeId + "/rtc");
            callerSignalingServerNode = signalingServerRef.child("user_status/" + callerId + "/rtc");
        }

        if(callerSignalingServerListener == null) {
            // The caller reads its own node, where the other side writes. When the logged-in user
            // is not the caller, the callee node is read instead.
            if(callerId.equals(loggedInUserId)){
                callerSignalingServerListener = callerSignalingServerNode.addChildEventListener(new ChildEventListener() {
                    // Each added child is one message written by sendMessage: a key made of the
                    // type and a suffix, holding a map from queue key to sender and message.
                    // Firebase also calls onChildAdded for children already present when the
                    // listener attaches, so messages written before setup are still read.
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        isChannelReady = true;

                        if (dataSnapshot != null) {
                            try{
                                if(dataSnapshot.getValue() != null){
                                    if(dataSnapshot.getValue() instanceof HashMap){
                                        String key = dataSnapshot.getKey();
                                        Map<String, Object> data = (HashMap) dataSnapshot.getValue();

                                        Log.d("@RapoCallService#", "Key :" + key + ", Data :" + data.toString());

                                        // On the caller side every queue key inside the message is
                                        // handled, with no filter on callerQueueKey.
                                        Set st = data.entrySet();
                                        for (Iterator it = st.iterator(); it.hasNext(); ) {
                                            Map.Entry entry = (Map.Entry)it.next();
                                            String k = (String)entry.getKey();

                                            Map<String, Object> _data = (HashMap) entry.getValue();

                                            if(_data != null && _data.containsKey("message")){
                                                // The message string is JSON holding either an sdp
                                                // object with type and sdp, or an ice object with
                                                // sdpMid, sdpMLineIndex and candidate.
                                                JSONObject message = new JSONObject(_data.get("message").toString());

                                                if (message.has("sdp")) {
                                                    JSONObject sdp = message.getJSONObject("sdp");

                                                    Log.d(TAG, "SDP data :" + sdp.toString());

                                                    String sender = _data.get("sender").toString();

                                                    // The SDP type, offer or answer, picks the branch in
                                                    // handleCallerMessages.
                                                    handleCallerMessages(sdp.getString("type"), sdp);
                                                }

                                                if(message.has("ice")) {
                                                    JSONObject ice = message.getJSONObject("ice");

                                                    Log.d(TAG, "ICE data :" + ice.toString());

                                                    String sender = _data.get("sender").toString();

                                                    handleCallerMessages("candidate", ice);
                                                }

                                                // Delete the sdp and ice data after reading data
                                                callerSignalingServerNode.child(key).removeValue();

                                                Log.d("@CallDataDebug", key + " Received Removed!!!");
                                            }
                                        }
                                    }
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }else{
                // Same parsing as the caller side, but it listens on the callee node and skips
                // entries for other queue keys.
                calleeSignalingServerListener = calleeSignalingServerNode.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        isChannelReady = true;

                        if (dataSnapshot != null) {
                            try{
                                if(dataSnapshot.getValue() != null){
                                    if(dataSnapshot.getValue() instanceof HashMap){
                                        String key = dataSnapshot.getKey();
                                        Map<String, Object> data = (HashMap) dataSnapshot.getValue();

                                        Log.d("@RapoCallService#", "Key :" + key + ", Data :" + data.toString());

                                        Set st = data.entrySet();
                                        for (Iterator it = st.iterator(); it.hasNext(); ) {
                                            Map.Entry entry = (Map.Entry)it.next();
                                            String k = (String)entry.getKey();

                                            Log.d("@SignalingDebug", "#"+k+" == "+callerQueueKey);

                                            // Only the entry for this call's queue key is used.
                                            // Example: with callerQueueKey q1, a child holding
                                            // entries for q1 and q2 is handled for q1 only.
                                            if(k.equals(callerQueueKey)){
                                                Map<String, Object> _data = (HashMap) entry.getValue();

                                                if(_data != null && _data.containsKey("message")){
                                                    JSONObject message = new JSONObject(_data.get("message").toString());

                                                    if (message.has("sdp")) {
                                                        JSONObject sdp = message.getJSONObject("sdp");

                                                        Log.d(TAG, "SDP data :" + sdp.toString());

                                                        String sender = _data.get("sender").toString();

                                                        handleCallerMessages(sdp.getString("type"), sdp);
                                                    }

                                                    if(message.has("ice")) {
                                                        JSONObject ice = message.getJSONObject("ice");

                                                        Log.d(TAG, "ICE data :" + ice.toString());

                                                        String sender = _data.get("sender").toString();

                                                        handleCallerMessages("candidate", ice);
                                                    }

                                                    Log.d("@CallDataDebug", key + " Received Removed!!!");
                                                }
                                            }
                                        }
                                    }
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        }
    }

    /**
     * Creates the EGL context, then the factory, then the peer connection. The factory must exist
     * before createPeerConnection uses it.
     */
    private void initCall(){
        // Web rtc peerconnection
        rootEglBase = EglBase.create();

        initializePeerConnectionFactory();

        initializePeerConnections();

        Log.d(TAG, "#Peerconnection initialized!!!");
    }

    /**
     * The body runs at most once per instance. Only the initiator creates the offer here; the
     * answering side calls this just to mark itself started before applying an offer.
     */
    private void maybeStart() {
        Log.d(TAG, "###START CALL"+isStarted+"##"+isInitiator);
        if (!isStarted) {
            isStarted = true;

            if (isInitiator) {
                doCall();
            }
        }
    }

    /**
     * Creates an offer that asks to receive audio and not video. On success, setting the local
     * description and sending the offer are queued on the executor, so they run after the current
     * executor task finishes.
     */
    private void doCall() {
        Log.d("@CallDebug2", "Do call is called!!!"+peerConnection);
        MediaConstraints sdpMediaConstraints = new MediaConstraints();

        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "offerToReceiveVideo", "false"));

        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(TAG, "onCreateSuccess: ");

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The offer is sent without waiting for setLocalDescription to report
                        // success.
                        peerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);

                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("type", "offer");
                            payload.put("sdp", sessionDescription.description);

                            JSONObject pobject = new JSONObject();
                            pobject.put("sdp", payload);

                            // Sent under the sdp type with the body
                            // {"sdp":{"type":"offer","sdp":...}}, the shape both listeners parse.
                            sendMessage("sdp", callerQueueKey, pobject);

                        } catch (JSONException e) {
                            Log.e(TAG, "@@@@@@@@@ERROR :" + e.getMessage());
                            e.printStackTrace();
                        }

                    }
                });

            }
        }, sdpMediaConstraints);
    }

    /**
     * SDP callback that logs each outcome. onSetSuccess holds whichever thread delivered the
     * callback for 1000 ms after every successful set.
     */
    private class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.d(TAG, "SDP Type"+sessionDescription.description+"##"+sessionDescription.type);
        }

        @Override
        public void onSetSuccess() {
            try {
                Log.d(TAG, "######################WAITING########################"+System.currentTimeMillis());
                Thread.sleep(1000);
                Log.d(TAG, "SDP Success "+System.currentTimeMillis());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreateFailure(
                String s) {
            Log.d(TAG, "SDP Create failure :"+s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(TAG, "SDP Set failure :"+s);
        }
    }

    /**
     * Applies one signaling message. An offer is always applied and answered. An answer or
     * candidate is applied only once isStarted is true, and one that arrives earlier is dropped,
     * not queued. Errors such as a missing field are logged and the message is skipped.
     */
    private void handleCallerMessages(String type, JSONObject data){
        try {
            if (type.equals("offer")) {
                Log.d(TAG, ": received an offer " + isInitiator + " " + isStarted);

                // For the answering side this is where isStarted first becomes true, so any
                // candidate it handled before the offer was dropped.
                if (!isInitiator && !isStarted) {
                    maybeStart();
                }

                Log.d(TAG, "SDP Offer!");
                peerConnection.setRemoteDescription(new SimpleSdpObserver(),
                        new SessionDescription(SessionDescription.Type.OFFER,
                                data.getString("sdp")));

                // doAnswer queues answer creation on the executor, so it starts after
                // setRemoteDescription has been called here.
                doAnswer();
            } else if (type.equals("answer") && isStarted) {
                Log.d(TAG, "SDP Answer!");
                peerConnection.setRemoteDescription(new SimpleSdpObserver(),
                        new SessionDescription(SessionDescription.Type.ANSWER,
                                data.getString("sdp")));
            } else if (type.equals("candidate") && isStarted) {
                Log.d(TAG, "connectToSignallingServer: receiving candidates from caller!!!"+peerConnection.iceConnectionState());
                // Field names match the payload built in onIceCandidate: sdpMid, sdpMLineIndex and
                // candidate.
                IceCandidate candidate = new IceCandidate(data.getString("sdpMid"),
                        data.getInt("sdpMLineIndex"),
                        data.getString("candidate"));
                peerConnection.addIceCandidate(candidate);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "@@@@@@@@@ERROR :" + ex.getMessage());
        }
    }

    /**
     * Starts the audio manager on the main thread and sets process-wide WebRTC audio flags. It
     * then initialises the PeerConnectionFactory globals and builds the factory. The static flags
     * hold for every factory later created in the process.
     */
    private void initializePeerConnectionFactory() {
        // Posted, not run, so appRTCAudioManager can still be null when this method returns.
        mainHandler.post(audioManagerRunnable);

        Log.d(TAG, "IS WebRTC isAEC Supported :"+WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()+"##"+WebRtcAudioUtils.isAcousticEchoCancelerSupported()+"##"+WebRtcAudioUtils.isNoiseSuppressorSupported());

        // The blacklist flag is set to the opposite of what deviceIsBlacklistedForOpenSLESUsage
        // reports.
        if (WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
            Log.d(TAG, "Allow OpenSL ES audio if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        } else {
            Log.d(TAG, "Disable OpenSL ES audio even if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        }

        // In effect, the WebRTC-based echo canceller flag is set to
        // isAcousticEchoCancelerSupported(), and the noise suppressor flag below follows
        // isNoiseSuppressorSupported() in the same way.
        if (WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }

        if (WebRtcAudioUtils.isNoiseSuppressorSupported()) {
            Log.d(TAG, "Disable built-in NS even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        } else {
            Log.d(TAG, "Enable built-in NS if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        }

        // The second check overwrites the first, so the automatic gain control flag ends up equal
        // to isAutomaticGainControlSupported().
        if (WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl()) {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);
        }
        if (WebRtcAudioUtils.isAutomaticGainControlSupported()) {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);
        }

        WebRtcAudioUtils.setDefaultSampleRateHz(WebRtcAudioUtils.getDefaultSampleRateHz());

        if (WebRtcAudioManager.getStereoInput()) {
            WebRtcAudioManager.setStereoInput(true);
        }else{
            WebRtcAudioManager.setStereoInput(false);
        }

        if (WebRtcAudioManager.getStereoOutput()) {
            WebRtcAudioManager.setStereoOutput(true);
        }else{
            WebRtcAudioManager.setStereoOutput(false);
        }

        WebRtcAudioRecord.setOnAudioSamplesReady(saveRecordedAudioToFile);

        // Initialize PeerConnectionFactory globals.
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                        .createInitializationOptions();
        // Global initialisation has to happen before PeerConnectionFactory.builder creates a
        // factory.
        PeerConnectionFactory.initialize(initializationOptions);

        // Create a new PeerConnectionFactory instance.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // Built with default options and no audio device module set explicitly.
        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .createPeerConnectionFactory();
    }

    /**
     * Called from the audio manager's device-change callback. It only logs the selected device and
     * the available set.
     */
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * Creates the peer connection and, when that works, the local microphone track, which is added
     * inside a media stream. When createPeerConnection returns null, no tracks are made and the
     * initiator never sends an offer.
     */
    private void initializePeerConnections() {
        peerConnection = createPeerConnection(factory);

        if (peerConnection != null) {
            MediaConstraints audioConstraints = new MediaConstraints();
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));

            // remoteAudioTrack starts as this locally made track. onAddStream replaces it with the
            // first incoming audio track.
            remoteAudioSource  = factory.createAudioSource(audioConstraints);
            remoteAudioTrack = factory.createAudioTrack("5555", remoteAudioSource);

            MediaConstraints localAudioConstraints = new MediaConstraints();
            localAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            localAudioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            localAudioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));

            localAudioSource   = factory.createAudioSource(localAudioConstraints);
            localAudioTrack = factory.createAudioTrack("4444", localAudioSource);

            localAudioTrack.setEnabled(true);

            // The local track goes into a stream labelled 4444, and the whole stream is added to
            // the peer connection.
            MediaStream localStream = factory.createLocalMediaStream("4444");
            localStream.addTrack(localAudioTrack);
            peerConnection.addStream(localStream);

            Log.d(TAG, "Got User Media!!!");

            // Only the initiator starts here. The answering side starts when the offer arrives in
            // handleCallerMessages.
            if (isInitiator) {
                Log.d(TAG, "Call init!!!");
                maybeStart();
            }
        }
    }

    /**
     * Parses iceServersStr into ICE servers and applies the stored transport policy. It then
     * creates the peer connection with an observer that turns ICE events into signaling messages
     * and call status. A JSON error keeps the servers parsed so far; any other failure returns
     * null.
     */
    private PeerConnection createPeerConnection(PeerConnectionFactory factory) {
        try{
            ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();

            try{
                JSONArray servers = new JSONArray(iceServersStr);

                // Each URL becomes its own server. With the built-in string, the first entry has
                // one URL and no credential and the second has six URLs and a credential, giving
                // seven servers.
                for(int i = 0; i < servers.length(); i++){
                    JSONObject ice = servers.getJSONObject(i);

                    // An entry with a credential also needs a username, or getString throws and
                    // parsing stops at that entry.
                    if(ice.has("credential")){
                        if(ice.get("urls") instanceof JSONArray) {
                            JSONArray urls = ice.getJSONArray("urls");

                            for(int j = 0; j < urls.length(); j++){
                                String url = urls.getString(j);

                                iceServers.add(PeerConnection.IceServer.builder(url).setUsername(ice.getString("username")).setPassword(ice.getString("credential")).createIceServer());
                            }
                        }else{
                            iceServers.add(PeerConnection.IceServer.builder(ice.getString("urls")).setUsername(ice.getString("username")).setPassword(ice.getString("credential")).createIceServer());
                        }
                    }else{
                        if(ice.get("urls") instanceof JSONArray) {
                            JSONArray urls = ice.getJSONArray("urls");

                            for(int j = 0; j < urls.length(); j++){
                                String url = urls.getString(j);

                                iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());
                            }
                        }else{
                            iceServers.add(PeerConnection.IceServer.builder(ice.getString("urls")).createIceServer());
                        }
                    }
                }

                Log.d(TAG, "#ICE Size :"+iceServers.size()+"#"+iceServers.toString());
            }catch (Exception ex){
                ex.printStackTrace();
            }

            PeerConnection.RTCConfiguration rtcConfig =
                    new PeerConnection.RTCConfiguration(iceServers);

            Log.d(TAG, rtcConfig.iceTransportsType.name()+"##"+rtcConfig.bundlePolicy.name()+"#"+rtcConfig.rtcpMuxPolicy.name());

            // NONE, NOHOST and RELAY set the matching ICE transport policy. Example: RELAY keeps
            // only relay candidates. Any other stored value falls through the switch and leaves
            // the default policy.
            if(!transportType.equals("ALL")){
                switch (transportType){
                    case "NONE":
                        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.NONE;
                    break;
                    case "NOHOST":
                        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.NOHOST;
                    break;
                    case "RELAY":
                        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
                    break;
                }
            }

            PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
                @Override
                public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                    Log.d(TAG + "##", "onSignalingChange: " + signalingState);

                    try{
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }catch (Exception ex){
                        Log.d(TAG + "##", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                    try{
                        Log.d(TAG + "##", "onIceConnectionChange: " + iceConnectionState);

                        // Call status: 1 = connecting, 2 = connected, -1 = closed
                        if(iceConnectionState.toString().equals("CHECKING")){
                            callStatus = 1;
                        }else if(iceConnectionState.toString().equals("CONNECTED")){
                            callStatus = 2;
                            // The start time is taken here, so a later return to CONNECTED resets
                            // it and repeats the cleanup below.
                            callTime = System.currentTimeMillis();

                            Log.d(TAG, "##########Remote description :"+peerConnection.getRemoteDescription().description);

                            // Once connected, both signaling nodes are removed so old offers and
                            // candidates cannot be read again. Only the caller reports action 6 to
                            // the server.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if(calleeSignalingServerNode != null){
                                        calleeSignalingServerNode.removeValue();
                                    }
                                    if(callerSignalingServerNode != null){
                                        callerSignalingServerNode.removeValue();
                                    }

                                    if(callerId.equals(loggedInUserId)){
                                        updateCallQueueStatus(chKey, pageKey, convKey, callerQueueKey, 6);
                                    }

                                    String descLines[] = peerConnection.getRemoteDescription().description.split("\\r?\\n");
                                    for (int i = 0; i < descLines.length; i++) {
                                        String string = descLines[i];

                                        string.startsWith("a=candidate");
                                    }
                                }
                            });

                            // Requests one stats report and logs every entry in it.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    peerConnection.getStats(new RTCStatsCollectorCallback() {
                                        @Override
                                        public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                                            Log.d("@StatsDebug", "#############Connection Stats################");

                                            Set set = rtcStatsReport.getStatsMap().entrySet();
                                            Iterator iterator = set.iterator();
                                            while(iterator.hasNext()) {
                                                Map.Entry<String, RTCStats> mentry = (Map.Entry<String, RTCStats>)iterator.next();
                                                Log.d("@StatsDebug", mentry.getKey()+"##"+mentry.getValue().toString());
                                            }
                                            Log.d("@StatsDebug", "#############Connection Stats End################");
                                        }
                                    });
                                }
                            });

                            startVisualizer();
                        }

                        if(iceConnectionState.toString().equals("CLOSED")){
                            callStatus = -1;
                        }

                        // Of these states only DISCONNECTED leads to any action; the others are
                        // logged.
                        if(iceConnectionState.toString().equals("DISCONNECTED") || iceConnectionState.toString().equals("FAILED") || iceConnectionState.toString().equals("HOLD")) {
                            Log.d("@RapoCallService###", "Going to stop the service!!!" + iceConnectionState);
                            if(iceConnectionState.toString().equals("DISCONNECTED")){
                                // call_queue_local_list holds a JSON object keyed by queue key,
                                // and the string [] counts as empty. If this call's key is absent,
                                // action 4 is sent, and an ok reply ends the call. Example: a list
                                // holding q1 with callerQueueKey q1 leaves the call running.
                                String localQlist = mSession.getString("call_queue_local_list", null);
                                JSONObject localJList = new JSONObject();

                                if(localQlist != null && !localQlist.equals("[]")){
                                    localJList = new JSONObject(localQlist);
                                }

                                if(!localJList.has(callerQueueKey)){
                                    Log.d("@HoldDebug", "Web RTC disconnect signal come for "+ callerQueueKey);

                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateCallQueueStatus(chKey, pageKey, convKey, callerQueueKey, 4);
                                        }
                                    });
                                }
                            }
                        }
                    }catch (Exception ex){
                        Log.d(TAG + "##", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onIceConnectionReceivingChange(boolean b) {
                    Log.d(TAG, "onIceConnectionReceivingChange: "+b);

                    try{
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }catch (Exception ex){
                        Log.d(TAG + "##", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                    Log.d(TAG, "onIceGatheringChange: "+iceGatheringState);

                    try{
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }catch (Exception ex){
                        Log.d(TAG + "##", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onIceCandidate(final IceCandidate iceCandidate) {
                    Log.d(TAG, "onIceCandidate: "+iceCandidate);

                    try{
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject payload = new JSONObject();
                                try {
                                    payload.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                                    payload.put("sdpMid", iceCandidate.sdpMid);
                                    payload.put("candidate", iceCandidate.sdp);

                                    Log.d(TAG, "onIceCandidate: sending candidate " + payload);

                                    JSONObject pobject = new JSONObject();
                                    pobject.put("ice", payload);

                                    sendMessage("ice", callerQueueKey, pobject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }catch (Exception ex){
                        Log.d(TAG + "##", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                    Log.d(TAG, "onIceCandidatesRemoved: ");
                }

                @Override
                public void onAddStream(final MediaStream mediaStream) {
                    Log.d(TAG, "onAddStream: !!!!!!!!!!!!!!"+mediaStream.audioTracks.size());

                    try{
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if(mediaStream.audioTracks.size() > 0){
                                    remoteAudioTrack = mediaStream.audioTracks.get(0);
                                    remoteAudioTrack.setEnabled(true);

                                    Log.d(TAG, "Remote stream added!!!");
                                }
                            }
                        });
                    }catch (Exception ex){
                        Log.d(TAG + "##", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onRemoveStream(MediaStream mediaStream) {
                    Log.d(TAG, "onRemoveStream: ");
                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {
                    Log.d(TAG, "onDataChannel: ");
                }

                @Override
                public void onRenegotiationNeeded() {
                    Log.d(TAG, "onRenegotiationNeeded: ");
                }

                @Override
                public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                    Log.d(TAG, "On Add Track!!!"+mediaStreams.length);
                }

            };

            // Returns what the factory gives back; initializePeerConnections checks the result for
            // null.
            return factory.createPeerConnection(rtcConfig, pcObserver);
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Queues answer creation on the executor. The answer is set as the local description and sent
     * in the same sdp body shape as the offer, under callerQueueKey.
     */
    private void doAnswer() {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    peerConnection.createAnswer(new SimpleSdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            try {
                                // The answer is sent without waiting for setLocalDescription to
                                // report success.
                                peerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);

                                JSONObject payload = new JSONObject();
                                try {
                                    payload.put("type", "answer");
                                    payload.put("sdp", sessionDescription.description);

                                    JSONObject pobject = new JSONObject();
                                    pobject.put("sdp", payload);

                                    sendMessage("sdp", callerQueueKey, pobject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }catch (Exception ex){
                                Log.e(TAG, "@@@@@@@@@ERROR :" + ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    }, new MediaConstraints());
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();

            Log.e(TAG, "Do answer error :" + ex.getMessage());
        }
    }

    /**
     * Writes one signaling message to the other side's node as {type-suffix: {qKey: {sender,
     * message}}}, where message is the payload JSON as a string. After a successful write, the
     * sender deletes its own entry after signalingDelTime seconds, so unread messages expire too.
     * Errors are printed and the message is dropped.
     */
    private void sendMessage(String type, String qKey, JSONObject payload){
        try {
            Log.d("@SignalingDebug", "Data type"+type+" Queue Key:"+qKey);

            Map<String, Object> data = new HashMap();
            Map<String, Object> _data = new HashMap();
            _data.put("sender", loggedInUserId);
            _data.put("message", payload.toString());
            data.put(qKey, _data);

            if(type.equals("sdp")){
                Log.d("@RapoCallService##", callerId+"#"+data.toString());
            }

            Map<String, Object> childUpdates = new HashMap();

            // The suffix from Helper.getRandomString(5) gives each message its own child key as
            // long as suffixes differ, so a new ice message does not overwrite an earlier one.
            // Example: type ice yields a key of ice- followed by five characters.
            String finalType = type+"-"+Helper.getRandomString(5);
            childUpdates.put(finalType, data);

            // The caller writes to the callee node and any other user writes to the caller node,
            // the opposite of the node each side listens on.
            if(callerId.equals(loggedInUserId)){
                calleeSignalingServerNode.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull final DatabaseReference databaseReference) {
                        if(databaseError == null){
                            Log.d(TAG, "#" + finalType +" Data has been sent to callie!!!");

                            // Delete the sent data after a delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    databaseReference.child(finalType).removeValue();
                                    Log.d("@CallDataDebug", finalType + " Removed!!!");
                                }
                            }, signalingDelTime * 1000);
                        }
                    }
                });
            }else{
                callerSignalingServerNode.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull final DatabaseReference databaseReference) {
                        if(databaseError == null){
                            Log.d(TAG, "#" + finalType +"Data has been send to caller!!!");

                            // Delete the sent data after a delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    databaseReference.child(finalType).removeValue();
                                    Log.d("@CallDataDebug", finalType + " Removed!!!");
                                }
                            }, signalingDelTime * 1000);
                        }

                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setPeakValue(int value) {
        Log.d("@SoundDebug", "PeakVal :"+value);
    }

    @Override
    public void setRmsValue(int value) {
        Log.d("@SoundDebug", "RMS Value :"+value);
    }

    /**
     * Ends the call locally: cancels the notification and tears everything down without telling
     * the server. Reached from UI requests, a network drop, and an ok server reply to action 0, 3
     * or 4.
     */
    public void endCall(){
        mNM.cancel(NOTIFICATION);
        stopCall();
    }

    /**
     * Tears down in two stages. Receivers, the stored active queue and the signaling node are
     * handled on the calling thread. Timers, audio and WebRTC objects are released on the
     * executor, which ends with stopSelf. A second run repeats only the steps whose fields are
     * still set, plus the executor task.
     */
    private void stopCall(){

        try{
            Log.e("@RapoCallService", "#"+notificationReceiver+"#"+callActionHandlerReceiver+"#"+callReceiver);

            if(notificationReceiver != null){
                unregisterReceiver(notificationReceiver);
                notificationReceiver = null;
            }

            if(callActionHandlerReceiver != null){
                unregisterReceiver(callActionHandlerReceiver);
                callActionHandlerReceiver = null;
            }

            if(callReceiver != null){
                unregisterReceiver(callReceiver);
                callReceiver = null;
            }

            mSession.edit().putString("call_active_queue", null).commit();

            // Only the side whose listener is set enters its block, so each service removes the
            // node it listened on and detaches from it.
            if(calleeSignalingServerNode != null && calleeSignalingServerListener != null){
                calleeSignalingServerNode.removeValue();
                calleeSignalingServerNode.removeEventListener(calleeSignalingServerListener);
                calleeSignalingServerListener = null;
                calleeSignalingServerNode = null;
            }

            if(callerSignalingServerNode != null && callerSignalingServerListener != null){
                callerSignalingServerNode.removeValue();
                callerSignalingServerNode.removeEventListener(callerSignalingServerListener);
                callerSignalingServerListener = null;
                callerSignalingServerNode = null;
            }
        }catch (Exception ex){
            Log.e("@RapoCallService", "Error receivers:::"+ex.getMessage());
            ex.printStackTrace();
        }

        // Timers stop first. The audio manager is stopped on the main thread, where it was
        // started. The peer connection, the local source and the factory are then disposed in that
        // order, since WebRTC needs a peer connection disposed before the factory that made it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(callStatusHandler != null){
                        callStatusHandler.invalidate();
                    }

                    if(callTimerHandler != null){
                        callTimerHandler.invalidate();
                    }

                    if(appRTCAudioManager != null){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because an earlier posted stop
                                // may already have cleared it.
                                if (appRTCAudioManager != null) {
                                    appRTCAudioManager.stop();
                                    appRTCAudioManager = null;
                                }
                            }
                        });
                    }

                    if(factory != null){
                        factory.stopAecDump();

                    }

                    if(peerConnection != null){
                        peerConnection.dispose();
                        peerConnection = null;
                    }

                    if(localAudioSource != null){
                        localAudioSource.dispose();
                        localAudioSource = null;
                    }

                    if(factory != null){
                        factory.dispose();
                        factory = null;
                    }

                    PeerConnectionFactory.stopInternalTracingCapture();
                    PeerConnectionFactory.shutdownInternalTracer();
                }catch (Exception ex){
                    Log.e("@RapoCallService", "Error stop:::"+ex.getMessage());
                    ex.printStackTrace();
                }

                // stopSelf runs even when one of the release steps threw.
                stopSelf();

                Log.d("@RapoCallServiceEnd", "Service self terminated!!!");
            }
        });
    }

    /**
     * Asks the server to apply the given action. The call ends only when the reply is ok and the
     * action is 0, 3 or 4.
     */
    public void endActiveCall(int type){
        updateCallQueueStatus(chKey, pageKey, convKey, callerQueueKey, type);
    }

    /**
     * Calls the updateCall function with the channel, page, conversation and queue keys plus the
     * action. Actions sent in this class are 0 to end, 4 on ICE disconnect and 6 when the caller
     * connects. A reply whose status is not ok is only logged. A failed request shows a toast and
     * leaves the call running.
     */
    public void updateCallQueueStatus(String channel_key, String page_key, String conv_key, String queue_key, final int call_action){
        try{
            Map<String, Object> data = new HashMap();

            data.put("chkey", channel_key);
            data.put("pkey", page_key);
            data.put("ckey", conv_key);
            data.put("qkey", queue_key);
            data.put("action", new Integer(call_action));
            data.put("p", "a");

            // Call the function and add a listener to wait for the response.
            mFunctions
                    .getHttpsCallable("updateCall")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                Map<String, Object> data = (HashMap<String, Object>) task.getResult().getData();

                                Log.d(TAG, "Resp :"+data);

                                if(data != null && !data.get("status").toString().equals("ok")){
                                    Log.d(TAG, "Call activation failed!!!");
                                }else if(data != null && data.get("status").toString().equals("ok")){
                                    Log.d(TAG, "Call queue status updated!!!");

                                    if(call_action == 0 || call_action == 3 || call_action == 4){
                                        endCall();
                                    }
                                }
                            } else {
                                Toast.makeText(RapoCallService.this, "Request error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reports mute state to the updateMute function as 1 when muted and 0 when not. The local mute
     * has already been applied by then, so a failed request only shows a toast.
     */
    public void updateCallMicStatus(String queue_key, final int mute_mic){
        try{
            Map<String, Object> data = new HashMap();

            data.put("qkey", queue_key);
            data.put("mute", new Integer(mute_mic));
            data.put("p", "a");

            Log.d("@CallMute", String.valueOf(data));

            // Call the function and add a listener to wait for the response.
            mFunctions
                    .getHttpsCallable("updateMute")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                try{
                                    Map<String, Object> data = (HashMap<String, Object>) task.getResult().getData();

                                    if(data != null && data.get("status").toString().equals("ok")){
                                        Log.d("@CallMute", "Done");
                                    }else{
                                        Log.d("@CallMute", "Failed");
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();

                                    Toast.makeText(RapoCallService.this, "Request error!!!", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(RapoCallService.this, "Request error!!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Read by the bound call screen. Values follow the codes noted in onIceConnectionChange, with
     * 0 before any ICE state change.
     */
    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public long getCallTime() {
        return callTime;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void setSpeakerEnabled(boolean speakerEnabled) {
        this.speakerEnabled = speakerEnabled;
    }

    public int getCallAction() {
        return callAction;
    }

    public void setCallAction(int callAction) {
        this.callAction = callAction;
    }

    public void toggleCallAction() {

    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public void setMicEnabled(boolean micEnabled) {
        this.micEnabled = micEnabled;
    }

    public String getLog() {
        return log.toString();
    }

    // Audio output: 0 = speaker, 1 = earpiece, 2 = bluetooth, 3 = silence
    public void makeSpeakerAsAudioOutput(){
        callAudioOutput = 0;
        // Needs appRTCAudioManager to exist, since it is read here directly on the calling thread.
        Log.d(TAG, "Current device:"+appRTCAudioManager.getSelectedAudioDevice().name());

        // Device switching runs on the main thread, where the audio manager was started. The
        // remote track is re-enabled only when isAudioSilent() returns false.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!isAudioSilent()){
                    remoteAudioTrack.setEnabled(true);
                }

                appRTCAudioManager.setAudioDeviceInternal(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }
        });

        // Logs every device the audio manager currently reports.
        Set<AppRTCAudioManager.AudioDevice> audioDevices = appRTCAudioManager.getAudioDevices();
        Iterator deviceIterator = audioDevices.iterator();
        while (deviceIterator.hasNext()){
            AppRTCAudioManager.AudioDevice device = (AppRTCAudioManager.AudioDevice) deviceIterator.next();
            Log.d(TAG, "#Audio Device:"+device.name());
        }
    }

    /**
     * Same steps as the speaker case, but routes output to the earpiece; the work is posted to the
     * main thread.
     */
    public void makePhoneAsAudioOutput(){
        callAudioOutput = 1;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!isAudioSilent()){
                    remoteAudioTrack.setEnabled(true);
                }

                appRTCAudioManager.setAudioDeviceInternal(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        });
    }

    /**
     * Flips the remote track between enabled and disabled, so a second silence request turns the
     * sound back on. callAudioOutput stays 3 either way.
     */
    public void makeAudioOutputMute(){
        callAudioOutput = 3;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(remoteAudioTrack != null){
                    if(remoteAudioTrack.enabled()){
                        remoteAudioTrack.setEnabled(false);
                    }else{
                        remoteAudioTrack.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Returns the remote track's enabled flag, and false when there is no remote track.
     */
    public boolean isAudioSilent() {
        if(remoteAudioTrack != null){
            return remoteAudioTrack.enabled();
        }else{
            return false;
        }
    }

    /**
     * Starts SCO audio on the main thread. The remote track's enabled state is left as it is.
     */
    public void makeBluetoothAudio(){
        callAudioOutput = 2;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                appRTCAudioManager.startScoAudio();
            }
        });
    }

    public int getCallAudioOutput() {
        return callAudioOutput;
    }

    /**
     * Flips the microphone mute as the audio manager reports it, keeps micEnabled in step, then
     * tells the server. Example: when currently muted it unmutes, sets micEnabled true and sends
     * mute 0.
     */
    public void toggleCallMic(){
        Log.d(TAG, "IS Mic Muted:"+appRTCAudioManager.isMicrophoneMuted());

        int mute_status = 0;

        if(appRTCAudioManager.isMicrophoneMuted()){
            mute_status = 0;
            micEnabled = true;
            appRTCAudioManager.setMicrophoneMute(false);
        }else{
            mute_status = 1;
            micEnabled = false;
            appRTCAudioManager.setMicrophoneMute(true);
        }

        updateCallMicStatus(callerQueueKey, mute_status);
    }

    /**
     * Sets legacy voice-engine flags and record and playback error callbacks, then returns a
     * LegacyAudioDeviceModule. Every record or playback error is passed to reportError.
     */
    AudioDeviceModule createLegacyAudioDevice() {
        // Enable/disable OpenSL ES playback.
        if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
            Log.d(TAG, "Disable OpenSL ES audio even if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        } else {
            Log.d(TAG, "Allow OpenSL ES audio if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }

        if (WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
            Log.d(TAG, "Disable built-in AEC even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        } else {
            Log.d(TAG, "Enable built-in AEC if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }

        if (WebRtcAudioUtils.isNoiseSuppressorSupported()) {
            Log.d(TAG, "Disable built-in NS even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        } else {
            Log.d(TAG, "Enable built-in NS if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        }

        // Set audio record error callbacks.
        WebRtcAudioRecord.setOnAudioSamplesReady(saveRecordedAudioToFile);
        WebRtcAudioRecord.setErrorCallback(new WebRtcAudioRecord.WebRtcAudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);

                reportError(errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    WebRtcAudioRecord.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);

                reportError(errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);

                reportError(errorMessage);
            }
        });

        WebRtcAudioTrack.setErrorCallback(new WebRtcAudioTrack.ErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);

                reportError(errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    WebRtcAudioTrack.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);

                reportError(errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);

                reportError(errorMessage);
            }
        });

        return new LegacyAudioDeviceModule();
    }

    /**
     * Builds a JavaAudioDeviceModule whose record and playback errors all go to reportError. The
     * hardware echo canceller and noise suppressor settings are set from the WebRtcAudioUtils
     * support checks.
     */
    AudioDeviceModule createJavaAudioDevice() {
        // Enable/disable OpenSL ES playback.
        if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
            Log.w(TAG, "External OpenSLES ADM not implemented yet.");
        }

        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);

                reportError(errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);

                reportError(errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);

                reportError(errorMessage);
            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback= new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);

                reportError(errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);

                reportError(errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);

                reportError(errorMessage);
            }
        };

        JavaAudioDeviceModule.SamplesReadyCallback samplesReadyCallback = new JavaAudioDeviceModule.SamplesReadyCallback() {
            @Override
            public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
                // Sample batches that arrive as null are ignored.
                if(audioSamples != null){
                    Log.d("@AudioSample", audioSamples.getSampleRate()+"###"+audioSamples.getData().length);
                }
            }
        };

        return JavaAudioDeviceModule.builder(getApplicationContext())
                .setSamplesReadyCallback(saveRecordedAudioToFile)
                .setUseHardwareAcousticEchoCanceler(!WebRtcAudioUtils.isAcousticEchoCancelerSupported())
                .setUseHardwareNoiseSuppressor(!WebRtcAudioUtils.isNoiseSuppressorSupported())
                .setSamplesReadyCallback(samplesReadyCallback)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
    }

    /**
     * Logs the error at once and again from the executor. It does not end the call.
     */
    private void reportError(final String description) {
        Log.e(TAG, "Peerconnection error: " + description);

        executor.execute(() -> {
            Log.d(TAG, "Error :"+description);
        });
    }

    /**
     * Posted to the main thread by initializePeerConnectionFactory. It creates the audio manager
     * and starts it with a listener that forwards device changes to onAudioManagerDevicesChanged.
     */
    Runnable audioManagerRunnable = new Runnable() {
        @Override
        public void run() {
            // Create an audio manager that takes care of audio routing,
            // audio modes, audio device enumeration etc.
            appRTCAudioManager = AppRTCAudioManager.create(getApplicationContext());

            appRTCAudioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                // Called when the available audio devices change.
                @Override
                public void onAudioDeviceChanged(
                        AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                    onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
                }
            });
        }
    };

    /**
     * Broadcasts a settings update with the mic flag and the output code. Example: after a speaker
     * request, audio is 0 and mic is the current micEnabled.
     */
    private void sendCallSettings(){
        Bundle bundle = new Bundle();
        bundle.putString("type", "settings");
        bundle.putBoolean("mic", isMicEnabled());
        bundle.putInt("audio", getCallAudioOutput());

        broadcastData(bundle);
    }

    private void writeLogToFile(String msg){
        try{
            File root = Environment.getExternalStorageDirectory();
            File gFile = new File(root, "call_log.txt");
            if(!gFile.exists()){
                if(gFile.createNewFile()){
                    Log.d(TAG, "Log file created!!!");
                }
            }

            if(gFile.exists()){
                FileOutputStream fOut = new FileOutputStream(gFile, true);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.append(msg+System.getProperty("line.separator"));
                myOutWriter.close();
                fOut.close();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the file existed and was deleted. A missing file or an error gives
     * false.
     */
    private boolean deleteLogFile(){
        try{
            File root = Environment.getExternalStorageDirectory();
            File gFile = new File(root, "call_log.txt");
            if(gFile.exists()){
                boolean deleted = gFile.delete();
                Log.d(TAG, "Log file exist !!" + deleted);
                return deleted;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Every 800 ms broadcasts a status message with callStatus. On the first tick that sees status
     * 2 it starts the call timer, and status 3 invalidates both timers. Codes 0 and 1 only
     * broadcast.
     */
    private void startCallStatusTimer() {
        callStatusHandler = BasicTimers.setInterval(new Runnable() {
            @Override
            public void run() {
                try {
                    if(callStatus != 0 && callStatus != 1){
                        if(callStatus == 2){
                            if(callTimerHandler == null){
                                startCallTimer();
                            }
                        }else if(callStatus == 3){
                            callStatusHandler.invalidate();

                            callTimerHandler.invalidate();
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("type", "status");
                    bundle.putInt("call_status", callStatus);

                    broadcastData(bundle);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, 800);
    }

    /**
     * Every second broadcasts a time message with callStatus and the start time callTime. It sends
     * the start time, not the elapsed time. It also logs the stream volume while the audio manager
     * exists.
     */
    private void startCallTimer() {
        callTimerHandler = BasicTimers.setInterval(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "time");
                    bundle.putInt("call_status", callStatus);
                    bundle.putLong("call_start_time", callTime);

                    if(appRTCAudioManager != null){
                        Log.d("@StatsDebug", "Stream Volume:"+appRTCAudioManager.getStreamVolume());
                    }

                    broadcastData(bundle);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * All state updates go out on the "io.garronex.call_service" action; only the call screen
     * binds.
     */
    private void broadcastData(Bundle bundle){
        Intent intent = new Intent("io.garronex.call_service");
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void startVisualizer(){
    }

    private void updateSoundMeter(){
    }

}
