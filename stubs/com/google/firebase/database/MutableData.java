// Stand-in for Firebase Realtime Database (in-memory, for running the app here): the value a transaction changes.
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // Stores any object as given, with no type check; the real setValue throws on values it
        // cannot convert.
        this.value = value;
    }
}
