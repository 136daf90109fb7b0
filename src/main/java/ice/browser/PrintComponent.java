/*
 * Paints one page as a preview: a white page rectangle centred in the component, the
 * StormPrinter's page drawn into it, then a black border with a 10-pixel shadow along the right
 * and bottom edges.
 */
package ice.browser;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

  class PrintComponent extends Component {
    private StormPrinter printer;
    private int pageWidth, pageHeight;

    PrintComponent(StormPrinter p, int w, int h) {
      printer = p;
      pageWidth = w;
      pageHeight = h;
    }

    public void paint(Graphics g) {
      Dimension d = getSize();

      int x = 0, y = 0;
      // A page wider than the component keeps x at 0. A width of 800 with a page width of 600
      // gives x = 100.
      if (pageWidth < d.width) {
	x = (d.width - pageWidth) / 2;
      }
      if (pageHeight < d.height) {
	y = (d.height - pageHeight) / 2;
      }

      g.setColor(Color.white);
      g.fillRect(x, y, pageWidth, pageHeight);

      // The new Graphics has its origin at the page's top-left corner, so printPage draws in page
      // coordinates.
      Graphics gg = g.create(x, y, pageWidth, pageHeight);
      printer.printPage(gg);
      gg.dispose();

      g.setColor(Color.black);
      g.drawRect(x, y, pageWidth, pageHeight);
      g.fillRect(x + pageWidth, y + 10, 10, pageHeight);
      g.fillRect(x + 10, y + pageHeight, pageWidth - 10, 10);
    }
  }
