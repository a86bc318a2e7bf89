package quararex.jsentrypro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Hashtable;

import quararex.common.xTextArea;

/**
 * Accept-loop thread. All settings are static, so constructing a new instance overwrites them for
 * every instance.
 */
public class JSentryProServer extends Thread {

  // Shared server state
  private static int portNum;
  private static PrintWriter log;
  private static BufferedReader ini;
  private static File out, in;
  private static String Path, loggingOption, Auth, BlockSites;
  private static Hashtable ipAddress, blockedSites;
  private static boolean Logging, AuthUsers, SiteBlocking;
  private static xTextArea LogGUI;
  private static xTextArea Messages;
  
  // Server socket
  protected ServerSocket ss;

  /**
   * JSentryPro HTTP Server
   * Receives connections and passes requests off to JSentryProThreads
   */
  public JSentryProServer(String jsentrypro, xTextArea log2GUI, xTextArea msg2GUI) {

    // Set up some defaults
    portNum = 8080;
    Path = jsentrypro;
    LogGUI = log2GUI;
    Messages = msg2GUI;
    // Until the log file is open, the log goes to standard output
    log = new PrintWriter(System.out, true);
    
    try {
      // Get this machine's name
      InetAddress inet = InetAddress.getLocalHost();

      // Get the current date
      Date start = new Date();
      
      // Create new hashtables for IP addresses and subdomains
      ipAddress = new Hashtable();
      blockedSites = new Hashtable();

      // Create and load configuration file
      JSentryINI ji = new JSentryINI(jsentrypro);
      if (ji.loadINI() == -1) {
        System.out.println("*** Could not load INI file ***");
      } else {

        // Set some flag options
        portNum = ji.getPort();
        loggingOption = ji.getLogging();
        Auth = ji.getAuthUsers();
        BlockSites = ji.getBlockSites();
               
        // Set up ipAddress and blockedSites hashtables
        ipAddress = ji.getIpAddress();
        blockedSites = ji.getBlockedSites();

        // Turn logging and blocksites on or off
        if (loggingOption.equals("ON")) { Logging = true; } else { Logging = false; }
        if (BlockSites.equals("ON")) { SiteBlocking = true; } else { SiteBlocking = false; }
        if (Auth.equals("ON")) { AuthUsers = true; } else { AuthUsers = false; }
        
        // Attempt to open logfile and socket
        out = new File(jsentrypro, "jsentrypro.log");
        // Opening without append truncates jsentrypro.log on each start. Autoflush writes each
        // println at once.
        log = new PrintWriter(new FileOutputStream(out), true);
        // Throws BindException if the port is already taken, which skips the startup messages.
        ss = new ServerSocket(portNum);

        // Send startup messages to jsentrypro.log and Messages textarea
        log.println(start.toString() + " - JSentryPro 1.1 started...");
        log.println(start.toString() + " - Listening for connections on port: " +
                 ss.getLocalPort() + " on machine: " + inet);
        log.println(start.toString() + " - Logging to file " + out);
        log.println(start.toString() + " - Verbose Logging is " + loggingOption);
        log.println(start.toString() + " - Site Blocking is " + BlockSites);
        log.println(start.toString() + " - Authorized Users is " + Auth);
        Messages.append(start.toString()+": *** Listening for connections on: " +
                          inet+":"+ss.getLocalPort()+"\n");
        Messages.append(start.toString() + ": *** Logging to file " + out + "\n");
        Messages.append(start.toString() + ": *** Verbose Logging is " + loggingOption +
        	              ", Site Blocking is " + BlockSites + ", Authorized Users is " + Auth + "\n");
      }
    } catch (BindException be) {
      log.println("BindException in server: " + be);
      log.println("-The server is already running on this port");
    } catch (IOException ioe) {
      log.println("IOException in server: " + ioe);
      log.println("-Check your INI file and BAT file entries");
      log.println("-Make sure that all directory names are the proper CASE");
    } catch (Exception e) {
      log.println("Exception in server: " + e);
      log.println("-Check your INI file and BAT file entries");
      log.println("-Make sure that all directory names are the proper CASE");
    }    
  }

  /**
   * Begins accepting connections to the HTTP server
   * Passes requests off to the JSentryProThread class for processing
   */
  public void run() {
    // Each accepted connection goes to its own JSentryProThread, which shares the same tables, log
    // and flags. The loop ends only on an exception, for example when closeServer closes ss.
    try {
      // Loops forever - closeServer() is used to quit the server
      while (true) {
        new JSentryProThread(
          ss.accept(),
          ipAddress,
          blockedSites,
          log,
          Logging,
          AuthUsers,
          SiteBlocking,
          LogGUI).start();
      }
    } catch (IOException ioe) {
      log.println("IOException in server: " + ioe);
      log.println("-Check your INI file and BAT file entries");
      log.println("-Make sure that all directory names are the proper CASE");
    } catch (Exception e) {
      log.println("Exception in server: " + e);
      log.println("-Check your INI file and BAT file entries");
      log.println("-Make sure that all directory names are the proper CASE");
    }
  }

  /**
   * Closes the HTTP server
   */
  public void closeServer() {
    try {
      if (ss != null) { ss.close(); }
    } catch (IOException ioe) {
		System.out.println("IOException: " + ioe);
    }
  }
}
