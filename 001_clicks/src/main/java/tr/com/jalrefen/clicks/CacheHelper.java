/*
 * Keeps a queue of undelivered click events as one string in the app's default shared preferences
 * under the key "HttpCacheJson". Records are comma-joined object literals with no surrounding
 * brackets. setCache appends one record, getCache returns the raw text and clearCache empties it.
 * Clicks.sendCache wraps the text in brackets to parse it as an array. It holds the CacheHelper
 * class lock around its read-and-clear, the same monitor setCache locks, so no append can fall
 * between the two.
 */
package tr.com.jalrefen.clicks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class CacheHelper {

    /**
     * Appends one event to the stored list. It throws, leaving the stored text unchanged, if a
     * required key is missing or short_id is not a whole number. Its callers in Clicks catch this.
     */
    public static synchronized void setCache(final Context context, final JSONObject jsonObject) throws Exception {
        // This is a read-modify-write of the whole list. Each call copies the stored text and
        // appends one record, one call at a time.
        StringBuilder httpCache = new StringBuilder(getCache(context));

        // The comma goes only between records, so the text never starts with one: "" becomes
        // "{...}", and the next call makes it "{...},{...}".
        if (!httpCache.toString().equals("")) {

            httpCache.append(",");

        }

        // Keys are bare and values single-quoted, so org.json's lenient parser is needed to read
        // this back. sendCache reads exactly these keys, so a key added here must be added there
        // too. A missing key makes getString throw and nothing is stored. short_id must parse as a
        // long. Backslashes and single quotes in a value are escaped, so any text reads back.
        httpCache.append('{')
                .append("action: '").append(HCUtil.escapeQuotes(jsonObject.getString("action"))).append("',")
                .append("base_url: '").append(HCUtil.escapeQuotes(jsonObject.getString("base_url"))).append("',")
                .append("browser_language: '").append(HCUtil.escapeQuotes(jsonObject.getString("browser_language"))).append("',")
                .append("domain: '").append(HCUtil.escapeQuotes(jsonObject.getString("domain"))).append("',")
                .append("eventName: '").append(HCUtil.escapeQuotes(jsonObject.getString("eventName"))).append("',")
                .append("event_time: '").append(HCUtil.escapeQuotes(jsonObject.getString("event_time"))).append("',")
                .append("global_id: '").append(HCUtil.escapeQuotes(jsonObject.getString("global_id"))).append("',")
                .append("hurpass_id: '").append(HCUtil.escapeQuotes(jsonObject.getString("hurpass_id"))).append("',")
                .append("label: '").append(HCUtil.escapeQuotes(jsonObject.getString("label"))).append("',")
                .append("mobile: '").append(HCUtil.escapeQuotes(jsonObject.getString("mobile"))).append("',")
                .append("newsCategory: '").append(HCUtil.escapeQuotes(jsonObject.getString("newsCategory"))).append("',")
                .append("pathname: '").append(HCUtil.escapeQuotes(jsonObject.getString("pathname"))).append("',")
                .append("portal: '").append(HCUtil.escapeQuotes(jsonObject.getString("portal"))).append("',")
                .append("query_params: '").append(HCUtil.escapeQuotes(jsonObject.getString("query_params"))).append("',")
                .append("referrer: '").append(HCUtil.escapeQuotes(jsonObject.getString("referrer"))).append("',")
                .append("resolution: '").append(HCUtil.escapeQuotes(jsonObject.getString("resolution"))).append("',")
                .append("session_id: '").append(HCUtil.escapeQuotes(jsonObject.getString("session_id"))).append("',")
                .append("article_id: '").append(HCUtil.escapeQuotes(jsonObject.getString("article_id"))).append("',")
                .append("category: '").append(HCUtil.escapeQuotes(jsonObject.getString("category"))).append("',")
                .append("short_id: '").append(Long.valueOf(jsonObject.getString("short_id")).toString()).append("',")
                .append("app_id: '").append(HCUtil.escapeQuotes(jsonObject.getString("app_id"))).append("',")
                .append("screen_name: '").append(HCUtil.escapeQuotes(jsonObject.getString("screen_name"))).append("',")
                .append("page_title: '").append(HCUtil.escapeQuotes(jsonObject.optString("page_title"))).append("',")
                .append("version: '").append(HCUtil.escapeQuotes(jsonObject.getString("version"))).append("'")
                .append("}");

        // apply() writes to disk later but updates the in-memory preferences at once, so the next
        // getCache already sees this record.
        SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();

        mPreferencesEditor.putString("HttpCacheJson",
                httpCache.toString());

        mPreferencesEditor.apply();
    }

    /**
     * Returns "" when nothing has been stored yet or after clearCache.
     */
    public static String getCache(final Context context) {

        SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        return mPreferences
                .getString("HttpCacheJson", "");

    }

    /**
     * Stores "" rather than removing the key, and getCache gives the same result either way. A
     * caller that reads and then clears should hold the CacheHelper class lock, as sendCache does,
     * so no record appended between the two calls is wiped.
     */
    public static void clearCache(final Context context) {

	    SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();

        mPreferencesEditor.putString("HttpCacheJson",
                "");

        mPreferencesEditor.apply();

    }

}
