/*
 * Declares the signaling channel for a call as two independent entry points: connectToRoom() with
 * disconnectFromRoom(), and connectToFirebase() with disconnectFromFirebase(). Once connected,
 * local SDP and ICE go out through the send methods, and incoming messages come back on
 * SignalingEvents. Room connections deliver SignalingParameters; the Firebase path delivers raw
 * JSON for SDP and ICE.
 */
package io.garronex;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

// A WebRTC signaling channel: joins a room or listens on a user's Firebase node, sends the local
// SDP and ICE candidates, and reports what arrives through SignalingEvents.
public interface AppRTCClient {

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void connectToFirebase(String userId);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

    void disconnectFromRoom();

    void disconnectFromFirebase();

    /**
     * Declares no fields, so connectToRoom() receives no data through it.
     */
    class RoomConnectionParameters {
    }

    /**
     * Fields are final and the lists are kept as passed, without a copy.
     */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String clientId;
        public final String wssUrl;
        public final String wssPostUrl;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        /**
         * offerSdp and iceCandidates carry what was already present when the connection was made.
         */
        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId, String wssUrl,
                                   String wssPostUrl, SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.clientId = clientId;
            this.wssUrl = wssUrl;
            this.wssPostUrl = wssPostUrl;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /**
     * SDP and ICE arrive as JSONObject; parsing them is left to the receiver.
     */
    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        void onFirebaseConnected();

        void onSDPRequest(JSONObject sdp);

        void onICERequest(JSONObject ice);
    }
}
