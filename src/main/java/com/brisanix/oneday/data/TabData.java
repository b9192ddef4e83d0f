/*
 * Describes one bottom-navigation tab. Picasso loads icon as an image URL, and link is the page
 * that the tab's web-view fragment opens.
 */
package com.brisanix.oneday.data;

import com.google.gson.annotations.SerializedName;

public class TabData {
    @SerializedName("icon")
    public String icon;
    @SerializedName("link")
    public String link;

    public TabData(String icon, String link) {
        this.icon = icon;
        this.link = link;
    }
}
