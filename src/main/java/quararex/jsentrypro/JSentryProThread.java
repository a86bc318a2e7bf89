package quararex.jsentrypro;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import quararex.common.xTextArea;

/**
*** The JSentryProThread is a thread responsible
*** for an individual client connection.
*/

public class JSentryProThread extends Thread {

	/**accept Socket*/
	Socket conn 				= null;
	/**ip hash table*/
	Hashtable ipAddress			= null;
	/*blocked sites hash table*/
	Hashtable blockedSites = null;
	/**logfile*/
	PrintWriter log				= null;
	/**whether logging on/off*/
	boolean Logging			= false;
	/**whether ip auth on/off*/
	boolean AuthUsers			= false;
	/**whether site blocking on/off*/
	boolean SiteBlocking	= false;
	/**the gui of the logfile*/
	xTextArea LogGUI		= null;

	/**
	*** The Constructor for the process thread.
	*** Here the thread is passed references to
	*** variables and objects that are necessary
	*** for proper operation.
	*	@param conn The accepted socket connection.
	*	@param ipAddress The list of authorised ip addresses.
	*	@param log The log(File)
	*	@param Logging boolean - if on/off.
	*	@param AuthUsers - boolean - if auth on/off
	*/
	public JSentryProThread(Socket conn,Hashtable ipAddress,Hashtable blockedSites, PrintWriter log,
		 boolean Logging, boolean AuthUsers,boolean SiteBlocking,xTextArea LogGUI) {
		this.conn = conn;
		this.ipAddress = ipAddress;
		this.blockedSites = blockedSites;
		this.log = log;
		this.Logging = Logging;
		this.AuthUsers = AuthUsers;
		this.SiteBlocking = SiteBlocking;
		this.LogGUI = LogGUI;
	}

	/**
	*** The starter for the thread. Reads the
	*** request and performs the required proxy
	*** actions.
	*/
	public void run() {

		BufferedReader reader = null;
		// Make sure that there were no errors creating the
		// reader from the Socket connection.
		try {
			Date date = new Date(); //used for logging
			if (Logging){
			 log.println(date.toString() + " - Connection: " + conn) ;
			 LogGUI.append(date.toString() + "- Connection: " + conn + "\n");
			}
			// ISO-8859-1 keeps one char for each byte, so the body's Content-Length counts its chars
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
		  	// Get the first line of the HTTP request.
		 	String request = reader.readLine() ;
			if (Logging){
				log.println(date.toString() + " - Request: " + request) ;
				LogGUI.append(date.toString() + " - Request: " + request + "\n");
			}
			//set up the tokeniser
			StringTokenizer st        = new StringTokenizer(request);
			//these three contain the parsed http request
			String method		  = st.nextToken()  ;
			String urlName		  = st.nextToken()  ;
			String version		  = st.nextToken()  ;

			if (AuthUsers){
			  	if (!checkIP(conn)) {
				log.println(date.toString() + " - "
				+ "Unauthorized request from: " + conn);
				  LogGUI.append(date.toString() + " - " + "Unauthorized request from: " + conn + "\n");
					//then let the user know
				 PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream())) ;
				  out.println("<HEAD><TITLE>Unauthorized</TITLE></HEAD>") ;
				  out.println("<H2>Your PC is not authorized to access this location") ;
				  out.println("<H2>Contact your system administrator") ;
				  // bye-bye
				  out.close()  ;
				  conn.close()   ;
				return ;
				}
			}//end of IP authorisation checks

			if (SiteBlocking){
			  	if (!checkSite(urlName)) {
				log.println(date.toString() + " - "
				+ "Unauthorized request from: " + conn);
				  LogGUI.append(date.toString() + " - " + "Unauthorized request from: " + conn + "\n");
					//then let the user know
				 PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream())) ;
				  out.println("<HEAD><TITLE>Unauthorized</TITLE></HEAD>") ;
				  out.println("<H2>This site is restricted.") ;
					out.println("<H2>"+escapeHtml(urlName)) ;
				  out.println("<H2>Contact your system administrator") ;
				  // bye-bye
				  out.close()  ;
				  conn.close()   ;
				return ;
				}
			}//end of Site Blocking checks


			//** non tokenised request
			if (urlName.startsWith("/")) {
				PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream())) ;
				out.println("<TITLE>Welcome to JSentryPro 1.1</TITLE>") ;
				out.println("<H2>Welcome to JSentryPro</H2>") ;
				out.println("<P>If you can see this screen, you have successfully connected to the proxy server on ");
				out.println(InetAddress.getLocalHost() + ".");
				out.println("You can now enter any web address in the URL line in your browser. For further");
				out.println("information regarding JSentryPro, go to the <A HREF=http://www.proxyvendor.example>Vendor Website</A>.");
				out.println("<BR><BR><HR>");
			  out.close()  ;
			  conn.close()   ;
			  return ;
			}
			//*** http type request
			else if (urlName.startsWith("http:")) {
				this.httpRequest(reader,request,urlName,method,version,new URL(urlName));
			}
			 //*** ftp request
			else if (urlName.startsWith("ftp:")) {
				this.ftpRequest(reader,request,urlName,method,version,new URL(urlName));
			}//*** non http or ftp
			else {
				PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream())) ;
				out.println("<TITLE>Unsupported protocol</TITLE>");
				out.println("<H3>This protocol is not supported.");
				out.println("<H3>"+escapeHtml(urlName));
			  out.close()  ;
			  conn.close()   ;
			  return ;
			}
		}//end of All-in-all try
		catch(IOException e) {
		  log.println("IOExeception in JSentryProThread.run(): "+e);
		}
		catch(Exception e)	{
		  log.println("Exception in JSentryProThread.run(): "+e);
		}
		finally {
		  try { conn.close(); } catch (IOException e) {}
		}
	}//end of run




/****************************************************************************************
*****************  FTP Update Section **************************************************
*****************************************************************************************/

  private void ftpRequest(BufferedReader reader,String request,String urlName,String method,String version,URL url){
  		try{

	    // Open an FTP connection to the server
    URLConnection con = url.openConnection();
    con.connect(); // Connect
 	  this.getFTP(con,urlName); // Send it back to the client
  	// We should be finished now close all open streams and go away
  	reader.close();
    conn.close();
		return;
    }
  	catch (Exception e){ //Exception thrown - display error
   	log.println("Exception in ftp JSentryProThread.run(): "+e);
   	writeBrowserMessage("<HEAD><TITLE>Connection Failed</TITLE></HEAD>"+
   	"<H3>Could not get "+escapeHtml(urlName)+"</H3>"+escapeHtml(e.toString()));
  	return;
    }

}//end of ftpRequest



/****************************************************************************************
*****************  HTTP Update Section **************************************************
*****************************************************************************************/

private void httpRequest(BufferedReader reader,String request,String urlName,String method,String version,URL url) {


				try{
    HttpURLConnection.setFollowRedirects(false);
    // Open a connection to the server
    HttpURLConnection con = (HttpURLConnection)url.openConnection();
    con.setAllowUserInteraction(true);
    con.setDoOutput(true);
    con.setDoInput(true);
    con.setUseCaches(false);
    if (method.equals("GET")) {
		con.setRequestMethod("GET");
		while ((request = reader.readLine()) != null){
			if(request.length() == 0) break;
			String header  = null;
			String message = null;
      StringTokenizer st2 = new StringTokenizer(request,":");
      header = st2.nextToken();
      message = request.substring(request.indexOf(':') + 1);
      con.setRequestProperty(header.trim(),message.trim());
      } // end of while
     }//end of method = get

     if (method.equals("POST")) {
     con.setRequestMethod("POST");
     int length = 0;
		 while ((request = reader.readLine()) != null){
			if(request.length() == 0) break;
			String header  = null;
			String message = null;
      StringTokenizer st2 = new StringTokenizer(request,":");
      header = st2.nextToken();
      message = request.substring(request.indexOf(':') + 1);
      con.setRequestProperty(header.trim(),message.trim());
      if (header.trim().equalsIgnoreCase("Content-Length")) length = Integer.parseInt(message.trim());
     } // end of while

     // forward the request body
     DataOutputStream out = new DataOutputStream(con.getOutputStream());
     char cbuf[]=new char[length];
     int n = 0;
     while (n < length) {
       int r = reader.read(cbuf,n,length - n);
       if (r == -1) break;
       n += r;
     }
     out.writeBytes(new String(cbuf,0,n));
     out.close();

    }//if

  HttpURLConnection.setFollowRedirects(false);		/* turn redirection off */
	con.connect();
//** Main web urlName
	String contentType;
	if (con.getContentType() == null) {
     contentType = "unknown";
    }//if ConType.equals(null)
    //set the content type for web pages
    else{
     contentType = con.getContentType();
    }

    if (urlName.endsWith(".class") ||
     urlName.endsWith(".jar")) {
      this.getBinary(con);
		}
    else if( contentType.equals("text/html") ||
     contentType.equals("text/plain")){
      this.getHTML(con,urlName);
		}
    else {
      this.getBinary(con);
    }
    //tidy up the streams
reader.close();
 conn.close();
return;
				}

				catch (ClassCastException e){  //catch unsupported protocols
				writeBrowserMessage("<HEAD><TITLE>Unsupported Protocol</TITLE></HEAD>"+
				"<H3>Unsupported Protocol "+escapeHtml(urlName)+"</H3>");
				log.println("Unsupported Protocol"+urlName);
				return;
				}
				catch (UnknownHostException e){ //catch unknown host
				writeBrowserMessage("<HEAD><TITLE>Unknown Host</TITLE></HEAD>"+
				"<H3>Unknown host "+escapeHtml(urlName)+"</H3>"+
				"Please check the URL");
				log.println("Unknow address "+urlName);
				return;
				}
				catch (IOException e) {
				log.println("IOExeception in httpRequest: "+e);
				writeBrowserMessage("<HEAD><TITLE>Connection Failed</TITLE></HEAD>"+
				"<H3>Could not get "+escapeHtml(urlName)+"</H3>"+escapeHtml(e.toString()));
				}
				catch (Exception ee){
				log.println("Exception in httpRequest: "+ee);
				}



	}//end of httpRequest


	/**
	**** Writes messages to client web browsers
	**** so that they are actually readable by the user.
	*/

		private void writeBrowserMessage(String message)
			{
			try
			  {
			  PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
			  out.println(message);
			  out.close();
			  conn.close();
			  return;
			  }
				catch(IOException e)
				  {
				  if (Logging)
					  log.println("IOExeception in writeBrowserMessage: "+e);
				  return;
				  }
			}

	/**
	****** Handles ftp urlName
	*/
	private void getFTP(URLConnection con, String urlName)
	{
	try
	  {
	  InputStream in = con.getInputStream();
	  OutputStream out = conn.getOutputStream();
	  byte[] buf = new byte[4096];
	  int n;

	  while((n = in.read(buf)) != -1)
      {
      out.write(buf, 0, n);
      }
	  out.flush();
	  in.close();
	  out.close();
	  return;
	  }
	catch(IOException ee)
	  {
	  if (Logging){
		  log.println("IOExeception in ftpGetHTML(): "+ee);return;}
	  }
	catch(Exception r)
		  {
		  if (Logging)
			   log.println("Exeception in ftpGetHTML(): "+r);
		  }
	}

	/**
	**** Get incoming text and headers and send them to
	**** the client browser.
	*/
	private void getHTML(HttpURLConnection con, String urlName)	{
	try{
	  PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "ISO-8859-1"));
	  String lineIn = null;

	  int i = 1;
	  out.println(con.getHeaderField(0));
	  while (!(con.getHeaderField(i) == null || con.getHeaderField(i).equals("\n"))){
		// the body goes out line by line until the connection closes, so the origin's length and
		// transfer coding no longer fit it
		if (!"Content-Length".equalsIgnoreCase(con.getHeaderFieldKey(i)) &&
		    !"Transfer-Encoding".equalsIgnoreCase(con.getHeaderFieldKey(i)))
		out.println(con.getHeaderFieldKey(i)+": "+con.getHeaderField(i));
		i++;
	  }//end of while
		int ccode = con.getResponseCode();
		String msg = con.getResponseMessage();

		if (ccode==401){
		out.println();
		out.flush();
		out.close();
		conn.close();
		return;
		}

		if (ccode >= 400){
		out.println();
		out.println("<HEAD><TITLE>"+ccode+" - "+escapeHtml(msg)+"</TITLE></HEAD>");
		out.println("<H2><B>"+ccode+ " - "+ escapeHtml(msg));
		out.println("<BR><BR><H4>"+escapeHtml(urlName));
		out.flush();
		out.close();
		conn.close();
		return;
		}

		out.println();
	  // the body is opened only here: getInputStream throws for status 400 and above
	  BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "ISO-8859-1"));
	  while((lineIn = in.readLine()) != null){
		out.println(lineIn);
	  }
	  out.flush();
	  in.close();
	  out.close();
	  return;
	}//end try

	catch(IOException e) {
		if (Logging){
		  log.println("IOExeception in getHTML(): "+e);
		  return;
		}
	}catch(Exception ex) {
		if (Logging){
		  log.println("Exeception in getHTML(): "+ex);
		}
	}
}//end of getHTML

	/**
	****** Handles incoming images, sounds and java class files.
	*/
	private void getBinary(HttpURLConnection con)
	{
	  try
		{
			// for status 400 and above the origin's page comes on the error stream
			InputStream binBufIn = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			OutputStream out = conn.getOutputStream();
			PrintWriter print = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
			int bufferLength = 0;
			int contentLength = con.getContentLength();
			int bufferOffset = 0;

			int i = 1;
			print.println(con.getHeaderField(0));
			while (!(con.getHeaderField(i) == null || con.getHeaderField(i).equals("\n"))){
				// the body below comes decoded from any chunked transfer coding
				if (!"Transfer-Encoding".equalsIgnoreCase(con.getHeaderFieldKey(i)))
				print.println(con.getHeaderFieldKey(i)+": "+con.getHeaderField(i));
				i++;
			}
			print.println();
			print.flush();

			//ensure there is a value to fill buffer with
			if (contentLength<1){
			  contentLength = 4096;
			 }
			if (contentLength<500){
			  contentLength = 500;
			}

			byte[] input_buffer = new byte[contentLength];
			while (bufferLength >= 0)
        {
        // grow the buffer when full so that larger bodies still fit
        if (bufferOffset == input_buffer.length)
          {
          byte[] larger = new byte[input_buffer.length * 2];
          System.arraycopy(input_buffer, 0, larger, 0, bufferOffset);
          input_buffer = larger;
          }
        bufferLength = binBufIn.read(input_buffer, bufferOffset, Math.min(128, input_buffer.length - bufferOffset));
        if (bufferLength == -1)
          break;
        bufferOffset += bufferLength;
        }

			out.write(input_buffer, 0, bufferOffset);
			out.flush();
			out.close();
			binBufIn.close();
		}//end of try

		catch(IOException e) {
		  if (Logging){
			  log.println("IOExeception in getBinary(): "+e);return;
			}
		}

    catch(Exception ee) {
		  if (Logging){
		    log.println("Exeception in getBinary(): "+ee);
		  }
    }

	}//end of getBinary

	/**
	**** Method checks to see if the client address is authorised on this
	**** server. Checks against the 'ipaddress' variable determined from
	**** the list of values in the specified AUTHFILE.
	*/
	private boolean checkIP(Socket conn){

		boolean test = false;
		String ip = conn.getInetAddress().getHostAddress();

		if (ipAddress.containsKey(ip)) {
		 test = true;
		}//end of if

		return test;
	}//end of checkIP

  private boolean checkSite(String urlName){

		boolean test = true;
		StringTokenizer st1 = new StringTokenizer(urlName,"//");
		// a target with no host part, such as "/" or "host:443", is not blocked
		if (st1.countTokens() < 2) return test;
		st1.nextToken(); // the scheme
		String site = st1.nextToken();

		if (blockedSites.containsKey(site)) {
		 test = false;
		}//end of if

		return test;
	}//end of checkSite

	/**
	**** Encodes text for display inside an HTML page.
	*/
	private static String escapeHtml(String s){
		if (s == null) return "null";
		StringBuffer sb = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++){
			char c = s.charAt(k);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}//end of escapeHtml

}//end of class
