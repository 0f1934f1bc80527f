/*
 * Connects to the host's stick and then has it send state changes, file notices and stream
 * commands. Each is checked where it lands: MainApplication, stored preferences, AngleHelper,
 * JSonManager's file list, DeviceRecording or the broadcasts the app sends. Broadcasts are read
 * back from the shadow application, keeping only the latest one with a given action.
 */
package com.fenbetia.earstick;

import android.content.Intent;
import android.content.SharedPreferences;

import com.fenbetia.earstick.bean.FileInfo;
import com.fenbetia.earstick.device.record.DeviceRecording;
import com.fenbetia.earstick.interfaces.MyContants;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.fenbetia.earstick.util.json.JSonManager;
import com.fenbetia.earstick.widget.draw.AngleHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: what the stick tells the app reaches the app's state. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    private Intent lastBroadcast(String action) {
        // reduce keeps the later of each pair, so the result is the newest broadcast with that
        // action, or null when none was sent.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void sticksStateSettingsAndPowerOffReachTheApp() throws Exception {
        ConnectTest.connect(host);
        MainApplication app = MainApplication.getApplication();
        // After connecting, the card flag, the UUID from the stick's uuid.txt, the front rate of
        // 15, the language code and the stick's SSID have all been taken from the stick.
        assertTrue(app.isSdcardExist());
        assertEquals(FileUtils.readFileToString(new File(host.stick.root, "uuid.txt"), UTF_8), app.getUUID());
        assertEquals(15, app.getDeviceSettingInfo().getFrontRate());
        SharedPreferences prefs = PreferencesHelper.getSharedPreferences(app);
        assertEquals("1", prefs.getString("language_code", null));
        assertEquals(MyContants.WIFI_NAME + "1688", prefs.getString("current_wifi_ssid", null));
        host.stick.setSdCard(false);
        host.stick.setBattery(15);
        host.stick.setAngle(30.5f);
        host.command("wait 300");
        // Both the app's flag and the last card broadcast must say there is no card; the default
        // of true makes a missing extra fail.
        assertFalse(app.isSdcardExist() || lastBroadcast("com.jieli.dv.running2_tf_status").getBooleanExtra("tf_status", true));
        assertEquals("300", AngleHelper.getInstance().getLevel()); // the low-battery mark
        assertEquals(30.5f, AngleHelper.getInstance().get("none"), 0f); // the latest angle
        // Powering off drops the connection and sets isCloseDevice.
        host.stick.powerOff();
        host.command("wait 300");
        assertFalse(ConnectTest.connected(host));
        assertTrue(app.isCloseDevice);
    }

    @Test
    public void fileListAndNewFilesOfTheCurrentCameraAreKept() throws Exception {
        ConnectTest.connect(host);
        List<FileInfo> files = JSonManager.getInstance().getInfoList();
        // The stick announces its media list. Within a second the app broadcasts the update, and
        // its list holds one entry per file in DCIM.
        host.stick.send("FORWARD_MEDIA_FILES_LIST", "type", "1", "path", "media_list.json");
        host.command("wait 1000");
        assertTrue(lastBroadcast("com.jieli.dv.running2_device_file_json_updated").getBooleanExtra("device_file_json_updated", false));
        int listed = new File(host.stick.root, "DCIM").list().length;
        assertEquals(listed, files.size());
        // Two presses of the stick's record key start and then stop recording. The app then
        // broadcasts the finished video, which also heads the file list.
        host.stick.pressRecordKey();
        host.command("wait 300");
        assertTrue(DeviceRecording.INSTANCE.isRecording());
        host.stick.pressRecordKey();
        host.command("wait 300");
        assertFalse(DeviceRecording.INSTANCE.isRecording());
        FileInfo video = lastBroadcast("com.jieli.dv.running2_device_file_updated").getParcelableExtra("device_file_updated");
        assertTrue(video.isVideo() && video.getPath().equals(files.get(0).getPath()));
        // A photo notice from the stick; afterwards the file list holds one entry more than DCIM
        // had.
        host.stick.send("PHOTO_CTRL", "status", "0", "desc",
                "{\"f\":\"/DCIM/IMG_9999.JPG\",\"t\":\"20261217120000\",\"c\":\"1\",\"s\":1,\"y\":\"1\"}");
        host.command("wait 300");
        assertEquals(listed + 1, files.size()); // a rear camera's photo is not the front camera's
    }

    @Test
    public void openedStreamsServeTheirDescriptionAndSetTheCamera() throws Exception {
        ConnectTest.connect(host);
        // After the stream opens, the app serves a description on local port 6789 naming video on
        // port 6666, H264 at the stream's 25 fps and 16 kHz audio, and stores the 1280 width in
        // front_view_info.
        host.stick.send("OPEN_RT_STREAM", "format", "1", "w", "1280", "h", "720", "fps", "25", "rate", "16000");
        host.command("wait 300");
        try (Socket sdp = new Socket("127.0.0.1", 6789)) {
            String text = IOUtils.toString(sdp.getInputStream(), UTF_8);
            assertTrue(text, text.contains("m=video 6666 RTP/AVP 96") && text.contains("H264/90000")
                    && text.contains("a=framerate:25") && text.contains("L16/16000/1"));
        }
        assertEquals(1280, PreferencesHelper.getSharedPreferences("front_view_info").getInt("live_v_width", 0));
        // Opening the pull stream sets camera type 1. A failed close for camera 1 sets it back to
        // 0 and stores the rear-camera key as true.
        host.stick.send("OPEN_PULL_RT_STREAM", "w", "640", "h", "480");
        host.command("wait 300");
        assertEquals(1, MainApplication.getApplication().getDeviceSettingInfo().getCameraType());
        ClientManager.getClient().tryToCloseRTStream(1, null); // the stick has no rear camera: error 15
        host.command("wait 300");
        assertEquals(0, MainApplication.getApplication().getDeviceSettingInfo().getCameraType());
        assertTrue(PreferencesHelper.getSharedPreferences(host.app)
                .getBoolean(AppUtils.getRearCameraKey(host.app), false));
    }
}
