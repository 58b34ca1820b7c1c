// Stand-in for Firebase Functions (com.google.firebase.functions.HttpsCallableResult): what the handler returned.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
