package ice.storm;

/**
 * The new value of a "hint" event: content that no pilot shows.
 */
public class Hint {
    private String location, contentType, description;

    /**
     * Any field may be null; the location is null for content that came from a stream.
     */
    public Hint(String location, String contentType, String description) {
        this.location = location;
        this.contentType = contentType;
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCustomDescription() {
        return description;
    }
}
