/*
 * Tests the Firebase messaging service in two ways. A new token is stored and marked unsent only
 * when it differs from the one last sent. A message carrying a url becomes a notification, and
 * tapping it opens that url in the tabs. Messages are built as the Bundle that Firebase hands in,
 * and Robolectric's notification manager shadow records what is posted.
 */
package com.brisanix.oneday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.visiblePage;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.brisanix.oneday.view.MyTabsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
    @Test
    public void aNewTokenIsStoredAndMarkedUnsentWhenItDiffersFromTheSentOne() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Acts as if token-1 was already registered.
        dataManager.setSentDeviceToken("token-1");
        dataManager.setDeviceTokenSent(true);

        service.onNewToken("token-1");
        assertTrue(dataManager.getDeviceTokenSent());
        // A different token is stored and clears the sent flag.
        service.onNewToken("token-2");
        assertEquals("token-2", dataManager.getDeviceToken());
        assertFalse(dataManager.getDeviceTokenSent());
    }

    @Test
    public void aMessageWithAUrlShowsANotificationWhoseTapOpensTheLink() throws Exception {
        MyTabsActivity tabs = startToTabs(null);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // A message without a url is expected to post nothing, since only one notification is
        // counted below.
        service.onMessageReceived(message(null));
        service.onMessageReceived(message("https://example.org/news/3"));
        assertTrue(host.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Something happened", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), notification.color);
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        // From Android 8 a notification's channel must exist, so the test looks it up by the
        // notification's channel id.
        assertTrue(notifications.getNotificationChannel(notification.getChannelId()) != null);

        // The tap's intent starts an app activity, which runUntil hands on to the running tabs.
        notification.contentIntent.send();
        assertTrue(host.runUntil(() -> "https://example.org/news/3".equals(visiblePage(tabs))));
    }

    /** An FCM message as Firebase hands it in; gcm.n.e marks it as one with a notification. */
    private static RemoteMessage message(String url) {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Breaking");
        data.putString("gcm.n.body", "Something happened");
        // The url is optional, so message(null) covers the no-link case.
        if (url != null) {
            data.putString("url", url);
        }
        return new RemoteMessage(data);
    }
}
