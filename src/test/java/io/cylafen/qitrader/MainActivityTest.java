/*
 * Robolectric tests for the launcher activity, run at 440dpi. setUp fakes a WebView package and
 * launches MainActivity through the launch intent, and a shadow makes the service worker
 * controller harmless. Each test then reads the activity's Capacitor Bridge, its WebView or its
 * window. A test asserts on the last JavaScript the shadow WebView saw only after idle() drains
 * the main looper, because the safe-area script is posted there rather than run inline.
 */
package io.cylafen.qitrader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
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
        /**
         * Each call returns a new anonymous controller: its settings come back as null, and any
         * client passed to it is dropped.
         */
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
        // The shadow otherwise reports no current WebView package, so one is set before the
        // activity is built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        // Resolving the package's launch intent checks that the manifest makes MainActivity the
        // launcher, and launching through that intent matches a real start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the bridge and WebView exist before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    @Test
    public void startBuildsBridgeThatLoadsTheApp() throws Exception {
        Bridge bridge = activity.getBridge();
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals("https://localhost", url);
        // The request goes straight to the bridge's local server, which answers as the WebView
        // would be answered without network access.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            // The WebView requests the root path of the URL it loads.
            public Uri getUrl() { return Uri.parse(url + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // The served root page must mention the safe-area CSS variable that the injected script
        // sets.
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("--ion-safe-area-top"));
    }

    @Test
    public void windowDrawsEdgeToEdge() {
        Window window = activity.getWindow();
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
    }

    @Test
    public void safeAreaTakesLargestInsetPerSideInDp() {
        WindowInsets insets = new WindowInsets.Builder()
            // top: stable 75 beats visible 55; right: visible 22 beats stable 11
            .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(11, 75, 11, 0))
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 55, 22, 132))
            // left: the cutout is deeper than the bar
            .setDisplayCutout(new DisplayCutout(Insets.of(33, 0, 0, 0), null, null, null, null))
            .build();
        View decor = activity.getWindow().getDecorView();
        // Insets pass on unconsumed, and the decor view still draws its bar backgrounds.
        assertFalse(decor.dispatchApplyWindowInsets(insets).isConsumed());
        assertNotNull(decor.findViewById(android.R.id.navigationBarBackground));
        idle();
        // At 440dpi a dp is 2.75px, and each side takes its largest inset: top max(75,55)=75 gives
        // 27, bottom 132 gives 48, left cutout 33 over bar 11 gives 12, right max(22,11)=22 gives
        // 8.
        assertEquals(script(27, 48, 12, 8), shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void safeAreaIsInjectedAgainOnResumeAndFocus() {
        // Both pause-then-resume and a gain of window focus must trigger a fresh injection.
        assertReinjected(() -> controller.pause().resume());
        assertReinjected(() -> activity.onWindowFocusChanged(true));
    }

    private void assertReinjected(Runnable refresh) {
        // Evaluating a marker first means a matching result can only come from a script run after
        // the refresh, not from the one run at launch.
        webView().evaluateJavascript("marker", null);
        refresh.run();
        idle();
        // Nothing in this test dispatches insets, so the expected script carries zero on every
        // side.
        assertEquals(script(0, 0, 0, 0), shadowOf(webView()).getLastEvaluatedJavascript());
    }

    private static String script(int top, int bottom, int left, int right) {
        // Sides are set in the order top, bottom, left, right, then logged once, and the string
        // must match the activity's output character for character.
        String set = "document.documentElement.style.setProperty('--ion-safe-area-%s', '%dpx');";
        return String.format(set, "top", top) + String.format(set, "bottom", bottom)
            + String.format(set, "left", left) + String.format(set, "right", right)
            + String.format("console.log('SafeArea injected: top=%dpx, bottom=%dpx, left=%dpx, right=%dpx');",
                top, bottom, left, right);
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including the posted injection script.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
