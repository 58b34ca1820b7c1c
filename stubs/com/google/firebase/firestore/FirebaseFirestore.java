// Stand-in for Cloud Firestore (in-memory, for running the app here): documents by path in this process.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    static final Object LOCK = new Object();
    static final Object MISSING = new Object();
    // Stored documents are never changed in place; every write stores a new map.
    static final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    static final List<DocumentReference.Reg> regs = new ArrayList<>();
    static final List<Query.Reg> queryRegs = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(clean(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(clean(documentPath));
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    public static void resetForTests() {
        synchronized (LOCK) {
            docs.clear();
            for (DocumentReference.Reg r : regs) r.removed = true;
            regs.clear();
            for (Query.Reg r : queryRegs) r.removed = true;
            queryRegs.clear();
        }
    }

    /**
     * Empty segments are dropped, so "a//b" becomes "a/b", and segment counts are not checked; the
     * real SDK throws IllegalArgumentException for empty segments and for collection paths with an
     * even count or document paths with an odd count.
     */
    static String clean(String path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Stores (or with null deletes) one document and tells its listeners.
    static void put(String path, Map<String, Object> data) {
        synchronized (LOCK) {
            Map<String, Object> old = data == null ? docs.remove(path) : docs.put(path, data);
            if (Objects.equals(old, data)) return;
            for (DocumentReference.Reg r : regs) {
                if (r.path.equals(path)) r.send(data);
            }
            for (Query.Reg r : queryRegs) {
                if (r.follows(path)) r.send();
            }
        }
    }

    // Values as Firestore keeps them: Long, Double, Boolean, String, Timestamp, HashMap, ArrayList, null.
    static Object encode(Object v, Timestamp now) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Timestamp) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Date) {
            long ms = ((Date) v).getTime();
            return new Timestamp(Math.floorDiv(ms, 1000), (int) Math.floorMod(ms, 1000) * 1000000);
        }
        if (v == FieldValue.SERVER_TIMESTAMP) return now;
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            // Keys of any type are turned into strings here; the real SDK rejects maps whose keys
            // are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), encode(e.getValue(), now));
            return m;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(encode(o, now));
            return l;
        }
        // Custom objects end here and throw, whereas the real SDK maps bean-style objects to
        // fields.
        throw new IllegalArgumentException("Firestore stand-in cannot store " + v.getClass().getName());
    }

    static Object copy(Object v) {
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) m.put(e.getKey(), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(copy(o));
            return l;
        }
        return v;
    }

    // The value at a dotted field path, or MISSING.
    static Object field(Map<String, Object> data, String fieldPath) {
        Object v = data;
        for (String s : fieldPath.split("\\.")) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(s)) return MISSING;
            v = ((Map<?, ?>) v).get(s);
        }
        return v;
    }

    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        return v instanceof List ? 8 : 9;
    }

    static int compare(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0) return r;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Double.compare puts NaN above every number; real Firestore orders NaN before all other
        // numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Lists with lists, and maps with maps, always tie here, so ordering by such a field falls
        // through to the document ID; real Firestore orders arrays element by element and maps by
        // their entries.
        return 0;
    }

    static boolean same(Object a, Object b) {
        return rank(a) == rank(b) && (rank(a) < 8 ? compare(a, b) == 0 : a.equals(b));
    }
}
