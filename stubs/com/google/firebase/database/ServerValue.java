// Stand-in for Firebase Realtime Database (in-memory, for running the app here): the stand-in writes now as a Long.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
