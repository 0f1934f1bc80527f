/*
 * Drives the live-view screen against the host's stick and checks what reaches the screen, the
 * phone's album and the stick. It covers the angle and battery readouts, ear mirroring,
 * orientation lock, snapshots and recordings kept on the phone or on the stick's card, intercom
 * packets and camera projection. Three tests build the drawing pieces directly instead of going
 * through the UI. One feeds a JPEG into the bitmap executor and reads back the cut frame, one has
 * the surface refuse a canvas once, and one checks that waking the thumbnail task with an empty
 * queue does not block.
 */
package com.fenbetia.earstick;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.fenbetia.earstick.bean.BitmapDataBean;
import com.fenbetia.earstick.device.thumb.ThumbRequest;
import com.fenbetia.earstick.device.thumb.VideoThumbQueueTask;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.util.SoundPoolHelper;
import com.fenbetia.earstick.util.json.JSonManager;
import com.fenbetia.earstick.widget.MySurfaceView;
import com.fenbetia.earstick.widget.draw.AngleHelper;
import com.fenbetia.earstick.widget.draw.BitmapTaskExecutor;
import com.fenbetia.earstick.widget.draw.TaskExecutor;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-9: the live view, its photo, video, intercom and projection controls. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /** A new user agrees, waits for the stick and opens the live view for this ear. */
    private void enterLiveView(String ear) throws Exception {
        // Reaches home with the stick joined through ConnectTest's connect, then picks the ear in
        // the popup; the 1.5 s wait lets the live view open.
        ConnectTest.connect(host);
        host.command("tap welcome_start");
        host.command("tap popup_ear_" + ear);
        host.command("wait 1500");
    }

    private String text(String id) {
        View view = host.find(id, null);
        // Returns null when the view is not shown, so callers can assert that a label has gone.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private File[] album(String suffix) {
        MainApplication app = MainApplication.getApplication();
        // The album path is built from the app name, the stick's UUID and the camera directory. It
        // therefore depends on the connected stick, and listFiles returns null if that folder was
        // never created.
        File dir = new File(AppUtils.splicingFilePath(app.getAppName(), app.getUUID(), app.getCameraDir(), "Download"));
        return dir.listFiles((d, name) -> name.endsWith(suffix));
    }

    /** The name of the file the stick reported last, which is on its card. */
    private String reportedFile() {
        // Takes the head of the info list as the stick's latest report and checks that file exists
        // under the stick's root before returning only its name.
        String path = JSonManager.getInstance().getInfoList().get(0).getPath();
        assertTrue(new File(host.stick.root, path).isFile());
        return new File(path).getName();
    }

    /** How many pictures the video file holds. */
    private static int frames(File video) throws Exception {
        // Counts the decoded pictures by calling grabImage until it returns null; the
        // try-with-resources closes the grabber.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            int count = 0;
            while (grabber.grabImage() != null) {
                count++;
            }
            return count;
        }
    }

    private List<String> stickFiles() {
        // Lists the DCIM names before an action so a later report can be checked against the files
        // that already existed.
        return Arrays.asList(new File(host.stick.root, "DCIM").list());
    }

    @Test
    public void rightEarLiveViewShowsTheStickStreamWithItsControls() throws Exception {
        // The angle reads 15.5° on entry, and a new angle from the stick shows within half a
        // second.
        MainApplication.getApplication().isDebug = true; // shows the angle each frame carries
        enterLiveView("right");
        assertTrue(host.top() instanceof VideoMainActivity);
        assertTrue(host.stick.isStreaming());
        assertEquals("15.5°", text("tv_debug2"));
        assertTrue(host.find("img_ear_change", null).isSelected());
        host.stick.setAngle(-20.5f);
        host.command("wait 500");
        assertEquals("-20.5°", text("tv_debug2"));

        // The right ear left the ear button selected; tapping it clears the reversal that mirrors
        // frames.
        host.command("tap img_ear_change");
        assertFalse(AngleHelper.getInstance().getReversal());
        host.command("tap img_roll_over");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.top().getRequestedOrientation());
        // The first lock tap hides the snapshot button and the second brings it back.
        host.command("tap video_lock");
        assertNull(host.find("scope_snapshot", null));
        host.command("tap video_lock");
        assertNotNull(host.find("scope_snapshot", null));

        // A battery level of 10 shows the power warning and a toast. After going back to 80 the
        // warning stays until the last report expires, hence the 6.5 s wait.
        host.stick.setBattery(10);
        host.command("wait 1000");
        assertNotNull(host.find("video_power", null));
        assertEquals("Low battery. Please charge the stick.", ShadowToast.getTextOfLatestToast());
        host.stick.setBattery(80);
        host.command("wait 6500"); // the stick's last report counts for 5 s
        assertNull(host.find("video_power", null));

        host.command("tap video_back");
        assertTrue(host.top() instanceof MainActivity);
        host.command("wait 500");
        // Leaving the live view stops the stick's stream within half a second.
        assertFalse(host.stick.isStreaming());
    }

    @Test
    public void framesAreCutRoundAndMirroredOnlyForTheRightEar() throws Exception {
        // A black 640x480 JPEG is fed once per ear. The executor, created with 480, returns a
        // 480x480 bitmap through the view's queue.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        MySurfaceView view = new MySurfaceView(host.app);
        BitmapTaskExecutor executor = new BitmapTaskExecutor(view, 480);
        executor.start();
        for (boolean right : new boolean[]{false, true}) {
            AngleHelper.getInstance().isReversal(right);
            BitmapDataBean frame = new BitmapDataBean();
            frame.data = jpeg.toByteArray();
            executor.addData(frame);
            Bitmap drawn = view.getQueue().poll(5, TimeUnit.SECONDS);
            assertEquals(480, drawn.getWidth());
            assertEquals(480, drawn.getHeight());
            // getCreatedFromMatrix gives the matrix the bitmap was made with. For the right ear it
            // is a horizontal flip (x scale -1, y scale 1); for the left ear there is none.
            Matrix mirror = shadowOf(drawn).getCreatedFromMatrix();
            float[] values = new float[9];
            if (right) {
                mirror.getValues(values);
                assertEquals(-1f, values[Matrix.MSCALE_X], 0f);
                assertEquals(1f, values[Matrix.MSCALE_Y], 0f);
            } else {
                assertNull(mirror);
            }
        }
        executor.quit();
    }

    @Test
    public void drawingGoesOnAfterTheSurfaceIsAwayForAFrame() throws Exception {
        AtomicInteger locks = new AtomicInteger();
        BlockingQueue<Bitmap> queue = new LinkedBlockingQueue<>();
        // lockCanvas returns null on its first call only, as when the surface is away for one
        // frame.
        TaskExecutor drawer = new TaskExecutor(queue, new AppHost.BitmapHolder(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public Canvas lockCanvas() {
                return locks.incrementAndGet() == 1 ? null : super.lockCanvas();
            }
        });
        drawer.start();
        Bitmap lost = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Bitmap drawn = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        // Both bitmaps are queued at once, and the loop waits up to 5 s for the second to be
        // recycled, which shows drawing went on after the lost frame.
        queue.add(lost);
        queue.add(drawn);
        for (int i = 0; i < 50 && !drawn.isRecycled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(lost.isRecycled());
        assertTrue(drawn.isRecycled());
        // Two locks in all: the failed one for the lost frame and one for the drawn frame, so the
        // lost frame is recycled without a second try.
        assertEquals(2, locks.get());
        drawer.quit();
    }

    @Test
    public void stickVideoThumbsAreWokenWhileTheirQueueIsEmpty() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        // The handler counts down when it receives a request and reports it handled.
        VideoThumbQueueTask thumbs = new VideoThumbQueueTask(request -> {
            requested.countDown();
            return true;
        });
        thumbs.start();
        thumbs.add(new ThumbRequest(new ArrayList<>(), null));
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        thumbs.wake(); // the request is done: the queue is empty now
        Thread.sleep(200);
        // A wake from another thread after the queue has emptied must return within 2 s; if it
        // blocked, the thread would still be alive.
        Thread late = new Thread(thumbs::wake);
        late.start();
        late.join(2000);
        assertFalse(late.isAlive());
        thumbs.stopRunning();
    }

    @Test
    public void snapshotSavesTheFrameOnThePhoneOrTheStickTakesItWithACard() throws Exception {
        enterLiveView("left");
        assertFalse(host.find("img_ear_change", null).isSelected());
        // Without a card the snapshot is cut from the stream and saved as a JPEG in the album at
        // the stream's 640x480 size, with a toast and the shutter sound.
        host.stick.setSdCard(false);
        host.command("wait 300");
        host.command("tap scope_snapshot");
        host.command("wait 1000");
        File[] photos = album(".jpg");
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(640, photo.getWidth()); // the stream's frame as it came
        assertEquals(480, photo.getHeight());
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        // The sound pool is read from a private field to learn which raw resource was played.
        SoundPool sounds = ReflectionHelpers.getField(SoundPoolHelper.getInstance(), "soundpool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.camera_click));
        host.command("wait 1000"); // photos are named by the second
        host.stick.pressPhotoKey(); // without a card the stick asks the phone
        host.command("wait 1000");
        // A second photo in the album shows the stick's key was also answered by a phone-side
        // snapshot.
        assertEquals(2, album(".jpg").length);

        // With a card, the photo control sends PHOTO_CTRL and the stick reports a new JPG absent
        // from DCIM before, while the phone's album stays at two.
        host.stick.setSdCard(true);
        host.command("wait 300");
        List<String> before = stickFiles();
        host.command("tap take_photo_control");
        host.command("wait 1000");
        assertTrue(host.stick.commands.contains("PHOTO_CTRL PUT {}"));
        assertTrue(reportedFile().endsWith(".JPG"));
        assertFalse(before.contains(reportedFile()));
        assertEquals(2, album(".jpg").length);
    }

    @Test
    public void recordButtonRecordsTheDrawnFramesToAnMp4WithARunningLabel() throws Exception {
        enterLiveView("left");
        // The first tap starts recording, and after 2.5 s the running label reads between 00:01
        // and 00:09.
        host.command("tap scope_record");
        host.command("wait 2500");
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        assertTrue(text("scope_record_text").matches("00:0[1-9]"));
        host.command("tap scope_record");
        host.command("wait 500");
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
        assertNull(host.find("scope_record_text", null));
        File[] videos = album(".mp4");
        assertEquals(1, videos.length);
        // More than ten decoded pictures shows drawn frames were written, not only an empty
        // container.
        assertTrue(frames(videos[0]) > 10);
    }

    @Test
    public void stickRecordsOnItsCardAndKeepsTheCurrentClip() throws Exception {
        enterLiveView("left");
        // Saving a clip before recording starts gives only a toast.
        host.command("tap cyc_save_video");
        host.command("wait 300");
        assertEquals("Start recording before saving a clip", ShadowToast.getTextOfLatestToast());
        host.command("tap record_control");
        host.command("wait 500");
        assertTrue(host.stick.isRecording());
        assertNotNull(host.find("record_flag", null));
        host.command("wait 1000");
        List<String> before = stickFiles();
        host.command("tap cyc_save_video");
        host.command("wait 500");
        assertTrue(host.stick.commands.contains("VIDEO_CYC_SAVEFILE PUT {}"));
        // The current clip is taken as the VID_ name that sorts last among the files present
        // before the save; the stick's report after the save must name it.
        String clip = before.stream().filter(name -> name.startsWith("VID_")).max(String::compareTo).get();
        assertEquals(clip, reportedFile()); // the clip being recorded
        host.command("tap record_control");
        host.command("wait 500");
        assertFalse(host.stick.isRecording());
        assertNull(host.find("record_flag", null));
    }

    @Test
    public void withoutACardTheRecordControlsRecordTheStreamOnThePhone() throws Exception {
        enterLiveView("left");
        // With no card, saving a clip only reports the missing card, and the record control asks
        // in a dialog before recording on the phone.
        host.stick.setSdCard(false);
        host.command("wait 300");
        host.command("tap cyc_save_video");
        assertEquals("There is no SD card in the stick", ShadowToast.getTextOfLatestToast());
        host.command("tap record_control");
        host.command("wait 200");
        host.command("tap notify_positive");
        host.command("wait 2500");
        assertNotNull(host.find("record_flag", null));
        host.command("tap record_control");
        host.command("wait 1000");
        assertNull(host.find("record_flag", null));
        assertEquals(1, album(".mp4").length);
        assertTrue(frames(album(".mp4")[0]) > 10);
        host.stick.pressRecordKey(); // the stick's own button asks the phone to record
        host.command("wait 2000");
        assertNotNull(host.find("record_flag", null));
        host.stick.pressRecordKey();
        host.command("wait 1000");
        assertNull(host.find("record_flag", null));
        // Each phone-side recording, whether started on screen or by the stick's key, adds one mp4
        // to the album.
        assertEquals(2, album(".mp4").length);
    }

    @Test
    public void voiceAndProjectionSendToTheStickWhileOn() throws Exception {
        enterLiveView("left");
        host.command("tap voice_control");
        host.command("wait 1000");
        // While intercom is on, the stick receives packets. After it is turned off and half a
        // second passes, the count stops rising.
        long packets = host.stick.intercomPackets.get();
        assertTrue(packets > 0);
        host.command("tap voice_control");
        host.command("wait 500");
        packets = host.stick.intercomPackets.get();
        host.command("wait 500");
        assertEquals(packets, host.stick.intercomPackets.get());

        host.command("tap projection_control");
        host.command("wait 300");
        // Reaches the fragment's presenter and its camera by reflection so that one preview frame
        // can be fed in.
        Object presenter = ReflectionHelpers.getField(((VideoMainActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag("VideoFragment"), "mPresenter");
        Camera camera = ReflectionHelpers.getField(presenter, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is sized as one YUV 4:2:0 frame; for example, a 640x480 preview needs
        // 640*480*3/2 = 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        host.command("wait 500");
        // One preview frame fed in gives exactly one projection frame at the stick.
        assertEquals(1, host.stick.projectionFrames.get());
        host.command("tap projection_control");
        host.command("wait 300");
        // Turning projection off releases the phone camera.
        assertTrue(shadowOf(camera).isReleased());
    }
}
