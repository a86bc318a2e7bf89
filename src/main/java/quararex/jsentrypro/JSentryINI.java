package quararex.jsentrypro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads and writes the configuration file Path + "jsentrypro.ini". Each line is KEY=VALUE:
 * PORT, LOGGING, AUTHUSERS, BLOCKSITES and AUTOSTART once each, and any number of IPADDRESS and
 * BLOCKEDSITE lines. Other lines are ignored.
 */
public class JSentryINI {

  // Fields
  String Path;
  int Port;
  String Logging, AuthUsers, BlockSites, AutoStart;
  Vector vIpAddress, vBlockedSites;
  Hashtable ipAddress, blockedSites;

  public JSentryINI(String path) {
    Path = path;
  }

  /**
   * Returns -1 when the file can't be read, PORT is not a whole number or one of the five
   * settings is missing, else 0.
   */
  public int loadINI() {
    String portText = null;
    Logging = AuthUsers = BlockSites = AutoStart = null;
    vIpAddress = new Vector();
    vBlockedSites = new Vector();
    ipAddress = new Hashtable();
    blockedSites = new Hashtable();
    try {
      BufferedReader in = new BufferedReader(new FileReader(new File(Path, "jsentrypro.ini")));
      String line;
      while ((line = in.readLine()) != null) {
        int eq = line.indexOf('=');
        if (eq < 0) continue;
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        if (key.equals("PORT")) { portText = value; }
        else if (key.equals("LOGGING")) { Logging = value; }
        else if (key.equals("AUTHUSERS")) { AuthUsers = value; }
        else if (key.equals("BLOCKSITES")) { BlockSites = value; }
        else if (key.equals("AUTOSTART")) { AutoStart = value; }
        else if (key.equals("IPADDRESS")) {
          vIpAddress.addElement(value);
          ipAddress.put(value, value);
        } else if (key.equals("BLOCKEDSITE")) {
          vBlockedSites.addElement(value);
          blockedSites.put(value, value);
        }
      }
      in.close();
      if (portText == null || Logging == null || AuthUsers == null || BlockSites == null ||
          AutoStart == null) {
        return -1;
      }
      Port = Integer.parseInt(portText);
      return 0;
    } catch (IOException e) {
      return -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Writes all settings back to the file. Returns -1 when it can't be written, else 0.
   */
  public int saveINI(int port, String logging, String authUsers, String blockSites,
                     String autoStart, Vector ips, Vector sites) {
    try {
      PrintWriter out = new PrintWriter(new FileWriter(new File(Path, "jsentrypro.ini")));
      out.println("PORT=" + port);
      out.println("LOGGING=" + logging);
      out.println("AUTHUSERS=" + authUsers);
      out.println("BLOCKSITES=" + blockSites);
      out.println("AUTOSTART=" + autoStart);
      for (int i = 0; i < ips.size(); i++) { out.println("IPADDRESS=" + ips.elementAt(i)); }
      for (int i = 0; i < sites.size(); i++) { out.println("BLOCKEDSITE=" + sites.elementAt(i)); }
      out.close();
      return out.checkError() ? -1 : 0;
    } catch (IOException e) {
      return -1;
    }
  }

  public int getPort() { return Port; }
  public String getLogging() { return Logging; }
  public String getAuthUsers() { return AuthUsers; }
  public String getBlockSites() { return BlockSites; }
  public String getAutoStart() { return AutoStart; }
  public Vector getVIpAddress() { return vIpAddress; }
  public Vector getVBlockedSites() { return vBlockedSites; }
  public Hashtable getIpAddress() { return ipAddress; }
  public Hashtable getBlockedSites() { return blockedSites; }
}
