/*
 * Gives public access to the text, caret, selection and style data of an HTML document, mostly by
 * passing each call on to the pilot's CSSLayout. The int type arguments pick the unit used, from
 * character up to sentence. Style data is copied out of CSSAttribs into a CharacterAttributes
 * object. The selection setters first check the document pane's text-selection flag, and read
 * scroll offsets from the pilot's document pane.
 */
package ice.pilots.html4;

import java.awt.Point;

/**
 * Class to access the attributes layout, pilot and document.
 */

public class Html4DocumentAccess {

	/**
	 * Unit codes for the type arguments; MAX_TYPE is the highest unit, and ALL is used only by
	 * setSelection(int,int,int) to select the whole document.
	 */
	public static final int CHARACTER_TYPE = 1;	
	public static final int WORD_TYPE = 2;	
	public static final int SENTENCE_TYPE = 3;
	public static final int MAX_TYPE = SENTENCE_TYPE;
	public static final int ALL = 0;
	/**
	 * Both fields are set only by the pilot constructor, which reads the layout from the pilot.
	 */
	CSSLayout _layout;
	ThePilot _pilot;
	
	public Html4DocumentAccess(ThePilot aPilot) {
		this._pilot = aPilot;
		this._layout = aPilot.getCSSLayout();
	}
	
	/**
	 * Leaves _layout and _pilot null, so the methods that pass calls on need the instance built
	 * with the pilot constructor.
	 */
	public Html4DocumentAccess() {}
		
	public String getCurrentText(int aType) {
		return _layout.getCurrentText(aType);
	}
	
	public String getTextAt(int aType, int aX, int aY, int aScrollX, int aScrollY) {
		return _layout.getTextAt(aType, aX, aY, aScrollX, aScrollY);
	}
	
	public String getText(int aType, int aIndex) {		
		return _layout.getText(aType, aIndex, true);
	}
	
	public void positionToIndex(int aType, int aIndex) {
		_layout.positionToIndex(aType, aIndex);
	}
	public int getCaretPosition(int aType) {
		return _layout.getCaretPosition(aType);
	}
	
	
	public CharacterAttributes getCharAttributes(int aIndex) {
		CSSAttribs attribs = _layout.getCharAttribs(aIndex);
		return getCharAttributes(attribs);
	}
	
	
	/**
	 * Copies each listed style field into a new CharacterAttributes; any field of that class not
	 * listed here keeps its default value.
	 */
	private CharacterAttributes getCharAttributes(CSSAttribs cssAttributes) {
		
		CharacterAttributes attributes = new CharacterAttributes();
		
		attributes.background_color   		= cssAttributes.background_color;
		attributes.background_image   		= cssAttributes.background_image;
		attributes.border_bottom_color		= cssAttributes.border_bottom_color;
		attributes.border_bottom_style		= cssAttributes.border_bottom_style;
		attributes.border_bottom_width 		= cssAttributes.border_bottom_width;
		attributes.border_left_color  		= cssAttributes.border_left_color;
		attributes.border_left_style  		= cssAttributes.border_left_style;
		attributes.border_left_width		= cssAttributes.border_left_width;
		attributes.border_right_color 		= cssAttributes.border_right_color;
		attributes.border_right_style 		= cssAttributes.border_right_style;
		attributes.border_right_width 		= cssAttributes.border_right_width;
		attributes.border_top_color   		= cssAttributes.border_top_color  ;
		attributes.border_top_style   		= cssAttributes.border_top_style  ;
		attributes.border_top_width   		= cssAttributes.border_top_width  ;
		attributes.font_family        		= cssAttributes.font_family       ;
		attributes.font_size          		= cssAttributes.font_size         ;
		attributes.font_style         		= cssAttributes.font_style        ;
		attributes.margin_bottom      		= cssAttributes.margin_bottom     ;
		attributes.margin_left        		= cssAttributes.margin_left       ;
		attributes.margin_right       		= cssAttributes.margin_right      ;
		attributes.margin_top         		= cssAttributes.margin_top        ;
		attributes.padding_bottom     		= cssAttributes.padding_bottom    ;
		attributes.padding_left       		= cssAttributes.padding_left      ;
		attributes.padding_right      		= cssAttributes.padding_right     ;
		attributes.padding_top        		= cssAttributes.padding_top       ;
		attributes.text_align         		= cssAttributes.text_align        ;
		attributes.text_decoration    		= cssAttributes.text_decoration   ;
		attributes.text_indent        		= cssAttributes.text_indent       ;
		attributes.vertical_align_type		= cssAttributes.vertical_align_type;
		attributes.color                    = cssAttributes.color;         
		attributes.display				    = cssAttributes.display;
		attributes.outline_color		    = cssAttributes.outline_color;
		attributes.height                   = cssAttributes.height;
		attributes.line_height              = cssAttributes.line_height;
		attributes.listStyleType            = cssAttributes.listStyleType;
		
		return attributes;		
	}
	
	
	/**
	 * Return the index of Node
	 */
	public int getIndexOfNode(DNode node) {
		// findPosition fills the point in place, and zero scroll offsets are then passed so that
		// the point is used unchanged when looking up the index.
		Point thePoint = new Point();
		_pilot.getView().findPosition(node, thePoint);
		return getIndexAtPoint(thePoint.x, thePoint.y, 0, 0);
	}
	
	/**
	 * Return the index at given point
	 */
	public int getIndexAtPoint(int aX, int aY, int scrollX, int scrollY) {
		return _layout.getIndexAtPoint(aX, aY,  scrollX, scrollY);
	}
	
	/**
	 * Return the node at the given index
	 */
	public DNode getNodeByIndex(int  aType, int aIndex) {
		return _layout.getNodeByIndex(aType, aIndex);
	}
	
	/**
	 * Return the next type item.
	 */
	public String getNext(int aType) {
		return _layout.getNext(aType);
	}
	
	/**
	 * Return the previous type item.
	 */
	public String getPrevious(int aType) {
		return _layout.getPrevious(aType);
	}
	
	public int getSelectionStart(){
		return _layout.getSelectionStart();
	}
	
	public int getSelectionEnd() {
		return _layout.getSelectionEnd();
	}
	
	public String getSelectedText() {
		return _layout.getSelectedText();
	}
	
	public int getCount(int aType) {
		return _layout.getCount(aType);
	}
	
	public void setSelection(int x1,int y1,int x2, int y2) {
		// When the document pane has text selection turned off, the call returns without changing
		// any selection.
		if(!_layout.docPane.enableTextSelection) {
			return; //Selection not enabled for this document
		}
		_layout.setSelection(x1,y1,x2,y2,_pilot.getDocPane().getScrollX(),_pilot.getDocPane().getScrollY());
	}
	
	public void setSelection(int type, int x, int y) {
		if(!_layout.docPane.enableTextSelection) {
			return; //Selection not enabled for this document
		}
		// Only ALL and WORD_TYPE do anything here; CHARACTER_TYPE, SENTENCE_TYPE and any other
		// value leave the selection unchanged, and for ALL the x and y are ignored.
		switch(type){
			case ALL      : _layout.selectAll();break;
			case WORD_TYPE: _layout.selectWord(x,y,_pilot.getDocPane().getScrollX(),_pilot.getDocPane().getScrollY());break;
		}
		
	}
	
	
	
}
