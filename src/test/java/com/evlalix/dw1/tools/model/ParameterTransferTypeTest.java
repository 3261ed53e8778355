package com.evlalix.dw1.tools.model;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

/** Encoding and decoding of each transfer type, and the read/write frames they build and parse. */
public class ParameterTransferTypeTest {

	/** A read response frame with the two data bytes hi, lo. */
	static byte[] response(int type, int hi, int lo) {
		byte[] f = new byte[16];
		f[3] = (byte) 0x81;
		f[5] = (byte) type;
		f[6] = (byte) hi;
		f[7] = (byte) lo;
		return f;
	}

	@Test
	public void scalarTypesRoundTripTheirRange() {
		assertEquals(-2, Parameter.TRANSFER_RAW.decodeValue(Parameter.TRANSFER_RAW.encodeValue(-2)), 0);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, Parameter.TRANSFER_RAW.encodeValue(-2));
		assertEquals(65534, Parameter.TRANSFER_DOUBLE.decodeValue(new byte[] { (byte) 0xFF, (byte) 0xFE }), 0);
		assertEquals(1, Parameter.TRANSFER_ENUM.decodeValue(new byte[] { 1, 0 }), 0);
		assertEquals(0, Parameter.TRANSFER_ENUM.decodeValue(new byte[] { 0, 0 }), 0);
		assertEquals(1.5f, Parameter.TRANSFER_SCALED.decodeValue(Parameter.TRANSFER_SCALED.encodeValue(1.5)), 0);
		assertArrayEquals(new byte[] { 0x3F, (byte) 0xC0, 0, 0 }, Parameter.TRANSFER_SCALED.encodeValue(1.5));
		assertEquals(-1e-300, Parameter.TRANSFER_BOOL.decodeValue(Parameter.TRANSFER_BOOL.encodeValue(-1e-300)), 0);
		assertNull(Parameter.TRANSFER_STRING.encodeValue(1));
		assertTrue(Double.isNaN(Parameter.TRANSFER_STRING.decodeValue(new byte[2])));
	}

	@Test
	public void readRequestsAndResponsesSelectTheirBytes() {
		byte[] rq = Parameter.TRANSFER_DOUBLE.readRequest(0x1234);
		assertEquals((byte) 0x84, rq[5]);
		assertEquals(0x12, rq[6]);
		assertEquals(0x34, rq[7]);
		assertEquals(0x34, Parameter.TRANSFER_HIGH_BYTE.readRequest(0x134)[7]);
		assertEquals(0, Parameter.TRANSFER_BYTE3.readRequest(0x334)[6]);
		assertNull(Parameter.TRANSFER_DOUBLE.parseResponse(response(0x87, 1, 2)));

		byte[] r = response(0x85, 0xAB, 0xCD);
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xCD }, Parameter.TRANSFER_DOUBLE.parseResponse(r));
		assertEquals(0xAB, Parameter.TRANSFER_HIGH_BYTE.decodeValue(Parameter.TRANSFER_HIGH_BYTE.parseResponse(r)), 0);
		assertEquals(0xCD, Parameter.TRANSFER_ADDITIVE.decodeValue(Parameter.TRANSFER_ADDITIVE.parseResponse(r)), 0);
		assertEquals(0xA, Parameter.TRANSFER_BYTE3.decodeValue(Parameter.TRANSFER_BYTE3.parseResponse(r)), 0);
		assertEquals(0xB, Parameter.TRANSFER_BYTE2.decodeValue(Parameter.TRANSFER_BYTE2.parseResponse(r)), 0);
		assertEquals(0xC, Parameter.TRANSFER_BYTE1.decodeValue(Parameter.TRANSFER_BYTE1.parseResponse(r)), 0);
		assertEquals(0xD, Parameter.TRANSFER_BYTE0.decodeValue(Parameter.TRANSFER_BYTE0.parseResponse(r)), 0);
	}

	@Test
	public void writesOfPartsKeepTheOtherPartsOfTheWord() throws Exception {
		// a phantom ODP2's P1-12 (id 112 = 0x70) holds 6: it is the other byte / nybble of the word at 0x70
		Device device = Device.Factory.create(Device.Type.ODP2,
				new DeviceAddress.AddressKey(InetAddress.getByName("127.0.0.84")), Device.Model.STANDARD, null, 0x2018);
		byte[] w = Parameter.TRANSFER_HIGH_BYTE.writeRequest(device, 0x170, new byte[] { 7 });
		assertArrayEquals(new byte[] { 0, 0x70, 7, 6 }, Arrays.copyOfRange(w, 6, 10));
		w = Parameter.TRANSFER_ADDITIVE.writeRequest(device, 0x70, new byte[] { 9 });
		assertArrayEquals(new byte[] { 0, 0x70, 0, 9 }, Arrays.copyOfRange(w, 6, 10));
		w = Parameter.TRANSFER_BYTE2.writeRequest(device, 0x270, new byte[] { 0xA });
		assertArrayEquals(new byte[] { 0, 0x70, 0x0A, 0 }, Arrays.copyOfRange(w, 6, 10));
		w = Parameter.TRANSFER_DOUBLE.writeRequest(device, 0x1234, Parameter.TRANSFER_DOUBLE.encodeValue(513));
		assertArrayEquals(new byte[] { (byte) 0x86, 0x12, 0x34, 2, 1 }, Arrays.copyOfRange(w, 5, 10));
	}

	@Test
	public void byteArraysTravelWithTheirLength() throws Exception {
		byte[] w = Parameter.TRANSFER_HEX.writeRequest(null, 0x0102, new byte[] { 7, 8, 9 });
		assertEquals((byte) 0x92, w[5]);
		assertEquals(3, w[9]);
		assertEquals(9, w[12]);
		assertEquals((byte) 0x90, Parameter.TRANSFER_TIME.readRequest(5)[5]);

		byte[] r = new byte[16];
		r[3] = (byte) 0x81;
		r[5] = (byte) 0x91;
		r[7] = 2;
		r[8] = 'h';
		r[9] = 'i';
		assertArrayEquals("hi".getBytes("US-ASCII"), Parameter.TRANSFER_TIME.parseResponse(r));
		r[5] = (byte) 0x85;
		assertNull(Parameter.TRANSFER_HEX.parseResponse(r));
	}
}
