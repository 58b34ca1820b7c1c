// Stand-in for WebRTC (org.webrtc.DataChannel): type only; no data channels are opened.
package org.webrtc;

public class DataChannel {
}
