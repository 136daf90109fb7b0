package ice.storm;

/**
 * A script engine. The ScripterFactory creates it by class name and calls init once. The
 * execution frames tell a running script in which viewport it runs.
 */
public abstract class Scripter {
    /**
     * It is per thread, so scripts on different threads each see their own viewport.
     */
    private final ThreadLocal frames = new ThreadLocal();

    public abstract String scripterName();

    public abstract void init(StormBase base);

    public abstract void dispose();

    public abstract void addViewport(Viewport v);

    public abstract Object eval(Viewport view, String script, String url, int line);

    public abstract boolean evalEventHandler(Viewport view, DynamicObject handlerThis, Object handler,
                                             DynamicObject event);

    public abstract boolean evalCallback(Viewport view, Object functionObj, Object[] args);

    public abstract Object _unwrap(Object scriptObject);

    public abstract void addPersistentJavaObject(Object javaObject, Class clazz, String name, int attributes);

    public abstract void suspend();

    public abstract void resume();

    /** The viewport of the innermost execution frame on this thread, or null. */
    protected Viewport contextViewport() {
        return (Viewport) frames.get();
    }

    /** Enters a frame for view; the token goes back to exitExecutionFrame. */
    protected Object enterExecutionFrame(Viewport view) {
        // Frames nest: the previous viewport is the token, so exit restores the outer frame, or
        // null at the outermost.
        Object previous = frames.get();
        frames.set(view);
        return previous;
    }

    /**
     * It takes the token of the matching enter, in reverse order of entry; a skipped exit leaves
     * the thread in the wrong viewport.
     */
    protected void exitExecutionFrame(Object token) {
        frames.set(token);
    }
}
