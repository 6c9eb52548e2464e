// Part of the JSR-75 PIM stand-in (the phone's contact store): reads and rewrites the phonebook
// text file named by system property pim.phonebook (format in PIM.java).
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class PhonebookFile {

    static final String PROPERTY = "pim.phonebook";

    /** Serializes commits, so two of them never rewrite the file at once. */
    private static final Object LOCK = new Object();

    private PhonebookFile() {
    }

    /** The phonebook file, or null when the property is unset or empty. */
    private static Path path() {
        final String name = System.getProperty(PROPERTY);
        return name == null || name.trim().length() == 0 ? null : Paths.get(name.trim());
    }

    private static List<String> readLines(Path path) throws PIMException {
        if (path == null || !Files.exists(path)) {
            return new ArrayList<String>();
        }
        try {
            final List<String> lines = new ArrayList<String>(Files.readAllLines(path, StandardCharsets.UTF_8));
            if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF")) {
                lines.set(0, lines.get(0).substring(1));
            }
            return lines;
        } catch (IOException e) {
            throw new PIMException("cannot read phonebook " + path + ": " + e);
        }
    }

    /** Every contact of the file, each remembering its line. */
    static List<PhonebookContact> load() throws PIMException {
        final Path path = path();
        final List<String> lines = readLines(path);
        final List<PhonebookContact> contacts = new ArrayList<PhonebookContact>();
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i);
            if (!isContactLine(line)) continue;
            final PhonebookContact contact = new PhonebookContact();
            try {
                parse(line, contact);
            } catch (IllegalArgumentException e) {
                throw new PIMException("phonebook " + path + " line " + (i + 1) + ": " + e.getMessage());
            }
            contact.line = line;
            contact.lineIndex = i;
            contacts.add(contact);
        }
        return contacts;
    }

    /** Writes the contact to the file: replaces its line, or appends it when it is new. */
    static void commit(PhonebookContact contact) throws PIMException {
        synchronized (LOCK) {
            final Path path = path();
            if (path == null) {
                throw new PIMException("no phonebook file: system property " + PROPERTY + " is not set");
            }
            final List<String> lines = readLines(path);
            final String newLine = format(contact);
            int index;
            if (contact.line == null) {
                lines.add(newLine);
                index = lines.size() - 1;
            } else {
                index = contact.lineIndex;
                if (index < 0 || index >= lines.size() || !lines.get(index).equals(contact.line)) {
                    index = lines.indexOf(contact.line);
                }
                if (index < 0) {
                    throw new PIMException("phonebook " + path + " no longer has the line '" + contact.line
                                           + "'; not overwriting it");
                }
                lines.set(index, newLine);
            }
            write(path, lines);
            contact.line = newLine;
            contact.lineIndex = index;
        }
    }

    private static void write(Path path, List<String> lines) throws PIMException {
        Path tmp = null;
        try {
            final Path dir = path.toAbsolutePath().getParent();
            tmp = Files.createTempFile(dir, path.getFileName().toString(), ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            tmp = null;
        } catch (IOException e) {
            throw new PIMException("cannot write phonebook " + path + ": " + e);
        } finally {
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                    // the write already failed; that error is the one reported
                }
            }
        }
    }

    static boolean isContactLine(String line) {
        final String t = line.trim();
        return t.length() > 0 && t.charAt(0) != '#';
    }

    // ---- line format: name;numbers;notes, values separated by ',', '\' escapes the next char

    /** Fills contact from a line; IllegalArgumentException describes a malformed line. */
    static void parse(String line, PhonebookContact contact) {
        final List<String> fields = split(line, ';');
        if (fields.size() > 3) {
            throw new IllegalArgumentException("more than three ';'-separated fields (write '\\;' for a ';' in a value): "
                                               + line);
        }
        final String name = unescape(fields.get(0).trim());
        if (name.length() > 0) {
            contact.add(Contact.FORMATTED_NAME, 0, name);
        }
        if (fields.size() > 1) {
            for (String raw : split(fields.get(1), ',')) {
                String value = raw.trim();
                int attributes = 0;
                boolean prefix = true;
                while (prefix) {
                    final String lower = value.toLowerCase();
                    if (lower.startsWith("fax:")) {
                        attributes |= Contact.ATTR_FAX;
                        value = value.substring(4).trim();
                    } else if (lower.startsWith("asst:")) {
                        attributes |= Contact.ATTR_ASST;
                        value = value.substring(5).trim();
                    } else {
                        prefix = false;
                    }
                }
                value = unescape(value);
                if (value.length() > 0) {
                    contact.add(Contact.TEL, attributes, value);
                }
            }
        }
        if (fields.size() > 2) {
            for (String raw : split(fields.get(2), ',')) {
                final String value = unescape(raw.trim());
                if (value.length() > 0) {
                    contact.add(Contact.NOTE, 0, value);
                }
            }
        }
    }

    /**
     * The line for a contact; empty trailing fields are left out, and values are trimmed (reading
     * ignores surrounding spaces anyway).
     */
    static String format(PhonebookContact contact) {
        final StringBuilder name = new StringBuilder();
        if (contact.countValues(Contact.FORMATTED_NAME) > 0) {
            name.append(escape(contact.getString(Contact.FORMATTED_NAME, 0).trim()));
            if (name.length() > 0 && name.charAt(0) == '#') {
                name.insert(0, '\\');
            }
        }
        final StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
            if (numbers.length() > 0) numbers.append(',');
            final int attributes = contact.getAttributes(Contact.TEL, i);
            if ((attributes & Contact.ATTR_FAX) != 0) numbers.append("fax:");
            if ((attributes & Contact.ATTR_ASST) != 0) numbers.append("asst:");
            numbers.append(escape(contact.getString(Contact.TEL, i).trim()));
        }
        final StringBuilder notes = new StringBuilder();
        for (int i = 0; i < contact.countValues(Contact.NOTE); i++) {
            if (notes.length() > 0) notes.append(',');
            notes.append(escape(contact.getString(Contact.NOTE, i).trim()));
        }
        final StringBuilder line = new StringBuilder(name);
        if (numbers.length() > 0 || notes.length() > 0) {
            line.append(';').append(numbers);
        }
        if (notes.length() > 0) {
            line.append(';').append(notes);
        }
        if (line.length() == 0) {
            line.append(';'); // a contact with no values still needs a non-blank line
        }
        return line.toString();
    }

    /** Splits at unescaped separators, leaving the escapes in the parts. */
    private static List<String> split(String s, char separator) {
        final List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '\\') {
                i++; // the escaped char never separates
            } else if (c == separator) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        final StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (++i == s.length()) {
                    throw new IllegalArgumentException("'\\' at the end of a value (write '\\\\' for a '\\'): " + s);
                }
                c = s.charAt(i);
            }
            b.append(c);
        }
        return b.toString();
    }

    private static String escape(String s) {
        final StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '\\' || c == ';' || c == ',') {
                b.append('\\').append(c);
            } else if (c == '\r' || c == '\n') {
                b.append(' '); // a line holds one contact
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
