package com.fenbetia.earstick.util.json;

import com.fenbetia.earstick.bean.FileInfo;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.json.listener.OnCompletedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the device's media list JSON, {"file_list":[{"f":path,"t":yyyyMMddHHmmss,"c":camera,
 * "s":size,"y":"1" photo or "2" video}, ...]}, into FileInfo items, and keeps the device's file
 * list and its JSON text. Use from the main thread.
 */
public class JSonManager {
    private static final String TAG = "JSonManager";
    private static final String KEY_FILE_LIST = "file_list";
    private static final JSonManager ourInstance = new JSonManager();

    /** Always the same list object, so callers holding it see every update. */
    private final List<FileInfo> mInfoList = new ArrayList<>();
    private String mVideosDescription;

    public static JSonManager getInstance() {
        return ourInstance;
    }

    private JSonManager() {
    }

    public List<FileInfo> getInfoList() {
        return mInfoList;
    }

    /**
     * The JSON text of the device's file list, as last parsed or converted.
     */
    public String getVideosDescription() {
        return mVideosDescription;
    }

    /**
     * Replaces the file list with the files in json and reports whether it parsed. A list that
     * does not parse leaves the file list empty.
     */
    public void parseJSonData(String json, OnCompletedListener<Boolean> listener) {
        mInfoList.clear();
        mVideosDescription = null;
        boolean result = false;
        try {
            JSONArray array = new JSONObject(json).getJSONArray(KEY_FILE_LIST);
            for (int i = 0; i < array.length(); i++) {
                mInfoList.add(toFileInfo(array.getJSONObject(i)));
            }
            mVideosDescription = json;
            result = true;
        } catch (JSONException e) {
            mInfoList.clear();
            Dbug.e(TAG, "parseJSonData: " + e.getMessage());
        }
        Dbug.i(TAG, "parseJSonData: " + mInfoList.size() + " files");
        if (listener != null) {
            listener.onCompleted(result);
        }
    }

    /**
     * Parses one file's description, a single file_list item, or returns null.
     */
    public static FileInfo parseFileInfo(String desc) {
        try {
            return toFileInfo(new JSONObject(desc));
        } catch (JSONException e) {
            Dbug.e(TAG, "parseFileInfo: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the list back as file_list JSON and keeps it as the videos description.
     */
    public static String convertJson(List<FileInfo> list) {
        JSONArray array = new JSONArray();
        try {
            for (FileInfo info : list) {
                JSONObject item = new JSONObject();
                item.put("f", info.getPath());
                item.put("t", info.getCreateTime());
                item.put("c", info.getCameraType());
                item.put("s", info.getSize());
                item.put("y", info.isVideo() ? "2" : "1");
                array.put(item);
            }
            String json = new JSONObject().put(KEY_FILE_LIST, array).toString();
            ourInstance.mVideosDescription = json;
            return json;
        } catch (JSONException e) {
            Dbug.e(TAG, "convertJson: " + e.getMessage());
            return null;
        }
    }

    private static FileInfo toFileInfo(JSONObject item) throws JSONException {
        String path = item.getString("f");
        FileInfo info = new FileInfo();
        info.setPath(path);
        info.setName(path.substring(path.lastIndexOf('/') + 1));
        info.setCreateTime(item.optString("t"));
        info.setCameraType(item.optString("c", "0"));
        info.setSize(item.optLong("s"));
        info.setVideo("2".equals(item.optString("y")));
        info.setSource(0);
        return info;
    }
}
