// Stand-in for javax.microedition.pim.ContactList of the phone's JSR-75 PIM API
// (only the members ContactManager calls).
package javax.microedition.pim;

public interface ContactList extends PIMList {

    /** A new, empty contact of this list, used as a search pattern. */
    Contact createContact();
}
