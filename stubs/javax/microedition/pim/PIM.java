// Stand-in for javax.microedition.pim.PIM, the phone's JSR-75 PIM entry point: only the contact list,
// backed by a hand-written phonebook text file (format below).
/*
 * Phonebook file
 * --------------
 * Path: system property pim.phonebook (e.g. -Dpim.phonebook=phonebook.txt). Property unset or
 * empty, or no such file: an empty phonebook. Encoding UTF-8.
 *
 * One contact per line:     name;numbers;notes
 *   name     the contact's FORMATTED_NAME. It may be left empty (no name), but ContactManager
 *            then stops reading the phonebook at that contact (NullPointerException), so give
 *            every contact that has numbers a name.
 *   numbers  TEL values separated by ',' (optional). A number may be prefixed "fax:" (ATTR_FAX)
 *            or "asst:" (ATTR_ASST, an assistant's number); ContactManager ignores such numbers.
 *   notes    NOTE values separated by ',' (optional). ContactManager takes a contact with the
 *            exact note "imex:" or "exposure:" for an app user, and itself adds the note "imex:".
 * Trailing fields may be left out. Spaces around a value are ignored, and empty values are
 * dropped. Inside a value write '\;' for ';', '\,' for ',', '\\' for '\' (and '\#' for a '#'
 * that starts the line). Blank lines and lines starting with '#' are ignored. A line with more
 * than three ';'-separated fields makes openPIMList throw a PIMException naming the line.
 *
 * Example:
 *   # name;numbers;notes
 *   Alice Example;+15550100002
 *   Bob Example;+15550100003,fax:+15550100004;met at the conference
 *   Carol Example;+1 555 0100005;imex:
 *   Dave Example;asst:+15550100007,+15550100008
 *
 * Writing: commit() of a contact from a list opened READ_WRITE rewrites that contact's line in
 * the form above, keeping every other line (comments and blank lines included); a committed new
 * contact is appended. After ContactManager marks Bob, his line reads
 *   Bob Example;+15550100003,fax:+15550100004;met at the conference,imex:
 * The file is replaced through a temporary file and a rename. If the contact's line was changed
 * in the file since the list was opened, commit() throws PIMException rather than overwrite it.
 * commit() on a list opened READ_ONLY throws SecurityException, as on a phone.
 *
 * Reading: the file is read once, by openPIMList. items() returns every contact; items(pattern)
 * returns those that, for every value set in the pattern, have a value of the same field
 * containing it, ignoring case (and, for TEL, whitespace: "+15550100005" finds
 * "+1 555 0100005"); a non-zero attribute set in the pattern must be present too.
 *
 * Supported fields: FORMATTED_NAME, TEL, NOTE. ContactManager uses the PIM only when the system
 * property microedition.pim.version is set (e.g. -Dmicroedition.pim.version=1.0); this stand-in
 * does not set it.
 */
package javax.microedition.pim;

public abstract class PIM {

    /** List type: contacts (the only type this stand-in provides). */
    public static final int CONTACT_LIST = 1;
    /** Open mode: read only. */
    public static final int READ_ONLY = 1;
    /** Open mode: read and write. */
    public static final int READ_WRITE = 3;

    private static final PIM INSTANCE = new PIM() {
        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("PIM stand-in: only CONTACT_LIST is available, not list type "
                                       + pimListType);
            }
            // 2 is JSR-75 WRITE_ONLY, accepted so that every JSR-75 mode is.
            if (mode != READ_ONLY && mode != READ_WRITE && mode != 2) {
                throw new IllegalArgumentException("PIM stand-in: invalid mode " + mode);
            }
            return new PhonebookContactList(mode, PhonebookFile.load());
        }
    };

    protected PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
