/*
 * On each broadcast received, asks HCUtil for connectivity and, only when it reports true, calls
 * HCacheHelper.sendCache with the context and L.isEnabled().
 */
package tr.com.jalrefen.clicks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HCConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When this returns false the broadcast is dropped, and nothing is retried here.
        if (HCUtil.getConnectivityStatus(context)) {
            HCacheHelper.sendCache(context, L.isEnabled());
        }
    }
}
