/*
 * Routes each notification from the connected device by its topic string into app-wide state. Most
 * topics copy one parameter into the application's device setting info; others send intents, write
 * shared preferences, post EventBus events or start background work. A caller passes successful
 * notifications to handleCommand and failed ones to handleErrorCommand, and calls
 * stopCommandHandler on teardown. The handler holds at most one heartbeat task and one SDP server
 * at a time. Only KEEP_ALIVE_INTERVAL and the two stream-open topics create them, and stopping
 * clears the field so that the next request builds a fresh one.
 */
package com.fenbetia.earstick.device.cmd;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenbetia.earstick.bean.DeviceDesc;
import com.fenbetia.earstick.bean.FileInfo;
import com.fenbetia.earstick.bean.event.DeviceConnectEvent;
import com.fenbetia.earstick.bean.event.WiFiChangeEvent;
import com.fenbetia.earstick.device.record.DeviceRecording;
import com.fenbetia.earstick.device.record.NonRecordState;
import com.fenbetia.earstick.device.record.RecordingState;
import com.fenbetia.earstick.task.DeviceDescription;
import com.fenbetia.earstick.task.DeviceMediaListTask;
import com.fenbetia.earstick.task.HeartbeatTask;
import com.fenbetia.earstick.task.SDPServer;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.LangUtil;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.fenbetia.earstick.util.TimeFormat;
import com.fenbetia.earstick.util.WifiHelper;
import com.fenbetia.earstick.util.json.JSonManager;
import com.fenbetia.earstick.util.json.listener.OnCompletedListener;
import com.fenbetia.earstick.widget.draw.AngleHelper;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 命令处理相关
 */
public final class CommandHandler {

    /**
     * Log tag for every Dbug call here, taken from the runtime class's simple name.
     */
    private String tag = this.getClass().getSimpleName();
    /**
     * Sends every intent broadcast from this class and is passed to the HeartbeatTask. The
     * application instance is used instead for preferences and for one failure broadcast.
     */
    private Context mContext;
    /**
     * Cached once in the constructor. Most topics write into its device setting info, so it must
     * be non-null before handleCommand runs.
     */
    private MainApplication mApplication;
    /**
     * Non-null only between startHeartBeatTask and stopHeartBeatTask. CTP_KEEP_ALIVE relies on
     * that null check to ignore keep-alives that arrive before any interval was set.
     */
    private HeartbeatTask mHeartbeatTask = null;


    public CommandHandler(Context context) {
        this.mContext = context;
        mApplication = MainApplication.getApplication();
    }

    /**
     * 处理设备发来的命令
     */
    public void handleCommand(NotifyInfo data) {
        // The topic alone selects the case below; a topic with no matching case passes through the
        // switch and nothing happens.
        String topic = data.getTopic();

        // Besides logging, this early return is required because a Java switch on a null String
        // throws NullPointerException.
        if (TextUtils.isEmpty(topic)) {
            Dbug.e(tag, "Cmd topic is invalid");
            return;
        }

        switch (topic) {
            case "KEEP_ALIVE_INTERVAL": {//内部保活（KEEP_ALIVE_INTERVAL）
                if (data.getParams() == null) {
                    Dbug.e(tag, "KEEP_ALIVE_INTERVAL: data.getParams is null");
                    return;
                }
                // The old task is stopped before the timeout is read. If a message lacks
                // "timeout", no heartbeat is left running until a later message supplies one.
                stopHeartBeatTask();
                String value = data.getParams().get("timeout");

                if (value != null) {//按设备给出的超时时间重新开启心跳
                    // The device's timeout is handed to startHeartBeatTask, which splits it into a
                    // period and a count; see the worked example there.
                    startHeartBeatTask(Integer.parseInt(value));
                } else {
                    Dbug.e(tag, "KEEP_ALIVE_INTERVAL: value is null");
                }
                break;
            }

            case "SD_STATUS": {//SD卡状态
                if (data.getParams() != null) {
                    Dbug.i(tag, "TF Card state:" + data.getParams().get("online"));

                    Intent intent = new Intent("com.jieli.dv.running2_tf_status");
                    // Only "1" counts as online. Any other value, including a missing "online"
                    // key, sets both the application flag and the broadcast extra to false.
                    if ("1".equals(data.getParams().get("online"))) {
                        mApplication.setSdcardExist(true);
                        intent.putExtra("tf_status", true);

                    } else {
                        mApplication.setSdcardExist(false);
                        intent.putExtra("tf_status", false);

                    }
                    mContext.sendBroadcast(intent);
                }

                break;
            }

            case "APP_ACCESS": {//发送app访问TCP服务器（APP_ACCESS）
                LogUtils.e(mApplication.isUpgrading() + "APP_ACCESS -- 开始读文件");
                // The phone's current local time is formatted and sent to the device. Response
                // code 1 is treated as success; anything else is only logged.
                final String sendDevDateTime = TimeFormat.formatYMD_HMS(Calendar.getInstance().getTime());
                ClientManager.getClient().tryToSyncDevDate(sendDevDateTime, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            Dbug.e(tag, "Send failed");
                        }
                    }
                });

                // Tells listeners that access was granted. handleErrorCommand sends the same
                // action with false when APP_ACCESS fails.
                Intent intent = new Intent("com.jieli.dv.running2_dev_access");
                intent.putExtra("allow_access", true);
                mContext.sendBroadcast(intent);
                // The description download is skipped while an upgrade is in progress. In that
                // case no DeviceConnectEvent is posted from here.
                if (!mApplication.isUpgrading()) {//获取设备描述文件
                    handleDeviceDescriptionJSon();
                }
                // Any stream server left from an earlier session is shut down. The next
                // OPEN_RT_STREAM or OPEN_PULL_RT_STREAM then builds a new one.
                stopSdpServer();

                // Runs last on every access, whether or not the description was requested.
                sendLanguageCodeToDevice();
                break;
            }

            case "UUID": {//设备UUID（UUID）
                if (data.getParams() != null) {
                    String uuid = data.getParams().get("uuid");
                    // An empty or missing uuid keeps whatever UUID the application already holds.
                    if (!TextUtils.isEmpty(uuid)) {
                        Dbug.i(tag, "device uuid :" + uuid);
                        mApplication.setUUID(uuid);
                    }
                }
                break;
            }

            case "CTP_KEEP_ALIVE": {//心跳包 （CTP_KEEP_ALIVE）
                // Resetting the count is how the heartbeat learns the device is alive. Without a
                // running task, the keep-alive is dropped.
                if (mHeartbeatTask != null) {
                    mHeartbeatTask.resetTimeoutCount();
                }
                break;
            }
            case "VIDEO_CTRL": {//录像状态广播（VIDEO_CTRL）
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    if (!TextUtils.isEmpty(status)) {
                        // Status "1" selects RecordingState and record state 1. Any other
                        // non-empty status selects NonRecordState and 2. An empty or missing
                        // status leaves both untouched.
                        if ("1".equals(status)) {
                            DeviceRecording.INSTANCE.setState(new RecordingState());
                            mApplication.getDeviceSettingInfo().setRecordState(1);
                        } else {
                            DeviceRecording.INSTANCE.setState(new NonRecordState());
                            mApplication.getDeviceSettingInfo().setRecordState(2);
                        }
                    }
                }
                break;
            }
            // No break here, so VIDEO_FINISH runs the same status update and new-file handling as
            // PHOTO_CTRL.
            case "VIDEO_FINISH"://录像结束广播（VIDEO_FINISH）
                //拍照广播：收到PHOTO_CTRL状态的广播
            case "PHOTO_CTRL": {
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    if (!TextUtils.isEmpty(status)) {
                        if ("1".equals(status)) {
                            DeviceRecording.INSTANCE.setState(new RecordingState());
                            mApplication.getDeviceSettingInfo().setRecordState(1);

                        } else {
                            DeviceRecording.INSTANCE.setState(new NonRecordState());
                            mApplication.getDeviceSettingInfo().setRecordState(2);
                        }
                    }
                    String desc = data.getParams().get("desc");//新文件的描述信息
                    if (!TextUtils.isEmpty(desc)) {
                        // The regex "\\\\" matches one literal backslash, so escaped quotes such
                        // as \" become plain " before JSON parsing.
                        desc = desc.replaceAll("\\\\", "");//去掉符号“\\”
                        Dbug.w(tag, "-VIDEO_FINISH- desc = " + desc);
                        FileInfo fileInfo = JSonManager.parseFileInfo(desc);//把描述信息解析成文件信息
                        if (null != fileInfo) {
                            List<FileInfo> fileInfoList = JSonManager.getInstance().getInfoList();
                            // A null list is replaced by a new empty one, so the first file
                            // reported still reaches convertJson.
                            if (null == fileInfoList) {
                                fileInfoList = new ArrayList<>();
                            }
                            // Camera type "1" maps to 1 and every other value to 0. This is
                            // compared with the current camera type, which OPEN_RT_STREAM sets to
                            // 0 and OPEN_PULL_RT_STREAM sets to 1. Example: a file with camera
                            // type "1" while the setting is 0 is not added, and only "Not
                            // cameraType" is logged.
                            boolean is_rear_camera = "1".equals(fileInfo.getCameraType());
                            if ((is_rear_camera ? 1 : 0) == mApplication.getDeviceSettingInfo().getCameraType()) {
                                // Inserting at index 0 keeps the newest file first. The whole list
                                // then goes to convertJson, and the broadcast carries both the
                                // triggering topic and the new FileInfo.
                                fileInfoList.add(0, fileInfo);
                                JSonManager.convertJson(fileInfoList);
                                Intent intent = new Intent("com.jieli.dv.running2_device_file_updated");
                                intent.putExtra("command_topic", topic);
                                intent.putExtra("device_file_updated", fileInfo);
                                mContext.sendBroadcast(intent);
                            } else {
                                Dbug.e(tag, "Not cameraType");
                            }
                        }
                    } else {
                        Dbug.e(tag, "CMD:VIDEO_FINISH:desc is null");
                    }
                }
                break;
            }

            case "TF_CAP": {//TF卡容量查询（TF_CAP）
                if (data.getParams() != null) {
                    String left = data.getParams().get("left");
                    String total = data.getParams().get("total");
                    // Both values default to 0 and share one try block. Example: left "120" with
                    // total "abc" stores 120 and 0. A left value that fails to parse skips total,
                    // so both stay 0.
                    int leftValue = 0;
                    int totalValue = 0;
                    try {
                        if (null != left) {
                            leftValue = Integer.parseInt(left);
                        }
                        if (null != total) {
                            totalValue = Integer.parseInt(total);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Both setters run even after a parse failure, so bad input overwrites the
                    // previous capacity with 0.
                    mApplication.getDeviceSettingInfo().setLeftStorage(leftValue);
                    mApplication.getDeviceSettingInfo().setTotalStorage(totalValue);
                }
                break;
            }

            case "FORMAT": {//格式化SD卡（FORMAT）
                // Sent without looking at params; listeners get only the action.
                mContext.sendBroadcast(new Intent("com.jieli.dv.running2_format_sdcard"));
                break;
            }

            case "VIDEO_MIC": {//声音采集（VIDEO_MIC）
                if (data.getParams() != null) {
                    String mic = data.getParams().get("mic");
                    // Boolean settings follow this pattern: "1" gives true, and any other value,
                    // including a missing key, gives false. This happens whenever params is
                    // present.
                    mApplication.getDeviceSettingInfo().setVideoMic("1".equals(mic));
                }
                break;
            }

            case "PHOTO_QUALITY": {//拍照质量（PHOTO_QUALITY）
                if (data.getParams() != null) {
                    String qua = data.getParams().get("qua");
                    // Numeric settings follow this pattern: the value must be non-empty and all
                    // digits, otherwise the stored value is kept. Signed input such as "-1" is
                    // rejected by isDigitsOnly.
                    if (!TextUtils.isEmpty(qua) && TextUtils.isDigitsOnly(qua)) {
                        mApplication.getDeviceSettingInfo().setPhotoQualityIndex(Integer.parseInt(qua));
                    }
                }
                break;
            }

            case "LANGUAGE": {//语言选择（LANGUAGE）
                if (data.getParams() != null) {
                    String lan = data.getParams().get("lag");
                    if (!TextUtils.isEmpty(lan) && TextUtils.isDigitsOnly(lan)) {
                        // "-1" is the default when nothing is saved. A digits-only lan can never
                        // equal it, so the first code received is always stored.
                        String savedLanguageCode = PreferencesHelper.getSharedPreferences(mApplication)
                                .getString("language_code", "-1");
                        // The preference is written only when the code changes. A repeat is just
                        // logged.
                        if (!lan.equals(savedLanguageCode)) {
                            PreferencesHelper.putStringValue(mApplication, "language_code", lan);
                        } else {
                            Dbug.w(tag, "lan=" + lan + ", preIndex=" + savedLanguageCode);
                        }
                    } else {
                        Dbug.w(tag, "lan=" + lan);
                    }
                }
                break;
            }

            case "GRA_SEN": {//重力感应灵敏度(GRA_SEN)
                if (data.getParams() != null) {
                    String gra = data.getParams().get("gra");
                    if (!TextUtils.isEmpty(gra) && TextUtils.isDigitsOnly(gra)) {
                        mApplication.getDeviceSettingInfo().setGravitySensor(Integer.parseInt(gra));
                    }
                }
                break;
            }

            case "VIDEO_PAR_CAR": {//停车录像（VIDEO_PAR_CAR）
                if (data.getParams() != null) {
                    String par = data.getParams().get("par");
                    mApplication.getDeviceSettingInfo().setVideoParCar("1".equals(par));
                }
                break;
            }

            case "VIDEO_DATE": {//视频水印支持（VIDEO_DATE）
                if (data.getParams() != null) {
                    String dat = data.getParams().get("dat");
                    mApplication.getDeviceSettingInfo().setVideoDate("1".equals(dat));
                }
                break;
            }

            case "KEY_VOICE": {//按键声音（KEY_VOICE）
                if (data.getParams() != null) {
                    String kvo = data.getParams().get("kvo");
                    mApplication.getDeviceSettingInfo().setKeyVoice("1".equals(kvo));
                }
                break;
            }

            case "BAT_STATUS": {//电池电量（BAT_STATUS）
                if (data.getParams() != null) {
                    String level = data.getParams().get("level");
                    if (!TextUtils.isEmpty(level) && TextUtils.isDigitsOnly(level)) {
                        mApplication.getDeviceSettingInfo().setBatStatus(Integer.parseInt(level));
                    }
                    // The level is set to "300" on every battery report, even when "level" is not
                    // a valid number. After 5000 ms the mResetLevelRunnable sets it back to "500".
                    AngleHelper.getInstance().setmLevel("300");
                    LogUtils.e("电量=" + level);
                    // Removing before posting restarts the 5000 ms window. A steady stream of
                    // reports therefore delays the reset until 5000 ms after the last one.
                    mApplication.mHandler.removeCallbacks(mResetLevelRunnable);
                    mApplication.mHandler.postDelayed(mResetLevelRunnable,5000);
                }
                break;
            }

            case "LIGHT_FRE": {//光频率（LIGHT_FRE）
                if (data.getParams() != null) {
                    String fre = data.getParams().get("fre");
                    if (!TextUtils.isEmpty(fre) && TextUtils.isDigitsOnly(fre)) {
                        mApplication.getDeviceSettingInfo().setLightFrequece(Integer.parseInt(fre));
                    }
                }
                break;
            }

            case "AUTO_SHUTDOWN": {//自动关机（AUTO_SHUTDOWN）
                if (data.getParams() != null) {
                    String aff = data.getParams().get("aff");
                    if (!TextUtils.isEmpty(aff) && TextUtils.isDigitsOnly(aff)) {
                        mApplication.getDeviceSettingInfo().setAutoShutdown(Integer.parseInt(aff));
                    }
                }
                break;
            }

            case "SCREEN_PRO": {//自动息屏（SCREEN_PRO）
                if (data.getParams() != null) {
                    String pro = data.getParams().get("pro");
                    if (!TextUtils.isEmpty(pro) && TextUtils.isDigitsOnly(pro)) {
                        mApplication.getDeviceSettingInfo().setScreenOn(Integer.parseInt(pro));
                    }
                }
                break;
            }

            case "TV_MODE": {//TV制式（TV_MODE）
                if (data.getParams() != null) {
                    String tvm = data.getParams().get("tvm");
                    if (!TextUtils.isEmpty(tvm) && TextUtils.isDigitsOnly(tvm)) {
                        mApplication.getDeviceSettingInfo().setTvMode(Integer.parseInt(tvm));
                    }
                }
                break;
            }

            case "DOUBLE_VIDEO": {//双路录像（DOUBLE_VIDEO）
                if (data.getParams() != null) {
                    String two = data.getParams().get("two");
                    mApplication.getDeviceSettingInfo().setDoubleVideo("1".equals(two));
                }
                break;
            }

            case "VIDEO_LOOP": {//循环录像(VIDEO_LOOP)
                if (data.getParams() != null) {
                    String cyc = data.getParams().get("cyc");
                    if (!TextUtils.isEmpty(cyc) && TextUtils.isDigitsOnly(cyc)) {
                        mApplication.getDeviceSettingInfo().setVideoLoop(Integer.parseInt(cyc));
                    }
                }
                break;
            }

            case "VIDEO_WDR": {//宽动态（VIDEO_WDR）
                if (data.getParams() != null) {
                    String wdr = data.getParams().get("wdr");
                    mApplication.getDeviceSettingInfo().setVideoWdr("1".equals(wdr));
                }
                break;
            }

            case "VIDEO_EXP": {//曝光（VIDEO_EXP）
                if (data.getParams() != null) {
                    String exp = data.getParams().get("exp");
                    if (!TextUtils.isEmpty(exp) && TextUtils.isDigitsOnly(exp)) {
                        mApplication.getDeviceSettingInfo().setVideoExp(Integer.parseInt(exp));
                    }
                }
                break;
            }

            case "MOVE_CHECK": {//移动侦测（MOVE_CHECK）
                if (data.getParams() != null) {
                    String mot = data.getParams().get("mot");
                    mApplication.getDeviceSettingInfo().setMoveCheck("1".equals(mot));
                }
                break;
            }

            case "VIDEO_INV": {//录像间隔（VIDEO_INV）
                if (data.getParams() != null) {
                    String gap = data.getParams().get("gap");
                    if (!TextUtils.isEmpty(gap) && TextUtils.isDigitsOnly(gap)) {
                        mApplication.getDeviceSettingInfo().setVideoInv(Integer.parseInt(gap));
                    }
                }
                break;
            }

            case "PHOTO_RESO": {//分辨率（PHOTO_RESO）
                if (data.getParams() != null) {
                    String res = data.getParams().get("res");
                    if (!TextUtils.isEmpty(res) && TextUtils.isDigitsOnly(res)) {
                        mApplication.getDeviceSettingInfo().setPhotoReso(Integer.parseInt(res));
                    }
                }
                break;
            }

            case "SELF_TIMER": {//延时拍照（SELF_TIMER）
                if (data.getParams() != null) {
                    String phm = data.getParams().get("phm");
                    if (!TextUtils.isEmpty(phm) && TextUtils.isDigitsOnly(phm)) {
                        mApplication.getDeviceSettingInfo().setSelfTime(Integer.parseInt(phm));
                    }
                }
                break;
            }

            case "BURST_SHOT": {//连拍（BURST_SHOT）
                if (data.getParams() != null) {
                    String cyt = data.getParams().get("cyt");
                    mApplication.getDeviceSettingInfo().setBurstShot("1".equals(cyt));
                }
                break;
            }

            case "PHOTO_SHARPNESS": {//图片锐度(PHOTO_SHARPNESS)
                if (data.getParams() != null) {
                    String acu = data.getParams().get("acu");
                    if (!TextUtils.isEmpty(acu) && TextUtils.isDigitsOnly(acu)) {
                        mApplication.getDeviceSettingInfo().setPhotoSharpness(Integer.parseInt(acu));
                    }
                }
                break;
            }

            case "PHOTO_ISO": {//光感的灵敏度（PHOTO_ISO）
                if (data.getParams() != null) {
                    String iso = data.getParams().get("iso");
                    if (!TextUtils.isEmpty(iso) && TextUtils.isDigitsOnly(iso)) {
                        mApplication.getDeviceSettingInfo().setPhotoIso(Integer.parseInt(iso));
                    }
                }
                break;
            }

            case "PHOTO_EXP": {//曝光（PHOTO_EXP）
                if (data.getParams() != null) {
                    String exp = data.getParams().get("exp");
                    if (!TextUtils.isEmpty(exp) && TextUtils.isDigitsOnly(exp)) {
                        mApplication.getDeviceSettingInfo().setPhotoExp(Integer.parseInt(exp));
                    }
                }
                break;
            }

            case "ANTI_TREMOR": {//防抖（ANTI_TREMOR）
                if (data.getParams() != null) {
                    String sok = data.getParams().get("sok");
                    mApplication.getDeviceSettingInfo().setAntiTremor("1".equals(sok));
                }
                break;
            }

            case "PHOTO_DATE": {//拍照日期显示(PHOTO_DATE)
                if (data.getParams() != null) {
                    String dat = data.getParams().get("dat");
                    mApplication.getDeviceSettingInfo().setPhotoDate("1".equals(dat));
                }
                break;
            }

            case "BOARD_VOICE": {//开机声音（BOARD_VOICE）
                if (data.getParams() != null) {
                    String bvo = data.getParams().get("bvo");
                    mApplication.getDeviceSettingInfo().setOpenBootSound("1".equals(bvo));
                }
                break;
            }

            case "RT_TALK_CTL": {//平推流对讲（RT_TALK_CTL）
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    mApplication.getDeviceSettingInfo().setRTVoice("1".equals(status));
                }
                break;
            }

            case "OPEN_RT_STREAM": {//打开前镜平推流（OPEN_RT_STREAM）
                LogUtils.w("数据="+data.toString());
                // Camera type is set to front before the server starts. Later VIDEO_FINISH and
                // PHOTO_CTRL files are then matched against 0.
                mApplication.getDeviceSettingInfo().setCameraType(0);
                // Stream parameters are stored under the "front_view_info" preference group.
                startSdpServer(data, "front_view_info");
                break;
            }

            case "OPEN_PULL_RT_STREAM": {//打开后镜平推流（OPEN_PULL_RT_STREAM）
                mApplication.getDeviceSettingInfo().setCameraType(1);
                // This key is set to true by handleErrorCommand when closing the rear stream fails
                // with error type 15 while the rear view is active. A successful rear open clears
                // it.
                String key = AppUtils.getRearCameraKey(mApplication);
                boolean isOpenRearCamera = PreferencesHelper.getSharedPreferences(mApplication).getBoolean(key, false);
                if (isOpenRearCamera) {
                    PreferencesHelper.putBooleanValue(mApplication, key, false);
                }
                // Same flow as the front stream, but parameters go under "rear_view_info". If a
                // server is already running, only the preferences change.
                startSdpServer(data, "rear_view_info");
                break;
            }

            case "PULL_VIDEO_STATUS": {//后镜状态(PULL_VIDEO_STATUS)
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    mApplication.getDeviceSettingInfo().setExistRearView("1".equals(status));
                }
                break;
            }

            case "VIDEO_PARAM": {//回放前视视频参数（VIDEO_PARAM）
                // Playback parameters for the front view. cachePlaybackVideoParam tells front from
                // rear by the topic, not by this preference group.
                cachePlaybackVideoParam(data, "front_view_info");
                break;
            }

            case "PULL_VIDEO_PARAM": {//回放后视视频参数（PULL_VIDEO_PARAM）
                // Any topic other than VIDEO_PARAM is treated as rear inside
                // cachePlaybackVideoParam, which matches this call.
                cachePlaybackVideoParam(data, "rear_view_info");
                break;
            }

            case "AP_SSID_INFO": {//保存当前连接的wifi热点和设备地址（AP_SSID_INFO）
                // Snapshots the phone's current Wi-Fi SSID and the client's device address into
                // preferences. No params are needed.
                String ssid = WifiHelper.getInstance(mApplication).getCurrentConnectedSsid();
                String ip = ClientManager.getClient().getAddress();
                PreferencesHelper.putStringValue(mApplication, "current_wifi_ssid", ssid);
                PreferencesHelper.putStringValue(mApplication, "current_ip", ip);
                break;
            }
            case "SYSTEM_DEFAULT": {//平推流默认值（SYSTEM_DEFAULT ）
                if (data.getParams() != null) {
                    String def = data.getParams().get("def");
                    // Only "1" clears rtsp_state. Any other value, or missing params, leaves the
                    // preference unchanged.
                    if ("1".equals(def)) {
                        PreferencesHelper
                                .putBooleanValue(mApplication, "rtsp_state", false);
                    }
                }
                break;
            }

            // Front and rear list topics share one handler. The device gives the list's path and
            // the file is fetched from that path.
            case "FORWARD_MEDIA_FILES_LIST"://更新SD卡上的视频文件列表文件（FORWARD_MEDIA_FILES_LIST）
            case "BEHIND_MEDIA_FILES_LIST": {
                if (data.getParams() == null) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }

                String type = data.getParams().get("type");
                // Type "0" is logged as an empty device and stops here. A missing type does not
                // match "0", so handling continues with the path.
                if ("0".equals(type)) {
                    Dbug.e(tag, "Not found any device's files");
                    return;
                }
                String path = data.getParams().get("path");//文件列表的路径
                Dbug.i(tag, "Device list info:" + data);

            // The request completes asynchronously. Only a non-empty result is parsed, and the
            // parse result is broadcast by tryToParseJSon.
            DeviceMediaListTask.getInstance().requestMediaFiles(path, new DeviceMediaListTask.OnResultCallback() {
                @Override
                public void onSuccess(String mediaList) {
                    if (!TextUtils.isEmpty(mediaList)) {
                        tryToParseJSon(mediaList);//解析文件列表文件（JSON文件）
                    } else {
                        Dbug.e(tag, "mediaList is empty!!");
                    }
                }

                @Override
                public void onFailure(String msg) {
                    Dbug.e(tag, "Fail: " + msg);
                }
            });

                break;
            }
            case "WIFI_MODE": {//设备是否支持5G （WIFI_MODE ）
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    mApplication.getDeviceSettingInfo().setSupport5G("1".equals(status));
                }
                break;
            }
            case "WIFI_RUN_MODE": {//当前设备运行的Wi-Fi 网络（WIFI_RUN_MODE ）
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    // Any status other than "1", including a missing one, stores "0".
                    if ("1".equals(status)) {
                        mApplication.getDeviceSettingInfo().setWifiMode("1");
                    } else {
                        mApplication.getDeviceSettingInfo().setWifiMode("0");
                    }
                }
                break;
            }

            case "SENSOR_ANGLE": {
                if (data.getParams() == null) {
                    return;
                }
                String seq = data.getParams().get("seq");
                String ang = data.getParams().get("angle");
                // The sequence string and the angle, parsed as a Float, are passed straight to
                // AngleHelper. No range check is done here.
                AngleHelper.getInstance().add(seq, Float.valueOf(ang));
                break;
            }

            case "DEVICE_POWEROFF": {
                LogUtils.w("设备关机");
                // Listeners are told through a WiFiChangeEvent before the client is closed. The
                // application's isCloseDevice flag is set last.
                EventBus.getDefault().post(new WiFiChangeEvent());
                ClientManager.getClient().close();
                MainApplication.getApplication().isCloseDevice = true;
                break;
            }
        }
    }
    /**
     * Posted by BAT_STATUS through the application's handler. It restores the AngleHelper level to
     * "500" once no battery report has arrived for 5000 ms.
     */
    Runnable mResetLevelRunnable = new Runnable() {
        @Override
        public void run() {
            AngleHelper.getInstance().setmLevel("500");
        }
    };


    /**
     * Handles failed notifications for two topics only. Every other topic is just logged.
     */
    public void handleErrorCommand(NotifyInfo data) {
        String topic = data.getTopic();
        Dbug.e(tag, "data " + data);
        if ("APP_ACCESS".equals(topic)) {
            Intent intent = new Intent("com.jieli.dv.running2_dev_access");
            intent.putExtra("allow_access", false);
            mContext.sendBroadcast(intent);
        } else if ("CLOSE_PULL_RT_STREAM".equals(topic) && 15 == data.getErrorType()) {//关闭后镜（CLOSE_PULL_RT_STREAM）
            // The rear-camera preference flag is set only if the rear view was active. Camera type
            // goes back to 0 in either case.
            if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
                PreferencesHelper.putBooleanValue(mApplication, AppUtils.getRearCameraKey(mApplication), true);
            }
            mApplication.getDeviceSettingInfo().setCameraType(0);
        }
    }

    /**
     * Pushes the code from LangUtil.getDeviceLanguageCode to the device. Response code 1 is
     * treated as success; anything else is logged.
     */
    private void sendLanguageCodeToDevice() {
        ClientManager.getClient().tryToSetLanguage(LangUtil.getDeviceLanguageCode(), new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Dbug.e(tag, "try To SetLanguage failed");
                }
            }
        });
    }

    /**
     * Stops the SDP server first, then the heartbeat. A second call finds both fields null and
     * does nothing.
     */
    public void stopCommandHandler() {
        stopSdpServer();
        stopHeartBeatTask();
    }

    /**
     * Null when no stream server is running. Created only by startSdpServer and cleared only by
     * stopSdpServer.
     */
    private SDPServer mSdpServer;

    /**
     * Stores the live stream parameters under prefName, then starts a stream server only if none
     * exists. Missing params log and return before anything is stored or started.
     */
    private void startSdpServer(NotifyInfo data, String prefName) {
        if (data.getParams() == null) {
            Dbug.e(tag, "cachePlaybackVideoParam is null");
            return;
        }

        String widthStr = data.getParams().get("w");
        String heightStr = data.getParams().get("h");
        String formatStr = data.getParams().get("format");
        String fpsStr = data.getParams().get("fps");
        String rateStr = data.getParams().get("rate");

        // These defaults reach the server when the device omits a field. Example: no "fps" and no
        // "rate" give 30 and 8000, and no "format" gives -1.
        int frameRate = 30;
        int sampleRate = 8000;
        int format = -1;

        if (!TextUtils.isEmpty(widthStr) && TextUtils.isDigitsOnly(widthStr)) {
            // Width and height are only written to preferences; they are never passed to the
            // server.
            PreferencesHelper.putIntValue(prefName, "live_v_width", Integer.parseInt(widthStr));
        }

        if (!TextUtils.isEmpty(heightStr) && TextUtils.isDigitsOnly(heightStr)) {
            PreferencesHelper.putIntValue(prefName, "live_v_height", Integer.parseInt(heightStr));
        }

        if (!TextUtils.isEmpty(rateStr) && TextUtils.isDigitsOnly(rateStr)) {
            sampleRate = Integer.parseInt(rateStr);
            PreferencesHelper.putIntValue(prefName, "live_a_sample", sampleRate);
        }

        if (!TextUtils.isEmpty(fpsStr) && TextUtils.isDigitsOnly(fpsStr)) {
            frameRate = Integer.parseInt(fpsStr);
            PreferencesHelper.putIntValue(prefName, "live_v_fps", frameRate);
        }

        if (!TextUtils.isEmpty(formatStr) && TextUtils.isDigitsOnly(formatStr)) {
            format = Integer.parseInt(formatStr);
            PreferencesHelper.putIntValue(prefName, "live_v_format", format);
        }

        // An existing server is reused as is. Example: OPEN_RT_STREAM then OPEN_PULL_RT_STREAM
        // without a stop in between writes the rear preferences, but the running server keeps the
        // front format, frame rate and sample rate.
        if (mSdpServer == null) {
            // Port 6789 and the parsed format are given to the constructor, with -1 when the
            // device sent no usable format.
            mSdpServer = new SDPServer(6789, format);
            mSdpServer.setFrameRate(frameRate);
            mSdpServer.setSampleRate(sampleRate);
            Dbug.i(tag, "format " + format + ", frameRate=" + frameRate + ", sampleRate=" + sampleRate);
            // The RTP video and audio ports are fixed at 6666 and 1234 and are set before start.
            mSdpServer.setRtpVideoPort(6666);
            mSdpServer.setRtpAudioPort(1234);
            mSdpServer.start();
        }
    }

    private void stopSdpServer() {
        if (mSdpServer != null) {
            // The server is stopped before the field is cleared, so the next startSdpServer
            // creates a new one.
            mSdpServer.stopRunning();
            mSdpServer = null;
        }
    }

    //解析文件列表并广播结果
    private void tryToParseJSon(String json) {
        // JSonManager parses the list and reports a Boolean through the listener. That result is
        // broadcast unchanged as the update extra.
        JSonManager.getInstance().parseJSonData(json, new OnCompletedListener<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                Intent intent = new Intent("com.jieli.dv.running2_device_file_json_updated");
                intent.putExtra("device_file_json_updated", result);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Caches playback video parameters for the front or rear view in both preferences and device
     * setting info. The topic decides which one: VIDEO_PARAM means front and anything else means
     * rear. Each field is handled on its own, so a message may update some fields and not others.
     */
    private void cachePlaybackVideoParam(NotifyInfo data, String prefName) {
        if (data.getParams() == null) {
            Dbug.e(tag, "cachePlaybackVideoParam is null");
            return;
        }
        String widthStr = data.getParams().get("w");
        String heightStr = data.getParams().get("h");
        String formatStr = data.getParams().get("format");
        String fpsStr = data.getParams().get("fps");
        String rateStr = data.getParams().get("rate");

        if (!TextUtils.isEmpty(widthStr) && TextUtils.isDigitsOnly(widthStr)) {
            // Size is stored only when both width and height are non-empty digit strings. Example:
            // width "1280" with an empty height stores no size and no level.
            if (!TextUtils.isEmpty(heightStr) && TextUtils.isDigitsOnly(heightStr)) {

                int width = Integer.parseInt(widthStr);
                int height = Integer.parseInt(heightStr);

                PreferencesHelper.putIntValue(prefName, "playback_v_width", width);
                PreferencesHelper.putIntValue(prefName, "playback_a_height", height);
                // AppUtils.adjustRtsResolution turns the size into one level. That level is
                // written to both the record level and the level of the chosen side.
                int level = AppUtils.adjustRtsResolution(width, height);

                if ("VIDEO_PARAM".equals(data.getTopic())) {
                    mApplication.getDeviceSettingInfo().setFrontRecordLevel(level);
                    mApplication.getDeviceSettingInfo().setFrontLevel(level);
                } else {
                    mApplication.getDeviceSettingInfo().setRearRecordLevel(level);
                    mApplication.getDeviceSettingInfo().setRearLevel(level);
                }
            }
        }

        if (!TextUtils.isEmpty(formatStr) && TextUtils.isDigitsOnly(formatStr)) {
            // After the isDigitsOnly check, parseInt only fails on values beyond int range, such
            // as "3000000000". The default of 1 is kept only then.
            int format = 1;
            try {
                format = Integer.parseInt(formatStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontFormat(format);
                PreferencesHelper.putIntValue(prefName, "playback_v_format", format);
            } else {
                mApplication.getDeviceSettingInfo().setRearFormat(format);
                PreferencesHelper.putIntValue(prefName, "playback_v_format", format);

            }
        }

        if (!TextUtils.isEmpty(fpsStr) && TextUtils.isDigitsOnly(fpsStr)) {
            // As with format, 30 survives only when the digit string overflows int.
            int fps = 30;
            try {
                fps = Integer.parseInt(fpsStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontRate(fps);
                PreferencesHelper.putIntValue(prefName, "playback_v_fps", fps);
            } else {
                mApplication.getDeviceSettingInfo().setRearRate(fps);
                PreferencesHelper.putIntValue(prefName, "playback_v_fps", fps);
            }
        }

        if (!TextUtils.isEmpty(rateStr) && TextUtils.isDigitsOnly(rateStr)) {
            // 8000 survives only on int overflow of an all-digit rate.
            int rate = 8000;
            try {
                rate = Integer.parseInt(rateStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontSampleRate(rate);
                PreferencesHelper.putIntValue(prefName, "playback_a_sample", rate);

            } else {
                mApplication.getDeviceSettingInfo().setRearSampleRate(rate);
                PreferencesHelper.putIntValue(prefName, "playback_a_sample", rate);

            }
        }
    }

    /**
     * Downloads the device description and sets the application's DeviceDesc on success, or tears
     * down the connection on failure.
     */
    private void handleDeviceDescriptionJSon() {
        DeviceDescription deviceDescription = new DeviceDescription();
        deviceDescription.start();
        // The callback is attached after start() has already been called on the task.
        deviceDescription.setOnResultCallback(new DeviceDescription.OnResultCallback() {
            @Override
            public void onResponse(String path) {
                //核心文件下载完成，通知已连接
                DeviceConnectEvent deviceConnectEvent=new DeviceConnectEvent();
                // The connect event is posted as soon as the file arrives, before its contents are
                // checked. Connection is reported even if the description later proves empty or
                // invalid.
                deviceConnectEvent.isConnect = true;
                EventBus.getDefault().post(deviceConnectEvent);
                LogUtils.e("核心文件下载成功");
                String desc = AppUtils.readTxtFile(path);
                if (TextUtils.isEmpty(desc)) {
                    Dbug.e(tag, "Device descTxt is empty!");
                    return;
                }
                DeviceDesc deviceDesc = AppUtils.parseDeviceDescTxt(desc);
                // A description is kept only if it parses and has both a firmware version and a
                // product type. Otherwise the previous DeviceDesc stays.
                if (null == deviceDesc || TextUtils.isEmpty(deviceDesc.getFirmware_version())) {
                    Dbug.e(tag, "DeviceDesc is null or Firmware_version is empty !");
                } else {
                    if (TextUtils.isEmpty(deviceDesc.getProduct_type())) {
                        Dbug.e(tag, "Product type is empty!");

                    } else {
                        mApplication.setDeviceDesc(deviceDesc);
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                Dbug.e(tag, "handleDeviceDescription: fail to get desc txt");
                LogUtils.e("核心文件下载失败");

                // The client is closed only if it is still connected, then listeners are told.
                if (ClientManager.getClient().isConnected()) {
                    ClientManager.getClient().close();
                }
                // Posted without setting isConnect, unlike the success path, which sets it to
                // true.
                EventBus.getDefault().post(new DeviceConnectEvent());
                MainApplication.getApplication().sendBroadcast(new Intent("com.jieli.dv.running2_ctp_connected"));
            }
        });
    }

    /**
     * Creates and starts the task once, then reuses it, and always updates its timing. Integer
     * division splits the timeout into six periods. Example: 30 gives setPeriodAndTimeout(5, 6),
     * 10 gives (1, 6), and any value below 6 gives a period of 0.
     */
    private void startHeartBeatTask(int timeout) {
        if (mHeartbeatTask == null) {
            mHeartbeatTask = new HeartbeatTask(mContext);
            mHeartbeatTask.start();
        }

        Dbug.i(tag, "Timeout interval:" + timeout);
        mHeartbeatTask.setPeriodAndTimeout(timeout / 6, 6);
    }

    /**
     * Public so it can be called on its own, and also used by KEEP_ALIVE_INTERVAL and
     * stopCommandHandler. Clearing the field lets the next interval create a new task.
     */
    public void stopHeartBeatTask() {
        if (mHeartbeatTask != null) {
            mHeartbeatTask.stopRunning();
            mHeartbeatTask = null;
        }
    }
}
