/*
 * Draws text as several lines, breaking at newline and carriage-return characters and, when a
 * maximum is set, cutting long lines into pieces of that many characters. setText splits the text
 * into the lines array, and getPreferredSize and paint both measure that array with the
 * component's current font.
 */
package ice.browser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

public class MultiLabel extends Component
{
  private Dimension prefSize = new Dimension();
  private String[] lines;
  private boolean drawBorder = false;
  private int maxChars = 0;

  public MultiLabel()
  {
    lines = new String[0];
  }

  public MultiLabel( String s, int maxChars)
  {
    this.maxChars = maxChars;
    setText( s, false);
  }

  public void setMaxChars( int m)
  {
    maxChars = m;
  }

  public void setText( String s, boolean drawBorder)
  {
    this.drawBorder = drawBorder;
    // Tabs become single spaces, and empty lines vanish because the tokenizer skips runs of
    // separators.
    s = s.replace('\t', ' ');
    StringTokenizer tokenizer = new StringTokenizer( s, "\n\r", false);

    // Wrapping happens only when the whole text is longer than maxChars; with maxChars 5,
    // "abcdefghij\nxy" gives abcde, fghij and xy.
    if (maxChars>0 && s.length()>maxChars) {
      // wrap lines longer than maxChars
      Vector collected = new Vector();
      while( tokenizer.hasMoreTokens() ) {
        String chunk = tokenizer.nextToken();
        while( chunk.length()>maxChars ) {
          collected.addElement( chunk.substring(0, maxChars));
          chunk = chunk.substring(maxChars);
        }
        collected.addElement( chunk);
      }
      lines = new String[ collected.size()];
      collected.copyInto( lines);
    } else {
      lines = new String[tokenizer.countTokens()];

      int i = 0;
      while( tokenizer.hasMoreTokens() )
        lines[i++] = tokenizer.nextToken();
    }
  }


  public Dimension getPreferredSize()
  {
    int w = 0;
    int h = 0;
    FontMetrics fm = getFontMetrics( getFont() );
    String[] current = lines;
    if (current==null)
      return null;
    for (int i=0; i<current.length; i++) {
      int lineWidth = fm.stringWidth( current[i]);
      if( lineWidth > w )
        w = lineWidth;
      h += fm.getHeight();
    }
    // Three pixels of padding on each side match the x offset of 3 used in paint, with one pixel
    // added above and below; the same prefSize object is refilled on each call.
    prefSize.width  = w+6;
    prefSize.height = h+2;
    return prefSize;
  }

  public void paint( Graphics g)
  {
    String[] current = lines;
    if (current==null)
      return;
    FontMetrics fm = getFontMetrics( getFont() );
    // The first baseline sits one ascent below the top, and each later line moves down one font
    // height.
    int baseline = fm.getAscent();
    int lineHeight = fm.getHeight();
    for (int i=0; i<current.length; i++) {
      g.drawString( current[i], 3, baseline);
      baseline += lineHeight;
    }

    // The border runs along the component's outermost pixels.
    if (drawBorder)
      g.drawRect( 0, 0, getSize().width-1, getSize().height-1);
  }
}
