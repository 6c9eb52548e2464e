// Stand-in for javax.microedition.pim.PIM, the phone's JSR-75 PIM entry point: only the contact list,
// backed by a hand-written phonebook text file (format below).
/*
 * Phonebook file: named by system property pim.phonebook (unset, or no such file: an empty
 * phonebook), UTF-8, one contact a line:
 *   name;numbers;notes
 *   name     the contact's FORMATTED_NAME. Give every contact with numbers a name: ContactManager
 *            stops reading the phonebook at a contact without one (NullPointerException).
 *   numbers  TEL values separated by ','. "fax:" or "asst:" in front marks a fax (ATTR_FAX) or an
 *            assistant's number (ATTR_ASST); ContactManager ignores such numbers.
 *   notes    NOTE values separated by ','. ContactManager takes a contact with the note "imex:" or
 *            "exposure:" for an app user, and itself adds the note "imex:".
 * Trailing fields may be left out, and spaces around a value are ignored. Blank lines and lines
 * starting with '#' are skipped.
 *
 * Example:
 *   Bob Example;+15550100003,fax:+15550100004;met at the conference
 *
 * The file is read when a list is opened. commit() of a contact of a list opened READ_WRITE
 * rewrites the file with that contact's line replaced, e.g. after ContactManager marks Bob:
 *   Bob Example;+15550100003,fax:+15550100004;met at the conference,imex:
 * items(pattern) returns the contacts that, for each value of the pattern, have a value of the
 * same field containing it, ignoring case and spaces.
 *
 * ContactManager uses the PIM only when the system property microedition.pim.version is set
 * (e.g. -Dmicroedition.pim.version=1.0); this stand-in does not set it.
 */
package javax.microedition.pim;

public class PIM {

    /** List type: contacts. */
    public static final int CONTACT_LIST = 1;
    /** Open mode: read only. */
    public static final int READ_ONLY = 1;
    /** Open mode: read and write. */
    public static final int READ_WRITE = 3;

    private static final PIM INSTANCE = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return new PhonebookContactList(mode);
    }
}
