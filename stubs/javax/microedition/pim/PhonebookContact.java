// Part of the JSR-75 PIM stand-in (the phone's contact store): one phonebook contact, with the
// FORMATTED_NAME, TEL and NOTE fields of javax.microedition.pim.Contact.
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PhonebookContact implements Contact {

    /** One value of a field, with its attributes (ATTR_FAX, ATTR_ASST for TEL). */
    static final class Value {
        final String string;
        final int attributes;

        Value(String string, int attributes) {
            this.string = string;
            this.attributes = attributes;
        }
    }

    private final Map<Integer, List<Value>> fields = new LinkedHashMap<Integer, List<Value>>();

    /** The list this contact belongs to; set when the list is opened or the contact created. */
    PhonebookContactList list;
    /** The file line this contact was read from or last written as; null for a new contact. */
    String line;
    /** Index of that line in the file when it was read or written. */
    int lineIndex = -1;

    static boolean isSupported(int field) {
        return field == FORMATTED_NAME || field == TEL || field == NOTE;
    }

    private List<Value> values(int field) {
        if (!isSupported(field)) {
            throw new IllegalArgumentException("PIM stand-in: field " + field
                                               + " is not supported (only FORMATTED_NAME, TEL, NOTE)");
        }
        List<Value> values = fields.get(Integer.valueOf(field));
        if (values == null) {
            values = new ArrayList<Value>();
            fields.put(Integer.valueOf(field), values);
        }
        return values;
    }

    /** Field numbers that hold values, for matching. */
    Iterable<Integer> fieldsWithValues() {
        final List<Integer> result = new ArrayList<Integer>();
        for (Map.Entry<Integer, List<Value>> e : fields.entrySet()) {
            if (!e.getValue().isEmpty()) result.add(e.getKey());
        }
        return result;
    }

    List<Value> valueList(int field) {
        return values(field);
    }

    void add(int field, int attributes, String value) {
        values(field).add(new Value(value, attributes));
    }

    public int countValues(int field) {
        return values(field).size();
    }

    public String getString(int field, int index) {
        return values(field).get(index).string; // IndexOutOfBoundsException as in JSR-75
    }

    public int getAttributes(int field, int index) {
        return values(field).get(index).attributes;
    }

    public void addString(int field, int attributes, String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        if (field == FORMATTED_NAME && countValues(FORMATTED_NAME) > 0) {
            throw new IllegalStateException("PIM stand-in: FORMATTED_NAME holds a single value");
        }
        add(field, attributes, value);
    }

    public void commit() throws PIMException {
        if (list == null) {
            throw new PIMException("contact belongs to no list");
        }
        list.commit(this);
    }

    public String toString() {
        return "Contact[" + PhonebookFile.format(this) + "]";
    }
}
