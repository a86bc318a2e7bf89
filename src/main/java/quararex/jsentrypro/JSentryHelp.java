package quararex.jsentrypro;

/**
 * Text shown by Help > Contents...
 */
public class JSentryHelp {

  public String getText() {
    return
      "JSentryPro 1.1 - HTTP/FTP proxy server\n\n" +
      "STARTING\n" +
      "  java -jar jsentrypro.jar <home> GUION   opens this window\n" +
      "  java -jar jsentrypro.jar <home> GUIOFF  runs the server without a window\n" +
      "  <home> is the JSentryPro folder and ends with a separator. It holds jsentrypro.ini,\n" +
      "  j1.gif, the trial file and jsentrypro.log.\n\n" +
      "WINDOW\n" +
      "  Start / Server > Start Server  starts the proxy on the configured port.\n" +
      "  Stop / Server > Stop Server    stops it and closes the port.\n" +
      "  Messages shows what the program does, Activity Log what the proxy serves.\n" +
      "  Options > Configuration...     edits jsentrypro.ini; the next Start uses it.\n" +
      "  Options > Clear Messages, Options > Clear Log  empty their areas.\n" +
      "  File > Exit                    stops the server and exits.\n\n" +
      "CONFIGURATION (jsentrypro.ini, one KEY=VALUE a line)\n" +
      "  PORT=8080            the port the proxy listens on\n" +
      "  LOGGING=ON|OFF       Verbose Logging: each connection and request is logged\n" +
      "  AUTHUSERS=ON|OFF     Authorized Users: only the listed addresses are served\n" +
      "  BLOCKSITES=ON|OFF    Site Blocking: the listed sites are refused\n" +
      "  AUTOSTART=ON|OFF     start the proxy when the window opens\n" +
      "  IPADDRESS=127.0.0.1  an authorized client address (any number of lines)\n" +
      "  BLOCKEDSITE=host     a blocked site, host or host:port as written in the URL\n" +
      "                       (any number of lines)\n\n" +
      "LOG FILE\n" +
      "  <home>jsentrypro.log is written anew at each start: the settings, and with\n" +
      "  Verbose Logging each connection and request line.\n\n" +
      "BROWSER\n" +
      "  Set the browser's HTTP and FTP proxy to this machine and the configured port.\n\n" +
      "TRIAL\n" +
      "  This is a trial version. It expires 30 days after its first start; the\n" +
      "  date is shown at each start.\n";
  }
}
