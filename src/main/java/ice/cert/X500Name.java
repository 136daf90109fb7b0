package ice.cert;

import java.security.Principal;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/** An X.500 distinguished name, as found in certificates. */
public class X500Name implements Principal {
    private final X500Principal name;

    public X500Name(X500Principal name) {
        this.name = name;
    }

    public String getName() {
        return name.getName();
    }

    /** @return the value of the given attribute ("CN", "O", ...), or null */
    public String getElement(String attr) {
        try {
            // The first matching RDN wins, in LdapName order (the rightmost in the string first);
            // types match ignoring case.
            for (Rdn rdn : new LdapName(name.getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(attr)) return rdn.getValue().toString();
            }
        } catch (InvalidNameException ex) {
        }
        return null;
    }

    /**
     * Reads the distinguished names of an SSL CertificateRequest: each is a
     * 2-byte length followed by the DER encoding of the name.
     */
    public static X500Name[] parseNames(byte[] data) throws CertificateParsingException {
        Vector names = new Vector();
        try {
            // Entries must fill data exactly; a cut length or body throws an index error, reported
            // as a parsing exception.
            for (int pos = 0; pos < data.length; ) {
                // Big-endian two-byte length: 0x01 0x2C gives 300.
                int len = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
                byte[] der = new byte[len];
                System.arraycopy(data, pos + 2, der, 0, len);
                names.addElement(new X500Name(new X500Principal(der)));
                pos += 2 + len;
            }
        } catch (RuntimeException ex) {
            throw new CertificateParsingException("Bad distinguished name: " + ex.getMessage());
        }
        // Empty data gives an empty array, not null.
        X500Name[] toReturn = new X500Name[names.size()];
        names.copyInto(toReturn);
        return toReturn;
    }

    public boolean equals(Object o) {
        return o instanceof X500Name && name.equals(((X500Name) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name.toString();
    }
}
