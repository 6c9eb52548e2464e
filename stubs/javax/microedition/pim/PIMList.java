// Stand-in for javax.microedition.pim.PIMList of the phone's JSR-75 PIM API
// (only the members ContactManager calls).
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    boolean isSupportedField(int field);

    /** All items of the list, as read when the list was opened. */
    Enumeration items() throws PIMException;

    /** Items whose fields contain every value set in matching (see PIM.java). */
    Enumeration items(PIMItem matching) throws PIMException;

    void close() throws PIMException;
}
