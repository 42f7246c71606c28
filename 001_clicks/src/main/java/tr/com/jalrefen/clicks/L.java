/*
 * Logging helpers under one tag: exception and JSON logging follow the logs switch in HCClicks,
 * while wtf always writes and leaves that check to its callers.
 */
package tr.com.jalrefen.clicks;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class L
{
    private static final String TAG = "HCClicks";

    /**
     * The setting of HCClicks.setLogsEnabled; off until an HCClicks exists.
     */
    static boolean isEnabled()
    {
        // False until getInstance has run, so logging is off before the SDK is set up.
        return HCClicks.mInstance != null && HCClicks.mInstance.mIsLogsEnabled;
    }

    protected static void logException(Exception e)
    {
        // String.valueOf turns a null message into "null" instead of passing null.
        if (isEnabled())
            Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void wtf(String log)
    {
        if (TextUtils.isEmpty(log))
            return;
        Log.wtf(TAG, log);
    }

    protected static void logJson(JSONObject jsonObject)
    {
        if (!isEnabled())
            return;
        try
        {
            // Indents nested values by two spaces.
            Log.wtf(TAG, jsonObject.toString(2));
        } catch (Exception e)
        {
            logException(e);
        }
    }
}
