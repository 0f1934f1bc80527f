package com.fenbetia.earstick.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenbetia.earstick.R;
import com.fenbetia.earstick.bean.DeviceDesc;
import com.fenbetia.earstick.bean.DeviceSettingInfo;
import com.fenbetia.earstick.bean.FileInfo;
import com.fenbetia.earstick.ui.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * File names and lists, stream resolutions and small helpers.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Stream resolution levels: 0 = 640x480, 1 = 1280x720, 2 = 1920x1080.
     */
    private static final int[][] RESOLUTIONS = {{640, 480}, {1280, 720}, {1920, 1080}};
    private static final int[] RESOLUTION_NAMES = {R.string.resolution_sd, R.string.resolution_hd, R.string.resolution_fhd};

    /**
     * Stream format 0 is JPEG frames, 1 is H.264.
     */
    private static final int RTS_FORMAT_JPEG = 0;

    private static final List<String> PHOTO_TYPES = Arrays.asList("jpg", "jpeg", "png");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mov", "avi");
    private static final Pattern CREATE_TIME = Pattern.compile("\\d{14}");

    private static long sLastClickTime = -1;

    /**
     * Local file names carry their creation time: IMG_/VID_ + yyyyMMddHHmmssSSS.
     */
    public static String getLocalPhotoName() {
        return "IMG_" + timeStamp() + ".jpg";
    }

    public static String createFilenameWidthTime(int recordFileType, String suffix) {
        String prefix;
        switch (recordFileType) {
            case RecordFileType.EMERGENCY:
                prefix = "EMR_";
                break;
            case RecordFileType.LATENCY:
                prefix = "LAP_";
                break;
            default:
                prefix = "VID_";
                break;
        }
        return prefix + timeStamp() + suffix;
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * The folder <external files>/appName/uuid/cameraDir/dirName, leaving out null or empty
     * parts, created if missing.
     */
    public static String splicingFilePath(String appName, String uuid, String cameraDir, String dirName) {
        MainApplication app = MainApplication.getApplication();
        File dir = app.getExternalFilesDir(null);
        if (dir == null) {
            dir = app.getFilesDir();
        }
        for (String part : new String[]{appName, uuid, cameraDir, dirName}) {
            if (!TextUtils.isEmpty(part)) {
                dir = new File(dir, part);
            }
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Dbug.e(TAG, "Cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }

    public static boolean bytesToFile(byte[] data, String path) {
        File file = new File(path);
        try {
            FileUtils.writeByteArrayToFile(file, data);
            return true;
        } catch (IOException e) {
            Dbug.e(TAG, "bytesToFile failed: " + path + ", " + e.getMessage());
            return false;
        }
    }

    /**
     * The whole text of a file, or null if it cannot be read.
     */
    public static String readTxtFile(String path) {
        try {
            return FileUtils.readFileToString(new File(path), Charset.forName("UTF-8"));
        } catch (IOException e) {
            Dbug.e(TAG, "readTxtFile failed: " + path + ", " + e.getMessage());
            return null;
        }
    }

    /**
     * Parses the stick's description file, e.g. {"firmware_version":"1.0.1","product_type":
     * "earstick","support_projection":"1","net_mode":"0"}; null if it is not JSON.
     */
    public static DeviceDesc parseDeviceDescTxt(String text) {
        try {
            JSONObject json = new JSONObject(text);
            DeviceDesc desc = new DeviceDesc();
            desc.setFirmware_version(json.optString("firmware_version"));
            desc.setProduct_type(json.optString("product_type"));
            desc.setSupport_projection("1".equals(json.optString("support_projection")));
            desc.setNetMode(json.optInt("net_mode", -1));
            return desc;
        } catch (JSONException e) {
            Dbug.e(TAG, "parseDeviceDescTxt: " + e.getMessage());
            return null;
        }
    }

    public static String formatUrl(String ip, int port, String path) {
        if (path == null) {
            path = "";
        }
        return "http://" + ip + ":" + port + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * True when called again within interval ms of the last call that returned false.
     */
    public static synchronized boolean isFastDoubleClick(long interval) {
        long now = SystemClock.elapsedRealtime();
        if (sLastClickTime >= 0 && now - sLastClickTime < interval) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /**
     * Preference key of the rear-camera flag of the stick whose Wi-Fi is saved as current.
     */
    public static String getRearCameraKey(Context context) {
        String ssid = PreferencesHelper.getSharedPreferences(context).getString("current_wifi_ssid", "");
        return "rear_camera_" + ssid;
    }

    /**
     * Every local photo and video in folders named targetDir below srcPath, newest first. Files
     * without a yyyyMMddHHmmss time in their name are left out. Null if srcPath is no folder.
     */
    public static List<FileInfo> queryAllLocalFileList(String srcPath, String targetDir) {
        File root = new File(srcPath);
        if (!root.isDirectory()) {
            return null;
        }
        List<FileInfo> list = new ArrayList<>();
        collectLocalFiles(root, targetDir, list);
        Collections.sort(list, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                return b.getCreateTime().compareTo(a.getCreateTime());
            }
        });
        return list;
    }

    private static void collectLocalFiles(File dir, String targetDir, List<FileInfo> list) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectLocalFiles(file, targetDir, list);
            } else if (targetDir.equals(dir.getName())) {
                FileInfo info = toLocalFileInfo(file);
                if (info != null) {
                    list.add(info);
                }
            }
        }
    }

    private static FileInfo toLocalFileInfo(File file) {
        String name = file.getName();
        String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        boolean isVideo = VIDEO_TYPES.contains(type);
        if (!isVideo && !PHOTO_TYPES.contains(type)) {
            return null;
        }
        Matcher matcher = CREATE_TIME.matcher(name);
        if (!matcher.find()) {
            return null;
        }
        String createTime = matcher.group();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setLenient(false);
        try {
            format.parse(createTime);
        } catch (ParseException e) {
            return null;
        }
        // The files lie in <camera dir>/<targetDir>.
        File cameraDir = file.getParentFile().getParentFile();
        FileInfo info = new FileInfo();
        info.setPath(file.getAbsolutePath());
        info.setName(name);
        info.setCreateTime(createTime);
        info.setCameraType(cameraDir != null && IConstant.DIR_REAR.equals(cameraDir.getName()) ? "1" : "0");
        info.setSource(1);
        info.setVideo(isVideo);
        info.setSize(file.length());
        return info;
    }

    /**
     * Photos for fileType 1, videos for fileType 2.
     */
    public static List<FileInfo> selectTypeList(List<FileInfo> list, int fileType) {
        List<FileInfo> result = new ArrayList<>();
        for (FileInfo info : list) {
            if (info.isVideo() == (fileType == 2)) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * The highest level whose height the given size reaches.
     */
    public static int adjustRtsResolution(int width, int height) {
        for (int level = RESOLUTIONS.length - 1; level > 0; level--) {
            if (width >= RESOLUTIONS[level][0] && height >= RESOLUTIONS[level][1]) {
                return level;
            }
        }
        return 0;
    }

    /**
     * {width, height} of a level; levels out of range are clamped.
     */
    public static int[] getRtsResolution(int level) {
        level = Math.max(0, Math.min(level, RESOLUTIONS.length - 1));
        return RESOLUTIONS[level].clone();
    }

    /**
     * The format to open the live stream in: the one the stick last reported for the current
     * camera (CommandHandler stores it), JPEG while none is known.
     */
    public static int getRtsFormat() {
        boolean rear = MainApplication.getApplication().getDeviceSettingInfo().getCameraType() == 1;
        int format = PreferencesHelper.getSharedPreferences(rear ? "rear_view_info" : "front_view_info")
                .getInt("live_v_format", RTS_FORMAT_JPEG);
        return format < 0 ? RTS_FORMAT_JPEG : format;
    }

    public static int getStreamResolutionLevel() {
        return PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getInt("stream_resolution_level", 0);
    }

    public static void saveStreamResolutionLevel(int level) {
        PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).edit()
                .putInt("stream_resolution_level", level).apply();
    }

    public static int getRtspResolutionLevel() {
        return PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getInt("rtsp_resolution_level", 0);
    }

    public static void saveRtspResolutionLevel(int level) {
        PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).edit()
                .putInt("rtsp_resolution_level", level).apply();
    }

    /**
     * Levels the live stream of the current camera offers.
     */
    public static int[] getStreamResolutions() {
        return streamLevels(MainApplication.getApplication().getDeviceSettingInfo().getCameraType());
    }

    /**
     * Levels the RTSP stream of the current camera offers.
     */
    public static int[] getRtspResolutions() {
        return rtspLevels(MainApplication.getApplication().getDeviceSettingInfo().getCameraType());
    }

    /**
     * The live stream may be lowered from the level the stick reports for the camera down to 0.
     */
    private static int[] streamLevels(int cameraType) {
        DeviceSettingInfo info = MainApplication.getApplication().getDeviceSettingInfo();
        return levelsUpTo(cameraType == 1 ? info.getRearLevel() : info.getFrontLevel());
    }

    /**
     * RTSP carries the recording itself, so it goes up to the camera's recording level.
     */
    private static int[] rtspLevels(int cameraType) {
        DeviceSettingInfo info = MainApplication.getApplication().getDeviceSettingInfo();
        return levelsUpTo(cameraType == 1 ? info.getRearRecordLevel() : info.getFrontRecordLevel());
    }

    private static int[] levelsUpTo(int top) {
        int[] levels = new int[Math.max(0, Math.min(top, RESOLUTIONS.length - 1)) + 1];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = i;
        }
        return levels;
    }

    /**
     * Level -> name (string id) of the levels the user may choose, in level order. Null when there
     * is no choice: one level only, or the stick is recording (it keeps its resolution then).
     */
    public static Map<Integer, Integer> getLiveResolutionLevels(boolean isRtsp, boolean isRecording, int cameraType) {
        int[] levels = isRtsp ? rtspLevels(cameraType) : streamLevels(cameraType);
        if (isRecording || levels.length <= 1) {
            return null;
        }
        Map<Integer, Integer> map = new TreeMap<>();
        for (int level : levels) {
            map.put(level, RESOLUTION_NAMES[level]);
        }
        return map;
    }
}
