// Stand-in for Android-RTEditor (com.onegravity.rteditor.api.RTProxyImpl): the activity the editor works for.
package com.onegravity.rteditor.api;

import android.app.Activity;

public class RTProxyImpl {
    private final Activity activity;

    public RTProxyImpl(Activity activity) {
        this.activity = activity;
    }
}
