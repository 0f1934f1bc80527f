/*
 * Shows a launch screen that gates entry to MainActivity behind a stored user-agreement flag and
 * storage permission. onCreate shows either the agreement controls or a welcome image depending on
 * that flag, wires the checkbox and start button, asks for storage permission through
 * checkPermissions, and loads the FFmpeg recorder on a background thread. Once permission is
 * granted, checkPermissions leads through toMainActivity and enter to enterHome, which opens
 * MainActivity after a delay and finishes. enter refuses while the flag is false, so a first-time
 * user gets in only through the start button. The first onResume also tries to reconnect to a
 * saved Wi-Fi network.
 */
package com.fenbetia.earstick;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.interfaces.MyContants;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.ui.dialog.NotifyDialog;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.fenbetia.earstick.util.Sp;
import com.fenbetia.earstick.util.StorageHelper;
import com.fenbetia.earstick.util.ToastUtil;
import com.fenbetia.earstick.util.WifiHelper;

import java.util.Iterator;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameRecorder;

public class FlashActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created during construction on the main thread, so it posts to the main looper; onDestroy
     * clears its queue so that a pending delayed entry into MainActivity does not fire after this
     * activity is gone.
     */
    private Handler handler = new Handler();
    private long mDelay = 2000;

    /**
     * Each dialog is built lazily by its show method and set back to null by its dismiss method,
     * so the next show rebuilds it; onDestroy dismisses all of them.
     */
    private NotifyDialog notifyDialog, notifyGpsDialog, requestPermissionDialog, moveDirTipsDialog, movingDialog,
            moveFailedDialog;

    /**
     * Limits scanWifiInfo to the first onResume; later resumes, such as returning from a settings
     * screen, skip the scan.
     */
    private boolean first = true;

    private LinearLayout mAgreementLayout = null;
    private ImageView welcomeView = null;

    private Button mStartButton;

    /**
     * Stores the checkbox state under the agreement key on every change, so unchecking clears
     * consent again; the start button is enabled, with the orange background, only while the box
     * is checked.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            mStartButton.setEnabled(isChecked);
            PreferencesHelper.putBooleanValue(mApplication, "has_agreed_with_agreement", isChecked);
            if (isChecked) {
                mStartButton.setBackground(getResources().getDrawable(R.drawable.bg_orange_gradient));
            } else {
                mStartButton.setBackground(getResources().getDrawable(R.drawable.bg_gray_gradient));
            }
        }
    };
    /**
     * Latest scan results read by scanWifiInfo; null when reading them threw.
     */
    private List<ScanResult> mWifiList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        // Initialised once with the application context; onDestroy destroys this helper's instance
        // again.
        if (!StorageHelper.isInit()) {
            StorageHelper.init(getApplicationContext());
        }
        mAgreementLayout = findViewById(R.id.agreement_layout);
        welcomeView = findViewById(R.id.welcome_view);

        // With a stored agreement only the welcome image shows, and checkPermissions below may
        // then enter automatically without any tap.
        boolean hasAgreedAgreement =
                PreferencesHelper.getSharedPreferences(mApplication).getBoolean("has_agreed_with_agreement", false);
        if (hasAgreedAgreement) {
            mAgreementLayout.setVisibility(View.GONE);
            welcomeView.setVisibility(View.VISIBLE);
        } else {
            mAgreementLayout.setVisibility(View.VISIBLE);
            welcomeView.setVisibility(View.GONE);
        }
        TextView userAgreementHint = findViewById(R.id.user_agreement_text);
        CheckBox agreeCheckBox = findViewById(R.id.agreement_checkbox);
        agreeCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        setSpannableText(userAgreementHint);

        mStartButton = findViewById(R.id.start_button);
        // Starts disabled; only the checkbox listener enables it.
        mStartButton.setEnabled(false);
        mStartButton.setOnClickListener(this);
        // Schedules entry at once when permission is already granted; otherwise the answer arrives
        // later in onRequestPermissionsResult.
        checkPermissions();

        // Posting to the view defers the work until the view is attached, and the inner thread
        // keeps native library loading off the main thread; a load failure is only logged and does
        // not block entry.
        findViewById(R.id.relativ).post(new Runnable() {
            @Override
            public void run() {
                // 在后台线程初始化FFmpegFrameRecorder
                new Thread() {
                    public void run() {
                        try {
                            FFmpegFrameRecorder.tryLoad();
                        } catch (Exception e) {
                            Dbug.e(TAG, "FFmpeg load failed: " + e);
                        }
                    }
                }.start();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (first) {
            first = false;
            scanWifiInfo();
        }
    }

    private void setSpannableText(TextView textView) {
        String userAgreementText = getString(R.string.user_agreement);
        String privacyPolicyText = getString(R.string.privacy_policy);
        String allText = getString(R.string.agree_with) + " " + userAgreementText + ", " + privacyPolicyText;
        int agreementStart = allText.indexOf(userAgreementText);
        int privacyStart = allText.indexOf(privacyPolicyText);
        SpannableStringBuilder builder = new SpannableStringBuilder(allText);
        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FlashActivity.this, UserInfoActivity.class);
                intent.putExtra("protocol_url", "file:///android_asset/agreement.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Both links are drawn light blue and underlined so they read as links.
                ds.setColor(getResources().getColor(android.R.color.holo_blue_light));
                ds.setUnderlineText(true);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FlashActivity.this, UserInfoActivity.class);
                intent.putExtra("protocol_url", "file:///android_asset/driving_recorder_app_privacy_policy.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(android.R.color.holo_blue_light));
                ds.setUnderlineText(true);
            }
        };
        builder.setSpan(agreementSpan, agreementStart, agreementStart + userAgreementText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(privacySpan, privacyStart, privacyStart + privacyPolicyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Automatic entry path with a two second delay; the start button calls enter(100) instead.
     */
    private void toMainActivity() {
        enter(2000);
    }

    /**
     * Gates only on the stored agreement flag; without it nothing is scheduled and the screen
     * stays. Both API branches end in enterHome with the same delay.
     */
    private void enter(long delay) {
        boolean hasAgreedAgreement =
                PreferencesHelper.getSharedPreferences(mApplication).getBoolean("has_agreed_with_agreement", false);
        if (!hasAgreedAgreement) {
            Dbug.e(getClass().getSimpleName(), "You are not allowed to enter without agree with the user agreement");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStorageValue(delay);
        } else {
            enterHome(delay);
        }
    }

    private void checkStorageValue(long delay) {
        enterHome(delay);
    }


    /**
     * Finishing after starting MainActivity removes this screen from the back stack, so Back does
     * not return to it; the runnable is dropped if onDestroy runs first.
     */
    private void enterHome(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(FlashActivity.this, MainActivity.class));
                finish();
            }
        }, delay);
    }

    /**
     * Below API 23 permissions come with installation, so entry is attempted directly. On newer
     * versions a missing write permission triggers a request for both write and read storage under
     * code 111; otherwise entry is attempted. Grant results and dialog retries call this again, so
     * it is the single point that re-checks and then enters.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean storagePermissionGranted = checkPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!storagePermissionGranted) {
                String[] permissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                ActivityCompat.requestPermissions(this, permissions, 111);
            } else {
                toMainActivity();
            }
        } else {
            toMainActivity();
        }
    }

    private boolean checkPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Exit finishes this activity; confirm opens the system location settings with request code
     * 4356, whose result in onActivityResult attempts entry whatever the user chose there.
     */
    private void showNotifyGPSDialog() {
        if (notifyGpsDialog == null) {
            notifyGpsDialog = new NotifyDialog.Builder(this).setTitle(R.string.dialog_tips)
                    .setMessage(R.string.open_gpg_tip)
                    .setNegativeButton(R.string.dialog_exit, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissNotifyGpsDialog();
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissNotifyGpsDialog();
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4356);
                        }
                    }).create();
        }
        if (!notifyGpsDialog.isShowing()) {
            notifyGpsDialog.show(getSupportFragmentManager(), "notify_gps_dialog");
        }
    }

    private void dismissNotifyGpsDialog() {
        if (notifyGpsDialog != null) {
            if (notifyGpsDialog.isShowing()) {
                notifyGpsDialog.dismiss();
            }
            notifyGpsDialog = null;
        }
    }

    /**
     * Either answer continues with checkPermissions; only Yes first turns Wi-Fi on through
     * mWifiHelper.
     */
    private void showWifiEnableDialog() {
        if (notifyDialog == null) {
            notifyDialog = new NotifyDialog.Builder(this).setTitle(R.string.dialog_tips).setMessage(R.string.open_wifi)
                    .setNegativeButton(R.string.dialog_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissNotifyDialog();
                            checkPermissions();
                        }
                    }).setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissNotifyDialog();
                            mWifiHelper.openWifi();
                            checkPermissions();
                        }
                    }).create();
        }
        if (!notifyDialog.isShowing()) {
            notifyDialog.show(getSupportFragmentManager(), "openWifi");
        }
    }

    private void dismissNotifyDialog() {
        if (notifyDialog != null) {
            if (notifyDialog.isShowing()) {
                notifyDialog.dismiss();
            }
            notifyDialog = null;
        }
    }

    /**
     * Picks the message by request code; an unknown code leaves it empty, and an empty permission
     * name shows nothing. An existing dialog is reused with its message refreshed through
     * updateMessage, and nothing is shown while the activity is finishing. Exit returns to the
     * agreement layout so the user can press start again; grant runs checkPermissions, which asks
     * again.
     */
    private void showRequestPermissionDialog(String permission, int requestCode) {
        if (TextUtils.isEmpty(permission)) {
            return;
        }
        String message = "";
        switch (requestCode) {
            case 110:
                message = this.getString(R.string.request_location_permission);
                break;
            case 113:
                message = this.getString(R.string.request_camera_permission);
                break;
            case 114:
                message = getString(R.string.request_microphone_permission);
                break;
            case 115:
                message = getString(R.string.request_phone_state_permission);
                break;
            case 112:
                message = getString(R.string.request_write_setting_permission);
                break;
            case 111:
                message = getString(R.string.request_sdcard_permission);
                break;
        }
        if (requestPermissionDialog == null) {
            requestPermissionDialog = new NotifyDialog.Builder(this).setTitle(R.string.dialog_tips).setMessage(message)
                    .setNegativeButton(R.string.dialog_exit, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissionDialog = null;
                            mAgreementLayout.setVisibility(View.VISIBLE);
                            welcomeView.setVisibility(View.GONE);
                        }
                    })
                    .setPositiveButton(R.string.grant, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissionDialog = null;
                            checkPermissions();
                        }
                    }).create();
        }
        if (!requestPermissionDialog.isShowing() && !isFinishing()) {
            requestPermissionDialog.updateMessage(message);
            requestPermissionDialog.show(getSupportFragmentManager(), "request_permission_dialog");
        }
    }

    private void dismissRequestPermissionDialog() {
        if (requestPermissionDialog != null) {
            if (requestPermissionDialog.isShowing()) {
                requestPermissionDialog.dismiss();
            }
            requestPermissionDialog = null;
        }
    }

    private void showMoveDirTipsDialog() {
    }

    private void dismissMoveDirTipsDialog() {
        if (moveDirTipsDialog != null) {
            if (moveDirTipsDialog.isShowing()) {
                moveDirTipsDialog.dismiss();
            }
            moveDirTipsDialog = null;
        }
    }

    private void showMovingDialog() {
    }

    private void dismissMovingDialog() {
        if (movingDialog != null) {
            if (movingDialog.isShowing()) {
                movingDialog.dismiss();
            }
            movingDialog = null;
        }
    }

    private void showMoveFailedDialog(String message) {
    }

    private void dismissMoveFailedDialog() {
        if (moveFailedDialog != null) {
            if (moveFailedDialog.isShowing()) {
                moveFailedDialog.dismiss();
            }
            moveFailedDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StorageHelper.getInstance().destroy();
        handler.removeCallbacksAndMessages(null);
        dismissNotifyDialog();
        dismissNotifyGpsDialog();
        dismissRequestPermissionDialog();
        dismissMoveDirTipsDialog();
        dismissMovingDialog();
        dismissMoveFailedDialog();
    }

    /**
     * Code 4356 comes back from location settings and tries entry. Code 112 re-checks permissions
     * only once the app may write system settings, otherwise it asks again with the write-settings
     * message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4356) {
            toMainActivity();
        } else if (requestCode == 112) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(
                    getApplicationContext())) {
                checkPermissions();
            } else {
                showRequestPermissionDialog(Manifest.permission.WRITE_SETTINGS, requestCode);
            }
        }
    }

    /**
     * An empty result array means the request was interrupted, so nothing is decided. The loop
     * stops at the first denied permission that has a name: when no rationale would be shown,
     * location still enters after one second without checking the agreement flag, and any other
     * permission closes the app with a toast; otherwise the explanation dialog appears. Example:
     * write granted and read denied with rationale gives the dialog and no re-check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        boolean allPermissionGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            int grantResult = grantResults[i];
            Dbug.w(tag, "requestCode : " + requestCode + " ,result = " + grantResult);
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                String permission = null;
                // Guards against a result array longer than the permission array.
                if (i < permissions.length) {
                    permission = permissions[i];
                }
                if (!TextUtils.isEmpty(permission)) {
                    allPermissionGranted = false;
                    Dbug.w(tag, "permission : " + permission);
                    final boolean shouldShowRequestPermissionRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (!shouldShowRequestPermissionRationale) {
                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            enterHome(1000);
                        } else {
                            ToastUtil.showToastShort(getString(R.string.request_sdcard_permission));
                            finish();
                        }
                        break;
                    } else {
                        showRequestPermissionDialog(permission, requestCode);
                        break;
                    }
                }
            }
        }

        // Only when every result was granted does checkPermissions run again, which then reaches
        // entry.
        if (allPermissionGranted) {
            checkPermissions();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    String TAG = "FlashActivity";

    /**
     * Manual entry path with a short delay; enter still refuses until the agreement flag is
     * stored.
     */
    @Override
    public void onClick(View view) {
        if (mStartButton == view) {
            enter(100);
        }
    }

    /**
     * Runs from the first onResume and quietly does nothing when Wi-Fi is off or no results can be
     * read; any exception while reading them counts as no results. The loop body returns on its
     * first element, so a non-empty list yields at most one attempt, and the scanned SSID is only
     * logged, not compared: the SSID saved under MyContants.WIFI is passed to WifiHelper with a
     * fixed password, or the method stops when none is saved.
     */
    private void scanWifiInfo() {
        WifiManager wifiManager = (WifiManager) MainApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            LogUtils.e(TAG, "mWifiManager==null");
            LogUtils.e(TAG, "mWifiManager==null");
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            return;
        }
        wifiManager.startScan();
        try {
            mWifiList = wifiManager.getScanResults();
        } catch (Exception e) {
            mWifiList = null;
        }
        if (mWifiList == null || mWifiList.size() <= 0) {
            return;
        }
        for (Iterator iterator = mWifiList.iterator(); iterator.hasNext(); ) {
            ScanResult scanResult = (ScanResult) iterator.next();
            String ssid = Sp.getString(MyContants.WIFI);
            LogUtils.e(TAG, scanResult.SSID + "===ssid  return==" + ssid);
            if (TextUtils.isEmpty(ssid)) {
                LogUtils.e(TAG, "return  return");
                return;
            }
            WifiHelper.getInstance(MainApplication.getApplication())
                    .connectWifi(MainApplication.getApplication(), ssid, "12345678");
            return;
        }
    }

    /**
     * 连接已保存的WIFI
     *
     * @param ssid     要连接的WIFI名称
     * @param password 要连接的WIFI密码
     * @param type     要连接的WIFI网络类型：WEP、WPA或OPEN
     */
    public void connectWifi(String ssid, String password, String type) {
        // Saved configurations hold the SSID in double quotes, so MyNet becomes "MyNet" before the
        // comparison below. A null type makes the string switch throw NullPointerException, and an
        // unknown type leaves the new configuration without security settings.
        ssid = "\"" + ssid + "\"";
        password = "\"" + password + "\"";
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = ssid;
        switch (type) {
            case "WEP": //WEP加密方式
                wifiConfig.wepKeys[0] = password;
                wifiConfig.wepTxKeyIndex = 0;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            case "WPA": //WPA加密方式
                wifiConfig.preSharedKey = password;
                break;
            case "OPEN": //开放网络
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        WifiManager wifiManager = (WifiManager) MainApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Only a network already saved on the device is used: the first saved entry whose quoted
        // SSID matches is enabled with all others disabled, and with no match nothing connects.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();//获取已保存的WIFI配置
        LogUtils.e(TAG, "list=" + list.size());
        for (WifiConfiguration config : list) {
            if (config.SSID != null && config.SSID.equals(ssid)) {
                LogUtils.e(TAG, "重新连接的wifi=" + ssid);
                wifiManager.enableNetwork(config.networkId, true);  //连接到网络
                break;
            }
        }
    }
}
