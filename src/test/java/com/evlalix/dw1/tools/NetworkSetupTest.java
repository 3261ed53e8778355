package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.DeviceFilesTest.*;
import static com.evlalix.dw1.tools.PhantomTest.*;
import static org.junit.Assert.*;
import static org.junit.Assume.*;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import com.evlalix.dw1.tools.model.Daemon;
import com.evlalix.dw1.tools.model.Firmware;

/**
 * Tools > Setup network finds the stand-in (searches go to the loopback group address), and a .dw-script
 * address change reads the stand-in's settings and is refused for a loopback address, as the code says.
 */
public class NetworkSetupTest {
	Process standIn;

	@After
	public void tearDown() throws Exception {
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor();
		}
	}

	@Test
	public void setupNetworkAndScript() throws Exception {
		startProgram();
		assumeTrue("searches must stay on loopback", Daemon.GROUP_ADDRESS.isLoopbackAddress());
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0F", "--address",
				Daemon.GROUP_ADDRESS.getHostAddress(), "--modbus-port", "0");
		seen.setLength(0);
		Consumer<JDialog> cancel = dialog -> click(dialog, "cancel");
		choose(toolsItem("TITLE_SETUP_NETWORK"), cancel);
		String found = "0A:0B:0F dwM4-S " + Daemon.GROUP_ADDRESS.getHostAddress();
		assertTrue(seen.toString(), awaitSeen(found).contains(found));

		// Set address: the new address is checked before anything is written; a loopback one is refused
		seen.setLength(0);
		Consumer<JDialog> setAddress = dialog -> {
			java.util.List<JTextField> fields = TestSupport.all(dialog, JTextField.class);
			fields.get(0).setText("0-4-BB-0A-0B-0F");
			fields.get(1).setText("127.0.0.56");
			click(dialog, "ok");
			click(dialog, "cancel");
		};
		choose(toolsItem("DIALOG_SET_ADDR"), setAddress, JOptionPane.OK_OPTION);
		assertTrue(seen.toString(), awaitSeen("Cannot use loopback address").contains("Cannot use loopback address"));

		// a script's address change: the code reads the device's settings, then refuses a loopback address
		String before = Firmware.readIpSettings(0x0A0B0F).toString();
		File script = new File(Files.createTempDirectory("networksetup").toFile(), "address.dw-script");
		Files.write(script.toPath(), ("<?xml version=\"1.0\"?><com.evlalix.script><set-address mac=\"00:0A:0B:0F\""
				+ " ip=\"127.0.0.55\" netmask=\"255.0.0.0\" router=\"0.0.0.0\"/></com.evlalix.script>").getBytes("UTF-8"));
		seen.setLength(0);
		answer(JOptionPane.OK_OPTION);
		Toolbox.openDocument(script.toURI().toURL());
		assertTrue(seen.toString(), awaitSeen("Cannot use loopback address").contains("Cannot use loopback address"));
		assertEquals(before, Firmware.readIpSettings(0x0A0B0F).toString());
	}
}
