package ice.net;

import java.io.IOException;

/** Thrown when the server answers 403. */
public class ForbiddenException extends IOException {
    public ForbiddenException(String message) {
        // Being an IOException, it goes through ordinary I/O error handling.
        super(message);
    }
}
