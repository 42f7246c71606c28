/*
 * When a connectivity broadcast finds a network, resends queued events through the shared Clicks
 * instance, calling sendCache directly rather than on a new thread.
 */
package tr.com.jalrefen.clicks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		if (HCUtil.getConnectivityStatus(context)) {

			Clicks.getInstance(context.getApplicationContext()).sendCache();
		}
	}

}
