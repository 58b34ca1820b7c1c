// Stand-in for WebRTC (org.webrtc.RendererCommon): renderer types.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FILL }
}
