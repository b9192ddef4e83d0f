/*
 * Covers the start through the splash: a device id that is made once and then kept, the settings
 * profile chosen by that id, and the retry shown when the settings fetch fails.
 */
package com.brisanix.oneday;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import com.brisanix.oneday.domain.ApiHelper;
import com.brisanix.oneday.view.MyTabsActivity;
import com.brisanix.oneday.view.SplashActivity;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

public class StartTest extends AppTest {
    @Test
    public void startStoresADeviceIdAndOpensTheTabsWithTheLiveProfileAfterTheSplash() throws Exception {
        // Set before launch so that the derived device id is known in advance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        long launched = System.currentTimeMillis();
        host.launch(null);
        assertTrue(host.runUntil(() -> host.current(MyTabsActivity.class) != null));

        // The splash holds for at least 2000 ms, and runUntil keeps the looper clock with real
        // time, so wall time can measure the wait.
        assertTrue(System.currentTimeMillis() - launched >= 2000);
        assertEquals("OneDay", ApiHelper.instance.settings.app_title);
        // There is no advertising id under Robolectric, so the id is made from ANDROID_ID.
        assertEquals(UUID.nameUUIDFromBytes("android-id-1".getBytes(UTF_8)).toString(), dataManager.getDeviceId());
    }

    @Test
    public void aStoredDeviceIdIsKeptAndOneInTestIdsGetsTheTestProfile() throws Exception {
        // This id is expected to pick the test profile, titled "OneDay (test)", whose toolbar is
        // hidden.
        dataManager.setDeviceId("tester-device");
        MyTabsActivity tabs = startToTabs(null);

        assertEquals("tester-device", dataManager.getDeviceId());
        assertEquals("OneDay (test)", ApiHelper.instance.settings.app_title);
        assertEquals(View.GONE, tabs.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void aFailedSettingsFetchShowsRetryWhichFetchesAgain() throws Exception {
        // With the server down, the settings fetch fails, which should give the toast and the
        // retry.
        backend.stop();
        SplashActivity splash = (SplashActivity) host.launch(null);
        View noInternet = splash.findViewById(R.id.no_internet_connection);
        View retry = splash.findViewById(R.id.retry);
        assertTrue(host.runUntil(() -> retry.getVisibility() == View.VISIBLE));
        assertEquals("Please check your Internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, noInternet.getVisibility());

        // A new server on the same port 8765 keeps the base URL set in startBackend valid, and the
        // static field lets stopBackend stop this one.
        backend = new Backend(Backend.SETTINGS);
        retry.performClick();
        // Retry hides both views right away, before the fetch ends.
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.GONE, noInternet.getVisibility());
        assertTrue(host.runUntil(() -> host.current(MyTabsActivity.class) != null));
    }
}
