/*
 * Carries the fields of one click event for Clicks.launchData, which reads the package-private
 * fields directly and fills defaults into the empty ones. Most fields start as "", page_title as
 * null and short_id as 0. The setters store values as given, except where noted below. service_url
 * is a static address read by every send.
 */
package tr.com.jalrefen.clicks;

import android.util.Log;

public class Config {

	/**
	 * Static and not final, so changing it redirects all later sends, including resends from the
	 * queue.
	 */
	public static String service_url = "http://tracker.example/request";

    public static final String EVENT_NAME_OPEN_SCREEN = "PV";

	/*
	 * Device time at creation of the event, in UTC. It is computed once, when the object is
	 * built, so reusing a Config reuses that time.
	 *
	 * Format - yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
	 */
	String event_time = HCUtil.getTimeDateFormat();

	/**
	 * Config has no setter for this field, so only code in this package can change it.
	 */
	String mobile = "Mobile";

	String hur_pass_id = "";

	String event_name = "";

	String base_url = "";

	String action = "";

	String browser_language = "";

	String domain = "";

	String global_id = "";

	String label = "";

	String newsCategory = "";

	String pathname = "";

	String portal = "";

	String query_params = "";

	String referrer = "";

	String resolution = "";

	String session_id = "";

	String article_id = "";

	String category = "";

	String app_id = "";

	String screen_name = "";

	String version = "";

    /**
     * Null by default, in which case Clicks leaves the key out and the queue reads it back as "".
     */
    String page_title;

	/**
	 * Stays 0 unless setShortID is given a non-null value.
	 */
	Long short_id = 0L;

	public void setBrowserLanguage(String BrowserLanguage) {
		this.browser_language = BrowserLanguage;
	}

	public void setDomain(String Domain) {
		this.domain = Domain;
	}

	public void setGlobalID(String GlobalID) {
		this.global_id = GlobalID;
	}

	public void setLabel(String Label) {
		this.label = Label;
	}
	public void setNewsCategory(String NewsCategory) {
		this.newsCategory = NewsCategory;
	}
	public void setPathName(String PathName) {
		this.pathname = PathName;
	}
	public void setPortal(String Portal) {
		this.portal = Portal;
	}
	public void setQueryParams(String QueryParams) {
		this.query_params = QueryParams;
	}
	public void setReferrer(String Referrer) {
		this.referrer = Referrer;
	}
	public void setResolution(String Resolution) {
		this.resolution = Resolution;
	}
	public void setSessionID(String SessionID) {
		this.session_id = SessionID;
	}
	public void setArticleID(String ArticleID) {
		this.article_id = ArticleID;
	}
	public void setCategory(String Category) {
		this.category = Category;
	}
	public void setAppID(String AppID) {
		this.app_id = AppID;
	}
	public void setScreenName(String ScreenName) {
		this.screen_name = ScreenName;
	}
	public void setVersion(String Version) {
		this.version = Version;
	}

	/**
	 * The int is stored as decimal text, so 42 becomes "42".
	 */
	public void setHurPassID(int HurPassID) {
		this.hur_pass_id = HurPassID + "";
	}
	public void setEventName(String EventName) {
		this.event_name = EventName;
	}
	public void setBaseURL(String BaseURL) {
		this.base_url = BaseURL;
	}

	/**
	 * null becomes "", so the "action" key is present when Clicks builds the JSON and setCache's
	 * getString finds it.
	 */
	public void setAction(String Action) {
		if (Action == null) {
			this.action = "";
		} else {
			this.action = Action;
		}
	}

    public void setPageTitle(String pageTitle) {
        page_title = pageTitle;
    }

	public void setShortID(Long ShortID) {
		// A null keeps the previous value (0 on a new Config) and only logs a warning.
		if (ShortID == null) {
			Log.w("ClicksSDK", "Short ID Null Impassable!");
		} else {
			this.short_id = ShortID;
		}
	}
}
