// Stand-in for the image exchange service: its state (accounts, devices with durable outboxes,
// images), kept in <dataDir>/state.ser.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        long id;
        String imei, phone, webUser, webPassword, screenName;
        final List<Device> devices = new ArrayList<>();
        final Map<String, String> phonebook = new LinkedHashMap<>(); // number -> name, from "updates"
        final Set<Long> following = new LinkedHashSet<>();

        String displayName() { return screenName != null ? screenName : webUser; }
    }

    static final class Device implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, account;
        String password, platform;
        boolean confirmed;
        final LinkedList<byte[]> outbox = new LinkedList<>(); // message bodies for the account topic
    }

    static final class Comment implements Serializable {
        private static final long serialVersionUID = 1L;
        long author, ticks;
        String text;
    }

    static final class Image implements Serializable {
        private static final long serialVersionUID = 1L;
        long oid, owner, ticks;
        String md5, fileName, title, description;
        Integer tzOffset;
        boolean isPublic, deleted, flagged;
        final List<Comment> comments = new ArrayList<>();
        final Set<Long> sharedIds = new LinkedHashSet<>(), followIds = new LinkedHashSet<>();
        final Set<String> sharedNames = new LinkedHashSet<>(); // names/numbers with no account

        Set<Long> recipients() {
            Set<Long> r = new LinkedHashSet<>(sharedIds);
            r.addAll(followIds);
            return r;
        }
    }

    long nextAccount = 1001, nextDevice = 101, nextOid = 5001;
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Image> images = new LinkedHashMap<>();
    final Map<String, Long> delivered = new HashMap<>(); // MD5 hex of image bytes sent out -> oid
    final List<String> records = new ArrayList<>();       // registration statuses, client events

    Account byImei(String imei) {
        for (Account a : accounts.values()) if (imei.equals(a.imei)) return a;
        return null;
    }

    Account byPhone(String number) {
        for (Account a : accounts.values()) if (samePhone(a.phone, number)) return a;
        return null;
    }

    /** A share target given as text: a phone number, else a screen name. */
    Account byPhoneOrName(String s) {
        Account a = byPhone(s);
        if (a == null)
            for (Account b : accounts.values()) if (b.screenName != null && b.screenName.equalsIgnoreCase(s.trim())) return b;
        return a;
    }

    Device device(long id) {
        for (Account a : accounts.values()) for (Device d : a.devices) if (d.id == id) return d;
        return null;
    }

    Image ownImage(long account, String md5) {
        for (Image i : images.values()) if (i.owner == account && i.md5.equals(md5)) return i;
        return null;
    }

    /** Same number if the digits agree, or one ends with the other (at least 7 digits). */
    static boolean samePhone(String a, String b) {
        if (a == null || b == null) return false;
        String x = a.replaceAll("[^0-9]", ""), y = b.replaceAll("[^0-9]", "");
        if (x.length() < y.length()) { String t = x; x = y; y = t; }
        return y.length() > 0 && (x.equals(y) || (y.length() >= 7 && x.endsWith(y)));
    }

    static Store load(File f) {
        if (f.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                return (Store) in.readObject();
            } catch (Exception e) {
                ImageService.log("state " + f + " unreadable (" + e + "), starting empty");
            }
        }
        return new Store();
    }

    void save(File f) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
