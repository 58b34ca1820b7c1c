// Stand-in for WebRTC (org.webrtc.CapturerObserver): where a capturer hands its frames; none are made here.
package org.webrtc;

public interface CapturerObserver {
}
