/*
 * Stand-in for the car dash camera, a device that cannot be had here. It keeps its own state
 * (session token, settings, clock, SD card, media files, recording, Wi-Fi, firmware) and computes
 * every answer from it:
 * - TCP 7878: the JSON commands the app sends; one compact JSON reply per request, and msg 7
 *   notifications pushed to every open connection as {"msg_id":7,"type":..,"param":..};
 * - HTTP port 80: GET /SMCAR/DOWNLOAD<camera path> from its SD card (Range supported) and
 *   POST /SMCAR/UPGRADE taking a firmware file (multipart/form-data, one part named "file").
 * Tests and the start class start it with Camera.start() on the address of the system property
 * camera.address (the value Config.DEVICE_IP reads) and end it with stop().
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Camera {
    public static final String MODEL = "DVR-1";
    public static final String FIRMWARE = "V1.0.0";
    /** The folders 1280 reports (normal, event, photo); a camera path "/tmp/x" is the file x under the camera's temp dir. */
    public static final String NORMAL = "/tmp/SD0/NORMAL";
    public static final String EVENT = "/tmp/SD0/EVENT";
    public static final String PHOTO = "/tmp/SD0/PHOTO";
    public static final int SD_SIZE_MB = 30436;
    /** Clips: a 40-byte header, then 160000 bytes of data per second. */
    static final int HEADER = 40;
    static final int BYTES_PER_SECOND = 160000;
    static final int PAGE = 20;

    /** Name, default value, options ("" when the value is a number or free text). */
    private static final String[][] SETTINGS = {
            {"video_resolution", "1920x1080 30P 16:9", "2560x1440 30P 16:9,1920x1080 60P 16:9,1920x1080 30P 16:9,1280x720 30P 16:9"},
            {"video_aspectratio", "16:9", "16:9,4:3"},
            {"video_encodemode", "H.264", "H.264,H.265"},
            {"encode_mode", "CBR", "CBR,VBR"},
            {"video_quality", "high", "high,middle,low"},
            {"video_standard", "PAL", "NTSC,PAL"},
            {"video_log_duration", "1min", "1min,3min,5min"},
            {"g_sensor_sensitity", "middle", "off,low,middle,high"},
            {"language", "english", "chinese_simple,chinese_traditional,english"},
            {"ev_bias_idx", "0", "-2,-1,0,+1,+2"},
            {"poweroff_delay", "10s", "off,10s,30s,60s"},
            {"lcd_autopoweroff", "1min", "off,1min,3min"},
            {"intelligent_detec", "off", "off,low,middle,high"},
            {"frame_record_time", "30s", "10s,30s,60s"},
            {"overSpeed_alarm", "120", ""},
            {"park_monitor_threshold", "200", ""},
            {"horizonline", "50", ""},
            {"frame_record_interval", "1", ""},
            {"frame_record_play_speed", "10", ""},
            {"gps", "on", "on,off"},
            {"fatigue_driving_tip", "off", "on,off"},
            {"rec_cyclecover", "on", "on,off"},
            {"motion_detect", "off", "on,off"},
            {"wdr_switch", "on", "on,off"},
            {"turn_on_light_tip", "off", "on,off"},
            {"sound_switch", "on", "on,off"},
            {"mobile_data", "off", "on,off"},
            {"dist_corr", "off", "on,off"},
            {"park_monitor", "off", "on,off"},
            {"speaker_switch", "on", "on,off"},
            {"btn_press_tip", "on", "on,off"},
            {"linkage_rec", "on", "on,off"},
            {"lcd_auto_rotate", "off", "on,off"},
            {"frame_record_enable", "off", "on,off"},
            {"speed_limit_recognition", "off", "on,off"},
            {"traffic_light_remind", "off", "on,off"},
            {"front_start_remind", "off", "on,off"},
            {"front_car_collision_warning", "off", "on,off"},
            {"lane_departure_warning", "off", "on,off"},
    };
    private static final int RESV_COUNT = 16;

    /** Protocol version the 257 reply carries; above "v1.0.0" reserved values go out as "name:..,param:..". */
    public volatile String version = "v1.0.0";
    /** SD card capacity in MB: 0 means no card, below 4096 a card too small. */
    public volatile int sdTotalMb = SD_SIZE_MB;
    /** False: msg 1 (clock, app_status) goes unanswered, as from a camera that hangs. */
    public volatile boolean answersMsg1 = true;
    /** Settings this camera model lacks: msg 3 leaves them out. */
    public final Set<String> missing = ConcurrentHashMap.newKeySet();

    private final File root;
    private final ServerSocket control;
    private final HttpServer http;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(daemon());
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    /** Every request received, in order, as sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private int session;
    private int lastToken;
    private long clockBase = time("2024-03-15 12:00:00");
    private long clockSetAt = System.currentTimeMillis();
    private String firmVersion = FIRMWARE;
    private String ssid;
    private String passwd;
    private String sdStatus = "unlocked";
    private String sdPasswd = "";
    private boolean recording;
    private long recordStart;
    private int fileIndex;

    public static Camera start() throws IOException {
        return new Camera(System.getProperty("camera.address", "127.0.0.1"));
    }

    Camera(String address) throws IOException {
        root = Files.createTempDirectory("camera").toFile();
        for (String[] s : SETTINGS) {
            options.put(s[0], s[2]);
        }
        for (int i = 0; i < RESV_COUNT; i++) {
            options.put(i == 0 ? "resv" : "resv" + i, "");
        }
        reset();
        makeMedia();
        InetAddress host = InetAddress.getByName(address);
        control = new ServerSocket(7878, 50, host);
        http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http.createContext("/SMCAR/DOWNLOAD", ex -> sendFile(ex, file(ex.getRequestURI().getPath().substring("/SMCAR/DOWNLOAD".length()))));
        http.createContext("/SMCAR/UPGRADE", this::upgrade);
        http.setExecutor(httpThreads);
        http.start();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Connection c = new Connection(control.accept());
                    connections.add(c);
                    c.start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "camera-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            control.close();
        } catch (IOException ignored) {
        }
        for (Connection c : connections) {
            c.close();
        }
        http.stop(0);
        httpThreads.shutdownNow();
        delete(root);
    }

    /** The SD card: NORMAL, EVENT and PHOTO below it hold the media files. */
    public File getMediaFolder() {
        return new File(root, "SD0");
    }

    /** The file behind a camera path such as "/tmp/SD0/NORMAL/CH1_20240315_103000_0001.mp4", or null. */
    public File file(String cameraPath) {
        return cameraPath.startsWith("/tmp/") && !cameraPath.contains("..") ? new File(root, cameraPath.substring(4)) : null;
    }

    /** Current value of a setting, of "date_time" or "app_status", or of ssid, passwd, sd_passwd, sd_status, firm_ver. */
    public synchronized String get(String name) {
        switch (name) {
            case "ssid":
                return ssid;
            case "passwd":
                return passwd;
            case "sd_passwd":
                return sdPasswd;
            case "sd_status":
                return sdStatus;
            case "firm_ver":
                return firmVersion;
            default:
                return value(name);
        }
    }

    /** Pushes a msg 7 notification; SD_rm takes the card out and SD_insert puts it back. */
    public synchronized void push(String type, String param) {
        if ("SD_rm".equals(type)) {
            sdTotalMb = 0;
        } else if ("SD_insert".equals(type) && sdTotalMb == 0) {
            sdTotalMb = SD_SIZE_MB;
        }
        JSONObject n = new JSONObject(true);
        n.put("msg_id", 7);
        n.put("type", type);
        n.put("param", param);
        for (Connection c : connections) {
            c.send(n.toJSONString());
        }
    }

    /** A clip the camera saves on its own, a loop-recording segment or (event) a locked emergency clip, announced with file_new. */
    public synchronized String saveClip(boolean event) {
        String path = event ? addClip(EVENT, now(), 4, true) : addClip(NORMAL, now(), 4, false);
        push("file_new", path);
        return path;
    }

    private synchronized void handle(Connection from, String text) {
        JSONObject req;
        try {
            req = JSON.parseObject(text);
        } catch (RuntimeException e) {
            return;
        }
        requests.add(text);
        int id = req.getIntValue("msg_id");
        if (id == 1 && !answersMsg1) {
            return;
        }
        String param = req.getString("param");
        String type = req.getString("type");
        JSONObject r = new JSONObject(true);
        r.put("rval", 0);
        r.put("msg_id", id);
        List<String[]> notes = new ArrayList<>();
        boolean reboot = false;
        if (id != 257 && (session == 0 || req.getIntValue("token") != session)) {
            r.put("rval", -4);
            from.send(r.toJSONString());
            return;
        }
        boolean noCard = sdTotalMb == 0;
        switch (id) {
            case 257:
                session = ++lastToken;
                r.put("param", session);
                r.put("version", version);
                break;
            case 258:
                session = 0;
                break;
            case 1:
                r.put("type", type);
                r.put("param", value(type));
                if (value(type) == null) {
                    r.put("rval", -24);
                }
                break;
            case 2:
                r.put("type", type);
                r.put("param", param);
                r.put("rval", set(type, param));
                break;
            case 3:
                r.put("param", allSettings());
                break;
            case 4:
                if (noCard) {
                    r.put("rval", -40);
                } else {
                    wipe();
                    notes.add(new String[]{"format_success", ""});
                }
                break;
            case 9:
                if (options.get(param) == null || options.get(param).isEmpty()) {
                    r.put("rval", -24);
                } else {
                    r.put("param", param);
                    r.put("options", new JSONArray(new ArrayList<Object>(Arrays.asList(options.get(param).split(",")))));
                    r.put("permission", readonly(param) ? "readonly:" : "settable");
                }
                break;
            case 11:
                r.put("camera_type", MODEL);
                r.put("firm_ver", firmVersion);
                r.put("firm_date", "2024-03-01");
                r.put("param_version", "1.0");
                r.put("serial_num", "100200300");
                r.put("verify_code", "ABCDEF");
                r.put("language", "EN");
                break;
            case 12:
                reset();
                break;
            case 32:
                reboot = true;
                notes.add(new String[]{"system_reboot", ""});
                break;
            case 100:
                int total = noCard ? -1 : sdTotalMb < 4096 ? -2 : sdTotalMb;
                r.put("total_space", total);
                r.put("free_space", total < 0 ? total : total - (int) ((used() + 1048575) / 1048576));
                r.put("residual_life", noCard ? "unknow" : "98%");
                r.put("health_status", "good");
                break;
            case 101:
                r.put("sd_status", noCard ? "nonsupport" : sdStatus);
                break;
            case 102:
                String status = req.getString("sd_status");
                if (noCard || !("locked".equals(status) || "unlocked".equals(status))) {
                    r.put("rval", noCard ? -40 : -25);
                } else {
                    sdStatus = status;
                    if ("true".equals(req.getString("format"))) {
                        sdPasswd = "";
                        wipe();
                    }
                }
                break;
            case 103:
                r.put("sd_passwd", sdPasswd);
                break;
            case 104:
                if (noCard) {
                    r.put("rval", -40);
                } else {
                    sdPasswd = req.getString("sd_passwd");
                    sdStatus = "locked";
                }
                break;
            case 513:
                if (noCard || recording) {
                    r.put("rval", noCard ? -40 : -14);
                } else {
                    recording = true;
                    recordStart = now();
                    notes.add(new String[]{"start_record", "1"});
                }
                break;
            case 514:
                if (!recording) {
                    r.put("rval", -14);
                } else {
                    recording = false;
                    int seconds = (int) Math.max(4, Math.min(6, (now() - recordStart) / 1000));
                    notes.add(new String[]{"stop_record", "1"});
                    notes.add(new String[]{"file_new", addClip(NORMAL, recordStart, seconds, false)});
                }
                break;
            case 769:
                if (noCard) {
                    r.put("rval", -40);
                } else {
                    notes.add(new String[]{"photo_taken", addPhoto(now())});
                    // with linked recording on, a photo also saves a short event clip
                    if ("on".equals(settings.get("linkage_rec"))) {
                        notes.add(new String[]{"file_new", addClip(EVENT, now(), 4, true)});
                    }
                }
                break;
            case 1280:
                JSONArray folders = new JSONArray();
                folders.add(folder(NORMAL, "normal"));
                folders.add(folder(EVENT, "event"));
                folders.add(folder(PHOTO, "photo"));
                r.put("listing", folders);
                break;
            case 1288:
            case 1289:
            case 1290:
                if (noCard) {
                    r.put("rval", -40);
                } else {
                    listing(r, id == 1288 ? NORMAL : id == 1289 ? EVENT : PHOTO, param);
                }
                break;
            case 1554:
                String newSsid = req.getString("ssid");
                String newPasswd = req.getString("passwd");
                if (newSsid == null || newSsid.isEmpty() || newSsid.length() > 32
                        || newPasswd == null || newPasswd.length() < 8 || newPasswd.length() > 32) {
                    r.put("rval", -25);
                } else {
                    ssid = newSsid;
                    passwd = newPasswd;
                }
                break;
            case 1537:
                break;
            default:
                r.put("rval", -23);
                break;
        }
        from.send(r.toJSONString());
        for (String[] n : notes) {
            push(n[0], n[1]);
        }
        if (reboot) {
            session = 0;
            recording = false;
            for (Connection c : connections) {
                c.close();
            }
        }
    }

    private void reset() {
        for (String[] s : SETTINGS) {
            settings.put(s[0], s[1]);
        }
        for (String name : options.keySet()) {
            if (name.startsWith("resv")) {
                settings.put(name, "");
            }
        }
        ssid = "RS-DVR-0001";
        passwd = "12345678";
    }

    private String value(String name) {
        if ("date_time".equals(name)) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
        }
        if ("app_status".equals(name)) {
            return recording ? "record" : "idle";
        }
        return name == null ? null : settings.get(name);
    }

    private int set(String name, String value) {
        if (value == null) {
            return -25;
        }
        if ("date_time".equals(name)) {
            try {
                clockBase = parse(value);
                clockSetAt = System.currentTimeMillis();
                return 0;
            } catch (ParseException e) {
                return -25;
            }
        }
        String allowed = name == null ? null : options.get(name);
        if (allowed == null) {
            return -24;
        }
        if (readonly(name)) {
            return -14;
        }
        if (!allowed.isEmpty() && !Arrays.asList(allowed.split(",")).contains(value)) {
            return -13;
        }
        if (allowed.isEmpty() && name.startsWith("resv") && value.length() > 32) {
            return -25;
        }
        if (allowed.isEmpty() && !name.startsWith("resv") && !value.matches("\\d{1,6}")) {
            return -13;
        }
        settings.put(name, value);
        return 0;
    }

    /** Settings that shape the recording cannot change while recording. */
    private boolean readonly(String name) {
        return recording && (name.startsWith("video_") || name.equals("encode_mode") || name.equals("rec_cyclecover"));
    }

    private JSONArray allSettings() {
        JSONArray list = new JSONArray();
        list.add(one("date_time", value("date_time")));
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (missing.contains(e.getKey())) {
                continue;
            }
            String v = e.getValue();
            if (e.getKey().startsWith("resv") && version.compareTo("v1.0.0") > 0) {
                v = "name:Reserved " + (e.getKey().length() == 4 ? 1 : Integer.parseInt(e.getKey().substring(4)) + 1) + ",param:" + v;
            }
            list.add(one(e.getKey(), v));
        }
        list.add(one("sd_card_status", sdTotalMb == 0 ? "no card" : "normal"));
        return list;
    }

    private static JSONObject one(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    private static JSONObject folder(String path, String type) {
        JSONObject o = new JSONObject(true);
        o.put("path", path);
        o.put("type", type);
        return o;
    }

    /** One page of a folder, newest first: param is the offset and is echoed. */
    private void listing(JSONObject r, String folder, String param) {
        List<String> names = new ArrayList<>();
        String[] all = file(folder).list();
        for (String name : all == null ? new String[0] : all) {
            if (name.endsWith(".mp4") || name.endsWith(".jpg")) {
                names.add(name);
            }
        }
        names.sort(Comparator.comparing((String n) -> n.startsWith("L_") ? n.substring(2) : n).reversed());
        int offset;
        try {
            offset = Math.max(0, Integer.parseInt(param));
        } catch (NumberFormatException e) {
            offset = 0;
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < names.size() && i < offset + PAGE; i++) {
            page.add(one("name", names.get(i)));
        }
        r.put("totalFileNum", names.size());
        r.put("param", offset);
        r.put("listing", page);
    }

    private long now() {
        return clockBase + System.currentTimeMillis() - clockSetAt;
    }

    private static long parse(String text) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        return f.parse(text).getTime();
    }

    private static long time(String text) {
        try {
            return parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 22 normal clips (more than one page), 4 event clips and 4 photos over two days; some clips locked. */
    private void makeMedia() throws IOException {
        long start = time("2024-03-14 09:00:00");
        for (int i = 0; i < 22; i++) {
            addClip(NORMAL, start + i * 75 * 60000L, 4 + i % 3, i % 7 == 3);
        }
        for (int i = 0; i < 4; i++) {
            addClip(EVENT, start + 10 * 60000L + i * 300 * 60000L, 4 + i % 3, i % 2 == 0);
            addPhoto(start + 20 * 60000L + i * 300 * 60000L);
        }
    }

    private String name(String folder, long time, boolean locked, String extension) {
        return folder + "/" + (locked ? "L_" : "") + "CH1_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(time)
                + String.format("_%04d", ++fileIndex) + extension;
    }

    /** A clip with its .thm thumbnail and its GPS side file (same name, ".gps"), one record a second. */
    private String addClip(String folder, long time, int seconds, boolean locked) {
        String path = name(folder, time, locked, ".mp4");
        byte[] data = new byte[HEADER + BYTES_PER_SECOND * seconds];
        byte[] header = ("CLIP " + seconds + "s " + BYTES_PER_SECOND + "B/s").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, data, 0, header.length);
        for (int i = HEADER; i < data.length; i++) {
            data[i] = (byte) i;
        }
        StringBuilder gps = new StringBuilder("[");
        for (int s = 0; s < seconds; s++) {
            gps.append(s == 0 ? "{" : ",{").append("\"lat\":").append(11242944 + fileIndex * 360 + s * 36)
                    .append(",\"lng\":").append(43730532 + s * 54).append(",\"speed\":").append(40 + s).append('}');
        }
        String base = path.substring(0, path.length() - 4);
        write(path, data);
        write(base + ".gps", gps.append(']').toString().getBytes(StandardCharsets.UTF_8));
        write(base + ".thm", jpeg(160, 90, EVENT.equals(folder) ? 0xCC3333 : 0x3366CC));
        return path;
    }

    private String addPhoto(long time) {
        String path = name(PHOTO, time, false, ".jpg");
        write(path, jpeg(640, 360, 0x33AA55));
        write(path.substring(0, path.length() - 4) + ".thm", jpeg(160, 90, 0x33AA55));
        return path;
    }

    private static byte[] jpeg(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void write(String cameraPath, byte[] data) {
        try {
            File f = file(cameraPath);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private long used() {
        long sum = 0;
        for (String folder : new String[]{NORMAL, EVENT, PHOTO}) {
            File[] files = file(folder).listFiles();
            for (File f : files == null ? new File[0] : files) {
                sum += f.length();
            }
        }
        return sum;
    }

    private void wipe() {
        for (String folder : new String[]{NORMAL, EVENT, PHOTO}) {
            File[] files = file(folder).listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) {
            delete(c);
        }
        f.delete();
    }

    /** Takes the firmware part "file", answers 200, then reports the upgrade as the camera does. */
    private void upgrade(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] firmware = null;
        int b = contentType.indexOf("boundary=");
        if ("POST".equals(ex.getRequestMethod()) && b >= 0) {
            String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int part = text.indexOf(boundary);
            int headersEnd = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
            int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headersEnd);
            if (end > 0 && text.substring(part, headersEnd).contains("name=\"file\"")) {
                firmware = Arrays.copyOfRange(body, headersEnd + 4, end);
            }
        }
        if (firmware == null) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        Files.write(new File(root, "digicap.dav").toPath(), firmware);
        byte[] ok = "OK".getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, ok.length);
        ex.getResponseBody().write(ok);
        ex.close();
        // The first line of a firmware file names its model and version, as the platform's files do.
        String[] head = new String(firmware, 0, Math.min(firmware.length, 64), StandardCharsets.ISO_8859_1).split("\n")[0].split(" ");
        if (firmware.length == 0 || head.length == 2 && !MODEL.equals(head[0])) {
            push("app_upgrade", firmware.length == 0 ? "fail(-2)" : "fail(-4)");
            return;
        }
        for (int p = 0; p <= 100; p += 10) {
            push("upgrade_status", String.valueOf(p));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (this) {
            if (head.length == 2) {
                firmVersion = head[1].trim();
            }
        }
        push("app_upgrade", "success");
    }

    /** Sends a file whole (200) or the part a "Range: bytes=a-[b]" header asks for (206); no Content-Disposition. */
    static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long length = f.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=")) {
            String[] r = range.trim().substring(6).split("-", -1);
            if (r[0].trim().isEmpty()) {
                from = Math.max(0, length - Long.parseLong(r[1].trim()));
            } else {
                from = Long.parseLong(r[0].trim());
                if (r.length > 1 && !r[1].trim().isEmpty()) {
                    to = Math.min(to, Long.parseLong(r[1].trim()));
                }
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        ex.sendResponseHeaders(code, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        } catch (IOException e) {
            // the client went away, e.g. a cancelled download
        }
        ex.close();
    }

    static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
    }

    /** One app connection on port 7878: requests are split out of the stream by brace depth. */
    private class Connection extends Thread {
        private final Socket socket;

        Connection(Socket socket) {
            super("camera-connection");
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                StringBuilder message = new StringBuilder();
                int depth = 0;
                boolean inString = false;
                boolean escaped = false;
                int c;
                while ((c = in.read()) != -1) {
                    if (depth == 0 && c != '{') {
                        continue;
                    }
                    message.append((char) c);
                    if (inString) {
                        if (escaped) {
                            escaped = false;
                        } else if (c == '\\') {
                            escaped = true;
                        } else if (c == '"') {
                            inString = false;
                        }
                    } else if (c == '"') {
                        inString = true;
                    } else if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        handle(this, message.toString());
                        message.setLength(0);
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                close();
            }
        }

        synchronized void send(String message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
