package ice.browser;

import ice.storm.StormBase;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * The bookmarks of a browser window: a list of titles; choosing one (double click or Enter)
 * loads its URL into the window's viewport. Closing only hides the list.
 */
class Bookmarks extends Dialog implements ActionListener
{
  private StormBase base;
  private String viewportId;
  private List list = new List( 12);
  /**
   * Runs parallel to the list: item i's URL is element i here, so the two must always grow
   * together.
   */
  private Vector urls = new Vector();

  Bookmarks( Frame owner, StormBase base, String viewportId)
  {
    super( owner, "Bookmarks", false);
    this.base = base;
    this.viewportId = viewportId;
    list.addActionListener( this);
    add( list, BorderLayout.CENTER);
    setSize( 320, 240);
    addWindowListener( new WindowAdapter() {
      public void windowClosing( WindowEvent e) {
        // Only hides, so the dialog and its bookmarks survive for the next show.
        setVisible( false);
      }
    });
  }

  void addBookmark( String title, String url)
  {
    list.add( title);
    urls.addElement( url);
  }

  public void actionPerformed( ActionEvent e)
  {
    int i = list.getSelectedIndex();
    // With no selection the index is -1 and nothing loads.
    if (i>=0)
      base.renderContent( (String)urls.elementAt(i), null, viewportId);
  }
}
