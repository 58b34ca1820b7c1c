/*
 * Holds one process-wide OkHttpClient behind a lazily created singleton. getInstance keeps the
 * application Context, and getOkHttpClient builds the client on its first call, adding an
 * interceptor that reroutes each request when the garronex.http.host system property is set.
 */
package io.garronex.util;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OKHttpSingleTon {

    private static OKHttpSingleTon okHttpSingleTon;
    private static Context mContext;
    private OkHttpClient okHttpClient;

    private OKHttpSingleTon(Context context) {
        this.mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls create one instance; the Context passed to later
     * calls is ignored.
     */
    public static synchronized OKHttpSingleTon getInstance(Context context) {
        if (okHttpSingleTon == null) {
            okHttpSingleTon = new OKHttpSingleTon(context.getApplicationContext());
        }
        return okHttpSingleTon;
    }

    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // The setting garronex.http.host (e.g. http://127.0.0.1:8080) sends every request to that
            // host instead of the one its URL names; unset, requests go where their URLs say.
            String host = System.getProperty("garronex.http.host");
            if (host == null || host.isEmpty()) {
                okHttpClient = new OkHttpClient();
            } else {
                // HttpUrl.get throws IllegalArgumentException for a malformed setting; the client
                // then stays null, so the next call tries again.
                final HttpUrl to = HttpUrl.get(host);
                okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .url(chain.request().url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build())
                                .build());
                    }
                }).build();
            }
        }
        return okHttpClient;
    }
}
