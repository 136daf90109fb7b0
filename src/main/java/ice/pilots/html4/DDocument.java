/*
 * Acts as the root node of an HTML tree and its script-facing document. It builds element
 * subclasses by tag id, answers the DOM collection queries by walking the tree through
 * DElement.collect and filtering by tag and attribute ids, and maps numeric event ids to event
 * names for dispatch. Handlers for its events run on the document and then on the window of its
 * pilot. Cookie access goes through privileged blocks against the connection's cookie set, and
 * write only works while a lexer is attached during parsing.
 */
package ice.pilots.html4;

import ice.scripters.WindowObj;
import ice.storm.DynamicObject;
import ice.util.net.CookieSet;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.net.URL;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The HTML document: the root of the tree, its URL and title, and the events sent to it.
 */
public class DDocument extends DNode implements HTMLDocument, DocumentView {

    /** Event names by id, from 13 (load) on. */
    private static final String[] EVENTS = {"load", "unload", "abort", "error", "select",
        "change", "submit", "reset", "focus", "blur", "resize", "scroll"};

    /**
     * May be null; setTitle, getDynamicScopeParent, runHandler and the form code reached through
     * it check for that or depend on it.
     */
    ThePilot pilot;
    /** 0: text is drawn as it is, otherwise the charset that picks the bidi path */
    int charsetId;
    int mutation;
    String url;
    /**
     * When set, resolveUrl prefers it over url.
     */
    String baseUrl;
    String title;
    String encoding;
    AbstractView view;
    /** the lexer while the document is being parsed, for generated content */
    Lex2 lex;
    /** the document connection's cookies, or null */
    CookieSet cookies;

    DDocument(ThePilot pilot, String url) {
        super(null);
        // The superclass cannot be handed this before its constructor runs, so null goes up and
        // the back reference is set here.
        doc = this;
        this.pilot = pilot;
        this.url = url;
    }

    public ThePilot getPilot() {
        return pilot;
    }

    public int getMutation() {
        return mutation;
    }

    /** Resolves a URL against the document's base. */
    public String resolveUrl(String s) {
        String base = baseUrl != null ? baseUrl : url;
        if (s == null || base == null)
            return s;
        try {
            return new URL(new URL(base), s.trim()).toString();
        } catch (Exception ex) {
            return s;
        }
    }

    /** Creates the element class that goes with a tag id. */
    DElement createElement(int tagId) {
        // Ids 15, 47 and 82 all become DInputElement, which tells them apart by tagId; 55 is the
        // tag getMaps collects; any id not listed gets a plain DElement.
        switch (tagId) {
            case 6: return new DAreaElement(this, tagId);
            case 15: case 47: case 82: return new DInputElement(this, tagId);
            case 71: return new DSelectElement(this, tagId);
            case 32: return new DFormElement(this, tagId);
            case 55: return new DMapElement(this, tagId);
            case 63: return new DOptionElement(this, tagId);
        }
        return new DElement(this, tagId);
    }

    /** Sends the event with this id (13 load, 18 change, 21 focus, 22 blur, ...) to target. */
    public void processEvent(int eventId, DElement target) {
        // Example: eventId 18 gives i = 5, "change"; ids outside 13 to 24 are dropped without
        // dispatch.
        int i = eventId - 13;
        // With no target the document itself receives the event.
        DNode t = target != null ? target : this;
        if (i >= 0 && i < EVENTS.length)
            t.dispatchEvent(new DEvent(EVENTS[i], t));
    }

    HTMLCollection collect(int tagId, int attrId) {
        // Collects every element with tagId (0 matches all) in depth-first document order, then
        // keeps those carrying attrId; attrId 0 keeps everything, and an empty value still counts
        // as present.
        DNodeList all = new DNodeList(), l = new DNodeList();
        DElement.collect(this, tagId, all);
        for (DNode n : all)
            if (attrId == 0 || ((DElement)n).getAttribute(attrId) != null)
                l.add(n);
        return l;
    }

    public HTMLCollection getMaps() {
        return collect(55, 0);
    }

    // DocumentView

    public AbstractView getDefaultView() {
        return view;
    }

    TheView getDomView() {
        return (TheView)view;
    }

    // Node

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public Document getOwnerDocument() {
        return null;
    }

    // HTMLDocument

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (pilot != null)
            pilot.fireTitle(title);
    }

    public String getReferrer() {
        return null;
    }

    public String getDomain() {
        try {
            return new URL(url).getHost();
        } catch (Exception ex) {
            return null;
        }
    }

    public String getURL() {
        return url;
    }

    public HTMLElement getBody() {
        // Looks only at the children of the document's first child, returning the first with name
        // id 13 or 34; null when the document has no children or none matches.
        for (DNode n = first == null ? null : first.first; n != null; n = n.next)
            if (n.getNameId() == 13 || n.getNameId() == 34)
                return (HTMLElement)n;
        return null;
    }

    public void setBody(HTMLElement body) {
        throw notSupported();
    }

    public HTMLCollection getImages() {
        return collect(46, 0);
    }

    public HTMLCollection getApplets() {
        // Tag 5 elements come first and tag 60 elements after them, so the result is not in plain
        // document order.
        DNodeList l = (DNodeList)collect(5, 0);
        l.addAll((DNodeList)collect(60, 0));
        return l;
    }

    public HTMLCollection getLinks() {
        // Takes every element carrying attribute 46, then keeps only tag ids 1 and 6 (6 being the
        // tag createElement builds as DAreaElement).
        DNodeList l = (DNodeList)collect(0, 46);
        l.removeIf(n -> n.getNameId() != 1 && n.getNameId() != 6);
        return l;
    }

    public HTMLCollection getForms() {
        return collect(32, 0);
    }

    public HTMLCollection getAnchors() {
        // Elements with tag id 1 that carry attribute 63, the attribute getName reads.
        return collect(1, 63);
    }

    /** The cookies the document's server sent, through its connection; "" without one. */
    public String getCookie() {
        // Read inside a privileged block; without a cookie set, or when it returns null, the
        // result is "".
        String c = cookies == null ? null : (String)SecurityKit.doPrivileged(new BoxedCode() {
            public Object run() {
                return cookies.getCookieStr(url);
            }
        });
        return c == null ? "" : c;
    }

    public void setCookie(final String cookie) {
        // Ignored when there is no cookie set or the cookie is null.
        if (cookies != null && cookie != null)
            SecurityKit.doPrivileged(new BoxedCode() {
                public Object run() {
                    cookies.addCookie(url, cookie);
                    return null;
                }
            });
    }

    /** The window's viewport: the scope after the document in handlers. */
    public Object getDynamicScopeParent() {
        return pilot == null ? null : pilot.getViewport();
    }

    /** Events end at the window: its handlers (window.onload = f) run after the document's. */
    boolean runHandler(DEvent e, DynamicObject holder) {
        // The holder argument is ignored: the document's own handlers run first with this as
        // holder.
        boolean go = super.runHandler(e, this);
        // The window call runs whatever the document's handlers returned, because go is already
        // computed; the result is true only when both say so, and without a pilot it is the
        // document's result alone.
        return (pilot == null || super.runHandler(e, WindowObj.getWindow(pilot.getViewport()))) && go;
    }

    public void open() {
        throw notSupported();
    }

    public void close() {
    }

    /** Inserts markup at the parser's place; only while the document is parsed. */
    public void write(String s) {
        // Outside parsing lex is null and write throws NOT_SUPPORTED.
        if (lex == null)
            throw notSupported();
        lex.appendGeneratedContent(s);
    }

    public void writeln(String s) {
        write(s + "\n");
    }

    public NodeList getElementsByName(String name) {
        DNodeList l = new DNodeList();
        // Exact, case-sensitive match on attribute 63; a null name throws NullPointerException.
        for (Node n : (DNodeList)collect(0, 63))
            if (name.equals(((DElement)n).getAttribute(63)))
                l.add((DNode)n);
        return l;
    }

    // Document

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        throw notSupported();
    }

    public Element getDocumentElement() {
        // The first child that is an element, skipping text or other nodes before it.
        for (DNode n = first; n != null; n = n.next)
            if (n instanceof DElement)
                return (Element)n;
        return null;
    }

    public Element createElement(String name) {
        return createElement(Names.tagId(name));
    }

    public DocumentFragment createDocumentFragment() {
        throw notSupported();
    }

    public Text createTextNode(String data) {
        // The node gets its own char array copied from data.
        return new DTextNode(this, data.toCharArray(), false);
    }

    public Comment createComment(String data) {
        throw notSupported();
    }

    public CDATASection createCDATASection(String data) {
        throw notSupported();
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        throw notSupported();
    }

    public Attr createAttribute(String name) {
        // Created with no owner and value "", so setValue on it changes only itself until
        // setAttributeNode attaches it to an element.
        return new DAttr(this, Names.attrId(name), "", null);
    }

    public EntityReference createEntityReference(String name) {
        throw notSupported();
    }

    public NodeList getElementsByTagName(String name) {
        DNodeList l = new DNodeList();
        // "*" maps to tag id 0, which collect treats as matching every element.
        DElement.collect(this, name.equals("*") ? 0 : Names.tagId(name), l);
        return l;
    }

    public Node importNode(Node n, boolean deep) {
        throw notSupported();
    }

    public Element createElementNS(String uri, String name) {
        // The namespace is ignored in this and the other NS methods.
        return createElement(name);
    }

    public Attr createAttributeNS(String uri, String name) {
        return createAttribute(name);
    }

    public NodeList getElementsByTagNameNS(String uri, String name) {
        return getElementsByTagName(name);
    }

    public Element getElementById(String id) {
        // Returns the first match in depth-first document order; a null id throws
        // NullPointerException.
        for (Node n : (DNodeList)collect(0, 50))
            if (id.equals(((DElement)n).getAttribute(50)))
                return (Element)n;
        return null;
    }

    public String getInputEncoding() {
        return encoding;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean b) {
        throw notSupported();
    }

    public String getXmlVersion() {
        return null;
    }

    public void setXmlVersion(String v) {
        throw notSupported();
    }

    public boolean getStrictErrorChecking() {
        return false;
    }

    public void setStrictErrorChecking(boolean b) {
    }

    public String getDocumentURI() {
        return url;
    }

    public void setDocumentURI(String uri) {
        throw notSupported();
    }

    public Node adoptNode(Node n) {
        throw notSupported();
    }

    public DOMConfiguration getDomConfig() {
        throw notSupported();
    }

    public void normalizeDocument() {
    }

    public Node renameNode(Node n, String uri, String name) {
        throw notSupported();
    }
}
