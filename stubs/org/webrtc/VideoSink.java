// Stand-in for WebRTC (org.webrtc.VideoSink): a receiver of video frames (none are produced).
package org.webrtc;

public interface VideoSink {
}
