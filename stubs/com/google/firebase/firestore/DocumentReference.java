// Stand-in for Cloud Firestore (in-memory, for running the app here): one document path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(FirebaseFirestore.clean(path + "/" + collectionPath));
    }

    public Task<DocumentSnapshot> get() {
        synchronized (FirebaseFirestore.LOCK) {
            // The task is already complete when returned; the real get completes later, after
            // reading the cache or server.
            return Tasks.forResult(new DocumentSnapshot(this, FirebaseFirestore.docs.get(path)));
        }
    }

    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> d = (Map<String, Object>) FirebaseFirestore.encode(data, Timestamp.now());
        synchronized (FirebaseFirestore.LOCK) {
            Map<String, Object> old = FirebaseFirestore.docs.get(path);
            // Null options mean a plain overwrite here; the real two-argument set throws when
            // options are null.
            FirebaseFirestore.put(path, options != null && old != null ? merge((Map<String, Object>) FirebaseFirestore.copy(old), d) : d);
        }
        return Tasks.forResult(null);
    }

    private static Map<String, Object> merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object cur = into.get(e.getKey());
            if (cur instanceof Map && e.getValue() instanceof Map) merge((Map<String, Object>) cur, (Map<String, Object>) e.getValue());
            else into.put(e.getKey(), e.getValue());
        }
        return into;
    }

    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseFirestore.LOCK) {
            if (!FirebaseFirestore.docs.containsKey(path)) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
            applyUpdate(data);
        }
        return Tasks.forResult(null);
    }

    // Keys are dotted field paths; the maps on the way are made as needed.
    void applyUpdate(Map<String, Object> data) {
        Timestamp now = Timestamp.now();
        Map<String, Object> doc = (Map<String, Object>) FirebaseFirestore.copy(FirebaseFirestore.docs.get(path));
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String[] parts = e.getKey().split("\\.");
            Map<String, Object> m = doc;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(m.get(parts[i]) instanceof Map)) m.put(parts[i], new HashMap<String, Object>());
                m = (Map<String, Object>) m.get(parts[i]);
            }
            m.put(parts[parts.length - 1], FirebaseFirestore.encode(e.getValue(), now));
        }
        FirebaseFirestore.put(path, doc);
    }

    public Task<Void> delete() {
        FirebaseFirestore.put(path, null);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Reg r = new Reg(this, listener);
        synchronized (FirebaseFirestore.LOCK) {
            FirebaseFirestore.regs.add(r);
            r.send(FirebaseFirestore.docs.get(path));
        }
        return r;
    }

    // A document listener: gets the document now and after every change of it.
    static final class Reg implements ListenerRegistration {
        final String path;
        private final DocumentReference ref;
        private final EventListener<DocumentSnapshot> listener;
        volatile boolean removed;

        Reg(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
            this.ref = ref;
            this.path = ref.path;
            this.listener = listener;
        }

        void send(Map<String, Object> data) {
            final DocumentSnapshot s = new DocumentSnapshot(ref, data);
            FirebaseFirestore.post(() -> {
                if (!removed) listener.onEvent(s, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.LOCK) {
                FirebaseFirestore.regs.remove(this);
            }
        }
    }
}
