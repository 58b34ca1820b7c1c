// Stand-in for WebRTC (org.webrtc.AudioSource): no microphone is opened.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
