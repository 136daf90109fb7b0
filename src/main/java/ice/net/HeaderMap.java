/*
 * Keeps header fields as two parallel Vectors, so index i of names and of values is one field and
 * arrival order is kept. Lookups scan every entry with equalsIgnoreCase, so "content-length" finds
 * "Content-Length", and a name may appear more than once.
 */
package ice.net;

import java.util.Vector;

/**
 * An ordered list of header fields; names are compared without regard to case.
 * putHeader replaces the fields of that name, addHeader appends one.
 */
public class HeaderMap implements Cloneable {

    private Vector names = new Vector();
    private Vector values = new Vector();

    public void putHeader(String name, String value) {
        // Removing first and appending afterwards means a replaced field moves to the end of the
        // order.
        removeHeaders(name);
        addHeader(name, value);
    }

    void addHeader(String name, String value) {
        names.addElement(name);
        values.addElement(value);
    }

    public String[] getFieldValues(String name) {
        Vector v = new Vector();
        for (int i = 0; i < names.size(); i++) {
            if (name.equalsIgnoreCase((String) names.elementAt(i)))
                v.addElement(values.elementAt(i));
        }
        // An empty array, never null, when no field has the name.
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public boolean containsFieldName(String name) {
        return getFieldValues(name).length > 0;
    }

    public void removeHeaders(String name) {
        // Walking backwards keeps the indexes still to be visited valid while elements are
        // removed.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (name.equalsIgnoreCase((String) names.elementAt(i))) {
                names.removeElementAt(i);
                values.removeElementAt(i);
            }
        }
    }

    public int getSize() {
        return names.size();
    }

    /** Returns null past the end. */
    public String getFieldName(int i) {
        return (i >= 0 && i < names.size()) ? (String) names.elementAt(i) : null;
    }

    /** Returns null past the end. */
    public String getFieldValue(int i) {
        return (i >= 0 && i < values.size()) ? (String) values.elementAt(i) : null;
    }

    void clear() {
        names.removeAllElements();
        values.removeAllElements();
    }

    public Object clone() {
        HeaderMap m = new HeaderMap();
        // Only the Vectors are copied, so each map can then gain or lose fields without changing
        // the other.
        m.names = (Vector) names.clone();
        m.values = (Vector) values.clone();
        return m;
    }
}
