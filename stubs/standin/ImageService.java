// Stand-in for the image exchange service: start/stop, TLS set-up, registration, and the
// handling of every message the phone client sends on /queue/exposure.SMQ.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import standin.Store.Account;
import standin.Store.Comment;
import standin.Store.Device;
import standin.Store.Image;

public final class ImageService {
    private static final Pattern REGISTRATION = Pattern.compile("(?:.*?\\s)?reg\\s+(\\S+)\\s+0\\s+(\\S+)(?:\\s.*)?", Pattern.DOTALL);
    private static final String PASSWORD = "changeit";
    private static final long UPLOAD_TOKEN_MILLIS = 60 * 60 * 1000L;

    private final File dir;
    final String smsNumber = System.getProperty("standin.sms.number", "+15550109999");
    private Store store;
    private HttpsServer https;
    private HttpServer http;
    private StompServer stomp;
    private ExecutorService pool;
    private final Map<Long, StompServer.Session> subscribers = new HashMap<>();  // device id -> session
    private final Map<String, byte[]> pendingConfigs = new HashMap<>();          // correlation id -> reply
    private final Map<String, Object[]> uploadTokens = new HashMap<>();          // token -> {device id, md5, expiry}
    private final AtomicLong messageIds = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    private ImageService(File dir) {
        this.dir = dir;
    }

    /** Starts the service on 127.0.0.1 with its state and files in dataDir. */
    public static ImageService start(File dataDir) throws Exception {
        ImageService s = new ImageService(dataDir);
        try {
            s.open();
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public static void main(String[] args) throws Exception {
        ImageService s = start(new File(args.length > 0 ? args[0] : "standin-data"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    private void open() throws Exception {
        new File(dir, "images").mkdirs();
        store = Store.load(new File(dir, "state.ser"));
        SSLContext tls = tls();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        pool = Executors.newCachedThreadPool();
        Web web = new Web(this);
        https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("standin.https.port", 8443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("standin.http.port", 8080)), 50);
        for (HttpServer h : new HttpServer[] {https, http}) {
            h.createContext("/", web);
            h.setExecutor(pool);
            h.start();
        }
        stomp = new StompServer(this, tls, Integer.getInteger("standin.stomp.port", 61613));
        log("image exchange stand-in up: https://127.0.0.1:" + httpsPort() + "/  ssl://127.0.0.1:" + stompPort()
                + "  http://127.0.0.1:" + httpPort() + "/  sms " + smsNumber + "  data " + dir.getAbsolutePath());
    }

    public void stop() {
        if (stomp != null) stomp.close();
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        synchronized (this) {
            if (store != null) save();
        }
        log("stopped");
    }

    public int httpsPort() { return https.getAddress().getPort(); }
    public int httpPort() { return http.getAddress().getPort(); }
    public int stompPort() { return stomp.server.getLocalPort(); }

    /** The PKCS12 key store <dataDir>/service.p12 (made with keytool if absent) as TLS server context. */
    private SSLContext tls() throws Exception {
        File ks = new File(dir, "service.p12");
        if (!ks.exists()) {
            String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", ks.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0 || !ks.exists()) throw new IOException("keytool failed to make " + ks);
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            k.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, PASSWORD.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    static void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [standin] " + s);
    }

    private void save() {
        try {
            store.save(new File(dir, "state.ser"));
        } catch (IOException e) {
            log("saving state failed: " + e);
        }
    }

    long nextMessageId() { return messageIds.incrementAndGet(); }

    // ---- STOMP sessions ----

    /** The device whose password matches, the account and device coming from the first "<acc>[.<dev>]" given. */
    synchronized Device authenticate(String password, String... logins) {
        for (String login : logins) {
            if (login == null || password == null) continue;
            String[] p = login.split("\\.");
            try {
                Account a = store.accounts.get(Long.parseLong(p[0]));
                if (a != null)
                    for (Device d : a.devices)
                        if ((p.length < 2 || d.id == Long.parseLong(p[1])) && d.password.equals(password)) return d;
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    synchronized void registrationSubscribed(StompServer.Session s) {
        byte[] pending = s.correlationId == null ? null : pendingConfigs.remove(s.correlationId);
        if (pending != null && !stomp.publishRegistration(s.correlationId, pending)) pendingConfigs.put(s.correlationId, pending);
    }

    synchronized void subscribe(StompServer.Session s) {
        subscribers.put(s.device.id, s);
        log("device " + s.device.id + " subscribed, " + s.device.outbox.size() + " queued message(s)");
        notifyAll();
    }

    synchronized void unsubscribe(StompServer.Session s) {
        if (s.device != null && subscribers.get(s.device.id) == s) subscribers.remove(s.device.id);
        notifyAll();
    }

    /** The next queued message for the session's device; waits while there is none. Null once closed. */
    synchronized byte[] next(StompServer.Session s) throws InterruptedException {
        while (s.open && (subscribers.get(s.device.id) != s || s.device.outbox.isEmpty())) wait();
        return s.open ? s.device.outbox.peekFirst() : null;
    }

    synchronized void sent(StompServer.Session s, byte[] m) {
        if (s.device.outbox.peekFirst() == m) s.device.outbox.removeFirst();
        save();
    }

    private void to(Device d, byte[] message) {
        d.outbox.add(message);
        notifyAll();
    }

    private void toAccount(long account, byte[] message) {
        Account a = store.accounts.get(account);
        if (a != null) for (Device d : a.devices) to(d, message);
    }

    // ---- registration and HTTP-side operations ----

    /** A registration text "[prefix ]reg <imei> 0 <correlationId>[ ...]": makes the account/device. */
    synchronized boolean register(String text, String phone) {
        Matcher m = REGISTRATION.matcher(text == null ? "" : text.trim());
        if (!m.matches()) return false;
        String imei = m.group(1), correlationId = m.group(2);
        Account a = store.byImei(imei);
        if (a == null) {
            a = new Account();
            a.id = store.nextAccount++;
            a.imei = imei;
            a.webUser = "user" + a.id;
            a.webPassword = randomText(8);
            store.accounts.put(a.id, a);
        }
        if (phone != null && !phone.trim().isEmpty()) a.phone = phone.trim();
        Device d = new Device();
        d.id = store.nextDevice++;
        d.account = a.id;
        d.password = randomText(12);
        a.devices.add(d);
        log("registered imei " + imei + " phone " + a.phone + ": account " + a.id + " device " + d.id
                + " web login " + a.webUser + "/" + a.webPassword);
        byte[] reply = Codec.message("sendAccountConfig", a.id, d.id, encrypt(imei, correlationId, 2, a.webUser),
                encrypt(imei, correlationId, 3, a.webPassword), encrypt(imei, correlationId, 4, d.password),
                a.phone == null ? Codec.NULL_BYTES : encrypt(imei, correlationId, 5, a.phone));
        if (!stomp.publishRegistration(correlationId, reply)) pendingConfigs.put(correlationId, reply);
        for (Account o : store.accounts.values()) // tell those who have this number in their phonebook
            if (o != a) for (String number : o.phonebook.keySet()) if (Store.samePhone(number, a.phone)) toAccount(o.id, contact(number, a));
        save();
        return true;
    }

    /** enc[i] = plain[i] + MD5(imei, correlationId, decimal k)[i % 16], as the client's readAccountConfig undoes it. */
    static byte[] encrypt(String imei, String correlationId, int k, String plain) {
        byte[] key = Codec.md5((imei + correlationId + k).getBytes(StandardCharsets.ISO_8859_1));
        byte[] p = plain.getBytes(StandardCharsets.ISO_8859_1), e = new byte[p.length];
        for (int i = 0; i < p.length; i++) e[i] = (byte) (p[i] + key[i % 16]);
        return e;
    }

    private String randomText(int n) {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    synchronized void outbox(String from, String to, String text) throws IOException {
        try (Writer w = new OutputStreamWriter(new java.io.FileOutputStream(new File(dir, "outbox.txt"), true), StandardCharsets.UTF_8)) {
            w.write(from + "\t" + to + "\t" + text.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n") + "\n");
        }
        log("SMS from " + from + " to " + to + " written to outbox.txt");
    }

    synchronized void record(String s) {
        store.records.add(s);
        save();
    }

    synchronized boolean deviceModel(long account, long device, String identifier) {
        Device d = store.device(device);
        if (d == null || d.account != account) return false;
        d.platform = identifier;
        save();
        return true;
    }

    /** 200 saved, 400 invalid (3-32 chars of [A-Za-z0-9 ._:'()]), 409 taken by another account. */
    synchronized int setScreenName(long account, String name) {
        String n = name == null ? "" : name.trim();
        if (!n.matches("[A-Za-z0-9 ._:'()]{3,32}")) return 400;
        for (Account o : store.accounts.values()) if (o.id != account && n.equalsIgnoreCase(o.screenName)) return 409;
        store.accounts.get(account).screenName = n;
        toAccount(account, Codec.message("updateMetadata", (byte) 4, account, Codec.table(Codec.TITLE, n)));
        save();
        return 200;
    }

    /** REST upload announce: {200, type-1 state} if held, else {201, {101: upload URL}}. */
    synchronized Object[] announce(Device d, String md5) {
        Image i = store.ownImage(d.account, md5);
        if (i != null) return new Object[] {200, state(i)};
        String token = randomText(20);
        uploadTokens.put(token, new Object[] {d.id, md5, System.currentTimeMillis() + UPLOAD_TOKEN_MILLIS});
        String url = "http://127.0.0.1:" + httpPort() + "/up/" + token;
        return new Object[] {201, Codec.table(Codec.UPLOAD_URL, url)};
    }

    synchronized int upload(String token, byte[] file) {
        Object[] t = uploadTokens.get(token);
        if (t == null || (Long) t[2] < System.currentTimeMillis()) {
            uploadTokens.remove(token);
            return 403;
        }
        if (file == null || !Codec.hex(Codec.md5(file)).equals(t[1])) return 400;
        uploadTokens.remove(token);
        Device d = store.device((Long) t[0]);
        if (store.ownImage(d.account, (String) t[1]) != null) return 409;
        newImage(d, Codec.unhex((String) t[1]), null, file);
        save();
        return 201;
    }

    // ---- messages on /queue/exposure.SMQ ----

    synchronized void onMessage(Device dev, byte[] body) {
        Object[] m;
        try {
            m = Codec.parse(body);
        } catch (IOException e) {
            log("SMQ< device " + dev.id + " unreadable message (" + e + ")");
            return;
        }
        log("SMQ< device " + dev.id + " " + Codec.show(m));
        Account acc = store.accounts.get(dev.account);
        try {
            switch ((String) m[0]) {
                case "echo": to(dev, Codec.message("echoResponse", "echo")); break;
                case "ackConfig": dev.confirmed = true; break;
                case "clientEvent": store.records.add("client event from device " + dev.id + ": " + Codec.show(m)); break;
                case "updates": updates(acc, dev, (List<?>) m[1]); break;
                case "getVersion": version(dev, (Integer) m[1], (Integer) m[2], (Integer) m[3]); break;
                case "getSw": software(dev, (Integer) m[1]); break;
                case "newImage": newImage(dev, (byte[]) m[1], (Map<?, ?>) m[2], (byte[]) m[3]); break;
                case "newImagesList": {
                    List<Object> missing = new ArrayList<>();
                    for (Object id : (List<?>) m[2]) if (store.ownImage(acc.id, Codec.hex((byte[]) id)) == null) missing.add(id);
                    to(dev, Codec.message("newImagesResponse", missing));
                    break;
                }
                case "updateMetadata": {
                    Map<?, ?> h = m[3] instanceof Map ? (Map<?, ?>) m[3] : new HashMap<>();
                    if ((Byte) m[1] == 1) update(acc, m[2], h);
                    else if ((Byte) m[1] == 18) follow(acc, (Long) m[2], h);
                    else log("updateMetadata type " + m[1] + " not handled");
                    break;
                }
                case "getObjects": getObjects(acc, dev, (Byte) m[2], (List<?>) m[3], (byte[]) m[4]); break;
                case "browseGet": browse(dev, (Long) m[3], (Integer) m[4], (Integer) m[5], (Integer) m[8]); break;
                default: log("unknown method " + m[0] + " ignored");
            }
        } catch (RuntimeException e) {
            log("message " + m[0] + " not handled: " + e);
        }
        save();
    }

    private void updates(Account acc, Device dev, List<?> entries) {
        for (Object o : entries) {
            List<?> e = (List<?>) o;
            String number = (String) e.get(1);
            Object name = e.get(2) instanceof Map ? ((Map<?, ?>) e.get(2)).get(Codec.TITLE) : null;
            acc.phonebook.put(number, name instanceof String ? (String) name : "");
            Account other = store.byPhone(number);
            if (other != null && other != acc) to(dev, contact(number, other));
        }
    }

    private static byte[] contact(String number, Account a) {
        return Codec.message("updateMetadata", (byte) 2, number,
                Codec.table(Codec.STATUS, (byte) 1, Codec.OID, a.id, Codec.ACCOUNT, a.id, Codec.OWNER, a.displayName()));
    }

    /** software/version.txt = "<major>.<minor> <description>"; answers only with a newer version. */
    private void version(Device dev, int swId, int major, int minor) {
        File f = new File(dir, "software/version.txt");
        if (!f.exists() || (swId != 32 && swId != 40)) return;
        try {
            Matcher m = Pattern.compile("\\s*(\\d+)\\.(\\d+)\\s*(.*)", Pattern.DOTALL)
                    .matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (!m.matches()) return;
            int ma = Integer.parseInt(m.group(1)), mi = Integer.parseInt(m.group(2));
            if (ma > major || (ma == major && mi > minor))
                to(dev, Codec.message("swVersion", swId, ma, mi, m.group(3).trim()));
        } catch (IOException e) {
            log("version.txt: " + e);
        }
    }

    private void software(Device dev, int swId) {
        File f = new File(dir, swId == 32 ? "software/ImageExchangeLite.jad" : swId == 40 ? "software/ImageExchangeLite.jar" : "-");
        try {
            if (f.isFile()) to(dev, Codec.message("swInstallation", swId, Files.readAllBytes(f.toPath())));
        } catch (IOException e) {
            log("software: " + e);
        }
    }

    private void newImage(Device dev, byte[] id, Map<?, ?> meta, byte[] file) {
        String md5 = Codec.hex(id);
        if (!md5.equals(Codec.hex(Codec.md5(file)))) {
            log("newImage: id " + md5 + " is not the MD5 of the " + file.length + " bytes sent; ignored");
            return;
        }
        Image i = store.ownImage(dev.account, md5);
        if (i == null) {
            i = new Image();
            i.oid = store.nextOid++;
            i.owner = dev.account;
            i.md5 = md5;
            i.ticks = ticks();
            try {
                Files.write(new File(dir, "images/" + i.oid + ".jpg").toPath(), file);
            } catch (IOException e) {
                log("newImage: cannot store file: " + e);
                return;
            }
            store.images.put(i.oid, i);
            if (meta != null) {
                i.title = str(meta.get(Codec.TITLE));
                i.description = str(meta.get(Codec.DESCRIPTION));
                i.fileName = str(meta.get(Codec.FILE_NAME));
                i.tzOffset = meta.get(Codec.TZ_OFFSET) instanceof Integer ? (Integer) meta.get(Codec.TZ_OFFSET) : null;
                if (meta.get(Codec.NEW_COMMENT) instanceof String) addComment(i, dev.account, (String) meta.get(Codec.NEW_COMMENT));
            }
            log("image " + i.oid + " stored for account " + i.owner + " (" + file.length + " bytes)");
            if (meta != null && Boolean.TRUE.equals(meta.get(Codec.PUBLIC))) setPublic(i, true);
        }
        to(dev, Codec.message("newImageResponse", (byte) 0, ByteBuffer.allocate(8).putLong(dev.account).array(), id,
                Codec.NULL_STRING, i.oid));
        toAccount(i.owner, Codec.message("updateMetadata", (byte) 1, id, state(i)));
    }

    /** updateMetadata type 1: id = byte[] MD5 (own file or a file this service delivered) or Long oid. */
    private void update(Account acc, Object id, Map<?, ?> h) {
        for (Map.Entry<?, ?> e : h.entrySet())
            if (e.getValue() instanceof byte[] || Byte.valueOf(Codec.OID).equals(e.getKey())) {
                log("updateMetadata carries object data (an echo of type 17): ignored");
                return;
            }
        Image i = null;
        if (id instanceof byte[]) {
            String md5 = Codec.hex((byte[]) id);
            i = store.ownImage(acc.id, md5);
            if (i == null && store.delivered.containsKey(md5)) i = store.images.get(store.delivered.get(md5));
        } else if (id instanceof Long) {
            i = store.images.get(id);
        }
        if (i == null) {
            log("updateMetadata: unknown image " + Codec.show(id));
        } else if (i.owner == acc.id) {
            ownerUpdate(i, id, h);
        } else if (!i.deleted) {
            boolean recipient = i.recipients().contains(acc.id);
            if (h.get(Codec.NEW_COMMENT) instanceof String && (recipient || i.isPublic)) {
                addComment(i, acc.id, (String) h.get(Codec.NEW_COMMENT));
                distribute(i);
                toAccount(i.owner, Codec.message("updateMetadata", (byte) 1, Codec.unhex(i.md5), state(i)));
                // The commenter's device clears its pending comment on a type 1 under the MD5 it sent.
                if (id instanceof byte[])
                    toAccount(acc.id, Codec.message("updateMetadata", (byte) 1, id, Codec.table(Codec.COMMENTS, value(i, Codec.COMMENTS))));
            }
            if (Boolean.TRUE.equals(h.get(Codec.FLAG)) && recipient) { // the recipient drops the picture
                i.sharedIds.remove(acc.id);
                i.followIds.remove(acc.id);
                unshare(i, acc.id);
                Map<Object, Object> s = state(i);
                s.put(Codec.UNSHARE_IDS, new ArrayList<>(java.util.Collections.singletonList(acc.id)));
                toAccount(i.owner, Codec.message("updateMetadata", (byte) 1, Codec.unhex(i.md5), s));
            }
        }
    }

    private void ownerUpdate(Image i, Object id, Map<?, ?> h) {
        if (!i.deleted) {
            boolean changed = false;
            if (h.containsKey(Codec.TITLE) && !java.util.Objects.equals(i.title, str(h.get(Codec.TITLE)))) {
                i.title = str(h.get(Codec.TITLE));
                changed = true;
            }
            if (h.containsKey(Codec.DESCRIPTION) && !java.util.Objects.equals(i.description, str(h.get(Codec.DESCRIPTION)))) {
                i.description = str(h.get(Codec.DESCRIPTION));
                changed = true;
            }
            if (h.get(Codec.NEW_COMMENT) instanceof String) {
                addComment(i, i.owner, (String) h.get(Codec.NEW_COMMENT));
                changed = true;
            }
            if (h.get(Codec.FLAG) instanceof Boolean) i.flagged = (Boolean) h.get(Codec.FLAG);
            share(i, h);
            if (h.get(Codec.PUBLIC) instanceof Boolean) setPublic(i, (Boolean) h.get(Codec.PUBLIC));
            if (Boolean.TRUE.equals(h.get(Codec.DELETED))) {
                for (Long r : i.recipients()) unshare(i, r);
                i.sharedIds.clear();
                i.followIds.clear();
                i.isPublic = false;
                i.deleted = true;
                log("image " + i.oid + " deleted");
            } else if (changed) {
                distribute(i);
            }
        }
        Map<Object, Object> s = state(i);
        for (byte k : new byte[] {Codec.SHARE_NAMES, Codec.UNSHARE_NAMES, Codec.SHARE_IDS, Codec.UNSHARE_IDS})
            if (h.get(k) != null) s.put(k, h.get(k));
        toAccount(i.owner, Codec.message("updateMetadata", (byte) 1, id instanceof byte[] ? id : Codec.unhex(i.md5), s));
    }

    /** Applies the share lists 52-55 by element type: Long = account id (-1 = all), String = number or name ("*" = all). */
    private void share(Image i, Map<?, ?> h) {
        List<Long> add = new ArrayList<>(), remove = new ArrayList<>();
        for (byte k : new byte[] {Codec.SHARE_NAMES, Codec.SHARE_IDS, Codec.UNSHARE_NAMES, Codec.UNSHARE_IDS}) {
            boolean unshare = k == Codec.UNSHARE_NAMES || k == Codec.UNSHARE_IDS;
            for (Object o : list(h.get(k))) {
                Account a = o instanceof String ? store.byPhoneOrName((String) o) : null;
                if (unshare && (Long.valueOf(-1).equals(o) || "*".equals(o))) {
                    remove.addAll(i.sharedIds);
                    i.sharedNames.clear();
                } else if (o instanceof Long || a != null) {
                    (unshare ? remove : add).add(a != null ? a.id : (Long) o);
                } else if (o instanceof String) {
                    if (unshare) i.sharedNames.remove(o);
                    else i.sharedNames.add((String) o);
                }
            }
        }
        for (Long r : remove)
            if (!add.contains(r) && i.sharedIds.remove(r) && !i.followIds.contains(r)) unshare(i, r);
        for (Long r : add)
            if (r != i.owner && store.accounts.containsKey(r)) {
                boolean had = i.recipients().contains(r);
                i.sharedIds.add(r);
                if (!had) deliver(i, r);
            }
    }

    private void setPublic(Image i, boolean on) {
        if (i.isPublic == on) return;
        i.isPublic = on;
        if (on) {
            for (Account f : store.accounts.values())
                if (f.following.contains(i.owner) && f.id != i.owner) {
                    boolean had = i.recipients().contains(f.id);
                    i.followIds.add(f.id);
                    if (!had) deliver(i, f.id);
                }
        } else {
            for (Long f : new ArrayList<>(i.followIds)) {
                i.followIds.remove(f);
                if (!i.sharedIds.contains(f)) unshare(i, f);
            }
        }
    }

    /** updateMetadata type 18 {67 followed, 41 name}: stored and echoed to the follower's devices. */
    private void follow(Account acc, Long author, Map<?, ?> h) {
        Account a = store.accounts.get(author);
        if (!(h.get(Codec.FOLLOWED) instanceof Integer) || a == null || a == acc) {
            log("follow request for account " + author + " ignored");
            return;
        }
        boolean on = (Integer) h.get(Codec.FOLLOWED) != 0;
        if (on && acc.following.add(author)) { // the picture being looked at was copied by the client itself
            for (Image i : store.images.values()) if (i.owner == author && i.isPublic && !i.deleted) i.followIds.add(acc.id);
        } else if (!on) {
            acc.following.remove(author);
            for (Image i : store.images.values())
                if (i.owner == author && i.followIds.remove(acc.id) && !i.sharedIds.contains(acc.id)) unshare(i, acc.id);
        }
        toAccount(acc.id, Codec.message("updateMetadata", (byte) 18, author,
                Codec.table(Codec.FOLLOWED, on ? 1 : 0, Codec.OWNER, h.get(Codec.OWNER) instanceof String ? h.get(Codec.OWNER) : a.displayName())));
    }

    private void getObjects(Account acc, Device dev, byte category, List<?> ids, byte[] format) {
        for (Object id : ids) {
            if (category == 4 && id instanceof Long) {
                Account a = store.accounts.get(id);
                if (a != null && a.screenName != null)
                    to(dev, Codec.message("updateMetadata", (byte) 4, id, Codec.table(Codec.TITLE, a.screenName)));
            } else if (category == 17 && id instanceof Long) {
                Image i = store.images.get(id);
                if (i == null || i.deleted || !(i.isPublic || i.owner == acc.id || i.recipients().contains(acc.id))) continue;
                Map<Object, Object> r = new java.util.LinkedHashMap<>();
                for (byte k : format) {
                    Object v = k <= Codec.SQUARE ? bytes(i, k) : value(i, k);
                    if (v != null) r.put(k, v);
                }
                to(dev, Codec.message("updateMetadata", (byte) 17, i.oid, r));
            }
        }
    }

    /** browseGet: public pictures newest first; silent when the page would be empty. */
    private void browse(Device dev, Long requestId, int offset, int pageSize, int maxPageSize) {
        List<Image> all = new ArrayList<>();
        for (Image i : store.images.values()) if (i.isPublic && !i.deleted) all.add(i);
        all.sort((a, b) -> a.ticks != b.ticks ? Long.compare(b.ticks, a.ticks) : Long.compare(b.oid, a.oid));
        int n = pageSize > 0 ? pageSize : maxPageSize > 0 ? maxPageSize : 25, end = Math.min(all.size(), offset + n);
        if (offset < 0 || offset >= end) {
            log("browseGet: nothing at offset " + offset + " of " + all.size());
            return;
        }
        List<Object> records = new ArrayList<>();
        for (Image i : all.subList(offset, end)) records.add(Codec.table(Codec.OID, i.oid));
        to(dev, Codec.message("browseData", (byte) 0x10, requestId, offset, records, all.size(),
                (byte) (end == all.size() ? 0x08 : 0), 0, Codec.NULL_VECTOR));
    }

    // ---- picture state and its recipients ----

    private void addComment(Image i, long author, String text) {
        Comment last = i.comments.isEmpty() ? null : i.comments.get(i.comments.size() - 1);
        if (last != null && last.author == author && last.text.equals(text)) return; // a re-sent pending comment
        Comment c = new Comment();
        c.author = author;
        c.text = text;
        c.ticks = ticks();
        i.comments.add(c);
    }

    /** Type 7 to every device of a new recipient, with the QVGA picture. */
    private void deliver(Image i, long recipient) {
        Account r = store.accounts.get(recipient), owner = store.accounts.get(i.owner);
        String sender = null;
        for (Map.Entry<String, String> e : r.phonebook.entrySet())
            if (Store.samePhone(e.getKey(), owner.phone) && !e.getValue().isEmpty()) sender = e.getValue();
        Map<Object, Object> m = Codec.table(Codec.ACCOUNT, i.owner, Codec.PUBLIC, i.isPublic, Codec.TITLE, i.title,
                Codec.DESCRIPTION, i.description, Codec.COMMENTS, value(i, Codec.COMMENTS), Codec.OWNER, owner.displayName(),
                Codec.TIME, i.ticks, Codec.SENDER, sender != null ? sender : owner.displayName(), Codec.QVGA, bytes(i, Codec.QVGA));
        log("image " + i.oid + " shared to account " + recipient);
        toAccount(recipient, Codec.message("updateMetadata", (byte) 7, i.oid, m));
    }

    private void unshare(Image i, long recipient) {
        log("image " + i.oid + " removed from account " + recipient);
        toAccount(recipient, Codec.message("updateMetadata", (byte) 8, i.oid, Codec.table(Codec.OID, i.oid)));
    }

    /** Type 16 (title, description, comments) to all recipients. */
    private void distribute(Image i) {
        byte[] m = Codec.message("updateMetadata", (byte) 16, i.oid, Codec.table(Codec.TITLE, i.title,
                Codec.DESCRIPTION, i.description, Codec.COMMENTS, value(i, Codec.COMMENTS)));
        for (Long r : i.recipients()) toAccount(r, m);
    }

    /** The full state as sent to the owner in updateMetadata type 1. */
    private Map<Object, Object> state(Image i) {
        Map<Object, Object> m = new java.util.LinkedHashMap<>();
        for (byte k : new byte[] {Codec.OID, Codec.ACCOUNT, Codec.PUBLIC, Codec.FILE_NAME, Codec.TITLE, Codec.DESCRIPTION,
                Codec.COMMENTS, Codec.OWNER, Codec.TIME}) {
            Object v = value(i, k);
            if (v != null) m.put(k, v);
        }
        if (i.deleted) m.put(Codec.DELETED, true);
        return m;
    }

    private Object value(Image i, byte key) {
        switch (key) {
            case Codec.OID: return i.oid;
            case Codec.ACCOUNT: return i.owner;
            case Codec.PUBLIC: return i.isPublic;
            case Codec.FILE_NAME: return i.fileName;
            case Codec.TITLE: return i.title;
            case Codec.DESCRIPTION: return i.description;
            case Codec.DELETED: return i.deleted;
            case Codec.OWNER: return store.accounts.get(i.owner).displayName();
            case Codec.TIME: return i.ticks;
            case Codec.FLAG: return i.flagged;
            case Codec.TZ_OFFSET: return i.tzOffset;
            case Codec.COMMENTS: {
                if (i.comments.isEmpty()) return null;
                List<Object> l = new ArrayList<>();
                for (Comment c : i.comments) {
                    Account a = store.accounts.get(c.author);
                    l.add(Codec.table(Codec.ACCOUNT, c.author, Codec.TITLE, c.text, Codec.DELETED, false,
                            Codec.OWNER, a != null ? a.displayName() : "?", Codec.TIME, c.ticks));
                }
                return l;
            }
            default: return null;
        }
    }

    /** The picture in a size (original/full-res = the file), remembered so the delivered bytes map back to it. */
    private byte[] bytes(Image i, byte key) {
        File original = new File(dir, "images/" + i.oid + ".jpg"), sized = new File(dir, "images/" + i.oid + "_" + (-key) + ".jpg");
        try {
            byte[] b;
            if (key == Codec.ORIGINAL || key == Codec.FULL_RES) {
                b = Files.readAllBytes(original.toPath());
            } else if (sized.exists()) {
                b = Files.readAllBytes(sized.toPath());
            } else {
                b = scale(Files.readAllBytes(original.toPath()), key);
                if (b == null) return null;
                Files.write(sized.toPath(), b);
            }
            store.delivered.put(Codec.hex(Codec.md5(b)), i.oid);
            return b;
        } catch (IOException e) {
            log("image " + i.oid + " size " + key + ": " + e);
            return null;
        }
    }

    /** QVGA 320x240, small 176x144, mid 640x480, large 1024x768 (fit, never enlarged), small square 80x80 (centre crop). */
    static byte[] scale(byte[] file, byte key) throws IOException {
        int[] box = key == Codec.QVGA ? new int[] {320, 240} : key == Codec.SMALL ? new int[] {176, 144}
                : key == Codec.MID ? new int[] {640, 480} : key == Codec.LARGE ? new int[] {1024, 768}
                : key == Codec.SQUARE ? new int[] {80, 80} : null;
        if (box == null) return null;
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(file));
        if (src == null) return file; // not a picture ImageIO can read: hand out the file itself
        int w = src.getWidth(), h = src.getHeight(), x = 0, y = 0, cw = w, ch = h, tw, th;
        if (key == Codec.SQUARE) {
            cw = ch = Math.min(w, h);
            x = (w - cw) / 2;
            y = (h - ch) / 2;
            tw = th = 80;
        } else {
            double f = Math.min(1.0, Math.min((double) box[0] / w, (double) box[1] / h));
            tw = Math.max(1, (int) Math.round(w * f));
            th = Math.max(1, (int) Math.round(h * f));
        }
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(src, 0, 0, tw, th, x, y, x + cw, y + ch, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    private static long ticks() {
        return System.currentTimeMillis() * 1000 + 62168256000000000L;
    }

    private static String str(Object o) {
        return o instanceof String ? (String) o : null;
    }

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : new ArrayList<>();
    }
}
