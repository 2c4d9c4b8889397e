/*
 * Tests InstallerApplet's shared helpers through a subclass with an empty go: numeric version
 * comparison, unzip refusing paths outside the target, and recursive delete.
 */
package com.dalvivik.installer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import junit.framework.TestCase;

/**
 * The base class's rules that both applets rest on.
 */
public class InstallerAppletTest extends TestCase {
	private InstallerApplet applet = new InstallerApplet() {
		public void go() {
		}
	};

	public void testCompareVersionsNumericPerPart() {
		assertEquals(0, applet.compareVersions("10.0.1", "10.0.1"));
		// Compared as numbers, 10 > 9, though as text "1.10" sorts before "1.9".
		assertEquals(1, applet.compareVersions("1.10", "1.9"));
		// The shorter version with the extra part missing counts as smaller.
		assertEquals(-1, applet.compareVersions("1.2", "1.2.0"));
	}

	public void testUnzipRefusesEntryOutsideTargetAfterNestedOnes() throws IOException {
		File base = InstallerApplet.createTempDir("unzip", ".test");
		File target = new File(base, "target");
		target.mkdir();
		new Host().attach(applet);
		applet.initGui();
		// The nested entry comes first, so the test sees that entries before the refused one stay
		// extracted.
		byte[] zip = Host.zip(new String[] {"a/b/c.txt", "../evil.txt"}, "x");

		try {
			applet.unzipFromStream(new ZipInputStream(new ByteArrayInputStream(zip)), target);
			fail("an entry outside the target folder was extracted");
		} catch (IOException e) {
			assertTrue(new File(target, "a/b/c.txt").isFile());
			assertFalse(new File(base, "evil.txt").exists());
		} finally {
			InstallerApplet.deleteRecursive(base);
		}
	}

	public void testDeleteRecursiveRemovesNestedFolder() throws IOException {
		File base = InstallerApplet.createTempDir("delete", ".test");
		new File(base, "a/b").mkdirs();
		new File(base, "a/b/c.txt").createNewFile();
		new File(base, "d.txt").createNewFile();

		assertTrue(InstallerApplet.deleteRecursive(base));
		assertFalse(base.exists());
	}
}
