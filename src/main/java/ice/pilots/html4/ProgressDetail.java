package ice.pilots.html4;

/**
 * The chars added by one read of the document source, sent as the old value of the
 * <code>contentLoadingProgress</code> event.
 */
public class ProgressDetail {
    char[] buf;
    int startpos;
    int length;
    String enc;

    public int getNumCharacters() {
        return length;
    }

    public void copyCharacters(char[] dest) {
        // dest must hold at least getNumCharacters() chars; copying starts at startpos in buf.
        System.arraycopy(buf, startpos, dest, 0, length);
    }

    public String getEncoding() {
        return enc;
    }
}
