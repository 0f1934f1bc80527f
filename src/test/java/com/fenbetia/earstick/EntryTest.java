/*
 * Drives the app through an AppHost from first launch into the home screen and checks each step of
 * entry. It covers the agreement checkbox gating the start button, automatic entry once agreement
 * is stored, storage-permission refusals, the asset pages and their back history, re-enabling or
 * adding the stick's Wi-Fi network on start, the Wi-Fi popup and the double-back exit. JUnit
 * builds a new test instance, and so a new host, for every test method. Preferences, permissions
 * and Wi-Fi state set before host.start() are what the app finds on launch. Private helpers wrap
 * the repeated steps of agreeing, refusing, tapping a page and checking which asset it shows.
 */
package com.fenbetia.earstick;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenbetia.earstick.interfaces.MyContants;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.fenbetia.earstick.util.Sp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 2, 3, 14 and 15: agreement and entry, reading pages, rejoining the stick's Wi-Fi, the
 * Wi-Fi menu and leaving home.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * Both storage permissions are refused together, and refuse pairs this array with a
     * two-element result array, so the two lengths must match.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final AppHost host = new AppHost();

    /**
     * Runs after every test, pass or fail, so no host is left running into the next test.
     */
    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void newUserAgreesAndEntersHome() throws Exception {
        host.start();
        View start = host.find("start_button", null);
        assertNotNull(host.find("agreement_checkbox", null));
        // The start button stays disabled until the box is ticked. Ticking it again disables it,
        // and the stored flag and the gradient background follow each state.
        assertFalse(start.isEnabled());
        host.command("tap agreement_checkbox");
        assertTrue(start.isEnabled());
        // getCreatedFromResId names the drawable the background came from: the orange one while
        // enabled, the gray one while disabled.
        assertEquals(R.drawable.bg_orange_gradient, shadowOf(start.getBackground()).getCreatedFromResId());
        assertTrue(agreed());
        host.command("tap agreement_checkbox");
        assertFalse(start.isEnabled());
        assertEquals(R.drawable.bg_gray_gradient, shadowOf(start.getBackground()).getCreatedFromResId());
        assertFalse(agreed());
        // Leaves the box unticked so enterHome's tap ticks it again before Start is pressed. The
        // host already has activities, so enterHome does not start another one.
        enterHome(500);
    }

    @Test
    public void returningUserEntersByItselfAfterTwoSeconds() throws Exception {
        // With the agreement flag stored before start, the app shows the welcome view instead of
        // the agreement layout.
        PreferencesHelper.putBooleanValue(host.app, "has_agreed_with_agreement", true);
        host.start();
        assertNull(host.find("agreement_layout", null));
        assertNotNull(host.find("welcome_view", null));
        // At 1.5 s the flash screen is still on top; after 5 s in total the app has moved to
        // MainActivity without any tap.
        host.command("wait 1500");
        assertTrue(host.top() instanceof FlashActivity);
        host.command("wait 3500");
        assertTrue(host.top() instanceof MainActivity);
    }

    /** Refused with "ask again": the dialog, whose Grant asks again; refused for good: toast, screen closed. */
    @Test
    public void refusedStoragePermissionShowsDialogOrToast() throws Exception {
        host.start();
        Activity flash = host.top();
        // While the system would still ask again, a refusal shows the app's own dialog with the
        // sdcard message. Its positive button closes the dialog and the permission ends up
        // granted.
        refuse(true);
        assertNotNull(host.find("notify_message", host.app.getString(R.string.request_sdcard_permission)));
        host.command("tap notify_positive");
        assertNull(host.find("notify_message", null));
        assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(STORAGE[0]));
        // With the rationale flag off the refusal is final: only a toast appears and the flash
        // screen finishes.
        refuse(false);
        assertEquals(host.app.getString(R.string.request_sdcard_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(flash.isFinishing());
    }

    @Test
    public void agreementLinksOpenAssetPagesClosedByCornerTap() throws Exception {
        host.start();
        host.command("tap user_agreement_text User Agreement");
        assertPage("agreement.html");
        // A tap in the middle of the page leaves it open, while a tap near the top-left corner
        // closes it and returns to the flash screen.
        touch(250, 400);
        assertTrue(host.top() instanceof UserInfoActivity);
        touch(60, 60);
        assertTrue(host.top() instanceof FlashActivity);
        // Tapping the Privacy Policy text in the same view opens the policy page instead of the
        // agreement.
        host.command("tap user_agreement_text Privacy Policy");
        assertPage("driving_recorder_app_privacy_policy.html");
    }

    @Test
    public void homePagesOpenAndBackWalksPageHistory() throws Exception {
        enterHome(500);
        // Each home link opens its asset page in UserInfoActivity, and back returns home before
        // the next tap.
        host.command("tap TextView_description_yszc");
        assertPage("driving_recorder_app_privacy_policy.html");
        host.command("back");
        host.command("tap TextView_description_yhxy");
        assertPage("agreement.html");
        host.command("back");
        host.command("tap iv_faq");
        assertPage("usetips.html");
        // The user follows a link in the page.
        shadowOf(page()).pushEntryToHistory("file:///android_asset/usetips.html");
        shadowOf(page()).pushEntryToHistory("file:///android_asset/agreement.html");
        host.command("back");
        assertEquals("file:///android_asset/usetips.html", page().getUrl());
        host.command("back");
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void savedStickWifiIsEnabledAgainOnStart() throws Exception {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        // Saved configurations hold the SSID in double quotes, while the scan result and the
        // stored name carry it bare; the test expects the app to match the two forms.
        saved.SSID = "\"" + MyContants.WIFI_NAME + "1688\"";
        int id = wifi.addNetwork(saved);
        // Disabled here so that the enabled check afterwards shows the app itself turned this
        // saved id back on.
        wifi.disableNetwork(id);
        Sp.setString(MyContants.WIFI, MyContants.WIFI_NAME + "1688");
        ScanResult seen = new ScanResult();
        seen.SSID = MyContants.WIFI_NAME + "1688";
        // Makes the stick's network visible in the scan results under the same name stored as
        // MyContants.WIFI.
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        host.start();
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));
    }

    @Test
    public void unsavedStickWifiIsAddedWithItsPassword() throws Exception {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        Sp.setString(MyContants.WIFI, MyContants.WIFI_NAME + "2001");
        ScanResult seen = new ScanResult();
        seen.SSID = MyContants.WIFI_NAME + "2001";
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        host.start();
        // No network was saved before start, so the first configured network is the one the app
        // added, with the SSID and password both quoted.
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"" + MyContants.WIFI_NAME + "2001\"", added.SSID);
        assertEquals("\"12345678\"", added.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(added.networkId));
    }

    @Test
    public void wifiMenuOpensOnlyWhileNotConnectedAndLeadsToSettings() throws Exception {
        // After 4.5 s the Wi-Fi icon is selected, and a tap while selected opens no popup.
        enterHome(4500);
        assertTrue(host.find("welcome_wifi_2", null).isSelected());
        host.command("tap welcome_wifi_2");
        assertNull(host.find("popup_wifi_settings", null));
        // Once the stick goes off and 2 s pass, the icon is no longer selected, and only then does
        // a tap open the popup.
        host.command("stick off");
        host.command("wait 2000");
        assertFalse(host.find("welcome_wifi_2", null).isSelected());
        host.command("tap welcome_wifi_2");
        host.command("tap popup_wifi_cancel");
        assertNull(host.find("popup_wifi_settings", null));
        // Cancel asks for no system screen. The settings button asks for exactly one: the Wi-Fi
        // settings action with no data.
        assertTrue(host.system.isEmpty());
        host.command("tap welcome_wifi_2");
        host.command("tap popup_wifi_settings");
        assertNull(host.find("popup_wifi_settings", null));
        assertEquals(Collections.singletonList(Settings.ACTION_WIFI_SETTINGS + " null"), host.system);
    }

    @Test
    public void twoBackPressesWithinTwoSecondsLeaveHome() throws Exception {
        enterHome(500);
        Activity home = host.top();
        // The first back only shows the double-tap toast. After 2.2 s that window has passed, so
        // the next back starts over with a new toast, and only the third back, right after it,
        // finishes home.
        host.command("back");
        assertEquals(host.app.getString(R.string.double_tap_to_exit), ShadowToast.getTextOfLatestToast());
        host.command("wait 2200");
        // Cleared so the next assertion sees a toast from the second press and not the one left
        // from the first.
        ShadowToast.reset();
        host.command("back");
        assertEquals(host.app.getString(R.string.double_tap_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        host.command("back");
        assertTrue(home.isFinishing());
    }

    /** A new user agrees and presses Start. */
    private void enterHome(long wait) throws Exception {
        // A test that already started the host, such as newUserAgreesAndEntersHome, carries on
        // from its current screen.
        if (host.activities.isEmpty()) {
            host.start();
        }
        host.command("wait 500"); // reading the agreement, as ConnectTest.connect does
        host.command("tap agreement_checkbox");
        host.command("tap start_button");
        // wait is the time after Start before MainActivity must be on top; the Wi-Fi menu test
        // passes 4500 to give the stick time to show as connected.
        host.command("wait " + wait);
        assertTrue(host.top() instanceof MainActivity);
    }

    private boolean agreed() {
        // Reads the same key the returning-user test writes, defaulting to false when it was never
        // stored.
        return PreferencesHelper.getSharedPreferences(host.app).getBoolean("has_agreed_with_agreement", false);
    }

    /** The user answers the storage request with Deny (askAgain: the system would ask again). */
    private void refuse(boolean askAgain) throws Exception {
        // Denying in the shadow app makes checkSelfPermission report denied. The rationale flag
        // decides whether the app treats the refusal as one it may ask about again.
        shadowOf(host.app).denyPermissions(STORAGE);
        for (String permission : STORAGE) {
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
        }
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Calls the activity's result callback directly with request code 111 and both results
        // denied; pump then runs whatever the app queued in response.
        host.top().onRequestPermissionsResult(111, STORAGE, denied);
        host.pump();
    }

    private MyWebView page() {
        // Takes the first child of the content frame as the page's MyWebView.
        return (MyWebView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void assertPage(String asset) throws Exception {
        assertTrue(host.top() instanceof UserInfoActivity);
        assertEquals("file:///android_asset/" + asset, page().getUrl());
        // Besides the URL, opens the asset itself and requires its first byte to be above zero, so
        // a missing or empty asset fails.
        assertTrue(host.app.getAssets().open(asset).read() > 0);
    }

    private void touch(float x, float y) throws Exception {
        // A down at time 0 and an up 50 ms later at the same point form one tap.
        page().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        host.pump();
    }
}
