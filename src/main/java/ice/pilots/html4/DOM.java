package ice.pilots.html4;

import ice.storm.StormBase;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Settings of the HTML documents of each engine.
 */
public class DOM {
    /**
     * Weak keys: an engine no longer referenced drops out together with its factory.
     */
    private static final Map transformFactories = new WeakHashMap();

    /** The XSLT transformer factory of the documents of this engine (null: none). */
    public static synchronized void setTransformFactory(StormBase base, TransformerFactory factory) {
        transformFactories.put(base, factory);
    }
}
