/*
 * Forwards each result delivered on the constructor's Handler to the Receiver set through
 * setReceiver, calling its onInitDataReceiveResult; with no Receiver set, results are dropped.
 */
package io.garronex.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class RapoDownloadInitialDataReceiver extends ResultReceiver {
    private static final String TAG = "RapoDownloadInitialDataReceiver";
    private Receiver mReceiver;

    public RapoDownloadInitialDataReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if(mReceiver != null) {
            mReceiver.onInitDataReceiveResult(resultCode, resultData);
        }
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        void onInitDataReceiveResult(int resultCode, Bundle resultData);
    }
}
