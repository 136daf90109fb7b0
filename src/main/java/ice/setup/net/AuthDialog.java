/*
 * Asks the user for a user name and password and writes the answer into the Authentication object
 * given to the constructor. The constructor builds a modal AWT dialog owned by an invisible frame.
 * run shows the dialog and blocks until a button handler in actionPerformed fills in or cancels
 * the Authentication and hides the dialog. run then disposes both windows.
 */
package ice.setup.net;

import ice.net.Authentication;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AuthDialog implements ActionListener {

  private Authentication auth;
  private Frame hiddenFrame;
  private Dialog dialog;
  private Panel dataPanel = new Panel();
  private Panel commandPanel = new Panel();
  private Button okButton = new Button("OK");
  private Button cancelButton = new Button("Cancel");
  private TextField userName = new TextField(10);
  private TextField password = new TextField(10);

  AuthDialog(Authentication auth) {
    this.auth = auth;
    this.hiddenFrame = new Frame();
    // The dialog is modal, so show in run blocks the calling thread until a button hides it.
    this.dialog = new Dialog(hiddenFrame, "Requires authentication", true);
    password.setEchoChar('*');
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    dialog.setLayout(new BorderLayout());
    commandPanel.add(okButton);
    commandPanel.add(cancelButton);

    dataPanel.setLayout(new GridLayout(2, 2));
    dataPanel.add(new Label("User name"));
    dataPanel.add(userName);
    dataPanel.add(new Label("Password"));
    dataPanel.add(password);

    dialog.add(dataPanel, BorderLayout.NORTH);
    dialog.add(commandPanel, BorderLayout.SOUTH);
  }

  void run() {
    try {
      dialog.pack();
      dialog.show();
    } finally {
      // Disposing in finally frees both windows even if pack or show throws.
      dialog.dispose();
      hiddenFrame.dispose();
    }
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == okButton) {
      auth.setUserName(userName.getText());
      auth.setPassword(password.getText());
      dialog.setVisible(false);
    } else if (source == cancelButton) {
      // On Cancel the credentials are left untouched, and only the give-up flag tells the caller
      // that the user declined.
      auth.setGiveUp(true);
      dialog.setVisible(false);
    }
  }

}
