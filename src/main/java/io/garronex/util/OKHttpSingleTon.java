package io.garronex.util;

import android.content.Context;

import okhttp3.OkHttpClient;

public class OKHttpSingleTon {

    private static OKHttpSingleTon okHttpSingleTon;
    private static Context mContext;
    private OkHttpClient okHttpClient;

    private OKHttpSingleTon(Context context) {
        this.mContext = context;
    }

    public static synchronized OKHttpSingleTon getInstance(Context context) {
        if (okHttpSingleTon == null) {
            // Only the application context is kept, so no Activity is retained. Contexts passed on
            // later calls are ignored.
            okHttpSingleTon = new OKHttpSingleTon(context.getApplicationContext());
        }
        return okHttpSingleTon;
    }

    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }
}
