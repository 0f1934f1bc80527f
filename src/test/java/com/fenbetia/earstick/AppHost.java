/*
 * Plays the phone and its user for the app under Robolectric: start brings up the StickServer on
 * the loopback address, fakes a joined Wi-Fi network and launches FlashActivity. Each scripted
 * line goes through command, and pump then does the system's share of the work, starting requested
 * activities and services, finishing activities, granting permissions, announcing the network and
 * handing out surfaces, until a round changes nothing. The activity controllers form a stack, and
 * its last entry is the screen that find, tap and print look at. Other tests make an AppHost, call
 * start themselves or through ConnectTest.connect, send commands and call stop afterwards.
 */
package com.fenbetia.earstick;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenbetia.earstick.interfaces.MyContants;
import com.fenbetia.earstick.util.FTPClientUtil;
import com.fenbetia.earstick.widget.MySurfaceView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stick.StickServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone and its user: starts the stick stand-in on 127.0.0.1, joins its Wi-Fi, launches the
 * app and relays the user's commands from the file named by the system property "input"
 * (tap &lt;id&gt; [text], back, wait &lt;ms&gt;, put &lt;file&gt; &lt;phone path&gt;, stick off, stick on).
 * Run: mvn -q test -Dtest=AppHost -Dinput=host-input.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * The application that every service lookup, broadcast and resource lookup here goes through.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final StickServer stick = new StickServer();
    /**
     * Stack of live activities, oldest first; top() returns the activity of the last entry.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Started services keyed by class name, so a repeated start reuses one controller, and a stop
     * finds the controller to destroy.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Callbacks that have already been told onAvailable, so each one hears it only once.
     */
    private final Set<ConnectivityManager.NetworkCallback> available = new HashSet<>();
    /**
     * Each surface callback mapped to the bitmap it draws into, so a callback is given a surface
     * only once.
     */
    private final Map<SurfaceHolder.Callback, Bitmap> surfaces = new HashMap<>();
    /**
     * Permission requests already answered; getLastRequestedPermission keeps returning the same
     * request, so without this set it would be granted again on every pump.
     */
    private final Set<Object> asked = new HashSet<>();
    /**
     * Action and data of each intent not started as an app activity, such as the Wi-Fi settings
     * request that ConnectTest looks for.
     */
    public final List<String> system = new ArrayList<>();
    /**
     * Transcript built by print and written out once at the end of run.
     */
    private final StringBuilder out = new StringBuilder();

    @Test
    public void run() throws Exception {
        start();
        String input = System.getProperty("input");
        // Without a script the app just runs for three seconds and one snapshot is printed.
        if (input == null) {
            waitMs(3000);
            print("start");
        } else {
            for (String line : FileUtils.readLines(new File(input), StandardCharsets.UTF_8)) {
                // Blank lines and lines starting with # are skipped; every other line is run and
                // followed by a snapshot.
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    command(line.trim());
                    print(line.trim());
                }
            }
        }
        System.out.print(out);
    }

    /** The phone before the app starts: the stick is on, Wi-Fi is on and joined to it. */
    public void start() throws Exception {
        stick.start();
        // The update URL and FTP port are pointed at the StickServer before FlashActivity is
        // built, so the app sees the server's values from its first screen onward.
        MyContants.UPDATEAPP_PATH = stick.updateUrl();
        FTPClientUtil.FTP_PORT = stick.ftpPort;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is MyContants.WIFI_NAME plus a suffix, the same value ConnectTest expects to
        // find saved after connecting.
        shadowOf(info).setSSID(MyContants.WIFI_NAME + "1688");
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, little-endian as Android stores it
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Sent as a sticky broadcast, so receivers registered later still get the connected state
        // when they register.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        // setup creates, starts and resumes the first screen and makes it visible, and the pump
        // then handles whatever that screen asks for.
        activities.add(Robolectric.buildActivity(FlashActivity.class).setup());
        pump();
    }

    @After
    public void stop() {
        for (ActivityController<? extends Activity> controller : activities) {
            // Activities that are already destroyed are skipped and not torn down a second time.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        // The server stops only after the app's activities and services that talk to it have been
        // destroyed.
        stick.stop();
    }

    public void command(String line) throws Exception {
        // Splits into at most three parts, so the text after a tap's id may itself contain spaces.
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "tap":
                tap(words[1], words.length > 2 ? words[2] : null);
                break;
            case "back":
                // Back goes to the top activity as a key-down followed by a key-up, the same pair
                // a hardware key sends.
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                waitMs(Long.parseLong(words[1]));
                break;
            case "put":
                // Relative phone paths are placed under external storage; absolute paths are used
                // exactly as given.
                File to = new File(words[2].startsWith("/") ? words[2]
                        : android.os.Environment.getExternalStorageDirectory() + "/" + words[2]);
                FileUtils.copyFile(new File(words[1]), to);
                break;
            case "stick":
                // Any word other than off starts the server again.
                if ("off".equals(words[1])) {
                    stick.stop();
                } else {
                    stick.start();
                }
                break;
            default:
                throw new IllegalArgumentException(line);
        }
        // Every command ends with a pump, so the next command and the following print both see the
        // app settled.
        pump();
    }

    public Activity top() {
        // Throws when no activity is left, which is why print checks for an empty stack before
        // calling it.
        return activities.get(activities.size() - 1).get();
    }

    /** Taps the view with this id name (and text, where given) in the top dialog, popup or activity. */
    public void tap(String idName, String text) {
        View view = find(idName, text);
        if (view == null) {
            throw new AssertionError("no view " + idName + (text == null ? "" : " '" + text + "'"));
        }
        // When the text sits inside a Spanned that has a ClickableSpan over it, only that span's
        // onClick runs, as a tap on a link within a sentence would; otherwise the tap falls
        // through to a normal click.
        if (text != null && view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            int at = spanned.toString().indexOf(text);
            ClickableSpan[] links = spanned.getSpans(at, at + text.length(), ClickableSpan.class);
            if (at >= 0 && links.length > 0) {
                links[0].onClick(view);
                return;
            }
        }
        // Climbs to the nearest clickable ancestor, since the id may belong to a label inside a
        // clickable row; if none is clickable, the root view gets the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public View find(String idName, String text) {
        // getIdentifier gives 0 for an id name that does not exist.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // Roots are searched in order, so a match in a showing popup or dialog wins over a view
        // with the same id beneath it.
        for (View root : roots()) {
            View found = find(root, id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, int id, String text) {
        // Hidden views never match; when text is given, the view must be a TextView whose text
        // contains it, so a tap can pick one row out of many that share an id.
        if (view.getId() == id && view.isShown()
                && (text == null || view instanceof TextView && ((TextView) view).getText().toString().contains(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Showing dialogs and popups first, then the top activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Only the most recent popup is checked, and only while it is showing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are added newest first, so the dialog on top is searched before the ones below
        // it.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        // The activity is always the last root, so more than one root means a dialog or popup is
        // showing.
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** Runs the main looper for this long in real time, as the phone would. */
    public void waitMs(long ms) throws Exception {
        long now = System.currentTimeMillis();
        long end = now + ms;
        // Advances the looper clock by the real time that has passed, in steps of about 20 ms, so
        // delayed messages fire in step with real-time server replies and background threads get
        // real time to run; with 50 ms, for example, about three steps run.
        while (now < end) {
            Thread.sleep(20);
            long then = now;
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - then));
            pump();
        }
    }

    /** Hands on what the app asked of the phone: activities, services, permissions, networks, surfaces. */
    public void pump() throws Exception {
        // Repeats while a round started a service or activity or any helper changed something,
        // because each of those can lead to new requests; stopping a service alone does not cause
        // another round.
        for (boolean busy = true; busy; ) {
            // Runs all main-looper tasks that are already due, without moving the clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startService(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                // A stop for a service that was never started here is ignored.
                ServiceController<?> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                startActivity(intent);
            }
            // The non-short-circuit operator makes all four helpers run in every round, even when
            // an earlier one has already reported a change.
            busy |= finishActivities() | grantPermissions() | joinNetwork() | giveSurfaces();
        }
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        // A service is created on its first start only; every start, the first included, delivers
        // the intent to onStartCommand with flags 0 and start id 1.
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private void startActivity(Intent intent) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // answered by grantPermissions
        }
        // An intent with no component, or one naming another package, is recorded in system and
        // not launched.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            system.add(intent.getAction() + " " + intent.getDataString());
            return;
        }
        // The old top is paused before the new activity is set up and stopped only afterwards, and
        // only if it is not finishing; a finishing one is left for finishActivities to destroy.
        Activity below = top();
        activities.get(activities.size() - 1).pause();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.add(Robolectric.buildActivity(type, intent).setup());
        if (!below.isFinishing()) {
            activities.get(activities.indexOf(find(below))).stop();
        }
    }

    private ActivityController<? extends Activity> find(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    private boolean finishActivities() {
        boolean changed = false;
        // Walks from the top down, so removing an entry does not shift the entries still to be
        // visited.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == activities.size() - 1;
                controller.pause().stop().destroy();
                activities.remove(i);
                changed = true;
                // The activity below resumes only when the top one went; removing an activity
                // further down leaves the current top as it is.
                if (wasTop && !activities.isEmpty()) {
                    activities.get(activities.size() - 1).restart().resume();
                }
            }
        }
        return changed;
    }

    /** The user grants each permission the app asks for. */
    private boolean grantPermissions() {
        boolean granted = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                    shadowOf(controller.get()).getLastRequestedPermission();
            if (request != null && asked.add(request)) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, the value of PackageManager.PERMISSION_GRANTED, so
                // the app is told that every permission it asked for was granted.
                int[] results = new int[request.requestedPermissions.length];
                controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                granted = true;
            }
        }
        return granted;
    }

    /** The joined Wi-Fi is the network each registered callback asks for. */
    private boolean joinNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean joined = false;
        // Iterates over a copy, so callbacks registered or removed from inside onAvailable do not
        // disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (available.add(callback)) {
                // Every callback gets a network with id 1, the same number as the network id set
                // on the WifiInfo in start.
                callback.onAvailable(ShadowNetwork.newInstance(1));
                joined = true;
            }
        }
        return joined;
    }

    /** Robolectric gives a SurfaceView no surface: the host's surface draws into a bitmap. */
    private boolean giveSurfaces() {
        boolean given = false;
        if (activities.isEmpty()) {
            return false;
        }
        View root = top().getWindow().getDecorView();
        // Only MySurfaceView instances on the top screen are served; each of their callbacks gets
        // its own 480x480 bitmap and a surfaceCreated call, and nothing else.
        for (MySurfaceView view : surfaceViews(root, new ArrayList<>())) {
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                if (!surfaces.containsKey(callback)) {
                    Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
                    surfaces.put(callback, bitmap);
                    callback.surfaceCreated(new BitmapHolder(bitmap));
                    given = true;
                }
            }
        }
        return given;
    }

    private List<MySurfaceView> surfaceViews(View view, List<MySurfaceView> found) {
        if (view instanceof MySurfaceView) {
            found.add((MySurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaceViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** What a person sees after a command. */
    public void print(String after) {
        out.append("> ").append(after).append('\n');
        // The app may have finished every activity, so top() is not called when the stack is
        // empty.
        if (activities.isEmpty()) {
            out.append("  activity: none (the app has closed)\n");
            return;
        }
        out.append("  activity: ").append(top().getClass().getSimpleName()).append('\n');
        List<View> roots = roots();
        if (roots.size() > 1) {
            // Only the first root is printed here, which is the showing popup if there is one, and
            // otherwise the newest showing dialog.
            out.append("  dialog/popup: ").append(texts(roots.get(0), new StringBuilder())).append('\n');
        }
        // The latest toast shown so far, which may have been shown after an earlier command.
        out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        out.append("  views: ").append(texts(roots.get(roots.size() - 1), new StringBuilder())).append('\n');
        if (!system.isEmpty()) {
            out.append("  system: ").append(system).append('\n');
        }
    }

    private StringBuilder texts(View view, StringBuilder text) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return text;
        }
        // A TextView with text prints that text plus its disabled and selected states; any other
        // view with an id prints its id name only when it is selected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append('[').append(((TextView) view).getText());
            if (!view.isEnabled()) {
                text.append(" (disabled)");
            }
            if (view.isSelected() || view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
                text.append(" (selected)");
            }
            text.append("] ");
        } else if (view.getId() != View.NO_ID && view.isSelected()) {
            text.append('[').append(view.getResources().getResourceEntryName(view.getId())).append(" (selected)] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return text;
    }

    /** A surface holder whose canvas draws into a bitmap. */
    static class BitmapHolder implements SurfaceHolder {
        private final Bitmap bitmap;

        BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Each lock wraps the same bitmap in a new Canvas, so drawing builds up in the bitmap, and
         * posting it does nothing; apart from getSurfaceFrame, the other methods do nothing or
         * return null or false.
         */
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
