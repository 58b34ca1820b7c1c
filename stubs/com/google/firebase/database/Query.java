// Stand-in for Firebase Realtime Database (in-memory, for running the app here): queries and listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final String path;
    private boolean byKey;
    private String orderChild;
    private String start;
    private String end;
    private int limit;
    private boolean fromLast;

    Query(String path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.byKey = byKey;
        q.orderChild = orderChild;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.fromLast = fromLast;
        return q;
    }

    /**
     * Replaces any ordering set earlier; the real SDK throws IllegalArgumentException when a
     * second orderBy call is made on one query.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderChild = child;
        q.byKey = false;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderChild = null;
        q.byKey = true;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.start = value;
        q.end = value;
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    /**
     * Any n is accepted here, and 0 or a negative n leaves the query unlimited because only a
     * limit above 0 trims the list; the real limitToFirst and limitToLast throw
     * IllegalArgumentException for n of 0 or less.
     */
    public Query limitToFirst(int n) {
        Query q = copy();
        q.limit = n;
        q.fromLast = false;
        return q;
    }

    public Query limitToLast(int n) {
        Query q = copy();
        q.limit = n;
        q.fromLast = true;
        return q;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot());
            }
        });
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (FirebaseDatabase.LOCK) {
            Reg r = new Reg(this, listener);
            FirebaseDatabase.regs.add(r);
            r.fire();
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    /**
     * Drops every child registration of this listener, whatever query or path it was added on; the
     * real SDK removes it only from the location it is called on.
     */
    private static void remove(Object listener) {
        synchronized (FirebaseDatabase.LOCK) {
            for (Reg r : new ArrayList<>(FirebaseDatabase.regs)) {
                if (r.listener == listener) {
                    r.removed = true;
                    FirebaseDatabase.regs.remove(r);
                }
            }
        }
    }

    DataSnapshot snapshot() {
        synchronized (FirebaseDatabase.LOCK) {
            Object node = FirebaseDatabase.get(path);
            if (!byKey && orderChild == null && start == null && end == null && limit == 0) {
                return new DataSnapshot(new DatabaseReference(path), node, null);
            }
            Map<String, Object> children = children(node);
            return new DataSnapshot(new DatabaseReference(path), children.isEmpty() ? null : new HashMap<>(children),
                    new ArrayList<>(children.keySet()));
        }
    }

    // The children this query selects, in its order.
    private LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                Object v = orderChild != null ? childOf(e.getValue()) : null;
                if (start != null && (orderChild != null ? compareValues(v, start) : compareKeys(e.getKey(), start)) < 0) continue;
                if (end != null && (orderChild != null ? compareValues(v, end) : compareKeys(e.getKey(), end)) > 0) continue;
                list.add(e);
            }
        }
        Collections.sort(list, (a, b) -> {
            int c = orderChild != null ? compareValues(childOf(a.getValue()), childOf(b.getValue())) : 0;
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        if (limit > 0 && list.size() > limit) {
            list = fromLast ? list.subList(list.size() - limit, list.size()) : list.subList(0, limit);
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) out.put(e.getKey(), e.getValue());
        return out;
    }

    private Object childOf(Object node) {
        for (String s : orderChild.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    static int compareValues(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0) return r;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    static Integer intKey(String k) {
        if (!k.matches("-?[1-9][0-9]{0,9}|0")) return null;
        long v = Long.parseLong(k);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Integer) (int) v : null;
    }

    // Keys that are 32-bit integers come first, in numeric order, then the others as strings.
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    // A child listener: remembers what it last saw and is told the differences on every write.
    static final class Reg {
        final Query query;
        final Object listener;
        volatile boolean removed;
        private LinkedHashMap<String, Object> last = new LinkedHashMap<>();

        Reg(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void fire() {
            final ChildEventListener l = (ChildEventListener) listener;
            LinkedHashMap<String, Object> now = query.children(FirebaseDatabase.get(query.path));
            LinkedHashMap<String, Object> old = last;
            last = now;
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    final DataSnapshot s = snap(e.getKey(), e.getValue());
                    post(() -> l.onChildRemoved(s));
                }
            }
            List<String> oldCommon = new ArrayList<>(old.keySet());
            oldCommon.retainAll(now.keySet());
            List<String> newCommon = new ArrayList<>(now.keySet());
            newCommon.retainAll(old.keySet());
            String prev = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                final String k = e.getKey(), p = prev;
                final DataSnapshot s = snap(k, e.getValue());
                if (!old.containsKey(k)) {
                    post(() -> l.onChildAdded(s, p));
                } else if (!e.getValue().equals(old.get(k))) {
                    post(() -> l.onChildChanged(s, p));
                    if (!Objects.equals(before(oldCommon, k), before(newCommon, k))) post(() -> l.onChildMoved(s, p));
                }
                prev = k;
            }
        }

        private static String before(List<String> keys, String k) {
            int i = keys.indexOf(k);
            return i > 0 ? keys.get(i - 1) : null;
        }

        private DataSnapshot snap(String key, Object value) {
            return new DataSnapshot(new DatabaseReference(FirebaseDatabase.join(query.path, key)), value, null);
        }

        private void post(final Runnable r) {
            FirebaseDatabase.post(() -> {
                if (!removed) r.run();
            });
        }
    }
}
