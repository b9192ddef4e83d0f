/*
 * The app's start, with Robolectric as its host: it starts the backend stand-in with the shipped
 * settings (unless the oneday.base_url setting names another backend), launches SplashActivity as
 * the launcher does, lets the main looper run until the tabs show their first page or the splash
 * offers Retry, and prints what the screens show. Run by `mvn -B test -Dtest=StartApp`.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brisanix.oneday.R;
import com.brisanix.oneday.view.MyTabsActivity;
import com.brisanix.oneday.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Backend backend = null;
        if (System.getProperty("oneday.base_url") == null) {
            backend = new Backend(Backend.SETTINGS);
            System.setProperty("oneday.base_url", backend.baseUrl());
        }
        System.out.println("Backend: " + System.getProperty("oneday.base_url"));
        Host host = new Host();
        SplashActivity splash = (SplashActivity) host.launch(null);
        View retry = splash.findViewById(R.id.retry);
        host.runUntil(() -> retry.getVisibility() == View.VISIBLE || firstPageAndIcons(host.current(MyTabsActivity.class)));

        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        TextView noInternet = splash.findViewById(R.id.no_internet_connection);
        System.out.println("Splash: " + (noInternet.getVisibility() == View.VISIBLE ? "\"" + noInternet.getText() + "\"" : "no message")
                + (retry.getVisibility() == View.VISIBLE ? ", [" + ((TextView) retry).getText() + "] button" : ""));
        MyTabsActivity tabs = host.current(MyTabsActivity.class);
        if (tabs != null) {
            Toolbar toolbar = tabs.findViewById(R.id.toolbar);
            System.out.println("Tabs: toolbar " + (toolbar.getVisibility() == View.VISIBLE ? "\"" + toolbar.getTitle() + "\"" : "hidden"));
            BottomNavigationView navigation = tabs.findViewById(R.id.navigation);
            for (int i = 0; i < navigation.getMenu().size(); i++) {
                MenuItem item = navigation.getMenu().getItem(i);
                System.out.println("Tab " + (i + 1) + ": icon " + (item.getIcon() instanceof BitmapDrawable ? "loaded" : "not loaded")
                        + (item.getItemId() == navigation.getSelectedItemId() ? ", selected" : ""));
            }
            System.out.println("Page in the visible tab: " + visiblePage(tabs));
        }
        if (backend != null) {
            backend.stop();
        }
    }

    private static boolean firstPageAndIcons(MyTabsActivity tabs) {
        if (visiblePage(tabs) == null) {
            return false;
        }
        BottomNavigationView navigation = tabs.findViewById(R.id.navigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if (!(navigation.getMenu().getItem(i).getIcon() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return true;
    }

    /** The page in the visible tab, or null. */
    public static String visiblePage(MyTabsActivity tabs) {
        WebView webView = tabs == null ? null : visibleWebView(tabs);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** The web view of the visible tab: of the visible fragments, the one added last. */
    public static WebView visibleWebView(MyTabsActivity tabs) {
        WebView visible = null;
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                visible = fragment.getView().findViewById(R.id.webview);
            }
        }
        return visible;
    }
}
