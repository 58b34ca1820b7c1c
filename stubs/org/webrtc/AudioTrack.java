// Stand-in for WebRTC (org.webrtc.AudioTrack).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
