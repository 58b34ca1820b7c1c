// Stand-in for Android-RTEditor (com.onegravity.rteditor.api.RTMediaFactoryImpl): where editor media would be stored.
package com.onegravity.rteditor.api;

import android.content.Context;

public class RTMediaFactoryImpl {
    private final Context context;
    private final boolean externalStorage;

    public RTMediaFactoryImpl(Context context, boolean externalStorage) {
        this.context = context;
        this.externalStorage = externalStorage;
    }
}
