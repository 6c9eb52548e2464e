// Stand-in for javax.microedition.pim.Contact of the phone's JSR-75 PIM API
// (only the members ContactManager uses, with the JSR-75 numeric values).
package javax.microedition.pim;

public interface Contact extends PIMItem {

    /** Telephone number attribute: assistant's number. */
    int ATTR_ASST = 1;
    /** Telephone number attribute: fax number. */
    int ATTR_FAX = 4;

    /** Field: formatted name (one value). */
    int FORMATTED_NAME = 105;
    /** Field: note (any number of values). */
    int NOTE = 108;
    /** Field: telephone number (any number of values, each with attributes). */
    int TEL = 115;
}
