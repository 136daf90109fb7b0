package ice.ri.swing;

/**
 * A bookmark: a title and the URL it loads.
 */
final class Bookmark {
    String title;
    String url;

    Bookmark(String title, String url) {
        // A null or empty title falls back to the URL, so menus and lists never show a blank
        // entry.
        this.title = title == null || title.length() == 0 ? url : title;
        this.url = url;
    }

    public String toString() {
        return title;
    }
}
