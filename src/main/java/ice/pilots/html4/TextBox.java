/*
 * Lays out and paints one run of DOM text inside a tree of CSS boxes. The first calcBreaks call
 * runs a measuring pass that reads the parent box's CSS and font. It turns the text node's
 * character break offsets into pixel offsets and sets the total width, the scaled ascent and
 * descent, and the line height. Layout code then copies those breaks with getBreaks and asks
 * paintChunk to draw a pixel range, which paintChunk maps back to characters. The accessibility
 * methods share per-box starting offsets and cached word and sentence counts. getCount fills them,
 * and findChildByIndex_r, getText and the index helpers read them.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.alg.Bidi;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.text.BreakIterator;
import java.util.StringTokenizer;

class TextBox extends CSSBox {

    private java.awt.Font renderingFont = null;

    /**
     * Decided once per class load. The system property defaults to true and is forced off on
     * runtimes older than 1.2, so initBreaks asks for a glyph-tested font only when both hold.
     */
    private static final boolean checkGlyph;
	
    static {
	boolean check = Defs.sysPropertyBoolean("ice.pilots.html4.testallglyphs", true);
	if (! JavaVersion.isV12orGreater()) {
	    check = false;
	}
	checkGlyph = check;
    }

    private DTextNode textNode;         // the text

    /**
     * Each entry keeps the sign of the matching textNode.breakOffset entry, so a negative
     * character break gives a negative pixel break.
     */
    private int[] breakOffsetInPixels;  // text break points in pixels

    /**
     * Zero also marks the box as not yet measured and makes calcBreaks run initBreaks; initBreaks
     * sets it to the font's space width.
     */
    private int spaceWidthInPixels = 0; // pixel width of a space in this font

    /**
     * Holds the descent after initBreaks rescales it so that descent plus ascent equals
     * css.font_size; paintChunk uses their sum as the content box height and the ascent as the
     * baseline.
     */
    private int textDescent;

    private int textAscent;

    private int lineHeight;

    // -- Local bidi rendering is used when the Java runtime is older than 1.2 --

    private boolean isJavaBidi = JavaVersion.isV12orGreater();

    // --- accessibility objects
    private BreakIterator _sentenceInstance;
    /**
     * Both counts are filled lazily by getCount and reused by findChildByIndex_r; they stay 0
     * until then.
     */
    private int _sentenceCount;
    private int _wordCount;

    TextBox(DTextNode textNode, CSSLayout cssLayout) {
	super(cssLayout);
	this.textNode = textNode;
    }

    void dispose() {
	super.dispose();
	breakOffsetInPixels = null;
    }

    boolean isEmpty() {
	return textNode.isEmpty();
    }

    DNode getDomNode() {
	return textNode;
    }

    /**
     * The first call runs initBreaks, as does any call made while the font's space width is still
     * 0; later calls return the cached count.
     */
    int calcBreaks() {
	if (spaceWidthInPixels == 0) {
	    initBreaks();
	}
	return numBreaks;
    }

    /**
     * Copies numBreaks pixel offsets into the caller's array starting at idx, so calcBreaks must
     * have run and the caller must have reserved that much room.
     */
    int getBreaks(int[] breaks, int idx) {
	System.arraycopy(breakOffsetInPixels, 0, breaks, idx, numBreaks);
	return numBreaks;
    }

    /**
     * Empty text outside preformatted mode returns 0, so it adds no height to the line.
     */
    long getChunkDescentAscent(int x, int w, LineBox aLineMetrics) {
        if (!textNode.isPre && isEmpty()) {
            return 0;
        } else {
            return CSSBox.wrapDescentAscent(textDescent, textAscent, lineHeight);
        }
    }

    private final void initBreaks() {
	// Must run after parentBox is set, since the box adopts the parent's CSS and font.
	DElement parentElement = parentBox.element;
	// For one parent tag and direction value the node's text is reversed before measuring, so
	// every width below is taken on the reversed characters.
	if (parentElement != null && parentElement.tagId == 10
	    && parentBox.css.directionFlag == 1) {
	    textNode.reverseText();
	}
	css = parentBox.css;
	renderingFont = css.getFont();
	FontMetrics fm = css.getFontMetrics();
	if (checkGlyph) {
	    renderingFont = css.getTestedFont(textNode.text, 
					  0, textNode.text.length - 1);
	    fm = css.getFontMetrics();
	}

	// When bit 4 of css.misc is set the text gets no break points, so it is laid out as one
	// unbreakable piece.
	if ((css.misc & 4) != 0) {
	    numBreaks = 0;
	} else {
	    numBreaks = textNode.numBreaks;
	}
	breakOffsetInPixels = new int[numBreaks];
	char[] text = textNode.text;
	int[] breakOffset = textNode.breakOffset;

	textDescent = fm.getDescent();
	textAscent = fm.getAscent();

	// Scale the ascent/descent values to the CSS font size
	long compressed = calculateCompressedFontSize(textAscent, textDescent, css.font_size);
	textDescent = CSSBox.unwrapDescent(compressed);
	textAscent = CSSBox.unwrapAscent(compressed);

        lineHeight = calculateLineHeight(css, textAscent + textDescent + 1);

	spaceWidthInPixels = fm.charWidth(' ');
	int pixelWidth = 0;
	int epos;

	// Preformatted text sums widths from the cached per-character table and falls back to
	// FontMetrics for characters past the table's end. Both i and pixelWidth carry over from one
	// break to the next, so each character is measured once.
	if (textNode.isPre) {
	    int[] charWidth = css.getFontCharWidths();
	    int i = 0;
	    for (int bi = 0; bi < numBreaks; bi++) {
		epos = breakOffset[bi];
		if (epos < 0) {
		    epos = -epos;
		}
		for (; i < epos; i++) {
		    if (text[i] >= charWidth.length) {
			pixelWidth += fm.charWidth(text[i]);
		    } else if (text[i] == '\n') {
			pixelWidth += 1;
		    } else {
			pixelWidth += charWidth[text[i]];
		    }
		}
		if (breakOffset[bi] < 0) {
		    breakOffsetInPixels[bi] = - pixelWidth;
		} else {
		    breakOffsetInPixels[bi] = pixelWidth;
		}
	    }
	    for (; i < text.length; i++) {
		if (text[i] >= charWidth.length) {
		    pixelWidth += fm.charWidth(text[i]);
		} else {
		    pixelWidth += charWidth[text[i]];
		}
	    }
	    totalWidth = pixelWidth;
	} else {
	    // Other text measures each prefix from index 0; text "ab cd" with a break at 3 stores the
	    // width of "ab ".
	    for (int bi = 0; bi < numBreaks; bi++) {
		epos = breakOffset[bi];
		if (epos < 0) {
		    epos = -epos;
		}
		pixelWidth = fm.charsWidth(text, 0, epos);
		if (breakOffset[bi] < 0) {
		    breakOffsetInPixels[bi] = - pixelWidth;
		} else {
		    breakOffsetInPixels[bi] = pixelWidth;
		}
	    }
	    totalWidth = fm.charsWidth(text, 0, text.length);
	}
    }

    /**
     * Splits aFontSize between descent and ascent in the font's own ascent-to-descent ratio.
     * Example: ascent 10, descent 3 and size 12 give a ratio of 3.33, descent round(12 / 4.33) = 3
     * and ascent 9. The two parts always add up to aFontSize because the ascent is the remainder.
     * A descent of 0 makes the ratio infinite, so the descent becomes 0 and the ascent takes the
     * whole size.
     */
    static long calculateCompressedFontSize(int aAscent, int aDescent, int aFontSize) {
        float ratio = (float)aAscent / (float)aDescent;
        int descent = Math.round(((float)aFontSize) / (1.0f + ratio));
        int ascent = aFontSize - descent;

        return CSSBox.wrapDescentAscent(descent, ascent, 0);
    }

    /**
     * Resolves the CSS line-height, using aParentLineHeightValue as the
     * base for percentages and as the default.
     */
    static int calculateLineHeight(CSSAttribs aCss, int aParentLineHeightValue) {
        int returnVal = 0;
        // With flag bit 0x200000 set, line_height is a percentage of the base, so 150 with a base
        // of 20 gives 30. A zero value without that flag falls back to the base.
        if ((aCss.percentage_flag & 0x200000) > 0) {
            returnVal = (aCss.line_height * aParentLineHeightValue) / 100;
        } else if (aCss.line_height != 0) {
            returnVal = aCss.line_height;
        } else {
            returnVal = aParentLineHeightValue;
        }

        return returnVal;
    }

    // -- Accessibiltiy API --

    public int getCount(int aType, Point p) {
    	// p.x is a running offset shared across sibling boxes. Each case records where this box
    	// starts in the document-wide count, advances p.x past its own items and returns how many
    	// it added.
    	switch (aType) {
    	  case 1:
    	    _startingCharOffset = p.x;
    	    p.x += textNode.text.length;
    	    return textNode.text.length;
    	    
    	  case 2:
    	    _startingWordOffset = p.x;
    	    // Words are tokens split on spaces only. Whitespace-only text returns 0 without
    	    // advancing p.x, so the count stays 0 and the check repeats on later calls.
    	    if (_wordCount == 0) {  // one time cost
	    	    String text = new String(textNode.text);
	    	    if (text.trim().length() == 0) return 0;
	    	    StringTokenizer st = new StringTokenizer(text, " ");
	    	    while (st.hasMoreElements()) {
	    	      st.nextElement();
	    	      _wordCount++;
	    	    }
    	    }
    	    p.x += _wordCount;
    	    return _wordCount;
    	    
    	  case 3:
    	    _startingSentenceOffset = p.x;
    	    if (_sentenceInstance == null) { // one time cost
	    	    String text = new String(textNode.text);
	        _sentenceInstance = BreakIterator.getSentenceInstance();
	        _sentenceInstance.setText(text);
	        _sentenceInstance.first();
	        // Each boundary after the first ends one sentence, so the loop counts sentences.
	        while(_sentenceInstance.next() != BreakIterator.DONE) {
	          _sentenceCount++;
	        }
	        if (text.trim().length() == 0) _sentenceCount = 0; // no words means no sentences either	         	        
    	    }        
    	    p.x += _sentenceCount;
    	    return _sentenceCount;
    	    
    	  default:
    	    throw new UnsupportedOperationException("Unsupported Access type: " + aType);
    	}
    }
  
    /**
     * Advances aPoint.x as getCount does and returns this box when aIndex falls in the half-open
     * range it covers; a start of 10 with 5 characters matches 10 through 14. Word and sentence
     * matching uses counts cached by getCount, which are 0 before it runs. Unknown types return
     * null without advancing.
     */
    CSSBox findChildByIndex_r(int aType, int aIndex, Point aPoint) {
      switch (aType) {
        case 1:
          _startingCharOffset = aPoint.x;
          aPoint.x += textNode.text.length;
          if ((_startingCharOffset <= aIndex) && (aIndex < aPoint.x)) {
              return this;   
          } else break;
          
        case 2:       
          _startingWordOffset = aPoint.x;
          aPoint.x += _wordCount;         
          if ((_startingWordOffset <= aIndex) && (aIndex < aPoint.x)) {
              return this;   
          } else break;
          
        case 3:
          _startingSentenceOffset = aPoint.x;
          aPoint.x += _sentenceCount;
          if ((_startingSentenceOffset <= aIndex) && (aIndex < aPoint.x)) {
              return this;   
          } else break;
      }
      return null;
    }

    /**
     * Turns the document-wide aIndex into a local index by subtracting this box's stored starting
     * offset. It returns that item's text and fills aPosition with the matching character, word
     * and sentence positions.
     */
    String getText(int aType, int aIndex, AccessPosition aPosition) {
    	int spos = 0;
    	int epos = textNode.text.length;
    	int sdx, wdx, cdx;
    	
    	switch (aType) {
    	  case 1:
    	    aPosition._characterInDoc = aIndex;
    	    cdx = aIndex - _startingCharOffset;
    	    aPosition._wordInDoc = getWordFromCharIdx(cdx) + _startingWordOffset;
    	    aPosition._sentenceInDoc = _startingSentenceOffset + getSentenceFromCharIdx(cdx);
    	    return String.valueOf(textNode.text[cdx]);
    	    
    	  case 2:       
    	    // Word wdx runs from the absolute value of break wdx-1, or 0 for the first word, up to
    	    // break wdx or the end of the text. With text "ab cd ef" and breaks 3 and 6, word 1 is
    	    // "cd ".
    	    wdx = aIndex - _startingWordOffset;
    	    if (aIndex > _startingWordOffset) {
    	    	spos = Math.abs(textNode.breakOffset[wdx-1]);
    	    }
    	    if (wdx < textNode.breakOffset.length) {
    	    	epos = Math.abs(textNode.breakOffset[wdx]);
    	    }
    	    
    	    aPosition._wordInDoc = aIndex;
    	    aPosition._characterInDoc = spos + _startingCharOffset;
    	    aPosition._sentenceInDoc = _startingSentenceOffset + getSentenceFromCharIdx(spos);
    	    return String.valueOf(textNode.text, spos, epos - spos);
    	    
    	  case 3: 
    	    if (_sentenceInstance == null) {  // one time cost
    	    	String text = new String(textNode.text);
    	      _sentenceInstance = BreakIterator.getSentenceInstance();
    	      _sentenceInstance.setText(text);
    	    }
    	    
    	    sdx = aIndex - _startingSentenceOffset;
    	    // The iterator is rewound before each next(n), so both calls count from the start of
    	    // the text. spos is boundary sdx and epos is boundary sdx+1, and next(0) returns the
    	    // start, 0.
    	    _sentenceInstance.first();
    	    spos = _sentenceInstance.next(sdx);
    	    
    	    _sentenceInstance.first();
    	    epos = _sentenceInstance.next(sdx+1);

    	    aPosition._characterInDoc = spos + _startingCharOffset;
    	    aPosition._sentenceInDoc = aIndex;
    	    aPosition._wordInDoc = getWordFromCharIdx(spos) + _startingWordOffset;
    	    return String.valueOf(textNode.text, spos, epos - spos);
    	    
    	  default:
    	    throw new UnsupportedOperationException("Unsupported Access type: " + aType);
    	}
    }
    
    // -- helper methods for accessibility api
    
    int getStartingCharacterOffset() {
      return _startingCharOffset;
    }
    
    /**
     * Scans the breaks in order with their signs dropped. With breaks 3 and 6, index 4 is word 1,
     * and index 7 lies past the last break and gives numBreaks, 2. Text without breaks is a single
     * word.
     */
    int getWordFromCharIdx(int aCharIdx) {
    	if (numBreaks == 0) return 0;
    	
    	int spos = 0, epos = 0;
    	for (int idx = 0; idx < numBreaks; idx++) {
    		if (idx > 0) {
    			spos = Math.abs(textNode.breakOffset[idx-1]);
    		}
    		epos = Math.abs(textNode.breakOffset[idx]);
    		if ((aCharIdx >= spos) && (aCharIdx < epos)) {
    			return idx;
    		}
    	}
    	// handle the last character in the word
    	if ((aCharIdx >= epos) && (aCharIdx < textNode.text.length)) {
    		// Characters after the last break belong to the word after it.
    		return numBreaks;
    	}
    	Debug.trace("Char index out of range searching for word? " + aCharIdx);
    	return 0;
    }

    int getSentenceFromCharIdx(int aCharIndex) { 
      // Builds the sentence iterator through getCount on a throwaway point; that call also sets
      // _startingSentenceOffset to 0.
      if (_sentenceInstance == null) {
      	Point p = new Point();
      	getCount(3, p);
      }
      
      // With one sentence every index is in sentence 0. Otherwise each range is found by rewinding
      // and stepping the iterator, and the last range runs to the end of the text.
      if (_sentenceCount == 1) return 0;
      
      int spos = 0, epos = textNode.text.length;
      for (int sdx = 0; sdx < _sentenceCount; sdx++) {
      	_sentenceInstance.first();
      	spos = _sentenceInstance.next(sdx);
      	if (sdx < _sentenceCount - 1) {
      		epos = _sentenceInstance.next(sdx+1);
      	} else {
      		epos = textNode.text.length;
      	}
      	
      	if ((aCharIndex >= spos) && (aCharIndex < epos)) {
      		return sdx;
      	}
      }
    	Debug.trace("Char index out of range searching for sentence? " + aCharIndex);
    	return 0;
    }
    
    // Paints the part of the text between the pixel offsets x and x + w,
    // together with its background, borders, decorations and selection.
    void paintChunk(Graphics g, int x, int w, LineBox aLineMetrics, int aBoxId) {
	css = parentBox.css;

	// ===== Paint borders & background for the inline box around this word
        int contentBoxHeight = textAscent + textDescent;

        // Only text under a non-block parent paints the inline box's background and borders. x ==
        // 0 marks the chunk that begins the text and x + w == totalWidth the chunk that ends it,
        // so left padding and border go only on the first chunk and the right ones only on the
        // last.
        if (!isEmpty() && (parentBox.getType() != BOX_BLOCK) ) {
          int sx = x, sw = w, vadj = css.padding_top + css.padding_bottom;

          if (x == 0) {
              sx -= css.padding_left;
              sw -= sx;
          }
          if (x + w == totalWidth) {
            sw += css.padding_right;
          }
          int boxHeight = contentBoxHeight;
          // The background starts padding_top above the content and is padding_top +
          // padding_bottom taller than the text.
          paintBackground(g, g.getClipBounds(), sx, - css.padding_top, sw, boxHeight + vadj, 0);

          if (x == 0) {
              sx -= css.border_left_width;
              sw += css.border_left_width;
          }
          if (x + w == totalWidth) {
            sw += css.border_right_width;
          }

          // Borders are only painted here when the parent inline box holds nothing else
          if (!((InlineBox)parentBox).hasMoreThanOneChild())
             paintBorders(
                       g,
                       g.getClipBounds(),
                       sx,
                       - css.padding_top - css.border_top_width,
                       sw,
                       boxHeight + vadj + css.border_top_width + css.border_bottom_width,
                       (css.border_top_width > 0) && (css.border_top_style != 8),
                       (css.border_bottom_width > 0) && (css.border_bottom_style != 8),
                       (css.border_left_width > 0) && (css.border_left_style != 8)
                                                   && (x == 0),
                       (css.border_right_width > 0) && (css.border_right_style != 8)
                                                   && ((x + w) == totalWidth));


        }


	// === Paint the string itself ===
	if ((css.misc & 1) == 0) {
	    // Unless bit 1 of css.misc is set, only the background and borders above are drawn; text,
	    // decorations, outline and selection are all skipped.
	    return;
	}

	int chrStartingIdx = 0;
	int chrEndingIdx = textNode.text.length;
	int i = 0;
	int temp = 0;

	// Maps the pixel range back to characters by finding the break whose pixel offset equals x,
	// ignoring sign, so chunk edges must fall exactly on measured break values. If nothing
	// matches, the chunk starts at character 0 and the end search starts again from the first
	// break.
	if (x != 0) {
	    for (i = 0; i < numBreaks; i++) {
		temp = breakOffsetInPixels[i];
		if (temp < 0 && temp == -x || temp >= 0 && temp == x) {
		    chrStartingIdx = textNode.breakOffset[i];
		    if (chrStartingIdx < 0) {
			chrStartingIdx = -chrStartingIdx;
		    }
		    break;
		}
	    }
	}
	if (i == numBreaks) i = 0;

	// A space or newline just before the end break is left out of the drawn characters.
	if (x + w != totalWidth) {
	    for (; i < numBreaks; i++) {
		temp = breakOffsetInPixels[i];
		if (temp < 0 && temp == -(x + w) || temp >= 0 && temp == x + w) {
		    chrEndingIdx = textNode.breakOffset[i];
		    if (chrEndingIdx < 0) {
			chrEndingIdx = -chrEndingIdx;
		    }
		    char c = textNode.text[chrEndingIdx-1];
		    if (c == ' ' || c == '\n') {
			chrEndingIdx--;
		    }
		    break;
		}
	    }
	} else if (numBreaks > 0 && breakOffsetInPixels[numBreaks-1] == -totalWidth) {
	    chrEndingIdx--;  // skip the trailing break character
	}

	// Nothing is left to draw, as with a chunk that holds only the dropped break character.
	if (chrStartingIdx >= chrEndingIdx) {
	    return;
	}

	if (g.getFont() != renderingFont) {
	    g.setFont(renderingFont);
	}
	boolean selectMode = false;
	// A selection that starts or ends in this node is drawn in a second pass below. A node lying
	// wholly inside the selection has the whole chunk filled in highlight colors here.
	if (cssLayout.somethingSelected && cssLayout.selection.isInside(textNode)) {
	    if (cssLayout.selection.startContainer == textNode
		|| cssLayout.selection.endContainer == textNode) {
		selectMode = true;
		g.setColor(css.color);
	    } else {
		// completely in selected range
		g.setColor(SystemColor.textHighlight);
		g.fillRect(x, 0, w, contentBoxHeight);
		g.setColor(SystemColor.textHighlightText);
	    }
	} else {
	    g.setColor(css.color);
	}

	char[] buf = textNode.text;

	if (isJavaBidi || (textNode.doc.charsetId == 0)) {
	    
	    g.drawChars(buf, chrStartingIdx,  chrEndingIdx - chrStartingIdx, x, textAscent);

	} else {
	    renderWithLocalBidi(g, chrStartingIdx, chrEndingIdx, x, textAscent);
	}

	// ==== Paint text decorations
	if ((css.text_decoration & 1) != 0) {
	    int y1 = contentBoxHeight - 1;
	    g.drawLine(x, y1, x + w, y1);
	}
	if ((css.text_decoration & 4) != 0) {
	    int y1 = 1;
	    g.drawLine(x, y1, x + w, y1);
	}
	if ((css.text_decoration & 2) != 0) {
	    int y1 = lineHeight - 2, y2 = 1;
	    // Integer midpoint: lineHeight 20 gives 18 + (1 - 18) / 2 = 18 - 8 = 10.
	    y1 += ((y2 - y1) / 2);
	    g.drawLine(x, y1, x + w, y1);
	}

	// ==== Paint focus rectangle if needed
	if ((css.misc & 2) != 0) {
	    cssLayout.outlinePainter.addRectangle(this, x, -1, w, contentBoxHeight);
	}

	// Selection offsets become pixels by measuring the text from index 0. Ends outside this chunk
	// are clamped to it, and a selection lying wholly before or after the chunk returns without
	// drawing.
	if (selectMode) {
	    int chrSelectionStart = chrStartingIdx;
	    int chrSelectionEnd = chrEndingIdx;
	    int pxBreakLocation = x;
	    int pxBreakEnd = x + w;
	    int pxSelectionEnd = pxBreakEnd;
	    int pxSelectionStart = pxBreakLocation;
	    FontMetrics fm = css.getFontMetrics();

	    if (cssLayout.selection.startContainer == textNode) {
		chrSelectionStart = cssLayout.selection.startOffset;
		if (chrSelectionStart >= chrEndingIdx) {
		    return;
		}
		if (chrSelectionStart > chrStartingIdx) {
		    pxSelectionStart = fm.charsWidth(buf, 0, chrSelectionStart);
		} else {
		    chrSelectionStart = chrStartingIdx;
		}
	    }

	    if (cssLayout.selection.endContainer == textNode) {
		chrSelectionEnd = cssLayout.selection.endOffset;
		if (chrSelectionEnd <= chrStartingIdx) {
		    return;
		}

		if (chrSelectionEnd < chrEndingIdx) {
		    pxSelectionEnd = fm.charsWidth(buf, 0, chrSelectionEnd);
		} else {
		    chrSelectionEnd = chrEndingIdx;
		}
	    }

	    if (chrSelectionStart < chrSelectionEnd) {
		// Paint the selected text in reverse.
                int sectionWidth = pxSelectionEnd - pxSelectionStart;
		// The copied context keeps the clip and color changes away from the caller. Clipped to the
		// selected span, the whole chunk is drawn again in highlight colors, so only the selected
		// characters appear reversed.
		Graphics g2 = g.create();
		g2.setClip(pxSelectionStart,
                           0,
                           sectionWidth,
                           contentBoxHeight);

		g2.setColor(SystemColor.textHighlight);
		g2.fillRect(pxSelectionStart, 0, sectionWidth, contentBoxHeight);

		g2.setColor(SystemColor.textHighlightText);


                if (isJavaBidi || textNode.doc.charsetId == 0) {
      		  g2.drawChars(buf, chrStartingIdx,  chrEndingIdx - chrStartingIdx, x, textAscent);
                } else {
                  renderWithLocalBidi(g2, chrStartingIdx, chrEndingIdx, x, textAscent);
                }

		g2.dispose();
	    }
	}
    }

    public int getRenderedLineNumber(int yPosInBox) {
        int lineNumber = 0;
        if (textDescent <= 0 || textAscent <= 0) {
            return lineNumber;
        }

        int sumPixels = 0;
        for (int i = 0; i < breakOffsetInPixels.length; i++) {
             sumPixels += textAscent + textDescent;
             if (yPosInBox < sumPixels) {
                return lineNumber;
             }
             lineNumber++;
        }
        return lineNumber;

    }

    // Returns the index of the character next to pixelX.
    // If atStart==true the one on the left, otherwise the one on the right.
    int getCharacterIndex(int pixelX, boolean atStart) {
	// Starts from a guess proportional to pixelX, so totalWidth must be nonzero, then walks one
	// character at a time until the prefix width crosses pixelX. Take 10 characters over 100
	// pixels and pixelX 37, which guesses 3: if 3 characters measure 30 and 4 measure 40, atStart
	// gives 3 and otherwise 4.
	FontMetrics fm = css.getFontMetrics();
	int len1, len2;
	char[] buf = textNode.text;

	int guess = pixelX * buf.length / totalWidth;

	len1 = fm.charsWidth(buf, 0, guess);

	if (len1 == pixelX) {
	    if (atStart) {
		return guess - 1;
	    } else {
		return guess;
	    }
	} else if (len1 > pixelX) {
	    do {
		--guess;
		if (guess < 0) {
		    return 0;
		}
		len2 = fm.charsWidth(buf, 0, guess);
	    } while (len2 > pixelX);
	    if (atStart) {
		return guess;
	    } else {
		return guess + 1;
	    }
	} else {
	    do {
		guess++;
		if (guess >= buf.length) {
		    return buf.length;
		}
		len2 = fm.charsWidth(buf, 0, guess);
	    } while (len2 < pixelX);
	    if (atStart) {
		return guess - 1;
	    } else {
		return guess;
	    }
	}
    }

    void findBoundingBox(Rectangle r) {
	// Adds up x offsets from this box to its first enclosing block box. Inline ancestors add
	// margin, border, padding and their own ox, and other ancestors add text_indent. The block
	// records the rectangle, and a zero width is replaced by the block's own bounding box. Unless
	// the block's position value is 126 or 6, the absolute position of the block's parent is
	// added. If the root is reached first, r stays unchanged.
	int x;
	BlockBox bb = null;
	x = ox;
	CSSBox b;
	b = parentBox;

	while (b.parentBox != null) {
	    if (b.getType() == BOX_INLINE) {
		x += b.css.margin_left
		    + b.css.border_left_width
		    + b.css.padding_left;
		x += b.ox;
	    } else {
		x += b.css.text_indent;
	    }

	    if (b.getType() == BOX_BLOCK) {
		bb = (BlockBox) b;
		bb.recordBoundingBoxForInline(r, x, totalWidth);
		if (r.width == 0) {
		    // No width means this is an empty line.
		    // Find the next block's size.
		    r.height = 0;
		    r.width = 0;
		    r.y = 0;
		    r.x = 0;
		    bb.findBoundingBox(r);
		    return;
		}

		if (b.css.position != 126
		    && b.css.position != 6) {
		    Point p = new Point();
		    b = b.parentBox;
		    if (b != null) b.findAbsolutePosition(p);
		    r.x += p.x;
		    r.y += p.y;
		}
		break;
	    }
	    b = b.parentBox;
	}
    }

    // -- Bidi rendering for Java runtimes older than 1.2 --

    private void renderWithLocalBidi(Graphics g, int aChrStartingIdx, int aChrEndingIdx, int aX, int aY) {

	// Draws the characters returned by Bidi.getChars one at a time, advancing by each width from
	// g's current font; a null result draws nothing.
	int chrPaintStart = Math.min(aChrStartingIdx, aChrEndingIdx);
	int chrPaintEnd = Math.max(aChrStartingIdx, aChrEndingIdx);

	Bidi bidi = Bidi.createBidi(textNode.doc.charsetId, 
				    textNode.text, aChrStartingIdx, aChrEndingIdx);
	char[] arr = bidi.getChars();
	if (arr == null) {
	    return;
	}
	FontMetrics fm = g.getFontMetrics();
	int xx = aX;
	for (int j=0; j < arr.length; j++) {
	    g.drawChars(arr, j, 1, xx, aY);
	    xx += fm.charWidth(arr[j]);
	}
    }

    char[] getText() {
	// Returns the node's own array rather than a copy.
	return textNode.text;
    }
}
