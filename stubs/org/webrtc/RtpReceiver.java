// Stand-in for WebRTC (org.webrtc.RtpReceiver): type only (PeerConnection.Observer.onAddTrack, which the stand-in never calls).
package org.webrtc;

public class RtpReceiver {
}
