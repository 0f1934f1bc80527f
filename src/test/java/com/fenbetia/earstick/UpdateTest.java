/*
 * Robolectric tests that drive the app through AppHost with text commands (tap a view by id, put a
 * file, wait) and then check toasts, the fake stick's recorded uploads, resets and files, and the
 * intents collected in host.system. Each test first connects through ConnectTest.connect, and
 * stop() runs after each test.
 */
package com.fenbetia.earstick;

import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Jobs 11 (the stick's firmware update) and 13 (the app's version and update check). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Eight taps are the gesture that starts a firmware upload; the test expects the eighth tap to
     * trigger it.
     */
    private void tapWifiStateEightTimes() throws Exception {
        for (int i = 0; i < 8; i++) {
            host.command("tap welcome_wifi_1");
        }
    }

    @Test
    public void eightTapsUploadTheNewestFirmwareAndResetTheStick() throws Exception {
        ConnectTest.connect(host);
        // No firmware file has been placed yet, so this round only gives the toast asking for
        // JL_OTA.bfu.
        tapWifiStateEightTimes();
        assertEquals("请在手机根目录放置JL_OTA.bfu 文件", getTextOfLatestToast());
        File firmware = File.createTempFile("firmware", ".bfu");
        FileUtils.writeByteArrayToFile(firmware, new byte[300000]);
        // The file put as JL_OTA_1.bfu is empty and JL_OTA_2.bfu holds 300000 bytes; the asserts
        // below expect only JL_OTA_2.bfu to be uploaded, whole, followed by one reset.
        host.command("put " + File.createTempFile("firmware", ".bfu") + " JL_OTA_1.bfu");
        host.command("put " + firmware + " JL_OTA_2.bfu");
        tapWifiStateEightTimes();
        // Lets 1500 ms pass so the upload and reset can finish before they are checked.
        host.command("wait 1500");
        assertEquals(Collections.singletonList("JL_OTA_2.bfu"), host.stick.uploads);
        assertEquals(300000, new File(host.stick.root, "JL_OTA_2.bfu").length());
        assertEquals(1, host.stick.resets.get());
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("进度100"));
        assertEquals("上传完成", getTextOfLatestToast());
    }

    @Test
    public void newerAppVersionIsOfferedAndTheSameOneIsNot() throws Exception {
        ConnectTest.connect(host);
        assertEquals("Version 1.0.1 is available. Download it now?",
                ((TextView) host.find("notify_message", null)).getText().toString());
        host.command("tap notify_positive");
        assertEquals(Collections.singletonList("android.intent.action.VIEW http://127.0.0.1:8080/earstick.apk"), host.system);
        // Offers version 1.0. The app reports 1.0.0, so the asserts below expect no update dialog
        // after the version tap.
        FileUtils.writeStringToFile(new File(host.stick.root, "update.xml"),
                "<update><version>1.0</version><url>http://127.0.0.1/a.apk</url></update>", UTF_8);
        host.command("tap welcome_version");
        host.command("wait 500");
        assertEquals("App version: 1.0.0", getTextOfLatestToast());
        assertNull(host.find("notify_message", null));
    }
}
