package com.dalvivik.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JApplet;

/**
 * Applet base class that downloads a package from the Virtual Office
 * and extracts it into a temporary directory.
 */
public abstract class InstallerApplet extends JApplet {
	private static Logger logger;

  	private static final boolean SLOWDOWN_FOR_DEBUGGING = false;
	private static final int SLOWDOWN_FOR_DEBUGGING_MILLIS = 50;

	/* Parameter specifying the session id used to download the package. */
	protected static final String PARAM_SESSIONID = "sessionId";
	/* Parameter specifying background color of applet. */
	private static final String PARAM_BGCOLOR = "bgColor";

	/* Parameter specifying name of the zip file to be downloaded and
		extracted. */
	private static final String PARAM_ZIPFILE = "zipfile";

	protected static final String VIRTUAL_OFFICE_URI = "/cgi-bin/portal?closeWindow";
	

	protected static final String TEMP_SUFFIX = ".tmp";

	protected GUI gui;

	/* Must be set to the URI from where you need to download */
	protected String packageUri = null;

	protected String paramSessionId;
	protected String paramBgColor;
	protected String paramZipfile;

	protected File tempDir;

	protected File packageFile;

	public void init() {

		SwlLogFormatter.initLogging(getParameter("com.dalvivik.loglevel"));
		logger = Logger.getLogger(InstallerApplet.class.getName());
  		logger.info("DalviVik InstallerApplet (5)");

  		paramSessionId = getParameter(PARAM_SESSIONID);
  		paramBgColor = getParameter(PARAM_BGCOLOR);
		paramZipfile = getParameter(PARAM_ZIPFILE);
	}

	public abstract void go();

	public void start() {
		// The GUI is built before the worker thread starts, so gui is non-null whenever go uses
		// it.
		initGui();
    		validate();

		// go runs on its own thread so start returns promptly and downloading or extracting does
		// not hold up the applet's UI.
		Thread thread = new Thread() {
			public void run() {
				go();
			}
		};
		thread.start();
	}

	/**
	 * Calls File.createTempFile, deletes the temp file, and re-creates
	 * it as a directory, suitable for use as a temp directory.
	 */
	public static File createTempDir(String prefix, String suffix)
			throws IOException {
    	        // createTempFile reserves a unique name. Deleting it and calling mkdirs reuses
    	        // that name as a directory.
    	        File tmpFile = File.createTempFile(prefix, suffix);
                tmpFile.delete();
                tmpFile.mkdirs();
		return tmpFile;
	}

	protected void yield() {
		Thread.yield();
  		// Yielding between buffers lets other threads run. The sleep applies only when the debug
  		// flag is on.
  		if(SLOWDOWN_FOR_DEBUGGING)
    	 	    try { Thread.sleep(SLOWDOWN_FOR_DEBUGGING_MILLIS); } catch (Exception e) {}
	}

	public void initGui() {
		gui = new GUI(this, paramBgColor);

		setContentPane(gui);
	}

	/**
	 * Deletes a file, or a directory together with its contents.
	 */
	public static boolean deleteRecursive(File path) {
	    // A plain delete succeeds for files and empty directories, so only non-empty directories
	    // recurse. The first child that cannot be deleted stops the walk, and false is returned
	    // with the remaining children left in place.
	    if (path.delete()) {
	        return true;
	    }
	    if (path.isDirectory()) {
	        File[] files = path.listFiles();
	        for (int i=0; i<files.length; i++) {
	           if(!deleteRecursive(files[i])) {
	               return false;
	           }
	        }
	        if( path.delete() ) return true;
	        return false;
	    }
	    return false;
	}

	public void unzipFromStream(ZipInputStream zipInputStream, File unzipDir)
		throws FileNotFoundException, IOException {
		ZipEntry zipEntry;

		// unzipDir must already exist and be a directory. Entry subdirectories are created on
		// demand.
		if (!unzipDir.exists())
			throw(new FileNotFoundException(unzipDir.getCanonicalPath()));
		else if (!unzipDir.isDirectory())
			throw(new FileNotFoundException(unzipDir.getCanonicalPath() + " is not a directory"));

		String basePath = unzipDir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/tmp/ab" from passing the prefix test
		// for the base "/tmp/a".
		String basePrefix = basePath.endsWith(File.separator)
			? basePath : basePath + File.separator;

		final int BUFFER_SIZE = 4096;
		byte[] data = new byte[BUFFER_SIZE];
		int runningCount = 0;
		int count;
		while((zipEntry=zipInputStream.getNextEntry()) != null) {
			File destinationFile = new File(unzipDir, zipEntry.getName());
			String destinationPath = destinationFile.getCanonicalPath();
			// Canonical paths resolve "..", so an entry such as "../x" whose path leaves unzipDir
			// is rejected before anything is written. Equality admits an entry that resolves to
			// the directory itself.
			if(!destinationPath.equals(basePath)
					&& !destinationPath.startsWith(basePrefix)) {
				// The stream is closed before throwing. Entries already extracted stay in
				// unzipDir.
				zipInputStream.close();
				throw new IOException("Zip entry is outside of the target directory: "
					+ zipEntry.getName());
			}
			if(zipEntry.isDirectory()) {
				destinationFile.mkdirs();
			} else {
				logger.info("Extracting: " + zipEntry);
				destinationFile.getParentFile().mkdirs();	// create the parent directory if it doesn't exist
				destinationFile.createNewFile();
				FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
				try {
					while((count=zipInputStream.read(data)) >= 0) {
						fileOutputStream.write(data, 0, count);
						runningCount += count;
						// Progress is counted in uncompressed bytes across all entries, matching the
						// maximum that extractZipPackage sets from the summed entry sizes.
						gui.setProgress(runningCount);
						this.yield();
					}
				} finally {
					fileOutputStream.close();
				}
			}
		}
		zipInputStream.close();
	}

	public void extractZipPackage(String prefix, String suffix)
			throws IOException {
		gui.setHeader("Examining package...");
		gui.setStatusMessage("");
		gui.setProgressIndeterminate(true);

		// This first pass only totals uncompressed sizes so the bar's maximum is known before
		// streaming begins.
		ZipFile zipFile = new ZipFile(packageFile);
		long size = 0;
		for(Enumeration e=zipFile.entries(); e.hasMoreElements();)
			size += ((ZipEntry) e.nextElement()).getSize();
		zipFile.close();

		gui.setHeader("Extracting package contents...");
		gui.setProgressMax((int) size);
		gui.setProgressIndeterminate(false);
		ZipInputStream zipInputStream =
				new ZipInputStream(new FileInputStream(packageFile));
		try {
			tempDir = createTempDir(prefix, suffix);
			unzipFromStream(zipInputStream, tempDir);
		} finally {
			// unzipFromStream closes it too, but not when a read or write fails.
			zipInputStream.close();
		}
	}

	public void extractTgzPackage(String prefix, String suffix)
			throws IOException, InterruptedException {
		gui.setHeader("Extracting package contents...");
		gui.setStatusMessage("");
		gui.setProgressIndeterminate(true);
		tempDir = createTempDir(prefix, suffix);
		/* Extract the package with the external tar command. */
		Process tarProcess = Runtime.getRuntime().exec(
			new String[] {
				"tar",
				"zxf",
				packageFile.getAbsolutePath()
			},
			null,	// envp
			tempDir);
		int status = tarProcess.waitFor();
		if(status != 0)
			throw new IOException("tar exited with status " + status);
	}

	public void cleanup() {
		gui.setHeader("Cleaning up...");
		gui.setStatusMessage("");
		gui.setProgressIndeterminate(true);
		gui.setProgressVisible(true);

		// Either field may still be null if download or extraction never ran.
		if(packageFile != null)
			packageFile.delete();
		if(tempDir != null)
			deleteRecursive(tempDir);
	}

	public void browseToVirtualOffice() {
		try {
            URL newUrl = new URL(getDocumentBase(), VIRTUAL_OFFICE_URI);
            logger.info("Sending browser to " + newUrl);
			// "_self" replaces the page that holds the applet.
			getAppletContext().showDocument(newUrl, "_self");
	 	} catch (MalformedURLException e) {
			logger.log(Level.WARNING,
				"Error sending browser back to Virtual Office page", e);
			gui.setStatusMessage("Done.  Please go back to the Virtual Office page.");
			gui.setProgressVisible(false);
			repaint();
	 	}
	}

	/**
	 * Compare two version numbers formatted such as d.d.d ...
	 * @param v1
	 * @param v2
	 * @return
	 * 0 if equal, -1 if v1 is lower, 1 if v1 is higher
	 * @throws NumberFormatException if a subnumber cannot be parsed into int
	 */
	public int compareVersions(String v1, String v2) {
		// Identical strings return 0 without parsing. Otherwise parts compare numerically, so
		// "1.10" is above "1.9" and "1.2" is below "1.2.0".
		if(v1.equals(v2)) return 0;

		String[] v1nums = v1.split("\\.");
		String[] v2nums = v2.split("\\.");
		for(int i = 0; i < v1nums.length; ++i) {
			// v1 > v2 if v2 has ended
			if(v2nums.length <= i) return 1;

			int n1, n2;
			n1 = Integer.parseInt(v1nums[i]);
			n2 = Integer.parseInt(v2nums[i]);
			if(n1 > n2) return 1;
			if(n1 < n2) return -1;
		}

		// v1 < v2 if v1 has ended, e.g. v1 is subset of v2
		if(v1nums.length < v2nums.length) return -1;

		return 0;
	}

	public void downloadPackage(String prefix, String suffix)
			throws IOException {
		int count, totalBytes;
		final int BUFFER_SIZE = 4096;
		byte[] data = new byte[BUFFER_SIZE];

		URL url = new URL(getDocumentBase(), packageUri);
	    	gui.setStatusMessage("Connecting to " + url + "...");

	 	URLConnection urlc = url.openConnection();
		// The session id travels as the "swap" cookie.
		urlc.addRequestProperty("Cookie", "swap=" + paramSessionId);
		if(System.getProperty("os.name").startsWith("Linux"))
			/* Send a minimal User-Agent on Linux. */
			urlc.setRequestProperty(
				"User-Agent",
				"(Linux) ");

		gui.setStatusMessage("Connected.");

		packageFile = File.createTempFile(prefix, suffix);
		FileOutputStream fileOutputStream = new FileOutputStream(packageFile);
		InputStream urlInputStream = null;
		try {
	        	totalBytes=0;
			gui.setHeader("Downloading...");
		        // getContentLength is -1 when the server sends no length. The percentage is then
		        // omitted.
		        int totalFileLength = urlc.getContentLength();
			gui.setProgressMax(totalFileLength);
			gui.setProgressIndeterminate(false);

			urlInputStream = urlc.getInputStream();
	 		while((count=urlInputStream.read(data)) >= 0) {
				fileOutputStream.write(data, 0, count);
				totalBytes += count;
				gui.setProgress(totalBytes);
				gui.setStatusMessage(
					totalBytes + " of " + totalFileLength + " bytes" +
					(totalFileLength > 0
						? " (" + ((long) totalBytes * 100 / totalFileLength) + "%)"
						: ""));
				repaint();
				this.yield();
			}
		} finally {
			// The file and the connection's stream are closed even if reading fails. packageFile
			// is already set, so cleanup still deletes it.
			fileOutputStream.close();
			if(urlInputStream != null)
				urlInputStream.close();
		}
	}

	public void launchManualDownload(String filename) {
		try {
            URL newUrl = new URL(getDocumentBase(), filename);
            logger.info("Sending browser to " + newUrl);
			getAppletContext().showDocument(newUrl, "_self");
	 	} catch (MalformedURLException e) {
			logger.log(Level.WARNING,
				"Error sending browser back to Virtual Office page", e);
			gui.setStatusMessage("An error occurred. Please go back to the Virtual Office page.");
			gui.setProgressVisible(false);
			repaint();
	 	}
	}
}
