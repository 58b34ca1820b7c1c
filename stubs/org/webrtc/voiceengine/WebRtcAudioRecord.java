// Stand-in for WebRTC (org.webrtc.voiceengine.WebRtcAudioRecord): keeps the callbacks set on it; no audio is
// recorded, so none is called. Samples would come as JavaAudioDeviceModule's AudioSamples (the stand-ins keep one).
package org.webrtc.voiceengine;

import org.webrtc.audio.JavaAudioDeviceModule;

public class WebRtcAudioRecord {
    private static WebRtcAudioRecordErrorCallback errorCallback;
    private static WebRtcAudioRecordSamplesReadyCallback audioSamplesReadyCallback;

    public static void setErrorCallback(WebRtcAudioRecordErrorCallback callback) {
        errorCallback = callback;
    }

    public static void setOnAudioSamplesReady(WebRtcAudioRecordSamplesReadyCallback callback) {
        audioSamplesReadyCallback = callback;
    }

    public enum AudioRecordStartErrorCode { }

    public interface WebRtcAudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface WebRtcAudioRecordSamplesReadyCallback {
        /**
         * Takes JavaAudioDeviceModule.AudioSamples here, whereas WebRTC's voiceengine callback
         * takes WebRtcAudioRecord's own nested AudioSamples.
         */
        void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples);
    }
}
