package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Toolbox.checkJavaVersion at start-up: the running Java and 1.4 pass; 1.3 is told it is too old and the program quits.
 * It runs in a child process (it may show a message and exit), reached by reflection (it is private).
 */
public class ToolboxTest {

	static void checkJavaVersion() throws Exception {
		Method check = Toolbox.class.getDeclaredMethod("checkJavaVersion");
		check.setAccessible(true);
		check.invoke(null);
	}

	/** Child process: checkJavaVersion under the java.version given (else the running one), the message it shows closed. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			System.setProperty("java.version", args[0]);
		}
		ECommerceTest.closeDialogs();
		checkJavaVersion();
		System.exit(0);
	}

	@Test
	public void currentJavaAndJava14PassJava13Quits() throws Exception {
		assertEquals(0, exitCode());
		assertEquals(0, exitCode("1.4.2_19"));
		assertEquals(255, exitCode("1.3.1_20"));   // Toolbox.exit(-1)
	}

	static int exitCode(String... javaVersion) throws Exception {
		Process p = TestSupport.start(ToolboxTest.class.getName(), javaVersion);
		assertTrue(p.waitFor(25, TimeUnit.SECONDS));
		return p.exitValue();
	}
}
