/*
 * Robolectric tests of connecting to the StickServer and of what follows from it: reconnecting
 * after the server stops or leaves heartbeats unanswered, refused access, repeated Wi-Fi
 * authentication errors, the eight-tap G-sensor command and log recording. Each test drives one
 * AppHost that is stopped after the test. The static connect and connected helpers are also used
 * by other tests, AlbumTest among them.
 */
package com.fenbetia.earstick;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.fenbetia.earstick.interfaces.MyContants;
import com.fenbetia.earstick.service.CommunicationService;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.fenbetia.earstick.util.Sp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Jobs 4 (connecting and its failure paths), 12 (G-sensor calibration) and 16 (log recording). */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /** A new user agrees and enters home, where the app connects to the stick. */
    static void connect(AppHost host) throws Exception {
        host.start();
        host.command("wait 500"); // reading the agreement (home would not hear of a Wi-Fi joined 300 ms before)
        host.command("tap agreement_checkbox");
        host.command("tap start_button");
        host.command("wait 2500");
        // Up to ten extra half-second waits, stopping early once connected or once a screen other
        // than MainActivity is on top.
        for (int i = 0; i < 10 && host.top() instanceof MainActivity && !connected(host); i++) {
            host.command("wait 500"); // a slower machine
        }
    }

    static boolean connected(AppHost host) {
        // Connected means the status text reads Connected and both indicator views are selected.
        return "Connected".equals(((TextView) host.find("wifi_conn_text", null)).getText().toString())
                && host.find("welcome_start", null).isSelected() && host.find("welcome_wifi_1", null).isSelected();
    }

    private long accesses() {
        // Counts the access requests the server logged; the tests read one after a connect and two
        // after a reconnect.
        return host.stick.commands.stream().filter(c -> c.startsWith("APP_ACCESS PUT")).count();
    }

    @Test
    public void joiningTheSticksWifiConnectsToIt() throws Exception {
        connect(host);
        assertTrue(connected(host));
        assertEquals(1, accesses());
        assertEquals(MyContants.WIFI_NAME + "1688", Sp.getString(MyContants.WIFI));
        assertEquals("1.0.1", MainApplication.getApplication().getDeviceDesc().getFirmware_version());
    }

    @Test
    public void lostConnectionIsMadeAgain() throws Exception {
        connect(host);
        host.command("stick off");
        host.command("wait 500");
        assertFalse(connected(host));
        host.command("stick on");
        host.command("wait 6000"); // the home screen retries 3 s after losing the stick
        assertTrue(connected(host));
        // Exactly two accesses means the retry connected once and did not keep trying.
        assertEquals(2, accesses());
    }

    @Test
    public void unansweredHeartbeatReconnects() throws Exception {
        connect(host);
        host.stick.send("KEEP_ALIVE_INTERVAL", "timeout", "1200"); // a beat every 200 ms, six may go unanswered
        host.command("wait 2000");
        // While beats are answered, the count stays at one.
        assertEquals(1, accesses());
        host.stick.answerKeepAlive = false;
        host.command("wait 4000");
        // Unanswered beats make the app connect again, which shows up as a second access and a
        // Connected status.
        assertEquals(2, accesses());
        assertTrue(connected(host));
    }

    @Test
    public void refusedAccessIsToldAndLeftUnconnected() throws Exception {
        // Set before connect, so the very first access is refused.
        host.stick.refuseAccess = true;
        connect(host);
        assertEquals("The stick refused the connection.", getTextOfLatestToast());
        assertFalse(connected(host));
    }

    @Test
    public void secondWrongWifiPasswordAsksForWifiSettings() throws Exception {
        connect(host);
        Intent error = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        // The first authentication error only shows a toast and leaves the app where it is.
        host.app.sendBroadcast(error);
        host.command("wait 100");
        assertEquals(host.app.getString(R.string.connection_failed), getTextOfLatestToast());
        host.command("stick off"); // the stick restarts and the phone joins it again
        host.command("wait 300");
        host.command("stick on");
        host.command("wait 6000");
        host.app.sendBroadcast(error);
        host.command("wait 100");
        // After the second error a dialog offers Wi-Fi settings; that intent names no component,
        // so AppHost records it in system and does not start it.
        host.command("tap notify_positive");
        assertTrue(host.system.contains("android.settings.WIFI_SETTINGS null"));
    }

    @Test
    public void eightTapsOnTheSsidCalibrateTheGSensor() throws Exception {
        connect(host);
        for (int i = 0; i < 8; i++) {
            host.command("tap weiview_ssid");
        }
        host.command("wait 300");
        // Only the eighth tap sends the command; the wait before this lets it reach the server.
        assertTrue(host.stick.commands.contains("GSENSOR_CORRECTION PUT {}"));
        assertEquals("Gensor校正指令发送成功", getTextOfLatestToast());
    }

    @Test
    public void logRecordingFailsQuietlyWithoutLogcatAndIsSwitchedOff() throws Exception {
        // Turned on before connect, so the app starts with log recording enabled.
        PreferencesHelper.putBooleanValue(host.app, "log_settings", true);
        File logs = new File(host.app.getExternalFilesDir(null), "logs");
        connect(host);
        assertFalse(logs.exists()); // no logcat here: nothing was recorded
        host.command("put " + File.createTempFile("old", ".log") + " " + logs + "/log_old.log");
        host.app.startService(new Intent(host.app, CommunicationService.class).putExtra("service_command", 3));
        host.command("wait 100");
        // Even the folder holding the copied old log is gone after command 3.
        assertFalse(logs.exists());
    }
}
