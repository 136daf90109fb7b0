package ice.net;

import java.io.FileNotFoundException;

/** Thrown when the server answers 404 with a body that is not HTML. */
public class URLNotFoundException extends FileNotFoundException {
    /**
     * A subclass of FileNotFoundException, so code catching that also catches this.
     */
    public URLNotFoundException(String message) {
        super(message);
    }
}
