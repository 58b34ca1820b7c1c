// Stand-in for Firebase Functions (com.google.firebase.functions.HttpsCallableReference): runs the registered handler on the main looper.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    /**
     * Firebase sends data as JSON and decodes the answer; here the object reaches the handler, and
     * its return value the result, unconverted.
     */
    public Task<HttpsCallableResult> call(final Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirebaseFunctions.Handler handler = FirebaseFunctions.handler(name);
                if (handler == null) {
                    source.setException(new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null));
                    return;
                }
                try {
                    source.setResult(new HttpsCallableResult(handler.handle(data)));
                } catch (FirebaseFunctionsException e) {
                    source.setException(e);
                } catch (Exception e) {
                    source.setException(new FirebaseFunctionsException(String.valueOf(e.getMessage()), FirebaseFunctionsException.Code.INTERNAL, null, e));
                }
            }
        });
        return source.getTask();
    }
}
