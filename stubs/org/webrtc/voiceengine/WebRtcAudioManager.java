// Stand-in for WebRTC (org.webrtc.voiceengine.WebRtcAudioManager): the process-wide audio switches, kept as set.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static boolean blacklistDeviceForOpenSLESUsage;
    private static boolean useStereoInput;
    private static boolean useStereoOutput;

    /**
     * Only stores the flag, whereas WebRTC also marks the blacklist as overridden so its own
     * default is no longer used.
     */
    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }

    public static synchronized void setStereoInput(boolean enable) {
        useStereoInput = enable;
    }

    public static synchronized void setStereoOutput(boolean enable) {
        useStereoOutput = enable;
    }

    public static synchronized boolean getStereoInput() {
        return useStereoInput;
    }

    public static synchronized boolean getStereoOutput() {
        return useStereoOutput;
    }
}
