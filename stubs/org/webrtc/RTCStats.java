// Stand-in for WebRTC (org.webrtc.RTCStats): one stats object (timestamp, type, id, members).
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{ timestampUs: ").append(timestampUs)
                .append(", type: ").append(type).append(", id: ").append(id);
        for (Map.Entry<String, Object> e : members.entrySet()) {
            b.append(", ").append(e.getKey()).append(": ").append(e.getValue());
        }
        return b.append(" }").toString();
    }
}
