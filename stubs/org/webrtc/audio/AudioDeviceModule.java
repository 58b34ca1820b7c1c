// Stand-in for WebRTC (org.webrtc.audio.AudioDeviceModule): an audio device module (no devices are opened).
package org.webrtc.audio;

/**
 * Declares no methods here, while WebRTC's AudioDeviceModule also offers release and muting of the
 * speaker and microphone.
 */
public interface AudioDeviceModule {
}
