/*
 * Finds text in an HTML document by copying the text of every text node under the document element
 * into one flat char array and scanning it forward or backward. The match is exact or
 * lowercase-folded. Both find methods call record() to rebuild the copy, and a table of where each
 * node's text starts, whenever the document's mutation count differs from the saved one. select
 * maps a flat match range back to node and offset, scrolls if needed and sets the layout
 * selection. searchPos carries the scan position between calls.
 */
package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Rectangle;

public class Search {
	// construct state
	private DDocument doc;
	private CSSLayout cssLayout;

	// record state
	private int mutation = 0;

	// search state
	private char[] searchText;
	private char[] lowerCaseSearchText;
	private boolean caseSensetive = false;

	private char[] allChars;
	private int numChars;

	// index into his gathered data,
	// points always at base of text node

	private int[] charIndex;
	/**
	 * charIndex[k] is the flat offset where nodes[k]'s text begins; texts "ab" and "cde" give
	 * offsets 0 and 2, and numChars 5.
	 */
	private DTextNode[] nodes;
	private int numNodes;

	// search state
	private int searchPos;

	Search(DDocument doc, CSSLayout cssLayout)
	{
		this.doc = doc;
		this.cssLayout = cssLayout;
		record();
	}

	public void dispose() {
		cssLayout.clearSelection();
		searchPos = 0;
	}

	public void setSearchPosToStart() {
		searchPos = 0;
	}

	public void setSearchText(String text) {
		searchText = text.toCharArray();
		lowerCaseSearchText = text.toLowerCase().toCharArray();
	}

	public void setMatchCase(boolean flag) {
		caseSensetive = flag;
	}

	public boolean getMatchCase() {
		return caseSensetive;
	}

	public boolean findNext() {
		if (searchText == null)
			return false;

		if (doc.getMutation() != mutation)
			record();

		int i, j;
		// The last start tried is numChars minus the text length, so i + j stays within recorded
		// chars; with 5 chars and a 2-char text, starts 0 to 3 are tried.
		for (i = searchPos; i <= numChars - searchText.length; i++) {
			if (caseSensetive) {
				for (j = 0; j < searchText.length
						&& allChars[i + j] == searchText[j]; j++)
					;
			} else {
				for (j = 0; j < searchText.length; j++) {
					char c = allChars[i + j];
					c = Character.toLowerCase(c);
					if (c != lowerCaseSearchText[j])
						break;
				}
			}

			if (j == searchText.length) {
				select(i, i + searchText.length);
				// The next forward scan begins one past this match's start, so overlapping matches
				// are also found.
				searchPos = i + 1;
				return true;
			}
		}

		// No match: selection is cleared and the position wraps to the start for the next call.
		cssLayout.clearSelection();
		searchPos = 0;
		return false;
	}

	public boolean findPrevious() {
		if (searchText == null)
			return false;

		if (doc.getMutation() != mutation)
			record();

		int i, j;
		// searchPos is one past the start of the last match, so the scan begins before that match.
		for (i = searchPos - 2; i >= 0; i--) {
			if (caseSensetive) {
				for (j = 0; j < searchText.length
						&& allChars[i + j] == searchText[j]; j++)
					;
			} else {
				for (j = 0; j < searchText.length; j++) {
					char c = allChars[i + j];
					c = Character.toLowerCase(c);
					if (c != lowerCaseSearchText[j])
						break;
				}
			}

			if (j == searchText.length) {
				select(i, i + searchText.length);
				// As after findNext: either direction goes on from this match, not onto it again.
				searchPos = i + 1;
				return true;
			}
		}

		cssLayout.clearSelection();
		// A following findPrevious then starts at searchPos - 2, which is the last possible match
		// start.
		searchPos = numChars - searchText.length + 2;
		return false;
	}

	//-----------------------------------------------------------------------------

	private final void select(int idx1, int idx2) {
		DTextNode node1 = null, node2 = null;
		int pos1 = 0, pos2 = 0;

		for (int i = 0; i < numNodes; i++) {
			DTextNode node = nodes[i];
			int offset = charIndex[i];

			// Every node is checked; when a match ends at a node's last character, the exclusive
			// end idx2 falls at position 0 of the next nonempty node.
			if (idx1 >= offset && idx1 < offset + node.text.length) {
				node1 = node;
				pos1 = idx1 - offset;
			}

			if (idx2 >= offset && idx2 < offset + node.text.length) {
				node2 = node;
				pos2 = idx2 - offset;
			}
		}

		if (node1 != null && node2 != null) {
			// select the new range, scroll as necessary
			TheView view = (TheView) doc.getDefaultView();
			if (view != null) {
				Rectangle r = new Rectangle();
				view.findBoundingBox(node1, r);
				// Scrolls to the box's top-left only when it has width and one of its corners is
				// off screen.
				if (r.width > 0) {
					DocPane docPane = cssLayout.docPane;
					if (!docPane.isVisibleOnScreen(r.x, r.y)
							|| !docPane
									.isVisibleOnScreen(r.x + r.width, r.y
											+ r.height)) {
						docPane.setScrollPosition(r.x, r.y);
					}
				}
			}

			cssLayout.selection.setRange(node1, pos1, node2, pos2);
			cssLayout.somethingSelected = true;
			cssLayout.docPane.reqRepaint();
		}
	}

	//-----------------------------------------------------------------------------

	private final void record() {
		mutation = doc.getMutation();

		allChars = new char[1024];
		numChars = 0;
		charIndex = new int[16];
		nodes = new DTextNode[16];
		numNodes = 0;

		record_r((DNode)doc.getDocumentElement());
	}

	private final void record_r(DNode n) {
		if (!(n instanceof DTextNode)) {
			n = n.getFirstDChild();
			while (n != null) {
				record_r(n);
				n = n.next;
			}
			return;
		}

		// Both node arrays grow together so one index k addresses a node and its start offset.
		if (numNodes >= nodes.length) {
			DTextNode[] newNodes = new DTextNode[nodes.length * 2];
			System.arraycopy(nodes, 0, newNodes, 0, numNodes);
			nodes = newNodes;

			int[] newCharIndex = new int[nodes.length * 2];
			System.arraycopy(charIndex, 0, newCharIndex, 0, numNodes);
			charIndex = newCharIndex;
		}

		nodes[numNodes] = (DTextNode) n;
		charIndex[numNodes] = numChars;
		numNodes++;

		char[] text = ((DTextNode) n).text;

		// Doubles until the text fits; 1000 recorded chars plus 100 more gives 2048.
		if (numChars + text.length >= allChars.length) {
			int len = allChars.length * 2;
			while (numChars + text.length >= len)
				len *= 2;
			char[] newChars = new char[len];
			System.arraycopy(allChars, 0, newChars, 0, allChars.length);
			allChars = newChars;
		}

		System.arraycopy(text, 0, allChars, numChars, text.length);
		numChars += text.length;
	}
}
