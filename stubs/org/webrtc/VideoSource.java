// Stand-in for WebRTC (org.webrtc.VideoSource): no camera frames are produced.
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }
}
