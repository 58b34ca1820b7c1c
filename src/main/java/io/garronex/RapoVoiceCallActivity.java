/*
 * Runs one side of a two-party WebRTC voice call and uses Firebase Realtime Database nodes under
 * user_status/<id>/rtc as the signaling channel. onCreate wires a child listener on this user's
 * node and then builds the PeerConnectionFactory and a PeerConnection carrying one local audio
 * stream. Tapping call makes this side the initiator, which sends an offer to the other user's
 * node. Incoming "sdp" and "ice" entries are parsed and routed through handleCallerMessages, which
 * answers offers and applies answers and candidates. Outgoing messages all go through sendMessage,
 * and teardown runs in onDestroy on a shared single-thread executor.
 */
package io.garronex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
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
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class RapoVoiceCallActivity extends AppCompatActivity {
    private static final String TAG="@VoiceCallDebug";

    /**
     * Handles broadcasts on the app's channel action. It only reads the "receiver" extra and the
     * nested "data" bundle, turns them into JSON and logs them. Nothing here touches
     * peerConnection, so these broadcasts never change the call state.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras=intent.getExtras();
                Log.d(TAG,"GOT Service response."+(extras!=null?extras.getString("receiver"):""));
                if(extras!=null && extras.containsKey("receiver")) {
                    // An SDP broadcast is rebuilt as {"type", "sdp"}. A missing "data" bundle
                    // throws a NullPointerException, which the catch below absorbs.
                    if(extras.getString("receiver").equalsIgnoreCase("call_sdp")) {
                        Bundle data = extras.getBundle("data");
                        String queueKey=data.getString("queueKey");
                        String sender=data.getString("sender");
                        String message=data.getString("sdp");
                        String sdpType=data.getString("type");

                        JSONObject payload = new JSONObject();
                        payload.put("type",sdpType);
                        payload.put("sdp",message);
                        Log.d(TAG, payload.toString());


                    } else  if(extras.getString("receiver").equalsIgnoreCase("call_ice")) {
                        // An ICE broadcast is mapped to the browser-style candidate shape, with
                        // "label" taking sdpMLineIndex and "id" taking sdpMid.
                        Bundle data = extras.getBundle("data");
                        String queueKey=data.getString("queueKey");
                        String sender=data.getString("sender");
                        String message=data.getString("candidate");
                        String sdpMid = data.getString("sdpMid");
                        int sdpMLineIndex=data.getInt("sdpMLineIndex");

                        // Each ICE broadcast replaces this field, so it holds only the most recent
                        // candidate received this way.
                        iceObj = new JSONObject();
                        iceObj.put("type", "candidate");
                        iceObj.put("label", sdpMLineIndex);
                        iceObj.put("id", sdpMid);
                        iceObj.put("candidate", message);
                        Log.d(TAG, iceObj.toString());

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private static final int RC_CALL = 111;

    private ImageView btnCall;
    private ImageView btnCloseCall;
    private TextView labelCallerName;
    private TextView voiceCallStatus;

    private String loggedInUserId;
    private String callerId;
    private String callerName;

    /**
     * Every outgoing message is written under this queue key, both by this side and in replies. It
     * comes from the launching intent.
     */
    private String callerQueueKey;
    /**
     * This user's own inbox, user_status/<loggedInUserId>/rtc. Only this node is listened to.
     */
    private DatabaseReference signalingServerNode;
    /**
     * The other user's inbox, user_status/<callerId>/rtc. sendMessage writes only here.
     */
    private DatabaseReference callerSignalingServerNode;
    private DatabaseReference signalingServerRef;
    private ChildEventListener signalingServerListener;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /**
     * A JSON array of ICE servers, each with a single "urls" string. createPeerConnection gives an
     * entry a username and password only when the entry has a "credential" key.
     */
    private String iceServersStr="[{\"urls\": \"stun:stun.services.mozilla.com\"}, {\"urls\": \"stun:stun.l.google.com:19302\"}, {\"urls\": \"turn:numb.viagenie.ca\",\"credential\": \"YOUR_TURN_CREDENTIAL\",\"username\": \"turn-user@mail.example\"}]";

    /**
     * True only after this side taps call. It decides whether maybeStart sends an offer and
     * whether an incoming offer may start the call.
     */
    private boolean isInitiator;
    /**
     * Set once by maybeStart. Answers and candidates that arrive while it is false are dropped,
     * not queued.
     */
    private boolean isStarted;
    /**
     * Set true by every child event on this user's signaling node.
     */
    private boolean isChannelReady;


    private JSONObject iceObj;

    private  EglBase rootEglBase;

    private AudioSource remoteAudioSource;
    /**
     * Starts as a track built from a factory audio source. onAddStream replaces it with the first
     * track the peer sends.
     */
    private AudioTrack remoteAudioTrack;

    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;

    /**
     * Static, so every instance of this activity shares one worker thread. Remote-track handling
     * and teardown are queued on it and run one at a time in submission order.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_voice_call_activity);

        // Without extras all four ids stay null, and the string concatenation below then builds
        // paths such as "user_status/null/rtc".
        Bundle extras=getIntent().getExtras();
        if(extras!=null) {
            loggedInUserId = extras.getString("loggedInUserId");
            callerId = extras.getString("callerId");
            callerName = extras.getString("callerName");
            callerQueueKey=extras.getString("callerQueueKey");
        }

        Log.d(TAG,loggedInUserId+"#"+callerId+"##"+callerQueueKey);

        labelCallerName = findViewById(R.id.labelCallWithName);
        voiceCallStatus = findViewById(R.id.voiceCallStatus);
        btnCall=findViewById(R.id.btnCall);
        btnCloseCall=findViewById(R.id.btnCloseCall);
        labelCallerName.setText(callerName);

        // Both inbox references come from the database root. Each is the rtc child of a
        // user_status entry.
        if(signalingServerRef==null) {
            signalingServerRef = FirebaseDatabase.getInstance().getReference();
            signalingServerNode = signalingServerRef.child("user_status/" + loggedInUserId+"/rtc");
            callerSignalingServerNode = signalingServerRef.child("user_status/" + callerId+"/rtc");
        }


        if(signalingServerListener==null) {
            // The listener is attached once and kept in a field so onDestroy can detach it.
            // Firebase invokes these callbacks on the main thread.
            signalingServerListener = signalingServerNode.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    isChannelReady=true;
                    // dataSnapshot is the message node
                    // dataSnapshot.getKey() is the message property
                    // dataSnapshot.getValue() the "message content"
                    if(dataSnapshot!=null) {
                       try {
                            if(dataSnapshot.getValue()!=null ) {
                                if(dataSnapshot.getValue() instanceof HashMap) {
                                    String key=dataSnapshot.getKey();

                                    // The child key is the message kind ("sdp" or "ice"). Its
                                    // value maps each queue key to a {sender, message} map, which
                                    // is the shape sendMessage writes.
                                    Map<String,Object> objDataMap= (HashMap<String, Object>) dataSnapshot.getValue();
                                    Log.d(TAG + "##We Get", "Key :" + key + ", Data :" + objDataMap.toString());

                                    // Every queue entry under the kind is handled. Any exception,
                                    // such as a failed cast or malformed JSON, leaves the loop and
                                    // lands in the catch below, so the remaining entries of that
                                    // snapshot are skipped.
                                    for(Map.Entry<String,Object> objDataEntrySet : objDataMap.entrySet()) {
                                        String queueKey=objDataEntrySet.getKey();
                                        Map<String, Object> objData = (HashMap<String, Object>) objDataEntrySet.getValue();
                                        if (objData != null) {
                                            if(objData.containsKey("message")) {
                                                // The message is stored as a JSON string rather than
                                                // a nested map, so it is parsed here. Example:
                                                // "{\"sdp\":{\"type\":\"offer\",\"sdp\":\"v=0...\"}}".
                                                String messageStr = objData.get("message").toString();
                                                JSONObject dataJson = new JSONObject(messageStr);
                                                if (dataJson.has("sdp")) {
                                                    JSONObject msg = dataJson.getJSONObject("sdp");
                                                    Log.d(TAG, "SDP data :" + msg.toString());
                                                    String senderId = objData.get("sender").toString();
                                                    // The inner "type" ("offer" or "answer") picks the
                                                    // branch in handleCallerMessages. A missing type
                                                    // throws a JSONException and ends processing of this
                                                    // snapshot.
                                                    handleCallerMessages(msg.getString("type"), msg);
                                                }

                                                if (dataJson.has("ice")) {
                                                    JSONObject msg = dataJson.getJSONObject("ice");
                                                    Log.d(TAG, "ICE data :" + msg.toString());
                                                    String senderId = objData.get("sender").toString();
                                                    // ICE payloads carry no type field, so the kind is
                                                    // fixed as "candidate". The inner object holds
                                                    // sdpMid, sdpMLineIndex and candidate, which are the
                                                    // keys onIceCandidate writes.
                                                    handleCallerMessages("candidate", msg);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    // A second write to an existing "sdp" or "ice" child arrives as a change
                    // rather than an add. Forwarding it here handles both cases the same way.
                    onChildAdded(dataSnapshot, s);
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

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The side that taps call is the initiator: maybeStart marks it started, so the
                // answer and candidates that come back are applied, and sends the offer.
                isInitiator=true;
                maybeStart();
            }
        });

        initCall();
    }


    /**
     * Applies one signaling message to peerConnection. A message type outside the three cases is
     * ignored. A null type makes the switch throw, and the catch below logs it.
     */
    private void handleCallerMessages(String messageType,JSONObject msg) {
        try {


            switch (messageType) {
                case "offer":
                    Log.d(TAG, "connectToSignallingServer: received an offer " + isInitiator + " " + isStarted);
                    // The callee only flips isStarted here. maybeStart sends no offer because
                    // isInitiator is false. The remote offer is then set, and doAnswer replies.
                    if (!isInitiator && !isStarted) {
                        maybeStart();
                    }
                    Log.d(TAG, "SDP Offer!");
                    peerConnection.setRemoteDescription(new SimpleSdpObserver(), new SessionDescription(SessionDescription.Type.OFFER, msg.getString("sdp").toString()));
                    doAnswer();
                    break;
                case "answer":
                    // Only the side that started the call accepts an answer. An answer arriving
                    // before call is tapped is ignored.
                    if (isStarted) {
                        Log.d(TAG, "Send Answer to Caller!!!");
                        Log.d(TAG, "SDP Answer!");
                        peerConnection.setRemoteDescription(new SimpleSdpObserver(), new SessionDescription(SessionDescription.Type.ANSWER, msg.getString("sdp").toString()));
                    }
                    break;
                case "candidate":
                    // Candidates arriving before isStarted is set are lost. For the callee that
                    // means any candidates that land before the offer.
                    if (isStarted) {
                        Log.d(TAG, "connectToSignallingServer: receiving candidates from caller!!!" + peerConnection.iceConnectionState());
                        IceCandidate candidate = new IceCandidate(msg.getString("sdpMid"), msg.getInt("sdpMLineIndex"), msg.getString("candidate").toString());
                        peerConnection.addIceCandidate(candidate);
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "Error :" + ex.getMessage());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Order matters here. The factory must exist before initializePeerConnections, which uses it
     * both to build the connection and to create the audio sources.
     */
    private void initCall() {
        String[] perms = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET
        };

          rootEglBase = EglBase.create();
          initializePeerConnectionFactory();
          initializePeerConnections();
    }


    /**
     * Sets process-wide WebRTC audio flags before the factory is created, so that the factory
     * built afterwards picks them up.
     */
    private void initializePeerConnectionFactory() {
        Log.d(TAG,"IS WebRTC isAEC Supported :"+WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()+"##"+WebRtcAudioUtils.isAcousticEchoCancelerSupported()+"##"+WebRtcAudioUtils.isNoiseSuppressorSupported());

        // The OpenSL ES blacklist flag is set to the opposite of what
        // deviceIsBlacklistedForOpenSLESUsage reports for this device.
        if(!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
            Log.d(TAG,"Disable OpenSL ES audio even if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        } else {
            Log.d(TAG,"Allow OpenSL ES audio if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }

        // When the device reports a built-in echo canceler, WebRTC's own canceler is requested in
        // its place. Otherwise the request is cleared.
        if(WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }


        // The same rule applies to noise suppression: built-in support leads to the request for
        // WebRTC's software suppressor.
        if(WebRtcAudioUtils.isNoiseSuppressorSupported()) {
            Log.d(TAG,"Disable built-in NS even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);

        } else {
            Log.d(TAG,"Enable built-in NS if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        }



        // PeerConnectionFactory.initialize has to run before the builder creates a factory. The
        // default Options apply no extra settings.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .createPeerConnectionFactory();
    }


    /**
     * Builds the connection and attaches one local audio stream. If createPeerConnection returns
     * null, no tracks are created and peerConnection stays null.
     */
    private void initializePeerConnections() {

        peerConnection=createPeerConnection(factory);

        if (peerConnection != null) {

            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));

            // This source and its track are never added to the connection. The track only seeds
            // remoteAudioTrack until a real remote track arrives.
            remoteAudioSource = factory.createAudioSource(constraints);
            remoteAudioTrack = factory.createAudioTrack("5555", remoteAudioSource);

            MediaConstraints aConstraints = new MediaConstraints();
            // The local source is created with noise suppression and echo cancellation
            // constraints. It also carries an OfferToReceiveAudio pair.
            aConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            aConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            aConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));

            localAudioSource = factory.createAudioSource(aConstraints);
            localAudioTrack = factory.createAudioTrack("4444", localAudioSource);
            localAudioTrack.setEnabled(true);

            // The stream-based addStream API sends the local track, and remote media comes back
            // through onAddStream.
            MediaStream stream = factory.createLocalMediaStream("4444");
            stream.addTrack(localAudioTrack);

            peerConnection.addStream(stream);

            Log.d(TAG,"Got User Media!!!");

        }


    }

    /**
     * Parses iceServersStr into IceServer entries and creates the connection with an observer for
     * state, candidates and remote streams. A parse error stops the loop but keeps the entries
     * already added, and the connection is created anyway.
     */
    private PeerConnection createPeerConnection(PeerConnectionFactory factory) {

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();

        try {
            JSONArray serversList = new JSONArray(iceServersStr);
            for (int i = 0; i < serversList.length(); ++i) {
                JSONObject server = serversList.getJSONObject(i);

                // Only entries with a credential get a username and password. An entry that has a
                // credential but no username throws and ends parsing there.
                if(server.has("credential")) {
                    iceServers.add(PeerConnection.IceServer.builder(server.getString("urls"))
                            .setUsername(server.getString("username"))
                            .setPassword(server.getString("credential"))
                            .createIceServer());
                } else {
                    iceServers.add(PeerConnection.IceServer.builder(server.getString("urls"))
                            .createIceServer());
                }

            }
            Log.d(TAG,"#ICE Size :"+iceServers.size());
        } catch (Exception e) {
            e.printStackTrace();
        }


        return factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers),new PeerConnection.Observer() {


            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(TAG+"##", "onSignalingChange: " + signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                // Observer callbacks do not run on the main thread, so the ICE state text is
                // posted there before the TextView is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        voiceCallStatus.setText(String.valueOf(iceConnectionState));
                    }
                });
                Log.d(TAG+"##", "onIceConnectionChange: " + iceConnectionState);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d(TAG, "onIceConnectionReceivingChange: " + b);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(TAG, "onIceGatheringChange: " + iceGatheringState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d(TAG, "onIceCandidate: " + iceCandidate);
                // Each local candidate is sent as {"ice": {sdpMLineIndex, sdpMid, candidate}}
                // under the "ice" key. This is the shape the listener in onCreate unpacks on the
                // other side.
                JSONObject message = new JSONObject();
                try {
                    message.put("sdpMLineIndex",iceCandidate.sdpMLineIndex);
                    message.put("sdpMid", iceCandidate.sdpMid);
                    message.put("candidate", iceCandidate.sdp);

                    Log.d(TAG, "onIceCandidate: sending candidate " + message);

                    JSONObject candidateObj = new JSONObject();
                    candidateObj.put("ice", message);

                    sendMessage("ice",callerQueueKey, candidateObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d(TAG, "onIceCandidatesRemoved: ");
            }
            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d(TAG, "onAddStream: !!!!!!!!!!!!!!"+mediaStream.audioTracks.size());
               // The remote-track swap is queued on the shared executor. When the stream has no
               // audio tracks, nothing changes.
               executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if(mediaStream.audioTracks.size()>0) {
                            remoteAudioTrack = mediaStream.audioTracks.get(0);
                            remoteAudioTrack.setEnabled(true);
                            Log.d(TAG, "Remote stream added!!!");
                        }
                    }
                });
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

        });
    }


    /**
     * Guards against starting twice. Whichever comes first, the call button or an incoming offer,
     * sets isStarted, and only the initiator goes on to send an offer.
     */
    private void maybeStart() {
        if (!isStarted) {
            isStarted=true;
            if (isInitiator) {
                doCall();
            }
        }
    }

    /**
     * Creates an offer with empty constraints. The local description is set and the offer is
     * posted to the peer in one success callback.
     */
    private void doCall() {

        Log.d(TAG,"Do call is called!!!");
        MediaConstraints sdpMediaConstraints = new MediaConstraints();

        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(TAG, "onCreateSuccess: ");
                peerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);
                JSONObject callObj = new JSONObject();
                try {
                    callObj.put("type", "offer");
                    callObj.put("sdp", sessionDescription.description);
                    JSONObject message = new JSONObject();
                    message.put("sdp", callObj);

                    // The offer is sent as {"sdp": {"type": "offer", "sdp": ...}} under the "sdp"
                    // key. The receiver reads the inner type to choose its branch.
                    sendMessage("sdp",callerQueueKey, message);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, sdpMediaConstraints);
    }

    /**
     * Must follow setRemoteDescription with the peer's offer. Both calls go through the same
     * connection, which handles them in order. The answer travels back in the same "sdp" envelope
     * as the offer.
     */
    private void doAnswer() {

        try {

        peerConnection.createAnswer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);
                JSONObject callObj = new JSONObject();
                try {
                    callObj.put("type", "answer");
                    callObj.put("sdp", sessionDescription.description);
                    JSONObject message = new JSONObject();
                    message.put("sdp", callObj);

                    sendMessage("sdp",callerQueueKey, message);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new MediaConstraints());

         } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG,"Do answer error :"+ex.getMessage());
        }
    }

    /**
     * Wraps a payload as {key: {queueKey: {sender, message}}} and writes it into the peer's inbox.
     * For key "ice", queue key "q1" and user "u1", the update is {"ice": {"q1": {"sender": "u1",
     * "message": "{\"ice\":{...}}"}}} on user_status/<callerId>/rtc.
     */
    private void sendMessage(String key,String queueKey,JSONObject message) {
        try {
            // Post the given message to the queue
            Map msg = new HashMap();
            Map msgDataMap = new HashMap();
            msgDataMap.put("sender", loggedInUserId);
            // The payload is stored as a JSON string, and the receiver parses it back with new
            // JSONObject.
            msgDataMap.put("message", message.toString());
            msg.put(queueKey, msgDataMap);

            if(key.equals("sdp")) {
                Log.d(TAG + "##", callerId+ "#"+msg.toString());
            }

            Map<String, Object> msgMap = new HashMap<>();
            msgMap.put(key, msg);

            // updateChildren replaces the whole child named by key. Any other queue entries under
            // "sdp" or "ice" in the peer's inbox are overwritten by this write.
            callerSignalingServerNode.updateChildren(msgMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                    // After a successful write, the entry just written is deleted again, so each
                    // inbox child only briefly holds a message. On error, the entry stays in
                    // place.
                    if (error == null) {
                        Log.d(TAG,"#"+key+" Updated!!!");
                        // Notify complete, remove the message child
                        ref.child(key).child(queueKey).removeValue();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Logs every SDP outcome. doCall and doAnswer subclass it to override onCreateSuccess, and
     * plain instances serve as observers for setLocalDescription and setRemoteDescription.
     */
    private class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.d(TAG, "SDP Type"+sessionDescription.description+"##"+sessionDescription.type);
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "SDP Success");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.d(TAG, "SDP Create failure :"+s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(TAG, "SDP Set failure :"+s);
        }
    }

    @Override
    protected void onResume() {
        // Registered on each resume and removed on each pause, so broadcasts are handled only
        // while the activity is in the foreground. RECEIVER_NOT_EXPORTED keeps other apps from
        // reaching this receiver.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    @Override
    protected void onPause() {

        try {
            // Unregistering a receiver that is not registered throws. The catch keeps onPause from
            // failing in that case.
            unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG,"STOPPED!!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"DESTROYED!!");

        // The listener is removed here on the main thread, where Firebase delivers its events,
        // so no signaling message reaches peerConnection while it is being disposed.
        if(signalingServerNode!=null) {
            signalingServerNode.removeEventListener(signalingServerListener);
        }

        // Teardown runs on the shared executor, behind any onAddStream task still queued. The
        // connection and local source are disposed before the factory that created them, and
        // tracing is shut down last.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    if (factory != null) {
                        // An AEC dump is stopped first, while the factory is still alive.
                        factory.stopAecDump();
                    }

                    if (peerConnection != null) {
                        peerConnection.dispose();
                        peerConnection=null;
                    }

                    if (localAudioSource != null) {
                        localAudioSource.dispose();
                        localAudioSource = null;
                    }

                    if (factory != null) {
                        factory.dispose();
                        // Afterwards peerConnection and factory stay null. This runs only when
                        // the activity is destroyed, so they are not needed again.
                        factory = null;
                    }

                    PeerConnectionFactory.stopInternalTracingCapture();
                    PeerConnectionFactory.shutdownInternalTracer();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("@VoiceCallDebug",ex.getMessage());
                }
            }
        });


    }
}
