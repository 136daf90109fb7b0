/*
 * Shows a modal dialog that lists the names of loaded pilots and scripters. For the selected name
 * it prints version, author, description and supported content types or aliases in a read-only
 * monospaced text area. The constructor reads both factories from the StormBase once, so the list
 * does not change while the dialog is open. Names are mapped to their info objects in two tables,
 * and a selection looks the name up in both. The Done button and the window's close box both hide
 * and dispose the dialog.
 */
package ice.browser;

import ice.storm.PilotInfo;
import ice.storm.ScripterInfo;
import ice.storm.StormBase;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;

public class ListDialog extends Dialog implements WindowListener, ItemListener, ActionListener  {

  private List names;
  private TextArea info;
  private Button done;


  /**
   * Keyed by name; a later info with the same name replaces the earlier one in the table, though
   * both names still appear in the list.
   */
  private Hashtable pilotInfos = new Hashtable();
  private Hashtable scripterInfos = new Hashtable();

  public ListDialog( Frame frame, StormBase base) {
    super( frame, "Pilots and Scripters", true);
    addWindowListener( this);

    names = new List(10);
    names.addItemListener( this);
    names.setForeground(Color.white);
    names.setBackground(Color.black);

    info  = new TextArea(12, 50);
    info.setEditable(false);
    info.setFont( new Font("Monospaced", Font.PLAIN, 12));

    // Both factories are enumerated once here, and pilots are listed before scripters.
    Enumeration pilotEnum = base.getPilotFactory().getAllPilotInfos();
    Enumeration scripterEnum = base.getScripterFactory().getAllScripterInfos();

    while( pilotEnum.hasMoreElements() ) {
      PilotInfo pilotInfo = (PilotInfo) pilotEnum.nextElement();
      // Infos that are not loaded are left out of both the list and the tables.
      if( pilotInfo.isLoaded() ) {
        names.add( pilotInfo.getName() );
        pilotInfos.put( pilotInfo.getName(), pilotInfo );
      }
    }
    while( scripterEnum.hasMoreElements() ) {
      ScripterInfo scripterInfo = (ScripterInfo) scripterEnum.nextElement();
      if( scripterInfo.isLoaded() ) {
        names.add( scripterInfo.getName() );
        scripterInfos.put( scripterInfo.getName(), scripterInfo );
      }
    }

    done = new Button("Done");
    done.addActionListener( this);

    Panel panel = new Panel();
    panel.setLayout( new BorderLayout() );
    panel.add( names, BorderLayout.CENTER);
    panel.add( done, BorderLayout.SOUTH);

    setLayout( new BorderLayout() );
    add( panel, BorderLayout.WEST );
    add( info,  BorderLayout.CENTER);

    // The dialog is sized first, then placed 10 pixels right of and below the owner frame's top
    // left corner.
    pack();
    Point location = frame.getLocation();
    setLocation( location.x+10, location.y+10);
  }


  public void itemStateChanged(ItemEvent e) {
    String name = names.getSelectedItem();
    info.setText("");
    // A null name means nothing is selected, and the text area stays empty.
    if( name == null )
      return;

    PilotInfo pilotInfo = (PilotInfo) pilotInfos.get( name);
    ScripterInfo scripterInfo = (ScripterInfo) scripterInfos.get( name);

    // The pilot table is checked first, so a name used by both a pilot and a scripter always shows
    // the pilot's details.
    if( pilotInfo != null ) {
      info.append( "Pilot:       " + pilotInfo.getName() + "\n");
      info.append( "Version:     " + pilotInfo.getVersion() + "\n");
      info.append( "Author:      " + pilotInfo.getAuthor() + "\n");
      info.append( "Description: " + pilotInfo.getDescription() + "\n");
      info.append( "Supported content types: \n");
      String[] types = pilotInfo.getSupportedContentTypes();
      for( int i=0; i<types.length; i++) {
        info.append( "          " + types[i] + "\n");
      }
      return;
    }

    if( scripterInfo != null ) {
      info.append( "Scripter:    " + scripterInfo.getName() + "\n");
      info.append( "Version:     " + scripterInfo.getVersion() + "\n");
      info.append( "Author:      " + scripterInfo.getAuthor() + "\n");
      info.append( "Description: " + scripterInfo.getDescription() + "\n");
      info.append( "Supported aliases: \n");
      String[] aliases = scripterInfo.getAliases();
      for( int i=0; i<aliases.length; i++) {
        info.append( "          " + aliases[i] + "\n");
      }
    }

  }


  /**
   * Only the Done button registers this listener, so any action here closes the dialog.
   */
  public void actionPerformed(ActionEvent e) {
    setVisible( false);
    dispose();
  }


  public void windowClosing(WindowEvent ev)
  {
    setVisible( false);
    dispose();
  }
  public void windowClosed(WindowEvent ev) {}
  public void windowOpened(WindowEvent ev) {}
  public void windowIconified(WindowEvent ev) {}
  public void windowDeiconified(WindowEvent ev) {}
  public void windowActivated(WindowEvent ev) {}
  public void windowDeactivated(WindowEvent ev) {}
}
