// Stand-in for WebRTC (org.webrtc.RTCStats): type only; the stand-in measures nothing, so its reports hold none.
package org.webrtc;

public class RTCStats {
}
