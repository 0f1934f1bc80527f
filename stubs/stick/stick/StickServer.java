// Stand-in for the ear stick (test code, not the device): just enough of a stick for the app to run.
package stick;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stick on 127.0.0.1: control channel (JSON lines, see DeviceClient), HTTP file server on its
 * root folder, the live stream of JPEG frames, FTP for firmware uploads and UDP ports that take the
 * intercom audio and the projected camera frames. Settings are system properties (stick.root,
 * stick.control, stick.http, stick.ftp, stick.stream, stick.intercom, stick.projection,
 * stick.fps, stick.keepAlive, stick.angle, stick.appVersion); main() also takes
 * them as name=value arguments.
 */
public class StickServer {
    private static final int LOW_BATTERY = 20;
    private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public final File root = new File(System.getProperty("stick.root", "target/stick")).getAbsoluteFile();
    public final int controlPort = Integer.getInteger("stick.control", 3333);
    public final int httpPort = Integer.getInteger("stick.http", 8080);
    public final int ftpPort = Integer.getInteger("stick.ftp", 21);
    public final int streamPort = Integer.getInteger("stick.stream", 2229);
    public final int intercomPort = Integer.getInteger("stick.intercom", 2230);
    public final int projectionPort = Integer.getInteger("stick.projection", 2231);
    private final int fps = Integer.getInteger("stick.fps", 15);
    private final int keepAlive = Integer.getInteger("stick.keepAlive", 6000);
    private final String appVersion = System.getProperty("stick.appVersion", "1.0.1");
    private final StickMedia media = new StickMedia(root);
    private final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
    /** Every command received, as "TOPIC OP {param=value, ...}", oldest first. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Names of the files uploaded over FTP (they land in the root folder). */
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    public final AtomicLong intercomBytes = new AtomicLong();
    public final AtomicLong intercomPackets = new AtomicLong();
    public final AtomicLong projectionFrames = new AtomicLong();
    public final AtomicLong framesSent = new AtomicLong();
    public final AtomicLong resets = new AtomicLong();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<Socket> streamSockets = new CopyOnWriteArrayList<>();
    private final List<AutoCloseable> closeables = new ArrayList<>();
    private volatile float angle = Float.parseFloat(System.getProperty("stick.angle", "15.5"));
    private volatile boolean sdCard = true;
    private volatile int battery = 80;
    /** APP_ACCESS is answered with error type 1 while this is on. */
    public volatile boolean refuseAccess;
    /** CTP_KEEP_ALIVE gets no answer while this is off. */
    public volatile boolean answerKeepAlive = true;
    private volatile boolean recording;
    private volatile boolean appRecording;
    private volatile boolean streaming;
    private volatile boolean intercom;
    private volatile boolean projection;
    private long sequence;
    private ExecutorService threads;
    private ScheduledExecutorService timer;
    private FtpServer ftp;

    public StickServer() {
        System.setProperty("java.awt.headless", "true");
        settings.put("LANGUAGE", params("lag", "1"));
        settings.put("VIDEO_MIC", params("mic", "1"));
        settings.put("KEY_VOICE", params("kvo", "1"));
        settings.put("GRA_SEN", params("gra", "1"));
        settings.put("VIDEO_LOOP", params("cyc", "3"));
        settings.put("AUTO_SHUTDOWN", params("aff", "0"));
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            System.setProperty("stick." + pair[0], pair.length > 1 ? pair[1] : "");
        }
        StickServer stick = new StickServer();
        stick.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stick::stop));
        System.out.println("stick on 127.0.0.1: control " + stick.controlPort + ", http " + stick.httpPort
                + ", ftp " + stick.ftpPort + ", stream " + stick.streamPort + ", intercom " + stick.intercomPort
                + ", projection " + stick.projectionPort + ", root " + stick.root);
        Thread.currentThread().join();
    }

    /** Powers the stick on: prepares the root folder and opens every port. */
    public synchronized void start() throws IOException {
        if (threads != null) return;
        media.prepare(appVersion, httpPort);
        threads = Executors.newCachedThreadPool(daemon());
        timer = Executors.newScheduledThreadPool(2, daemon());
        InetAddress lo = InetAddress.getLoopbackAddress();
        try {
            ServerSocket control = open(new ServerSocket(controlPort, 5, lo));
            threads.execute(() -> accept(control, socket -> serve(new Client(socket))));
            ServerSocket stream = open(new ServerSocket(streamPort, 5, lo));
            threads.execute(() -> accept(stream, streamSockets::add));
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
            http.createContext("/", this::serveFile);
            http.setExecutor(threads);
            http.start();
            closeables.add(() -> http.stop(0));
            DatagramSocket talk = open(new DatagramSocket(intercomPort, lo));
            threads.execute(() -> receive(talk, packet -> {
                intercomPackets.incrementAndGet();
                intercomBytes.addAndGet(packet.getLength());
            }));
            DatagramSocket screen = open(new DatagramSocket(projectionPort, lo));
            threads.execute(() -> receive(screen, packet -> {
                byte[] data = packet.getData();
                if (packet.getLength() > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
                    projectionFrames.incrementAndGet();
                }
            }));
            startFtp();
            timer.scheduleAtFixedRate(this::cameraTick, 0, 1000 / fps, TimeUnit.MILLISECONDS);
            timer.scheduleAtFixedRate(() -> {
                if (battery <= LOW_BATTERY) send("BAT_STATUS", "level", String.valueOf(battery));
            }, 3, 3, TimeUnit.SECONDS);
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    /** Powers the stick off at once: every connection and port is closed, nothing is announced. */
    public synchronized void stop() {
        if (threads == null) return;
        if (ftp != null) ftp.stop();
        ftp = null;
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
        closeables.clear();
        for (Client client : clients) client.close();
        for (Socket socket : streamSockets) close(socket);
        streamSockets.clear();
        timer.shutdownNow();
        threads.shutdownNow();
        threads = null;
        try {
            media.stopVideo();
        } catch (IOException ignored) {
        }
        recording = appRecording = streaming = intercom = projection = false;
    }

    /** Switched off by its button: tells the phone (DEVICE_POWEROFF), then stops. */
    public void powerOff() {
        send("DEVICE_POWEROFF");
        stop();
    }

    public String updateUrl() {
        return "http://127.0.0.1:" + httpPort + "/update.xml";
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Inserts or removes the SD card (SD_STATUS, and TF_CAP with a card). */
    public void setSdCard(boolean inserted) throws IOException {
        if (!inserted && recording) setRecording(false);
        sdCard = inserted;
        send("SD_STATUS", "online", flag(inserted));
        if (inserted) send("TF_CAP", capacity());
    }

    /** Battery percent; at 20 or less BAT_STATUS is sent now and every 3 s. */
    public void setBattery(int level) {
        battery = level;
        if (level <= LOW_BATTERY) send("BAT_STATUS", "level", String.valueOf(level));
    }

    /** The stick's angle in degrees, one decimal kept (sent in every frame and as SENSOR_ANGLE). */
    public void setAngle(float degrees) {
        angle = degrees;
        send("SENSOR_ANGLE", "seq", String.valueOf(sequence), "angle", angleText());
    }

    /** The stick's photo button: a photo on the card, or without one the phone is asked (APP_TAKE_PHOTO). */
    public void pressPhotoKey() throws IOException {
        if (sdCard) {
            send("PHOTO_CTRL", "status", flag(recording), "desc", media.savePhoto());
        } else {
            send("APP_TAKE_PHOTO");
        }
    }

    /** The stick's record button: records on the card, or without one asks the phone (APP_VIDEO_REC). */
    public void pressRecordKey() throws IOException {
        if (sdCard) {
            setRecording(!recording);
        } else {
            appRecording = !appRecording;
            send("APP_VIDEO_REC", "status", flag(appRecording));
        }
    }

    /** Sends a message to every phone that has access: topic, then parameter names and values. */
    public void send(String topic, String... keyValues) {
        send(topic, params(keyValues));
    }

    private void send(String topic, Map<String, String> params) {
        for (Client client : clients) {
            if (client.access) client.send(topic, 0, params);
        }
    }

    private void serve(Client c) {
        clients.add(c);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                handle(c, line);
            }
        } catch (IOException e) {
            if (!c.socket.isClosed()) System.err.println("stick: control client: " + e);
        } finally {
            c.close();
            clients.remove(c);
            if (clients.isEmpty()) streaming = intercom = projection = false;
        }
    }

    private void handle(Client c, String line) throws IOException {
        Map<String, String> cmd = new LinkedHashMap<>();
        Matcher m = PAIR.matcher(line);
        while (m.find()) cmd.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1")); // \" \\ \/ only
        String topic = cmd.remove("topic");
        String op = cmd.remove("op");
        if (topic == null) return;
        commands.add(topic + " " + op + " " + cmd);
        if (!c.access && !"APP_ACCESS".equals(topic)) {
            c.send(topic, 1, null);
            return;
        }
        boolean put = "PUT".equals(op);
        switch (topic) {
            case "APP_ACCESS":
                if (refuseAccess) {
                    c.send(topic, 1, null);
                    return;
                }
                c.access = true;
                c.send(topic, 0, params("type", "1"));
                c.send("UUID", 0, params("uuid", media.uuid()));
                c.send("SD_STATUS", 0, params("online", flag(sdCard)));
                if (sdCard) c.send("TF_CAP", 0, capacity());
                if (battery <= LOW_BATTERY) c.send("BAT_STATUS", 0, params("level", String.valueOf(battery)));
                c.send("VIDEO_CTRL", 0, params("status", flag(recording)));
                c.send("PULL_VIDEO_STATUS", 0, params("status", "0"));
                c.send("VIDEO_PARAM", 0, params("w", "640", "h", "480", "format", "0", "fps", String.valueOf(fps), "rate", "8000"));
                synchronized (settings) {
                    for (Map.Entry<String, Map<String, String>> setting : settings.entrySet()) {
                        c.send(setting.getKey(), 0, setting.getValue());
                    }
                }
                c.send("AP_SSID_INFO", 0, null);
                c.send("SENSOR_ANGLE", 0, params("seq", String.valueOf(sequence), "angle", angleText()));
                c.send("KEEP_ALIVE_INTERVAL", 0, params("timeout", String.valueOf(keepAlive)));
                break;
            case "CTP_KEEP_ALIVE":
                if (answerKeepAlive) c.send(topic, 0, null);
                break;
            case "VIDEO_CTRL":
                if (!put) {
                    c.send(topic, 0, params("status", flag(recording)));
                } else if (!sdCard) {
                    c.send(topic, 2, null);
                } else {
                    setRecording("1".equals(cmd.get("status")));
                }
                break;
            case "VIDEO_CYC_SAVEFILE":
                boolean saved = recording;
                if (saved) {
                    send("VIDEO_FINISH", "status", "1", "desc", media.stopVideo());
                    media.startVideo();
                }
                c.send(topic, 0, params("status", flag(saved)));
                break;
            case "PHOTO_CTRL":
                if (sdCard) {
                    send(topic, "status", flag(recording), "desc", media.savePhoto());
                } else {
                    c.send(topic, 2, null);
                }
                break;
            case "OPEN_RT_STREAM":
                int w = number(cmd.get("w"), 640);
                int h = number(cmd.get("h"), 480);
                media.setSize(w, h);
                streaming = true;
                c.send(topic, 0, params("format", "0", "w", String.valueOf(w), "h", String.valueOf(h),
                        "fps", String.valueOf(Math.min(fps, number(cmd.get("fps"), fps))), "rate", "8000"));
                break;
            case "CLOSE_RT_STREAM":
                streaming = false;
                c.send(topic, 0, params("status", "1"));
                break;
            case "OPEN_PULL_RT_STREAM":
                c.send(topic, 16, null);
                break;
            case "CLOSE_PULL_RT_STREAM":
                c.send(topic, 15, null);
                break;
            case "FORWARD_MEDIA_FILES_LIST":
                c.send(topic, 0, sdCard ? params("type", "1", "path", StickMedia.MEDIA_LIST) : params("type", "0"));
                break;
            case "BEHIND_MEDIA_FILES_LIST":
                c.send(topic, 0, params("type", "0"));
                break;
            case "NET_SCR":
                projection = "1".equals(cmd.get("status"));
                c.send(topic, 0, params("status", flag(projection)));
                break;
            case "RT_TALK_CTL":
                intercom = "1".equals(cmd.get("status"));
                c.send(topic, 0, params("status", flag(intercom)));
                break;
            case "SYSTEM_RESET":
                resets.incrementAndGet();
                c.send(topic, 0, null);
                break;
            default:
                // settings are kept and confirmed; other commands are confirmed as received
                synchronized (settings) {
                    if (put && settings.containsKey(topic)) settings.put(topic, cmd);
                    c.send(topic, 0, !put && settings.containsKey(topic) ? settings.get(topic) : cmd);
                }
                break;
        }
    }

    private synchronized void setRecording(boolean on) throws IOException {
        if (on == recording) {
            send("VIDEO_CTRL", "status", flag(on));
            return;
        }
        if (on) media.startVideo();
        recording = on;
        send("VIDEO_CTRL", "status", flag(on));
        if (!on) send("VIDEO_FINISH", "status", "0", "desc", media.stopVideo());
    }

    /** One camera frame: recorded while recording, streamed while the stream is open. */
    private void cameraTick() {
        long seq;
        synchronized (this) {
            seq = sequence++;
        }
        byte[] jpeg = media.frame(seq);
        try {
            if (recording) media.addVideoFrame(jpeg);
        } catch (IOException e) {
            System.err.println("stick: recording: " + e);
        }
        if (!streaming) return;
        // int length, byte type (1 = JPEG), byte channel (0 = front), int sequence, int timestamp
        // that carries the angle: high 16 bits its whole degrees, low 16 bits its decimal digit
        String[] parts = angleText().split("\\.");
        int timestamp = (Integer.parseInt(parts[0]) & 0xffff) << 16 | Integer.parseInt(parts[1]);
        byte[] frame = ByteBuffer.allocate(14 + jpeg.length).putInt(jpeg.length).put((byte) 1).put((byte) 0)
                .putInt((int) seq).putInt(timestamp).put(jpeg).array();
        for (Socket socket : streamSockets) {
            try {
                socket.getOutputStream().write(frame);
            } catch (IOException e) {
                streamSockets.remove(socket);
                close(socket);
            }
        }
        framesSent.incrementAndGet();
    }

    private void startFtp() throws IOException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("FTPX"); // the login FTPClientUtil uses
        user.setPassword("12345678");
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("uploads", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
                uploads.add(request.getArgument());
                return FtpletResult.DEFAULT;
            }
        });
        factory.setFtplets(ftplets);
        try {
            factory.getUserManager().save(user);
            ftp = factory.createServer();
            ftp.start();
        } catch (FtpException e) {
            throw new IOException("ftp on port " + ftpPort, e);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean found = file.getPath().startsWith(root.getCanonicalPath()) && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private interface Handler<T> {
        void handle(T t) throws IOException;
    }

    private void accept(ServerSocket server, Handler<Socket> handler) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                threads.execute(() -> {
                    try {
                        handler.handle(socket);
                    } catch (IOException e) {
                        close(socket);
                    }
                });
            } catch (IOException | RuntimeException e) {
                return; // closed by stop()
            }
        }
    }

    private void receive(DatagramSocket socket, Handler<DatagramPacket> handler) {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
                handler.handle(packet);
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private <T extends AutoCloseable> T open(T closeable) {
        closeables.add(closeable);
        return closeable;
    }

    private Map<String, String> capacity() {
        long total = 32L * 1024; // MB, a 32 GB card
        return params("left", String.valueOf(total - media.usedBytes() / (1024 * 1024)), "total", String.valueOf(total));
    }

    private String angleText() {
        return String.format(Locale.ROOT, "%.1f", angle);
    }

    private static int number(String text, int otherwise) {
        return text != null && text.matches("\\d+") ? Integer.parseInt(text) : otherwise;
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static ThreadFactory daemon() {
        return runnable -> {
            Thread thread = new Thread(runnable, "stick");
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** One phone on the control channel. */
    private static class Client {
        final Socket socket;
        final Writer writer;
        volatile boolean access;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** {"topic":"...","errorType":n,"params":{"name":"value",...}} and a newline */
        synchronized void send(String topic, int errorType, Map<String, String> params) {
            StringBuilder json = new StringBuilder("{\"topic\":").append(quote(topic))
                    .append(",\"errorType\":").append(errorType).append(",\"params\":{");
            if (params != null) {
                String comma = "";
                for (Map.Entry<String, String> param : params.entrySet()) {
                    json.append(comma).append(quote(param.getKey())).append(':').append(quote(param.getValue()));
                    comma = ",";
                }
            }
            try {
                writer.write(json.append("}}\n").toString());
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            StickServer.close(socket);
        }
    }
}
