/*
 * Writes an indented dump of an HTML document's element tree to an output stream. As a
 * property-change listener it waits for a top-level viewport's "contentLoading" value to become
 * "end", takes the document from the html4 pilot, and starts a thread that runs run(), which
 * writes a header with the document URL and then recurses through printAll. The file constructor
 * writes to the named file, or to ice_output.txt in the working directory when the name is null;
 * if that file cannot be opened, output stays null and run writes nothing.
 */
package ice.browser;

import ice.debug.Debug;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DTextNode;
import ice.pilots.html4.ThePilot;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.util.Defs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/**
 * This class runs in a separate thread
 * and prints out the parse tree after a document's content has been loaded.
 */

public class ParseTreePrinter implements Runnable, PropertyChangeListener
{
    private OutputStream output;
    private DDocument doc;
    
    ParseTreePrinter(String theFile)
    {
	super();
	try
	{
	    if(theFile == null)
	    {
		File dir = new File(Defs.sysProperty("user.dir"));
		output = new FileOutputStream(new File(dir, "ice_output.txt"));
	    }
	    else
	    {
		output = new FileOutputStream(theFile);
	    }
	}
	catch(Exception ex)
	{
	    if(Debug.ex)
		Debug.ex(ex);
	    
	    if(Debug.trace)
		Debug.trace("Cannot create file for parse tree output...aborting");
	    output = null;
	}
    }
    
    /** Prints the tree of doc to out when run. */
    ParseTreePrinter(OutputStream out, DDocument doc)
    {
	output = out;
	this.doc = doc;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
	Viewport v = (Viewport)e.getSource();
	// Only the top-level viewport's document is printed; nested viewports return here.
	if(v.getParent() != null)
	    return;
	
	String name = e.getPropertyName();
	Object val = e.getNewValue();
	
	if(name.equals("contentLoading") &&
	   val instanceof String && val.equals("end"))
	    {
		Pilot p = v.getPilot();
		if(p instanceof ice.pilots.html4.ThePilot)
		{
		    ThePilot pp = (ThePilot)p;
		    doc = (DDocument)pp.getDocument();
		    // Each finished load of an html4 document starts one more printing thread.
		    new Thread(this).start();
		}
	    }
    }
    
    public void run()
    {
	if(output != null)
	{
	    DElement root = (DElement)doc.getDocumentElement();
	    writeln("", false);
	    writeln("******************", false);
	    writeln("Document source is " + doc.getURL(), false);
	    writeln("******************", false);
	    writeln("", false);
	    printAll(root, 0);
	}
    }
    
    private void writeln(String s, boolean upper)
    {
	// Tag lines pass true, so element and attribute names print in upper case; text lines keep
	// their case.
	if(upper)
	    s = s.toUpperCase();
	try
	{
	    // Write errors are ignored, and getBytes uses the platform's default charset.
	    output.write((s+"\n").getBytes());
	}
	catch(Exception ex)
	{
	}
    }
    
    private void printAll(DElement e, int tab)
    {
	StringBuffer buf = new StringBuffer();
	// Two spaces per level, so depth 3 gives six spaces.
	for(int i = 0; i < tab; i++)
	    buf.append("  ");
	String indent = buf.toString();
	
	String nodeName = e.getNodeName();
	String attr = "";
	NamedNodeMap list = e.getAttributes();
	for(int i = 0; i < list.getLength(); i++)
	{
	    Attr a = (Attr)list.item(i);
	    attr = attr + " " + a.getName() + "=\"" + a.getValue() + "\"";
	}

	writeln(indent + "<" + nodeName + attr + ">", true);
	// Only element and text children are printed; other node kinds are skipped. Text nodes print
	// through their toString, one step deeper than their parent's tag.
	DNode n = (DNode)e.getFirstChild();
	while(n != null)
	{
	    if(n instanceof DElement)
	    {
		printAll((DElement)n, tab+1);
	    }
	    else if(n instanceof DTextNode)
	    {
		writeln(indent + "  " + n, false);
	    }
	    n = (DNode)(n.getNextSibling());
	}
	writeln(indent + "</" + nodeName + ">", true);
    }
}
