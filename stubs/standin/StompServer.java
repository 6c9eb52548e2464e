// Stand-in for the image exchange service: its STOMP 1.0 broker over TLS, speaking exactly the
// phone client's dialect (LF only, binary MESSAGE bodies with content-length, non-standard PING).
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

final class StompServer implements Runnable {
    static final String RST = "/topic/exposure.RST", SAT = "/topic/exposure.SAT.", SMQ = "/queue/exposure.SMQ";
    static final String BAD_LOGIN = "java.lang.SecurityException: User name or password is invalid.";
    private static final Pattern SELECTOR = Pattern.compile("JMSCorrelationID\\s*=\\s*'([^']*)'");

    private final ImageService svc;
    final ServerSocket server;
    final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();

    StompServer(ImageService svc, SSLContext tls, int port) throws IOException {
        this.svc = svc;
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this, "stomp-accept").start();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Session s = new Session(server.accept());
                sessions.add(s);
                Thread t = new Thread(s, "stomp-" + s.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) ImageService.log("STOMP accept failed: " + e);
            }
        }
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) s.close();
    }

    /** Sends a registration reply to the sessions subscribed with that correlation id; false if none. */
    boolean publishRegistration(String correlationId, byte[] body) {
        boolean sent = false;
        for (Session s : sessions)
            if (correlationId.equals(s.correlationId)) {
                try {
                    s.message(RST, "correlation-id:" + correlationId + "\n", body);
                    sent = true;
                } catch (IOException e) {
                    s.close();
                }
            }
        return sent;
    }

    final class Session implements Runnable {
        final int id = ids.incrementAndGet();
        private final Socket socket;
        private InputStream in;
        private OutputStream out;
        volatile Store.Device device;   // set by CONNECT with valid credentials
        volatile String correlationId;  // registration-topic selector
        volatile boolean open = true;
        private boolean pumping;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                in = new BufferedInputStream(socket.getInputStream());
                synchronized (this) {
                    out = new BufferedOutputStream(socket.getOutputStream());
                }
                ImageService.log("STOMP #" + id + " connection from " + socket.getRemoteSocketAddress());
                while (open) {
                    String command = line(true);
                    if (command == null) break;
                    Map<String, String> headers = new HashMap<>();
                    String header;
                    while ((header = line(false)) != null && !header.isEmpty()) {
                        int p = header.indexOf(':');
                        if (p > 0) headers.put(header.substring(0, p).trim(), header.substring(p + 1).trim());
                    }
                    if (header == null) break;
                    byte[] body = body(headers.get("content-length"));
                    if (body == null) break;
                    frame(command, headers, body);
                }
            } catch (Exception e) {
                if (open) ImageService.log("STOMP #" + id + " " + e);
            } finally {
                close();
            }
        }

        /** A line up to LF (CR dropped); a NUL also ends it. Blank lines are skipped if asked. Null at EOF. */
        private String line(boolean skipBlank) throws IOException {
            StringBuilder b = new StringBuilder();
            while (true) {
                int c = in.read();
                if (c == -1) return null;
                if (c == '\n' || c == 0) {
                    if (b.length() > 0 || !skipBlank) return b.toString();
                } else if (c != '\r') {
                    b.append((char) c);
                }
            }
        }

        private byte[] body(String contentLength) throws IOException {
            int c;
            if (contentLength != null) {
                byte[] b = new byte[Integer.parseInt(contentLength.trim())];
                new DataInputStream(in).readFully(b);
                while ((c = in.read()) != 0 && c != -1) { } // up to the frame's NUL
                return b;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while ((c = in.read()) > 0) b.write(c);
            return c == -1 ? null : b.toByteArray();
        }

        private void frame(String command, Map<String, String> h, byte[] body) throws IOException {
            String dest = h.get("destination");
            if (!command.equals("SEND"))
                ImageService.log("STOMP< #" + id + " " + command + (dest != null ? " " + dest : "")
                        + (h.containsKey("login") ? " login=" + h.get("login") : "")
                        + (h.containsKey("selector") ? " selector=" + h.get("selector") : "")
                        + (h.containsKey("activemq.subscriptionName") ? " name=" + h.get("activemq.subscriptionName") : ""));
            switch (command) {
                case "CONNECT":
                case "STOMP":
                    String login = h.get("login"), passcode = h.get("passcode");
                    if (!("new".equals(login) && "account".equals(passcode))) {
                        device = svc.authenticate(passcode, login, h.get("client-id"));
                        if (device == null) {
                            ImageService.log("STOMP> #" + id + " ERROR (bad credentials), closing");
                            raw("ERROR\nmessage:invalid login\n\n" + BAD_LOGIN + "\0");
                            close();
                            return;
                        }
                    }
                    ImageService.log("STOMP> #" + id + " CONNECTED" + (device == null ? " (registration session)"
                            : " account " + device.account + " device " + device.id));
                    raw("CONNECTED\nsession:standin-" + id + "\n\n\0");
                    break;
                case "SUBSCRIBE":
                    if (RST.equals(dest)) {
                        Matcher m = SELECTOR.matcher(String.valueOf(h.get("selector")));
                        correlationId = m.find() ? m.group(1) : null;
                        svc.registrationSubscribed(this);
                    } else if (device != null && (SAT + device.account).equals(dest)) {
                        svc.subscribe(this);
                        startPump();
                    } else {
                        ImageService.log("STOMP #" + id + " subscription to " + dest + " ignored");
                    }
                    break;
                case "UNSUBSCRIBE":
                    if (RST.equals(dest)) correlationId = null;
                    else svc.unsubscribe(this);
                    break;
                case "SEND":
                    if (device != null && SMQ.equals(dest)) svc.onMessage(device, body);
                    else ImageService.log("STOMP< #" + id + " SEND to " + dest + " ignored (" + body.length + " bytes)");
                    break;
                case "DISCONNECT":
                    close();
                    break;
                default: // PING and anything else: nothing to do
            }
        }

        private synchronized void startPump() {
            if (pumping) return;
            pumping = true;
            Thread t = new Thread(() -> {
                try {
                    byte[] m;
                    while ((m = svc.next(this)) != null) {
                        message(SAT + device.account, "", m);
                        svc.sent(this, m);
                    }
                } catch (Exception e) {
                    if (open) ImageService.log("STOMP #" + id + " send failed: " + e);
                    close();
                }
            }, "stomp-pump-" + id);
            t.setDaemon(true);
            t.start();
        }

        void message(String destination, String extraHeaders, byte[] body) throws IOException {
            String summary;
            try {
                summary = Codec.show(Codec.parse(body));
            } catch (IOException e) {
                summary = body.length + " bytes";
            }
            ImageService.log("STOMP> #" + id + " MESSAGE " + destination + " " + summary);
            synchronized (this) {
                out.write(("MESSAGE\ndestination:" + destination + "\n" + extraHeaders + "message-id:ID:standin-"
                        + svc.nextMessageId() + "\ncontent-length:" + body.length + "\n\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.write(0);
                out.flush();
            }
        }

        private synchronized void raw(String frame) throws IOException {
            out.write(frame.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        void close() {
            if (!open) return;
            open = false;
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            svc.unsubscribe(this);
            ImageService.log("STOMP #" + id + " closed");
        }
    }
}
