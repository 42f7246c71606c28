/*
 * Holds the fields of one analytics event, filled through the nested Builder and then read, and
 * partly overwritten, by HCClicks when it turns the event into JSON. Callers chain Builder setters
 * in any order and finish with build(), which copies every Builder field into a new
 * ConfigInformation through the positional constructor. The fields are package-private, so
 * HCClicks reads them and writes defaults back without getters. Every string starts as "" except
 * page_title, which stays null until set, and short_id starts at 0.
 */
package tr.com.jalrefen.clicks;

import android.util.Log;

public class ConfigInformation {
    /**
     * No setter or constructor parameter touches mobile, so every event carries "Mobile".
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
    String app_id= "";
    String screen_name="";
    String version="";
    /**
     * Stays null when setPageTitle is never called; the JSON put then drops the key, which is why
     * HCacheHelper reads page_title with optString.
     */
    String page_title;
    /**
     * Boxed Long; through the Builder it is never null.
     */
    Long short_id = 0L;

/**
 * Builder class for clicks configurations.
 */
public static class Builder {
    String mobile = "Mobile";
    String hur_pass_id = "";
    String event_name = "";
    String base_url = "";
    String action = "";
    String browser_language = "";
    String domain = "";
    String label = "";
    String newsCategory = "";
    String pathname = "";
    String portal = "";
    String global_id = "";
    String query_params = "";
    String referrer = "";
    String resolution = "";
    String session_id = "";
    String article_id = "";
    String category = "";
    String app_id= "";
    String screen_name="";
    String version="";
    String page_title;
    /**
     * Starts at 0 and only setShortId changes it, so a built config has 0 unless a non-null id was
     * given.
     */
    Long short_id = 0L;

    /**
     * Like most setters here, this stores the argument as given, null included; only setAction and
     * setShortId screen out null.
     */
    public Builder setHurPassId(String hur_pass_id){
        this.hur_pass_id = hur_pass_id;
        return this;
    }
    public Builder setEventName(String event_name){
        this.event_name = event_name;
        return this;
    }
    public Builder setBaseUrl(String base_url){
        this.base_url = base_url;
        return this;
    }
    public Builder setAction(String action){
        // Null becomes "", so action always reaches the JSON as a key; the other setters keep
        // null, and a null field later vanishes from the JSON object.
        if(action != null) this.action = action;
        else this.action = "";
        return this;
    }
    public Builder setBrowserLanguage(String browser_language){
        this.browser_language = browser_language;
        return this;
    }
    public Builder setDomain(String domain){
        this.domain = domain;
        return this;
    }
    public Builder setLabel(String label){
        this.label = label;
        return this;
    }
    public Builder setNewsCategory(String newsCategory){
        this.newsCategory = newsCategory;
        return this;
    }
    public Builder setPathname(String pathname){
        this.pathname = pathname;
        return this;
    }
    public Builder setPortal(String portal){
        this.portal = portal;
        return this;
    }
    public Builder setQueryParams(String query_params){
        this.query_params = query_params;
        return this;
    }
    public Builder setReferrer(String referrer){
        this.referrer = referrer;
        return this;
    }
    public Builder setResolution(String resolution){
        this.resolution = resolution;
        return this;
    }
    public Builder setSessionId(String session_id){
        this.session_id = session_id;
        return this;
    }
    public Builder setArticleId(String article_id){
        this.article_id = article_id;
        return this;
    }
    public Builder setCategory(String category){
        this.category = category;
        return this;
    }
    public Builder setAppId(String app_id){
        this.app_id = app_id;
        return this;
    }
    public Builder setScreenName(String screen_name){
        this.screen_name = screen_name;
        return this;
    }
    public Builder setVersion(String version){
        this.version = version;
        return this;
    }
    public Builder setPageTitle(String page_title){
        this.page_title = page_title;
        return this;
    }
    public Builder setGlobalId(String globalId) {
        global_id = globalId;
        return this;
    }
    /**
     * A null id is not stored: a warning is logged and the previous value (0 unless set earlier)
     * is kept.
     */
    public Builder setShortId(Long short_id){ if(short_id != null) this.short_id = short_id; else Log.w("ClicksSDK", "Short ID Null Impassable!"); return this;}
    public ConfigInformation build(){
        // The arguments are positional and almost all Strings, so they must follow the
        // constructor's parameter order exactly; global_id comes last, after short_id, and a swap
        // would still compile but mix up fields.
        return new ConfigInformation(
                hur_pass_id, event_name, base_url, action,
                browser_language, domain, label, newsCategory,
                pathname, portal, query_params, referrer,
                resolution, session_id, article_id, category,
                app_id, screen_name, version, page_title, short_id, global_id
        );
    }
}
    /**
     * mobile is not a parameter, so it keeps its initializer value.
     */
    public ConfigInformation(String hur_pass_id, String event_name,
                              String base_url, String action,
                              String browser_language, String domain,
                              String label, String newsCategory,
                              String pathname, String portal,
                              String query_params, String referrer,
                              String resolution, String session_id,
                              String article_id, String category,
                              String app_id, String screen_name,
                              String version, String page_title,
                              Long short_id, String global_id){
        this.hur_pass_id = hur_pass_id;
        this.event_name = event_name;
        this.base_url = base_url;
        this.action = action;
        this.browser_language = browser_language;
        this.domain = domain;
        this.label = label;
        this.newsCategory = newsCategory;
        this.pathname = pathname;
        this.portal = portal;
        this.query_params = query_params;
        this.referrer = referrer;
        this.resolution = resolution;
        this.session_id = session_id;
        this.article_id = article_id;
        this.category = category;
        this.app_id = app_id;
        this.screen_name = screen_name;
        this.version = version;
        this.page_title = page_title;
        this.short_id = short_id;
        this.global_id = global_id;
    }
}
