package quararex.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Trial check. The trial file in the home folder holds the expiry time of the trial, in
 * milliseconds. A registered copy (1) is not part of this code, so checkVersion never returns it.
 */
public class DemoAPI {

  // Fields
  public static final String DATFILE = "jsentrypro.dat";
  public static final long TRIALDAYS = 30;
  File datFile;
  Date expiration;

  public DemoAPI(String path) {
    datFile = new File(path, DATFILE);
  }

  /**
   * Returns 2 for a new trial, after writing the trial file, 3 for an existing trial, and -1
   * when the trial file can't be read, parsed or written.
   */
  public int checkVersion() {
    try {
      if (!datFile.exists()) {
        expiration = new Date(System.currentTimeMillis() + TRIALDAYS * 24 * 60 * 60 * 1000);
        PrintWriter out = new PrintWriter(new FileWriter(datFile));
        out.println(expiration.getTime());
        out.close();
        return 2;
      }
      BufferedReader in = new BufferedReader(new FileReader(datFile));
      String line = in.readLine();
      in.close();
      expiration = new Date(Long.parseLong(line.trim()));
      return 3;
    } catch (IOException e) {
      return -1;
    } catch (RuntimeException e) {
      // an empty file or one that does not hold a number
      return -1;
    }
  }

  public String getExpiration() {
    return DateFormat.getDateInstance().format(expiration);
  }

  /**
   * True once today is past the expiry date.
   */
  public boolean checkExpiration() {
    return new Date().after(expiration);
  }
}
