package com.brisanix.oneday;

import static org.junit.Assert.assertTrue;
import static stubs.host.StartApp.visiblePage;

import android.app.Application;
import android.content.Intent;

import com.brisanix.oneday.domain.ApiHelper;
import com.brisanix.oneday.domain.DataManager;
import com.brisanix.oneday.view.MyTabsActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.host.Host;

/** What the tests share: the backend stand-in, a new process for each test, and the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String HOME = "http://127.0.0.1:8765/home.html";
    static final String SIGN_IN = "http://127.0.0.1:8765/sign-in.html";

    static Backend backend;
    Application app;
    Host host;
    DataManager dataManager;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new Backend(Backend.SETTINGS);
        System.setProperty("oneday.base_url", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void newProcess() {
        // A new process starts with no settings; Robolectric keeps the app's statics between tests.
        ApiHelper.instance.settings = null;
        backend.registrations.clear();
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        dataManager = new DataManager(app);
    }

    /** Starts the app from the launcher, with the extras if any, up to the first page in the tabs. */
    MyTabsActivity startToTabs(Intent extras) throws InterruptedException {
        host.launch(extras);
        assertTrue(host.runUntil(() -> visiblePage(host.current(MyTabsActivity.class)) != null));
        return host.current(MyTabsActivity.class);
    }
}
