/*
 * Fetches an XML file on a new thread and pulls the text of its version and url elements. On the
 * main thread it then compares that version with the installed version name. A strictly newer
 * version opens a confirm dialog whose positive button hands the download URL to an app that can
 * view it. Otherwise a toast shows the current version when asked.
 */
package com.fenbetia.earstick.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fenbetia.earstick.R;
import com.fenbetia.earstick.ui.dialog.NotifyDialog;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.PackageUtils;
import com.fenbetia.earstick.util.ToastUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks the update file, &lt;update&gt;&lt;version&gt;1.0.1&lt;/version&gt;&lt;name&gt;..&lt;/name&gt;
 * &lt;url&gt;download address&lt;/url&gt;&lt;/update&gt;, and offers a newer version than the app's.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    /**
     * Applied to both connecting and reading, so a stalled server ends the check after about five
     * seconds per stage.
     */
    private static final int TIMEOUT_MS = 5000;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * Reads the update file at updateUrl on a background thread.
     *
     * @param showNoUpdate whether to toast when the app is already the newest version
     */
    public void checkUpdate(final boolean showNoUpdate, final String updateUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String version = null;
                String downloadUrl = null;
                try {
                    // Any failure here, from a bad URL to broken XML, is logged and ends the check
                    // with no dialog and no toast, even when showNoUpdate is set.
                    URLConnection connection = new URL(updateUrl).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    try (InputStream in = connection.getInputStream()) {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(in, "UTF-8");
                        // Tags are matched by name at any depth, and a later match overwrites an
                        // earlier one. nextText() reads the element's text and leaves the parser
                        // at its end tag.
                        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                            if (event != XmlPullParser.START_TAG) {
                                continue;
                            }
                            if ("version".equals(parser.getName())) {
                                version = parser.nextText().trim();
                            } else if ("url".equals(parser.getName())) {
                                downloadUrl = parser.nextText().trim();
                            }
                        }
                    }
                } catch (Exception e) {
                    Dbug.e(TAG, "checkUpdate: fail to read " + updateUrl + ": " + e);
                    return;
                }
                final String newVersion = version;
                final String url = downloadUrl;
                // The comparison, dialog and toast run on the main thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String current = PackageUtils.getVersionName(mContext);
                        Dbug.i(TAG, "current=" + current + ", update=" + newVersion + ", url=" + url);
                        // Both elements must be present. With 1.0.9 installed and 1.0.10 in the
                        // file, the third parts compare 10 > 9, so the dialog shows. An equal or
                        // older version falls to the toast branch.
                        if (newVersion != null && url != null && compareVersion(newVersion, current) > 0) {
                            showUpdateDialog(newVersion, url);
                        } else if (showNoUpdate) {
                            // The current version name is appended after the resource text.
                            ToastUtil.showToastShort(mContext.getString(R.string.soft_update_no) + current);
                        }
                    }
                });
            }
        }).start();
    }

    private void showUpdateDialog(String version, final String url) {
        // A dialog can only be added while its activity is live and has not saved its state.
        if (!(mContext instanceof FragmentActivity) || ((FragmentActivity) mContext).isFinishing()
                || ((FragmentActivity) mContext).getSupportFragmentManager().isStateSaved()) {
            Dbug.w(TAG, "no activity to offer version " + version);
            return;
        }
        // Declining only logs; either button closes the dialog first.
        NotifyDialog dialog = new NotifyDialog.Builder(mContext)
                .setTitle(R.string.dialog_tips)
                .setMessage(mContext.getString(R.string.update_new_version_found, version))
                .setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dbug.i(TAG, "update declined");
                    }
                })
                .setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the URL with ACTION_VIEW, started from the activity checked above.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .create();
        dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "update_dialog");
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. 1.0.10 &gt; 1.0.9 and 1.1 = 1.1.0.
     */
    private static int compareVersion(String a, String b) {
        // The dot is escaped because split() takes a regex. A null b has no parts and counts as
        // all zeros, so any version with a non-zero part is newer.
        String[] partsA = a.split("\\.");
        String[] partsB = b == null ? new String[0] : b.split("\\.");
        // Runs over the longer list, and missing parts count as 0. For 1.1 vs 1.1.0, index 2
        // compares 0 with 0, so the result is 0.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int diff = Integer.compare(toNumber(partsA, i), toNumber(partsB, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int toNumber(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            // A part that is not a whole number counts as 0. In 1.0.1-beta, the third part fails
            // to parse and compares as 0.
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
