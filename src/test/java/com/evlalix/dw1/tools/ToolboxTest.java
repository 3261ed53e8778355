package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Toolbox.checkJavaVersion at start-up: the running Java passes; 1.3 is told it is too old and the program quits. */
public class ToolboxTest {

	static void checkJavaVersion() throws Exception {
		Method check = Toolbox.class.getDeclaredMethod("checkJavaVersion");
		check.setAccessible(true);
		check.invoke(null);
	}

	/** Child process: checkJavaVersion under the java.version given, the message it shows closed. */
	public static void main(String[] args) throws Exception {
		System.setProperty("java.version", args[0]);
		ECommerceTest.closeDialogs();
		checkJavaVersion();
		System.exit(0);
	}

	@Test
	public void currentJavaPassesAndJava13Quits() throws Exception {
		checkJavaVersion();   // returns: no message, no exit

		Process p = TestSupport.start(ToolboxTest.class.getName(), "1.3.1_20");
		assertTrue(p.waitFor(50, TimeUnit.SECONDS));
		assertEquals(255, p.exitValue());
	}
}
