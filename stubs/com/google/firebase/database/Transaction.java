// Stand-in for Firebase Realtime Database (in-memory, for running the app here): a read-and-write of one location
// that no other write can come between.
package com.google.firebase.database;

public class Transaction {
    public static Result success(MutableData data) {
        // Keeps only the success flag and ignores data; the real Result carries the data to
        // commit.
        return new Result(true);
    }

    public static class Result {
        final boolean success;

        Result(boolean success) {
            this.success = success;
        }
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }
}
