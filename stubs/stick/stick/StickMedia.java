// Stand-in for the ear stick (test code, not the device): its camera and the files on its SD card.
package stick;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;

/**
 * The stick's root folder (served over HTTP and FTP): dev_desc.txt, update.xml, uuid.txt, the
 * media list media_list.json and the card's DCIM folder with photos (IMG_nnnn.JPG) and videos
 * (VID_nnnn.MJPG, the camera's JPEG frames one after another). The camera renders a cycle of
 * JPEG frames at the size last asked for.
 */
class StickMedia {
    static final String MEDIA_LIST = "media_list.json";
    private static final int FRAMES = 12;
    final File root;
    final File dcim;
    private byte[][] frames = new byte[0][];
    private int width;
    private int height;
    private byte[] lastFrame;
    private OutputStream video;
    private File videoFile;

    StickMedia(File root) {
        this.root = root;
        this.dcim = new File(root, "DCIM");
    }

    /** Writes the description and update files and, on an empty card, a few media files. */
    synchronized void prepare(String appVersion, int httpPort) throws IOException {
        if (!dcim.isDirectory() && !dcim.mkdirs()) throw new IOException("cannot create " + dcim);
        write("dev_desc.txt", "{\"firmware_version\":\"1.0.1\",\"product_type\":\"earstick\","
                + "\"support_projection\":\"1\",\"net_mode\":\"0\"}");
        write("update.xml", "<update><version>" + appVersion + "</version><name>earstick</name><url>http://127.0.0.1:"
                + httpPort + "/earstick.apk</url></update>");
        if (!new File(root, "uuid.txt").exists()) write("uuid.txt", UUID.randomUUID().toString());
        setSize(640, 480);
        if (files().isEmpty()) {
            frame(0);
            savePhoto();
            frame(FRAMES / 2);
            savePhoto();
            startVideo();
            for (int i = 0; i < FRAMES; i++) addVideoFrame(frame(i));
            stopVideo();
        }
        writeList();
    }

    String uuid() throws IOException {
        return new String(Files.readAllBytes(new File(root, "uuid.txt").toPath()), StandardCharsets.UTF_8);
    }

    synchronized void setSize(int w, int h) throws IOException {
        if (w == width && h == height) return;
        byte[][] rendered = new byte[FRAMES][];
        for (int i = 0; i < FRAMES; i++) rendered[i] = render(w, h, i);
        frames = rendered;
        width = w;
        height = h;
    }

    /** The camera's frame with this sequence number. */
    synchronized byte[] frame(long sequence) {
        lastFrame = frames[(int) (sequence % FRAMES)];
        return lastFrame;
    }

    /** Saves the camera's current frame; returns the new file's entry. */
    synchronized String savePhoto() throws IOException {
        File file = newFile("IMG_", ".JPG");
        Files.write(file.toPath(), lastFrame);
        writeList();
        return entry(file);
    }

    synchronized void startVideo() throws IOException {
        videoFile = newFile("VID_", ".MJPG");
        video = new FileOutputStream(videoFile);
    }

    synchronized void addVideoFrame(byte[] jpeg) throws IOException {
        if (video != null) video.write(jpeg);
    }

    /** Ends the recording; returns the new file's entry. */
    synchronized String stopVideo() throws IOException {
        if (video == null) return null;
        video.close();
        video = null;
        writeList();
        return entry(videoFile);
    }

    synchronized long usedBytes() {
        long used = 0;
        for (File file : files()) used += file.length();
        return used;
    }

    /** Rewrites the media list: {"file_list":[entry, ...]}, newest first. */
    private void writeList() throws IOException {
        StringBuilder json = new StringBuilder("{\"file_list\":[");
        List<File> files = files();
        for (int i = files.size() - 1; i >= 0; i--) {
            json.append(entry(files.get(i))).append(i > 0 ? "," : "");
        }
        write(MEDIA_LIST, json.append("]}").toString());
    }

    /** {"f":"/DCIM/name","t":"yyyyMMddHHmmss","c":"0","s":size,"y":"1" photo or "2" video} */
    private String entry(File file) {
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(file.lastModified()));
        return "{\"f\":\"/DCIM/" + file.getName() + "\",\"t\":\"" + time + "\",\"c\":\"0\",\"s\":" + file.length()
                + ",\"y\":\"" + (file.getName().startsWith("VID_") ? "2" : "1") + "\"}";
    }

    /** The card's media files, oldest (lowest number) first. */
    private List<File> files() {
        File[] list = dcim.listFiles((dir, name) -> name.matches("(IMG|VID)_\\d{4}\\..*"));
        List<File> files = new ArrayList<>(Arrays.asList(list == null ? new File[0] : list));
        files.sort((a, b) -> a.getName().substring(4).compareTo(b.getName().substring(4)));
        return files;
    }

    private File newFile(String prefix, String suffix) {
        List<File> files = files();
        int next = files.isEmpty() ? 1 : Integer.parseInt(files.get(files.size() - 1).getName().substring(4, 8)) + 1;
        return new File(dcim, String.format("%s%04d%s", prefix, next, suffix));
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(root, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A round view with a dot going round once per cycle and the frame number. */
    private static byte[] render(int w, int h, int index) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(200, 120, 90), w, h, new Color(90, 40, 30)));
        g.fillRect(0, 0, w, h);
        int r = Math.min(w, h) / 3;
        g.setColor(new Color(250, 220, 200));
        g.setStroke(new BasicStroke(Math.max(2, r / 20f)));
        g.drawOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        double a = 2 * Math.PI * index / FRAMES;
        int dot = Math.max(4, r / 6);
        g.fillOval((int) (w / 2 + r * Math.cos(a)) - dot / 2, (int) (h / 2 + r * Math.sin(a)) - dot / 2, dot, dot);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 12)));
        g.drawString("STICK " + index, w / 10, h / 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
