/*
 * Runs each applet as the browser plug-in would, with Host serving packages from a local HTTP
 * server and capturing the URL passed to showDocument. Each applet test checks the first request
 * the applet made, where the sessionId parameter arrives as the "swap" cookie. It also checks what
 * the applet left behind: files the client wrote, the install folders removed, or the error label.
 * A last test checks the log line format. setUp gives each test its own temp folder, and tearDown
 * removes it.
 */
package com.dalvivik.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.swing.JLabel;

import junit.framework.TestCase;

import com.dalvivik.nx.installer.NXInstallApplet;
import com.dalvivik.virtualassist.launcher.VALauncherApplet;

/**
 * One test for each job of the applets, each run as the plug-in runs it.
 */
public class AppletJobsTest extends TestCase {
	/**
	 * Fresh for each test: supportPackage builds the tgz here, and the install script writes its
	 * marker here.
	 */
	private File work;

	protected void setUp() throws IOException {
		work = InstallerApplet.createTempDir("jobs", ".test");
	}

	protected void tearDown() {
		InstallerApplet.deleteRecursive(work);
	}

	public void testSupportClientStartsWithTicketFields() throws Exception {
		Host host = new Host();
		host.serve("/cgi-bin/supportLogin", supportPackage());
		host.param("sessionId", "s1");
		host.param("FromPortal", "false");
		host.param("Action", "2");
		host.param("Server", "vo.example");
		host.param("Port", "443");
		host.param("TicketID", "77");
		host.param("SupportUser", "ann");
		host.param("PortalName", "office");
		VALauncherApplet applet = new VALauncherApplet();

		URL shown = host.run(applet);

		// The package request adds manual and appletLinux flags to the path.
		assertEquals("/cgi-bin/supportLogin?manual=true&appletLinux=true swap=s1",
			host.requests.get(0));
		assertEquals("/cgi-bin/supportLogin?", shown.getFile());
		File args = new File(applet.tempDir, "VirtualAssist/args.txt");
		// The applet starts Recorder in another process, so args.txt can appear after showDocument
		// returns; the loop polls up to 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && !args.exists(); i++)
			Thread.sleep(100);
		// Each parameter becomes a flag: Action 2 gives -a2, Server gives -s, Port gives -d,
		// TicketID gives -t, SupportUser gives -u, PortalName gives -p.
		assertEquals("-a2 -svo.example -d443 -t77 -uann -poffice -c -e", new String(
			Host.readAll(new FileInputStream(args))));
		// applet.tempDir lies outside work, so tearDown would not remove it.
		InstallerApplet.deleteRecursive(applet.tempDir);
	}

	public void testVpnClientFreshInstall() throws Exception {
		// The installer records where it ran and fails, so that no test launches
		// the client from /Applications.
		File marker = new File(work, "installed");
		Host host = new Host();
		host.serve("/pkg/nx.zip", Host.zip(new String[] {"Package_Root/install"},
			"#!/bin/sh\npwd > " + marker + "\nexit 1\n"));
		host.param("sessionId", "s2");
		host.param("zipfile", "/pkg/nx.zip");
		host.param("version", "99");
		NXInstallApplet applet = new NXInstallApplet();

		URL shown = host.run(applet);

		assertEquals("/pkg/nx.zip swap=s2", host.requests.get(0));
		File packageRoot = new File(new String(Host.readAll(
			new FileInputStream(marker))).trim());
		assertEquals("Package_Root", packageRoot.getName());
		// Both the folder holding Package_Root and the downloaded zip are gone even though the
		// script exited 1.
		assertFalse(packageRoot.getParentFile().exists());
		assertFalse(applet.packageFile.exists());
		assertEquals("/cgi-bin/portal?closeWindow", shown.getFile());
	}

	public void testMissingPackageShowsDownloadError() throws Exception {
		Host host = new Host();
		host.param("sessionId", "s3");
		VALauncherApplet applet = new VALauncherApplet();

		URL shown = host.run(applet);

		// No package is served here, so Host answers 404 to the default supportInstaller path.
		assertEquals("/cgi-bin/supportInstaller?manual=true swap=s3", host.requests.get(0));
		assertEquals("Download Error!", ((JLabel) applet.gui.getComponent(0)).getText());
		assertEquals("/cgi-bin/supportInstaller?manual=true", shown.getFile());
	}

	public void testLogLineHasMethodAndCause() {
		// LogManager holds loggers weakly, so this reference keeps the logger and the handler
		// initLogging sets up on it.
		Logger dalvivik = Logger.getLogger("com.dalvivik");
		SwlLogFormatter.initLogging("FINER");
		LogRecord record = new LogRecord(Level.WARNING, "failed");
		record.setLoggerName("com.dalvivik.Job");
		record.setSourceMethodName("go");
		record.setThrown(new IOException("outer", new IllegalStateException("inner")));

		String text = dalvivik.getHandlers()[0].getFormatter().format(record);

		// Index > 0 requires text before the "]", such as a timestamp.
		assertTrue(text, text.indexOf("] WARNING com.dalvivik.Job.go - failed") > 0);
		assertTrue(text, text.indexOf("Caused by:" + System.getProperty("line.separator")
			+ "java.lang.IllegalStateException: inner") > 0);
	}

	/**
	 * The support client's tgz: VirtualAssist/VirtualAssist.jar runs Recorder.
	 */
	private byte[] supportPackage() throws IOException {
		// tar runs with work as its folder, so every entry name starts with VirtualAssist/.
		new File(work, "VirtualAssist").mkdir();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Recorder.class.getName());
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(
			new File(work, "VirtualAssist/VirtualAssist.jar")), manifest);
		// Only Recorder's class file goes into the jar, and Recorder uses no other test class.
		String classFile = Recorder.class.getName().replace('.', '/') + ".class";
		jar.putNextEntry(new ZipEntry(classFile));
		jar.write(Host.readAll(getClass().getClassLoader().getResourceAsStream(classFile)));
		jar.close();
		Process tar = Runtime.getRuntime().exec(new String[] {"tar", "czf", "-", "VirtualAssist"},
			null, work);
		return Host.readAll(tar.getInputStream());
	}

	/**
	 * The support client in the test's package: writes its arguments to
	 * args.txt in its working folder.
	 */
	public static class Recorder {
		public static void main(String[] args) throws IOException {
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < args.length; i++)
				line.append(i > 0 ? " " : "").append(args[i]);
			// Writing to args.tmp and then renaming means the poll never reads a half-written
			// args.txt; both names are relative to the client's working folder.
			FileWriter writer = new FileWriter("args.tmp");
			writer.write(line.toString());
			writer.close();
			new File("args.tmp").renameTo(new File("args.txt"));
		}
	}
}
