/*
 * Splits a laid-out HTML document into printed pages and paints one page at a time. The
 * constructors lay out the document at the page format's imageable size and call getPageCount.
 * When the format reports a changed imageable area, getPageCount lays out again at the current
 * scale and walks the box tree to collect candidate break positions. It cuts the document height
 * into page rectangles, then cuts pages sideways where a table is wider than the page. Each page
 * is stored as four Points (top-left, top-right, bottom-left, bottom-right) in document
 * coordinates, and printPage clips and shifts to that rectangle before painting, so getPageCount
 * must have built the cache first.
 */
package ice.pilots.html4;

import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Printer for the HTML pilot; pageFormat, numberOfPages and currentPageIndex are inherited and are
 * read and written throughout.
 */
class ThePrinter extends AbstractStormPrinter {
    /**
     * One Point[4] per printed page, in print order; getPageCount replaces the whole vector on
     * each repagination.
     */
    private java.util.Vector pageLayoutCache   = new java.util.Vector();
    private HTMLDocument htmlDocument;
    /**
     * Top and bottom y of blocks and table rows, used as preferred break points; set to null after
     * pagination, so it is only valid inside getPageCount.
     */
    private Vector naturalPageBreaks = new Vector();
    /**
     * Y positions from CSS page-break before/after, kept in the order recorded and never sorted.
     */
    private Vector forcedPageBreaks  = new Vector();
    /**
     * Tables wider than the imageable width, kept after pagination for the sideways splitting
     * pass.
     */
    private Vector naturalTablePageBreaks = new Vector();
    /**
     * Document width from the first layout; scale-to-fit divides the imageable width by this
     * value.
     */
    private int originalWidth = 0;

    /**
     * pageFormat must already be non-null here, because it is read before any assignment in this
     * class.
     */
    protected ThePrinter(StormData sdata, DDocument doc, CSSMatcher matcher){
        htmlDocument  = new HTMLDocument(this,sdata,doc,matcher);
        htmlDocument.layout((int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
        // Captured before getPageCount changes the layout zoom, so scale-to-fit always works from
        // this first width.
        originalWidth = htmlDocument.getWidth();
        getPageCount();
    }

    protected ThePrinter(CSSLayout layout){
        // The layout must be an HTMLDocument, or this cast throws ClassCastException.
        htmlDocument  = (HTMLDocument)layout;
        htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
        htmlDocument.layout((int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
        originalWidth = htmlDocument.getWidth();
        getPageCount();
    }

    /**
     * Out-of-range indexes are clamped, so with 3 pages an index of 5 prints page 2 and -1 prints
     * page 0.
     */
    public void printPage(Graphics g, int pageIndex) {
        if(pageIndex < 0){
             pageIndex = 0;
        } else if(pageIndex > numberOfPages-1){
             pageIndex = numberOfPages-1;
        }

        // Create a clipped printable area
        Graphics gg = g.create((int)pageFormat.getMargin(StormPageFormat.LEFT),(int)pageFormat.getMargin(StormPageFormat.TOP) ,
                               (int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
        // The clip size is the page rectangle: width is top-right x minus top-left x, and height
        // is bottom-left y minus top-left y.
        Point[] page = (Point[])pageLayoutCache.elementAt(pageIndex);
        gg.setClip(0,0,page[1].x - page[0].x,page[2].y - page[0].y);
        // Shifting by the top-left point maps that document position to the origin of the
        // imageable area. For example, a page from y 900 to 1800 paints document y 900 at the top
        // margin.
        gg.translate(-page[0].x,-page[0].y);
        htmlDocument.paint(gg);
        gg.dispose();

        // Create a clipped decoration area
        Graphics gd = g.create(0,0,(int)pageFormat.getPageWidth(),(int)pageFormat.getPageHeight());
        gd.translate(0,0);
        gd.setClip(0,0,(int)pageFormat.getPageWidth(),(int)pageFormat.getPageHeight());
        // Decorations get a Graphics covering the whole sheet, margins included, so headers and
        // footers can draw outside the imageable area.
        java.util.Vector pageDecorations = pageFormat.getDecoration();
        // Walking backwards paints the first decoration in the vector last, so it ends up on top.
        for(int i = pageDecorations.size()-1; i >= 0; i--){
           PageDecoration decoration = (PageDecoration)pageDecorations.elementAt(i);
           decoration.paint(gd,pageIndex,numberOfPages,pageFormat);
        }
        gd.dispose();
    }

    /**
     * Reflects the current layout, so it changes after getPageCount lays out again at a new zoom.
     */
    public java.awt.Dimension getDimension() {
        return new Dimension(htmlDocument.getWidth(),htmlDocument.getHeight());
    }

    /**
     * Paints the whole document at the origin in one piece, without pagination or decorations.
     */
    public void print(Graphics g){
        Graphics graphic = g.create(0,0,htmlDocument.getWidth(),htmlDocument.getHeight());
        htmlDocument.paint(graphic);
        graphic.dispose();
    }

    public void dispose(){
        htmlDocument.clear();
    }

     // override this method so that we can
     // update our pure html object
    public void setStormPageFormat(StormPageFormat pageFormat)
    {
        // The background flag reaches the document before the superclass stores the new format.
        htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
        super.setStormPageFormat(pageFormat);
    }

    /**
     * Zoom is in 1/256 units, so 256 gives scale 1.0 and 128 gives 0.5; the sign is dropped.
     * getPageCount then repaginates only if the format reports its imageable area as changed.
     */
    public void setZoom(int zoom) {
        double pageFormatZoom = Math.abs(zoom)/256.0;
        pageFormat.setScale(pageFormatZoom);
        getPageCount();
    }

    public void paintCallback(Graphics g,ObjectPainter painter) {
        htmlDocument.paintCallback(g,painter);
    }

    /**
     * Returns the cached count unless the imageable area changed; otherwise it rebuilds every
     * break list and the page cache before returning.
     */
    public int getPageCount() {
       
       // Throw a null exception if there is no page format
       if(pageFormat == null)
       {
           throw new NullPointerException();
       }

       if(pageFormat.hasImageableAreaChanged())
       {
         // Calculate new zoom to fit contents of html page on a page
         if(pageFormat.isScaleToFitEnabled())
         {
           // Scale equals imageable width over original width, so with an imageable width of 540
           // and an original width of 720 the scale is 0.75.
           double scale = ((double) 1/(double)originalWidth)*(double)pageFormat.getImageableWidth();
           pageFormat.setScale(scale);
         } // END IF

         // Force pilot to redo layout for current printer zoom
         int pilotZoom = (int)(Math.round(256.0*pageFormat.getScale()));
         htmlDocument.setLayoutZoom(pilotZoom);
         htmlDocument.layout((int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
         // Fresh vectors keep breaks from an earlier pagination from mixing into this one.
         pageLayoutCache = new java.util.Vector(5);
         naturalPageBreaks = new Vector(5);
         forcedPageBreaks  = new Vector(5);
         naturalTablePageBreaks  = new Vector(5);

         // Build Vector of Natural Page Breaks
         recordHorizontalPageBreaks(htmlDocument.topBox,0);

         // Sort array of natural page breaks and insert them
         // into the naturalPageBreaks Vector.
         naturalPageBreaks = sortPageBreaks(naturalPageBreaks);

         // Iterate through naturalPageBreaks Vector to pull out page breaks
         int pageTop = 0,pageBottom;
         // Holds the top edge of the next page, starting at y 0 across the full imageable width.
         Point[] previousPage = new Point[]{new Point(0,0),new Point((int)pageFormat.getImageableWidth(),0)};
         // Each page starts where the last one ended. With a document height of 2000, an imageable
         // height of 900 and no breaks, the bottoms are 900, 1800 and 2700, giving three pages;
         // the last reaches past the document end.
         while(pageTop < htmlDocument.getHeight()) {
             pageBottom = findHorizontalPageBreak(pageTop,(int)pageFormat.getImageableHeight());
             Point[] tmpPage = new Point[] {
               new Point(previousPage[0].x,previousPage[0].y),
               new Point(previousPage[1].x,previousPage[1].y),
               new Point(0,pageBottom),
               new Point((int)pageFormat.getImageableWidth(),pageBottom)
             };
             pageLayoutCache.addElement(tmpPage);
             previousPage[0] = new Point(tmpPage[2].x,tmpPage[2].y);
             previousPage[1] = new Point(tmpPage[3].x,tmpPage[3].y);
             pageTop = pageBottom;
         }

         // Clean up page break cache
         naturalPageBreaks = null;
         forcedPageBreaks  = null;

         // Calculate Vertical Page Breaks if necessary
         Vector allPageLayoutCache = (Vector)pageLayoutCache.clone();
         // With no pages (a zero-height document), numberOfPages, currentPageIndex and the changed
         // flag are all left as they were.
         if(allPageLayoutCache.size() > 0)
         {
           // count tracks where currentPage sits in allPageLayoutCache; it grows once per inserted
           // page and once per original page.
           for(int i = 0, count =0; i < pageLayoutCache.size(); i++)
           {
             Point[] currentPage = (Point[])pageLayoutCache.elementAt(i);
             Vector naturalVerticalPageBreaks = new Vector(10);
             // A placeholder with right edge 0, so any overlapping table with a positive right
             // edge replaces it.
             VerticalTablePageBreaks rightmostTable = new VerticalTablePageBreaks(0,0,0,0,null);
             for(int j=0; j < naturalTablePageBreaks.size(); j++)
             {
                VerticalTablePageBreaks table =
                       (VerticalTablePageBreaks)naturalTablePageBreaks.elementAt(j);

                // Determine table with greatest right edge on current page
                if( table.contains(currentPage) &&
                    table.getTotalWidth() > rightmostTable.getTotalWidth())
                {
                    rightmostTable = table;
                    Enumeration columnBreaks = rightmostTable.getColumnBreaks().elements();
                    while(columnBreaks.hasMoreElements())
                    {
                       naturalVerticalPageBreaks.addElement(columnBreaks.nextElement());
                    }
                }
             }

             naturalVerticalPageBreaks = sortPageBreaks(naturalVerticalPageBreaks);

             // Calculate if this table width is going to fit on the current page
             if(rightmostTable.getTotalWidth() >  pageFormat.getImageableWidth())
             {
               Vector tableColumns = rightmostTable.getColumnBreaks();
               if(tableColumns != null)
               {
                 int breakX = 0, breakCount = 0;
                 // previousPage is reused here to hold the right edge of the current page.
                 previousPage[0] = currentPage[1];
                 previousPage[1] = currentPage[3];
                 // The first break narrows the existing page. Every later break adds a page from
                 // the previous break to breakX, until breakX passes the table's right edge.
                 while(breakX <= rightmostTable.getTotalWidth())
                 {
                    // Find appropriate vertical page break & add page
                    breakX = findVerticalPageBreak(breakX,(int)pageFormat.getImageableWidth(),naturalVerticalPageBreaks);

                    // The first break narrows the existing page by moving its right-hand points.
                    // Because the arrays are shared, the clone sees the change. Example: right
                    // edge 1500, imageable width 600 and no smart breaks give 0–600, 600–1200 and
                    // 1200–1800, after which 1800 ends the loop.
                    if(breakCount==0)
                    {
                       // Adjust existing page
                       currentPage[1].x = breakX;
                       currentPage[3].x = breakX;
                       previousPage[0] = currentPage[1];
                       previousPage[1] = currentPage[3];
                    } else {
                       // New page spans x from the previous break to breakX over the same vertical
                       // range. Its left points are the same Point objects as the neighbouring
                       // page's right points.
                       Point[] tmpPage = new Point[] {
                           previousPage[0],
                           new Point(breakX,previousPage[0].y),
                           previousPage[1],
                           new Point(breakX,previousPage[1].y)
                       };
                       // Inserted right after the page it came from, so all column slices of one
                       // band print one after another.
                       allPageLayoutCache.insertElementAt(tmpPage,count+1);
                       count++;
                       previousPage[0] = tmpPage[1];
                       previousPage[1] = tmpPage[3];
                    }
                    breakCount++;
                 } // WHILE
               }
             } // If table greater than page
             count++;
           }

           pageLayoutCache = allPageLayoutCache;
           numberOfPages = pageLayoutCache.size();
           // Marks no page as current after the page set changes.
           currentPageIndex = -1;
           // Clearing the flag makes later calls return the cached count until the format changes
           // again.
           pageFormat.setImageableAreaChangedFlag(false);
         }

       }

       // Also the path taken when the imageable area is unchanged, returning the previous count.
       return numberOfPages;
    }

    /**
     * As a side effect, recalculates and stores the scale-to-fit scale. It returns the scale in
     * 1/256 units, so 0.75 returns 192.
     */
    public int getZoom(){
       // Calculate new zoom to fit contents of html page on a page
       if(pageFormat.isScaleToFitEnabled())
       {
         double scale = ((double) 1/(double)originalWidth)*(double)pageFormat.getImageableWidth();
         pageFormat.setScale(scale);
       } // END IF

       return (int)Math.round(pageFormat.getScale()*256);
    }

    /**
     * Returns the HTMLDocument itself.
     */
    protected CSSLayout getCSSLayout(){
        return htmlDocument.getCSSLayout();
    }

    /* ----------------------------------------------------------------------
     *
     * Helper Methods & Classes
     * --------------------------
     *
     */

    private int findHorizontalPageBreak(int start, int height)
    {
       // Returns the bottom y for a page starting at start. Forced breaks take priority, and when
       // any forced break exists, natural breaks are never consulted; when none exist, box-level
       // smart breaks are never used. Without a suitable candidate, the page is a full height.
       int page = start;
       // The first forced break in recording order that lies in (start, start+height] wins, even
       // if a lower one was recorded later.
       if(forcedPageBreaks.size() > 0)
       {
          // Return the first forced break that falls within the page
          for(int i=0; i <  forcedPageBreaks.size(); i++)
          {
             int horizontalBreak =
                 ((Integer)forcedPageBreaks.elementAt(i)).intValue();

             if( horizontalBreak > start &&
                 horizontalBreak <=  start+height)
             {
                 page = horizontalBreak;
                 return page;
             }
          }


          // Use Smart Paging if enabled, unless the rest of the document fits on this page
          if(pageFormat.isHtmlSmartPagingEnabled() && start+height < htmlDocument.getHeight())
          {
             int textBreak = findSmartBoxBreak(htmlDocument.topBox, start, height);
             // Only accepted when it moves past start, so the pagination loop always advances.
             if(textBreak > start)
             {
                 return textBreak;
             }
          }

          return page+height;

       } else {
          // Use natural page breaks if smart paging is enabled
          if(pageFormat.isHtmlSmartPagingEnabled())
          {
             // A natural break is chosen when it lies inside this page and the next break lies
             // beyond this page but within one more page height. With start 0, height 900 and
             // sorted breaks 850 then 950, the page ends at 850.
             for(int i=0; i <  naturalPageBreaks.size()-1; i++)
             {
                int currentHorizontalBreak =
                   ((Integer)naturalPageBreaks.elementAt(i)).intValue();
                int nextHorizontalBreak =
                   ((Integer)naturalPageBreaks.elementAt(i+1)).intValue();

                 if( currentHorizontalBreak > start &&
                     currentHorizontalBreak < (start+height) &&
                     nextHorizontalBreak > (start+height) &&
                     nextHorizontalBreak < (start+height+height))
                 {
                      return currentHorizontalBreak;
                 }
             }
          }

          return page+height;
       }
    }

    private int findVerticalPageBreak(int start, int len,Vector columnWidths)
    {
       // Returns the right edge of a slice starting at x start that is len wide, preferring a
       // sorted column edge.
       int page = start;
       if(columnWidths.size() > 0)
       {

         if(pageFormat.isHtmlSmartPagingEnabled())
         {
            // Prefer a column break that fills more than half the page
            for(int i=0; i <  columnWidths.size()-1; i++)
            {
               int currentVerticalBreak =
                   ((Integer)columnWidths.elementAt(i)).intValue();
               int nextVerticalBreak =
                   ((Integer)columnWidths.elementAt(i+1)).intValue();

               // Same rule as the horizontal case, except the break must also fill more than half
               // the page. With start 0, len 600 and columns 400 and 700, the ratio 0.67 gives
               // 400; a column at 250 with the next at 700 gives 0.42, so the slice is a full 600.
               if( currentVerticalBreak > start &&
                   currentVerticalBreak < (start+len) &&
                   nextVerticalBreak > (start+len) &&
                   nextVerticalBreak < (start+len+len))
               {
                   // Get Percentage of Page
                   double ratio =
                      (double)(currentVerticalBreak - start)/(double)len;
                   if(ratio > .5)
                   {
                      page = currentVerticalBreak;
                      return page;
                   }
               } // END IF
            } // END FOR
         }
       }

       // Default
       return page+len;
    }

    /**
     * Walks the box tree from the top box. It fills naturalPageBreaks and forcedPageBreaks with y
     * positions, and naturalTablePageBreaks with tables wider than the page. Boxes that are
     * neither tables nor blocks add nothing and are not descended into.
     */
    private void recordHorizontalPageBreaks(CSSBox cssBox, int depth)
    {
       // Look for tables immediately because they
       // can span several page breaks
       if(cssBox instanceof TableBox)
       {
          TableBox tableBox = (TableBox)cssBox;

          // Add naturalTablePageBreaks
          if(tableBox.width > pageFormat.getImageableWidth()){
             naturalTablePageBreaks.addElement(new VerticalTablePageBreaks(tableBox));
          }

          // Search through row groups
          for(CSSBox rowGroup = tableBox.getFirstRowGroup(); rowGroup != null && rowGroup instanceof TableRowGroupBox;rowGroup = rowGroup.next)
          {
             if(rowGroup instanceof TableRowGroupBox)
             {
                // Search through rows
                CSSBox row = ((TableRowGroupBox)rowGroup).firstRow;
                CSSBox lastRow = ((TableRowGroupBox)rowGroup).lastRow;
                while(row != null)
                {
                   Point rowPosition = new Point();
                   row.findAbsolutePosition(rowPosition);

                   // Calculate Top of Row
                   int topCorrection = tableBox.css.border_top_width;
                   if(topCorrection == 0){
                       topCorrection = tableBox.element.getAttributeAsInt("border");
                   }
                   topCorrection += tableBox.element.getAttributeAsInt("cellspacing");
                   naturalPageBreaks.addElement(new Integer(rowPosition.y - topCorrection));

                   // Calculate Bottom if necessary
                   int bottomCorrection = 0;
                   if(row.equals(lastRow))
                   {
                      bottomCorrection = tableBox.css.border_bottom_width;
                      if(bottomCorrection == 0){
                          bottomCorrection = tableBox.element.getAttributeAsInt("border");
                      }
                      bottomCorrection += tableBox.element.getAttributeAsInt("cellspacing");
                      // Each row's bottom edge is recorded whether or not it is the last row.
                      naturalPageBreaks.addElement(new Integer(rowPosition.y + row.height));

                   } else {
                      naturalPageBreaks.addElement(new Integer(rowPosition.y + row.height));
                   }

                   // Nested tables are found only among the children of the row's children, each
                   // of which is cast to BlockBox.
                   for(CSSBox block1 = row.getFirstChild(); block1 != null; block1 = block1.next)
                   {
                      for(CSSBox block2 = ((BlockBox)block1).first; block2 != null; block2 = block2.next)
                      {
                         // Check for next table
                         if(block2 != null && block2 instanceof TableBox){
                            recordHorizontalPageBreaks(block2,depth++);
                         }
                      }
                   }
                   row = row.next;
                }
             }
          }

       // Find Forced Page Breaks
       } else if(cssBox instanceof BlockBox) {
         BlockBox blockBox = (BlockBox)cssBox;
         // Argument 0 reads page-break-before and 1 reads page-break-after; only the value 1
         // records a forced break.
         int before = blockBox.css.getPageBreak(0);
         int after  = blockBox.css.getPageBreak(1);

         if(before != 0 || after != 0)
         {
           Point blockPosition = new Point();
           blockBox.findAbsolutePosition(blockPosition);
           // Moved up by the top border, so the break falls above the box's border.
           blockPosition.y -= blockBox.css.border_top_width;

           if(before == 1){
             forcedPageBreaks.addElement(new Integer(blockPosition.y));
           }

           if(after == 1){
             forcedPageBreaks.addElement(new Integer(blockPosition.y+blockBox.height));
           }

         }

         Point blockPosition = new Point();
         blockBox.findAbsolutePosition(blockPosition);
         blockPosition.y -= blockBox.css.border_top_width;
         // Every block records its top and bottom as natural candidates. Duplicates are kept and
         // sorted later with the rest.
         naturalPageBreaks.addElement(new Integer(blockPosition.y));
         naturalPageBreaks.addElement(new Integer(blockPosition.y+blockBox.height));

         // Recurse into the child boxes of pure blocks
         if(blockBox.isPureBlock)
         {
            CSSBox nextBlockBox = blockBox.first;
            while(nextBlockBox != null)
            {
               recordHorizontalPageBreaks(nextBlockBox,depth++);
               nextBlockBox = nextBlockBox.next;
            }
         } else
            return;
       }
    }

    /**
     * Looks for a break at or before offset+length inside cssBox, in the box's own coordinates,
     * and returns offset when nothing fits.
     */
    private int findSmartBoxBreak(CSSBox cssBox, int offset, int length)
    {
       int t = 0;
       int smartBreakY = offset;

       if(cssBox instanceof BlockBox)
       {
         BlockBox blockBox = (BlockBox)cssBox;

         if(blockBox.isPureBlock){
            for(CSSBox tmpCSSBox = blockBox.first; tmpCSSBox != null; tmpCSSBox = tmpCSSBox.next)
            {
               // Children ending at or above the current break are skipped. A child ending inside
               // the page moves the break to its bottom and shortens the remaining length by the
               // same amount.
               if(tmpCSSBox.oy+tmpCSSBox.height > smartBreakY)
               {
                 // The first child that reaches the page end is searched recursively, with the
                 // offset made relative to the child's oy. If the child starts below the offset,
                 // the length is shortened by that gap. Any progress the child finds is added back
                 // in parent coordinates, and the search then stops.
                 if(tmpCSSBox.oy+tmpCSSBox.height >= smartBreakY+length)
                 {
                     int ty = smartBreakY-tmpCSSBox.oy;
                     int th = length;
                     if (ty < 0) {
                       th += ty;
                       ty = 0;
                     }
                     t = findSmartBoxBreak(tmpCSSBox, ty, th);
                     if(t > ty){
                       smartBreakY += t-ty;
                     }
                     break;
                 } else {
                     t = (tmpCSSBox.oy+tmpCSSBox.height);
                     length -= t-smartBreakY;
                     smartBreakY = t;
                 }
               }
            }
         } else {
            // Get Lines
            int[] lines = blockBox.lines;
            int numLines = blockBox.sizeLines;

            // lines holds three ints per line, and the third is the line height. Heights are added
            // to offset while the total stays below offset+length; with offset 0, length 100 and
            // heights 40, 40, 40, the result is 80.
            for(int i = 0; i < numLines; i+=3)
            {
               t = lines[i+2];
               if((smartBreakY+t) >= (offset+length)){
                  break;
               }
               smartBreakY += t;
            }
         }
       }

       return smartBreakY;
    }


    /**
     * In-place bubble sort into ascending order that stops early after a pass with no swaps. It
     * returns the same vector and keeps duplicates.
     */
    private Vector sortPageBreaks(Vector pageBreaks)
    {
      for(int i = pageBreaks.size()-1; i >=0 ; i--)
      {
        boolean flipped=false;
        for(int j = 0; j < i; j++)
        {
          int elem = ((Integer)pageBreaks.elementAt(j)).intValue();
          int elem_next = ((Integer)pageBreaks.elementAt(j+1)).intValue();
          if(elem > elem_next){
              pageBreaks.removeElementAt(j);
              pageBreaks.insertElementAt(new Integer(elem_next),j);
              pageBreaks.removeElementAt(j+1);
              pageBreaks.insertElementAt(new Integer(elem),j+1);
              flipped=true;
          }
        }
        if(!flipped) break;
      }

      return pageBreaks;
    }


    /**
     * A wide table's rectangle plus the x positions of its column edges, used to pick sideways
     * break points.
     */
    class VerticalTablePageBreaks
    {
       private int x,y,width,height;

       private Vector columnBreaks;

       VerticalTablePageBreaks(int x, int y, int width, int height, Vector columnBreaks)
       {
          this.x = x;
          this.y = y;
          this.width = width;
          this.height = height;
          this.columnBreaks = columnBreaks;
       }

       /**
        * Edges start at the table's ox. The left border and cellspacing go on the first column,
        * and cellspacing plus the right border go on the last. With border 1, cellspacing 2 and
        * widths 100, 200, 150, the edges are 103, 305 and 458.
        */
       VerticalTablePageBreaks(TableBox tableBox)
       {
          x = tableBox.ox;
          y = tableBox.oy;
          width = tableBox.width;
          height = tableBox.height;
          int[] tableColumnWidths = tableBox.colWidth;

          columnBreaks = new java.util.Vector(tableColumnWidths.length);

          int columnEdge = x;
          int cellspacingWidth = tableBox.element.getAttributeAsInt("cellspacing");
          int leftBorderWidth  = tableBox.css.border_left_width;
          if(leftBorderWidth == 0) {
             leftBorderWidth = tableBox.element.getAttributeAsInt("border");
          }
          int rightBorderWidth = tableBox.css.border_right_width;
          if(rightBorderWidth == 0) {
             rightBorderWidth = tableBox.element.getAttributeAsInt("border");
          }

          for(int i =0; i < tableColumnWidths.length; i++)
          {
             if(i == 0)
             {
                columnEdge += leftBorderWidth+cellspacingWidth+tableColumnWidths[i];
                // With a single column, the first column is also the last, so both sides' spacing
                // and borders are added.
                if(tableColumnWidths.length == 1)
                    columnEdge += cellspacingWidth+rightBorderWidth;
                columnBreaks.addElement(new Integer(columnEdge));

             } else if (i == tableColumnWidths.length-1)  {
                columnEdge += tableColumnWidths[i]+cellspacingWidth+rightBorderWidth;
                columnBreaks.addElement(new Integer(columnEdge));
             } else {
                columnEdge += tableColumnWidths[i]+cellspacingWidth;
                columnBreaks.addElement(new Integer(columnEdge));
             }
          }
       }


       /**
        * True when the table overlaps the page vertically, either with its top inside [y0, y2) or
        * by starting above and reaching down to y0. A test of the same shape follows on x0 and x1.
        * Only points 0, 1 and 2 of the page are read.
        */
       public boolean contains(Point[] pageDimension)
       {
          boolean contains = false;

          if(pageDimension == null)
             throw new NullPointerException();

          int y0 = pageDimension[0].y; int y2 = pageDimension[2].y;
          int x0 = pageDimension[0].x; int x1 = pageDimension[1].x;

          if( (y >= y0  & y <  y2) || ( (y < y0) &
             !((y+height < y2) & !(y+height >= y0))
              )
            )
          {
             if( (x >= x0 & x < x1) || ( (x < x0) &
                 !((x+width < x0) & !((x+width < x1) & (x+height >= x0)))
               )
              )
             {
               contains = true;
             }
          }

          return contains;
       }


       /**
        * Text form with the rectangle and every column edge, for diagnostics.
        */
       public String toString()
       {
          String output = "";

          output = output + "Table x="+x+" y="+y+" w="+width+
                   " h="+height+" ";
          output = output + "Colum Breaks: ";
          Enumeration columns = columnBreaks.elements();
          while(columns.hasMoreElements())
          {
             output = output + (Integer)columns.nextElement()+" ";
          }

          return output;
       }

       public void setX(int x){
          this.x = x;
       }

       /**
        * The page width is cast to int before it is multiplied by the table height.
        */
       public int getTableArea(){
         return (int) ThePrinter.this.pageFormat.getPageWidth()*height;
       }

       /**
        * The table's right edge; it is compared with the imageable width and used to choose the
        * rightmost table on a page.
        */
       public int getTotalWidth()
       {
          return x+width;
       }

       public void setColumnBreaks(Vector columnBreaks){
          this.columnBreaks = columnBreaks;
       }

       public void setHeight(int height){
          this.height = height;
       }

       public void setWidth(int width){
          this.width = width;
       }


       public void setY(int y){
          this.y = y;
       }

       public int getX(){
          return x;
       }

       public int getY(){
          return y;
       }

       public int getWidth(){
          return width;
       }

       public int getHeight(){
          return height;
       }

       public Vector getColumnBreaks(){
          return columnBreaks;
       }
    }
    /**
     * CSSLayout switched into print mode, which the printer lays out, zooms and paints.
     */
    static class HTMLDocument extends CSSLayout {

        private final ThePrinter printer;

        HTMLDocument(ThePrinter printer,StormData sdata, DDocument doc, CSSMatcher matcher){
           super(sdata,doc,matcher);
           this.printer = printer;
           inPrintMode = true;
           this.doc = doc;
        }

        /**
         * AWT components print themselves with printAll. Embedded objects print through their
         * pilot component when they have one; everything else falls back to the normal painting.
         */
        void paintCallback(Graphics g,ObjectPainter painter){
           if(painter instanceof java.awt.Component){
               ((Component)painter).printAll(g);
           } else if(painter instanceof EmbeddedObject){
               Component c = ((EmbeddedObject)painter).getPilotComponent();
               if(c != null){
                 c.printAll(g);
               } else {
                 super.paintCallback(g,painter);
               }
           } else {
               super.paintCallback(g,painter);
           }
        }

        /**
         * Lets the printer pass this layout on as a plain CSSLayout.
         */
        CSSLayout getCSSLayout(){
           return this;
        }

    }
}
