/*
 * Shows a web page in a full-screen MyWebView, loading the URL from the launching intent's
 * "protocol_url" extra. The user can leave with the back key or by releasing a touch in the
 * top-left corner. A scroll listener keeps notAtBottom current and the release handler reads it,
 * so the corner closes the screen only while the page is not scrolled near its end.
 * hasNavigationBar combines a reflective window-manager query with a per-brand global setting to
 * decide whether an extra 50-pixel allowance goes into that end-of-page test.
 */
package com.fenbetia.earstick;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenbetia.earstick.base.BaseActivity;

import java.lang.reflect.Method;

public class UserInfoActivity extends BaseActivity {

    private MyWebView mWebView  = null;

    /**
     * Written by the scroll listener and read on touch release; it starts true, so the corner
     * works before any scroll has happened.
     */
    private boolean notAtBottom = true;
    /**
     * Added to the remaining scroll distance in the end-of-page test: 0 when a navigation bar is
     * shown, 50 otherwise.
     */
    private int bottomOffset    = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new MyWebView(this);
        Intent intent = getIntent();
        if (intent != null) {
            mWebView.loadUrl(intent.getStringExtra("protocol_url"));
        }
        setContentView(mWebView);
        if (!hasNavigationBar()) {
            bottomOffset = 50;
        }
        mWebView.setOnCustomScroolChangeListener(new MyWebView.ScrollInterface() {
            @Override
            public void onSChanged(int l, int t, int oldl, int oldt) {
                float scaledContentHeight = mWebView.getContentHeight() * mWebView.getScale();
                float visibleBottom = mWebView.getHeight() + mWebView.getScrollY();
                // Remaining distance plus offset above 160 means "not at bottom". Example: scaled
                // height 2000, visible bottom 1900 and offset 50 give 150, so notAtBottom becomes
                // false.
                if (scaledContentHeight - visibleBottom + bottomOffset > 160) {
                    notAtBottom = true;
                } else {
                    notAtBottom = false;
                }
            }
        });

        mWebView.setOnTouchScreenListener(new MyWebView.OnTouchScreenListener() {
            @Override
            public void onTouchScreen(MotionEvent event) {
            }

            @Override
            public void onReleaseScreen(MotionEvent event) {
                if (notAtBottom) {
                    // Closes only for releases with x below 190 and y below 270, in the event's
                    // coordinates.
                    if (event.getX()<190&&event.getY()<270){
                        finish();
                    }
                }
            }
        });
    }

    /**
     * 判断是否有虚拟导航栏
     */
    public boolean hasNavigationBar() {
        // True only when the window manager reports a bar and the brand's gesture setting is 0 or
        // absent, since getInt falls back to 0.
        if (deviceHasNavigationBar() && !navigationGestureEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否开启了虚拟键盘手势
     */
    private boolean navigationGestureEnabled() {
        return Settings.Global.getInt(getContentResolver(), getNavigationGestureSettingKey(), 0) != 0;
    }

    /**
     * 获取当前品牌记录导航手势开关的系统设置键
     */
    private static String getNavigationGestureSettingKey() {
        // An empty brand and any unlisted brand fall back to the same key as the first listed
        // brand.
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI") || "HONOR".equals(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("samsung")) {
            return "navigationbar_hide_bar_enabled";
        } else {
            return "navigationbar_is_min";
        }
    }

    /**
     * 判断是否有虚拟导航栏
     */
    public static boolean deviceHasNavigationBar() {
        // Stays false if any reflective step throws, such as a missing class or method, so callers
        // treat a failure as no bar.
        boolean hasNavigationBar = false;
        try {
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            Method getWindowManagerService = windowManagerGlobalClass.getDeclaredMethod("getWindowManagerService");
            getWindowManagerService.setAccessible(true);
            Object iWindowManagerObj = getWindowManagerService.invoke(null);
            Method hasNavigationBarMethod = iWindowManagerObj.getClass().getDeclaredMethod("hasNavigationBar");
            hasNavigationBarMethod.setAccessible(true);
            hasNavigationBar = (boolean) hasNavigationBarMethod.invoke(iWindowManagerObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigationBar;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; only when there is no history does the
        // default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();// 返回前一个页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Blanks the page and drops its history, then detaches the view from its parent so
            // that destroy() comes last.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.setTag(null);
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
