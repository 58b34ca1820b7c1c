// Stand-in for SimpleCropView (com.isseiaoki.simplecropview.callback.SaveCallback).
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri uri);

    void onError(Throwable e);
}
