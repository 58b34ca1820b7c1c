// Stand-in for Firebase Realtime Database (in-memory, for running the app here): errors never happen here.
package com.google.firebase.database;

/**
 * No getMessage or toException, unlike Firebase's.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
