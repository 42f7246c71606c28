/*
 * Entry point of the event SDK: one shared instance takes a ConfigInformation, turns it into a
 * JSONObject on a new thread, and either posts it or stores it for later. Offline, the event goes
 * to HCacheHelper; online, previously cached events are replayed through HCacheHelper.sendCache
 * before HCServiceHelper posts the new one. The logging flag set here is passed down to those
 * helpers and is also read by L through the static instance.
 */
package tr.com.jalrefen.clicks;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONObject;

public class HCClicks
{
    /**
     * Package-visible so L can read the logging flag; null until the first getInstance call.
     */
    static HCClicks mInstance = null;
    private Context mApplicationContext;
    boolean mIsLogsEnabled = false;

    private HCClicks()
    {
    }

    private HCClicks(Context applicationContext)
    {
        mApplicationContext = applicationContext;
    }

    /**
     * Only the first call creates the instance, so its context serves all later events and later
     * contexts are ignored; keeping the application context stops the singleton from holding on to
     * an Activity that was passed in.
     */
    public static HCClicks getInstance(Context context)
    {
        if (mInstance == null)
            mInstance = new HCClicks(context.getApplicationContext());
        return mInstance;
    }

    /**
     * Enables or disables SDK logging.
     *
     * @param enabled true to enable logging
     */
    public void setLogsEnabled(boolean enabled)
    {
        this.mIsLogsEnabled = enabled;
    }

    /**
     * Sends the event on a background thread, or caches it when offline.
     *
     * @param config event information, see {@link ConfigInformation}
     */
    public void launchData(final ConfigInformation config)
    {
        try
        {
            // Each call starts its own thread, so events can be handled concurrently;
            // HCacheHelper's class lock serialises cache reads and writes between them.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject jsonObject = getDataAsJsonObject(config);
                    // Connectivity is checked here and again inside sendData, so an event is still
                    // cached if the connection drops in between.
                    if (!HCUtil.getConnectivityStatus(mApplicationContext))
                    {
                        HCacheHelper.setCache(mApplicationContext, jsonObject, mIsLogsEnabled);
                    } else
                    {
                        // Cached events are flushed before the new one is sent, so they reach the
                        // server ahead of it; any that fails is cached again by sendData.
                        HCacheHelper.sendCache(mApplicationContext, mIsLogsEnabled);
                        HCServiceHelper.sendData(jsonObject, mApplicationContext, mIsLogsEnabled);
                        L.logJson(jsonObject);
                    }
                }
            }).start();
        } catch (Exception e)
        {
            L.logException(e);
        }
    }

    /**
     * Fills empty fields with defaults directly on the given config, so a reused config keeps
     * those values, then copies every field into a JSON object under the HCConstants keys and
     * stamps the event time.
     */
    private JSONObject getDataAsJsonObject(ConfigInformation config)
    {
        DisplayMetrics display = mApplicationContext.getResources().getDisplayMetrics();
        int width = display.widthPixels;
        int height = display.heightPixels;

        if (TextUtils.isEmpty(config.browser_language))
        {
            config.browser_language = Locale.getDefault().getLanguage();
        }
        if (TextUtils.isEmpty(config.session_id))
        {
            config.session_id = "307173786684870";
        }
        if (TextUtils.isEmpty(config.resolution))
        {
            // For example, a 1080 by 1920 pixel display gives "1080x1920".
            config.resolution = width + "x" + height;
        }
        if (TextUtils.isEmpty(config.app_id))
        {
            // TextUtils.isEmpty is also true for null, so this turns a null app_id into "" and
            // keeps the key in the JSON; screen_name below works the same way.
            config.app_id = "";
        }
        if (TextUtils.isEmpty(config.screen_name))
        {
            config.screen_name = "";
        }
        if (TextUtils.isEmpty(config.version))
        {
            config.version = "1";
        }
        JSONObject jsonObject = new JSONObject();
        try
        {
            // On Android's JSONObject a null value removes the key rather than storing it, so
            // fields left null, such as an unset page_title, are absent from the result.
            jsonObject.put(HCConstants.KEY_ACTION, config.action);
            jsonObject.put(HCConstants.KEY_BASE_URL, config.base_url);
            jsonObject.put(HCConstants.KEY_LANGUAGE, config.browser_language);
            jsonObject.put(HCConstants.KEY_DOMAIN, config.domain);
            jsonObject.put(HCConstants.KEY_EVENT_NAME, config.event_name);
            jsonObject.put(HCConstants.KEY_EVENT_TIME, HCUtil.getTimeDateFormat());
            jsonObject.put(HCConstants.KEY_GLOBAL_ID, config.global_id);
            jsonObject.put(HCConstants.KEY_HURPASS_ID, config.hur_pass_id);
            jsonObject.put(HCConstants.KEY_LABEL, config.label);
            jsonObject.put(HCConstants.KEY_MOBILE, config.mobile);
            jsonObject.put(HCConstants.KEY_NEWS_CATEGORY, config.newsCategory);
            jsonObject.put(HCConstants.KEY_PATH_NAME, config.pathname);
            jsonObject.put(HCConstants.KEY_PORTAL, config.portal);
            jsonObject.put(HCConstants.KEY_QUERY_PARAMS, config.query_params);
            jsonObject.put(HCConstants.KEY_REFERRER, config.referrer);
            jsonObject.put(HCConstants.KEY_RESOLUTION, config.resolution);
            jsonObject.put(HCConstants.KEY_SESSION_ID, config.session_id);
            jsonObject.put(HCConstants.KEY_ARTICLE_ID, config.article_id);
            jsonObject.put(HCConstants.KEY_CATEGORY, config.category);
            jsonObject.put(HCConstants.KEY_SHORT_ID, config.short_id);
            jsonObject.put(HCConstants.KEY_APP_ID, config.app_id);
            jsonObject.put(HCConstants.KEY_SCREEN_NAME, config.screen_name);
            jsonObject.put(HCConstants.KEY_PAGE_TITLE, config.page_title);
            jsonObject.put(HCConstants.KEY_VERSION, config.version);
        } catch (Exception e)
        {
            L.logException(e);
        }
        return jsonObject;
    }
}
