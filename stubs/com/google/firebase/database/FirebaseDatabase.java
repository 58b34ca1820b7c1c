// Stand-in for Firebase Realtime Database (in-memory, for running the app here): one tree of values in this process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    static final Object LOCK = new Object();
    static final List<Query.Reg> regs = new ArrayList<>();
    // The tree is never changed in place: writes copy the maps along the path, so snapshots can keep nodes.
    private static Object root;
    private static long lastPushTime;
    private static long pushSeq;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public static void resetForTests() {
        synchronized (LOCK) {
            root = null;
            for (Query.Reg r : regs) r.removed = true;
            regs.clear();
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String join(String a, String b) {
        StringBuilder sb = new StringBuilder();
        for (String s : (a + "/" + b).split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    static Object get(String path) {
        Object n = root;
        for (String s : path.isEmpty() ? new String[0] : path.split("/")) {
            if (!(n instanceof Map)) return null;
            n = ((Map<?, ?>) n).get(s);
        }
        return n;
    }

    // Writes each (relative path -> value) under base, then tells the listeners.
    static void write(String base, Map<String, ?> values) {
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            for (Map.Entry<String, ?> e : values.entrySet()) {
                String path = join(base, e.getKey());
                root = with(root, path.isEmpty() ? new String[0] : path.split("/"), 0, normalize(e.getValue(), now));
            }
            for (Query.Reg r : new ArrayList<>(regs)) r.fire();
        }
    }

    private static Object with(Object node, String[] segs, int i, Object v) {
        if (i == segs.length) return v;
        Map<String, Object> m = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object c = with(m.get(segs[i]), segs, i + 1, v);
        if (c == null) m.remove(segs[i]);
        else m.put(segs[i], c);
        return m.isEmpty() ? null : m;
    }

    private static Object normalize(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        Map<String, Object> in = new HashMap<>();
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // The server timestamp placeholder becomes this device's clock time at the write,
            // whereas Firebase puts in the server's time.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now;
            for (Map.Entry<?, ?> e : m.entrySet()) in.put(String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof List) {
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) in.put(String.valueOf(i), l.get(i));
        } else {
            // Other objects are refused here, whereas Firebase converts plain Java objects through
            // their getters and public fields.
            throw new IllegalArgumentException("Database stand-in cannot store " + v.getClass().getName());
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            Object c = normalize(e.getValue(), now);
            if (c != null) out.put(e.getKey(), c);
        }
        return out.isEmpty() ? null : out;
    }

    // 8 characters of time and 12 of a counter: keys sort in the order they were made.
    static synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushSeq = now == lastPushTime ? pushSeq + 1 : RANDOM.nextLong() >>> 8;
        lastPushTime = now;
        char[] c = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) c[i] = PUSH_CHARS.charAt((int) (now % 64));
        long s = pushSeq;
        for (int i = 19; i >= 8; i--, s >>>= 6) c[i] = PUSH_CHARS.charAt((int) (s & 63));
        return new String(c);
    }
}
