// Stand-in for javax.microedition.pim.ContactList of the phone's JSR-75 PIM API
// (only the members ContactManager calls).
package javax.microedition.pim;

public interface ContactList extends PIMList {

    /** A new, empty contact of this list; it reaches the phonebook file only when committed. */
    Contact createContact();
}
