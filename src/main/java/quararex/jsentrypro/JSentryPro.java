/*
 * Runs a small HTTP server, either headless or under an AWT control window. main reads the install
 * directory and a GUION/GUIOFF flag. Headless mode starts a daemon JSentryProServer and parks the
 * main thread; GUI mode builds the frame, checks the trial status, loads the configuration and
 * wires buttons, keys and menu items to StartServer and StopServer. Those two share the Server
 * field and flip the Start/Stop controls as pairs, so at most one of each pair is enabled. Each
 * new server gets the Messages and Log areas; it appends startup lines to Messages and passes Log
 * to every connection thread.
 */
package quararex.jsentrypro;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Vector;

import quararex.common.DemoAPI;
import quararex.common.HelpWindow;
import quararex.common.MessageBox;
import quararex.common.xButton;
import quararex.common.xLabel;
import quararex.common.xTextArea;

public class JSentryPro extends Frame {

  // Fields
  static String Path, GUIFlag;
  int PortNumber;
  String LogOption, AuthOption, BlockOption, AutoStartOption;
  Vector IP, Blocks;
  JSentryINI ji;
  Image icon;
  JSentryProServer Server;
  xLabel Status;
  xButton Start, Stop;
  xTextArea Messages, Log;
  Color myColor;

  // Menus and menu items
  Menu file, options, server, help;
  MenuBar menuBar;
  MenuItem contents, about, exit, config, clearLog, clearMessages, m_start, m_stop;

  /**
   * JSentryPro - An HTTP control utility
   **/
  public static void main (String args[]) {

    // Set path and GUIFlag
    try {
      // Indexing args is what catches too few arguments: reading past the array end throws, and
      // the handler below prints a message and exits with -1.
      if (args[0].equals(null)) {
        System.out.println("*** Missing Path to JSentryPro in Startup ***");
        System.exit(-1);
      } else {
        if (args[1].equals(null)) {
          System.out.println("*** GUI Flag missing in Startup ***");
          System.exit(-1);
        } else {
          Path = args[0];
          GUIFlag = args[1];
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      System.out.println("*** Missing entries in startup ***");
      System.exit(-1);
    }

    // GUIFlag specifies whether or not to display GUI
    if (GUIFlag.equals("GUION")) {
      // The constructor builds and shows the window, then main returns; the AWT event thread keeps
      // the process alive.
      new JSentryPro();
    } else if (GUIFlag.equals("GUIOFF")) {
      System.out.println("*** Starting JSentryPro without GUI ***" );
      System.out.println("*** Check file " + Path + "jsentrypro.log for messages ***");

      // Start server in a new thread
      Thread server = new JSentryProServer(Path, new xTextArea(1, 1), new xTextArea(1, 1));
      // The two 1x1 text areas are never displayed. Because the server is a daemon it cannot keep
      // the JVM up by itself, so main must stay in the loop below.
      server.setDaemon(true);
      server.start();
      while (true) {
        // Loop forever
        try {
          // At the end of input read() returns at once, so wait there instead of looping
          if (System.in.read() == -1) { Thread.sleep(Long.MAX_VALUE); }
        } catch (Exception e) {
        }
      }
    } else {
      // The flag comparison is case-sensitive, so "guion" also ends up here.
      System.out.println("*** Invalid GUI flag (use GUION or GUIOFF) ***");
      System.exit(-1);
    }
  }

  /**
   * JSentryPro default constructor
   */
  public JSentryPro() {
    // All of the setup runs on the caller's thread. The window is shown before the version check,
    // so any trial or expiry box opens over it.
    super("JSentryPro");
    setFont(new Font("SansSerif", Font.BOLD, 12) );

    // Set background color of JSentryPro
    myColor = Color.gray;

    // Get java server icon image
    icon = Toolkit.getDefaultToolkit().getImage(Path + "j1.gif");
    // Path is joined by plain concatenation and must end with a separator, e.g. "C:\jsp\" gives
    // "C:\jsp\j1.gif".
    setIconImage(icon);

    // ************************************
    // Create layout manager for JSentryPro
    // ************************************

    // Add masterPanel to this
    Panel masterPanel = new Panel();
    masterPanel.setBackground(myColor);
    masterPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 3) );

    // Add upperButtons to masterPanel
    Panel upperButtons = new Panel();
    upperButtons.setBackground(myColor);
    upperButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 3));

    // Add the buttons here..
    Status = new xLabel("Stopped", Label.LEFT);
    Status.setForeground(Color.red);
    Status.setBackground(myColor);
    Start = new xButton("   Start   ");
    Start.addMouseListener(new MyMouseListener(this));
    Start.addKeyListener(new MyKeyListener(this));
    Stop = new xButton("   Stop   ");
    Stop.addMouseListener(new MyMouseListener(this));
    Stop.addKeyListener(new MyKeyListener(this));
    // Stop starts disabled; only StartServer enables it, which means StopServer is never reached
    // without a Server.
    Stop.setEnabled(false);
    upperButtons.add(new xLabel("HTTP Server Status: ", Label.RIGHT));
    upperButtons.add(Status);
    upperButtons.add(Start);
    upperButtons.add(Stop);
    masterPanel.add(upperButtons);

    // Add Messages Label
    Panel messagesTitle = new Panel();
    messagesTitle.setBackground(myColor);
    // The 400-pixel gap on each side of the label makes this panel wider than the 675-pixel
    // window, so the master FlowLayout puts the title on a row of its own.
    messagesTitle.setLayout(new FlowLayout(FlowLayout.CENTER, 400, 2));
    messagesTitle.add(new xLabel("Messages"));
    masterPanel.add(messagesTitle);

    // Add Messages xTxtArea
    Panel messagesArea = new Panel();
    messagesArea.setBackground(myColor);
    messagesArea.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 2));
    // 11 rows by 85 columns; Log below uses the same size.
    Messages = new xTextArea(11, 85);
    Messages.setEditable(false);
    Messages.setBackground(Color.white);
    Messages.setFont(new Font("SansSerif", Font.PLAIN, 12));
    messagesArea.add(Messages);
    masterPanel.add(messagesArea);

    // Add Log Label
    Panel logTitle = new Panel();
    logTitle.setBackground(myColor);
    logTitle.setLayout(new FlowLayout(FlowLayout.CENTER, 400, 2) );
    logTitle.add(new xLabel("Activity Log", Label.CENTER) );
    masterPanel.add(logTitle);

    // Add Log
    Panel logArea = new Panel();
    logArea.setBackground(myColor);
    logArea.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 2) );
    Log = new xTextArea(11, 85);
    Log.setEditable(false);
    Log.setBackground(Color.white);
    Log.setFont(new Font("SansSerif", Font.PLAIN, 12));
    logArea.add(Log);
    masterPanel.add(logArea);

    // Add masterPanel
    add(masterPanel);

    // Add menu bar
    constructMenuBar();
    // constructMenuBar must run before setMenuBar, and before the config check that disables
    // m_start.
    setMenuBar(menuBar);

    // make an anonymous class to handle some events
    addWindowListener(new WindowAdapter() {
      // Closing the window exits with status 0.
      public void windowClosing (WindowEvent e) { System.exit(0); }
    });

    // MyWindowListener also receives windowClosing and windowClosed, and routes both to shutDown's
    // confirmation box.
    addWindowListener (new MyWindowListener (this));



    // Resize to panels size
    setResizable(true);
    setTitle(" JSentryPro 1.1 [Stopped]");
    pack();
    // The fixed 675x540 size replaces whatever pack computed.
    setSize(675, 540);
    show();

    // Check the version of JSentryPro
    DemoAPI demo = new DemoAPI(Path);
    // Status 1 goes on silently and 2 shows a trial notice. Status 3 shows a notice, or exits with
    // 0 when checkExpiration is true. Any other value is printed and the program exits with 0.
    int retVal = demo.checkVersion();
    if (retVal == 1) {
      // Full version
    } else if (retVal == 2) {
      new MessageBox(this, "New Trial Version",
      "Your trial version of JSentryPro will expire on "+demo.getExpiration(), 0);
    } else if (retVal == 3) {
      if (demo.checkExpiration()) {
        new MessageBox(this, "EXPIRED",
          "Your trial version of JSentryPro expired on "+demo.getExpiration(), 0);
        System.exit(0);
      } else {
        new MessageBox(this, "Trial Version",
          "Your trial version of JSentryPro will expire on "+demo.getExpiration(), 0);
      }
    } else {
      System.out.println("BAD DAT FILE: "+retVal);
      System.exit(0);
    }

    // Load the configuration file
    ji = new JSentryINI(Path);
    // On failure, the Start button and menu item are disabled for the rest of the session, and the
    // option fields keep their defaults (0 and null).
    if (ji.loadINI() == -1) {
      // Error loading configuration file
      Start.setEnabled(false);
      m_start.setEnabled(false);
      Date d = new Date();
      setMessage(d.toString() + ": *** Invalid or missing configuration file ***");
      setMessage(d.toString() + ": *** Correct and Restart JSentryPro ***");
    } else {
      // Welcome messages
      Date d = new Date();
      setMessage(d.toString() + ": *** JSentryPro Directory: "+Path +" ***");
      setMessage(d.toString() + ": *** Successfully loaded configuration file ***");

      // Set some flags and needed data items
      PortNumber = ji.getPort();
      LogOption = ji.getLogging();
      AuthOption = ji.getAuthUsers();
      BlockOption = ji.getBlockSites();
      AutoStartOption = ji.getAutoStart();
      IP = ji.getVIpAddress();
      Blocks = ji.getVBlockedSites();

      // Only the exact string "ON" auto-starts. The server then starts on the constructor's
      // thread, before any click.
      if (AutoStartOption.equals("ON")) {
        setMessage(d.toString() + ": *** Auto-Starting JSentryPro ***");
        StartServer();
      }
    }
  }

  /**
   * Builds the menu bar and its menu items
   */
  private void constructMenuBar() {
    // Menus are added in the order File, Options, Server, Help.
    menuBar = new MenuBar();

    // Add file menu
    file = new Menu("File");
    menuBar.add(file);
    exit = file.add(new MenuItem("Exit"));
    exit.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        // Exits only when the box returns 1; any other answer leaves the server running.
        MessageBox mb = new MessageBox(JSentryPro.this, "Exit JSentryPro", "Exiting Will Stop JSentryPro - Are You Sure?", 1);
        if (mb.getRetCode() == 1) {
          System.exit(0);
        }
      }
    });

    // Add options menu
    options = new Menu("Options");
    menuBar.add(options);
    config = options.add(new MenuItem("Configuration..."));
    config.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        // Only the message reflects the update. A running server keeps the settings it read when
        // it was built, until it is stopped and started again.
        JSentryPopUp frame = new JSentryPopUp(JSentryPro.this, Path);
        if (frame.configUpdated()) {
          Date d = new Date();
          setMessage(d.toString() + ": *** Configuration file updated ***");
        }
      }
    });
    options.addSeparator();
    clearMessages = options.add(new MenuItem("Clear Messages"));
    clearMessages.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){ ClearMessages(); }
    });
    clearLog = options.add(new MenuItem("Clear Log"));
    clearLog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){ ClearLog(); }
    });

    // Add server menu
    server = new Menu("Server");
    menuBar.add(server);
    // These items mirror the Start and Stop buttons, and the two methods enable and disable them
    // together.
    m_start = server.add(new MenuItem("Start Server"));
    m_start.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) { StartServer(); }
    });
    m_stop = server.add(new MenuItem("Stop Server"));
    m_stop.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e){ StopServer(); }
    });

    // Add help menu
    help = new Menu("Help");
    menuBar.add(help);
    contents = help.add(new MenuItem("Contents..."));
    contents.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e){
        new HelpWindow(JSentryPro.this, "JSentryPro Help", new JSentryHelp().getText());
      }
    });
    about = help.add(new MenuItem("About..."));
    about.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e){
        // Exits only if the box returns 1.
        MessageBox mb = new MessageBox(JSentryPro.this, "About JSentryPro", "JSentryPro - Version 1.1 - \u00a9 1998 Quararex Software", 0);
        if (mb.getRetCode() == 1) {
          System.exit(0);
        }
      }
    });

    // Stop is not enabled until it is needed
    m_stop.setEnabled(false);
  }

  /**
   * Controls are flipped before the server is built. If the new server has no socket (port in use,
   * or configuration not loaded), StopServer runs at once. That re-enables Start, resets the
   * cursor and title, and leaves the wait cursor set here in place no longer.
   */
  private void StartServer() {
    setCursor (new Cursor(Cursor.WAIT_CURSOR));

    // Clear log text area
    Log.setText("");
    // Clears the activity log on every start, so each run's log view begins empty.
    Log.resetCount();

    // Enable/disable controls
    Start.setEnabled(false);
    Stop.setEnabled(true);
    m_start.setEnabled(false);
    m_stop.setEnabled(true);

    // Start server in a new thread
    Server = new JSentryProServer(Path, Log, Messages);
    // A server that could not open its port is stopped again; its log file tells why
    if (Server.ss == null) { StopServer(); return; }
    // setDaemon must precede start(). As a daemon, the accept thread does not block System.exit.
    Server.setDaemon(true);
    Server.start();

    // Reset status label
    Status.setForeground(Color.green);
    Status.setText("Running");

    // Send startup message to messages TxtArea
    Date d = new Date();
    setMessage(d.toString() + ": *** Started JSentryPro 1.1 ***");
    setCursor (Cursor.getDefaultCursor());
    setTitle(" JSentryPro 1.1 [Running]");
  }

  /**
   * Server must already be set; only StartServer enables the Stop button and the Stop menu item.
   */
  private void StopServer() {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));

    // Enable/disable controls
    Start.setEnabled(true);
    Stop.setEnabled(false);
    m_start.setEnabled(true);
    m_stop.setEnabled(false);

    // Stop server: closing its socket ends the thread's accept loop
    Server.closeServer();
    // Once the socket is closed, accept throws and run ends. So each normal stop also writes an
    // IOException entry and its hint lines to the server log.
    Server.interrupt();

    // Reset status label
    Status.setForeground(Color.red);
    Status.setText("Stopped");

    // Send Stopped message to messages xTextArea
    Date d = new Date();
    setMessage(d.toString() + ": *** Stopped JSentryPro HTTP Server ***");
    setCursor(Cursor.getDefaultCursor());
    setTitle(" JSentryPro 1.1 [Stopped]");
  }

  /**
   * resetCount is called after each clear, as in StartServer.
   */
  private void ClearLog() {
    Log.setText("");
    Log.resetCount();
  }

  private void ClearMessages() {
    Messages.setText("");
    Messages.resetCount();
  }

  /**
   * Adds no timestamp; every caller prefixes the Date itself.
   */
  private void setMessage(String s) {
    Messages.append(s + "\n");
  }

  /**
   * Exits with 0 only when the confirmation box returns 1; otherwise the window and server stay
   * up.
   */
  private void shutDown() {
    MessageBox mb = new MessageBox(this, "Exit JSentryPro", "Exiting Will Stop JSentryPro - Are You Sure?", 1);
    if (mb.getRetCode() == 1) {
      System.exit(0);
    }
  }

  /**
   * Static nested class holding an explicit owner; as a nested class it can still call the private
   * shutDown.
   */
  public static class MyWindowListener extends WindowAdapter {
    private JSentryPro owner;
    public void windowClosing (WindowEvent e) {
      System.out.println("window closing");
      owner.shutDown();
    }

    /**
     * windowClosed also goes through shutDown, so that event asks for confirmation too.
     */
    public void windowClosed (WindowEvent e) {
      System.out.println("window closed");
      owner.shutDown();
    }
    public MyWindowListener (JSentryPro o) {
      owner = o;
    }
  }

  /**
   * One instance is attached to each button. It finds the button by comparing the event source
   * with owner.Start and owner.Stop, and acts on a full click.
   */
  public static class MyMouseListener extends MouseAdapter {
    private JSentryPro owner;
    public void mouseClicked (MouseEvent e) {
      if (e.getComponent() == owner.Start) {
        owner.StartServer();
      } else if (e.getComponent() == owner.Stop) {
        owner.StopServer();
      }
    }
    public MyMouseListener (JSentryPro o) {
      owner = o;
    }
  }

  /**
   * Acts only when Enter is released on a focused Start or Stop button; other keys and components
   * are ignored.
   */
  public static class MyKeyListener extends KeyAdapter {
    private JSentryPro owner;
    public void keyReleased (KeyEvent e) {
      if (e.getComponent() == owner.Start) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) { owner.StartServer(); }
      } else if (e.getComponent() == owner.Stop) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) { owner.StopServer(); }
      }
    }

    public MyKeyListener (JSentryPro o) {
      owner = o;
    }
  }

}
