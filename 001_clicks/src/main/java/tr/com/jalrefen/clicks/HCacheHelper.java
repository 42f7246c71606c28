/*
 * Keeps unsent events in the default SharedPreferences as one string and replays them later.
 * setCache appends each event as a single-quoted object literal, with a comma between entries;
 * sendCache takes the whole string, clears it, wraps it in brackets, parses it with JSONArray, and
 * then rebuilds and posts each event through HCServiceHelper.sendData. Both methods touch the
 * store under the HCacheHelper.class lock (setCache is static synchronized), so an event cached
 * while a replay runs lands in the freshly cleared store and is not wiped. Any event that fails
 * during replay is cached again by sendData.
 */
package tr.com.jalrefen.clicks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class HCacheHelper
{
    /**
     * Reads the event's fields back with getString, so a key missing from jsonObject throws, is
     * caught below, and that event is not cached; only page_title uses optString, because it is
     * absent when unset.
     */
    static synchronized void setCache(Context context, JSONObject jsonObject, boolean isLogEnabled)
    {
        try
        {
            // The stored string has no enclosing brackets; a comma is added only when at least one
            // entry already exists, so the list never starts with a comma.
            StringBuilder currentCache = new StringBuilder(getCache(context));
            if (!currentCache.toString().equals(""))
            {
                currentCache.append(",");
            }

            // Produces text like {action: 'click',base_url: 'x',...,version: '1'}: keys are bare
            // words and values are single-quoted, a form Android's lenient JSON tokenizer accepts
            // when sendCache parses it. Each string value passes through HCUtil.escapeQuotes
            // before being quoted. short_id is read as text and put through Long.valueOf, which
            // throws for non-numeric text and otherwise writes the number inside quotes. The last
            // field ends with a lone quote instead of JSON_VALUE_END, so no comma comes before the
            // closing brace.
            currentCache.append('{').
                    append(HCConstants.KEY_ACTION).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_ACTION))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_BASE_URL).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_BASE_URL))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_LANGUAGE).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_LANGUAGE))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_DOMAIN).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_DOMAIN))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_EVENT_NAME).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_EVENT_NAME))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_EVENT_TIME).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_EVENT_TIME))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_GLOBAL_ID).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_GLOBAL_ID))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_HURPASS_ID).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_HURPASS_ID))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_LABEL).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_LABEL))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_MOBILE).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_MOBILE))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_NEWS_CATEGORY).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_NEWS_CATEGORY))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_PATH_NAME).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_PATH_NAME))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_PORTAL).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_PORTAL))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_QUERY_PARAMS).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_QUERY_PARAMS))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_REFERRER).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_REFERRER))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_RESOLUTION).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_RESOLUTION))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_SESSION_ID).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_SESSION_ID))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_ARTICLE_ID).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_ARTICLE_ID))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_CATEGORY).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_CATEGORY))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_SHORT_ID).append(JSON_KEY_VALUE_SEPARATOR).append(Long.valueOf(jsonObject.getString(HCConstants.KEY_SHORT_ID)).toString()).append(JSON_VALUE_END).
                    append(HCConstants.KEY_APP_ID).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_APP_ID))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_SCREEN_NAME).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_SCREEN_NAME))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_PAGE_TITLE).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.optString(HCConstants.KEY_PAGE_TITLE))).append(JSON_VALUE_END).
                    append(HCConstants.KEY_VERSION).append(JSON_KEY_VALUE_SEPARATOR).append(HCUtil.escapeQuotes(jsonObject.getString(HCConstants.KEY_VERSION))).append("'").
                    append("}");

            // The whole list is rewritten on every append; apply() updates the in-memory
            // preferences at once and writes to disk in the background, so the next getCache in
            // this process sees the new value.
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();
            mPreferencesEditor.putString(HTTP_CACHE_KEY, currentCache.toString());
            mPreferencesEditor.apply();
            if (isLogEnabled)
            {
                L.wtf("Succeed to cache data.");
            }
        } catch (Exception e)
        {
            if (isLogEnabled)
            {
                L.wtf("Failed to cache data!");
            }
            L.logException(e);
        }
    }

    /**
     * Returns "" when nothing is stored, the same value clearCache writes, so callers test for ""
     * to mean an empty store.
     */
    private static String getCache(Context context)
    {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mPreferences.getString(HTTP_CACHE_KEY, HTTP_CACHE_DEFAULT);
    }

    /**
     * Not synchronized itself; it is called only inside the locked block in sendCache.
     */
    private static void clearCache(Context context)
    {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.putString(HTTP_CACHE_KEY, HTTP_CACHE_DEFAULT);
        mPreferencesEditor.apply();
    }

    /**
     * Sends one network request per cached event, synchronously; HCClicks calls it from its worker
     * thread just before it posts a new event.
     */
    static void sendCache(Context context, boolean isLogEnabled)
    {
        String mHttpCache;
        // Reading and clearing under the same lock as setCache means no append can land between
        // the two steps and be erased.
        synchronized (HCacheHelper.class)
        {
            mHttpCache = getCache(context);
            clearCache(context);
        }
        if (!mHttpCache.equals(""))
        {
            // The brackets turn the comma-separated entries into an array, e.g. "{a},{b}" becomes
            // "[{a},{b}]".
            mHttpCache = "[" + mHttpCache + "]";
            try
            {
                JSONArray sourceJsonArray = new JSONArray(mHttpCache);
                for (int i = 0; i < sourceJsonArray.length(); i++)
                {
                    JSONObject json_data = sourceJsonArray.getJSONObject(i);
                    // Each entry is copied field by field into a fresh object so the request body
                    // has the same keys as a live event; event_time keeps its original value, and
                    // short_id goes out as text because it is read with getString.
                    JSONObject tempJsonObj = new JSONObject();
                    tempJsonObj.put(HCConstants.KEY_ACTION, json_data.getString(HCConstants.KEY_ACTION));
                    tempJsonObj.put(HCConstants.KEY_BASE_URL, json_data.getString(HCConstants.KEY_BASE_URL));
                    tempJsonObj.put(HCConstants.KEY_LANGUAGE, json_data.getString(HCConstants.KEY_LANGUAGE));
                    tempJsonObj.put(HCConstants.KEY_DOMAIN, json_data.getString(HCConstants.KEY_DOMAIN));
                    tempJsonObj.put(HCConstants.KEY_EVENT_NAME, json_data.getString(HCConstants.KEY_EVENT_NAME));
                    tempJsonObj.put(HCConstants.KEY_EVENT_TIME, json_data.getString(HCConstants.KEY_EVENT_TIME));
                    tempJsonObj.put(HCConstants.KEY_GLOBAL_ID, json_data.getString(HCConstants.KEY_GLOBAL_ID));
                    tempJsonObj.put(HCConstants.KEY_HURPASS_ID, json_data.getString(HCConstants.KEY_HURPASS_ID));
                    tempJsonObj.put(HCConstants.KEY_LABEL, json_data.getString(HCConstants.KEY_LABEL));
                    tempJsonObj.put(HCConstants.KEY_MOBILE, json_data.getString(HCConstants.KEY_MOBILE));
                    tempJsonObj.put(HCConstants.KEY_NEWS_CATEGORY, json_data.getString(HCConstants.KEY_NEWS_CATEGORY));
                    tempJsonObj.put(HCConstants.KEY_PATH_NAME, json_data.getString(HCConstants.KEY_PATH_NAME));
                    tempJsonObj.put(HCConstants.KEY_PORTAL, json_data.getString(HCConstants.KEY_PORTAL));
                    tempJsonObj.put(HCConstants.KEY_QUERY_PARAMS, json_data.getString(HCConstants.KEY_QUERY_PARAMS));
                    tempJsonObj.put(HCConstants.KEY_REFERRER, json_data.getString(HCConstants.KEY_REFERRER));
                    tempJsonObj.put(HCConstants.KEY_RESOLUTION, json_data.getString(HCConstants.KEY_RESOLUTION));
                    tempJsonObj.put(HCConstants.KEY_SESSION_ID, json_data.getString(HCConstants.KEY_SESSION_ID));
                    tempJsonObj.put(HCConstants.KEY_ARTICLE_ID, json_data.getString(HCConstants.KEY_ARTICLE_ID));
                    tempJsonObj.put(HCConstants.KEY_CATEGORY, json_data.getString(HCConstants.KEY_CATEGORY));
                    tempJsonObj.put(HCConstants.KEY_SHORT_ID, json_data.getString(HCConstants.KEY_SHORT_ID));
                    tempJsonObj.put(HCConstants.KEY_APP_ID, json_data.getString(HCConstants.KEY_APP_ID));
                    tempJsonObj.put(HCConstants.KEY_SCREEN_NAME, json_data.getString(HCConstants.KEY_SCREEN_NAME));
                    tempJsonObj.put(HCConstants.KEY_PAGE_TITLE, json_data.optString(HCConstants.KEY_PAGE_TITLE));
                    tempJsonObj.put(HCConstants.KEY_VERSION, json_data.getString(HCConstants.KEY_VERSION));
                    // A failed send has already put this entry back in the cache inside sendData,
                    // so it is retried on the next online launchData; the loop moves on to the
                    // next entry either way.
                    int statusCode = HCServiceHelper.sendData(tempJsonObj, context, isLogEnabled);
                    if (statusCode != HttpURLConnection.HTTP_OK)
                    {
                        if (isLogEnabled)
                        {
                            L.wtf("Failed to send a cached data! It is cached again.");
                        }
                    } else
                    {
                        if (isLogEnabled)
                        {
                            L.wtf("Succeed to send a cached data.");
                        }
                    }
                }
            } catch (Exception e)
            {
                L.logException(e);
            }
        }
    }

    /**
     * Used only by setCache to build the single-quoted entry format; the comma in JSON_VALUE_END
     * separates fields within an entry, not entries.
     */
    public static final String JSON_KEY_VALUE_SEPARATOR = ": '",
            JSON_VALUE_END = "',";

    /**
     * The preference key, and the empty default that marks an empty store.
     */
    private static final String HTTP_CACHE_KEY = "HttpCacheJson",
            HTTP_CACHE_DEFAULT = "";
}
