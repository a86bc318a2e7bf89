package quararex.jsentrypro;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import quararex.common.MessageBox;

/**
 * Modal configuration dialog. It is loaded from jsentrypro.ini, and Save writes the file back.
 * The constructor returns when the dialog is closed; configUpdated() then tells whether the file
 * was written.
 */
public class JSentryPopUp extends Dialog {

  // Fields
  Frame owner;
  JSentryINI ji;
  boolean updated = false;
  TextField Port;
  Checkbox Logging, AuthUsers, BlockSites, AutoStart;
  TextArea IP, Blocks;
  Button Save, Cancel;

  public JSentryPopUp(Frame parent, String path) {
    super(parent, "JSentryPro Configuration", true);
    owner = parent;
    ji = new JSentryINI(path);
    ji.loadINI();
    setLayout(new BorderLayout());

    // Port and the four ON/OFF options
    Panel options = new Panel();
    options.setLayout(new GridLayout(5, 2, 5, 2));
    Port = new TextField(String.valueOf(ji.getPort()), 6);
    Logging = new Checkbox("Verbose Logging", "ON".equals(ji.getLogging()));
    AuthUsers = new Checkbox("Authorized Users", "ON".equals(ji.getAuthUsers()));
    BlockSites = new Checkbox("Site Blocking", "ON".equals(ji.getBlockSites()));
    AutoStart = new Checkbox("Auto Start", "ON".equals(ji.getAutoStart()));
    options.add(new Label("Port:", Label.RIGHT));
    options.add(Port);
    options.add(Logging);
    options.add(AuthUsers);
    options.add(BlockSites);
    options.add(AutoStart);
    options.add(new Label("Authorized IP Addresses"));
    options.add(new Label("Blocked Sites"));
    add("North", options);

    // Lists, one entry a line
    Panel lists = new Panel();
    lists.setLayout(new GridLayout(1, 2, 5, 2));
    IP = new TextArea(toLines(ji.getVIpAddress()), 8, 25);
    Blocks = new TextArea(toLines(ji.getVBlockedSites()), 8, 25);
    lists.add(IP);
    lists.add(Blocks);
    add("Center", lists);

    Panel buttons = new Panel();
    buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));
    Save = new Button("Save");
    Save.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) { saveConfig(); }
    });
    Cancel = new Button("Cancel");
    Cancel.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) { dispose(); }
    });
    buttons.add(Save);
    buttons.add(Cancel);
    add("South", buttons);

    addWindowListener(new WindowAdapter() {
      public void windowClosing (WindowEvent e) { dispose(); }
    });

    pack();
    setLocationRelativeTo(parent);
    show();
  }

  public boolean configUpdated() {
    return updated;
  }

  /**
   * A port that is not a whole number is refused and nothing is written.
   */
  private void saveConfig() {
    int port;
    try {
      port = Integer.parseInt(Port.getText().trim());
    } catch (NumberFormatException e) {
      new MessageBox(owner, "Invalid Port", "The port must be a whole number", 0);
      return;
    }
    updated = ji.saveINI(port, onOff(Logging), onOff(AuthUsers), onOff(BlockSites),
                         onOff(AutoStart), toVector(IP.getText()), toVector(Blocks.getText())) == 0;
    dispose();
  }

  private static String onOff(Checkbox c) {
    return c.getState() ? "ON" : "OFF";
  }

  private static String toLines(Vector v) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++) { sb.append(v.elementAt(i)).append("\n"); }
    return sb.toString();
  }

  private static Vector toVector(String lines) {
    Vector v = new Vector();
    StringTokenizer st = new StringTokenizer(lines, "\r\n");
    while (st.hasMoreTokens()) {
      String s = st.nextToken().trim();
      if (s.length() > 0) { v.addElement(s); }
    }
    return v;
  }
}
