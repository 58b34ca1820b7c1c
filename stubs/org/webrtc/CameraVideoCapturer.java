// Stand-in for WebRTC (org.webrtc.CameraVideoCapturer).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
