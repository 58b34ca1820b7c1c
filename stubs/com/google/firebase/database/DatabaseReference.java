// Stand-in for Firebase Realtime Database (in-memory, for running the app here): a location in the tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference("");
    }

    public Task<Void> removeValue() {
        FirebaseDatabase.write(path, Collections.singletonMap("", null));
        return Tasks.forResult(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public void setValue(Object value, CompletionListener listener) {
        FirebaseDatabase.write(path, Collections.singletonMap("", value));
        done(listener);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        FirebaseDatabase.write(path, update);
        done(listener);
    }

    // Runs the handler on the value now stored and writes its result before any other write can come.
    public void runTransaction(final Transaction.Handler handler) {
        final boolean committed;
        synchronized (FirebaseDatabase.LOCK) {
            MutableData data = new MutableData(new DataSnapshot(this, FirebaseDatabase.get(path), null).getValue());
            // The handler runs once, under the lock, on the stored value. Firebase may call
            // doTransaction several times, first with a cached or null value, and retries on
            // conflicts.
            committed = handler.doTransaction(data).success;
            if (committed) FirebaseDatabase.write(path, Collections.singletonMap("", data.getValue()));
        }
        FirebaseDatabase.post(() -> handler.onComplete(null, committed, new DataSnapshot(this, FirebaseDatabase.get(path), null)));
    }

    private void done(final CompletionListener listener) {
        // Always reports success, whereas Firebase passes a DatabaseError when a write is
        // rejected.
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    @Override
    public String toString() {
        return "memory://database/" + path;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
