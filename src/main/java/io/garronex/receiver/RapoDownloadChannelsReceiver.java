/*
 * Passes each received result on to another instance of this class chosen with setReceiver; with
 * no target set, the result is dropped.
 */
package io.garronex.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class RapoDownloadChannelsReceiver extends ResultReceiver {
    private static final String TAG = "WorkerResultReceiver";
    private RapoDownloadChannelsReceiver receiver;

    public RapoDownloadChannelsReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(RapoDownloadChannelsReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            // Because the target is the same type, this call runs its onReceiveResult, which
            // forwards again if that instance has a target of its own.
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface DownloadChannelsReceiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
