/*
 * Stand-in for FinestWebView's WebViewListener, which no reachable registry serves: the one callback
 * that SplashActivity overrides.
 */
package com.thefinestartist.finestwebview.listeners;

public abstract class WebViewListener {
    public void onPageFinished(String url) {
    }
}
