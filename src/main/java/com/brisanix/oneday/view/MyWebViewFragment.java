/*
 * Hosts a WebView that loads the URL passed as an argument, keeps links that match the configured
 * domain prefixes inside the app and sends others to an external app, and connects the page's file
 * inputs to the system document picker. After each page finishes loading, it reads the page's
 * cookies. A "user" cookie holding JSON with an id stores that user id and triggers a one-time
 * upload of the push token, device model and OS level. A literal null value resets the user id to
 * 0. State is shared through DataManager and the global ApiHelper settings. While those settings
 * are null, every link opens externally and no token is sent.
 */
package com.brisanix.oneday.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brisanix.oneday.R;
import com.brisanix.oneday.data.DeviceInfoData;
import com.brisanix.oneday.data.ResultData;
import com.brisanix.oneday.domain.ApiHelper;
import com.brisanix.oneday.domain.DataManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MyWebViewFragment extends Fragment {
    private WebView webView;
    /**
     * Filled in onPause and replayed in onActivityCreated; it stays null until the first pause.
     */
    private Bundle webViewBundle;

    private static final String ARG_URL = "Url";
    /**
     * Last argument URL that was loaded. Because the instance is retained, this survives
     * re-creation and stops the same URL from being loaded again.
     */
    private String url = "";
    private DataManager dataManager;

    /**
     * Pending callback from the page's file input. It must receive exactly one onReceiveValue, and
     * it is then set to null so the next chooser can open.
     */
    private ValueCallback<Uri[]> uploadMessage;
    private static final int REQUEST_SELECT_FILE = 100;
    private ProgressBar progressBar;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The URL travels in the arguments bundle and is read back in onActivityCreated.
     */
    public static MyWebViewFragment newInstance(String url) {
        MyWebViewFragment fragment = new MyWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_FILE)
        {
            // There is no pending callback, for example when the picker launch failed and the
            // callback was already dropped.
            if (uploadMessage == null)
                return;
            // A cancelled chooser delivers no data; report no selection
            Uri[] result = null;
            // Only the intent's single data URI is used, so the page receives a one-element array
            // or null.
            if (data != null && data.getDataString() != null) {
                result = new Uri[1];
                Log.e(getClass().getSimpleName(), "File path: " +  data.getDataString());
                result[0] = Uri.parse(data.getDataString());
            }
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_web_view_fragment, container, false);

        if (getContext() != null) {
            // Cookie handling in onPageFinished uses dataManager, so it is only set up when a
            // context is attached.
            dataManager = new DataManager(getContext());
        }

        webView = view.findViewById(R.id.webview);
        progressBar = view.findViewById(R.id.progress);

        // The flag is cleared on the shared settings object, so the cache is cleared only by the
        // first fragment created after those settings load.
        if (ApiHelper.instance.settings != null && ApiHelper.instance.settings.clear_cache_on_startup) {
            webView.clearCache(true);
            ApiHelper.instance.settings.clear_cache_on_startup = false;
        }

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebChromeClient(new WebChromeClient()
        {
            // file upload callback (Android 5.0 (API level 21) -- current) (public method)
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An older chooser that is still open gets null, read as a cancel, before it is
                // replaced, so that page is not left waiting.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = null;
                // Above API 19 the document picker is used; older levels fall back to GET_CONTENT
                // with the same openable, any-type filter.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                }
                else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*"); // file type

                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                }
                catch (ActivityNotFoundException e) {
                    // If no app can pick files, the callback is dropped and false is returned.
                    uploadMessage = null;
                    Toast.makeText(getActivity(), "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            private boolean openInBrowser(String url, List<String> validDomains) {

                if (url == null || validDomains == null || validDomains.size() == 0) {
                    return true;
                }

                for (String s: validDomains) {
                    if (url.toLowerCase(Locale.US).startsWith(s.toLowerCase(Locale.US))) {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (openInBrowser(request.getUrl().toString(), ApiHelper.instance.settings != null ? ApiHelper.instance.settings.excluded_domains : null)) {

                        try {
                            // If no app handles the link, the error is only logged and true is
                            // still returned, so the navigation is dropped.
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString())));
                        }
                        catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                    else {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (openInBrowser(url, ApiHelper.instance.settings != null ? ApiHelper.instance.settings.excluded_domains : null)) {

                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    return true;
                }
                else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The native spinner is shown only when the active settings profile asks for it;
                // onPageFinished hides it under the same condition.
                if (ApiHelper.instance.settings != null && ApiHelper.instance.settings.use_native_loading_icon) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (ApiHelper.instance.settings != null && ApiHelper.instance.settings.use_native_loading_icon) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.requestLayout();
                }

                Log.i("WebView", "Url: " + url);

                // This is a coarse check: "user" anywhere in the lower-cased cookie string lets
                // the page through, and the exact key is matched later by getCookie.
                if (CookieManager.getInstance().hasCookies() && CookieManager.getInstance().getCookie(url) != null && CookieManager.getInstance().getCookie(url).toLowerCase(Locale.US).contains("user")) {
                    // The raw cookie string is stored before decoding.
                    dataManager.setCookies(CookieManager.getInstance().getCookie(url));

                    try {
                        // The string is URL-decoded so that a percent-encoded JSON value can be
                        // parsed.
                        String cookies = URLDecoder.decode(CookieManager.getInstance().getCookie(url), "UTF-8");
                        String userJsonString = getCookie(cookies, "user");

                        // Cookies that only contain "user" inside another name or value pass the
                        // earlier check but stop here.
                        if (!userJsonString.equals(NOT_FOUND)) {
                            // A literal null value means logged out. If a user was stored, the
                            // tabs activity is told first, and then the id is reset to 0.
                            if (userJsonString.trim().equals("null")) {
                                if (dataManager.getUserId() != 0 && getActivity() instanceof MyTabsActivity) {
                                    ((MyTabsActivity) getActivity()).updateTabs(false);
                                }
                                dataManager.setUserId(0);
                            }
                            else {
                                // getInt throws when "id" is missing or not numeric; the catch
                                // below then leaves the stored id unchanged.
                                JSONObject user = new JSONObject(userJsonString);
                                int userId = user.getInt("id");
                                dataManager.setUserId(userId);

                                // When a different user than the one last registered is seen, a
                                // new upload is forced.
                                if (dataManager.getUserId() != dataManager.getSentUserId()) {
                                    dataManager.setDeviceTokenSent(false);
                                }

                                // Runs on every page finish that has a user; once the token is
                                // marked sent, it returns early after updating the tabs.
                                updateDeviceToken();
                            }
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                super.onPageFinished(webView, url);
            }
        });

        return view;
    }

    /**
     * Sentinel returned by getCookie when the key is absent.
     */
    String NOT_FOUND = "NotFound";

    /**
     * Splits on ';', trims each part, and returns the text after the first "key=" match. For "a=1;
     * user={\"id\":5}" and key "user", it returns {"id":5}. A value containing ';' is cut at that
     * character, and "user=" returns an empty string.
     */
    public String getCookie(String cookies, String key) {
        if (cookies == null) {
            return NOT_FOUND;
        }

        String[] parsed = cookies.split(";");
        for (int i = 0; i < parsed.length; i++) {
            if (parsed[i].trim().startsWith(key + "=")) {
                return parsed[i].trim().substring(key.length() + 1);
            }
        }

        return NOT_FOUND;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause replaces the previous bundle with a fresh snapshot.
        webViewBundle = new Bundle();
        webView.saveState(webViewBundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.restoreState(webViewBundle);
        // Retaining the instance keeps url and webViewBundle across configuration changes.
        setRetainInstance(true);

        // On first creation url is "", so any non-empty argument loads. Later calls reload only
        // when the argument differs from the last one loaded.
        if (getArguments() != null && getArguments().containsKey(ARG_URL) && !url.equals(getArguments().getString(ARG_URL))) {
            url = getArguments().getString(ARG_URL);
            webView.loadUrl(url);
        }
    }

    /**
     * Does not update url, so onActivityCreated still compares against the argument URL.
     */
    public void loadNewUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Returns true when the WebView consumed the back press; false tells the caller to handle it.
     */
    public boolean onBackPressed() {
        // The webView (web browser) can go back
        if (webView.canGoBack()) {
            // Pop off the last webpage url from the queue (go back)
            webView.goBack();

            return true;
        }

        return false;
    }

    /**
     * The tabs activity is notified of a logged-in user before the guard, so the notice happens
     * even when no upload follows. The guard skips the upload when settings are missing, the token
     * was already sent, no user is stored, or no token exists.
     */
    private void updateDeviceToken() {
        if (getActivity() instanceof MyTabsActivity) {
            ((MyTabsActivity) getActivity()).updateTabs(true);
        }

        if (ApiHelper.instance.settings == null || dataManager.getDeviceTokenSent() || dataManager.getUserId() == 0 || dataManager.getDeviceToken() == null) {
            return;
        }

        // The request runs on a new thread and results arrive on the main thread. On success, the
        // token and user id that were sent are recorded for later comparisons. On failure, sent
        // stays false, so the next page finish retries.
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
