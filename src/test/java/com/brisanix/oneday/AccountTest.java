package com.brisanix.oneday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.visiblePage;
import static stubs.host.StartApp.visibleWebView;

import android.support.design.widget.BottomNavigationView;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.brisanix.oneday.view.MyTabsActivity;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {
    @Test
    public void aUserCookieSignsInSwitchesToUserTabsAndRegistersTheDevice() throws Exception {
        // The token comes in before any user is signed in, and the registration checked below is
        // only expected after the user cookie.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        MyTabsActivity tabs = startToTabs(null);
        CookieManager.getInstance().setCookie(HOME, "user_session=abc");

        pageFinished(tabs, "{\"id\":42,\"name\":\"Ann\"}");
        assertEquals(42, dataManager.getUserId());
        // URLEncoder turns the JSON's "{" into %7B, so this checks that the user cookie is kept in
        // its encoded form.
        assertTrue(dataManager.getCookies().contains("user=%7B"));
        // The two visitor tabs become three for a signed-in user.
        assertEquals(3, ((BottomNavigationView) tabs.findViewById(R.id.navigation)).getMenu().size());
        assertTrue(host.runUntil(() -> dataManager.getDeviceTokenSent()));
        JSONObject registration = new JSONObject(backend.registrations.get(0));
        assertEquals(42, registration.getInt("user"));
        assertEquals("token-1", registration.getString("device_token"));
        assertEquals(dataManager.getDeviceId(), registration.getString("device_id"));
        assertTrue(registration.getString("os_info").startsWith("Android "));
        assertEquals("token-1", dataManager.getSentDeviceToken());
        assertEquals(42, dataManager.getSentUserId());
    }

    @Test
    public void aTokenIsSentOncePerUserAndAgainForANewUser() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        MyTabsActivity tabs = startToTabs(null);
        pageFinished(tabs, "{\"id\":42}");
        assertTrue(host.runUntil(() -> dataManager.getDeviceTokenSent()));

        // The same user again posts nothing: after one more user the count is two, not three.
        pageFinished(tabs, "{\"id\":42}");
        assertTrue(dataManager.getDeviceTokenSent());
        pageFinished(tabs, "{\"id\":43}");
        assertTrue(host.runUntil(() -> dataManager.getSentUserId() == 43));
        assertEquals(2, backend.registrations.size());
        assertEquals(43, new JSONObject(backend.registrations.get(1)).getInt("user"));
    }

    @Test
    public void userNullSignsOut() throws Exception {
        MyTabsActivity tabs = startToTabs(null);
        pageFinished(tabs, "{\"id\":42}");
        BottomNavigationView navigation = tabs.findViewById(R.id.navigation);
        assertEquals(3, navigation.getMenu().size());

        // "null" encodes to itself and reads as no user, so the user tab goes, the extra fragments
        // go and the user id returns to 0.
        pageFinished(tabs, "null");
        assertEquals(2, navigation.getMenu().size());
        assertTrue(host.runUntil(() -> tabs.getSupportFragmentManager().getFragments().size() == 1));
        assertEquals(0, dataManager.getUserId());
    }

    /** A page of the visible tab finishes loading with the given user cookie. */
    private void pageFinished(MyTabsActivity tabs, String user) throws Exception {
        assertTrue(host.runUntil(() -> visiblePage(tabs) != null));
        WebView webView = visibleWebView(tabs);
        String url = visiblePage(tabs);
        // Encoding keeps quotes and braces out of the raw cookie value; for example, {"id":42} is
        // stored as %7B%22id%22%3A42%7D.
        CookieManager.getInstance().setCookie(url, "user=" + URLEncoder.encode(user, "UTF-8"));
        // Robolectric's web view loads nothing, so the client's onPageFinished is called by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }
}
