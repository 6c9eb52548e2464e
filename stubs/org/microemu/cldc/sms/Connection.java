// Stand-in for the phone's SMS sending (JSR-120 "sms://" MessageConnection): replaces MicroEmulator's no-op
// org.microemu.cldc.sms.Connection and hands each sent text to the image-exchange service stand-in over HTTP.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * MicroEmulator's Connector.open("sms://...") makes a fresh instance of this class and calls
 * {@link #open(String)}. Sending POSTs the text (UTF-8 body) to the URL in system property
 * sms.gateway (default http://127.0.0.1:8080/sms) with the query parameters from (system
 * property sms.sender, default +15550100001) and to (the destination number). Receiving is not
 * supported.
 */
public class Connection implements MessageConnection, ClosedConnection {

    static final String DEFAULT_GATEWAY = "http://127.0.0.1:8080/sms";
    static final String DEFAULT_SENDER = "+15550100001";
    private static final String SCHEME = "sms://";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** "sms://number[:port]" this connection sends to, or null when opened without a number. */
    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name == null || !name.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not an sms:// URL: " + name);
        }
        address = number(name).length() > 0 ? name : null;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new SmsTextMessage(address);
        }
        throw new IllegalArgumentException("SMS stand-in: only " + TEXT_MESSAGE + " messages, not " + type);
    }

    /** Not used by the app: one segment per text message. */
    public int numberOfSegments(Message message) {
        return message instanceof SmsTextMessage ? 1 : 0;
    }

    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("SMS stand-in: receiving messages is not supported");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        if (listener != null) {
            throw new IOException("SMS stand-in: receiving messages is not supported");
        }
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        if (closed) throw new IOException("SMS connection is closed");
        if (message == null) throw new NullPointerException("message");
        if (!(message instanceof SmsTextMessage)) {
            throw new IllegalArgumentException("SMS stand-in: not a message of this connection: " + message);
        }
        final String to = message.getAddress() == null ? "" : number(message.getAddress());
        if (to.length() == 0) {
            throw new IllegalArgumentException("SMS message has no destination number: " + message.getAddress());
        }
        final String text = ((SmsTextMessage) message).getPayloadText();
        post(to, text == null ? "" : text);
    }

    public void close() throws IOException {
        closed = true;
    }

    /** The number in "sms://number[:port]" (or in a bare "number[:port]"). */
    private static String number(String address) {
        String s = address.startsWith(SCHEME) ? address.substring(SCHEME.length()) : address;
        final int port = s.indexOf(':');
        if (port >= 0) s = s.substring(0, port);
        return s.trim();
    }

    private static void post(String to, String text) throws IOException {
        final String gateway = System.getProperty("sms.gateway", DEFAULT_GATEWAY);
        final String from = System.getProperty("sms.sender", DEFAULT_SENDER);
        final String url = gateway + (gateway.indexOf('?') < 0 ? "?" : "&")
                           + "from=" + URLEncoder.encode(from, "UTF-8")
                           + "&to=" + URLEncoder.encode(to, "UTF-8");
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        final int code;
        final String reason;
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(CONNECT_TIMEOUT_MS);
            http.setReadTimeout(READ_TIMEOUT_MS);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            http.setFixedLengthStreamingMode(body.length);
            final OutputStream out = http.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            code = http.getResponseCode();
            reason = http.getResponseMessage();
            drain(code >= 400 ? http.getErrorStream() : http.getInputStream());
        } catch (IOException e) {
            throw new IOException("SMS gateway " + url + " failed: " + e, e);
        } finally {
            if (http != null) http.disconnect();
        }
        if (code < 200 || code > 299) {
            throw new IOException("SMS gateway " + url + " replied HTTP " + code + " " + reason);
        }
    }

    /** Reads and drops a reply body; the status code alone decides the outcome. */
    private static void drain(InputStream in) {
        if (in == null) return;
        try {
            final byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // discard
            }
        } catch (IOException ignored) {
            // the reply status was already received
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }

    /** The text message of this stand-in: address and payload, no timestamp (never received). */
    static final class SmsTextMessage implements TextMessage {
        private String address;
        private String payload;

        SmsTextMessage(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }

        public String toString() {
            return "TextMessage[to " + address + ": " + payload + "]";
        }
    }
}
