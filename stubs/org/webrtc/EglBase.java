// Stand-in for WebRTC (org.webrtc.EglBase): an EGL context holder; no GL context is made.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return () -> context;
    }

    Context getEglBaseContext();

    default void release() {
    }
}
