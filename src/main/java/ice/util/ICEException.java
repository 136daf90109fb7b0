package ice.util;

import java.io.IOException;

/**
 * An error of the browser with numeric codes: the area it comes from (1 = document and
 * content, 2 = network), the detail within it, and the problem (2 = out of memory).
 */
public class ICEException extends IOException {

    public int area;
    public int detail;
    public int problem;

    public ICEException(int area, int detail, int problem) {
        this(area, detail, problem, null);
    }

    public ICEException(int area, int detail, int problem, String message) {
        super(message);
        this.area = area;
        this.detail = detail;
        this.problem = problem;
    }

    /**
     * Prints as area.detail.problem, e.g. "Error 2.5.2: not enough memory: timeout" with the
     * message "timeout".
     */
    public String toString() {
        String s = "Error " + area + "." + detail + "." + problem;
        // Only problem code 2 adds a fixed text; other codes print as bare numbers.
        if (problem == 2) {
            s += ": not enough memory";
        }
        return getMessage() == null ? s : s + ": " + getMessage();
    }
}
