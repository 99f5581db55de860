/*
 * Checks under Robolectric that the app's launch intent opens MainActivity, that the bridge's
 * local server answers the WebView's start URL with the bundled page, and that startup logs no
 * errors.
 */
package com.raltabex.bico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchServesTheBundledApp() throws Exception {
        // Registers a WebView package with the shadow before the activity is built, so one is
        // current when setup() runs.
        var webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webView);
        var launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.raltabex.bico");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        var bridge = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getBridge();
        // Appending "/" turns the loaded URL into a request for the root path.
        var url = Uri.parse(bridge.getWebView().getUrl() + "/");
        // A dynamic proxy stands in for the request: getUrl returns the URI above, and every other
        // method returns an empty map, such as the request headers.
        var request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? url : Map.of());
        var page = new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
        // The page is passed as the message, so a failure shows what was served.
        assertTrue(page, page.contains("<title>Bico</title>") && page.contains("nativeBridge"));
        // Every log recorded during the test must be below ERROR, that is, VERBOSE through WARN.
        assertTrue(ShadowLog.getLogs().stream().allMatch(log -> log.type < Log.ERROR));
    }
}
