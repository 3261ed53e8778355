package com.evlalix.dw1.tools.diagram;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;

/** The condition attribute of a symbol's children, evaluated against the document's device (a phantom ODP2). */
public class SymbolTest {

	@Test
	public void childrenAreKeptWhenTheirConditionHolds() throws Exception {
		// P0-112 (control mode) of a phantom holds its table default, 6
		Device device = Device.Factory.create(Device.Type.ODP2,
				new DeviceAddress.AddressKey(InetAddress.getByName("127.0.0.89")), Device.Model.STANDARD, null, 0x2018);
		assertEquals(6, device.getParameter(112).getDoubleValue(), 0);
		String[] conditions = {
			"P 112 6 =", "P 112 5 =", "P 112 5 ! =", "T 112 5 =", "T 112 6 =", "M 112 6 =", "M 112 5 =",
			"P 112 5 = P 112 6 *", "P 112 6 = P 112 5 +", "P 112 6 = P 112 6 ^", "P 999 0 ! =",
		};
		boolean[] kept = { true, false, true, true, false, true, false, false, true, false, true };
		StringBuilder xml = new StringBuilder("<symbol>");
		for (int i = 0; i < conditions.length; i++) {
			xml.append("<shape path='R 0 0 1 1' id='" + i + "' condition='" + conditions[i] + "'/>");
		}
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.append("</symbol>").toString().getBytes("UTF-8"))).getDocumentElement();
		DVGDocument document = new DVGDocument(Symbol.EMPTY, DRule.IDENTITY);
		document.setContext(new DContext(device));

		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < kept.length; i++) {
			if (kept[i]) {
				expected.append(i).append(' ');
			}
		}
		StringBuilder found = new StringBuilder();
		for (Iterator it = new Symbol(root, document).childIterator(); it.hasNext();) {
			found.append(((DItem) it.next()).getAttr("id")).append(' ');
		}
		assertEquals(expected.toString(), found.toString());

		root.getFirstChild().getAttributes().getNamedItem("condition").setNodeValue("Q 1");
		try {
			new Symbol(root, document);
			fail("unknown condition accepted");
		} catch (DvgException expectedRefusal) {
		}
	}
}
