// Stand-in for Cloud Firestore (in-memory, for running the app here): filters, ordering, cursor and limit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    final String coll;
    private final List<Object[]> filters = new ArrayList<>();
    private final List<Object[]> orders = new ArrayList<>();
    private long limit;
    private DocumentSnapshot after;

    Query(String coll) {
        this.coll = coll;
    }

    private Query with(Object[] filter, Object[] order) {
        Query q = new Query(coll);
        q.filters.addAll(filters);
        q.orders.addAll(orders);
        q.limit = limit;
        q.after = after;
        if (filter != null) q.filters.add(filter);
        if (order != null) q.orders.add(order);
        return q;
    }

    private Query where(String field, String op, Object value) {
        return with(new Object[]{field, op, FirebaseFirestore.encode(value, Timestamp.now())}, null);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query orderBy(String field, Direction direction) {
        return with(null, new Object[]{field, direction == Direction.DESCENDING});
    }

    /**
     * Any n is accepted, and 0 or a negative n means no limit here; the real limit throws
     * IllegalArgumentException unless n is positive.
     */
    public Query limit(long n) {
        Query q = with(null, null);
        q.limit = n;
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = with(null, null);
        q.after = snapshot;
        return q;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        List<Object[]> order = new ArrayList<>(orders);
        for (Object[] f : filters) {
            if (order.isEmpty() && !"==".equals(f[1]) && !"array-contains".equals(f[1])) order.add(new Object[]{f[0], false});
        }
        synchronized (FirebaseFirestore.LOCK) {
            for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.docs.entrySet()) {
                String p = e.getKey();
                if (!p.startsWith(coll + "/") || p.indexOf('/', coll.length() + 1) >= 0 || !matches(e.getValue(), order)) continue;
                list.add(new QueryDocumentSnapshot(new DocumentReference(p), e.getValue()));
            }
        }
        final boolean lastDesc = !order.isEmpty() && (Boolean) order.get(order.size() - 1)[1];
        Comparator<DocumentSnapshot> cmp = (a, b) -> {
            for (Object[] o : order) {
                int c = FirebaseFirestore.compare(FirebaseFirestore.field(a.data, (String) o[0]), FirebaseFirestore.field(b.data, (String) o[0]));
                if (c != 0) return (Boolean) o[1] ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return lastDesc ? -c : c;
        };
        Collections.sort(list, cmp);
        // A snapshot of a document that does not exist is ignored as a cursor here; the real
        // startAfter throws IllegalArgumentException for it.
        if (after != null && after.data != null) {
            List<QueryDocumentSnapshot> rest = new ArrayList<>();
            for (QueryDocumentSnapshot d : list) if (cmp.compare(d, after) > 0) rest.add(d);
            list = rest;
        }
        if (limit > 0 && list.size() > limit) list = list.subList(0, (int) limit);
        return Tasks.forResult(new QuerySnapshot(list));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Reg r = new Reg(this, listener);
        synchronized (FirebaseFirestore.LOCK) {
            FirebaseFirestore.queryRegs.add(r);
            r.send();
        }
        return r;
    }

    // A query listener: gets the result now and after every change of a document in its collection.
    static final class Reg implements ListenerRegistration {
        final Query query;
        private final EventListener<QuerySnapshot> listener;
        volatile boolean removed;

        Reg(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        boolean follows(String path) {
            return path.startsWith(query.coll + "/") && path.indexOf('/', query.coll.length() + 1) < 0;
        }

        /**
         * Runs after any write to a document of the collection, so the listener can get an
         * unchanged result, even for a document the query excludes; the real SDK raises no event
         * when neither the result nor its metadata changed.
         */
        void send() {
            final QuerySnapshot s = query.get().getResult();
            FirebaseFirestore.post(() -> {
                if (!removed) listener.onEvent(s, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.LOCK) {
                FirebaseFirestore.queryRegs.remove(this);
            }
        }
    }

    private boolean matches(Map<String, Object> data, List<Object[]> order) {
        for (Object[] o : order) {
            if (FirebaseFirestore.field(data, (String) o[0]) == FirebaseFirestore.MISSING) return false;
        }
        for (Object[] f : filters) {
            Object v = FirebaseFirestore.field(data, (String) f[0]);
            Object x = f[2];
            if (v == FirebaseFirestore.MISSING) return false;
            if ("array-contains".equals(f[1])) {
                boolean found = false;
                if (v instanceof List) for (Object o : (List<?>) v) found |= FirebaseFirestore.same(o, x);
                if (!found) return false;
            } else if ("==".equals(f[1])) {
                if (!FirebaseFirestore.same(v, x)) return false;
            } else {
                if (FirebaseFirestore.rank(v) != FirebaseFirestore.rank(x)) return false;
                int c = FirebaseFirestore.compare(v, x);
                if (">".equals(f[1]) ? c <= 0 : c < 0) return false;
            }
        }
        return true;
    }

    public enum Direction {
        ASCENDING, DESCENDING
    }
}
