package tr.com.jalrefen.clicks;

import android.text.TextUtils;

import org.json.JSONObject;

public class L
{
    protected static void logException(Exception e)
    {
    }

    public static void wtf(String log)
    {
        if (TextUtils.isEmpty(log))
            return;
    }

    protected static void logJson(JSONObject jsonObject)
    {
    }
}
