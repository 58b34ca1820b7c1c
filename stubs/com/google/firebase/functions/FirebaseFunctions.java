// Stand-in for Firebase Functions (com.google.firebase.functions.FirebaseFunctions): the app's backend is not here; each call goes to a handler registered under its name.
package com.google.firebase.functions;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();
    private static final Map<String, Handler> handlers = new HashMap<>();

    public interface Handler {
        Object handle(Object data) throws Exception;
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    // The one way to give a callable an answer (tests and runs).
    public static synchronized void registerHandler(String name, Handler handler) {
        handlers.put(name, handler);
    }

    public static synchronized void resetForTests() {
        handlers.clear();
    }

    static synchronized Handler handler(String name) {
        return handlers.get(name);
    }

    /**
     * Firebase calls the deployed function over HTTPS; here the reference only looks up the
     * registered handler.
     */
    public HttpsCallableReference getHttpsCallable(@NonNull String name) {
        return new HttpsCallableReference(name);
    }
}
