// Stand-in for WebRTC (org.webrtc.PeerConnection): no media moves, but the signalling runs for real. Offers and
// answers are SDP texts listing the connection's own tracks; descriptions follow the offer/answer state machine;
// setting the local description gathers one candidate derived from this connection; a remote description's
// streams are announced (onAddStream/onAddTrack); with both descriptions set, ICE goes CHECKING then CONNECTED.
// Observer and SdpObserver callbacks are posted to the main looper, in the order a real connection gives them.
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
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean gathered;
    private int sdpVersion;

    PeerConnection(RTCConfiguration config, Observer observer) {
        synchronized (PeerConnection.class) {
            number = ++created;
        }
        this.config = config;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (signalingState == SignalingState.CLOSED) {
            return false;
        }
        localStreams.add(stream);
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
            return;
        }
        List<String> kinds = new ArrayList<>();
        if (hasLocal("audio") || constraints.isTrue("OfferToReceiveAudio")) {
            kinds.add("audio");
        }
        if (hasLocal("video") || constraints.isTrue("OfferToReceiveVideo")) {
            kinds.add("video");
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            String error = "CreateAnswer called when PeerConnection is in a wrong state: " + signalingState;
            post(() -> sdpObserver.onCreateFailure(error));
            return;
        }
        List<String> kinds = new ArrayList<>();
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2).split(" ")[0]);
            }
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(kinds));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(true, sdp);
        if (next == null) {
            String error = "Failed to set local " + (sdp == null ? "" : sdp.type) + " sdp: Called in wrong state: " + signalingState;
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        boolean changed = next != signalingState;
        localDescription = sdp;
        signalingState = next;
        post(() -> {
            if (changed) {
                observer.onSignalingChange(next);
            }
            sdpObserver.onSetSuccess();
        });
        if (!gathered) {
            gathered = true;
            IceCandidate candidate = localCandidate();
            post(() -> {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                if (candidate != null) {
                    observer.onIceCandidate(candidate);
                }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            });
        }
        connectIfReady();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(false, sdp);
        if (next == null) {
            String error = "Failed to set remote " + (sdp == null ? "" : sdp.type) + " sdp: Called in wrong state: " + signalingState;
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        boolean changed = next != signalingState;
        remoteDescription = sdp;
        signalingState = next;
        // Streams named in the remote SDP ("a=msid:<stream> <track>" under an m= section) become remote streams.
        List<MediaStream> newStreams = new ArrayList<>();
        List<MediaStream> newTrackStreams = new ArrayList<>();
        String kind = null;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:") && kind != null) {
                String[] ids = line.substring(7).trim().split(" ");
                if (ids.length < 2) {
                    continue;
                }
                MediaStream stream = remoteStreams.get(ids[0]);
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                    remoteStreams.put(ids[0], stream);
                    newStreams.add(stream);
                }
                if (kind.equals("audio") && !hasTrack(stream.audioTracks, ids[1])) {
                    stream.addTrack(new AudioTrack(ids[1]));
                    newTrackStreams.add(stream);
                } else if (kind.equals("video") && !hasTrack(stream.videoTracks, ids[1])) {
                    stream.addTrack(new VideoTrack(ids[1]));
                    newTrackStreams.add(stream);
                }
            }
        }
        post(() -> {
            if (changed) {
                observer.onSignalingChange(next);
            }
            for (MediaStream stream : newStreams) {
                observer.onAddStream(stream);
            }
            for (MediaStream stream : newTrackStreams) {
                observer.onAddTrack(new RtpReceiver(), new MediaStream[] {stream});
            }
            sdpObserver.onSetSuccess();
        });
        connectIfReady();
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (signalingState == SignalingState.CLOSED || remoteDescription == null || candidate.sdpMLineIndex < 0) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceState;
    }

    public synchronized void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        stats.put("RTCPeerConnection", new RTCStats(now, "peer-connection", "RTCPeerConnection",
                members("signalingState", signalingState, "iceConnectionState", iceState,
                        "remoteCandidates", remoteCandidates.size())));
        addTrackStats(stats, now, localStreams, false);
        addTrackStats(stats, now, new ArrayList<>(remoteStreams.values()), true);
        RTCStatsReport report = new RTCStatsReport(stats);
        post(() -> callback.onStatsDelivered(report));
    }

    public synchronized void dispose() {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private SignalingState nextState(boolean local, SessionDescription sdp) {
        if (signalingState == SignalingState.CLOSED || sdp == null || sdp.description == null
                || !sdp.description.startsWith("v=0")) {
            return null;
        }
        SignalingState own = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState other = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (sdp.type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE || signalingState == own ? own : null;
        }
        return signalingState == other ? SignalingState.STABLE : null;
    }

    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE
                || iceState != IceConnectionState.NEW || config.iceTransportsType == IceTransportsType.NONE) {
            return;
        }
        iceState = IceConnectionState.CHECKING;
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            synchronized (this) {
                if (iceState != IceConnectionState.CHECKING) {
                    return;
                }
                iceState = IceConnectionState.CONNECTED;
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    // One candidate for the first media section (bundled), of the kind the transport policy allows.
    private IceCandidate localCandidate() {
        IceTransportsType policy = config.iceTransportsType;
        if (policy == IceTransportsType.NONE || !localDescription.description.contains("\nm=")) {
            return null;
        }
        String type = policy == IceTransportsType.ALL ? "host" : policy == IceTransportsType.NOHOST ? "srflx" : "relay";
        long priority = policy == IceTransportsType.ALL ? 2122260223L : policy == IceTransportsType.NOHOST ? 1686052607L : 41885439L;
        return new IceCandidate("0", 0, "candidate:" + number + " 1 udp " + priority + " 127.0.0.1 "
                + (50000 + number) + " typ " + type + " generation 0");
    }

    private String buildSdp(List<String> kinds) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(1000 + number).append(' ').append(++sdpVersion)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            boolean audio = kind.equals("audio");
            b.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96)
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\n");
            boolean sending = false;
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                    b.append("a=msid:").append(stream.id).append(' ').append(track.id()).append("\r\n");
                    sending = true;
                }
            }
            b.append(sending ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return b.toString();
    }

    private boolean hasLocal(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTrack(List<? extends MediaStreamTrack> tracks, String id) {
        for (MediaStreamTrack track : tracks) {
            if (track.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static void addTrackStats(Map<String, RTCStats> stats, long now, List<MediaStream> streams, boolean remote) {
        for (MediaStream stream : streams) {
            List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                String id = "RTCMediaStreamTrack_" + (remote ? "receiver_" : "sender_") + track.id();
                stats.put(id, new RTCStats(now, "track", id, members("trackIdentifier", track.id(),
                        "kind", track instanceof AudioTrack ? "audio" : "video", "remoteSource", remote,
                        "ended", false)));
            }
        }
    }

    private static Map<String, Object> members(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
