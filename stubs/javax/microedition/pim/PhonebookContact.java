// Part of the JSR-75 PIM stand-in (the phone's contact store): one phonebook contact, with the
// FORMATTED_NAME, TEL and NOTE fields of javax.microedition.pim.Contact.
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PhonebookContact implements Contact {

    private final Map<Integer, List<String>> strings = new HashMap<>();
    private final Map<Integer, List<Integer>> attributes = new HashMap<>();
    private final PhonebookContactList list;
    /** Index of the contact's line in the file; -1 for a contact made by createContact. */
    final int line;

    PhonebookContact(PhonebookContactList list, int line) {
        this.list = list;
        this.line = line;
    }

    private static <T> List<T> values(Map<Integer, List<T>> map, int field) {
        return map.computeIfAbsent(field, f -> new ArrayList<>());
    }

    public int countValues(int field) {
        return values(strings, field).size();
    }

    public String getString(int field, int index) {
        return values(strings, field).get(index);
    }

    public int getAttributes(int field, int index) {
        return values(attributes, field).get(index);
    }

    public void addString(int field, int attributes, String value) {
        values(strings, field).add(value);
        values(this.attributes, field).add(attributes);
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    /** True when, for each value of the pattern, this contact has one of the same field containing it. */
    boolean matches(PhonebookContact pattern) {
        for (Map.Entry<Integer, List<String>> e : pattern.strings.entrySet()) {
            for (String wanted : e.getValue()) {
                if (values(strings, e.getKey()).stream().noneMatch(have -> normalize(have).contains(normalize(wanted)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Lower case without spaces, so that "+15550100005" finds "+1 555 0100005". */
    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("\\s", "");
    }

    /** The contact's file line: name;numbers, then ;notes when it has any. */
    String format() {
        StringBuilder s = new StringBuilder(countValues(FORMATTED_NAME) > 0 ? getString(FORMATTED_NAME, 0) : "").append(';');
        for (int i = 0; i < countValues(TEL); i++) {
            int a = getAttributes(TEL, i);
            s.append(i > 0 ? "," : "").append((a & ATTR_FAX) != 0 ? "fax:" : (a & ATTR_ASST) != 0 ? "asst:" : "").append(getString(TEL, i));
        }
        for (int i = 0; i < countValues(NOTE); i++) {
            s.append(i > 0 ? ',' : ';').append(getString(NOTE, i));
        }
        return s.toString();
    }
}
