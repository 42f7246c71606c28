/*
 * Static helpers: a connectivity check, a UTC timestamp with milliseconds, and an escaper for
 * values placed in single-quoted records.
 */
package tr.com.jalrefen.clicks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

class HCUtil
{
    /**
     * True when the active network is connected.
     */
    static boolean getConnectivityStatus(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline instead of throwing.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The current time in UTC, in the event_time format of both APIs.
     */
    static String getTimeDateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Without this the literal Z would label local time: 12:00 at GMT+03:00 formats as
        // 09:00:00.000Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(Calendar.getInstance().getTime());
    }

    /**
     * The value with its backslashes and single quotes escaped, to stand between the single quotes
     * of a kept record.
     */
    static String escapeQuotes(String value)
    {
        // Backslashes are doubled first, so those added before quotes stay single: a'b\c becomes
        // a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
