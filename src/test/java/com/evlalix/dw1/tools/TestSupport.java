package com.evlalix.dw1.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * For the program tests: starts the device stand-in (stubs/devicestandin) and the
 * program itself (drive.web) as child processes of the test JVM. Both share the
 * test JVM's class path and preferences root (java.util.prefs.userRoot), so a
 * setting a test puts into Toolbox.prefs (and flushes) reaches the program.
 */
public class TestSupport {
	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	/** Starts a device stand-in and waits until it is bound; args as its command line (--type, --address...). */
	public static Process startStandIn(String... args) throws Exception {
		Process p = start("devicestandin.DeviceStandIn", args);
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.endsWith("(UDP)")) {
			p.destroy();
			throw new Exception("stand-in did not start: " + line);
		}
		return p;
	}

	/** Runs the program (drive.web) with the given arguments; returns what it printed, after it ends or is ended. */
	public static String runProgram(long seconds, String... args) throws Exception {
		Process p = start("drive.web", args);
		p.getOutputStream().close();
		StringBuilder text = new StringBuilder();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = r.readLine()) != null) {
					synchronized (text) {
						text.append(line).append('\n');
					}
				}
			} catch (Exception e) {
			}
		});
		reader.start();
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		reader.join(5000);
		synchronized (text) {
			return text.toString();
		}
	}

	/**
	 * Points the program's discovery (group and broadcast addresses) at a loopback
	 * address, so that no run of a test sends anything beyond this machine, and
	 * lets its UDP socket take any free port.
	 */
	public static void useLoopback(String address) throws Exception {
		Toolbox.prefs.put("daemon-group-address", address);
		Toolbox.prefs.put("daemon-broadcast-address", address);
		Toolbox.prefs.putInt("daemon-port", 0);
		Toolbox.prefs.flush();
	}

	/** The components of the type in the tree below c (c included), in tree order. */
	public static <T> List<T> all(java.awt.Component c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (type.isInstance(c))
			list.add(type.cast(c));
		if (c instanceof java.awt.Container)
			for (java.awt.Component child : ((java.awt.Container) c).getComponents())
				list.addAll(all(child, type));
		return list;
	}

	/** The first component of the type in the tree below c, or null. */
	public static <T> T find(java.awt.Component c, Class<T> type) {
		List<T> list = all(c, type);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first component of the type (a button with the text or action command, when text is given) below c, menus' items included. */
	public static <T extends java.awt.Component> T find(java.awt.Container c, Class<T> type, String text) {
		for (java.awt.Component x : c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents()) {
			if (type.isInstance(x) && (text == null || text.equals(((javax.swing.AbstractButton) x).getText())
					|| text.equals(((javax.swing.AbstractButton) x).getActionCommand())))
				return type.cast(x);
			T found = x instanceof java.awt.Container ? find((java.awt.Container) x, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static Process start(String mainClass, String... args) throws Exception {
		useLoopback(Toolbox.prefs.get("daemon-group-address", "127.0.0.1"));
		List<String> command = new ArrayList<String>();
		command.add(JAVA);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		String prefs = System.getProperty("java.util.prefs.userRoot");
		if (prefs != null) {
			command.add("-Djava.util.prefs.userRoot=" + prefs);
		}
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}
}
