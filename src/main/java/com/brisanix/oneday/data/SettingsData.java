/*
 * Holds remote app settings that Gson parses from the settings endpoint. One object has one of two
 * shapes, built by the two constructors. The flat profile has the title, toolbar and loading
 * options, tab lists, token API and excluded domains. The wrapper holds test_ids with a live and a
 * test profile of the same type. The field initializers give defaults to any object whose
 * constructor leaves those fields unset.
 */
package com.brisanix.oneday.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class SettingsData {
    @SerializedName("app_title")
    public String app_title = "Acme Portal";
    @SerializedName("use_native_loading_icon")
    public boolean use_native_loading_icon = true;
    @SerializedName("use_native_toolbar")
    public boolean use_native_toolbar = true;
    @SerializedName("clear_cache_on_startup")
    public boolean clear_cache_on_startup = false;
    @SerializedName("home_page_url")
    public String home_page_url;
    @SerializedName("visitor_tabs")
    public List<TabData> visitor_tabs;
    @SerializedName("user_tabs")
    public List<TabData> user_tabs;
    @SerializedName("register_token_api")
    public String register_token_api = "https://api.appbackend.example/v1/mobile/user_mobile_token";
    @SerializedName("excluded_domains")
    public List<String> excluded_domains = Arrays.asList("https://appbackend.example", "https://vars.hotjar.com");
    @SerializedName("test_ids")
    public List<String> test_ids;
    @SerializedName("live_profile")
    public SettingsData live_profile;
    @SerializedName("test_profile")
    public SettingsData test_profile;

    public SettingsData(String home_page_url, String app_title, boolean use_native_loading_icon,
                        boolean use_native_toolbar, boolean clear_cache_on_startup,
                        List<TabData> visitor_tabs, List<TabData> user_tabs, String register_token_api, List<String> excluded_domains) {
        this.home_page_url = home_page_url;
        this.app_title = app_title;
        this.use_native_loading_icon = use_native_loading_icon;
        this.use_native_toolbar = use_native_toolbar;
        this.clear_cache_on_startup = clear_cache_on_startup;
        this.visitor_tabs = visitor_tabs;
        this.user_tabs = user_tabs;
        this.register_token_api = register_token_api;
        this.excluded_domains = excluded_domains;
    }

    /**
     * Builds the wrapper shape and leaves every profile field at its initializer value; for
     * example, use_native_toolbar stays true and home_page_url stays null.
     */
    public SettingsData(List<String> test_ids, SettingsData live_profile, SettingsData test_profile) {
        this.test_ids = test_ids;
        this.live_profile = live_profile;
        this.test_profile = test_profile;
    }

    /**
     * Falls back to the default title when app_title is null or empty; for example, "" gives the
     * default, so the toolbar gets a non-empty title.
     */
    public String getPageTitle() {
        return app_title != null && !app_title.isEmpty() ? app_title : "Acme Portal";
    }

}
