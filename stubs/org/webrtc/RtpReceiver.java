// Stand-in for WebRTC (org.webrtc.RtpReceiver): handed to PeerConnection.Observer.onAddTrack.
package org.webrtc;

public class RtpReceiver {
    RtpReceiver() {
    }
}
