/*
 * Shows a connected device's live camera stream and lets the user take photos, record video, push
 * projection, use the intercom and change resolution or camera. It also keeps a thumbnail list of
 * the device's media files. Most taps are queued as delayed messages on mHandler, which sends
 * requests through ClientManager. The device's replies come back through CommandBus into
 * onCommand, which updates the shared flags (isProjection, isRtVoiceOpen, isSwitchCamera,
 * isAdjustResolution) and opens or closes the stream. Frames reach realtimePlayerListener, get an
 * angle unpacked from their timestamp, and are queued on BitmapTaskExecutor for drawing on
 * MySurfaceView; onStart registers listeners, onResume opens the stream, onPause closes it and
 * onStop unregisters.
 */
package com.fenbetia.earstick.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.opengl.GLES11Ext;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbetia.earstick.R;
import com.fenbetia.earstick.VideoMainActivity;
import com.fenbetia.earstick.audio.AudioRecordManager;
import com.fenbetia.earstick.base.BaseFragment;
import com.fenbetia.earstick.bean.BitmapDataBean;
import com.fenbetia.earstick.bean.DeviceDesc;
import com.fenbetia.earstick.bean.DeviceSettingInfo;
import com.fenbetia.earstick.bean.FileInfo;
import com.fenbetia.earstick.camera.CameraPresenter;
import com.fenbetia.earstick.data.OnRecordStateListener;
import com.fenbetia.earstick.data.OnVideoCaptureListener;
import com.fenbetia.earstick.device.cmd.CommandBus;
import com.fenbetia.earstick.device.cmd.IObserver;
import com.fenbetia.earstick.device.record.DeviceRecording;
import com.fenbetia.earstick.interfaces.OnClickStateListener;
import com.fenbetia.earstick.interfaces.OnItemClickListener;
import com.fenbetia.earstick.kotlin.PictureOrVideoActivity;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.ui.adapter.DeviceMediaThumbAdapter;
import com.fenbetia.earstick.ui.dialog.NotifyDialog;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.ImgUtils;
import com.fenbetia.earstick.util.LiveStreamManager;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.fenbetia.earstick.util.ScanFilesHelper;
import com.fenbetia.earstick.util.SoundPoolHelper;
import com.fenbetia.earstick.util.StringHelper;
import com.fenbetia.earstick.util.ToastUtil;
import com.fenbetia.earstick.util.WifiHelper;
import com.fenbetia.earstick.util.WifiP2pHelper;
import com.fenbetia.earstick.util.json.JSonManager;
import com.fenbetia.earstick.video.AbsOutputStream;
import com.fenbetia.earstick.video.CaptureStream;
import com.fenbetia.earstick.video.LiveRecordManager;
import com.fenbetia.earstick.video.record.LocalRecording;
import com.fenbetia.earstick.video.record.NonRecordingState;
import com.fenbetia.earstick.video.record.RecordingState;
import com.fenbetia.earstick.widget.MySurfaceView;
import com.fenbetia.earstick.widget.PopupMenu;
import com.fenbetia.earstick.widget.draw.AngleHelper;
import com.fenbetia.earstick.widget.draw.BitmapTaskExecutor;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.intercom.IntercomManager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.jieli.lib.dv.control.utils.Code;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mom.imageloader.core.ImageLoader;
import org.mom.imageloader.core.listener.OnLoadingListener;
import org.mom.imageloader.core.model.UriInfo;
import org.mom.imageloader.util.HandlerUtil;

public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener, AudioRecordManager.RecorderListener, IObserver<CmdInfo> {

    /**
     * Message codes for mHandler. Each tap removes any queued copy of its code and reposts it
     * after DELAY_TIME, so several taps within 100 ms collapse into one action.
     */
    private static final int MSG_TAKE_VIDEO = 0x0A00;
    private static final int MSG_TAKE_PHOTO = 0x0A01;
    private static final int MSG_LOAD_DEV_THUMBS = 0x0A02;
    private static final int MSG_PROJECTION_CONTROL = 0x0A03;
    private static final int MSG_RT_VOICE_CONTROL = 0x0A04;

    private static final int MSG_CYC_SAVE_VIDEO = 0x0A05;
    private static final int MSG_CAMERA_SWITCH = 0x0A08;

    /**
     * Size of totalList saved in onStop; onActivityCreated reloads thumbnails only when the
     * current size differs. It starts at -1, so the first check reloads even for an empty list (0
     * differs from -1).
     */
    private int lastSize = -1;
    /**
     * Camera type the UI last showed (1 means rear, per getVideoRate's doc). syncDeviceState and
     * rotateDeviceMsgLayout compare it with the device setting to detect a switch.
     */
    private int mCameraType = 0;
    private static final int DELAY_TIME = 100;
    private View mView;
    private ImageButton mRecordButton;

    private ProgressBar mProgressBarLoading;
    private View mBackView;

    private AudioRecordManager mAudioManager;
    private CameraPresenter mPresenter;
    private ImageButton mProjectionButton;
    private ImageButton mRTSPlayButton;
    private ImageButton ibtnVoice;
    private ImageView ivRecordFlag;
    private ImageView ivProjectionFlag;
    /**
     * Mirrors of device state, set from command replies rather than from the taps that ask for
     * them; the tap handlers send the negation of the current value.
     */
    private boolean isProjection;
    private boolean isRtVoiceOpen;
    private boolean isRtspEnable;
    /**
     * isSwitchCamera stays true from MSG_CAMERA_SWITCH until a stream-open reply or openRTS in
     * RTSP mode clears it. isAdjustResolution stays true from a resolution pick until the close
     * reply reopens the stream or any command error arrives.
     */
    private boolean isSwitchCamera;
    private boolean isAdjustResolution;
    private PowerManager.WakeLock wakeLock;
    private IntercomManager intercomManager;
    private PopupMenu popupMenu;
    private NotifyDialog mErrorDialog;
    private List<FileInfo> totalList;
    /**
     * Stores photos and recordings saved by the surface view; created in onCreateView.
     */
    ScanFilesHelper scanFilesHelper;
    private RealtimeStream mRealtimeStream;
    /**
     * Phone-side recorder of the live stream, non-null only between startLocalRecording and
     * stopLocalRecording.
     */
    private AbsOutputStream mRecordVideo;
    private DeviceMediaThumbAdapter mAdapter;
    private NotifyDialog mLocalRecordingDialog;
    /**
     * False between onResume and onPause; reTryStream checks it so a dropped stream is not
     * reopened while the fragment is paused.
     */
    boolean mIsDestroy;
    private boolean mIsLandscape;
    private CaptureStream mCaptureVideo;

    private MyBroadcastReceiver mReceiver;
    private boolean isIJKPlayerOpen = false;
    /**
     * Set in onStop and cleared in onStart; updateFileFromDevice drops finished-video notices
     * while it is set.
     */
    private boolean isFragmentStop = false;

    /**
     * Counts consecutive reopen attempts; a state-2 callback resets it to 0, and the fourth
     * attempt without such a reset finishes the activity.
     */
    private int retryCount;

    /**
     * Runs on a language-change broadcast to rebuild the device label with the new strings.
     */
    private void updateTextView() {
        updateDeviceMsg();
    }


    View mIvear;
    View mLock;
    /**
     * Low-power icon, shown or hidden from onVideo by the level check and hidden on a state-5
     * stop.
     */
    View mPower;
    View mViewBotton;
    View mViewBottonBar;
    private MySurfaceView mMySurfaceView;
    TextView mTvDebug, mTvDebug2, mTvTime;
    BitmapTaskExecutor mBitmapTaskExecutor;

    /**
     * Inflates the layout, routes the buttons to onClick, sizes the surface view and starts the
     * frame-drawing executor, which keeps running until onDestroy calls quit.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dbug.i(tag, "onCreateView...");

        // Resets the level to "500" so the low-power check in onVideo, which compares "350" with
        // it as text, starts with the icon hidden.
        AngleHelper.getInstance().setmLevel("500");
        mView = inflater.inflate(R.layout.activity_main_view, container, false);
        mView.findViewById(R.id.scope_snapshot).setOnClickListener(this);
        mView.findViewById(R.id.scope_record).setOnClickListener(this);
        mView.findViewById(R.id.scope_album).setOnClickListener(this);
        mView.findViewById(R.id.img_roll_over).setOnClickListener(this);
        mTvDebug = mView.findViewById(R.id.tv_debug);
        mTvDebug2 = mView.findViewById(R.id.tv_debug2);
        // In debug mode the two debug views show frames per second and the latest angle; mFpsRun
        // reposts itself on the application handler every second.
        if (MainApplication.getApplication().isDebug) {
            mTvDebug.setVisibility(View.VISIBLE);
            mTvDebug2.setVisibility(View.VISIBLE);
            LogUtils.e(fpsCount + "==开始=fps");
            MainApplication.getApplication().mHandler.postDelayed(mFpsRun, 1000);
        }
        mTvTime = mView.findViewById(R.id.scope_record_text);

        mIvear = mView.findViewById(R.id.img_ear_change);
        // The ear button's selected state mirrors AngleHelper's reversal flag, which the
        // img_ear_change tap flips.
        boolean isEar = AngleHelper.getInstance().getReversal();
        LogUtils.e("ear=" + isEar);
        mIvear.setSelected(isEar);
        mIvear.setOnClickListener(this);
        mLock = mView.findViewById(R.id.video_lock);
        mLock.setOnClickListener(this);
        mBackView = mView.findViewById(R.id.video_back);
        mBackView.setOnClickListener(this);
        mViewBotton = mView.findViewById(R.id.scope_bottom);
        mViewBottonBar = mView.findViewById(R.id.scope_bottom_bar);
        mPower = mView.findViewById(R.id.video_power);
        mMySurfaceView = mView.findViewById(R.id.myview);
        // The surface is made square, both sides set to getScreent().
        RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) mMySurfaceView.getLayoutParams();
        surfaceLayoutParams.height = MainApplication.getApplication().getScreent();
        surfaceLayoutParams.width = MainApplication.getApplication().getScreent();
        mMySurfaceView.setLayoutParams(surfaceLayoutParams);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // The executor takes the screen width and draws frames queued by onVideo onto
        // mMySurfaceView; it is started here, before any frame can arrive.
        mBitmapTaskExecutor = new BitmapTaskExecutor(mMySurfaceView, width);
        mBitmapTaskExecutor.start();
        mRTSPlayButton = mView.findViewById(R.id.rts_play);
        mProjectionButton = mView.findViewById(R.id.projection_control);
        ImageButton fullscreenButton = mView.findViewById(R.id.rts_fullscreen);
        mRecordButton = mView.findViewById(R.id.record_control);
        ibtnVoice = mView.findViewById(R.id.voice_control);
        ivRecordFlag = mView.findViewById(R.id.record_flag);
        ivProjectionFlag = mView.findViewById(R.id.projection_flag);
        ImageButton ib_take_photo = mView.findViewById(R.id.take_photo_control);
        mProgressBarLoading = mView.findViewById(R.id.rts_loading);
        ImageButton cycSaveButton = mView.findViewById(R.id.cyc_save_video);

        mRTSPlayButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        mProjectionButton.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
        ib_take_photo.setOnClickListener(this);
        ibtnVoice.setOnClickListener(this);
        cycSaveButton.setOnClickListener(this);

        //相机录制监听
        initListener();
        scanFilesHelper = new ScanFilesHelper(getActivity());
        return mView;
    }

    /**
     * Hooks MySurfaceView's photo and recording callbacks. Saved photos and videos go to
     * scanFilesHelper, and the recording callbacks start and stop the one-second timeRun ticker
     * that drives mTvTime.
     */
    private void initListener() {

        //拍摄监听
        mMySurfaceView.setOnCaptureListener(new OnVideoCaptureListener() {
            @Override
            public void onCompleted(String path) {
                LogUtils.e("拍照已保存");
                ToastUtil.showToastShort(StringHelper.getString(R.string.camera_success));
                scanFilesHelper.saveImage(path);
            }

            @Override
            public void onFailed() {
                LogUtils.e("拍照失败");
                ToastUtil.showToastShort(StringHelper.getString(R.string.failure_photo));
            }
        });
        //视频录制监听
        mMySurfaceView.setOnRecordStateListener(new OnRecordStateListener() {
            @Override
            public void onPrepared() {
                ToastUtil.showToastLong(getString(R.string.record_start));
                LogUtils.w("onPrepared");
                // Restarts the elapsed count. Removing timeRun before posting it keeps a second
                // onPrepared from running two tickers at once.
                time = 0;
                mTvTime.setText(getTime());
                mTvTime.setVisibility(View.VISIBLE);
                mUiHandler.removeCallbacks(timeRun);
                mUiHandler.postDelayed(timeRun, 1000);
            }

            @Override
            public void onCompletion(String path) {
                // Completion and error both hide the timer and stop the ticker; only completion
                // passes the file path on to be saved.
                LogUtils.w("onCompletion=" + path);
                ToastUtil.showToastLong(StringHelper.getString(R.string.record_save));
                mTvTime.setVisibility(View.GONE);
                mUiHandler.removeCallbacks(timeRun);
                scanFilesHelper.saveVideo(path);
            }

            @Override
            public void onStop() {
                LogUtils.w("onStop=");

            }

            @Override
            public void onError(String errorMsg) {
                LogUtils.w("onError=");
                ToastUtil.showToastLong(StringHelper.getString(R.string.record_error));
                mTvTime.setVisibility(View.GONE);
                mUiHandler.removeCallbacks(timeRun);
            }
        });
    }

    /**
     * Formats the elapsed seconds in time as mm:ss, padding each part to two digits. For example,
     * 125 gives min 2 and sec 5, so "02:05". Minutes are not capped, so 6000 seconds gives
     * "100:00".
     */
    public String getTime() {
        int min = time / 60;
        String mins;

        int sec = time % 60;
        String secs;
        if (sec < 10) {
            secs = "0" + sec;
        } else {
            secs = "" + sec;
        }
        if (min < 10) {
            mins = "0" + min;
        } else {
            mins = min + "";
        }
        return mins + ":" + secs;
    }

    /**
     * Creates the wake lock, registers for device commands, reads the RTSP flag and builds the
     * thumbnail adapter once; it then asks the device for its record state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dbug.i(tag, "onActivityCreated");
        PowerManager manager = (PowerManager) mApplication.getSystemService(Context.POWER_SERVICE);
        if (manager != null) {
            wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag);
        }
        // Not reference-counted, so a single release in hideVideoUI or onDestroy undoes any number
        // of acquire calls from showVideoUI.
        wakeLock.setReferenceCounted(false);
        CommandBus.getInstance().register(this);
        // isRtspEnable selects one of two stream paths used throughout. RTSP mode goes straight to
        // openRTS and refuses intercom and local recording; the other mode builds a RealtimeStream
        // in createStream first.
        isRtspEnable = PreferencesHelper.getSharedPreferences(mApplication).getBoolean("rtsp_state", false);
        if (mAdapter == null) {
            mAdapter = new DeviceMediaThumbAdapter();
            mAdapter.setOnItemClickListener(onItemClickListener);
        }
        totalList = JSonManager.getInstance().getInfoList();
        Dbug.i(tag, "totalList=" + totalList.size() + ", lastSize " + lastSize);
        // Reloads only if the list size changed since onStop. For example, lastSize 5 with 5 files
        // skips the request.
        if (totalList.size() != lastSize) {
            mHandler.sendEmptyMessage(MSG_LOAD_DEV_THUMBS);
        }
        // The answer comes back through onCommand; this callback only logs when the send code is
        // not 1.
        ClientManager.getClient().tryToRequestRecordState(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Dbug.e(tag, "Send failed!!!");
                }
            }
        });
    }


    /**
     * Registers with CommandBus and for the file broadcasts; onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();
        isFragmentStop = false;
        Dbug.i(tag, "onStart...");
        CommandBus.getInstance().register(this);
        registerBroadcast();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsDestroy = false;
        Dbug.i(tag, "onResume...");
        initProjection();
        // Opening waits 100 ms and is tried only when the client reports a connection; otherwise
        // the stream stays closed until rts_play is tapped.
        if (ClientManager.getClient().isConnected()) {
            Dbug.e(tag, "from onResume...");
            HandlerUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryToOpenStream();
                }
            }, 100);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Marking the fragment destroyed here stops a state-5 callback from reopening the stream
        // that is closed below.
        mIsDestroy = true;
        Dbug.e(tag, "onPause ");
        deinitProjection();
        closeRTS();
        // Detaching the listener keeps frames from the stream out of onVideo while paused.
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
        }
        // The click queues MSG_RT_VOICE_CONTROL, which asks the device for the opposite of the
        // current (open) intercom state.
        if (isRtVoiceOpen)
            ibtnVoice.performClick();
    }

    @Override
    public void onStop() {
        super.onStop();
        Dbug.i(tag, "onStop ");
        if (totalList != null) {
            lastSize = totalList.size();
        }
        isFragmentStop = true;
        if (mReceiver != null) {
            MainApplication.getApplication().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        CommandBus.getInstance().unregister(this);
        // Drops a queued thumbnail request so none is sent after stopping.
        mHandler.removeMessages(MSG_LOAD_DEV_THUMBS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroy = true;
        Dbug.e(tag, "onDestroy ");

        // Releases everything the fragment holds: wake lock, microphone recorder, intercom client,
        // queued messages, the drawing executor, dialog and popup.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (mAudioManager != null) {
            mAudioManager.release();
            mAudioManager = null;
        }

        if (intercomManager != null) {
            intercomManager.closeClient();
            intercomManager = null;
        }

        // Clears every pending message and runnable on mHandler, including the camera-switch and
        // recording-start delays, before the executor is stopped.
        mHandler.removeCallbacksAndMessages(null);
        mBitmapTaskExecutor.quit();
        if (mErrorDialog != null) {
            if (mErrorDialog.isShowing())
                mErrorDialog.dismiss();
            mErrorDialog = null;
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }


        // Clears everything queued on the application-wide handler, not only mFpsRun.
        MainApplication.getApplication().mHandler.removeCallbacksAndMessages(null);
        System.gc();
    }

    /**
     * Photo, record, projection, voice and loop-save taps only post a message to mHandler, which
     * does the work. Orientation, lock, back, album, surface recording and ear taps act at once.
     */
    @Override
    public void onClick(View v) {
        LogUtils.w("视屏播放里面的点击事件", v.getId());
        if (v == null || getActivity() == null) return;
        switch (v.getId()) {
            case R.id.rts_play:
                reTryStream();
                break;
            case R.id.projection_control:
                // Removing before reposting collapses rapid taps: a second tap within DELAY_TIME
                // replaces the first rather than adding another.
                mHandler.removeMessages(MSG_PROJECTION_CONTROL);
                mHandler.sendEmptyMessageDelayed(MSG_PROJECTION_CONTROL, DELAY_TIME);
                break;
            case R.id.record_control:
                mHandler.removeMessages(MSG_TAKE_VIDEO);
                mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, DELAY_TIME);
                break;
            case R.id.scope_snapshot:
            case R.id.take_photo_control:
                LogUtils.w("MSG_TAKE_PHOTO");
                mHandler.removeMessages(MSG_TAKE_PHOTO);
                mHandler.sendEmptyMessageDelayed(MSG_TAKE_PHOTO, DELAY_TIME);
                break;
            case R.id.rts_fullscreen:
                LocalRecording.INSTANCE.gotoFullscreen(this);
                break;
            case R.id.voice_control:
                mHandler.removeMessages(MSG_RT_VOICE_CONTROL);
                mHandler.sendEmptyMessageDelayed(MSG_RT_VOICE_CONTROL, DELAY_TIME);
                break;
            case R.id.img_roll_over:
                mIsLandscape = !mIsLandscape;
                if (mIsLandscape)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.video_back:
                getActivity().finish();
                break;
            case R.id.video_lock:
                // Lock hides the bottom controls and back button. Their visibility follows the old
                // selected state, so the next tap on lock shows them again.
                boolean selected = mLock.isSelected();
                mLock.setSelected(!selected);
                mViewBotton.setVisibility(selected ? View.VISIBLE : View.GONE);
                mViewBottonBar.setVisibility(selected ? View.VISIBLE : View.GONE);
                mBackView.setVisibility(selected ? View.VISIBLE : View.GONE);
                break;
            case R.id.cyc_save_video:
                // Loop-save is queued only when an SD card is present; isSdOnline shows a toast
                // otherwise.
                if (isSdOnline()) {
                    mHandler.removeMessages(MSG_CYC_SAVE_VIDEO);
                    mHandler.sendEmptyMessageDelayed(MSG_CYC_SAVE_VIDEO, DELAY_TIME);
                }

                break;
            // 相册
            case R.id.scope_album:
                ((VideoMainActivity) getActivity()).setNormal(false);
                startActivity(new Intent(getActivity(), PictureOrVideoActivity.class));
                break;
            // 录像
            case R.id.scope_record:
                LogUtils.e("record=isplaying=" + isPlaying());
                // Surface-view recording needs frames arriving; the same tap starts or stops it
                // depending on isRecord.
                if (isPlaying()) {
                    if (mMySurfaceView.isRecord()) {
                        mMySurfaceView.stopRecord();
                    } else {
                        mMySurfaceView.startRecord();
                    }
                } else {
                    ToastUtil.showToastShort(StringHelper.getString(R.string.open_rts_tip));
                }
                break;
            // 反转陀螺仪
            case R.id.img_ear_change:
                // Flips the reversal flag and keeps the ear button's selected state equal to the
                // new value.
                boolean isEar = AngleHelper.getInstance().getReversal();
                mIvear.setSelected(!isEar);
                AngleHelper.getInstance().isReversal(!isEar);
                break;
        }

    }

    //重连的次数
    private void reTryStream() {
        // Reopens the stream after a tap on rts_play or a state-5 drop. retryCount is incremented
        // before the test, so calls 1 to 3 close and reopen, while a fourth call without a state-2
        // reset in between finishes the activity.
        if (mIsDestroy) return;
        LogUtils.e("重连");
        if (++retryCount > 3) {
            LogUtils.w("视屏播放里面的点击事件", "重新连接到了尽头");
            getActivity().finish();
            return;
        }
        LogUtils.w("视屏播放里面的点击事件", "tryToOpenStream");
        if (mRealtimeStream != null)
            mRealtimeStream.close();
        tryToOpenStream();
    }


    /**
     * Request codes 4133 and 4135 both reload the file list 100 ms later when an SD card is
     * present. 4135 also registers with CommandBus again (goToPlayBack unregisters) and refreshes
     * mCameraType from the device setting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 4133) {
            if (mApplication.isSdcardExist()) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOAD_DEV_THUMBS), DELAY_TIME);
            }
        } else if (requestCode == 4135) {
            CommandBus.getInstance().register(this);
            mCameraType = mApplication.getDeviceSettingInfo().getCameraType();
            if (mApplication.isSdcardExist()) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOAD_DEV_THUMBS), DELAY_TIME);

            }
        }

    }

    /**
     * Brings the UI in line with DeviceSettingInfo. Projection, voice and camera are refreshed
     * only when the cached value differs, so a repeat call with no change only redoes the record
     * state, resolution and SD checks.
     */
    private void syncDeviceState() {
        Dbug.i(tag, "syncDeviceState ");
        DeviceSettingInfo info = mApplication.getDeviceSettingInfo();
        if (info != null) {

            DeviceRecording.INSTANCE.updateUiState(wakeLock, ivRecordFlag, mRecordButton);

            if (isProjection != info.isOpenProjection()) {
                isProjection = info.isOpenProjection();
                handlerProjectionUI();
            }
            if (isRtVoiceOpen != info.isRTVoice()) {
                isRtVoiceOpen = info.isRTVoice();
                handlerRTVoiceUI();
            }
            // A camera change refreshes the device label and requests that camera's file list.
            if (mCameraType != info.getCameraType()) {
                mCameraType = info.getCameraType();
                updateDeviceMsg();
                requestDeviceMediaFileJSon();
            }

            updateResolutionIcon();
            if (!mApplication.isSdcardExist()) {
                clearDataAndUpdate();
            }
        } else {
            Dbug.e(tag, "Device setting info is null");
        }
    }

    /**
     * Entry point for all device messages from CommandBus. Any error clears isAdjustResolution, so
     * a failed resolution change cannot make a later close reply reopen the stream.
     */
    @Override
    public void onCommand(CmdInfo cmdInfo) {
        if (cmdInfo == null)
            return;

        String topic = cmdInfo.getTopic();
        // Null, empty-topic and keep-alive messages are dropped before any handling.
        if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) {// 心跳
            return;
        }
        if (cmdInfo.getErrorType() != 0) {
            if (isAdjustResolution) {
                isAdjustResolution = false;
            }
            handleCommandError(cmdInfo);
        } else {
            handleCommand(cmdInfo);
        }
    }

    /**
     * Error types 16, 17 and 11 are handled whatever the topic; other errors branch by topic. Type
     * 16, logged as no rear camera support, sets camera 0 and lets rotateDeviceMsgLayout refresh
     * if that differs from mCameraType. Type 17 closes the stream.
     */
    private void handleCommandError(CmdInfo cmdInfo) {
        Dbug.e(tag, "handleCommandError " + cmdInfo);
        switch (cmdInfo.getErrorType()) {
            case 16:
                mApplication.getDeviceSettingInfo().setCameraType(0);
                Dbug.w(tag, "The device does not support rear camera");
                rotateDeviceMsgLayout();
                break;
            case 17:
                closeRTS();
                break;
            case 11:
                ToastUtil.showToastShort(StringHelper.getString(R.string.open_file_failed));
                break;
            default:
                switch (cmdInfo.getTopic()) {
                    // A failed cover request still shows whatever file list is held.
                    case "MULTI_COVER_FIGURE":
                        Dbug.e(tag, "data : " + cmdInfo.toString());
                        loadThumbs();
                        break;
                    case "VIDEO_CYC_SAVEFILE":
                        Dbug.w(tag, "CYC SAVE VIDEO failed, reason : " + Code.getCodeDescription(cmdInfo.getErrorType()));
                        ToastUtil.showToastShort(StringHelper.getString(R.string.cyc_save_video_failed));
                        break;
                    default:
                        Dbug.e(tag, "Device command error:" + cmdInfo);
                        break;
                }
                break;
        }
    }

    /**
     * Handles successful replies by topic; topics not listed are ignored.
     */
    private void handleCommand(CmdInfo info) {
        String topic = info.getTopic();

        switch (topic) {
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM": {
                // Stream settings are read from a per-camera preference file, front_view_info for
                // camera 0 and rear_view_info otherwise.
                boolean isFrontCamera = mApplication.getDeviceSettingInfo().getCameraType() == 0;
                Dbug.i(tag, "isFrontCamera: " + isFrontCamera + ", Open result:" + info);
                SharedPreferences sharedPreferences = isFrontCamera ? PreferencesHelper.getSharedPreferences("front_view_info") :
                        PreferencesHelper.getSharedPreferences("rear_view_info");
                int protocol = mApplication.getDeviceDesc().getNetMode();
                // The stream comes from LiveStreamManager for the device's net mode and replaces
                // the reference held before.
                mRealtimeStream = LiveStreamManager.getInstance(protocol);
                LogUtils.w("通过了CMD命令创建了一个流" + protocol);
                // Resolution is set only when live_v_format is 0, with 640x480 as default. Frame
                // rate and audio sample rate default to 30 and 8000 when unset.
                if (sharedPreferences.getInt("live_v_format", 0) == 0) {
                    int vWidth = sharedPreferences.getInt("live_v_width", 640);
                    int vHeight = sharedPreferences.getInt("live_v_height", 480);
                    LogUtils.e(vWidth + "=流的宽高=" + vHeight);
                    mRealtimeStream.setResolution(vWidth, vHeight);
                }
                mRealtimeStream.setFrameRate(sharedPreferences.getInt("live_v_fps", 30));
                mRealtimeStream.setSampleRate(sharedPreferences.getInt("live_a_sample", 8000));
                if (mApplication.getDeviceSettingInfo().isExistRearView()) {
                    rotateDeviceMsgLayout();
                } else {
                    updateDeviceMsg();
                }
                // An open reply ends a camera switch.
                if (isSwitchCamera) {
                    isSwitchCamera = false;
                }
            }
            break;
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":

                // A close reply reopens the stream only when the close succeeded (status "1") and
                // was part of a resolution change or camera switch; a plain close leaves it shut.
                if (info.getParams() != null) {
                    boolean result = "1".equals(info.getParams().get("status"));
                    Dbug.w(tag, "close rt stream result : " + result + ", isAdjustResolution=" + isAdjustResolution + ", isSwitchCamera=" + isSwitchCamera);
                    if (result && (isAdjustResolution || isSwitchCamera)) {
                        Dbug.e(tag, "close=ok=" + topic);
                        if (isAdjustResolution) {
                            isAdjustResolution = false;
                        }
                        LogUtils.w("liu-----");
                        createStream();
                    }
                }
                break;


            // Removes a file the device reports deleted, matched by exact path.
            case "FILES_DELETE": {
                if (info.getParams() == null) {
                    return;
                }
                String delFileName = info.getParams().get("path");
                if (!TextUtils.isEmpty(delFileName)) {
                    FileInfo delInfo = findFileInfo(delFileName);
                    // The thumbnails are reloaded only if the path matched an entry and that entry
                    // was removed.
                    if (delInfo != null && totalList != null && totalList.remove(delInfo))
                        loadThumbs();
                }
            }
            break;

            // A device request for a photo is served by capturing the current frame on the phone.
            case "APP_TAKE_PHOTO": {
                savePhotoToLocal();
            }
            break;

            // Device-driven phone recording. It is refused in RTSP mode or when an SD card is
            // present. Status "1" starts it 300 ms later unless already recording, and any other
            // status stops a running recording.
            case "APP_VIDEO_REC"://Only support when sdcard unexist
                if (isRtspEnable) {
                    ToastUtil.showToastLong(StringHelper.getString(R.string.not_supported_in_rtsp_mode));
                    return;
                }
                if (mApplication.isSdcardExist()) {
                    ToastUtil.showToastLong(StringHelper.getString(R.string.sdcard_online));
                    return;
                }
                if ("1".equals(info.getParams().get("status"))) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!LocalRecording.INSTANCE.isRecording())
                                startLocalRecording();
                        }
                    }, 300);
                } else {
                    if (LocalRecording.INSTANCE.isRecording()) {
                        stopLocalRecording();
                    }
                }
                break;
            // A card coming online stops phone recording and requests the card's file list; going
            // offline resets the device record UI and clears the list.
            case "SD_STATUS": {
                if (info.getParams() == null) {
                    Dbug.e(tag, "No param");
                    return;
                }
                Dbug.e(tag, "TF state:" + info);
                if ("1".equals(info.getParams().get("online"))) {
                    Dbug.i(tag, "TF state online ");
                    stopLocalRecording();
                    requestDeviceMediaFileJSon();
                } else {
                    DeviceRecording.INSTANCE.offline(wakeLock, ivRecordFlag, mRecordButton);
                    clearDataAndUpdate();
                }
            }
            break;
            case "VIDEO_CTRL": {
                DeviceRecording.INSTANCE.updateUiState(wakeLock, ivRecordFlag, mRecordButton);
            }
            break;

            case "VIDEO_CYC_SAVEFILE":
                if (info.getParams() != null) {
                    boolean result = "1".equals(info.getParams().get("status"));
                    Dbug.w(tag, "cyc save video : " + result);
                    if (!result)
                        ToastUtil.showToastShort(StringHelper.getString(R.string.cyc_save_video_failed));
                }
                break;
            // isProjection follows the reply status. On "1" the camera presenter is created and
            // opened once, then previews into a new SurfaceTexture; on any other status it is
            // stopped, closed and dropped.
            case "NET_SCR"://投影
                Dbug.w(tag, " getTopic=" + info.getTopic());
                if (info.getParams() != null) {
                    boolean result = "1".equals(info.getParams().get("status"));
                    isProjection = result;
                    if (result) {
                        if (mPresenter == null) {
                            mPresenter = new CameraPresenter();
                            mPresenter.open();
                        }

                        mPresenter.startPreview(new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES));
                    } else {
                        if (mPresenter != null) {
                            mPresenter.stopPreview();
                            mPresenter.close();
                            mPresenter = null;
                            isProjection = false;
                        }
                    }
                    if (mPresenter != null) {
                        mPresenter.setDeviceState(result);
                    }
                    handlerProjectionUI();
                }
                break;
            // On "1" the microphone recorder starts, and only when startRecord returns 1 is an
            // intercom sender made for the device address. onRecord then forwards each captured
            // buffer to it. Any other status stops both.
            case "RT_TALK_CTL":
                if (info.getParams() != null) {
                    isRtVoiceOpen = "1".equals(info.getParams().get("status"));
                    if (isRtVoiceOpen) {
                        if (mAudioManager == null) {
                            mAudioManager = AudioRecordManager.getInstance();
                            mAudioManager.setRecordListener(this);
                        }
                        int ret = mAudioManager.startRecord();
                        if (ret == 1) {
                            intercomManager = IntercomManager.getInstance(ClientManager.getClient().getAddress());
                            intercomManager.initSendThread();
                            intercomManager.setOnSendStateListener(this);
                        }
                    } else {
                        if (mAudioManager != null)
                            mAudioManager.stopRecord();
                        if (intercomManager != null)
                            intercomManager.stopSendDataThread();
                    }
                    handlerRTVoiceUI();
                }
                break;

            // Reports whether the rear camera is online. If it goes offline while camera 1 is
            // playing, RTSP mode falls back to camera 0 and stores true under the rear-camera key.
            // The stream is then closed and reopened 250 ms later, and syncDeviceState runs in
            // both branches.
            case "PULL_VIDEO_STATUS": {
                if (info.getParams() == null) {
                    return;
                }
                boolean isOnline = "1".equals(info.getParams().get("status"));
                Dbug.w(tag, "PULL_VIDEO_STATUS >>>is rear camera online=" + isOnline);
                if (isOnline) {
                    boolean isEnable = PreferencesHelper.getSharedPreferences(mApplication).
                            getBoolean(AppUtils.getRearCameraKey(mApplication), false);
                    Dbug.i(tag, "is 这里可能需要处理摄像头 RearCamera=" + isEnable + ", " + mCameraType);

                } else {
                    ToastUtil.showToastShort(StringHelper.getString(R.string.rear_camera_offline));
                    Dbug.w(tag, "is playing " + isPlaying() + ", mCameraType=" + mCameraType);
                    if (isPlaying() && mCameraType == 1) {
                        if (isRtspEnable) {
                            mApplication.getDeviceSettingInfo().setCameraType(0);
                            PreferencesHelper.putBooleanValue(mApplication, AppUtils.getRearCameraKey(mApplication), true);
                        }
                        closeRTS();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tryToOpenStream();
                            }
                        }, 250);
                    }
                }
                syncDeviceState();
            }
            break;

        }
    }

    /**
     * Returns 0 for text that is not a float. For example, "45.5" gives 45.5 and "abc" gives 0.
     */
    public float parseFloatOrZero(String num){
        try {
            return Float.parseFloat(num);
        } catch (NumberFormatException e) {
            // 当字符串不是数字的时候，会出现异常
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * Clamps a long into int range before casting. For example, 3,000,000,000 becomes
     * 2,147,483,647 and -3,000,000,000 becomes -2,147,483,648; values already in range pass
     * unchanged.
     */
    public int safeLongToInt(long value) {
        return (int) Math.max(Math.min(Integer.MAX_VALUE, value), Integer.MIN_VALUE);
    }

    /**
     * 离线状态 清理数据更新UI
     */
    private void clearDataAndUpdate() {
        Dbug.i(tag, "clearDataAndUpdate...");
        // Both the held list and the adapter are checked for null, as either may not be set up yet
        // when the card goes offline.
        if (totalList != null) {
            totalList.clear();
        }
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear search for the first file whose path equals the given one; null for an empty path, no
     * list, or no match.
     */
    private FileInfo findFileInfo(String path) {
        if (!TextUtils.isEmpty(path) && totalList != null) {
            for (FileInfo fileInfo : totalList) {
                if (path.equals(fileInfo.getPath())) {
                    return fileInfo;
                }
            }
        }
        return null;
    }

    /**
     * Acts only when the device camera type differs from mCameraType. For example, cached 0 and
     * setting 1 adopts 1 and requests camera 1's file list; equal values return at once.
     */
    private void rotateDeviceMsgLayout() {
        int tmpCameraType = mApplication.getDeviceSettingInfo().getCameraType();
        boolean isRotate = mCameraType != tmpCameraType;
        Dbug.i(tag, "rotateDeviceMsgLayout " + tmpCameraType + ", " + isRotate);
        if (!isRotate) return;
        mCameraType = tmpCameraType;
        LogUtils.e("旋转??");
        updateResolutionIcon();
        requestDeviceMediaFileJSon();
    }

    private class TurnRearViewAnim implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private class TurnFrontViewAnim implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Get the correct video rate.
     *
     * @param cameraType the camera type, 1 for the rear camera
     * @return the video rate
     */
    private int getVideoRate(int cameraType) {
        // 30 is used when no device setting is available.
        int videoRate = 30;
        DeviceSettingInfo settingInfo = MainApplication.getApplication().getDeviceSettingInfo();
        if (settingInfo != null) {
            videoRate = cameraType == 1 ? settingInfo.getRearRate() : settingInfo.getFrontRate();
        }
        return videoRate;
    }

    /**
     * Playing means a stream exists and is receiving data. Local photo, surface recording and
     * local recording all check this first.
     */
    private boolean isPlaying() {
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    /**
     * Swaps the play button for the loading spinner, then asks the device to start sending. In
     * RTSP mode only the switch flag is cleared, and an already receiving stream is left as it is.
     * Camera, format, resolution for the saved level and frame rate come from the current
     * settings.
     */
    private void openRTS() {
        mRTSPlayButton.setVisibility(View.GONE);
        mProgressBarLoading.setVisibility(View.VISIBLE);
        if (isRtspEnable) {
            isSwitchCamera = false;
            return;
        }

        if (isPlaying()) {
            Dbug.e(tag, "It is playing, please stop it first.");
            return;
        }

        int format = AppUtils.getRtsFormat();
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        int[] resolution = AppUtils.getRtsResolution(AppUtils.getStreamResolutionLevel());
        LogUtils.w(tag, "openRTS........... front? " + cameraType + ", h264? " + (format == 1) +
                "===" + resolution[0] + "====" + resolution[1]);
        ClientManager.getClient().tryToOpenRTStream(cameraType, format, resolution[0], resolution[1],
                getVideoRate(cameraType), new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            Dbug.e(tag, "openRTS Send failed!!!");
                        }
                    }
                });


    }

    /**
     * In non-RTSP mode the device is asked to close this camera's stream if playing or mid-switch,
     * and the local stream is closed either way; the reply later arrives as CLOSE_RT_STREAM. RTSP
     * mode only logs. Phone recording is stopped in every case.
     */
    private void closeRTS() {
        Dbug.i(tag, "close rts................");
        if (!isRtspEnable) {
            if (isPlaying() || isSwitchCamera) {
                int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
                Dbug.i(tag, "cameraType = " + cameraType);
                ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            Dbug.e(tag, "Send failed!!!");
                        }
                    }
                });
            } else {
                Dbug.e(tag, "Not playing");
            }
            if (mRealtimeStream != null)
                mRealtimeStream.close();
        } else {
            Dbug.i(tag, "Rtsp Enable");
        }
        stopLocalRecording();
    }

    /**
     * Shows a toast when no card is present and returns whether one is.
     */
    private boolean isSdOnline() {
        if (!MainApplication.getApplication().isSdcardExist()) {
            ToastUtil.showToastShort(StringHelper.getString(R.string.sdcard_offline));
        }
        return MainApplication.getApplication().isSdcardExist();
    }

    /**
     * Does nothing until the projection flag view exists; otherwise shows the selected icon and
     * flag while projecting.
     */
    private void handlerProjectionUI() {
        if (ivProjectionFlag != null) {
            Dbug.i(tag, " handlerProjectionUI isProjection=" + isProjection);
            if (isProjection) {
                mProjectionButton.setImageResource(R.mipmap.ic_projection_selected);
                ivProjectionFlag.setVisibility(View.VISIBLE);
            } else {
                ivProjectionFlag.setVisibility(View.GONE);
                mProjectionButton.setImageResource(R.drawable.drawable_projection);
            }
        }
    }

    /**
     * Keeps the screen on for at most 216000 ms (3.6 minutes) per acquire. The record flag blinks
     * by fading alpha from 1 to 0 over 500 ms and back, repeating until hideVideoUI clears it.
     */
    private void showVideoUI() {
        if (wakeLock != null) {
            wakeLock.acquire(216000L);
        }
        ivRecordFlag.setVisibility(View.VISIBLE);
        mRecordButton.setImageResource(R.mipmap.ic_record_selected);
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        ivRecordFlag.startAnimation(animation);
    }

    /**
     * Undoes showVideoUI: releases the wake lock if held, stops the blinking and restores the
     * record button icon.
     */
    private void hideVideoUI() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        ivRecordFlag.clearAnimation();
        ivRecordFlag.setVisibility(View.GONE);
        mRecordButton.setImageResource(R.drawable.drawable_record_control);
    }

    private void handlerRTVoiceUI() {
        if (isRtVoiceOpen) {
            ibtnVoice.setImageResource(R.mipmap.ic_microphone_selected);
        } else {
            ibtnVoice.setImageResource(R.drawable.drawable_voice_control);
        }
    }

    /**
     * Asks JSonManager for the video descriptions when the last thumbnail or a photo is tapped.
     */
    private void toDeviceGallery() {
        JSonManager.getInstance().getVideosDescription();
        LogUtils.e("浏览设备还是什么的");
    }

    ImgUtils mImgUtils = new ImgUtils();

    /**
     * Applies a resolution picked from the popup. The stream is closed first. RTSP mode saves the
     * level and reopens after 200 ms; the other mode saves the level and sets isAdjustResolution,
     * so the device's close reply triggers createStream, whose openRTS reads the new level.
     */
    private PopupMenu.OnPopItemClickListener mOnPopItemClickListener = new PopupMenu.OnPopItemClickListener() {

        @Override
        public void onItemClick(int level, Integer nameResId, int position) {
            closeRTS();
            if (isRtspEnable) {
                AppUtils.saveRtspResolutionLevel(level);
                HandlerUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openRTS();
                        updateResolutionIcon();
                    }
                }, 200);
            } else {
                isAdjustResolution = true;
                AppUtils.saveStreamResolutionLevel(level);
            }
        }
    };

    /**
     * Levels depend on RTSP mode, device recording state and camera; null means there is no
     * choice, so no menu is shown. An open menu is dismissed before the new one appears.
     */
    private void showPopupMenu(View parentView) {
        int curCameraType = mApplication.getDeviceSettingInfo().getCameraType();
        Map<Integer, Integer> levels = AppUtils.getLiveResolutionLevels(isRtspEnable, DeviceRecording.INSTANCE.isRecording(), curCameraType);
        if (levels == null) {
            Dbug.e(TAG, "showPopupMenu: levels <=1 ");
            return;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        popupMenu = new PopupMenu(getContext(), levels);
        popupMenu.setOnPopItemClickListener(mOnPopItemClickListener);
        popupMenu.showAsUp(parentView);
    }


    /**
     * Microphone buffers go to the intercom sender and are dropped if no sender has been made yet.
     */
    @Override
    public void onRecord(byte[] data, int size) {
        if (data != null && intercomManager != null) {
            intercomManager.send(data);
        }
    }

    /**
     * On a send-state change the sender thread is stopped, then voice is marked off and the button
     * reset on the main thread.
     */
    @Override
    public void onState(int status, String msg) {
        if (intercomManager != null)
            intercomManager.stopSendDataThread();
        HandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                isRtVoiceOpen = false;
                handlerRTVoiceUI();
            }
        });
    }

    /**
     * Adds at most the first seven files to the adapter, then gathers videos whose thumbnail key
     * is not cached and returns early when there are none.
     */
    private void loadThumbs() {
        if (totalList != null && totalList.size() > 0) {
            int total = totalList.size();
            Dbug.w(tag, "-loadMoreData- total size : " + total);
            // For example, 10 files give items 0 to 6 and 4 files give all 4. subList is a view of
            // totalList, so totalList must not change structurally while list is in use.
            List<FileInfo> list = total > 7 ? totalList.subList(0, 7) : totalList.subList(0, total);
            mAdapter.addData(list);
            List<FileInfo> noCacheList = new ArrayList<>();
            for (FileInfo info : list) {
                // Keys must match the ones loadVideoThumb stores under, both taken from
                // generateKey.
                if (!ImageLoader.getInstance().isCached(info.generateKey()) && info.isVideo()) {
                    noCacheList.add(info);
                }
            }
            if (noCacheList.size() == 0) {
                Dbug.w(tag, "loadThumbs: no any videos");
                return;
            }
            Dbug.i(tag, "loadThumbs=");
        } else {
            Dbug.e(tag, "data list is null");
        }
    }

    /**
     * Builds a device label. Socket mode (search mode 1) uses the client address; otherwise it
     * uses the P2P device name and falls back to the connected Wi-Fi SSID. WIFI_PREFIX is
     * stripped, the front or rear view label is added, and the result goes to the log.
     */
    private void updateDeviceMsg() {
        String devName = null;
        if (mApplication.getSearchMode() == 1) {//Connected by socket
            devName = ClientManager.getClient().getAddress();
        } else {//Connected by p2p
            WifiP2pDevice device = WifiP2pHelper.getInstance(getContext()).getConnectWifiDevice();
            devName = device != null ? device.deviceName : "";
            if (TextUtils.isEmpty(devName)) {
                WifiInfo info = mWifiHelper.getWifiConnectionInfo();
                if (info != null) {
                    devName = WifiHelper.formatSSID(info.getSSID());
                }
            }

        }
        if (!TextUtils.isEmpty(devName)) {
            devName = devName.replace(WIFI_PREFIX, "");
            String viewString = "(" + StringHelper.getString(R.string.front_view) + ")";
            if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
                viewString = "(" + StringHelper.getString(R.string.rear_view) + ")";
            }
            LogUtils.w("设备的名字=" + devName + viewString);
        }

    }

    /**
     * Reads the saved level and resolution list for whichever stream mode is active.
     */
    private void updateResolutionIcon() {
        if (isRtspEnable) {
            AppUtils.getRtspResolutionLevel();
            AppUtils.getRtspResolutions();
        } else {
            AppUtils.getStreamResolutionLevel();
            AppUtils.getStreamResolutions();
        }
    }

    /**
     * Loads JPEG bytes into ImageLoader under the file's key so isCached finds them later; a
     * finished load refreshes the adapter.
     */
    private void loadVideoThumb(FileInfo fileInfo, byte[] data) {
        UriInfo uriInfo = new UriInfo();
        uriInfo.setKey(fileInfo.generateKey());
        uriInfo.setJpeg(data);
        ImageLoader.getInstance().loadImage(uriInfo, new OnLoadingListener() {
            @Override
            public void onLoadingComplete(UriInfo uriInfo, View view, Bitmap bitmap) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLoadingFailed(UriInfo uriInfo, View view, String error) {

            }

            @Override
            public void onLoadingStarted(UriInfo uriInfo, View view) {

            }
        });
    }

    /**
     * Called from the json-updated broadcast. On success the list is read again from JSonManager
     * and shown, or cleared if empty; failure clears it.
     */
    private void updateFilesFromDeviceJSon(boolean isSuccess) {
        if (isSuccess) {
            totalList = JSonManager.getInstance().getInfoList();
            Dbug.i(tag, "totalList=" + totalList.size() + ", count=" + mAdapter.getItemCount());
            if (null != totalList && totalList.size() > 0) {
                loadThumbs();
                mAdapter.notifyDataSetChanged();
            } else {
                clearDataAndUpdate();
            }

        } else {
            Dbug.e(TAG, "parseJSonData failed!!!");
            clearDataAndUpdate();
        }
    }

    /**
     * A finished device video is added unless the fragment is stopped; a new photo plays
     * SoundPoolHelper's sound, is added and refreshes the adapter.
     */
    private void updateFileFromDevice(String topic, FileInfo fileInfo) {
        if ("VIDEO_FINISH".equals(topic)) {
            if (isFragmentStop)
                return;
            mAdapter.addData(fileInfo);
            Dbug.i(tag, "updateFileFromDevice=" + fileInfo.getPath());
        } else if ("PHOTO_CTRL".equals(topic)) {
            SoundPoolHelper.getInstance().play();
            mAdapter.addData(fileInfo);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With a card, mCameraType is refreshed and the device is asked for that camera's file list;
     * without one the list is cleared.
     */
    private void requestDeviceMediaFileJSon() {
        Dbug.w(TAG, "-requestFileMsgText-isSdcardExist=" + mApplication.isSdcardExist());
        if (mApplication.isSdcardExist()) {
            mCameraType = mApplication.getDeviceSettingInfo().getCameraType();
            Dbug.w(TAG, "-requestFileMsgText- CameraType : " + mCameraType);
            ClientManager.getClient().tryToRequestMediaFiles(mCameraType, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code != 1) {
                        Dbug.e(tag, "Send failed");
                    }
                }
            });
        } else {
            clearDataAndUpdate();
        }
    }

    /**
     * Registers for commands so the open and close replies reach onCommand, then opens by the path
     * that matches isRtspEnable.
     */
    public void tryToOpenStream() {
        CommandBus.getInstance().register(this);
        if (isRtspEnable) {
            openRTS();
        } else {
            LogUtils.w("liu-----");
            createStream();
        }
    }

    /**
     * Builds the receiver for the device's net mode; a negative mode stops here. The listener is
     * attached before create, and a stream that is already receiving is left alone.
     */
    private void createStream() {
        int protocol = mApplication.getDeviceDesc().getNetMode();
        if (protocol < 0) {
            Dbug.e(tag, "Unknown protocol:" + protocol);
            return;
        }
        // Mode 1 uses port 2224 for camera 0 and 2225 otherwise; every other mode uses 2229.
        int port = protocol == 1 ? (mApplication.getDeviceSettingInfo().getCameraType() == 0
                ? 2224 : 2225) : 2229;
        mRealtimeStream = LiveStreamManager.getInstance(protocol);
        mRealtimeStream.registerStreamListener(realtimePlayerListener);
        Dbug.i(tag, "createStream==========protocol=" + protocol + ", port=" + port + ", " + mRealtimeStream.isReceiving());
        LogUtils.w("创建了一个流" + protocol);
        if (!mRealtimeStream.isReceiving()) {
            boolean result = false;
            if (protocol == 0) {
                String address = ClientManager.getClient().getAddress();
                if (!TextUtils.isEmpty(address)) {
                    result = mRealtimeStream.create(port, address);
                } else {
                    Dbug.e(tag, "IP is null");
                }
            } else if (protocol == 1) {
                result = mRealtimeStream.create(port);
            } else {
                Dbug.e(tag, "Unknown protocol:" + protocol);
            }
            // On success a 5-second timeout and device timestamps are set and openRTS asks the
            // device to send. Failure closes the stream, and modes other than 0 and 1, or mode 0
            // without an address, always fail.
            if (result) {
                mRealtimeStream.setSoTimeout(5000);//5seconds
                mRealtimeStream.useDeviceTimestamp(true);
                mRealtimeStream.configure(6666, 1234);
                openRTS();
            } else {
                mRealtimeStream.close();
                LogUtils.e(tag, "Create client failed");
            }

        } else {
            Dbug.w(tag, "It's streaming");
        }
    }

    /**
     * The last item opens the device gallery; for example, with 8 items that is position 7. Other
     * items play a video or open the gallery for a photo. Both paths need an SD card.
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, final int position) {
            Dbug.w(tag, "onItemClick pos =" + position + ", " + mAdapter.getItemCount());
            if (mAdapter == null || getActivity() == null)
                return;
            if (mAdapter.getItemCount() - position == 1) {
                if (getActivity() != null && isSdOnline()) {
                    toDeviceGallery();
                }
            } else {
                FileInfo fileInfo = mAdapter.getItem(position);
                if (getActivity() != null && isSdOnline() && fileInfo != null) {
                    if (fileInfo.isVideo()) {
                        Dbug.i(tag, "selsect fileinfo=" + fileInfo.getName() + " " + fileInfo.getCreateTime());
                        goToPlayBack(fileInfo);
                    } else {
                        toDeviceGallery();
                    }
                }
            }
        }

        @Override
        public void onItemLongClick(View view, final int position) {
        }
    };

    /**
     * Unregisters from CommandBus before playback; tryToOpenStream, onStart and request code 4135
     * register again.
     */
    public void goToPlayBack(FileInfo fileInfo) {
        CommandBus.getInstance().unregister(this);
        LogUtils.e("back???");
    }

    /**
     * Registered on the application context, so onStop must unregister it; an existing receiver
     * object is reused.
     */
    private void registerBroadcast() {
        if (mReceiver == null) {
            mReceiver = new MyBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter("com.jieli.dv.running2_device_file_updated");
        filter.addAction("com.jieli.dv.running2_format_sdcard");
        filter.addAction("com.jieli.dv.running2_language_change");
        filter.addAction("com.jieli.dv.running2_device_file_json_updated");
        MainApplication.getApplication().registerReceiver(mReceiver, filter);
    }

    /**
     * Built once and reused; confirm starts phone recording, and the dialog cannot be dismissed by
     * cancelling.
     */
    public void showLocalRecordDialog() {
        if (mLocalRecordingDialog == null) {
            mLocalRecordingDialog = new NotifyDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_tips)
                    .setMessage(R.string.no_card_record_tip)
                    .setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLocalRecording();
                        }
                    })
                    .create();
            mLocalRecordingDialog.setCancelable(false);
        }
        if (!mLocalRecordingDialog.isShowing() && getActivity() != null)
            mLocalRecordingDialog.show(getActivity().getSupportFragmentManager(), "No_Card_Record");
    }

    /**
     * Records the live stream on the phone. The recorder's stream listener is added to
     * mRealtimeStream so it receives frames, which needs a stream to exist. The record flag and
     * wake lock come on once it is prepared; stop or error hides them, and an error also tears the
     * recorder down.
     */
    private void startLocalRecording() {
        LogUtils.w("本地录像");
        mRecordVideo = LiveRecordManager.getInstance(mRealtimeStream);
        mRealtimeStream.registerStreamListener(mRecordVideo.getStreamListener());
        mRecordVideo.setOnRecordStateListener(new OnRecordStateListener() {
            @Override
            public void onPrepared() {
                Dbug.i(tag, "LocalRecord: onPrepared");
                showVideoUI();
            }

            @Override
            public void onCompletion(String path) {
                Dbug.i(tag, "LocalRecord: onCompletion");
            }

            @Override
            public void onStop() {
                Dbug.i(tag, "LocalRecord: onStop");
                hideVideoUI();
            }

            @Override
            public void onError(String errorMsg) {
                Dbug.e(tag, "Record error:" + errorMsg);
                hideVideoUI();
                stopLocalRecording();
            }
        });
        mRecordVideo.start();
        LocalRecording.INSTANCE.setState(new RecordingState());
    }


    /**
     * Detaches and destroys the recorder if one exists, sets the not-recording state and also
     * stops surface-view recording. closeRTS, the SD-online reply and a state-5 stop all call it,
     * so it often runs when nothing is recording.
     */
    public void stopLocalRecording() {
        if (mRecordVideo != null) {
            mRealtimeStream.unregisterStreamListener(mRecordVideo.getStreamListener());
            mRecordVideo.destroy();
            mRecordVideo = null;
        }
        LocalRecording.INSTANCE.setState(new NonRecordingState());
        LogUtils.e("停止录像");
        mMySurfaceView.stopRecord();
    }


    /**
     * A new dialog is built on each call; its buttons forward to the listener's confirm or cancel.
     */
    public void showStopLocalRecordingDialog(final OnClickStateListener listener) {
        NotifyDialog dialog = new NotifyDialog.Builder(getActivity())
                .setTitle(R.string.dialog_tips)
                .setMessage(R.string.recording_will_stop)
                .setNegativeButton(R.string.dialog_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .create();
        dialog.setCancelable(false);
        if (!dialog.isShowing() && getActivity() != null)
            dialog.show(getActivity().getSupportFragmentManager(), "Stop_local_recording");
    }


    /**
     * Shows the projection button only if the device supports projection; with no device
     * description the button keeps its visibility.
     */
    private void initProjection() {
        handlerProjectionUI();
        DeviceDesc deviceDesc = MainApplication.getApplication().getDeviceDesc();
        if (deviceDesc != null) {
            if (!deviceDesc.isSupport_projection()) {
                mProjectionButton.setVisibility(View.GONE);
            } else {
                mProjectionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When projection is on, asks the device to stop pushing, then closes the presenter and clears
     * the flag locally without waiting for the reply.
     */
    private void deinitProjection() {
        DeviceDesc deviceDesc = MainApplication.getApplication().getDeviceDesc();
        if (deviceDesc != null) {
            if (!deviceDesc.isSupport_projection()) {
                mProjectionButton.setVisibility(View.GONE);
            } else {
                if (isProjection) {
                    ClientManager.getClient().tryToStreamingPush(false, 0, 0, 0, new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Dbug.e(tag, "send failed!!!");
                            }
                        }
                    });
                }
                if (mPresenter != null) {
                    mPresenter.close();
                    mPresenter = null;
                }
                isProjection = false;
                mProjectionButton.setVisibility(View.VISIBLE);
                handlerProjectionUI();
            }
        }
    }

    /**
     * Captures the current frame from the surface view when playing. During a resolution change or
     * camera switch the request is dropped quietly; otherwise the user is told to open the stream.
     */
    private void savePhotoToLocal() {
        if (isPlaying()) {
            mMySurfaceView.startCapture();
            SoundPoolHelper.getInstance().play();
        } else if (isAdjustResolution || isSwitchCamera) {
            Dbug.i(tag, "photo===");
        } else {
            ToastUtil.showToastShort(StringHelper.getString(R.string.open_rts_tip));
        }
    }

    /**
     * Receives frames and state changes from the realtime stream and drives drawing, the angle
     * display and the low-power icon.
     */
    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {

        // Set on each state-2 connect and cleared by the first low-power toast, so that toast
        // shows at most once per connect.
        private boolean mFirstConnect;

        @Override
        public void onVideo(int type, int channel, byte[] data, long sequence, long timestamp) {
            // Frames are dropped when empty or when the fragment is not resumed.
            if (data == null || !isResumed())
                return;

            // A spinner still showing marks the first frame; it triggers a device label and state
            // sync on the main thread.
            if (mProgressBarLoading.getVisibility() != View.GONE) {//Normally, this message is the first time to arrive.
                HandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDeviceMsg();
                        syncDeviceState();
                        mProgressBarLoading.setVisibility(View.GONE);
                    }
                });
            }

            BitmapDataBean bitmapDataBean = new BitmapDataBean();
            bitmapDataBean.type = type;
            bitmapDataBean.channel = channel;
            bitmapDataBean.data = data;
            bitmapDataBean.sequence = sequence;
            bitmapDataBean.timestamp = timestamp;

            //高16位存储整数部分,低16位存储小数部分
            int angleBits = (int) (~0 & timestamp);
            // The low 32 bits of the timestamp carry the angle: the top 16 hold the whole part and
            // the bottom 16 the digits after the point. For example, bits 0x002D0005 give "45.5".
            // Because the fraction is read as decimal digits, 5 and 50 both give .5.
            short angleIntPart = (short) (angleBits >> 16);
            // Casting back to short keeps the sign, so a top half of 0xFFFF reads as -1.
            angleIntPart = (short) (0xffff & angleIntPart);
            //拼接小数部分 (angleBits & 0xffff) 跟待整数部分拼接
            float angle = parseFloatOrZero(angleIntPart + "." + (angleBits & 0xffff));
            // The stored angle is measured from 90: 45.5 becomes 44.5, 0 becomes 90 and 90 becomes
            // 0.
            bitmapDataBean.Angle = -angle + 90;
            if (MainApplication.getApplication().isDebug) {
                // Counted here and shown then reset each second by mFpsRun.
                fpsCount++;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTvDebug2.setText(angle + "°");
                    }
                });
            }

            // The executor draws queued frames on the surface view.
            mBitmapTaskExecutor.addData(bitmapDataBean);

            // The level is compared with "350" as text, character by character: levels "300" and
            // "350" show the low-power icon, while "500" hides it.
            if ("350".compareTo(AngleHelper.getInstance().getLevel()) >= 0) {
                if (mPower.getVisibility() != View.VISIBLE)
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPower.setVisibility(View.VISIBLE);
                        }
                    });

                if (mFirstConnect) {
                    mFirstConnect = false;
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToastLong(StringHelper.getString(R.string.low_power));
                        }
                    });
                }
            } else {
                if (mPower.getVisibility() != View.GONE)
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPower.setVisibility(View.GONE);
                        }
                    });
            }

        }

        // State 5 hides the power icon, resets the level and spinner, stops phone recording and
        // retries through reTryStream. State 2 clears retryCount, arms the one-time low-power
        // toast, runs dismissDialogRunnable at once during a switch, and hides the play button.
        @Override
        public void onStateChanged(int state) {
            LogUtils.e(tag, isSwitchCamera + "==onStateChanged:state=" + state);
            switch (state) {
                case 5:
                    mPower.setVisibility(View.GONE);
                    AngleHelper.getInstance().setmLevel("500");
                    LogUtils.e("停止");
                    if (mProgressBarLoading.getVisibility() == View.VISIBLE) {
                        mProgressBarLoading.setVisibility(View.GONE);
                    }
                    if (mRTSPlayButton.getVisibility() == View.GONE) {
                    }
                    stopLocalRecording();
                    reTryStream();
                    break;
                case 2:
                    retryCount = 0;
                    AngleHelper.getInstance().setmLevel("500");
                    mFirstConnect = true;
                    if (isSwitchCamera) {
                        mHandler.removeCallbacks(dismissDialogRunnable);
                        mHandler.post(dismissDialogRunnable);
                    }
                    if (mRTSPlayButton.getVisibility() == View.VISIBLE)
                        mRTSPlayButton.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onError(int what, String msg) {
            Dbug.e(tag, "code=" + what + ", message=" + msg);
        }
    };

    /**
     * Maps the four registered actions to file-list updates, a label refresh or a clear; it
     * ignores intents once the fragment has no activity.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null)
                return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action) || getActivity() == null) {
                return;
            }
            switch (action) {
                case "com.jieli.dv.running2_device_file_updated":
                    FileInfo info = intent.getParcelableExtra("device_file_updated");
                    updateFileFromDevice(intent.getStringExtra("command_topic"), info);
                    break;
                case "com.jieli.dv.running2_language_change":
                    updateTextView();
                    break;
                case "com.jieli.dv.running2_format_sdcard":
                    clearDataAndUpdate();
                    break;
                case "com.jieli.dv.running2_device_file_json_updated":
                    boolean isSuccess = intent.getBooleanExtra("device_file_json_updated", false);
                    updateFilesFromDeviceJSon(isSuccess);
                    break;
            }
        }
    }

    /**
     * Runs after a camera switch (500 ms in RTSP mode, 15 s otherwise) or at once on a connect
     * during a switch; only RTSP mode refreshes the label, resolution and file list here.
     */
    private Runnable dismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRtspEnable) {
                updateDeviceMsg();
                updateResolutionIcon();
                requestDeviceMediaFileJSon();
            }
            Dbug.e(tag, "dismissDialogRunnable isSwitchCamera=" + isSwitchCamera);
        }
    };

    /**
     * Runs the actions queued by onClick and other delayed work. The callback constructor binds it
     * to the looper of the thread that creates the fragment. Messages do nothing once there is no
     * activity.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (getActivity() == null) {
                return false;
            }
            switch (msg.what) {
                // With an SD card the device records. Without one, phone recording needs a live
                // non-RTSP stream, and a tap within 2000 ms of the last is refused with a wait
                // toast.
                case MSG_TAKE_VIDEO:
                    if (MainApplication.getApplication().isSdcardExist()) {
                        DeviceRecording.INSTANCE.startRecording(mApplication);
                    } else {
                        if (isPlaying()) {
                            if (isRtspEnable) {
                                ToastUtil.showToastLong(getString(R.string.not_supported_in_rtsp_mode));
                            } else {
                                if (!AppUtils.isFastDoubleClick(2000)) {
                                    Dbug.e(tag, "---is playing " + isPlaying());
                                    LocalRecording.INSTANCE.startRecording(VideoFragment.this);
                                } else {
                                    ToastUtil.showToastShort(getString(R.string.dialod_wait));
                                }
                            }
                        } else {
                            ToastUtil.showToastShort(getString(R.string.open_rts_tip));
                        }
                    }
                    break;
                case MSG_TAKE_PHOTO:
                    //如果有sd卡在线
                    if (MainApplication.getApplication().isSdcardExist()) {
                        // With a card the device takes the photo; without one the current frame is
                        // saved on the phone.
                        ClientManager.getClient().tryToTakePhoto(new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                if (code != 1) {
                                    Dbug.e(tag, "Send failed");
                                }
                            }
                        });
                    } else {
                        savePhotoToLocal();
                    }
                    break;
                case MSG_LOAD_DEV_THUMBS:
                    requestDeviceMediaFileJSon();
                    break;
                // Asks for the opposite of the current projection state at 480x272, 30 fps;
                // isProjection only changes when the NET_SCR reply arrives.
                case MSG_PROJECTION_CONTROL:
                    Dbug.i(tag, "MSG_PROJECTION_CONTROL:  isProjection=" + isProjection);
                    ClientManager.getClient().tryToStreamingPush(!isProjection, 480, 272,
                            30, new SendResponse() {
                                @Override
                                public void onResponse(Integer code) {
                                    if (code != 1) {
                                        Dbug.e(tag, "send failed!!!");

                                    }
                                }
                            });
                    break;

                // Asks the device to toggle the intercom; the new state is applied from the
                // RT_TALK_CTL reply.
                case MSG_RT_VOICE_CONTROL:
                    if (isRtspEnable) {
                        ToastUtil.showToastLong(getString(R.string.not_supported_in_rtsp_mode));
                        return false;
                    }
                    ClientManager.getClient().tryToRTIntercom(!isRtVoiceOpen, new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                        }
                    });
                    break;
                case MSG_CYC_SAVE_VIDEO:
                    DeviceRecording.INSTANCE.recordOneFile(mApplication);
                    break;
                // Closes the current stream, then flips the camera type between 0 and 1 in the
                // settings. isSwitchCamera blocks a second switch until an open reply or openRTS
                // clears it. RTSP mode reopens here; the other mode reopens from the close reply.
                case MSG_CAMERA_SWITCH:
                    if (!isSwitchCamera) {
                        isSwitchCamera = true;
                        closeRTS();
                        int curCamera = mApplication.getDeviceSettingInfo().getCameraType();
                        curCamera = curCamera == 0 ? 1 : 0;
                        mApplication.getDeviceSettingInfo().setCameraType(curCamera);
                        if (isRtspEnable) {
                            openRTS();
                            rotateDeviceMsgLayout();
                            mHandler.postDelayed(dismissDialogRunnable, 500);
                        } else {
                            mHandler.postDelayed(dismissDialogRunnable, 15 * 1000);
                        }
                    } else {
                        Dbug.i(tag, "MSG_CAMERA_SWITCH: isSwitchCamera is true");
                    }
                    break;
            }
            return false;
        }
    });


    /**
     * Shows the frames counted in the last second, resets the count and reposts itself; clearing
     * the application handler in onDestroy stops it.
     */
    Runnable mFpsRun = new Runnable() {
        @Override
        public void run() {
            mTvDebug.setText(fpsCount + " fps");
            fpsCount = 0;
            MainApplication.getApplication().mHandler.postDelayed(mFpsRun, 1000);
        }
    };
    /**
     * Bound to the looper of the thread that builds the fragment; onVideo and the recording
     * callbacks post view changes through it.
     */
    Handler mUiHandler = new Handler();
    int time;
    /**
     * Adds one to time each second and shows it as mm:ss until the recording callbacks remove it.
     */
    Runnable timeRun = new Runnable() {
        @Override
        public void run() {
            time++;
            mTvTime.setText(getTime());
            mUiHandler.postDelayed(this, 1000);
            System.gc();
        }
    };

    /**
     * volatile so that changes made in onVideo are seen by mFpsRun, whichever thread each runs on.
     */
    volatile int fpsCount;

}
