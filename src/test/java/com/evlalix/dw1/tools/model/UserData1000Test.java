package com.evlalix.dw1.tools.model;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/** A dwM4-S's user data (names, scaling, labels, placement of a parameter) survives its binary record and its XML. */
public class UserData1000Test {

	static Device phantom(String address) throws Exception {
		Device.Model model = new Device.Model(0, null);
		model.setCapabilities(new CapabilitySet(33, 0, 0, 0));   // as CreatePhantomDialog makes a dwM4-S
		return Device.Factory.create(Device.Type.DWM4_S, new DeviceAddress.AddressKey(InetAddress.getByName(address)),
				model, null, 0x1036);
	}

	static void assertKept(UserData data, Parameter p) {
		assertEquals("Line speed", data.getName(p));
		assertEquals("m/s", data.getUnits(p));
		assertEquals(0.25, data.getScaler(p), 0);
		assertEquals("#0.00", data.getFormat(p).toPattern());
		assertEquals("Fast", data.getEnumName(p, 2));
		assertEquals(1, data.getEnumValue(p, "Slow"), 0);
		UserData.UserGraphicPoint at = data.getGraphicPoint(p);
		assertEquals(120, at.x, 0);
		assertEquals(-40, at.y, 0);
		assertEquals(3, at.page);
		assertSame(UserData.ROTATED_90, ((UserData1000) data).getOrientationValue(p));
	}

	@Test
	public void recordAndXmlRoundTrips() throws Exception {
		Device device = phantom("127.0.0.87");
		UserData data = device.getUserData();
		assertTrue(data instanceof UserData1000);
		Parameter p = data.getParameter(0x1005);   // the system block's parameter, as the user data resolves it
		data.setName(p, "Line speed");
		data.setScaling(p, "m/s", 0.25, new DecimalFormat("#0.00"));
		Map labels = new HashMap();
		labels.put(Double.valueOf(1), "Slow");
		labels.put(Double.valueOf(2), "Fast");
		data.setEnumerations(p, labels);
		data.setLocation(p, new UserData.UserGraphicPoint(120, -40, 3), UserData.ROTATED_90);
		data.writeToDevice();

		// the record: read back from the firmware's user data bytes
		assertKept(new UserData1000(device.getFirmware()), p);

		// the XML: read by another device of the same kind
		StringWriter xml = new StringWriter();
		data.writeXml(new PrintWriter(xml));
		Device other = phantom("127.0.0.86");
		other.getUserData().readXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8"))).getDocumentElement(), 0x1036, null);
		assertKept(other.getUserData(), other.getUserData().getParameter(0x1005));
		assertKept(new UserData1000(other.getFirmware()), other.getUserData().getParameter(0x1005));
	}
}
