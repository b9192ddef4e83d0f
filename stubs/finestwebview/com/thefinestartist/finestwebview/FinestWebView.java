/*
 * Stand-in for the FinestWebView library, which no reachable registry serves: only the members that
 * SplashActivity calls. It shows the page in a plain WebView in a dialog, with the web view options
 * it was given, and tells the listener of each finished page. The options of the library's own
 * toolbar (icons, URL, swipe-refresh colour) are taken and not drawn; the app cache option has no
 * setter on current Android and is taken alone.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.thefinestartist.finestwebview.listeners.WebViewListener;

public class FinestWebView {

    public static class Builder {
        private final Activity activity;
        private final WebView webView;
        private WebViewListener listener;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
            webView = new WebView(activity);
        }

        public Builder setWebViewListener(WebViewListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder titleDefault(String title) {
            this.title = title;
            return this;
        }

        public Builder showIconClose(boolean show) {
            return this;
        }

        public Builder showIconBack(boolean show) {
            return this;
        }

        public Builder showIconForward(boolean show) {
            return this;
        }

        public Builder showUrl(boolean show) {
            return this;
        }

        public Builder swipeRefreshColor(int color) {
            return this;
        }

        public Builder webViewAppCacheEnabled(boolean enabled) {
            return this;
        }

        public Builder webViewLoadsImagesAutomatically(boolean enabled) {
            webView.getSettings().setLoadsImagesAutomatically(enabled);
            return this;
        }

        public Builder webViewDomStorageEnabled(boolean enabled) {
            webView.getSettings().setDomStorageEnabled(enabled);
            return this;
        }

        public Builder webViewJavaScriptEnabled(boolean enabled) {
            webView.getSettings().setJavaScriptEnabled(enabled);
            return this;
        }

        public Builder webViewUseWideViewPort(boolean enabled) {
            webView.getSettings().setUseWideViewPort(enabled);
            return this;
        }

        public Builder webViewCacheMode(int mode) {
            webView.getSettings().setCacheMode(mode);
            return this;
        }

        public Builder webViewDatabaseEnabled(boolean enabled) {
            webView.getSettings().setDatabaseEnabled(enabled);
            return this;
        }

        public Builder webViewJavaScriptCanOpenWindowsAutomatically(boolean enabled) {
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(enabled);
            return this;
        }

        public Builder webViewBuiltInZoomControls(boolean enabled) {
            webView.getSettings().setBuiltInZoomControls(enabled);
            return this;
        }

        public Builder webViewLoadWithOverviewMode(boolean enabled) {
            webView.getSettings().setLoadWithOverviewMode(enabled);
            return this;
        }

        public Builder webViewMixedContentMode(int mode) {
            webView.getSettings().setMixedContentMode(mode);
            return this;
        }

        public void show(String url) {
            // The stub sets its own client at show and passes only onPageFinished to the listener,
            // while the library's listener also gets events such as page start and progress.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (listener != null) {
                        listener.onPageFinished(url);
                    }
                }
            });
            // The library's show starts its own activity for the page, but this stub shows the
            // page in a Dialog on the given activity instead.
            Dialog dialog = new Dialog(activity);
            dialog.setTitle(title);
            dialog.setContentView(webView);
            dialog.show();
            webView.loadUrl(url);
        }
    }
}
