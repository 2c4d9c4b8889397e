/*
 * Reads its launch settings from applet parameters in init, then go downloads a package, extracts
 * it as a tgz archive, installs it on Mac OS X and starts the VirtualAssist client with arguments
 * chosen by the Action value. init picks packageUri from the FromPortal parameter and the OS name,
 * and go later reads the same fields, so init must run before go. Failures while downloading,
 * extracting or launching change the GUI to an error state and send the browser to the manual
 * download page. After a launch, the FromPortal value decides which close page the browser is sent
 * to.
 */
package com.dalvivik.virtualassist.launcher;

import com.dalvivik.installer.InstallerApplet;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VALauncherApplet extends InstallerApplet {
	protected String fromPortal = null;
	protected String portalname = null;
	protected String supportcode = null;
	protected String supportuser = null;
	protected String ticketid = null;
	protected String expert = null;
	protected String server = null;
	protected String port = null;
	/**
	 * Holds the Action parameter as a number and stays 0 when that parameter is absent; on Mac OS
	 * X the values 2 to 5 select an argument layout, and on Linux any nonzero value passes every
	 * field.
	 */
	protected int action = 0;

	private static Logger logger;

	/**
	 * Serial version for this class.
	 */
	private static final long serialVersionUID = 6L;
	
	private static final String VA_PACKAGE_DOWNLOAD_URI = "/cgi-bin/supportInstaller?manual=true";
	private static final String VA_MANUAL_DOWNLOAD_URI = "/cgi-bin/supportInstaller?manual=true";
	private static final String VA_MANUAL_DOWNLOAD_URI_FROM_PORTAL =
		"/cgi-bin/supportrequesthelp?fromapplet=true";
	private static final String VA_MANUAL_DOWNLOAD_URI_FROM_SUPPORT_LOGIN =
		"/cgi-bin/supportLogin?manual=true";
	private static final String VA_CLOSE_PORTAL_DOWNLOAD_URI = "/cgi-bin/supportrequesthelp?closeWindow";
	private static final String VA_CLOSE_SUPPORT_LOGIN_DOWNLOAD_URI = "/cgi-bin/supportLogin?";
	private static final String TEMP_PREFIX = "VACustomer";
	
	private static final String FROMPORTAL = "FromPortal";
	private static final String PORTALNAME = "PortalName";
	private static final String SUPPORTCODE = "SupportCode";
	private static final String SUPPORTUSER = "SupportUser";
	private static final String TICKETID = "TicketID";
	private static final String EXPERT = "Expert";
	private static final String ACTION = "Action";
	private static final String SERVER = "Server";
	private static final String PORT = "Port";
	
	public void init() {
		super.init();
		
		fromPortal = this.getParameter(FROMPORTAL); 
		portalname = this.getParameter(PORTALNAME); 
		supportcode = this.getParameter(SUPPORTCODE); 
		supportuser = this.getParameter(SUPPORTUSER); 
		ticketid = this.getParameter(TICKETID); 
		expert = this.getParameter(EXPERT); 
		server = this.getParameter(SERVER); 
		port = this.getParameter(PORT); 
		
    	String actionValue = this.getParameter(ACTION); 
        // The value is trimmed first, so " 5 " gives 5, but a non-numeric value such as "abc"
        // makes parseInt throw NumberFormatException out of init.
        if(actionValue != null) action = Integer.parseInt(actionValue.trim());

		logger = Logger.getLogger(VALauncherApplet.class.getName());
		logger.info("VALauncherApplet (" + serialVersionUID + ")");
		
		logger.info("fromPortal val: (" + fromPortal + ")");
		
		String osName = System.getProperty("os.name");

		// "true" selects the portal help URI, "false" selects the support login URI, and any other
		// value or no value selects the plain manual URI with no OS flag. For example,
		// FromPortal=true on Linux gives
		// "/cgi-bin/supportrequesthelp?fromapplet=true&appletLinux=true".
		if ((fromPortal != null) && (fromPortal.equals("true")))
		{  
			packageUri = VA_MANUAL_DOWNLOAD_URI_FROM_PORTAL;
			
			// In this branch an OS that is neither Linux nor Mac OS X gets no flag, whereas the
			// support login branch below adds appletMac for every non-Linux OS.
			if ( osName.startsWith("Linux") )
				packageUri = packageUri + "&appletLinux=true";
			else if ( osName.startsWith("Mac OS X")  )
				packageUri = packageUri + "&appletMac=true";
		}
		else if ((fromPortal != null) && (fromPortal.equals("false")))
		{
			packageUri = VA_MANUAL_DOWNLOAD_URI_FROM_SUPPORT_LOGIN;
			
			if ( osName.startsWith("Linux") )
				packageUri = packageUri + "&appletLinux=true";
			else
				packageUri = packageUri + "&appletMac=true";
		}
		else
		{
			packageUri = VA_MANUAL_DOWNLOAD_URI;
		}
	}

    public void start()

    {
         super.start();
    }

	/**
	 * The main loop.
	 */
	public void go() {
		// Only the Mac OS X copy step sets this, so on Linux it stays -1 and the launch step falls
		// through to running the client from tempDir.
		int result = -1;
		
		String osName = System.getProperty("os.name");
		
		/*
		 * STEP 1: DOWNLOAD
		 */
		try {
			downloadPackage(TEMP_PREFIX, TEMP_SUFFIX);
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			cleanup();
			gui.setHeader("Download Error!");
			gui.setStatusMessage("Please try manual download instead.");
			gui.setProgressVisible(false);
			
			launchManualDownload(VA_MANUAL_DOWNLOAD_URI);
			return;
		}
		
		try {
			extractTgzPackage(TEMP_PREFIX, TEMP_SUFFIX);
			// Deletes the downloaded archive once its contents are extracted, and nulls the field
			// to record that it is gone.
			if (packageFile != null)
			{
			    packageFile.delete();
			    packageFile = null;
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			cleanup();
			gui.setHeader("Extraction Error!");
			gui.setStatusMessage("Please try manual download instead.");
			gui.setProgressVisible(false);
			
			launchManualDownload(VA_MANUAL_DOWNLOAD_URI);
			return;
		}
		
		try {
			// Removing the old bundle first matters because cp -rf into an existing directory
			// would put the new copy inside it. result takes the exit status of cp, and chmod and
			// quarantine removal run only when that status is 0.
			if (osName.startsWith("Mac OS X")) {
				Process process = Runtime.getRuntime().exec("rm -rf /Applications/VirtualAssist.app");
				process.waitFor();
				String executeCmd = "cp -rf " + tempDir.getAbsolutePath() + "/VirtualAssist.app /Applications/VirtualAssist.app";
				process = Runtime.getRuntime().exec(executeCmd);
				result = process.waitFor();
				if(result == 0) {
				    logger.info(" ( install ok)");
				    process = Runtime.getRuntime().exec(
				        "chmod a+x /Applications/VirtualAssist.app");
				    process.waitFor();
				    process = Runtime.getRuntime().exec(
				        "xattr -d -r com.apple.quarantine /Applications/VirtualAssist.app");
				    process.waitFor();
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			gui.setHeader("install Error!");
			gui.setStatusMessage("Please try manual download instead.");
			gui.setProgressVisible(false);
		}

		try {
			// A successful Mac OS X install runs the client from /Applications; otherwise, if
			// tempDir is set, it runs from the extracted files. Null fields become empty strings
			// so that the arguments never contain "null".
			if(osName.startsWith("Mac OS X") && result == 0)
			{
				Process process = null;
				File applicationFolder = new File("/Applications");
				File virtualAssist = new File(applicationFolder, "VirtualAssist.app/Contents/MacOS/VirtualAssist");
				logger.fine("Executing VA customer client: " + virtualAssist.getAbsolutePath());
				if (server == null) server = "";
				if (port == null) port = "";
				if (ticketid == null) ticketid = "";
				if (supportuser == null) supportuser = "";
				if (portalname == null) portalname = "";
				if (supportcode == null) supportcode = "";
				if (expert == null) expert = "";
				// Each value is one argument, whatever spaces it holds.
				ArrayList cmd = new ArrayList();
				cmd.add(virtualAssist.getAbsolutePath());
				// Each value follows the action flag with a "-" prefix; for example, action 4 with
				// server "host1" gives [path, "-4", "-host1"]. Any other action, including 0,
				// starts the client with no arguments.
				if (action == 5)
				{
				    
				     cmd.add("-5");
				     cmd.add("-" + server);
				     cmd.add("-" + port);
				     cmd.add("-" + supportcode);
				     cmd.add("-" + supportuser);
				     cmd.add("-" + ticketid);
				     cmd.add("-" + expert);
				}
				else if (action == 4)
				{
				     cmd.add("-4");
				     cmd.add("-" + server);
				}
				else if (action == 3)
				{
				     cmd.add("-3");
				     cmd.add("-" + server);
				     cmd.add("-" + port);
				     cmd.add("-" + portalname);
				     cmd.add("-" + supportuser);
				}
				else if (action == 2)
				{
				     cmd.add("-2");
				     cmd.add("-" + server);
				     cmd.add("-" + port);

				     cmd.add("-" + ticketid);

				     cmd.add("-" + portalname);
				     cmd.add("-" + supportuser);
				}

	            // The working directory is /Applications, and the process is not waited on, so go
	            // continues straight to the browser redirect.
	            process = Runtime.getRuntime().exec((String[]) cmd.toArray(new String[0]), null, applicationFolder);
		} else if (tempDir != null) {
				Process process = null;
				if (osName.startsWith("Mac OS X")) {
					File virtualAssist = new File(tempDir, "VirtualAssist.app/Contents/MacOS/VirtualAssist");
					logger.fine("Executing VA customer client: " + virtualAssist.getAbsolutePath());
		    		process = Runtime.getRuntime().exec(new String[] {virtualAssist.getAbsolutePath()}, null, tempDir);
				} else if (osName.startsWith("Linux")) {
					try{
						// chcon changes the SELinux type of the two shared libraries; any
						// exception it throws is swallowed so the jar is still launched.
						process = Runtime.getRuntime().exec(new String[] {"chcon", "-t", "textrel_shlib_t", "./libVirtualAssist.so"},
							null, new File(tempDir.getAbsolutePath() + "/VirtualAssist"));
						process = Runtime.getRuntime().exec(new String[] {"chcon", "-t", "textrel_shlib_t", "./libVirtualAssistS.so"},
							null, new File(tempDir.getAbsolutePath() + "/VirtualAssist"));
					}catch(Exception e){ //do not do anything, just ignore the exceptions;
					}
					
					// Action 0 runs the jar with no options. Any other value passes all eight
					// fields as flags glued to their values; for example, action 2 with server
					// "s1" gives "-a2", "-ss1", then "-d" followed by the port.
					if (action == 0) {
		        			process = Runtime.getRuntime().exec(new String[] {"java", "-jar", "./VirtualAssist.jar"},
		        				null, new File(tempDir.getAbsolutePath() + "/VirtualAssist"));
		    		}
		    		else {
		    				if (server == null) server = "";
							if (port == null) port = "";
							if (ticketid == null) ticketid = "";
					        if (supportuser == null) supportuser = "";
						    if (portalname == null) portalname = "";
					        if (supportcode == null) supportcode = "";
					        if (expert == null) expert = "";

					        process = Runtime.getRuntime().exec(
		        				new String[] {"java", "-jar", "./VirtualAssist.jar",
									"-a"+action,
									"-s"+server,
									"-d"+port,
									"-t"+ticketid,
									"-u"+supportuser,
									"-p"+portalname,
									"-c"+supportcode,
									"-e"+expert
									},
		        				null,
		        				new File(tempDir.getAbsolutePath() + "/VirtualAssist"));
					}
		    	}
			}

			try {
				URL defaultDownloadURL;
				// The redirect is resolved against the document base and happens only for
				// FromPortal "true" or "false". For any other value the browser stays on the
				// current page.
				if ((fromPortal != null) && (fromPortal.equals("true")))
				{
					defaultDownloadURL = new URL(getDocumentBase(), VA_CLOSE_PORTAL_DOWNLOAD_URI);
					logger.info("Sending browser to " + defaultDownloadURL);
					getAppletContext().showDocument(defaultDownloadURL, "_self");
				}
				else if ((fromPortal != null) && (fromPortal.equals("false")))
				{
					defaultDownloadURL = new URL(getDocumentBase(), VA_CLOSE_SUPPORT_LOGIN_DOWNLOAD_URI);
					logger.info("Sending browser to " + defaultDownloadURL);
					getAppletContext().showDocument(defaultDownloadURL, "_self");
				}
			}
			catch ( MalformedURLException e ) {
				// ignored; the browser simply stays where it is
			}
			
		} catch (IOException e) {
			// An IOException from any exec call in the launch step lands here; the client may not
			// have started, so the manual download page is shown.
			logger.log(Level.WARNING, e.getMessage(), e);
			cleanup();
			gui.setHeader("Launch Error!");
			gui.setStatusMessage("Please try manual download instead.");
			gui.setProgressVisible(false);
			launchManualDownload(VA_MANUAL_DOWNLOAD_URI);
			return;
		}
	}
}
