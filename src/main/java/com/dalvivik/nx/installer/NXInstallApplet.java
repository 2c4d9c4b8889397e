package com.dalvivik.nx.installer;

import com.dalvivik.installer.InstallerApplet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

public class NXInstallApplet extends InstallerApplet {
	private String paramUsername;
	private String paramDomain;
	private String paramServer;
	private String paramLoglevel;
	private String paramVersion;
	private boolean paramRedirectOutput = false;

	private static Logger logger;

	/**
	 * Serial version for this class.
	 */
	private static final long serialVersionUID = 48L;
	
	private static final String PARAM_USERNAME = "username";
	private static final String PARAM_DOMAIN = "domain";
	private static final String PARAM_SERVER = "server";
	private static final String PARAM_LOGLEVEL = "loglevel";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_REDIRECTOUTPUT = "redirectOutput";
	
	private static final String DEFAULT_NX_PACKAGE_URI = "/NetExtender-mac.zip";
	private static final String TEMP_PREFIX = "NetExtenderInstaller";

	public void init() {
		super.init();

		logger = Logger.getLogger(NXInstallApplet.class.getName());
		logger.info("NXInstallApplet (" + serialVersionUID + ")");

		logger.fine("documentBase = " + getDocumentBase());
		
		paramUsername = getParameter(PARAM_USERNAME);
		paramDomain = getParameter(PARAM_DOMAIN);
		paramServer = getParameter(PARAM_SERVER);
		paramLoglevel = getParameter(PARAM_LOGLEVEL);
		paramVersion = getParameter(PARAM_VERSION);
		paramRedirectOutput = Boolean.valueOf( getParameter(PARAM_REDIRECTOUTPUT) ).booleanValue();
		
		packageUri = (paramZipfile != null) ? paramZipfile : DEFAULT_NX_PACKAGE_URI;
	}

	/**
	 * The main loop.
	 */
	public void go() {
		int result = -1;
		
		try {
			
			/*
			 * Before doing anything, let's see if an NX installation
			 * exists, and if so, what version. 
			 */
			String existingVersion = getInstalledNXVersion();
			if ( existingVersion != null ) {
				logger.info("Found installed version " + existingVersion);
				
				String appletVersion = null;
				if ( paramVersion != null ) {
					appletVersion = paramVersion;
				} else if ( paramZipfile != null &&
						paramZipfile.lastIndexOf("-") != -1 &&
						paramZipfile.lastIndexOf(".") != -1 ) {
					appletVersion = paramZipfile.substring(
							paramZipfile.lastIndexOf("-") + 1,
							paramZipfile.lastIndexOf("."));
				}
				
				logger.info("SSL-VPN has version " + appletVersion);
				
				if ( compareVersions(existingVersion, appletVersion) >= 0 ) {
					/*
					 * If we get here, the existing NX installation is the
					 * same as or newer than the package to download, so
					 * we can go straight to that.
					 */
					try {
						launchNX();
						browseToVirtualOffice();
						return;
					} catch (IOException e) {
						logger.log(Level.WARNING, e.getMessage(), e);
					}
				}
			}
			
		} catch (Exception e) {
			logger.info("No existing NetExtender was detected, or the version could not be determined.");
			logger.info("A fresh copy will be downloaded and installed from the SSL-VPN.");
		}
		
		/*
		 * If we get here, we're going to download and extract a new
		 * installer.
		 */
		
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
			
			launchManualDownload();
			return;
		}
		
		/*
		 * STEP 2: EXTRACT DOWNLOADED PACKAGE
		 */
		try {
			extractZipPackage(TEMP_PREFIX, TEMP_SUFFIX);
			
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			cleanup();
			gui.setHeader("Extraction Error!");
			gui.setStatusMessage("Please try manual download instead.");
			gui.setProgressVisible(false);
			
			launchManualDownload();
			return;
		}
		
		/*
		 * STEP 3: LAUNCH THE INSTALLER
		 */
		try {
			result = launchInstaller();
			logger.info("Installer returned status code " + result);
			
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			
			cleanup();
			
			gui.setHeader("Installation Error!");
			gui.setStatusMessage("Plese try manual download instead.");
			gui.setProgressVisible(false);
			
			launchManualDownload();
			
			return;
		}
		
		/*
		 * Everything's cool - clean up after the extractor
		 * then jump to the portal.
		 */
		cleanup();

		
		// If we get here, the installer quit. Now we need to
		//  connect to NX.
		if (result == 0) {
			try {
				launchNX();
				
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
				gui.setHeader("Launch Error!");
				gui.setStatusMessage("Please try manual download instead.");
				gui.setProgressVisible(false);
				launchManualDownload();
				return;
			}
		}
		
		browseToVirtualOffice();
	}
	
	/**
	 * Executes the installer binary, waits for it to exit,
	 * and returns the result.
	 * @return The exit status code of the installer process.
	 */
	public int launchInstaller() throws IOException, InterruptedException {
		File packageRoot = new File(tempDir, "Package_Root");
		File installer = new File(packageRoot, "install");
			
		gui.setHeader("Installing NetExtender...");
		gui.setStatusMessage("");
		gui.setProgressIndeterminate(true);
		gui.setProgressVisible(true);
		
		Process process = Runtime.getRuntime().exec("chmod a+x install", null, packageRoot);
		process.waitFor();

		process = Runtime.getRuntime().exec(installer.getCanonicalPath(), null, packageRoot);
		return process.waitFor();
	}

	/**
	 * Gets the currently installed NetExtender version. If NetExtender
	 * is not found, returns <code>null</code>.
	 * 
	 * @return the version of the currently installed NetExtender, or <code>null</code>
	 * if it is not installed.
	 */
	public String getInstalledNXVersion() throws IOException {
		gui.setHeader("Checking for existing NetExtender installation...");
		gui.setStatusMessage("");
		gui.setProgressIndeterminate(true);
		gui.setProgressVisible(true);
		
		String launchCmd[] = {"/usr/sbin/netExtender", "-V"};

		if(logger.isLoggable(Level.FINE)) {
			for(int i = 0; i < launchCmd.length; ++i) {
				logger.fine("launchCmd[" + i + "] = \"" + launchCmd[i] + '"');
			}
		}

		Process process = Runtime.getRuntime().exec(launchCmd);
		
		BufferedReader errorReader =
			new BufferedReader(new InputStreamReader(process.getErrorStream()));
		String versionString = errorReader.readLine();
		errorReader.close();
		
		/**
		 * Just to be sure that everything is cleaned up,
		 * do a waitFor() as well.
		 */
		try {
			process.waitFor();
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		
		// Now, get the version recorded in the installed NetExtender jar
		JarFile jarFile = new JarFile(new File("/Applications/NetExtender.app/Contents/Resources/Java/NetExtender.jar"));  
		String nxVersion;
		try {
			ZipEntry entry = jarFile.getEntry("version.properties");  

			//read the entry from zip file and extract it using input stream  
			Properties settings = new Properties();
			settings.load(jarFile.getInputStream(entry));
			nxVersion = settings.getProperty("VERSION");
		} finally {
			jarFile.close();
		}
        
		// A client that writes no version on its error stream has no known version.
		if ( versionString != null && versionString.equals(nxVersion) ) {
			return versionString;
		}
		
		return null;
	}

	/**
	 * Launches the installed NetExtender. Blocks until it's either
	 * launched, or until the PIN dialog shows up. <b>Does not wait for
	 * NetExtender to quit, or for the PIN dialog to complete.</b>
	 *
	 * The purpose of blocking is to know if we should call
	 * "back to portal".
	 * 
	 * @throws IOException if we had trouble launching NetExtender.
	 */
	public void launchNX() throws IOException {
		gui.setHeader("Launching NetExtender...");
		gui.setStatusMessage("");
		gui.setProgressIndeterminate(true);
		gui.setProgressVisible(true);

		String launchCmd[] = new String[3];
		launchCmd[0] = "/bin/bash";
		launchCmd[1] = "-c";
		
		StringBuffer buff = new StringBuffer("/Applications/NetExtender.app/Contents/MacOS/JavaApplicationStub");		
		if ( paramSessionId != null ) {
			buff.append(" -s ").append(shellQuote(paramSessionId));
		}
		
		if ( paramServer != null ) {
			buff.append(" -d ").append(shellQuote(paramServer));
		} else {
			URL url = getCodeBase();
			String host = url.getHost();
			if ( url.getPort() > 0 ) {
				host = host + ':' + url.getPort();
			}
			buff.append(" -d ").append(shellQuote(host));
		}

		if ( paramUsername != null ) {
			buff.append(" -u ").append(shellQuote(paramUsername));
		}
		
		if ( paramDomain != null ) {
			buff.append(" -D ").append(shellQuote(paramDomain));
		}
		
		if ( paramLoglevel != null ) {
			buff.append(' ').append(shellQuote("-Dcom.dalvivik.loglevel=" + paramLoglevel));
		}
		
		// Dump output to a file
		if ( paramRedirectOutput ) {
            buff.append(" >/tmp/NetExtender.output 2>&1");
        }
		
		launchCmd[2] = buff.toString();
		
		logger.fine("launchCmd = " + launchCmd);
		
		Process process = Runtime.getRuntime().exec(launchCmd);

            if(paramRedirectOutput)
                logger.info("Output has been redirected; returning immediately to Virtual Office");
            else
            {
                logger.info("Waiting for NetExtender to launch...");
		            process.getInputStream().read();
		            logger.info("Done.");
            }
		
		/*
		 * We don't get a proper exitValue even if we
		 * do a waitFor(). The bash script shouldn't terminate
		 * unless NetExtender reports an error - connect failed,
		 * SA not reachable, applet changed by server, etc.
		 */
		try {
			logger.fine("Checking for exitValue()");
			int exitValue = process.exitValue();
			
			/* If we get here, we got an error */
			logger.fine("Got an exitValue: " + exitValue);
			
			/*
			 * XXX - FIXME - TODO:
			 * Update NX to block until it either successfully
			 * connects (e.g. StartupStatusDialog is closed)
			 * or reports an error (e.g. can't open waitsocket).
			 * In either eventuality, set an exit value and quit.
			 * Doing this at the portal level is still good,
			 * but configuration errors are easily debugged if
			 * the NX installer exits upon error.
			 */
			throw new IOException("Installer terminated unexpectedly");
			
		} catch (IllegalThreadStateException e) {
			/*
			 * This is *good*. It means that we're still
			 * connecting. We assume success.
			 */
			logger.fine("Caught an exception while waiting - this is GOOD");
		}
	}
	
	/**
	 * Brings the user to the manual download page.
	 */
	public void launchManualDownload() {
		launchManualDownload(VIRTUAL_OFFICE_URI);
	}

	/**
	 * Wraps a value in single quotes so that bash passes it on
	 * as one literal argument.
	 */
	private static String shellQuote(String value) {
		StringBuffer quoted = new StringBuffer("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'') {
				quoted.append("'\\''");
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('\'').toString();
	}
}
