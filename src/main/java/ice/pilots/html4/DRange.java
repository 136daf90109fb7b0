/*
 * Holds a start and an end position (node plus offset) in a DDocument tree, finds their nearest
 * common ancestor, and marks the ancestor chain of each end in two hash tables. With these,
 * toString can pull out the text between the two positions and isInside can test whether a node
 * falls between them. Every setter calls findCommon, which clears both tables, walks up from the
 * start until it reaches an ancestor of the end, and then has recordPaths fill the tables and swap
 * the two ends when the end comes first in the tree.
 */
package ice.pilots.html4;

import ice.util.alg.HashArray;

public class DRange {
	
	DDocument doc;
	
	/**
	 * Stays null when either end is unset or the two ends share no ancestor; toString then returns
	 * null and isInside walks up to the root.
	 */
	DNode commonAncestorContainer;

	DNode startContainer;
	DNode endContainer;
	
	int startOffset;
	int endOffset;
	
	/**
	 * Used as a set, with each node as both key and value: the nodes from the start container up
	 * to the common ancestor, excluding the ancestor unless the start container is the ancestor
	 * itself. pathEnd holds the same for the end.
	 */
	private HashArray pathStart = new HashArray();
	private HashArray pathEnd   = new HashArray();
	
	protected DRange(final DDocument doc) {
		this.doc = doc;
	}
	
	/**
	 * Offsets are left as they are, but with the containers gone toString returns null.
	 */
	public void empty() {
		commonAncestorContainer = null;
		
		endContainer = startContainer = null;
		pathStart.clear();
		pathEnd.clear();
	}
	
	/**
	 * Setting one end recomputes the ancestor and paths, which may swap the ends, so after the
	 * call the given node can sit in endContainer.
	 */
	void setStart(final DNode n, int offset) {
		startContainer = n;
		startOffset = offset;
		findCommon();
	}
	
	void setEnd(final DNode n, int offset) {
		endContainer = n;
		endOffset = offset;
		findCommon();
	}
	
	void setRange(final DNode s, int s_off, final DNode e, int e_off) {
		startContainer = s;
		startOffset = s_off;
		endContainer = e;
		endOffset = e_off;
		findCommon();
	}

	DNode getCommonAncestor() {
		return commonAncestorContainer;
	}
	
	public String toString() {
		
		// Reads the selected text. When both ends share one container, only a text node gives a
		// result: the characters from startOffset up to endOffset.
		if ( startContainer == null || endContainer == null ||
			commonAncestorContainer == null ) return null;
			
		if ( startContainer == endContainer ) {
			DNode n = startContainer;
			
			if ( n instanceof DTextNode ) {
				DTextNode tn = ( DTextNode )n;
				return new String( tn.text, startOffset, endOffset - startOffset );
			}
			
			return null;
		}
	
		StringBuffer sel = new StringBuffer();
		DNode n = commonAncestorContainer.first;
		
		// A start container that holds the end is read from its first child.
		while ( n != null && startContainer != commonAncestorContainer && pathStart.get( n ) == null ) n = n.next;
		
		// Each child of the ancestor is appended in turn, from the one on the start path through
		// the one on the end path.
		if ( n != null ) {
			do {
				addToStringBuffer_r( n, sel );
				if ( pathEnd.get( n ) != null ) break;
				n = n.next;
			} while ( n != null );
		}

		// An empty selection gives null rather than an empty string.
		if ( sel.length() == 0 ) return null;
		return sel.toString();
	}
	
	/**
	 * A node with name id 14 adds one newline and none of its content.
	 */
	private boolean isBreak( DNode dNode ) {
  		int id = dNode.getNameId();
  		boolean isBreak = false;
  		switch ( id ) {
  		case 14:
  			isBreak = true;
  			break;
  		default:
  			break;
  		}
  		return isBreak;	
  	}
	
	// element ids that start a new line in the selected text
	private boolean isBlock( DNode dNode ) {
  		int id = dNode.getNameId();
  		boolean isBlock = false;
  		switch ( id ) {
  		case 26:
  		case 35:
  		case 36:
  		case 37:
  		case 38:
  		case 39:
  		case 40:
  		case 64:
  			isBlock = true;
  			break;
  		default:
  			break;
  		}
  		return isBlock;	
  	}
  	
  	/**
  	 * Appends the selected part of one subtree. A text node that is the start container is cut to
  	 * run from startOffset to its end, and one that is the end container is cut to its first
  	 * endOffset characters. Other nodes are handled by their place on the two paths.
  	 */
  	private final void addToStringBuffer_r( final DNode n, StringBuffer sel ) {
  		if ( n == null ) return;
  		if ( isBreak( n ) ) {
  			sel.append( "\n" );
  			return;
  		}
  		if ( isBlock( n ) ) {  			
  			sel.append( "\n" );
  		}
  		if ( n instanceof DTextNode ) {
  			DTextNode tn = ( DTextNode )n;
  			
  			if ( n == startContainer ) {
  				sel.append( tn.text, startOffset, tn.getLength() - startOffset );
  			} else if ( n == endContainer ) {
  				sel.append( tn.text, 0, endOffset );
  			} else {
  				sel.append( tn.text );
  			}
  			return;
  		} 
  		
  		DNode t = n.first;
  		
  		// On the start path: skip the children before the one on the path, then take that child
  		// and every later sibling, since everything after the start lies inside this node's part
  		// of the range.
  		if ( pathStart.get( n ) != null ) {
	  		while ( t != null && pathStart.get( t ) == null ) t = t.next;
	  		
	  		while ( t != null ) {
	  			addToStringBuffer_r( t, sel );
	  			t = t.next;
	  		}
	  		return;
  		}
  		
  		// On the end path: take the children up to and including the one on the end path, and stop
  		// there.
  		if ( pathEnd.get( n ) != null ) {
  			while ( t != null ) {
  				addToStringBuffer_r( t, sel );
  				if ( pathEnd.get( t ) != null ) break;
  				t = t.next;
  			}
  			return;
  		}
  		
  		// Off both paths, the whole subtree is inside the range.
  		while ( t != null ) {
  			addToStringBuffer_r( t, sel );
  			t = t.next;
  		}
  	}
    
    /**
     * For example, with start X under child B of A and end Y under child C of A: walking up from Y
     * never meets X or B, but it does meet A, so A becomes the common ancestor. If the ends are in
     * different trees, no ancestor is found and the tables stay empty.
     */
    private final void findCommon() {
    	pathStart.clear();
    	pathEnd.clear();
    	
    	commonAncestorContainer = null;
    	
    	DNode n = startContainer;
    	
    	while ( n != null ) {
    		DNode t = endContainer;
    		
    		while ( t != null && t != n ) t = t.parent;
    		
    		if ( t == n ) {
    			commonAncestorContainer = t;
    			recordPaths();
    			return;
    		}
    		
    		n = n.parent;
    	}
    }
    
    private final void recordPaths() {
    	if ( startContainer == null || endContainer == null ||
    		 commonAncestorContainer == null ) return;
    		 
    	DNode n = startContainer;
    	DNode startPrev = null;
    	DNode endPrev = null;
    	
    	// The start container is entered even when it is the ancestor itself, which the loop below
    	// would skip.
    	pathStart.put( n, n );
    	
    	while ( n != commonAncestorContainer ) {
    		pathStart.put( n, n );
    		// When the loop ends, startPrev is the ancestor's child on the start path, or null if
    		// the start container is the ancestor; endPrev below works the same way.
    		startPrev = n;
    		n = n.parent;
    	}

    	n = endContainer;
    	pathEnd.put( n, n );
    	
    	while ( n != commonAncestorContainer ) {
    		pathEnd.put( n, n );
    		endPrev = n;
    		n = n.parent;
    	}    	

		// When both containers are one node, both prevs are null, the walk stops at once, and n ==
		// startPrev holds, so only the offsets decide the swap (for example 7 and 3 become 3 and
		// 7).
		if ( startPrev != endPrev || startContainer == endContainer ) {    		
			// Swap the ends if the end comes before the start.
			n = endPrev;
			while ( n != null && n != startPrev ) n = n.next;
			
			if ( startContainer != endContainer || startOffset > endOffset ) {
				// Reaching startPrev by walking next from endPrev means the end lies before the
				// start, so the ends, offsets and path tables are all swapped. A container that
				// holds the other one has no path child, and is never swapped.
				if ( n == startPrev && ( n != null || startContainer == endContainer ) ) {
					n = startContainer;
					startContainer = endContainer;
					endContainer = n;
					int tmp = startOffset;
					startOffset = endOffset;
					endOffset = tmp;
					HashArray swap = pathStart;
					pathStart = pathEnd;
					pathEnd = swap;
				}
			}
		}
    }
    
    /**
     * Walks up from n. At each level, it scans the preceding siblings first: meeting an end-path
     * node means n lies after the end (false), and meeting a start-path node means n lies after
     * the start (true). Then it scans the following siblings the mirror way. For example, a child
     * of A lying between path children B and C finds B before it and returns true.
     */
    boolean isInside( DNode n ) {
    	if ( n == startContainer || n == endContainer ) return true;
    	
		while ( n != null && n != commonAncestorContainer ) {
			DNode t;
			t = n.prev;
			while ( t != null ) {
				if ( pathEnd.get( t ) != null ) return false;
				if ( pathStart.get( t ) != null ) return true;
				t = t.prev;
			}
			
			t = n.next;
			while ( t != null ) {
				if ( pathStart.get( t ) != null ) return false;
				if ( pathEnd.get( t ) != null ) return true;
				t = t.next;
			}
						
			n = n.parent;
		}
      	
    	return false;
    }	
}
