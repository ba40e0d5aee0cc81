/*
 * Runs QuitFrameMain in a separate JVM, using the current java binary and class path, once
 * pressing Quit and once closing the window. QuitFrameMain exits with 3 after the event, so a
 * status of 0 shows the frame ended the JVM first.
 */
package com.valrolix.kdwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class QuitFrameTest {
	private int runChild(String... extra) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[4 + extra.length];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = QuitFrameMain.class.getName();
		System.arraycopy(extra, 0, cmd, 4, extra.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// A child still running after 60 seconds fails the test here rather than hanging it.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	public void quitButtonEndsTheJvm() throws Exception {
		assertEquals(0, runChild());
	}

	@Test
	public void closingTheWindowEndsTheJvm() throws Exception {
		assertEquals(0, runChild("close"));
	}
}
