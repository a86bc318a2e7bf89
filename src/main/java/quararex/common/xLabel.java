package quararex.common;

import java.awt.Label;

/**
 * Text label used by the JSentryPro window.
 */
public class xLabel extends Label {

  public xLabel(String text) {
    super(text);
  }

  public xLabel(String text, int alignment) {
    super(text, alignment);
  }
}
