// Stand-in for WebRTC (org.webrtc.audio.LegacyAudioDeviceModule): the module set up through org.webrtc.voiceengine.
package org.webrtc.audio;

public class LegacyAudioDeviceModule implements AudioDeviceModule {
    public LegacyAudioDeviceModule() {
    }
}
