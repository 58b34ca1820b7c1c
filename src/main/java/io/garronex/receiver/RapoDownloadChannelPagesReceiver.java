/*
 * Forwards each received result to another instance of this same class, set through setReceiver,
 * which runs its own onReceiveResult on it; with none set, the result is dropped.
 */
package io.garronex.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class RapoDownloadChannelPagesReceiver extends ResultReceiver {
    private static final String TAG = "@RapoPagesDownload";
    private RapoDownloadChannelPagesReceiver receiver;

    public void setReceiver(RapoDownloadChannelPagesReceiver receiver) {
        this.receiver = receiver;
    }

    public RapoDownloadChannelPagesReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
