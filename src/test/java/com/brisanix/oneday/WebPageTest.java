/*
 * Tests the clients the tabs give each web view: the progress view, the cache cleared in the first
 * tab only, the links that stay in the app and those that go to a browser, and the file picker
 * round trip. The client methods are called directly, with a proxy WebResourceRequest that answers
 * only with a URL. The picker's answer is delivered with shadowOf(tabs).receiveResult.
 */
package com.brisanix.oneday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.visiblePage;
import static stubs.host.StartApp.visibleWebView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisanix.oneday.data.SettingsData;
import com.brisanix.oneday.domain.ApiHelper;
import com.brisanix.oneday.view.MyTabsActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WebPageTest extends AppTest {
    @Test
    public void pagesClearTheCacheOnceShowProgressAndKeepExcludedDomainsInTheApp() throws Exception {
        MyTabsActivity tabs = startToTabs(null);
        WebView webView = visibleWebView(tabs);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        SettingsData settings = ApiHelper.instance.settings;
        // The progress view sits in the web view's parent, not in the web view.
        View progress = ((View) webView.getParent()).findViewById(R.id.progress);

        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, progress.getVisibility());

        // With settings loaded, the backend's host stays in the app: false lets the web view load
        // it, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:8765/news.html")));
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Another host returns true and goes out as an ACTION_VIEW intent carrying the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/about")));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/about", browser.getDataString());
        // A new process restores the page before any settings are loaded.
        ApiHelper.instance.settings = null;
        // With no settings yet, even the backend's host is not loaded in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:8765/news.html")));
        // The settings are put back before the tab switch below.
        ApiHelper.instance.settings = settings;

        assertTrue(shadowOf(webView).wasClearCacheCalled());
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(1);
        assertTrue(host.runUntil(() -> SIGN_IN.equals(visiblePage(tabs))));
        // The second tab's web view does not clear the cache, so the cache is cleared only once.
        assertFalse(shadowOf(visibleWebView(tabs)).wasClearCacheCalled());
    }

    @Test
    public void aFileInputOpensThePickerAndGetsThePickedFile() throws Exception {
        MyTabsActivity tabs = startToTabs(null);
        List<Uri[]> results = new ArrayList<>();

        // True means the chooser took the callback and started the picker.
        assertTrue(chooseFile(tabs, results::add));
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // Robolectric matches the picker intent to its request code and calls onActivityResult.
        shadowOf(tabs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, results.get(0));
    }

    @Test
    public void aCancelledPickerGivesNoFileAndAMissingOneAToast() throws Exception {
        MyTabsActivity tabs = startToTabs(null);
        List<Uri[]> results = new ArrayList<>();

        chooseFile(tabs, results::add);
        // A cancel with no data gives the callback null, not an empty array, exactly once.
        shadowOf(tabs).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(1, results.size());
        assertNull(results.get(0));

        // From here on, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, so the chooser returns false and shows a toast.
        shadowOf(app).checkActivities(true);
        assertFalse(chooseFile(tabs, results::add));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    /** What the web view does for a page's file input. */
    private static boolean chooseFile(MyTabsActivity tabs, ValueCallback<Uri[]> callback) {
        WebView webView = visibleWebView(tabs);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        return chrome.onShowFileChooser(webView, callback, null);
    }

    /** A navigation request as the web view makes it; only its URL is read. */
    private static WebResourceRequest request(String url) {
        // Every method returns the Uri, so only getUrl can be called; a method of another return
        // type, such as isForMainFrame, would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
