// Stand-in for WebRTC (org.webrtc.PeerConnection): no media moves; it answers from what the app passes in. An offer or
// answer lists the audio tracks of the streams the app added ("m=audio" and "a=msid:<stream> <track>" per track);
// setting a description reports the signalling state its type leads to, and a remote one announces its streams
// (onAddStream); the local description brings one candidate for the app to signal; with both set, ICE reports
// CHECKING then CONNECTED (not with the transport policy NONE); dispose reports CLOSED. Nothing is measured, so the
// stats report is empty. Callbacks are posted to the main looper.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        private final List<String> urls;
        private final String username;
        private final String password;

        private IceServer(String uri, String username, String password) {
            this.urls = Arrays.asList(uri);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static int created;

    private final int number;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer) {
        synchronized (PeerConnection.class) {
            number = ++created;
        }
        this.config = config;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    /**
     * Answers even when no remote offer is set, ignores the constraints and never calls
     * onCreateFailure; WebRTC reports an answer made without a remote offer through
     * onCreateFailure.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    /**
     * Never calls onSetFailure, whatever the description or the current signalling state, while
     * WebRTC rejects a description that does not fit that state through onSetFailure.
     */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        IceCandidate candidate = config.iceTransportsType == IceTransportsType.NONE ? null
                : new IceCandidate("0", 0, "candidate:" + number + " 1 udp 1 127.0.0.1 " + (50000 + number) + " typ host");
        post(() -> {
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            if (candidate != null) {
                observer.onIceCandidate(candidate);
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
        connectIfReady();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        // "a=msid:<stream> <track>" lines under an audio section name the remote streams and their tracks.
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        boolean audio = false;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                audio = line.startsWith("m=audio");
            } else if (audio && line.startsWith("a=msid:") && line.trim().contains(" ")) {
                String[] ids = line.substring(7).trim().split(" ");
                streams.computeIfAbsent(ids[0], MediaStream::new).addTrack(new AudioTrack(ids[1]));
            }
        }
        post(() -> {
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (MediaStream stream : streams.values()) {
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
        });
        connectIfReady();
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Ignores the candidate and always returns true, while WebRTC passes the candidate to the ICE
     * agent and returns false when it cannot be added.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(new RTCStatsReport(new LinkedHashMap<String, RTCStats>())));
    }

    public synchronized void dispose() {
        if (iceState == IceConnectionState.CLOSED) {
            return;
        }
        iceState = IceConnectionState.CLOSED;
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    private synchronized void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        StringBuilder description = new StringBuilder();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                description.append("m=audio\r\na=msid:").append(stream.id).append(' ').append(track.id()).append("\r\n");
            }
        }
        SessionDescription sdp = new SessionDescription(type, description.toString());
        post(() -> sdpObserver.onCreateSuccess(sdp));
    }

    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null || iceState != IceConnectionState.NEW
                || config.iceTransportsType == IceTransportsType.NONE) {
            return;
        }
        iceState = IceConnectionState.CONNECTED;
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
