// Part of the JSR-75 PIM stand-in (the phone's contact store): the javax.microedition.pim.ContactList
// that PIM.openPIMList returns, holding the contacts read from the phonebook file (format in PIM.java).
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

final class PhonebookContactList implements ContactList {

    private final int mode;
    private final Path path;
    private final List<String> lines = new ArrayList<>();
    private final List<PhonebookContact> contacts = new ArrayList<>();

    PhonebookContactList(int mode) throws PIMException {
        this.mode = mode;
        String name = System.getProperty("pim.phonebook", "").trim();
        path = name.isEmpty() ? null : Paths.get(name);
        try {
            if (path != null && Files.exists(path)) {
                lines.addAll(Files.readAllLines(path, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new PIMException("cannot read phonebook " + path + ": " + e);
        }
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = lines.get(i).trim().split(";", -1);
            if (fields[0].startsWith("#") || (fields.length == 1 && fields[0].isEmpty())) {
                continue;
            }
            if (fields.length > 3) {
                throw new PIMException("phonebook " + path + " line " + (i + 1) + ": more than three ';'-separated fields");
            }
            PhonebookContact contact = new PhonebookContact(this, i);
            if (!fields[0].trim().isEmpty()) {
                contact.addString(Contact.FORMATTED_NAME, 0, fields[0].trim());
            }
            for (String number : values(fields, 1)) {
                String lower = number.toLowerCase(Locale.ROOT);
                int attributes = lower.startsWith("fax:") ? Contact.ATTR_FAX : lower.startsWith("asst:") ? Contact.ATTR_ASST : 0;
                contact.addString(Contact.TEL, attributes, attributes == 0 ? number : number.substring(number.indexOf(':') + 1).trim());
            }
            for (String note : values(fields, 2)) {
                contact.addString(Contact.NOTE, 0, note);
            }
            contacts.add(contact);
        }
    }

    /** The non-empty values, trimmed, of the ','-separated field i of a line. */
    private static List<String> values(String[] fields, int i) {
        List<String> values = new ArrayList<>();
        for (String v : i < fields.length ? fields[i].split(",") : new String[0]) {
            if (!v.trim().isEmpty()) {
                values.add(v.trim());
            }
        }
        return values;
    }

    /**
     * Only these three fields count as supported here, whatever is asked; on a phone the set of
     * supported contact fields depends on its PIM implementation.
     */
    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL || field == Contact.NOTE;
    }

    public Enumeration items() {
        return Collections.enumeration(contacts);
    }

    public Enumeration items(PIMItem matching) {
        List<PhonebookContact> found = new ArrayList<>();
        for (PhonebookContact c : contacts) {
            if (c.matches((PhonebookContact) matching)) {
                found.add(c);
            }
        }
        return Collections.enumeration(found);
    }

    public Contact createContact() {
        return new PhonebookContact(this, -1);
    }

    /** Rewrites the file with the contact's line replaced. */
    synchronized void commit(PhonebookContact contact) throws PIMException {
        if (mode == PIM.READ_ONLY) {
            throw new SecurityException("PIM list was opened READ_ONLY");
        }
        // A contact made by createContact cannot be committed in this stub and gives PIMException,
        // unlike JSR-75, where commit adds the new item to its list.
        if (contact.line < 0) {
            throw new PIMException("contact is not in the phonebook");
        }
        lines.set(contact.line, contact.format());
        try {
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new PIMException("cannot write phonebook " + path + ": " + e);
        }
    }

    /**
     * Closing does nothing here, so the list stays usable afterwards, unlike JSR-75, where
     * operations on a closed list throw PIMException.
     */
    public void close() {
    }
}
