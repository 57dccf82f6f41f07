package io.cylafen.qitrader;

import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

/**
 * QIT Trader Mobile 主 Activity
 *
 * 功能：
 * - 支持 WebView 沉浸式（内容延伸到状态栏和导航栏下方）
 * - 自动注入 Safe Area CSS 变量到 WebView
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 先调用父类的 onCreate，初始化 Capacitor Bridge
        super.onCreate(savedInstanceState);

        // 启用沉浸式导航栏（Android 9+）
        setImmersiveNavigationBar();

        // 设置 Safe Area 监听器
        setupSafeAreaListener();
    }

    /**
     * 启用沉浸式导航栏 - 使 WebView 内容延伸到导航栏下方
     */
    private void setImmersiveNavigationBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The window stops fitting system windows, so the page draws under the bars and pads
            // itself from the CSS variables.
            window.setDecorFitsSystemWindows(false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // isNavigationBarVisible reads LAYOUT_HIDE_NAVIGATION, so removing it changes the
            // bottom inset result on API 28 and 29.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 设置 Safe Area 监听器
     * 当窗口 insets 发生变化时，自动更新 CSS 变量
     */
    private void setupSafeAreaListener() {
        View decorView = getWindow().getDecorView();
        // This runs on every insets dispatch, including rotation, and re-injects all four
        // variables each time.
        decorView.setOnApplyWindowInsetsListener((v, insets) -> {
            int[] safeArea = calculateSafeArea(insets);
            injectSafeAreaToWebView(safeArea[0], safeArea[1], safeArea[2], safeArea[3]);
            // The decor view still applies the insets itself, which draws its bar backgrounds,
            // and returns them unconsumed, so child views still receive them.
            return v.onApplyWindowInsets(insets);
        });

        // 触发初始 insets 应用
        decorView.requestApplyInsets();
    }

    /**
     * 计算 Safe Area 值
     *
     * 综合考虑：
     * - 状态栏高度 (insets.top)
     * - 导航栏高度 (insets.bottom)
     * - 刘海屏/挖孔屏 (DisplayCutout)
     *
     * 对 stable insets 和当前 insets 取两者最大值。
     *
     * @return int[] {top, left, right, bottom} - 单位：dp
     */
    private int[] calculateSafeArea(WindowInsets insets) {
        if (insets == null) {
            // Null insets set all four variables to 0px rather than skipping the injection.
            return new int[]{0, 0, 0, 0};
        }

        int top, bottom, left, right;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 (API 30)+ 使用新的 WindowInsets API
            Insets stableInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            Insets visibleInsets = insets.getInsets(WindowInsets.Type.systemBars());

            // 取两者最大值（同时考虑 stable insets 和 visible insets）
            top = Math.max(stableInsets.top, visibleInsets.top);
            bottom = Math.max(stableInsets.bottom, visibleInsets.bottom);
            left = Math.max(stableInsets.left, visibleInsets.left);
            right = Math.max(stableInsets.right, visibleInsets.right);
        } else {
            // Android 10 及以下使用旧的 API
            int stableTop = insets.getStableInsetTop();
            int stableBottom = insets.getStableInsetBottom();
            int stableLeft = insets.getStableInsetLeft();
            int stableRight = insets.getStableInsetRight();

            int sysTop = insets.getSystemWindowInsetTop();
            int sysBottom = insets.getSystemWindowInsetBottom();
            int sysLeft = insets.getSystemWindowInsetLeft();
            int sysRight = insets.getSystemWindowInsetRight();

            // 取两者最大值
            top = Math.max(stableTop, sysTop);
            bottom = Math.max(stableBottom, sysBottom);
            left = Math.max(stableLeft, sysLeft);
            right = Math.max(stableRight, sysRight);
        }

        // 刘海屏/挖孔屏 (DisplayCutout)：各边取 cutout 安全边距与现有值的最大值
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                // A cutout can be deeper than the status bar, so each side keeps the larger value.
                top = Math.max(top, cutout.getSafeInsetTop());
                left = Math.max(left, cutout.getSafeInsetLeft());
                right = Math.max(right, cutout.getSafeInsetRight());
                bottom = Math.max(bottom, cutout.getSafeInsetBottom());

                if (!isStatusBarVisible(insets)) {
                    top = Math.max(insets.getStableInsetTop(), top);
                }

                if (!isNavigationBarVisible()) {
                    bottom = Math.max(cutout.getSafeInsetBottom(), bottom);
                }
            }
        }

        // 转换为 dp
        float density = getResources().getDisplayMetrics().density;
        // Pixels are converted to dp and rounded, e.g. 75px at density 2.75 is 27.27, which
        // becomes 27dp.
        return new int[]{
            Math.round(top / density),
            Math.round(left / density),
            Math.round(right / density),
            Math.round(bottom / density)
        };
    }

    /**
     * 判断状态栏是否可见
     *
     * @param insets 当前 WindowInsets
     * @return insets 非空且 getSystemWindowInsetTop() 为 0 时返回 true
     */
    private boolean isStatusBarVisible(WindowInsets insets) {
        if (insets == null) return false;
        return insets.getSystemWindowInsetTop() == 0;
    }

    /**
     * 判断导航栏是否可见
     *
     * @return 未设置 SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 时返回 true
     */
    private boolean isNavigationBarVisible() {
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        return (flags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0;
    }

    /**
     * 将 Safe Area 值注入到 WebView
     *
     * @param top 上边距 (dp)
     * @param left 左边距 (dp)
     * @param right 右边距 (dp)
     * @param bottom 下边距 (dp)
     */
    private void injectSafeAreaToWebView(int top, int left, int right, int bottom) {
        // If the bridge or WebView is not ready, nothing is injected. The onResume and focus
        // handlers request insets again later.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        // 使用 post 确保在 UI 线程执行
        bridge.getWebView().post(() -> {
            // Locale.US keeps %d in ASCII digits, which CSS needs. The arguments go in template
            // order (top, bottom, left, right), not the parameter order (top, left, right,
            // bottom), so both lists must change together.
            String script = String.format(
                Locale.US,
                "document.documentElement.style.setProperty('--ion-safe-area-top', '%dpx');" +
                "document.documentElement.style.setProperty('--ion-safe-area-bottom', '%dpx');" +
                "document.documentElement.style.setProperty('--ion-safe-area-left', '%dpx');" +
                "document.documentElement.style.setProperty('--ion-safe-area-right', '%dpx');" +
                "console.log('SafeArea injected: top=%dpx, bottom=%dpx, left=%dpx, right=%dpx');",
                top, bottom, left, right,
                top, bottom, left, right
            );

            bridge.getWebView().evaluateJavascript(script, null);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次回到前台时重新计算 Safe Area
        getWindow().getDecorView().requestApplyInsets();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // 获得焦点时也触发一次 insets 计算
            getWindow().getDecorView().requestApplyInsets();
        }
    }
}
