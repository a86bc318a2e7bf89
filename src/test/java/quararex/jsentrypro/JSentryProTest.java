package quararex.jsentrypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import quararex.common.DemoAPI;
import quararex.common.MessageBox;
import quararex.common.xTextArea;

/**
 * The window's jobs, with JSentryPro built as main builds it, under a display. Dialogs are found
 * through Window.getWindows() and their buttons pressed.
 */
public class JSentryProTest {

  JSentryPro window;

  @After
  public void closeWindow() {
    if (window != null) { close(window); }
  }

  /** Disposes the window without its windowClosed listener, which would ask to exit. */
  static void close(JSentryPro w) {
    if (w.Server != null) { w.Server.closeServer(); }
    WindowListener[] listeners = w.getWindowListeners();
    for (int i = 0; i < listeners.length; i++) { w.removeWindowListener(listeners[i]); }
    w.dispose();
  }

  /** Sends an ActionEvent to a button or menu item from a thread of its own, which a modal dialog may block. */
  static Thread fire(final Object source) {
    Thread t = new Thread() {
      public void run() {
        if (source instanceof MenuItem) {
          ((MenuItem) source).dispatchEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ((MenuItem) source).getLabel()));
        } else {
          ((Button) source).dispatchEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ((Button) source).getLabel()));
        }
      }
    };
    t.start();
    return t;
  }

  static Dialog dialog(String title) throws Exception {
    for (int i = 0; i < 100; i++) {
      Window[] w = Window.getWindows();
      for (int j = 0; j < w.length; j++) {
        if (w[j] instanceof Dialog && w[j].isShowing() && ((Dialog) w[j]).getTitle().equals(title)) {
          // let show() settle into its modal wait before a button closes the dialog
          Thread.sleep(300);
          return (Dialog) w[j];
        }
      }
      Thread.sleep(100);
    }
    fail("no dialog " + title);
    return null;
  }

  static Component find(Container c, Class type, String label) {
    Component[] all = c.getComponents();
    for (int i = 0; i < all.length; i++) {
      if (type.isInstance(all[i]) && (label == null || label.equals(((Button) all[i]).getLabel()))) { return all[i]; }
      if (all[i] instanceof Container) {
        Component found = find((Container) all[i], type, label);
        if (found != null) { return found; }
      }
    }
    return null;
  }

  static void press(String title, String label) throws Exception {
    fire(find(dialog(title), Button.class, label)).join();
  }

  /** Opens the window on a home folder holding ini, and answers the trial box that it shows. */
  JSentryPro open(String home, String trialBox) throws Exception {
    JSentryPro.Path = home;
    final JSentryPro[] made = new JSentryPro[1];
    Thread t = new Thread() {
      public void run() { made[0] = new JSentryPro(); }
    };
    t.start();
    press(trialBox, "OK");
    t.join(10000);
    window = made[0];
    return window;
  }

  JSentryPro open(String ini) throws Exception {
    return open(JSentryProServerTest.home(ini), "New Trial Version");
  }

  static String ini(int port, String autoStart) {
    return JSentryProServerTest.ini(port, "OFF", "OFF", "OFF", "").replace("AUTOSTART=OFF", "AUTOSTART=" + autoStart);
  }

  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  static boolean welcomes(int port) throws Exception {
    try {
      return new String(JSentryProServerTest.send(port, "GET / HTTP/1.0\r\n\r\n")).contains("Welcome to JSentryPro");
    } catch (ConnectException e) {
      return false;
    }
  }

  static Process run(String args[]) throws Exception {
    String cmd[] = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = "target/classes";
    cmd[3] = "quararex.jsentrypro.JSentryPro";
    System.arraycopy(args, 0, cmd, 4, args.length);
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  static String output(Process p) throws Exception {
    return new String(p.getInputStream().readAllBytes());
  }

  @Test
  public void startArgumentsAreChecked() throws Exception {
    Process p = run(new String[] {});
    assertEquals("*** Missing entries in startup ***\n", output(p));
    assertEquals(255, p.waitFor());
    p = run(new String[] {"home/", "GUIMAYBE"});
    assertEquals("*** Invalid GUI flag (use GUION or GUIOFF) ***\n", output(p));
    assertEquals(255, p.waitFor());
  }

  @Test
  public void guiOffServesAndLogsToFile() throws Exception {
    int port = freePort();
    String home = JSentryProServerTest.home(ini(port, "OFF"));
    Process p = run(new String[] {home, "GUIOFF"});
    try {
      for (int i = 0; i < 100 && !welcomes(port); i++) { Thread.sleep(100); }
      assertTrue(welcomes(port));
      String log = new String(Files.readAllBytes(new File(home, "jsentrypro.log").toPath()));
      assertTrue(log, log.contains(" - JSentryPro 1.1 started..."));
      assertTrue(log, log.contains(" - Listening for connections on port: " + port));
      // at the end of its input main waits and does not spin
      p.getOutputStream().close();
      Thread.sleep(1000);
      long cpu = p.info().totalCpuDuration().get().toMillis();
      Thread.sleep(2000);
      assertTrue(p.info().totalCpuDuration().get().toMillis() - cpu < 1000);
    } finally {
      p.destroy();
    }
    // a log file that can't be made is reported on standard output
    new File(home, "jsentrypro.log").delete();
    new File(home, "jsentrypro.log").mkdir();
    p = run(new String[] {home, "GUIOFF"});
    try {
      java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
      String line = "";
      while (line != null && !line.startsWith("IOException in server: java.io.FileNotFoundException")) { line = out.readLine(); }
      assertTrue(line != null);
    } finally {
      p.destroy();
    }
  }

  @Test
  public void trialRules() throws Exception {
    String home = JSentryProServerTest.home(null);
    DemoAPI demo = new DemoAPI(home);
    assertEquals(2, demo.checkVersion());
    assertFalse(demo.checkExpiration());
    assertEquals(3, new DemoAPI(home).checkVersion());
    File dat = new File(home, DemoAPI.DATFILE);
    FileWriter w = new FileWriter(dat);
    w.write(String.valueOf(System.currentTimeMillis() - 1000));
    w.close();
    demo = new DemoAPI(home);
    assertEquals(3, demo.checkVersion());
    assertTrue(demo.checkExpiration());
    w = new FileWriter(dat);
    w.write("not a date");
    w.close();
    int bad = new DemoAPI(home).checkVersion();
    assertTrue(bad != 1 && bad != 2 && bad != 3);
  }

  @Test
  public void trialBoxThenConfigurationLoaded() throws Exception {
    String home = JSentryProServerTest.home(ini(0, "OFF"));
    close(open(home, "New Trial Version"));
    open(home, "Trial Version");
    assertTrue(window.Messages.getText().contains("*** Successfully loaded configuration file ***"));
    assertTrue(window.Start.isEnabled());
    assertEquals("Stopped", window.Status.getText());
  }

  @Test
  public void brokenConfigurationDisablesStart() throws Exception {
    open("PORT=80a\nLOGGING=OFF\nAUTHUSERS=OFF\nBLOCKSITES=OFF\nAUTOSTART=ON\n");
    assertFalse(window.Start.isEnabled());
    assertFalse(window.m_start.isEnabled());
    assertTrue(window.Messages.getText().contains("*** Invalid or missing configuration file ***"));
    assertTrue(window.Messages.getText().contains("*** Correct and Restart JSentryPro ***"));
    assertEquals(-1, new JSentryINI(JSentryProServerTest.home("PORT=80\nLOGGING=OFF\nAUTHUSERS=OFF\nBLOCKSITES=OFF\n")).loadINI());
    assertEquals(-1, new JSentryINI(JSentryProServerTest.home(null)).loadINI());
  }

  @Test
  public void autoStartStartsTheServer() throws Exception {
    int port = freePort();
    open(ini(port, "ON"));
    assertEquals("Running", window.Status.getText());
    assertTrue(welcomes(port));
  }

  @Test
  public void startAndStopByClickEnterAndMenu() throws Exception {
    int port = freePort();
    open(ini(port, "OFF"));
    window.Start.getMouseListeners()[0].mouseClicked(new MouseEvent(window.Start, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    assertEquals(" JSentryPro 1.1 [Running]", window.getTitle());
    assertTrue(welcomes(port));
    window.Stop.getKeyListeners()[0].keyReleased(new KeyEvent(window.Stop, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    assertEquals("Stopped", window.Status.getText());
    // an accept already waiting may still take a connection made as the socket closes
    window.Server.join(10000);
    assertFalse(welcomes(port));
    fire(window.m_start).join();
    assertTrue(welcomes(port));
    fire(window.m_stop).join();
    window.Server.join(10000);
    assertFalse(welcomes(port));
    ServerSocket taken = new ServerSocket(port);
    fire(window.m_start).join();
    taken.close();
    assertEquals("Stopped", window.Status.getText());
    assertTrue(window.Start.isEnabled());
  }

  @Test
  public void configurationDialogSavesAndNextStartUsesIt() throws Exception {
    open(ini(0, "OFF"));
    Thread t = fire(window.config);
    JSentryPopUp popUp = (JSentryPopUp) dialog("JSentryPro Configuration");
    File ini = new File(JSentryPro.Path, "jsentrypro.ini");
    String before = new String(Files.readAllBytes(ini.toPath()));
    popUp.Port.setText("eighty");
    fire(popUp.Save);
    press("Invalid Port", "OK");
    assertEquals(before, new String(Files.readAllBytes(ini.toPath())));
    int port = freePort();
    popUp.Port.setText(String.valueOf(port));
    popUp.AutoStart.setState(true);
    popUp.IP.setText("127.0.0.1\n192.0.2.7\n");
    popUp.Blocks.setText("example.com:8000\n");
    fire(popUp.Save).join();
    t.join(10000);
    assertTrue(window.Messages.getText().contains("*** Configuration file updated ***"));
    assertEquals("PORT=" + port + "\nLOGGING=OFF\nAUTHUSERS=OFF\nBLOCKSITES=OFF\nAUTOSTART=ON\n" +
      "IPADDRESS=127.0.0.1\nIPADDRESS=192.0.2.7\nBLOCKEDSITE=example.com:8000\n", new String(Files.readAllBytes(ini.toPath())));
    fire(window.m_start).join();
    assertTrue(welcomes(port));
  }

  @Test
  public void clearMessagesAndLog() throws Exception {
    open(ini(0, "OFF"));
    window.Log.append("a log line\n");
    fire(window.clearMessages).join();
    fire(window.clearLog).join();
    assertEquals("", window.Messages.getText());
    assertEquals("", window.Log.getText());
  }

  @Test
  public void activityLogStaysBounded() throws Exception {
    xTextArea area = new xTextArea(5, 20);
    for (int i = 0; i <= xTextArea.MAXLINES; i++) { area.append("line " + i + "\n"); }
    assertEquals("line " + xTextArea.MAXLINES + "\n", area.getText());
  }

  @Test
  public void helpContentsShowsTheHelpText() throws Exception {
    open(ini(0, "OFF"));
    fire(window.contents).join();
    Dialog help = dialog("JSentryPro Help");
    assertEquals(new JSentryHelp().getText(), ((TextArea) find(help, TextArea.class, null)).getText());
    press("JSentryPro Help", "Close");
    assertFalse(help.isShowing());
  }

  @Test
  public void aboutOkAndExitNoGoOn() throws Exception {
    open(ini(0, "OFF"));
    Thread t = fire(window.about);
    press("About JSentryPro", "OK");
    t.join(10000);
    t = fire(window.exit);
    press("Exit JSentryPro", "No");
    t.join(10000);
    assertFalse(t.isAlive());
    assertTrue(window.isShowing());
    final MessageBox[] box = new MessageBox[1];
    t = new Thread() {
      public void run() { box[0] = new MessageBox(null, "Exit JSentryPro", "Sure?", 1); }
    };
    t.start();
    press("Exit JSentryPro", "Yes");
    t.join(10000);
    assertEquals(1, box[0].getRetCode());
  }
}
