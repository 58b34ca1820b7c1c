// Stand-in for Firebase Realtime Database (in-memory, for running the app here): data read at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final List<String> order;

    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    /**
     * Only the untyped getValue exists; Firebase also maps into a class with getValue(Class).
     */
    public Object getValue() {
        return toJava(node);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) node;
            List<String> keys = order;
            if (keys == null) {
                keys = new ArrayList<>(m.keySet());
                Collections.sort(keys, Query::compareKeys);
            }
            for (String k : keys) list.add(new DataSnapshot(ref.child(k), m.get(k), null));
        }
        return list;
    }

    // Maps come back as HashMap, or as ArrayList when the keys are mostly the indexes 0..n.
    private static Object toJava(Object n) {
        if (!(n instanceof Map)) return n;
        HashMap<String, Object> out = new HashMap<>();
        boolean array = true;
        int max = -1;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) n).entrySet()) {
            out.put(e.getKey(), toJava(e.getValue()));
            Integer i = Query.intKey(e.getKey());
            if (i == null || i < 0) array = false;
            else max = Math.max(max, i);
        }
        if (!array || max >= 2 * out.size()) return out;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) list.add(out.get(String.valueOf(i)));
        return list;
    }
}
