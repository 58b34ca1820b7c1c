// Stand-in for WebRTC (org.webrtc.VideoCapturer).
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);
}
