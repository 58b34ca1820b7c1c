// Stand-in for WebRTC (org.webrtc.voiceengine.WebRtcAudioUtils): effect support is asked of the platform
// (android.media.audiofx); the switches and the default sample rate are kept as set.
package org.webrtc.voiceengine;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

public final class WebRtcAudioUtils {
    private static boolean useWebRtcBasedAcousticEchoCanceler;
    private static boolean useWebRtcBasedNoiseSuppressor;
    private static boolean useWebRtcBasedAutomaticGainControl;
    private static int defaultSampleRateHz = 16000;

    // No device model is on an OpenSL ES blacklist here.
    public static boolean deviceIsBlacklistedForOpenSLESUsage() {
        return false;
    }

    public static boolean isAcousticEchoCancelerSupported() {
        try {
            return AcousticEchoCanceler.isAvailable();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public static boolean isNoiseSuppressorSupported() {
        try {
            return NoiseSuppressor.isAvailable();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public static boolean isAutomaticGainControlSupported() {
        try {
            return AutomaticGainControl.isAvailable();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public static synchronized boolean useWebRtcBasedAutomaticGainControl() {
        return useWebRtcBasedAutomaticGainControl;
    }

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }

    public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
        useWebRtcBasedAutomaticGainControl = enable;
    }

    public static synchronized int getDefaultSampleRateHz() {
        return defaultSampleRateHz;
    }

    /**
     * Only stores the rate, whereas WebRTC also marks it as overridden so the audio manager
     * reports it instead of the device's native rate.
     */
    public static synchronized void setDefaultSampleRateHz(int sampleRateHz) {
        defaultSampleRateHz = sampleRateHz;
    }
}
