/*
 * Posts one event as a JSON body over HttpURLConnection and falls back to HCacheHelper.setCache
 * whenever it gets no 200 reply. It returns the status code so that HCacheHelper.sendCache can
 * report on each replayed event.
 */
package tr.com.jalrefen.clicks;

import android.content.Context;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class HCServiceHelper
{
    /**
     * Returns -1 when offline or when an exception is thrown before a response code is read, and
     * otherwise the server's code; in every case except 200 the event is cached again.
     */
    static int sendData(JSONObject jsonObject, Context context, boolean isLogEnabled)
    {
        int statusCode = -1;
        HttpURLConnection connection = null;
        try
        {
            if (HCUtil.getConnectivityStatus(context))
            {
                URL url = new URL(HCConstants.service_url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/json");

                // 60*60*24*28 = 2,419,200 seconds, that is 28 days.
                int maxStale = 60 * 60 * 24 * 28;
                connection.addRequestProperty("Cache-Control", "max-stale=" + maxStale);
                connection.setUseCaches(true);

                connection.setAllowUserInteraction(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(true);
                connection.connect();

                // The body is written after connecting, and the writer is closed before
                // getResponseCode, which waits for the reply.
                OutputStream os = connection.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                osw.write(jsonObject.toString());
                osw.flush();
                osw.close();

                statusCode = connection.getResponseCode();
                // Any code other than 200, other 2xx codes included, counts as a failure and
                // caches the event.
                if (statusCode != HttpURLConnection.HTTP_OK)
                {
                    if (isLogEnabled)
                    {
                        L.wtf("Failed to send data! - Server response code : " + statusCode);
                    }
                    HCacheHelper.setCache(context, jsonObject, isLogEnabled);
                } else
                {
                    if (isLogEnabled)
                    {
                        L.wtf("Succeed to send data!");
                    }
                }
            } else
            {
                if (isLogEnabled)
                {
                    L.wtf("Failed to send data! - Please check your internet connection.");
                }
                HCacheHelper.setCache(context, jsonObject, isLogEnabled);
            }
        } catch (Exception e)
        {
            L.logException(e);
            HCacheHelper.setCache(context, jsonObject, isLogEnabled);
        }
        // Runs after both success and a caught failure, so the connection is released on every
        // path that returns normally.
        if (connection != null)
        {
            connection.disconnect();
        }
        return statusCode;
    }
}
