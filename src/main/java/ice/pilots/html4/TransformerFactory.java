package ice.pilots.html4;

/**
 * A maker of XSLT transformers for the documents of an engine; an optional add-on that the
 * program installs with DOM.setTransformFactory when its class is there.
 */
public interface TransformerFactory {
}
