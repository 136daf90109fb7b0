/*
 * Runs find-in-page through a Search object supplied by the caller. The dialog shows itself at
 * once, 40 pixels right of and below the owner's corner. Each request passes the current text and
 * match-case state to the search, then moves to the next or previous match. Closing by button or
 * window disposes the Search before the dialog itself.
 */
package ice.browser;

import ice.pilots.html4.Search;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Find in the page: the text to look for, match case, next and previous. A match is selected in
 * the page; closing clears the selection.
 */
class SearchDialog extends Dialog implements ActionListener
{
  private Search search;
  private TextField text = new TextField( "", 24);
  private Checkbox matchCase = new Checkbox( "Match case");
  private Button next = new Button( "Find Next");
  private Button previous = new Button( "Find Previous");
  private Button close = new Button( "Close");
  private Label status = new Label( "", Label.LEFT);
  /**
   * Compared with the field on every request to tell a continued search from a new one.
   */
  private String lastText = "";

  SearchDialog( Frame owner, Search search)
  {
    super( owner, "Find", false);
    this.search = search;
    Panel top = new Panel();
    top.add( new Label( "Find:"));
    top.add( text);
    top.add( matchCase);
    Panel buttons = new Panel();
    buttons.add( next);
    buttons.add( previous);
    buttons.add( close);
    add( top, BorderLayout.NORTH);
    add( status, BorderLayout.CENTER);
    add( buttons, BorderLayout.SOUTH);
    text.addActionListener( this);
    next.addActionListener( this);
    previous.addActionListener( this);
    close.addActionListener( this);
    addWindowListener( new WindowAdapter() {
      public void windowClosing( WindowEvent e) {
        close();
      }
    });
    pack();
    setLocation( owner.getLocation().x+40, owner.getLocation().y+40);
    setVisible( true);
  }

  public void actionPerformed( ActionEvent e)
  {
    Object src = e.getSource();
    if (src==close) {
      close();
      return;
    }
    // a new text starts again at the top of the page
    if (!text.getText().equals( lastText)) {
      lastText = text.getText();
      search.setSearchText( lastText);
      search.setSearchPosToStart();
    }
    // Match case is read on every request, so toggling it takes effect on the next find without
    // retyping the text.
    search.setMatchCase( matchCase.getState());
    // Enter in the text field comes from neither button and so searches forward, like Find Next.
    boolean found = src==previous ? search.findPrevious() : search.findNext();
    status.setText( found ? "" : "Not found: " + lastText);
  }

  private void close()
  {
    search.dispose();
    setVisible( false);
    dispose();
  }
}
