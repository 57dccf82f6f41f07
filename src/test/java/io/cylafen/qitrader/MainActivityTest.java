package io.cylafen.qitrader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "440dpi", shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** A device has a WebView provider; Robolectric has none, so the bridge gets a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    @Test
    public void startBuildsBridgeThatLoadsTheApp() throws Exception {
        Bridge bridge = activity.getBridge();
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals("https://localhost", url);
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            // The WebView requests the root path of the URL it loads.
            public Uri getUrl() { return Uri.parse(url + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("--ion-safe-area-top"));
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
