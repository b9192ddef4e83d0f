/*
 * Tests the tabs screen: the toolbar and bottom navigation built from the settings, switching and
 * reselecting tabs, and going back within a tab's history. It also covers recreation on rotation
 * and notification links, both before and after the tabs exist. Pages are seen through StartApp's
 * visiblePage and visibleWebView. Web history is faked with the shadow's pushEntryToHistory, since
 * Robolectric loads no pages.
 */
package com.brisanix.oneday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.visiblePage;
import static stubs.host.StartApp.visibleWebView;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brisanix.oneday.view.MyTabsActivity;
import com.brisanix.oneday.view.SplashActivity;

import org.junit.Test;

public class TabsTest extends AppTest {
    @Test
    public void tabsShowTheTitleAndOneIconedTabPerVisitorTabWithTheFirstPage() throws Exception {
        MyTabsActivity tabs = startToTabs(null);
        Toolbar toolbar = tabs.findViewById(R.id.toolbar);
        BottomNavigationView navigation = tabs.findViewById(R.id.navigation);

        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("OneDay", toolbar.getTitle());
        assertEquals(2, navigation.getMenu().size());
        // The icons may not yet be BitmapDrawables when the tabs open, hence the wait.
        assertTrue(host.runUntil(() -> navigation.getMenu().getItem(0).getIcon() instanceof BitmapDrawable
                && navigation.getMenu().getItem(1).getIcon() instanceof BitmapDrawable));
        // Child 0 of the navigation is its menu view, and child 1 of that is the second tab's item
        // view.
        View icon = ((ViewGroup) navigation.getChildAt(0)).getChildAt(1).findViewById(R.id.icon);
        // This is 24 dp in pixels: a density of 1.0 gives 24, and a density of 2.0 gives 48.
        int px = (int) (24 * tabs.getResources().getDisplayMetrics().density);
        assertEquals(px, icon.getLayoutParams().width);
        assertEquals(px, icon.getLayoutParams().height);
        assertEquals(HOME, visiblePage(tabs));
    }

    @Test
    public void choosingATabShowsItsPageAndChoosingItAgainReloadsIt() throws Exception {
        MyTabsActivity tabs = startToTabs(null);
        BottomNavigationView navigation = tabs.findViewById(R.id.navigation);
        WebView first = visibleWebView(tabs);

        // Item ids are tab indexes, so 1 is the second tab, whose page is SIGN_IN.
        navigation.setSelectedItemId(1);
        assertTrue(host.runUntil(() -> SIGN_IN.equals(visiblePage(tabs))));
        // The first tab's web view is hidden rather than reused for the second tab.
        assertFalse(first.isShown());
        visibleWebView(tabs).loadUrl("http://127.0.0.1:8765/forgot-password.html");
        // Choosing the selected tab again loads its first page at once, with no looper run needed.
        navigation.setSelectedItemId(1);
        assertEquals(SIGN_IN, visiblePage(tabs));
    }

    @Test
    public void backGoesBackInTheVisibleTabAndThenLeaves() throws Exception {
        MyTabsActivity tabs = startToTabs(null);
        WebView webView = visibleWebView(tabs);
        // Two entries let the web view go back once; at the second back press there is no history
        // left, so the activity finishes.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8765/news.html");

        tabs.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void aRotationLeavesOnlyTheNewTabPages() throws Exception {
        // Rotation restores from saved state, and only the new instance's tab page should remain
        // as a fragment.
        MyTabsActivity tabs = (MyTabsActivity) host.recreate(startToTabs(null));

        assertTrue(host.runUntil(() -> HOME.equals(visiblePage(tabs))));
        assertEquals(1, tabs.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void withoutTabsANotificationLinkIsDroppedAndBackLeaves() throws Exception {
        // Started directly, not through the splash, so no settings are loaded and no tabs are
        // built.
        MyTabsActivity tabs = (MyTabsActivity) host.start(new Intent(app, MyTabsActivity.class));

        // Host hands this to the running instance if the launch mode says so; either way the link
        // is expected to be dropped.
        host.start(new Intent(app, MyTabsActivity.class).putExtra(MyTabsActivity.ARG_NOTIFICATION_URL, HOME));
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void aNotificationLinkOpensInTheFirstTabOnceTheTabsOpen() throws Exception {
        // Extras on the launcher intent act like a notification tap, so the link waits through the
        // splash and opens once the tabs do.
        host.launch(new Intent().putExtra("url", "https://example.org/news/1"));

        assertTrue(host.runUntil(() -> "https://example.org/news/1".equals(visiblePage(host.current(MyTabsActivity.class)))));
    }

    @Test
    public void notificationLinkRules() throws Exception {
        // A url that is not http(s) is ignored.
        MyTabsActivity tabs = startToTabs(new Intent().putExtra("url", "javascript:alert(1)"));
        assertEquals(HOME, visiblePage(tabs));

        // With the settings loaded the link opens at once, in the first tab, from any tab.
        BottomNavigationView navigation = tabs.findViewById(R.id.navigation);
        // A link opened from the second tab shows in the first tab, which becomes selected.
        navigation.setSelectedItemId(1);
        assertTrue(host.runUntil(() -> SIGN_IN.equals(visiblePage(tabs))));
        host.launch(new Intent().putExtra("url", "https://example.org/news/2"));
        assertTrue(host.runUntil(() -> "https://example.org/news/2".equals(visiblePage(tabs))));
        assertEquals(0, navigation.getSelectedItemId());
        // Back then goes back in that tab's history instead of leaving.
        shadowOf(visibleWebView(tabs)).pushEntryToHistory(HOME);
        shadowOf(visibleWebView(tabs)).pushEntryToHistory("https://example.org/news/2");
        tabs.onBackPressed();
        assertEquals(1, shadowOf(visibleWebView(tabs)).getGoBackInvocations());
    }

    @Test
    public void aNewIntentWithoutALinkBringsTheTabsBack() throws Exception {
        host.launch(null);
        host.start(new Intent(app, SplashActivity.class));

        // getNextStartedActivity takes this intent off Robolectric's list, so runUntil below does
        // not hand it on.
        assertEquals(MyTabsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.runUntil(() -> visiblePage(host.current(MyTabsActivity.class)) != null));
    }
}
