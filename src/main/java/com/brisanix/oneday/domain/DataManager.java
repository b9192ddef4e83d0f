/*
 * Wraps the private SharedPreferences file "oneday" with typed getters and setters. It stores
 * cookies, the device token and the token last sent, a sent flag, the current and last sent user
 * id, and the device id. Every instance opens the same file, so values written through one
 * instance are read through any other.
 */
package com.brisanix.oneday.domain;

import android.content.Context;
import android.content.SharedPreferences;

public class DataManager {
    private SharedPreferences sharedPreferences;

    public DataManager(Context context) {
        sharedPreferences = context.getSharedPreferences("oneday", Context.MODE_PRIVATE);
    }

    public String getCookies() {
        return sharedPreferences.getString("Key_Cookies", null);
    }

    public void setCookies(String cookies) {
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so a getter called right after sees the new value.
        sharedPreferences.edit().putString("Key_Cookies", cookies).apply();
    }

    public String getDeviceToken() {
        return sharedPreferences.getString("Key_DeviceToken", null);
    }

    public void setDeviceToken(String deviceToken) {
        sharedPreferences.edit().putString("Key_DeviceToken", deviceToken).apply();
    }

    public String getSentDeviceToken() {
        return sharedPreferences.getString("Key_SentDeviceToken", null);
    }

    public void setSentDeviceToken(String deviceToken) {
        sharedPreferences.edit().putString("Key_SentDeviceToken", deviceToken).apply();
    }

    public boolean getDeviceTokenSent() {
        // Defaults to false, so on a fresh install the token counts as unsent.
        return sharedPreferences.getBoolean("Key_DeviceTokenSent", false);
    }

    public void setDeviceTokenSent(boolean isSent) {
        sharedPreferences.edit().putBoolean("Key_DeviceTokenSent", isSent).apply();
    }

    public int getUserId() {
        // Returns 0 when no id is stored; MyTabsActivity treats 0 as no logged-in user.
        return sharedPreferences.getInt("Key_UserId", 0);
    }

    public void setUserId(int id) {
        sharedPreferences.edit().putInt("Key_UserId", id).apply();
    }

    public int getSentUserId() {
        return sharedPreferences.getInt("Key_SentUserId", 0);
    }

    public void setSentUserId(int userId) {
        sharedPreferences.edit().putInt("Key_SentUserId", userId).apply();
    }

    public String getDeviceId() {
        return sharedPreferences.getString("Key_DeviceId", null);
    }

    public void setDeviceId(String deviceId) {
        sharedPreferences.edit().putString("Key_DeviceId", deviceId).apply();
    }
}
