package ice.net;

import ice.util.ParseDate;

import java.util.Date;

/** A stored response: its header fields, its body and when it was received. */
public class CachedObject {

    /**
     * headerKeys and headers are parallel: a name and its value share an index.
     */
    String[] headerKeys;
    String[] headers;
    byte[] data;

    private long received;
    private long lastModified;

    CachedObject(String[] headerKeys, String[] headers, byte[] data, long received) {
        this.headerKeys = headerKeys;
        this.headers = headers;
        this.data = data;
        this.received = received;
    }

    /** The value of the first field of that name, or null. */
    public String findHeader(String name) {
        for (int i = 0; i < headerKeys.length; i++) {
            if (name.equalsIgnoreCase(headerKeys[i])) return headers[i];
        }
        return null;
    }

    /**
     * True while the object may be served without asking the server: within the
     * Cache-Control max-age from receipt, else before Expires. Without either it is stale.
     */
    public boolean isFresh() {
        String cc = findHeader("Cache-Control");
        if (cc != null) {
            cc = cc.toLowerCase();
            if (cc.indexOf("no-cache") >= 0) return false;
            int i = cc.indexOf("max-age=");
            if (i >= 0) {
                // Skips the 8 chars of "max-age=". "max-age=" with no digits, or a value too big
                // for a long, makes it stale.
                int j = i += 8;
                while (j < cc.length() && Character.isDigit(cc.charAt(j))) j++;
                try {
                    // Example: received at 1000 ms with max-age=60 stays fresh until 61000 ms.
                    // max-age wins over Expires.
                    return System.currentTimeMillis() < received + 1000L * Long.parseLong(cc.substring(i, j));
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        String expires = findHeader("Expires");
        // Expires is used only without max-age. A date that cannot be parsed counts as stale.
        Date date = (expires == null) ? null : ParseDate.parseDate(expires);
        return date != null && System.currentTimeMillis() < date.getTime();
    }

    /**
     * Moves the start of the max-age window.
     */
    public void setRecieved(long received) {
        this.received = received;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
