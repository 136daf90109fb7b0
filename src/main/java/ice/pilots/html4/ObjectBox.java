/*
 * Lays out, paints and hit-tests an embedded object as an inline box whose drawing is delegated to
 * an ObjectPainter. calcBreaks binds the painter to this box and fixes width and height from CSS,
 * the containing block and the painter's preferred size; getChunkDescentAscent reports those sizes
 * to the line, and paintChunk draws borders, the painter and any focused image-map area, taking
 * its vertical offset from the LineBox. Style comes from the parent box's CSS, and the DOM node is
 * the parent's, narrowed to an image-map area when the usemap attribute resolves.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class ObjectBox extends CSSBox {
    /**
     * dispose releases it only while it still refers back to this box.
     */
    private ObjectPainter painter;
    /**
     * Break opportunities before and after the object; the only change made here is bit 4 of
     * css.misc clearing both.
     */
    private boolean breakBefore = true;
    private boolean breakAfter = false;
    /**
     * Content size in pixels set by calcBreaks, excluding borders, padding and margins.
     */
    private int width=0;
    private int height=0;
    /**
     * Vertical offset taken from the line box in paintChunk and added in findAbsolutePosition.
     */
    private int dy=0;
    private DAreaElement focusedArea = null;
    
    /**
     * Every box from this one to the root must have bit 1 of css.misc set; then, under an inline
     * parent, any child of the parent with a higher z_index hides this one. Since highest starts
     * at 0, a negative z_index always yields false in that case.
     */
    public boolean checkIfVisible(){
		CSSBox b = this;
        boolean visible = true;
    	
        while( b != null ){
        	if( ( b.css.misc & 1 )==0 ){
        		visible = false;
        		break;
        	}
            
        	b = b.parentBox;
        }
		 
        if( visible && ( parentBox instanceof InlineBox ) ){
        	int highest = 0;
        	
        	for( b = ((InlineBox)parentBox).first; b != null; b = b.next )
        		highest = Math.max( highest, b.css.z_index );

        	if( highest > css.z_index ) visible = false;
        }
    	
        return visible;
    }

    /**
    * The class constructor.
    */
    ObjectBox( ObjectPainter painter, CSSLayout cssLayout ){
        super(cssLayout);
        this.painter = painter;
    }

	/**
	 * Adopts the parent's CSSAttribs object itself, so both boxes share one attribute object;
	 * colors reach the painter only when set.
	 */
	void setParentBox(CSSBox b){
		super.setParentBox(b);
		css = b.css;
		
        Color c = b.css.color;
		if (c != null) painter.setForeground(c);
	    c = b.css.background_color;
		if (c != null) painter.setBackground(c);
	}
    
	void updatePainterColors(){
        Color c = getForegroundColor();
    	if (c != null) painter.setForeground(c);

    	c = getBackgroundColor();
    	if (c != null) painter.setBackground(c);
    }

    /**
     * Walks up for the first set background color, stopping at a box with a background image
     * without reading that box's color; returns null if none is found.
     */
    public Color getBackgroundColor(){
        Color c = css.background_color;
        CSSBox b = parentBox;
        while( b != null && c == null && b.css.background_image == null ){
            c = b.css.background_color;
            b = b.parentBox;
        }
        return c;
    }
    
    /**
     * First non-null color from this box up to the root, or null.
     */
    private Color getForegroundColor(){
    	CSSBox b = this;
        Color c;
        
    	do{
            c = b.css.color;
            
            if( c != null ) return c;
            
            b = b.parentBox;
        }while( b != null );
        return c;
    }
    
    /**
     * Only image-map area nodes matter: event 21 records the area and 22 clears it, each
     * repainting this box so the highlight appears or disappears.
     */
    void onBoxFocusChange( DNode node, int eventId ){
    	if(node instanceof DAreaElement){
    		if( eventId == 22 ){
    			focusedArea = null;
    			reqRepaint();
    		}else if( eventId == 21 ){
    			focusedArea = (DAreaElement)node;
    			reqRepaint();
    		}
    	}
    }
    
    /**
     * Resolves the usemap attribute to a map of the document: "page.html#nav" and "#nav" both look
     * up "nav". Values of one character or none return null, and a named item that is not a map
     * yields null through the caught cast.
     */
    private DMapElement getUsemap(){
    	DNode n = getDomNode();
        if( n instanceof DElement ){
			DElement e = (DElement)n;
			
			String mapname = e.getAttribute( 112 );
			
			if( mapname != null && mapname.length() > 1 ){
            	DMapElement me=null;
            	int pos = mapname.indexOf( "#" );
            	
            	if( pos>0 ) mapname = mapname.substring( pos+1 );
            	else mapname = mapname.substring( 1 );
            		
                try{
                	me = (DMapElement)(e.doc.getMaps().namedItem( mapname ));
                }catch( ClassCastException ex ){
                }
                
                return me;
            }
        }
    	
    	return null;
    }

    /**
     * The object has no DOM node of its own and reports its parent's.
     */
    DNode getDomNode(){
    	if( parentBox==null ) return null;
    	else return parentBox.getDomNode();
    }

	/**
	 * x and y are relative to the object, with width and height passed along to each area; the
	 * first area containing the point wins, else the parent's node is returned.
	 */
	DNode getDomNode(int x,int y){
		DMapElement map = getUsemap();
		
	    if( map != null ){
	    	for( int i=0; i<map.getAreas().getLength(); i++ ){
		    	DAreaElement area = (DAreaElement)map.getAreas().item( i );
		    	
		    	if( area.isInside( x, y, width, height ) ) return area;
	    	}
	    }
	    
	    return getDomNode();
	}
	
    /**
     * Adds this box's offsets into p, then lets the parent add its own, so p ends in the
     * coordinates of the outermost box. Subtracting left padding matches the x - padding_left used
     * in paintChunk for non-image painters.
     */
    public void findAbsolutePosition(Point p){
        p.x -= css.padding_left;
        
        p.y += css.border_top_width + css.margin_top;
        p.y += dy;
        
        if (parentBox != null){
            parentBox.findAbsolutePosition(p);
        }
    }
    
    /**
     * Origin from findAbsolutePosition; the size is content width and height only.
     */
    void findBoundingBox(Rectangle r){
        Point p = new Point();
        
        findAbsolutePosition(p);
        
        r.x = p.x;
        r.y = p.y;
        
        r.width = width;
        r.height = height;
    }

    /**
     * Any point resolves to this box; rv gets the point shifted up by the top padding.
     */
    CSSBox getBoxAt(int x, int y, Point rv){
    	rv.x = x;
    	rv.y = y - css.padding_top;

        return this;
    }
    
    /**
     * Another box's calcBreaks may have rebound the painter, so it is unhooked only while it still
     * refers to this box.
     */
    void dispose(){
        super.dispose();
        
        focusedArea = null;
        
        if( ( painter != null ) && ( painter.getBox() == this ) ){
            painter.setBox( null );
            painter = null;
        }
    }
    
    /**
     * Must run before getBreaks and painting: it binds the painter, derives width and height,
     * sizes the painter and counts breaks. The painter's border is turned off unless some side has
     * style 8.
     */
    int calcBreaks(){
    	if( ( css.border_top_style!=8 &&
    		  css.border_bottom_style!=8 &&
    		  css.border_left_style!=8 &&
    		  css.border_right_style!=8 ) )
    		painter.setBorderVisible( false );
    	
        painter.setBox( this );
        painter.setFontHints( css );
        
        // Nearest BlockBox ancestor, the basis for percentages; when there is none, a percentage
        // value is used as pixels.
        CSSBox block = parentBox;
        while( block != null && !( block instanceof BlockBox ) ) block = block.parentBox;
    	
        int w = painter.getPrefWidth();
        int h = painter.getPrefHeight();
        
        // Flag 0x100000 makes css.width a percentage of the block width: 50 of 400 gives 200.
        // Without a CSS width the preferred width is scaled by zoom/256, so 100 at zoom 384 gives
        // 150; no preferred width gives 50.
        if(css.width >= 0){
    		if( block != null && ( css.percentage_flag & 0x100000 ) != 0 )
    			totalWidth = width = (css.width*block.width)/100;
    		else
    			totalWidth = width = css.width;	
        }else{
        	if( w > 0 ) totalWidth = width= (w * cssLayout.zoom)>>8;
        	else totalWidth = width = 50;
        }
    	
        if(css.height >= 0){
        	// A percentage height needs a block height of at least 0; otherwise the preferred
        	// height is used, falling back to 10 rather than the 50 used when no height is set.
        	if( block != null && ( css.percentage_flag & 8 ) != 0 ){
        		if( block.height >= 0 )
        			height = (css.height*block.height)/100;
        		else{
        			if( h > 0 ) height = (h * cssLayout.zoom)>>8;
        			else height = 10;
        		}
        	}else
        		height = css.height;
        }else{
        	if( h > 0 ) height = (h * cssLayout.zoom)>>8;
        	else height = 50;
        }

        // enforce aspect ratio for images by deriving the unspecified dimension
        if (painter instanceof ImageObjectPainter) {
	        // A height of 60 with a preferred size of 200 by 100 gives width 60*200/100 = 120; the
	        // zero checks avoid dividing by zero.
	        if(css.height >= 0 && css.width<0 && h != 0)
	        	totalWidth = width = height * w / h;
	        else if(css.width >= 0 && css.height < 0 && w != 0)
	        	height = width * h / w;
        }
            
        painter.setPainterSize( width, height );
        
        numBreaks = 0;
        
        // The fields stay false afterwards, so every later call also reports 0 breaks.
        if( ( css.misc & 4 ) != 0 ){
        	breakAfter = breakBefore = false;
        }
                
        if( breakBefore ) numBreaks++;
	    if( breakAfter ) numBreaks++;
        
	    return numBreaks;
    }

    /**
     * Writes break positions 0 and width from idx on and returns the count from the last
     * calcBreaks, not the next free index.
     */
    int getBreaks(int breaks[], int idx){
        if( breakBefore ) breaks[idx++] = 0;
        if( breakAfter ) breaks[idx++] = width;
        return numBreaks;
    }

	// we return the top of the content, correct to the baseline.
	long getChunkDescentAscent(int x, int w, LineBox aLineMetrics)
		{
		// this becomes the Ascent
		int ascent = css.margin_top + css.border_top_width + height;
		// Margin and border below the content form the descent; image painters also count padding
		// on both sides. Border 2, height 40 and no margins give ascent 42, descent 2 and line
		// height 44.
		int descent = css.margin_bottom + css.border_bottom_width;
		if (painter instanceof ImageObjectPainter) {
			ascent += css.padding_top;
			descent += css.padding_bottom;
		}	
		return CSSBox.wrapDescentAscent(descent, ascent, descent+ascent);
		}
		
    /**
     * Draws one chunk at x with width w; nothing is drawn when bit 1 of the parent's css.misc is
     * clear.
     */
    void paintChunk(Graphics g, int x, int w, LineBox aLineMetrics, int aBoxId){
    	CSSAttribs inlineCss = parentBox.css;
    	if( (inlineCss.misc & 1)==0 ) return;
    	
    	// Non-image painters take their offset from the line box's chunk with this box id; no
    	// match sets dy to 0.
    	if (aLineMetrics != null) {
	    	if (!(painter instanceof ImageObjectPainter))
	    		dy = aLineMetrics.getYDeflectionOfChunk(aBoxId);
    	}
    	
        int vadj=css.border_top_width+css.border_bottom_width;
        int hadj=css.border_left_width+css.border_right_width;
        
        if (painter instanceof ImageObjectPainter) {
            vadj+=css.padding_top+css.padding_bottom;
            hadj+=css.padding_left+css.padding_right;
        }
        
        // Borders are drawn only under a non-block parent: the left side only on the chunk
        // starting at x 0, the right only on the chunk ending at totalWidth, so a split object
        // gets one edge of each.
        if( parentBox.getType() != BOX_BLOCK ){
            if (painter instanceof ImageObjectPainter) {
	        	paintBorders(g,g.getClipBounds(),
	        			x-css.border_left_width-css.padding_left, css.margin_top,
	        			w+hadj, height+vadj,
	        			css.border_top_width>0 && css.border_top_style!=8,
	        			css.border_bottom_width>0 && css.border_bottom_style!=8,
	        			css.border_left_width>0 && css.border_left_style!=8 && x==0,
	        			css.border_right_width>0 && css.border_right_style!=8 && (x+w)==totalWidth);
            }
            else {
	        	paintBorders(g,g.getClipBounds(),
	        			x-css.border_left_width-css.padding_left, css.margin_top,
	        			w+hadj, height+vadj,
	        			css.border_top_width>0 && css.border_top_style!=8,
	        			css.border_bottom_width>0 && css.border_bottom_style!=8,
	        			css.border_left_width>0 && css.border_left_style!=8 && x==0,
	        			css.border_right_width>0 && css.border_right_style!=8 && (x+w)==totalWidth);
            }
        }

        // The painter draws into a child graphics clipped to the content size and offset past
        // margin and border, so it paints from its own origin; image painters also shift by top
        // padding and dy. The focused area is drawn on the same graphics, so its coordinates are
        // content-relative.
        Graphics gg = null;
        if (painter instanceof ImageObjectPainter )
            gg = g.create(x,dy+css.padding_top+css.margin_top+css.border_top_width,width,height);
        else
            gg = g.create(x - css.padding_left,css.margin_top+css.border_top_width,width,height);
		
        cssLayout.paintCallback( gg, painter );
        
        if( focusedArea != null ) drawUsemapArea( gg, focusedArea );
        
        gg.dispose();

    	// Bit 2 of the parent's css.misc registers the content rectangle with the outline painter.
    	if( (inlineCss.misc & 2)!=0 ){
   			cssLayout.outlinePainter.addRectangle( this, 
   												   x,
   												   css.border_top_width+css.padding_top+css.margin_top,
   												   width,
   												   height );
    	}
    }

    public void invalidate(){
    	super.invalidate();
    }
    
    public void reqReflow(){
        super.reqReflow();
    }
    
    /**
     * The repaint area grows by the widest outline on each side: width 100 with delta 2 requests
     * 104. Nothing is requested without a layout and document pane.
     */
    public void reqRepaint(){
        Point p = new Point();
        findAbsolutePosition(p);
        
        if( cssLayout != null && cssLayout.docPane != null ){
        	int delta = cssLayout.maxOutlineWidth;
	    	cssLayout.docPane.reqRepaint(p.x - delta,
										 p.y - delta,
										 width + (2 * delta),
										 height + (2 * delta));
    	}
    }
    
    /**
     * Starts at the grandparent, skipping the direct parent that getScrollBox checks.
     */
    public ScrollBox getAncestorScrollBox(){
        CSSBox b = parentBox;
        
        if( b != null ) b=b.parentBox;
        
        while( b != null ){
        	if( b instanceof ScrollBox ) return (ScrollBox)b;
            b = b.parentBox;
        }
        
        return null;
    }

    public ScrollBox getScrollBox(){
        CSSBox b = parentBox;
        if( b instanceof ScrollBox ) return (ScrollBox)b;
        else return null;
    }
    
    public ObjectPainter getObjectPainter(){
        return painter;
    }
    
    /**
     * XOR mode means drawing the same shape twice erases it. Negative coordinates are percentages
     * of the content: -50 with width 200 gives 100, and a circle's percentage radius uses the
     * smaller of width and height. A null shape is a rectangle, a polygon is closed back to its
     * first point, and other shapes or failed coordinate checks draw nothing.
     */
    private void drawUsemapArea(Graphics g, DAreaElement e){
        if( !e.checkCoords() ) return;
        
        int[] coords = e.coords;
        String shape = e.getShape();
        
        g.setColor( Color.lightGray );
        g.setXORMode( Color.black );
        
        if( shape == null || shape.equalsIgnoreCase( "rect" ) ){
            int x1 = coords[0];
            if(x1<0) x1 = (-x1*width)/100;
            
            int y1 = coords[1];
            if(y1<0) y1 = (-y1*height)/100;
            
            int x2 = coords[2];
            if(x2<0) x2 = (-x2*width)/100;
            
            int y2 = coords[3];
            if(y2<0) y2 = (-y2*height)/100;
            
            g.drawRect( x1, y1, x2-x1, y2-y1 );
        }else if( shape.equalsIgnoreCase( "circle" ) ){
            int x = coords[0];
            
            if(x<0){
                x = (-x*width)/100;
            }
            
            int y = coords[1];
            
            if(y<0){
                y = (-y*height)/100;
            }
            
            int r = coords[2];
            if(r<0){
            	if( width<height ) r = (-r*width)/100;
            	else r = (-r*height)/100;
            }
            
            g.drawOval( x-r, y-r, r*2, r*2 );
        }else if( shape.equalsIgnoreCase( "poly" ) ){
            int i=0;
  
            int x0 = coords[i++];
            
            if(x0<0){
                x0=(-x0*width)/100;
            }
            
            int y0 = coords[i++];
            
            if(y0<0){
                y0=(-y0*height)/100;
            }
            
            int x1 = x0;
            int y1 = y0;
  
            while( i<coords.length ){
                int x2 = coords[i++];
                if(x2<0){
                    x2=(-x2*width)/100;
                }

                int y2 = coords[i++];
                if(y2<0){
                    y2=(-y2*height)/100;
                }
                
                g.drawLine( x1, y1, x2, y2 );
                
                x1=x2;
                y1=y2;
            }
            
            g.drawLine( x1, y1, x0, y0 );
        }
    }
    
    /**
     * Same coordinate rules as drawUsemapArea: rect is first filled with the object's box, then
     * moved by the area's top left and sized to the area. Unknown shapes or failed coordinate
     * checks leave rect unchanged.
     */
    void findBoundingBox(Rectangle rect, DAreaElement node){
        if( !node.checkCoords() ) return;
        
        String s=node.getShape();
        
        if( s==null || s.equalsIgnoreCase( "rect" ) ){
            int x1 = node.coords[0];
            if(x1<0) x1 = (-x1*width)/100;
            
            int y1 = node.coords[1];
            if(y1<0) y1 = (-y1*height)/100;
            
            int x2 = node.coords[2];
            if(x2<0) x2 = (-x2*width)/100;
            
            int y2 = node.coords[3];
            if(y2<0) y2 = (-y2*height)/100;
            
            findBoundingBox(rect);
            rect.x+=x1;
            rect.y+=y1;
            rect.width = x2-x1;
            rect.height = y2-y1;
        }else if( s.equalsIgnoreCase( "circle" ) ){
            int x = node.coords[0];
            if(x<0) x = -x*width/100;
            
            int y = node.coords[1];
            if(y<0) y = -y*height/100;
            
            int r = node.coords[2];
            if(r<0){
            	if( width<height ) r = -r*width/100; 
            	else r = -r*height/100;
            }

            findBoundingBox(rect);
            rect.x+=x-r;
            rect.y+=y-r;
            rect.width = 2*r;
            rect.height = 2*r;
        } else if( s.equalsIgnoreCase( "poly" ) || s.equalsIgnoreCase("polygon")){
            int i=0;
            
            int x0 = node.coords[i++];
            
            if(x0<0) x0=-x0*width/100;
            
            int y0 = node.coords[i++];
            if(y0<0) y0=-y0*height/100;

            // Polygon extents start at the first point and widen with each later pair.
            int maxx=x0,minx=x0,maxy=y0,miny=y0;
  
            while(i<node.coords.length){
                x0 = node.coords[i++];
                if(x0<0) x0=-x0*width/100;
                
                y0 = node.coords[i++];
                if(y0<0) y0=-y0*height/100;
                
                if(x0<minx){
                    minx=x0;
                }else if(x0>maxx){
                    maxx=x0;
                }
                
                if(y0<miny){
                    miny=y0;
                }else if(y0>maxy){
                    maxy=y0;
                }
            }
            
            findBoundingBox(rect);
            rect.x+=minx;
            rect.y+=miny;
            rect.width = maxx-minx;
            rect.height = maxy-miny;
        }
    }
}
