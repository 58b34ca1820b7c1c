// Stand-in for WebRTC (org.webrtc.voiceengine.WebRtcAudioTrack): keeps the error callback; no audio is played.
package org.webrtc.voiceengine;

public class WebRtcAudioTrack {
    private static ErrorCallback errorCallback;

    public static void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    /**
     * Has no constants, unlike WebRTC, which defines start failure codes.
     */
    public enum AudioTrackStartErrorCode { }

    public interface ErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }
}
