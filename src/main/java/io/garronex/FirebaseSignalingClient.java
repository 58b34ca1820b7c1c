/*
 * Receives WebRTC signaling for one user by listening to a Firebase Realtime Database node and
 * passing each SDP or ICE message to SignalingEvents. The constructor builds the ICE server list
 * from a JSON string and starts a private handler thread. connectToFirebase and
 * disconnectFromFirebase post their work to that thread, so attach and detach run in the order
 * they are called. Of the interface methods, only the Firebase connect and disconnect have bodies;
 * the room and send methods are empty.
 */
package io.garronex;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class FirebaseSignalingClient implements AppRTCClient {
    private final String TAG = "@FirebaseSignal";
    /**
     * Bound to the HandlerThread started in the constructor; quitting its looper in
     * disconnectFromFirebase ends that thread.
     */
    private final Handler handler;
    private SignalingEvents events;
    private SignalingParameters signalingParameters;

    private DatabaseReference signalingServerRef;
    /**
     * Path user_status/<userId>/rtc, built once from the first user id given; later connects keep
     * it.
     */
    private DatabaseReference signalingServerNode;
    private ChildEventListener signalingServerListener;
    private boolean isConnected = false;
    private String loggedInUserId;

    /**
     * JSON array of ICE server entries; each has "urls", and entries with "credential" also need
     * "username", which getIceServersList reads.
     */
    private String iceServersStr = "[{\"urls\": \"stun:stun.services.mozilla.com\"}, {\"urls\": \"stun:stun.l.google.com:19302\"}, {\"urls\": \"turn:numb.viagenie.ca\",\"credential\": \"YOUR_TURN_PASSWORD\",\"username\": \"turn.user@mail.example\"}]";

    public FirebaseSignalingClient(SignalingEvents events) {
        this.events = events;
        signalingParameters = new SignalingParameters(getIceServersList(), false, null, null, null, null, null);

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        Log.d(TAG, "Initialized!!!");
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {//No Code
    }

    @Override
    public void connectToFirebase(String userId) {
        // The id is stored on the calling thread and read later by connectToSignalingServer on the
        // handler thread to build the node path.
        loggedInUserId = userId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Connecting to firebase!!!" + userId);
                connectToSignalingServer();
            }
        });
    }

    private void connectToSignalingServer() {
        try {
            if (signalingServerRef == null) {
                signalingServerRef = FirebaseDatabase.getInstance().getReference();
                signalingServerNode = signalingServerRef.child("user_status/" + loggedInUserId + "/rtc");
            }

            // This guard makes repeat connects do nothing: the two events and the attach happen
            // once per instance, and the events fire before the listener is attached, not when
            // data arrives.
            if (signalingServerListener == null) {
                isConnected = true;
                events.onConnectedToRoom(signalingParameters);
                events.onFirebaseConnected();
                // Firebase calls onChildAdded for every child already under the node when the
                // listener attaches and then for each new one, so stored messages are replayed.
                signalingServerListener = signalingServerNode.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        try {
                            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                return;
                            }

                            // Each child is expected to be a map of entries, each holding a
                            // "message" string of JSON; values of any other shape are ignored.
                            if (dataSnapshot.getValue() instanceof HashMap) {
                                String key = dataSnapshot.getKey();
                                Map<String, Object> valueMap = (HashMap<String, Object>) dataSnapshot.getValue();

                                Log.d(TAG + "##We Get", "Key :" + key + ", Data :" + valueMap.toString());

                                for (Map.Entry<String, Object> mapData : valueMap.entrySet()) {
                                    String subChildKey = mapData.getKey();
                                    // A non-map entry makes this cast throw, and the catch below
                                    // then drops the rest of that child's entries.
                                    Map<String, Object> subChildData = (HashMap<String, Object>) mapData.getValue();

                                    if (subChildData == null || !subChildData.containsKey("message")) {
                                        continue;
                                    }

                                    // One message can carry both "sdp" and "ice"; each part
                                    // present is forwarded on its own, sdp first.
                                    JSONObject jsonMessage = new JSONObject(subChildData.get("message").toString());
                                    if (jsonMessage.has("sdp")) {
                                        JSONObject js = jsonMessage.getJSONObject("sdp");
                                        Log.d(TAG, "SDP data :" + js.toString());
                                        String sender = subChildData.get("sender").toString();
                                        events.onSDPRequest(js);
                                    }
                                    if (jsonMessage.has("ice")) {
                                        JSONObject js = jsonMessage.getJSONObject("ice");
                                        Log.d(TAG, "ICE data :" + js.toString());
                                        String sender = subChildData.get("sender").toString();
                                        events.onICERequest(js);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void sendOfferSdp(SessionDescription sdp) {//No Code
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {//No Code
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {//No Code
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {//No Code
    }

    @Override
    public void disconnectFromRoom() {//No Code
    }

    @Override
    public void disconnectFromFirebase() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both are still null if the connect work never ran on this thread.
                if (signalingServerNode != null && signalingServerListener != null) {
                    signalingServerNode.removeEventListener(signalingServerListener);
                }
                // Once the looper has quit, later posts to handler are not run, so this instance
                // cannot connect again.
                handler.getLooper().quit();
            }
        });
    }

    /**
     * Entries are parsed in order; if an entry is malformed the loop stops there, and the servers
     * built so far are still returned.
     */
    public List<PeerConnection.IceServer> getIceServersList() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(iceServersStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.has("credential")) {
                    iceServers.add(PeerConnection.IceServer.builder(obj.getString("urls")).setUsername(obj.getString("username")).setPassword(obj.getString("credential")).createIceServer());
                } else {
                    iceServers.add(PeerConnection.IceServer.builder(obj.getString("urls")).createIceServer());
                }
            }
            Log.d(TAG, "#ICE Size :" + iceServers.size() + "#" + iceServers.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iceServers;
    }
}
