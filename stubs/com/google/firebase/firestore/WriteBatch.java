// Stand-in for Cloud Firestore (in-memory, for running the app here): updates applied all together or not at all.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final List<DocumentReference> refs = new ArrayList<>();
    private final List<Map<String, Object>> updates = new ArrayList<>();

    WriteBatch() {
    }

    public WriteBatch update(DocumentReference ref, Map<String, Object> data) {
        refs.add(ref);
        updates.add(data);
        return this;
    }

    /**
     * Firestore refuses a batch once it has been committed; this one can be extended and committed
     * again.
     */
    public Task<Void> commit() {
        synchronized (FirebaseFirestore.LOCK) {
            for (DocumentReference ref : refs) {
                if (!FirebaseFirestore.docs.containsKey(ref.path)) {
                    return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + ref.path));
                }
            }
            for (int i = 0; i < refs.size(); i++) refs.get(i).applyUpdate(updates.get(i));
        }
        return Tasks.forResult(null);
    }
}
