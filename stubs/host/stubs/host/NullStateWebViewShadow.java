/*
 * Host stand-in: Robolectric's WebView shadow, except that restoreState(null) returns null as
 * Android's WebView does, where Robolectric's throws (MyWebViewFragment passes the null state of a
 * first start). Registered in robolectric.properties for the start and the tests alike.
 */
package stubs.host;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class NullStateWebViewShadow extends ShadowWebView {
    @Override
    @Implementation
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
