// Stand-in for WebRTC (org.webrtc.RTCStatsCollectorCallback).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
