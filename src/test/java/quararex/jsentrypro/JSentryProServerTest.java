package quararex.jsentrypro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import quararex.common.xTextArea;

/**
 * The proxy jobs, through JSentryProServer as the program starts it, with a browser's requests
 * sent over a socket. The origin is the JDK's HttpServer, the FTP server MockFtpServer's.
 */
public class JSentryProServerTest {

  static HttpServer origin;
  static FakeFtpServer ftp;
  static String site;
  static byte[] jar = new byte[3000];
  JSentryProServer server;
  xTextArea log;
  String path;

  @BeforeClass
  public static void startOrigins() throws Exception {
    for (int i = 0; i < jar.length; i++) { jar[i] = (byte) i; }
    origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    origin.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes();
        String type = "text/html";
        int status = 200;
        boolean chunked = false;
        if (path.equals("/lib.jar")) { type = "application/java-archive"; body = jar; chunked = true; }
        else if (path.equals("/post")) { type = "text/plain"; body = ("got " + new String(body)).getBytes(); }
        else if (path.equals("/page.html")) { body = "<P>hello caf\u00e9 page".getBytes("ISO-8859-1"); chunked = true; }
        else if (path.equals("/referer")) { body = x.getRequestHeaders().getFirst("Referer").getBytes(); }
        else if (path.equals("/secret.html")) { status = 401; body = "secret".getBytes(); }
        else if (path.equals("/old.html")) { type = "text/html; charset=utf-8"; status = 404; body = "gone".getBytes(); }
        else { status = 404; body = "gone".getBytes(); }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, chunked ? 0 : body.length);
        x.getResponseBody().write(body);
        x.close();
      }
    });
    origin.start();
    site = "127.0.0.1:" + origin.getAddress().getPort();

    ftp = new FakeFtpServer();
    ftp.setServerControlPort(0);
    ftp.addUserAccount(new UserAccount("user", "pass", "/"));
    UnixFakeFileSystem fs = new UnixFakeFileSystem();
    fs.add(new FileEntry("/pub/file.txt", "ftp file text"));
    FileEntry binary = new FileEntry("/pub/lib.jar");
    binary.setContents(jar);
    fs.add(binary);
    ftp.setFileSystem(fs);
    ftp.start();
  }

  @AfterClass
  public static void stopOrigins() {
    origin.stop(0);
    ftp.stop();
  }

  @After
  public void stopServer() {
    if (server != null) { server.closeServer(); }
  }

  /** A home folder (ending with a separator) whose jsentrypro.ini holds the given lines. */
  static String home(String ini) throws Exception {
    File dir = Files.createTempDirectory("jsentrypro").toFile();
    if (ini != null) {
      FileWriter w = new FileWriter(new File(dir, "jsentrypro.ini"));
      w.write(ini);
      w.close();
    }
    return dir.getPath() + File.separator;
  }

  static String ini(int port, String logging, String auth, String block, String lists) {
    return "PORT=" + port + "\nLOGGING=" + logging + "\nAUTHUSERS=" + auth + "\nBLOCKSITES=" +
      block + "\nAUTOSTART=OFF\n" + lists;
  }

  /** Sends a request to the proxy and returns all that it answers. */
  static byte[] send(int port, String request) throws Exception {
    Socket s = new Socket("127.0.0.1", port);
    s.setSoTimeout(20000);
    OutputStream out = s.getOutputStream();
    out.write(request.getBytes("ISO-8859-1"));
    out.flush();
    InputStream in = s.getInputStream();
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) != -1; ) { reply.write(buf, 0, n); }
    s.close();
    return reply.toByteArray();
  }

  String get(String url) throws Exception {
    return new String(send(server.ss.getLocalPort(), "GET " + url + " HTTP/1.0\r\n\r\n"), "ISO-8859-1");
  }

  void start(String logging, String auth, String block, String lists) throws Exception {
    if (server != null) { server.closeServer(); }
    log = new xTextArea(5, 20);
    path = home(ini(0, logging, auth, block, lists));
    server = new JSentryProServer(path, log, new xTextArea(5, 20));
    server.setDaemon(true);
    server.start();
  }

  @Test
  public void welcomePageForSlash() throws Exception {
    start("OFF", "OFF", "OFF", "");
    assertTrue(get("/").contains("<H2>Welcome to JSentryPro</H2>"));
  }

  @Test
  public void getHtmlGivesStatusHeadersAndBody() throws Exception {
    start("OFF", "OFF", "OFF", "");
    String reply = get("http://" + site + "/page.html");
    assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\n"));
    assertTrue(reply, reply.contains("\nContent-type: text/html\n"));
    assertFalse(reply, reply.contains("Transfer-encoding"));
    assertTrue(reply, reply.endsWith("\n\n<P>hello caf\u00e9 page\n"));
    reply = new String(send(server.ss.getLocalPort(), "GET http://" + site + "/referer HTTP/1.0\r\n" +
      "Referer: http://" + site + "/page.html\r\n\r\n"));
    assertTrue(reply, reply.endsWith("\n\nhttp://" + site + "/page.html\n"));
  }

  @Test
  public void getJarComesBackByteForByte() throws Exception {
    start("OFF", "OFF", "OFF", "");
    byte[] reply = send(server.ss.getLocalPort(), "GET http://" + site + "/lib.jar HTTP/1.0\r\n\r\n");
    String head = new String(reply, "ISO-8859-1");
    head = head.substring(0, head.indexOf("\n\n") + 2);
    assertTrue(head, head.startsWith("HTTP/1.1 200 OK\n") && head.contains("\nContent-type: application/java-archive\n"));
    assertFalse(head, head.contains("Transfer-encoding"));
    assertArrayEquals(jar, Arrays.copyOfRange(reply, head.length(), reply.length));
  }

  @Test
  public void postBodyReachesOrigin() throws Exception {
    start("OFF", "OFF", "OFF", "");
    String[] bodies = {"name=test ", "name=" + "x".repeat(5000), ""};
    for (int i = 0; i < bodies.length; i++) {
      String reply = new String(send(server.ss.getLocalPort(), "POST http://" + site + "/post HTTP/1.0\r\n" +
        "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + bodies[i].length() + "\r\n\r\n" + bodies[i]));
      assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\n"));
      assertTrue(reply, reply.endsWith("\n\ngot " + bodies[i] + "\n"));
    }
  }

  @Test
  public void originErrorsGiveTheirPages() throws Exception {
    start("OFF", "OFF", "OFF", "");
    String missing = get("http://" + site + "/missing.html");
    assertTrue(missing, missing.startsWith("HTTP/1.1 404 Not Found\n"));
    assertTrue(missing, missing.contains("<H2><B>404 - Not Found"));
    assertTrue(missing, missing.contains("<H4>http://" + site + "/missing.html"));
    assertFalse(missing, missing.contains("Content-length"));
    String old = get("http://" + site + "/old.html");
    assertTrue(old, old.startsWith("HTTP/1.1 404 Not Found\n") && old.endsWith("\n\ngone"));
    String secret = get("http://" + site + "/secret.html");
    assertTrue(secret, secret.startsWith("HTTP/1.1 401 Unauthorized\n"));
    assertTrue(secret, secret.endsWith("\n\n"));
    assertTrue(get("http://nosuchhost.invalid/").contains("<TITLE>Unknown Host</TITLE>"));
    assertTrue(get("http://127.0.0.1:" + JSentryProTest.freePort() + "/").contains("<TITLE>Connection Failed</TITLE>"));
  }

  @Test
  public void ftpFileComesBack() throws Exception {
    start("OFF", "OFF", "OFF", "");
    String server = "ftp://user:pass@127.0.0.1:" + ftp.getServerControlPort();
    assertEquals("ftp file text", get(server + "/pub/file.txt"));
    assertArrayEquals(jar, get(server + "/pub/lib.jar").getBytes("ISO-8859-1"));
    assertTrue(get("ftp://127.0.0.1:" + JSentryProTest.freePort() + "/x").contains("<TITLE>Connection Failed</TITLE>"));
  }

  @Test
  public void connectGivesUnsupportedProtocol() throws Exception {
    start("OFF", "OFF", "OFF", "");
    String reply = new String(send(server.ss.getLocalPort(), "CONNECT 127.0.0.1:443 HTTP/1.1\r\n\r\n"));
    assertTrue(reply, reply.contains("<TITLE>Unsupported protocol</TITLE>"));
  }

  @Test
  public void authorizedUsersServesListedAddressesOnly() throws Exception {
    start("OFF", "ON", "OFF", "IPADDRESS=127.0.0.1\n");
    assertTrue(get("/").contains("Welcome to JSentryPro"));
    start("OFF", "ON", "OFF", "IPADDRESS=192.0.2.1\n");
    assertTrue(get("/").contains("Your PC is not authorized"));
  }

  @Test
  public void siteBlockingRefusesListedSites() throws Exception {
    start("OFF", "OFF", "ON", "BLOCKEDSITE=" + site + "\n");
    assertTrue(get("http://" + site + "/page.html").contains("This site is restricted."));
    assertTrue(get("http://localhost:" + origin.getAddress().getPort() + "/page.html").contains("<P>hello caf"));
    assertTrue(get("/").contains("Welcome to JSentryPro"));
  }

  @Test
  public void verboseLoggingWritesConnectionsAndRequests() throws Exception {
    start("ON", "OFF", "OFF", "");
    get("/");
    String file = new String(Files.readAllBytes(new File(path, "jsentrypro.log").toPath()));
    assertTrue(file, file.contains(" - Connection: Socket[addr=/127.0.0.1"));
    assertTrue(file, file.contains(" - Request: GET / HTTP/1.0"));
    assertTrue(log.getText().contains("- Connection: Socket[addr=/127.0.0.1"));
    assertTrue(log.getText().contains(" - Request: GET / HTTP/1.0"));
  }
}
