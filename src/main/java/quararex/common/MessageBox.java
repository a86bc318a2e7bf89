package quararex.common;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message box. The constructor shows it and returns when it is closed. Type 0 has an OK
 * button, type 1 Yes and No. getRetCode() is 1 only after Yes.
 */
public class MessageBox extends Dialog {

  // Fields
  int retCode = 0;

  public MessageBox(Frame parent, String title, String message, int type) {
    super(parent, title, true);
    setLayout(new BorderLayout());
    add("Center", new Label(message, Label.CENTER));

    Panel buttons = new Panel();
    buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));
    ActionListener close = new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        if (e.getActionCommand().equals("Yes")) { retCode = 1; }
        dispose();
      }
    };
    String labels[] = (type == 1) ? new String[] {"Yes", "No"} : new String[] {"OK"};
    for (int i = 0; i < labels.length; i++) {
      Button b = new Button(labels[i]);
      b.addActionListener(close);
      buttons.add(b);
    }
    add("South", buttons);

    addWindowListener(new WindowAdapter() {
      public void windowClosing (WindowEvent e) { dispose(); }
    });

    pack();
    setLocationRelativeTo(parent);
    show();
  }

  public int getRetCode() {
    return retCode;
  }
}
