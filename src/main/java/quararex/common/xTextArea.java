package quararex.common;

import java.awt.TextArea;

/**
 * TextArea that counts the lines appended to it. Once the count reaches MAXLINES the text is
 * cleared before the next line goes in, so a long-running log stays bounded. Several threads
 * append to the same area, so append and resetCount are synchronized.
 */
public class xTextArea extends TextArea {

  // Fields
  public static final int MAXLINES = 500;
  int count = 0;

  public xTextArea(int rows, int cols) {
    super(rows, cols);
  }

  /**
   * Callers append one line at a time.
   */
  public synchronized void append(String s) {
    if (count >= MAXLINES) {
      setText("");
      count = 0;
    }
    super.append(s);
    count++;
  }

  /**
   * Called by whoever clears the text.
   */
  public synchronized void resetCount() {
    count = 0;
  }
}
