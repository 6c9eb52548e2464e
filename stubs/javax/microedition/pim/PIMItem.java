// Stand-in for javax.microedition.pim.PIMItem of the phone's JSR-75 PIM API
// (only the members ContactManager calls).
package javax.microedition.pim;

public interface PIMItem {

    int countValues(int field);

    String getString(int field, int index);

    int getAttributes(int field, int index);

    void addString(int field, int attributes, String value);

    void commit() throws PIMException;
}
