package quararex.common;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window that shows a help text read-only. Close, or closing the window, disposes it and the
 * program goes on.
 */
public class HelpWindow extends Dialog {

  public HelpWindow(Frame parent, String title, String text) {
    super(parent, title, false);
    setLayout(new BorderLayout());

    TextArea helpText = new TextArea(text, 25, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
    helpText.setEditable(false);
    helpText.setFont(new Font("Monospaced", Font.PLAIN, 12));
    add("Center", helpText);

    Panel buttons = new Panel();
    Button close = new Button("Close");
    close.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) { dispose(); }
    });
    buttons.add(close);
    add("South", buttons);

    addWindowListener(new WindowAdapter() {
      public void windowClosing (WindowEvent e) { dispose(); }
    });

    pack();
    setLocationRelativeTo(parent);
    show();
  }
}
