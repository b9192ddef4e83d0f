/*
 * Launch screen that opens the main tabs activity only after both a two-second delay and the
 * remote settings download have finished. The test or live profile is chosen by whether this
 * device's id is in the test list. The screen also records the push token, passes URL extras from
 * notifications or new intents to the tabs activity, holding them until settings exist, and posts
 * local notifications for push messages broadcast inside the app. Token upload follows the guard
 * rules of the web fragment. After the tabs are launched, the started flag makes this activity
 * finish the next time it resumes.
 */
package com.brisanix.oneday.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.brisanix.oneday.R;
import com.brisanix.oneday.data.DeviceInfoData;
import com.brisanix.oneday.data.ResultData;
import com.brisanix.oneday.data.SettingsData;
import com.brisanix.oneday.domain.ApiHelper;
import com.brisanix.oneday.domain.DataManager;
import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.finestwebview.listeners.WebViewListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Null until the settings download succeeds; displayWebView needs it to be set.
     */
    SettingsData settingsData;
    String notificationUrl;

    /**
     * Set to null when the delay fires; displayWebView reads null as "delay elapsed".
     */
    Timer timer = new Timer();
    TextView vNoInternetConnection;
    Button vRetry;

    DataManager dataManager;

    CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Set once the next screen is launched; onResume uses it to close this screen.
     */
    boolean started = false;

    FinestWebView.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        dataManager = new DataManager(this);

        vNoInternetConnection = findViewById(R.id.no_internet_connection);
        vRetry = findViewById(R.id.retry);

        vNoInternetConnection.setVisibility(View.GONE);
        vRetry.setVisibility(View.GONE);
        vRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vNoInternetConnection.setVisibility(View.GONE);
                vRetry.setVisibility(View.GONE);
                getSettings();
            }
        });

        // Blocks until the device id is generated and saved, so the profile choice and token
        // upload can read it.
        ApiHelper.instance.generateAndSaveDeviceId(this, dataManager).blockingAwait();

        // The delay and the download run together; whichever finishes last calls displayWebView
        // and opens the tabs. If the delay fires at 2 s and settings arrive at 3 s, onNext opens
        // them. If settings arrive at 1 s, the timer opens them.
        startTimer();
        getSettings();

        // On a fresh launch settings are still null, so a URL extra is kept in notificationUrl.
        updateUrl(getIntent(), false);

        // Local broadcasts with this action carry the push message as a parcelable extra.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBlueRooMessageReceiver, new IntentFilter("OneDayNotification"));

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Log.i("OneDay", "Device FCM Token: " + newToken);
                dataManager.setDeviceToken(newToken);

                // A token that differs from the last one sent marks the upload as pending.
                if (!dataManager.getDeviceToken().equals(dataManager.getSentDeviceToken())) {
                    dataManager.setDeviceTokenSent(false);
                }
            }
        });

        // Returns early while settings are null, which is the case on a fresh start.
        updateDeviceToken();
    }

    private void startTimer() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Switching to the UI thread keeps timer and settingsData changes on the same
                // thread as the settings callback and allows the activity to be started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timer.purge();
                        timer = null;
                        displayWebView();
                    }
                });
            }
        }, 2000L);
    }

    private void getSettings() {
        compositeDisposable.add(ApiHelper.instance.apiService.getSettings().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<SettingsData>() {
            @Override
            public void onNext(SettingsData result) {
                settingsData = result;
                displayWebView();
            }

            @Override
            public void onError(Throwable e) {
                // Shows the retry controls. Because the timer is null by then, a later successful
                // retry opens the tabs at once.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Please check your Internet connection.", Toast.LENGTH_SHORT).show();
                vNoInternetConnection.setVisibility(View.VISIBLE);
                vRetry.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    private void displayWebView() {
        if (timer == null && settingsData != null) {
            String deviceId = dataManager.getDeviceId();

            // A device id found in test_ids selects the test profile; every other case, including
            // a null id, uses the live profile.
            if (deviceId != null && settingsData.test_ids.contains(deviceId)) {
                ApiHelper.instance.settings = settingsData.test_profile;
            }
            else {
                ApiHelper.instance.settings = settingsData.live_profile;
            }

            displayMyTabsActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // When this activity comes back to the front after launching the next screen, it closes
        // itself.
        if (started) {
            finish();
        }
    }

    private void displayMyTabsActivity() {
        // The tabs are always started. A stored notification URL starts a second intent carrying
        // it, and the URL is then cleared so it is used only once.
        startActivity(new Intent(this, MyTabsActivity.class));

        if (notificationUrl != null && !notificationUrl.isEmpty()) {
            Intent i = new Intent(this, MyTabsActivity.class);
            i.putExtra(MyTabsActivity.ARG_NOTIFICATION_URL, notificationUrl);
            startActivity(i);
            notificationUrl = null;
        }

        started = true;
    }

    /**
     * Alternative display path using a library web view, with the same cookie and token handling
     * as the web fragment.
     */
    private void displayCustomWebViewPage() {
        builder = new FinestWebView.Builder(this)
                .setWebViewListener(new WebViewListener() {
                    @Override public void onPageFinished(String url) {

                        Log.i("WebView", "Url: " + url);
                        Log.i("WebView", "Has Cookies: " + CookieManager.getInstance().hasCookies());

                        if (CookieManager.getInstance().hasCookies() && CookieManager.getInstance().getCookie(url) != null) {
                            Log.i("WebView", "Cookie:" + CookieManager.getInstance().getCookie(url));
                            if (CookieManager.getInstance().getCookie(url).toLowerCase(Locale.US).contains("user")) {
                                Log.i("WebView", "Yes, save it.");
                                dataManager.setCookies(CookieManager.getInstance().getCookie(url));

                                try {
                                    String cookies = URLDecoder.decode(CookieManager.getInstance().getCookie(url), "UTF-8");
                                    Log.i("WebView", "Decoded Cookies: " + cookies);
                                    // Takes everything from the first '{' as the user JSON.
                                    // Without a '{', indexOf returns -1 and substring throws,
                                    // which the catch logs.
                                    String userJsonString = cookies.substring(cookies.indexOf("{"));
                                    Log.i("WebView", "User Json String: " + userJsonString);
                                    JSONObject user = new JSONObject(userJsonString);
                                    int userId = user.getInt("id");
                                    Log.i("WebView", "User Id: " + userId);
                                    dataManager.setUserId(userId);

                                    if (dataManager.getUserId() != dataManager.getSentUserId()) {
                                        dataManager.setDeviceTokenSent(false);
                                    }
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }

                                // Called even when parsing failed; the guard in updateDeviceToken
                                // decides whether anything is sent.
                                updateDeviceToken();
                            }
                        }

                        super.onPageFinished(url);
                    }
                })
                .titleDefault(settingsData.getPageTitle())
                .showIconClose(false)
                .webViewLoadsImagesAutomatically(true)
                .webViewDomStorageEnabled(true)
                .webViewJavaScriptEnabled(true)
                .webViewUseWideViewPort(true)
                .webViewAppCacheEnabled(true)
                .webViewCacheMode(WebSettings.LOAD_NO_CACHE)
                .webViewDatabaseEnabled(true)
                .webViewJavaScriptCanOpenWindowsAutomatically(true)
                .webViewBuiltInZoomControls(true)
                .webViewLoadWithOverviewMode(true)
                .showUrl(false)
                .swipeRefreshColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .showIconBack(true)
                .showIconForward(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.webViewMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        builder.show(settingsData.home_page_url);
        started = true;
    }

    private BroadcastReceiver mBlueRooMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The message is read from an extra whose key is the same string as the broadcast
                // action.
                RemoteMessage message = intent.getParcelableExtra("OneDayNotification");

                // An alert is shown only when the message has a url data entry and a notification
                // title and body.
                if (message.getData() != null && message.getData().containsKey("url") && message.getNotification() != null && message.getNotification().getTitle() != null && message.getNotification().getBody() != null) {
                    displayAlert(message);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancels a delay that has not fired and clears the pending requests so their callbacks do
        // not reach a destroyed activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBlueRooMessageReceiver);
        if (timer != null) {
            timer.cancel();
        }
        compositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tapped while this activity exists arrives here. If it has no URL, the
        // tabs are still opened.
        updateUrl(intent, true);
    }

    private void displayAlert(RemoteMessage message) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int color = ContextCompat.getColor(this, R.color.colorPrimary);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "OneDayNotification")
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setSound(defaultSoundUri)
                .setColor(color)
                .setAutoCancel(true);

        // Every data entry becomes an extra, so updateUrl finds "url" when the notification is
        // tapped.
        Intent intent = new Intent(this, SplashActivity.class);

        for (String key: message.getData().keySet()) {
            intent.putExtra(key, message.getData().get(key));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means all these alerts share one PendingIntent,
        // and its extras are replaced by the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one given to the builder above.
            notificationManager.createNotificationChannel(new NotificationChannel("OneDayNotification", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id 0 makes each new alert replace the previous one.
        notificationManager.notify(0, builder.build());
    }

    private boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * A valid URL extra is stored while settings are unknown and opened directly in the tabs once
     * they exist. The newIntent flag lets a URL-less new intent still open the tabs.
     */
    private void updateUrl(Intent intent, boolean newIntent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("url") && isWebUrl(intent.getExtras().getString("url"))) {
            Log.d("OneDay", "Url: " + intent.getExtras().getString("url"));

            if (ApiHelper.instance.settings == null) {
                notificationUrl = intent.getExtras().getString("url");
            }
            else {
                Intent i = new Intent(this, MyTabsActivity.class);
                i.putExtra(MyTabsActivity.ARG_NOTIFICATION_URL, intent.getExtras().getString("url"));
                startActivity(i);
            }
        }
        else if (newIntent) {
            startActivity(new Intent(this, MyTabsActivity.class));
        }
    }

    /**
     * The same guard and upload as the fragment's version, without the tabs update; on success,
     * the token and user that were sent are recorded.
     */
    private void updateDeviceToken() {
        if (ApiHelper.instance.settings == null || dataManager.getDeviceTokenSent() || dataManager.getUserId() == 0 || dataManager.getDeviceToken() == null) {
            return;
        }

        compositeDisposable.add(ApiHelper.instance.apiService.updateDeviceInformation(ApiHelper.instance.settings.register_token_api, new DeviceInfoData(
                dataManager.getUserId(), getDeviceInfo(), getOSInfo(), dataManager.getDeviceToken(), dataManager.getDeviceId()
        )).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<ResultData>() {
            @Override
            public void onNext(ResultData result) {
                dataManager.setDeviceTokenSent(true);
                dataManager.setSentDeviceToken(dataManager.getDeviceToken());
                dataManager.setSentUserId(dataManager.getUserId());
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    private String getDeviceInfo() {
        return Build.MANUFACTURER + ", " + Build.MODEL;
    }

    /**
     * Builds a value such as "Android 28" from the SDK level.
     */
    private String getOSInfo() {
        return "Android " + Build.VERSION.SDK_INT;
    }
}
