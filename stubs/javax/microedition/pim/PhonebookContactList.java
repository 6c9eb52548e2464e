// Part of the JSR-75 PIM stand-in (the phone's contact store): the javax.microedition.pim.ContactList
// that PIM.openPIMList returns, holding the contacts read from the phonebook file.
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

final class PhonebookContactList implements ContactList {

    private final int mode;
    private final List<PhonebookContact> contacts;
    private boolean closed;

    PhonebookContactList(int mode, List<PhonebookContact> contacts) {
        this.mode = mode;
        this.contacts = contacts;
        for (PhonebookContact c : contacts) {
            c.list = this;
        }
    }

    public boolean isSupportedField(int field) {
        return PhonebookContact.isSupported(field);
    }

    private synchronized void checkReadable() throws PIMException {
        if (closed) throw new PIMException("PIM list is closed");
        if (mode != PIM.READ_ONLY && mode != PIM.READ_WRITE) {
            throw new SecurityException("PIM list was opened write-only");
        }
    }

    public synchronized Enumeration items() throws PIMException {
        checkReadable();
        return Collections.enumeration(new ArrayList<PhonebookContact>(contacts));
    }

    public synchronized Enumeration items(PIMItem matching) throws PIMException {
        if (matching == null) throw new NullPointerException("matching");
        if (!(matching instanceof PhonebookContact)) {
            throw new IllegalArgumentException("matching item is not a contact of this PIM");
        }
        checkReadable();
        final PhonebookContact pattern = (PhonebookContact) matching;
        final List<PhonebookContact> found = new ArrayList<PhonebookContact>();
        for (PhonebookContact c : contacts) {
            if (matches(c, pattern)) found.add(c);
        }
        return Collections.enumeration(found);
    }

    /** True when, for every value in the pattern, the contact has a value containing it. */
    private static boolean matches(PhonebookContact contact, PhonebookContact pattern) {
        for (Integer field : pattern.fieldsWithValues()) {
            final int f = field.intValue();
            for (PhonebookContact.Value wanted : pattern.valueList(f)) {
                boolean hit = false;
                for (PhonebookContact.Value have : contact.valueList(f)) {
                    if ((have.attributes & wanted.attributes) == wanted.attributes
                        && normalize(f, have.string).contains(normalize(f, wanted.string))) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) return false;
            }
        }
        return true;
    }

    /** Lower case; numbers also lose their whitespace. */
    private static String normalize(int field, String s) {
        String result = s.toLowerCase(Locale.ROOT);
        if (field == Contact.TEL) {
            final StringBuilder b = new StringBuilder(result.length());
            for (int i = 0; i < result.length(); i++) {
                if (!Character.isWhitespace(result.charAt(i))) b.append(result.charAt(i));
            }
            result = b.toString();
        }
        return result;
    }

    public synchronized Contact createContact() {
        final PhonebookContact contact = new PhonebookContact();
        contact.list = this;
        return contact;
    }

    synchronized void commit(PhonebookContact contact) throws PIMException {
        if (closed) throw new PIMException("PIM list is closed");
        if (mode == PIM.READ_ONLY) {
            throw new SecurityException("PIM list was opened READ_ONLY");
        }
        final boolean isNew = contact.line == null;
        PhonebookFile.commit(contact);
        if (isNew) contacts.add(contact);
    }

    public synchronized void close() throws PIMException {
        if (closed) throw new PIMException("PIM list is already closed");
        closed = true;
    }
}
