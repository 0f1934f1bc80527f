/*
 * Robolectric tests of the local album. The first test connects through AppHost, copies photos and
 * a recorded video into the album folder for this stick, then checks list order, the picture and
 * video viewers, selection and deletion on screen and on disk. The second calls AppUtils directly
 * on a temporary folder tree to check which files count as timed media and how they sort. The
 * items and collect helpers read the list back from the top activity's view tree.
 */
package com.fenbetia.earstick;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenbetia.earstick.bean.FileInfo;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.video.play.DetailPlayerActivity;
import com.fenbetia.earstick.video.play.PictureActivity;
import com.fenbetia.earstick.widget.draw.VideoRecorder;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * NEW sorts ahead of OLD by the digits in its name, and the second test shows those digits
     * become the file's create time.
     */
    private static final String OLD = "IMG_20240101120000123.jpg";
    private static final String NEW = "IMG_20240102120000456.jpg";
    private static final String VIDEO = "VID_20240103120000789.mp4";

    private final AppHost host = new AppHost();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @After public void stop() { host.stop(); }

    @Test
    public void albumListsOpensAndDeletesTheShownTab() throws Exception {
        ConnectTest.connect(host);
        // The album path takes the uuid text from the StickServer's root, so the files land in the
        // folder the app uses for this stick.
        String uuid = FileUtils.readFileToString(new File(host.stick.root, "uuid.txt"), StandardCharsets.UTF_8);
        String album = host.app.getExternalFilesDir(null) + "/EarStick/" + uuid;
        // One timed photo per camera folder, one photo with no time in its name and one video;
        // only the timed files should be listed.
        host.command("put " + jpeg(OLD) + " " + album + "/front/Download/" + OLD);
        host.command("put " + jpeg(NEW) + " " + album + "/rear/Download/" + NEW);
        host.command("put " + jpeg("IMG_notime.jpg") + " " + album + "/front/Download/IMG_notime.jpg");
        host.command("put " + video() + " " + album + "/front/Download/" + VIDEO);

        host.command("tap welcome_album");
        // Gives the album time to scan the folders and fill the list before it is read.
        host.command("wait 500");
        // Photos newest first; the file without a time is left out. The video tab loads when shown.
        assertEquals(Arrays.asList(NEW, OLD), items());

        // The viewer shows 2/2 for OLD because it comes second of the two photos in newest-first
        // order.
        host.command("tap vedio_name " + OLD);
        assertTrue(host.top() instanceof PictureActivity);
        assertEquals(OLD + "  2/2", text("tv_picture_index"));
        host.command("back");

        host.command("tap tab2");
        host.command("wait 500");
        // Once tab2 has loaded, items also finds the video, listed after both photos.
        assertEquals(Arrays.asList(NEW, OLD, VIDEO), items());
        host.command("tap vedio_name " + VIDEO);
        assertTrue(host.top() instanceof DetailPlayerActivity);
        assertEquals(VIDEO, text("tv_video_name"));
        VideoView player = (VideoView) host.find("video_view", null);
        // The player is handed the video's full path in the front Download folder, not just its
        // name.
        assertEquals(album + "/front/Download/" + VIDEO, shadowOf(player).getVideoPath());
        assertTrue(player.isPlaying());
        host.command("back");

        host.command("tap tab1");
        host.command("tap tv_edit");
        host.command("tap vedio_name " + OLD);
        host.command("wait 200");
        // In edit mode a tap selects instead of opening, and collect marks the selected item with
        // a star; cancel clears it again.
        assertEquals(Arrays.asList(NEW, OLD + "*", VIDEO), items());
        host.command("tap tv_cancle");
        host.command("wait 200");
        assertEquals(Arrays.asList(NEW, OLD, VIDEO), items());
        host.command("tap tv_edit");
        host.command("tap tv_all");
        // Select-all and delete on tab1 must leave the video on the other tab untouched.
        host.command("tap iv_del");
        host.command("wait 200");
        // Only the photo tab was emptied, on screen and in storage.
        assertEquals(Arrays.asList(VIDEO), items());
        assertFalse(new File(album + "/rear/Download/" + NEW).exists());
        assertFalse(new File(album + "/front/Download/" + OLD).exists());
        assertTrue(new File(album + "/front/Download/" + VIDEO).exists());
    }

    @Test
    public void localListKeepsTimedMediaInDownloadFoldersNewestFirst() throws Exception {
        // Builds tmp/EarStick/uuid, so root.getParent() is the EarStick folder that the query is
        // given together with the folder name Download.
        File root = tmp.newFolder("EarStick", "uuid");
        // Besides the three valid files, the first assertion shows that the other four names are
        // all left out.
        for (String path : new String[]{"front/Download/" + OLD, "rear/Download/" + NEW, "front/Download/" + VIDEO,
                "front/Download/IMG_notime.jpg", "front/Download/IMG_20241399120000000.jpg",
                "front/Download/VID_20240105120000000.txt", "front/Other/IMG_20240106120000000.jpg"}) {
            FileUtils.writeStringToFile(new File(root, path), "x", StandardCharsets.UTF_8);
        }
        List<FileInfo> all = AppUtils.queryAllLocalFileList(root.getParent(), "Download");
        // Newest first across both camera folders, so the video comes before NEW and NEW before
        // OLD.
        assertEquals(Arrays.asList(VIDEO, NEW, OLD), names(all));
        assertEquals("20240102120000", all.get(1).getCreateTime());
        // Camera type is "1" for NEW in the rear folder and "0" for OLD in the front folder.
        assertEquals("1", all.get(1).getCameraType());
        assertEquals("0", all.get(2).getCameraType());
        // Type 1 keeps only the photos and type 2 only the video, in the same order as the full
        // list.
        assertEquals(Arrays.asList(NEW, OLD), names(AppUtils.selectTypeList(all, 1)));
        assertEquals(Arrays.asList(VIDEO), names(AppUtils.selectTypeList(all, 2)));
        // A folder that does not exist gives null, not an empty list.
        assertNull(AppUtils.queryAllLocalFileList(new File(root, "none").getPath(), "Download"));
    }

    private String jpeg(String name) throws Exception {
        File file = tmp.newFile(name);
        // A blank 64x48 image written as a real JPEG, so the album has something to decode for the
        // thumbnail.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    /** A real one-second MP4, recorded as the app records. */
    private String video() throws Exception {
        File file = new File(tmp.getRoot(), VIDEO);
        VideoRecorder recorder = new VideoRecorder(file.getPath(), 160, 120);
        // Every frame is the same blank bitmap, sized to match the recorder's 160x120.
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            recorder.addFrame(frame);
        }
        recorder.close();
        return file.getPath();
    }

    private String text(String id) {
        return ((TextView) host.find(id, null)).getText().toString();
    }

    /** The album items' file names in screen order, "*" marking a selected one, noting a missing thumbnail. */
    private List<String> items() {
        List<String> items = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), items);
        return items;
    }

    private void collect(View view, List<String> items) {
        // Only shown name views count, so items on a hidden page are skipped; the selection mark
        // and the thumbnail are looked up under the name view's parent.
        if (view.getId() == R.id.vedio_name && view.isShown()) {
            View mark = ((View) view.getParent()).findViewById(R.id.photo_select);
            ImageView thumb = ((View) view.getParent()).findViewById(R.id.image);
            // The text may hold a full path, and getName keeps just the file name.
            items.add(new File(((TextView) view).getText().toString()).getName() + (mark.isShown() ? "*" : "")
                    + (thumb.getDrawable() == null ? " (no picture)" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    private static List<String> names(List<FileInfo> list) {
        List<String> names = new ArrayList<>();
        for (FileInfo info : list) {
            names.add(info.getName());
        }
        return names;
    }
}
