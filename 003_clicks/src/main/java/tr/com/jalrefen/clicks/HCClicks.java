/*
 * Collects an analytics event on a background thread and posts it as JSON to a fixed service URL,
 * keeping failed payloads in a local cache for a later retry. A single shared instance holds the
 * application context and the logging flag. Each launchData call starts a new thread that first
 * resends cached payloads through sendCache, then fills empty config fields with defaults, builds
 * a JSON object and passes it to sendData. sendData writes the payload back to the cache whenever
 * the device is offline, the status is not 200 or the request throws, so the next launchData call
 * retries it.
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

public class HCClicks 
{

	/**
	 * Created lazily by getInstance and kept for the life of the process, so the first caller
	 * decides mApplicationContext.
	 */
	private static HCClicks mInstance=null;
	/**
	 * Set from getApplicationContext in getInstance, so the long-lived singleton does not keep the
	 * caller's own context.
	 */
	private Context mApplicationContext;
	/**
	 * Gates every stack trace and Log.wtf output of this class, and stays false until
	 * setLogsEnabled(true) is called.
	 */
	private boolean mIsLogsEnabled=false;
	
	private HCClicks()
	{
		
	}
	
	private HCClicks(Context applicationContext)
	{
		mApplicationContext=applicationContext;
	}
	
	/**
	 * Later calls ignore their context argument and return the instance built by the first call.
	 */
	public static HCClicks getInstance(Context context)
	{
		if(mInstance==null)
			mInstance=new HCClicks(context.getApplicationContext());
		return mInstance;
	}
	
	public void setLogsEnabled(boolean isLogsEnabled)
	{
		this.mIsLogsEnabled=isLogsEnabled;
	}

	/**
	 * The config object is changed in place on the worker thread when defaults are applied, so the
	 * caller sees those defaults once the thread has run.
	 */
	public void launchData(final ConfigInformation config)
	{
		try 
		{
			Thread threadObject = new Thread(new Runnable() 
			{
			    public void run() 
			    {
			        try 
			        {
			        	// Cached payloads go out before the new event, and a failure there is only
			        	// logged, so the new event is still sent.
			        	sendCache();	
					} 
			        catch (Exception e) 
					{
						logException(e);
					}

			        // Pixel size of the current display, used only for the resolution default, for
			        // example 1080x1920.
			        DisplayMetrics displayMetrics=mApplicationContext.getResources().getDisplayMetrics();
			        int screenWidth=displayMetrics.widthPixels;
			        int screenHeight=displayMetrics.heightPixels;

					// Fill in defaults for any missing fields
					if(TextUtils.isEmpty(config.browser_language))
					{
						config.browser_language= Locale.getDefault().getLanguage();
					}
					if(TextUtils.isEmpty(config.session_id))
					{
						config.session_id="307173786684870";
					}
					if(TextUtils.isEmpty(config.resolution))
					{
						config.resolution=screenWidth+"x"+screenHeight;
					}
					// app_id and screen_name are turned from null into an empty string so their
					// keys are present, because put with a null value removes the key and
					// sendCache later reads these keys with getString.
					if(TextUtils.isEmpty(config.app_id))
					{
						config.app_id="";
					}
					if(TextUtils.isEmpty(config.screen_name))
					{
						config.screen_name="";
					}
					if(TextUtils.isEmpty(config.version))
					{
						config.version="1";
					}

					try 
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("action", config.action);
						jsonObject.put("base_url", config.base_url);
						jsonObject.put("browser_language", config.browser_language);
						jsonObject.put("domain", config.domain);
						jsonObject.put("eventName", config.event_name);
						// Time and device id are computed at send time, while cached replays keep
						// the values stored with them.
						jsonObject.put("event_time", HCUtil.getTimeDateFormat());
						jsonObject.put("global_id", HCUtil.getUniqueID(mApplicationContext));
						jsonObject.put("hurpass_id", config.hur_pass_id);
						jsonObject.put("hurpass_id", config.hur_pass_id);
						jsonObject.put("label", config.label);
						jsonObject.put("mobile", config.mobile);
						jsonObject.put("newsCategory", config.newsCategory);
						jsonObject.put("pathname", config.pathname);
						jsonObject.put("portal",config.portal);
						jsonObject.put("query_params",config.query_params);
						jsonObject.put("referrer",config.referrer);
						jsonObject.put("resolution",config.resolution);
						jsonObject.put("session_id",config.session_id);
						jsonObject.put("article_id",config.article_id);
						jsonObject.put("category",config.category);
						jsonObject.put("short_id",config.short_id);
						jsonObject.put("app_id",config.app_id);
						jsonObject.put("screen_name",config.screen_name);
						jsonObject.put("page_title",config.page_title);
						jsonObject.put("version",config.version);
						// The returned status is ignored here, since sendData handles caching on
						// failure itself.
						sendData(jsonObject);	
					}
					catch (Exception e) 
					{
						logException(e);
					}
			    }
			});
			threadObject.start();
		}
		catch (Exception e) 
		{
			if(mIsLogsEnabled)
				logException(e);			
		}
	}
	
	private int sendData(JSONObject jsonObject) 
	{
		HttpURLConnection urlConnection = null;
		// Stays -1 when offline or when an exception occurs before a response code is read;
		// callers treat only 200 as success. An exception keeps the payload in the cache too.
		int statusCode=-1;
		try 
		{
			logJson(jsonObject);

	        if(isInternetOn())
	        {
			    URL url = new URL(HCConstants.service_url);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
				urlConnection.setReadTimeout(10000 );
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("POST");
	        	urlConnection.addRequestProperty("Content-Type", "application/json");
	        	
	        	// Twenty-eight days in seconds: 60*60*24*28 = 2419200.
	        	int maxStale = 60*60*24*28; 
	        	urlConnection.addRequestProperty("Cache-Control", "max-stale=" + maxStale);
	        	urlConnection.setUseCaches(true);	        	
	        	
	        	urlConnection.setAllowUserInteraction(false);
	        	urlConnection.setDoInput(true);
	        	urlConnection.setDoOutput(true);
	        	urlConnection.setUseCaches(true);
	        	urlConnection.connect();
	        	OutputStream os = urlConnection.getOutputStream();
	        	OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
	        	osw.write(jsonObject.toString());
	        	osw.flush();
	        	osw.close();
	        	// Reading the response code completes the request after the body has been written
	        	// and the writer closed.
	        	statusCode = urlConnection.getResponseCode();
	        	if(mIsLogsEnabled)
	        		Log.wtf("HCClicks","HCClicks status code:" + statusCode);
	        	
	        	// Any code other than 200, including other 2xx codes such as 204, puts the payload
	        	// in the cache for a retry.
	        	if(statusCode!=HttpURLConnection.HTTP_OK)
	        	{
	        		HCacheHelper.setCache(mApplicationContext, jsonObject);
	        	}
	        }
	        else
	        {
	        	HCacheHelper.setCache(mApplicationContext, jsonObject);
	        }
		}
		catch (Exception e) 
		{
			logException(e);
			try
			{
				HCacheHelper.setCache(mApplicationContext, jsonObject);
			}
			catch (Exception cacheException)
			{
				logException(cacheException);
			}
		}
		
		// Runs on every path that opened a connection, including after a caught exception.
		if(urlConnection!=null)
			urlConnection.disconnect();

		return statusCode;
	}

	protected void sendCache() 
	{
		// The cache is taken and cleared at once; sendData keeps again each entry that fails.
		String mHttpCache=HCacheHelper.getCache(mApplicationContext);
		HCacheHelper.clearCache(mApplicationContext);
		if(!mHttpCache.equals(""))
		{
			// The stored text is parsed as the body of a JSON array, so {...},{...} becomes
			// [{...},{...}].
			mHttpCache="["+mHttpCache+"]";
			
			try 
			{
				JSONArray jArray = new JSONArray(mHttpCache);
			    for(int i=0;i<jArray.length();i++)
			    {
			        // getString throws if any listed key is missing, and the catch below then
			        // stops processing; the remaining cached entries go with the cleared cache.
			        JSONObject json_data = jArray.getJSONObject(i);
			        JSONObject jsonobj=new JSONObject();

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
			        jsonobj.put("portal",json_data.getString("portal"));
			        jsonobj.put("query_params",json_data.getString("query_params"));
			        jsonobj.put("referrer",json_data.getString("referrer"));
			        jsonobj.put("resolution",json_data.getString("resolution"));
			        jsonobj.put("session_id",json_data.getString("session_id"));
			        jsonobj.put("article_id",json_data.getString("article_id"));
			        jsonobj.put("category",json_data.getString("category"));
			        jsonobj.put("short_id",json_data.getString("short_id"));
			        jsonobj.put("app_id",json_data.getString("app_id"));
			        jsonobj.put("screen_name",json_data.getString("screen_name"));
			        // optString yields an empty string when page_title is absent, so only this key
			        // can be missing without ending the loop.
			        jsonobj.put("page_title",json_data.optString("page_title"));
			        jsonobj.put("version",json_data.getString("version"));
			        
			        // On a non-200 result, an exception or when offline, sendData writes this entry
			        // back through setCache.
			        sendData(jsonobj);
				}
			} 
			catch (Exception e) 
			{
				logException(e);
			}
		}
	}

	/**
	 * Connectivity is checked before each send, and a false result sends the payload straight to
	 * the cache.
	 */
	private boolean isInternetOn() 
	{
		return HCUtil.getConnectivityStatus(mApplicationContext);
	}


	/**
	 * Pretty-prints with an indent of two spaces; toString(2) can throw, and that case is caught
	 * here.
	 */
	private void logJson(JSONObject jsonObject) 
	{
		if(mIsLogsEnabled)
		{
			try 
			{
				Log.wtf("HCClicks", jsonObject.toString(2));					
			} 
			catch (Exception e) 
			{
				logException(e);
			}
		}
	}
	
	/**
	 * Every caught exception in this class ends here, so with logs disabled all errors pass
	 * silently.
	 */
	private void logException(Exception e) 
	{
		if(mIsLogsEnabled)
			e.printStackTrace();
	}
}
