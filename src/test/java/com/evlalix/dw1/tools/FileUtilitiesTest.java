package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.Parameter;

/** Parameter table lines as FileUtilities reads them: which lines count, versions, locales, and the fields. */
public class FileUtilitiesTest {

	static final String NAME = "com/evlalix/dw1/tools/FileUtilitiesTest.txt";

	/** One table line; the fields after the id and type are tab-separated as in data/typeNN.txt. */
	static String line(String id, String type, String locales, String enums, String ranges, String legend, String automax,
			String transfer, String writable, String matrix) {
		return String.join("\t", "include", id, type, locales, enums, ranges, "0", legend, "", "tip", "rpm", "", "1",
				automax, "Operate", "0", "100", "1", transfer, writable, "Serial Read Only", "Stored",
				"No Incoming Connection", "No Outgoing Connections", "Kept on Hard Initialization", "0", "Input", "Left",
				"0", "0", matrix) + "\n";
	}

	static Parameter.ParameterIndex load(int version) throws Exception {
		String table = "comment line\n"
				+ line("7", "Analog", "en\035de", "", "\01310\0135", "Speed\013fast\035Drehzahl", "auto", "INT16", "Writable", "1 2\013* 4")
				+ line("8", "Enumerated", "en", "0=Off\0131=On", "0\0131", "Run", "1", "UINT16", "Read Only", "")
				+ line("9v300", "Analog", "en", "", "0\0131", "New in 3.00", "5", "FLOAT", "Read Only", "");
		File file = new File(new File(FileUtilitiesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), NAME);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(table.getBytes("UTF-8"));
		}
		return FileUtilities.loadParameters(NAME, new Device.SoftwareVersion(version, "v"), false);
	}

	@Test
	public void linesAndVersions() throws Exception {
		assertArrayEquals(new int[] { 7, 8 }, load(299).getIds());
		Parameter.ParameterIndex index = load(300);
		assertArrayEquals(new int[] { 7, 8, 9 }, index.getIds());
		assertEquals("New in 3.00", index.getInfo(9).name);
		assertSame(Parameter.TRANSFER_SCALED, index.getInfo(9).transferType);
	}

	@Test
	public void fields() throws Exception {
		Parameter.ParameterInfo speed = load(0).getInfo(7);
		assertEquals("Speed", speed.name);
		assertArrayEquals(new String[] { "Speed", "fast" }, speed.legend);
		assertEquals(3, speed.ranges.length);   // an empty first value is kept (as NaN)
		assertTrue(Double.isNaN(speed.ranges[0]));
		assertEquals(5, speed.ranges[2], 0);
		assertEquals(-1, speed.autoMaximum, 0);
		assertSame(Parameter.TRANSFER_RAW, speed.transferType);
		assertTrue(speed.writable);
		assertArrayEquals(new int[][] { { 1, 2 }, { Integer.MIN_VALUE, 4 } }, speed.matrix);

		Parameter.ParameterInfo run = load(0).getInfo(8);
		assertEquals("On", run.enumMapping.getLabel(1));
		assertFalse(run.enumMapping.containsValue(2));
		assertFalse(run.writable);
		assertNull(run.matrix);
	}

	@Test
	public void theUsersLanguageIsChosenElseEnglish() throws Exception {
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertEquals("Drehzahl", load(0).getInfo(7).name);
			Locale.setDefault(Locale.FRANCE);
			assertEquals("Speed", load(0).getInfo(7).name);
		} finally {
			Locale.setDefault(before);
		}
	}
}
