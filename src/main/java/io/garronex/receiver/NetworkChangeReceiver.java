/*
 * Turns each system connectivity-change broadcast into an app-level notification. It asks
 * NetworkUtil for a status code and packs a Bundle with receiver set to network_status and data
 * holding status 0 or 1. It then sends the same intent under four app action names.
 */
package io.garronex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.garronex.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public NetworkChangeReceiver() {}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		int status_code = NetworkUtil.getConnectivityStatus(context);
		Log.d("@NetworkDebug", "Got network receiver!");

		Intent netIntent = new Intent("io.garronex.call");
		Bundle notification = new Bundle();
		notification.putString("receiver", "network_status");
		Bundle notificationParameters = new Bundle();

		if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
			// Only 0 counts as disconnected; every other code from NetworkUtil is reported as
			// status 1.
			if (status_code == 0) {
				Log.d("@NetworkDebug", "Network not connected!!!");
				notificationParameters.putInt("status", 0);
			} else {
				Log.d("@NetworkDebug", "Network connected!!!");
				notificationParameters.putInt("status", 1);
			}

			notification.putBundle("data", notificationParameters);
			netIntent.putExtras(notification);
			context.sendBroadcast(netIntent);

			// The extras stay attached when the action changes, so all four broadcasts carry
			// identical data.
			netIntent.setAction("io.garronex.channel");
			context.sendBroadcast(netIntent);

			netIntent.setAction("io.garronex.chat");
			context.sendBroadcast(netIntent);

			netIntent.setAction("io.garronex.settings");
			context.sendBroadcast(netIntent);
		}
	}
}
