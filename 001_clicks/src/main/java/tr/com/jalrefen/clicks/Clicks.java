/*
 * Sends click-tracking events as JSON over HTTP POST and queues them through CacheHelper when they
 * are not delivered. A caller fills a Config and passes it to launchData. On a new thread,
 * launchData first resends anything queued, then fills defaults into the Config, copies its fields
 * into a JSONObject and posts it with sendData. sendData appends the event to the queue when
 * offline, on a non-200 reply or on an exception. sendCache drains that queue and is also called
 * by ConnectionChangeReceiver.
 */
package tr.com.jalrefen.clicks;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Clicks {

	/**
	 * Created lazily by getInstance and never replaced afterwards, so a setLogsEnabled call
	 * applies to every later send.
	 */
	private static Clicks mInstance = null;

	private Context mApplicationContext;

	/**
	 * When false, logJson, logException and the status-code log print nothing, but errors are
	 * handled the same way.
	 */
	private boolean mIsLogsEnabled = false;

	private Clicks() {
	}

	private Clicks(final Context applicationContext) {

		mApplicationContext = applicationContext;
	}

	/**
	 * The first call fixes the stored context, and later calls ignore their argument and return
	 * the same object. Keeping only the application context means the instance does not hold on to
	 * an Activity.
	 */
	public static Clicks getInstance(final Context context) {
		if (mInstance == null) {
			mInstance = new Clicks(context.getApplicationContext());
		}

		return mInstance;
	}

	public void setLogsEnabled(final boolean isLogsEnabled) {

		mIsLogsEnabled = isLogsEnabled;
	}

	/**
	 * Returns at once, because all network and cache work runs on a new thread for each call.
	 * Events from separate calls may therefore be posted in any order. The Config is changed in
	 * place, so defaults filled in here stay on it if it is reused.
	 */
	public void launchData(final Config config) {

		try {

			new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						// Queued events are resent before the new one, so older events go out
						// first. A failure here is only logged, and the new event is still sent.
						sendCache();

					} catch (final Exception e) {
						logException(e);
					}

					final DisplayMetrics metrics = mApplicationContext.getResources().getDisplayMetrics();

					final int width = metrics.widthPixels;

					final int height = metrics.heightPixels;

					// Fill in a default for each missing value
					if (TextUtils.isEmpty(config.browser_language)) {

						config.setBrowserLanguage(Locale.getDefault().getLanguage());

					}

					if (TextUtils.isEmpty(config.global_id)) {

						config.setGlobalID("gb.635385166741173771-59ff38a3-4ae3-4631-a19a-4f5cada4bf15");

					}

					if (TextUtils.isEmpty(config.session_id)) {

						config.setSessionID("307173786684870");

					}

					if (TextUtils.isEmpty(config.resolution)) {

						// For example, a 1080 by 1920 pixel display gives "1080x1920".
						config.setResolution(width + "x" + height);

					}

					if (TextUtils.isEmpty(config.app_id)) {

						// isEmpty is also true for null, so this turns a null app_id into ""
						// (screen_name is handled the same way below). The key then stays in the
						// JSON, where setCache's getString can find it.
						config.setAppID("");

					}

					if (TextUtils.isEmpty(config.screen_name)) {

						config.setScreenName("");

					}

					if (TextUtils.isEmpty(config.version)) {

						config.setVersion("1");

					}

					try {

						final JSONObject jsonObject = new JSONObject();

						jsonObject.put("action", config.action);

						jsonObject.put("base_url", config.base_url);

						jsonObject.put("browser_language", config.browser_language);

						jsonObject.put("domain", config.domain);

						jsonObject.put("eventName", config.event_name);

						jsonObject.put("event_time", config.event_time);

						jsonObject.put("global_id", config.global_id);

						jsonObject.put("hurpass_id", config.hur_pass_id);

						jsonObject.put("label", config.label);

						jsonObject.put("mobile", config.mobile);

						jsonObject.put("newsCategory", config.newsCategory);

						jsonObject.put("pathname", config.pathname);

						jsonObject.put("portal", config.portal);

						jsonObject.put("query_params", config.query_params);

						jsonObject.put("referrer", config.referrer);

						jsonObject.put("resolution", config.resolution);

						jsonObject.put("session_id", config.session_id);

						jsonObject.put("article_id", config.article_id);

						jsonObject.put("category", config.category);

						// short_id is put as a Long, which goes out as a JSON number. setCache
						// reads it back with getString as decimal text.
						jsonObject.put("short_id", config.short_id);

						jsonObject.put("app_id", config.app_id);

						jsonObject.put("screen_name", config.screen_name);

						// page_title is null unless it was set, and org.json's put leaves the key
						// out for a null value. setCache and sendCache read it with optString,
						// which gives "" for a missing key.
						jsonObject.put("page_title", config.page_title);

						jsonObject.put("version", config.version);

						sendData(jsonObject);

					} catch (final Exception e) {
						logException(e);
					}
				}
			}).start();
		} catch (final Exception e) {
			if (mIsLogsEnabled) {
				logException(e);
			}
		}
	}

	/**
	 * Returns the HTTP status, or -1 when offline or when an exception occurs before a response
	 * code is read. Offline, non-200 and exception results append the event to the cache.
	 */
	private int sendData(final JSONObject jsonObject) {
		int statusCode = -1;
		URL url;
		HttpURLConnection connection = null;
		try {
			logJson(jsonObject);
			if (isInternetOn()) {
				url = new URL(Config.service_url);
				connection = (HttpURLConnection) url
						.openConnection();
				// Timeouts are in milliseconds: 15 s to connect and 10 s per read. Hitting either
				// throws, and the catch block then queues the event.
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("POST");
				connection.addRequestProperty("Content-Type",
						"application/json");

				// allow stale cached responses
				final int maxStale = 2419200;
				connection.addRequestProperty("Cache-Control", "max-stale=" + maxStale);

				connection.setUseCaches(true);
				connection.setAllowUserInteraction(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(true);
				connection.connect();
				// The body is the JSONObject's text written as UTF-8. Closing the writer before
				// getResponseCode finishes the request body.
				final OutputStream os = connection.getOutputStream();
				final OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
				osw.write(jsonObject.toString());
				osw.flush();
				osw.close();
				statusCode = connection.getResponseCode();

				if (mIsLogsEnabled) {
					Log.wtf("Clicks", "Clicks status code:" + statusCode);
				}
				// Any status other than 200, including other 2xx codes such as 204, counts as not
				// delivered and queues the event.
				if (statusCode != HttpURLConnection.HTTP_OK) {
					CacheHelper.setCache(mApplicationContext, jsonObject);
				}
			} else {
				CacheHelper.setCache(mApplicationContext, jsonObject);
			}
		} catch (final Exception e) {
			logException(e);
			try {
				CacheHelper.setCache(mApplicationContext, jsonObject);
			} catch (final Exception cacheException) {
				logException(cacheException);
			}
		}
		// Reached on every path, since the catch block does not return. connection is still null
		// when offline or when opening the URL failed.
		if (connection != null) {
			connection.disconnect();
		}
		return statusCode;
	}

	/**
	 * Protected so ConnectionChangeReceiver can trigger a resend. The stored list is taken and
	 * cleared at once; each record is rebuilt from the keys CacheHelper writes and is sent one at a
	 * time, and sendData keeps again each one that is not delivered.
	 */
	protected void sendCache() {

		String mHttpCache;
		// This uses the same monitor as the synchronized setCache, so no append can land between
		// the read and the clear and then be wiped.
		synchronized (CacheHelper.class) {
			mHttpCache = CacheHelper.getCache(mApplicationContext);
			CacheHelper.clearCache(mApplicationContext);
		}

		// "" means nothing is queued, and the method returns without any network work.
		if (!mHttpCache.equals("")) {

			// The stored text is comma-joined objects with no brackets, so "{a},{b}" becomes
			// "[{a},{b}]" for JSONArray.
			mHttpCache = "[" + mHttpCache + "]";

			try {

				final JSONArray jArray = new JSONArray(mHttpCache);

				for (int i = 0; i < jArray.length(); i++) {

					final JSONObject json_data = jArray.getJSONObject(i);

					final JSONObject jsonobj = new JSONObject();

					jsonobj.put("action", json_data.getString("action"));

					jsonobj.put("base_url", json_data.getString("base_url"));

					jsonobj.put("browser_language", json_data.getString("browser_language"));

					jsonobj.put("domain", json_data.getString("domain"));

					jsonobj.put("eventName", json_data.getString("eventName"));

					jsonobj.put("event_time", json_data.getString("event_time"));

					jsonobj.put("global_id", json_data.getString("global_id"));

					jsonobj.put("hurpass_id", json_data.getString("hurpass_id"));

					jsonobj.put("label", json_data.getString("label"));

					jsonobj.put("mobile", json_data.getString("mobile"));

					jsonobj.put("newsCategory", json_data.getString("newsCategory"));

					jsonobj.put("pathname", json_data.getString("pathname"));

					jsonobj.put("portal", json_data.getString("portal"));

					jsonobj.put("query_params", json_data.getString("query_params"));

					jsonobj.put("referrer", json_data.getString("referrer"));

					jsonobj.put("resolution", json_data.getString("resolution"));

					jsonobj.put("session_id", json_data.getString("session_id"));

					jsonobj.put("article_id", json_data.getString("article_id"));

					jsonobj.put("category", json_data.getString("category"));

					// The stored '123' comes back as the string "123", so a resent short_id is a
					// JSON string where the first send had a number.
					jsonobj.put("short_id", json_data.getString("short_id"));

					jsonobj.put("app_id", json_data.getString("app_id"));

					jsonobj.put("screen_name", json_data.getString("screen_name"));

					jsonobj.put("page_title", json_data.optString("page_title"));

					jsonobj.put("version", json_data.getString("version"));

					// While offline, each record goes straight back into the cleared list, so one
					// pass rebuilds the queue in the same order.
					sendData(jsonobj);
				}

			} catch (final Exception e) {

				// A parse or missing-key error ends this pass, and the records not yet resent are
				// dropped with the cleared list.
				logException(e);

			}
		}
	}

	private boolean isInternetOn() {

		// The result decides whether sendData tries the network or queues the event at once.
		return HCUtil.getConnectivityStatus(mApplicationContext);
	}

	private void logJson(final JSONObject jsonObject) {

		if (mIsLogsEnabled) {

			try {

				// toString(2) pretty-prints with a two-space indent. Its checked JSONException is
				// caught and only logged.
				Log.wtf("Clicks", jsonObject.toString(2));

			} catch (final Exception e) {

				logException(e);

			}
		}

	}

	private void logException(final Exception e) {

		if (mIsLogsEnabled) {
			// Stack traces print only when logs are enabled; otherwise the exceptions passed here
			// are dropped without output.
			e.printStackTrace();
		}

	}
}
