package quararex.common;

import java.awt.Button;

/**
 * Push button used by the JSentryPro window.
 */
public class xButton extends Button {

  public xButton(String label) {
    super(label);
  }
}
