/*
 * Converts parameter values between doubles, byte arrays and 16-byte device read and write
 * packets. Each subclass sets a data length and a scalar encoding. readRequest builds a read
 * command; parseResponse checks the reply header and passes the data bytes to extractValue;
 * writeRequest lays out the header before insertValue copies the encoded bytes at offset 8. The
 * byte and nybble subclasses share one 16-bit word among several parameters, so they mask the
 * address to its low eight bits and fill the rest of the word from sibling parameters on the
 * device. importValue ties these together for text imports.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;

import java.io.PrintWriter;

/**
 * Classes describing how parameter values are encoded
 * in device read and write packets.
 */
public abstract class ParameterTransferType
{
    /**
     * Resource key rather than display text; toString looks it up through Toolbox on each call.
     */
    private final String typeName;

    private ParameterTransferType(String typeName)
    {
        this.typeName = typeName;
    }

    public String toString()
    {
        return Toolbox.getString(typeName);
    }

    /**
     * Return the length of type's data in bytes if it is fixed
     * (ArrayIndexOutOfBoundsException will be thrown if the data
     * will actually be shorter than this).  If the data is
     * variable length then return 0, and override isVariableLength().
     */
    protected int getDataLength()
    {
        // Zero is the default for types with no fixed length; with it, the base extractValue
        // returns an empty array and insertValue copies no bytes.
        return 0;
    }

    public boolean isVariableLength()
    {
        return false;
    }

    /**
     * Decode a scalar value from up to getDataLength() bytes.
     */
    public double decodeValue(byte[] value)
    {
        // NaN marks types with no scalar decoding, and it passes through the scaling in
        // writeXmlValue unchanged.
        return Double.NaN;
    }

    /**
     * Encode a single scalar value as bytes, or return null
     * if this type has no scalar encoding.
     */
    public byte[] encodeValue(double value)
    {
        // When a subclass does not override this, importValue hands the null unchanged to
        // param.setValueBytes.
        return null;
    }

    /**
     * Build a packet containing a command to read a value
     * at the specified memory location.
     */
    public byte[] readRequest(int paddr)
    {
        // Bytes 0 to 2 stay zero, bytes 3 and 5 are the markers that parseResponse checks, and
        // byte 4 holds 4. Bytes 6 and 7 carry the address high byte first, so address 0x0123 gives
        // 0x01 then 0x23.
        byte[] data = new byte[16];
        data[3] = (byte) 0x81;  // 1000 0001
        data[4] = 4;
        data[5] = (byte) 0x84;  // 1000 0100 Read Request
        data[6] = Device.highByte(paddr);   // MSB
        data[7] = Device.lowByte(paddr);  // LSB
        return data;
    }

    /**
     * Test if the specified packet is a valid response
     * to readRequest(), and return the extracted value
     * or null if it is not a valid response.
     */
    public byte[] parseResponse(byte[] data)
    {
        // Only bytes 3 and 5 are checked, and the value is read from byte 6 on, so for DoubleType
        // the value is bytes 6 to 13 of the reply.
        if ((data[3] != (byte) 0x81) ||
            (data[5] != (byte) 0x85)) // 1000 0101 Read Response
        {
            return null;
        }
        return extractValue(data, 6);
    }

    /**
     * Extract a value from getDataLength() bytes
     * starting with the given offset in the packet data.
     */
    protected byte[] extractValue(byte[] data, int offset)
    {
        int len = getDataLength();
        // The assert only runs when assertions are enabled; otherwise arraycopy throws
        // IndexOutOfBoundsException on a packet that is too short.
        assert data.length >= offset+len;
        byte[] value = new byte[len];
        System.arraycopy(data, offset, value, 0, value.length);
        return value;
    }

    /**
     * Build a packet containing a command to write a value
     * at the specified memory location.
     */
    public byte[] writeRequest(Device device, int paddr, byte[] value)
    {
        // Same header as readRequest, except that byte 4 is 6 and byte 5 holds the write marker;
        // the value starts at byte 8, after the two address bytes.
        byte[] data = new byte[16];
        data[3] = (byte) 0x81;  // 1000 0001
        data[4] = 6;
        data[5] = (byte) 0x86;  // 1000 0110 Write Request
        data[6] = Device.highByte(paddr);   // MSB
        data[7] = Device.lowByte(paddr);  // LSB
        insertValue(device, paddr, data, 8, value);
        return data;
    }

    /**
     * Insert data bytes into a write request packet.
     * The default implementation inserts getDataLength()
     * bytes and ignores the device and address.
     */
    protected void insertValue(Device device, int paddr, byte[] packet, int offset, byte[] value)
    {
        // Copies exactly getDataLength() bytes, so value must be at least that long; for Int16Type
        // the two bytes land at packet bytes 8 and 9.
        System.arraycopy(value, 0, packet, offset, getDataLength());
    }

    /**
     * The exported number is the decoded raw value times the default scaler, and importValue
     * divides by the same scaler. With a scaler of 0.5, a raw 250 exports as 125.0 and imports
     * back as 250.
     */
    public void writeXmlValue(PrintWriter output, byte[] value, Parameter param)
            throws Exception
    {
        double scalar = decodeValue(value);
        output.print(scalar * param.getDefaultScaler());
    }

    public void writeXmlElement(PrintWriter output, byte[] value, Parameter param)
            throws Exception
    {
        // Unlike writeXmlValue, the text comes from param.formatValue and is XML-escaped, so it is
        // the formatted form rather than the scaled number.
        XmlUtilities.printEscaped(output, param.formatValue(decodeValue(value)));
    }


    /**
     * An offline device takes the new bytes with no permission or range checks. An online one goes
     * through writability, export protection, connection and range checks before the value is
     * stored and possibly written to the device.
     */
    public void importValue(Parameter param, String svalue) throws Exception
    {
        // A non-numeric string throws NumberFormatException here, before any parameter state
        // changes.
        double dvalue = Double.parseDouble(svalue);
        if (param.device.isOffline())
        {
            try
            {
                // An UnsupportedOperationException from either call is caught and dropped, so the
                // import goes on without reporting an error.
                param.setValueBytes(encodeValue(dvalue / param.getDefaultScaler()));
                param.info.type.valueChanged(param);
            }
            catch (UnsupportedOperationException ex)
            {
                // not supported for this parameter; ignore
            }
        }
        else
        {
            // A read-only parameter is skipped silently, while a writable but non-exportable one
            // stops the import with an error; because of this order, read-only parameters never
            // reach the protection test.
            if (!param.isWritable())
            {
                return;
            }
            if (!param.info.protection.isExportable())
            {
                throw new Exception(Toolbox.getString("ERR_IMPORT_NOT_EXPORTABLE"));
            }
            // A parameter that has source connections keeps its current value.
            if (!param.getSourceConnections().isEmpty())
            {
                return;  // connected; ignore
            }
            // Scaling comes before the default and range tests, so defaultValue and the limits are
            // compared in raw device units.
            dvalue /= param.getDefaultScaler();
            boolean isDefault = false;
            // Only scalar parameter types have a default to compare; for any other type isDefault
            // stays false and the range test runs.
            if (param.info.type instanceof ParameterType.ScalarParameterType)
            {
                ParameterType.ScalarParameterType st = (ParameterType.ScalarParameterType) param.info.type;
                isDefault = (dvalue == st.defaultValue);  // a default value skips the range check
            }
            if (!isDefault)
            {
                // Example: with a maximum of 100, an imported raw value of 150 throws the
                // over-range error and nothing is stored.
                if (dvalue > param.getMaximum())
                {
                    throw new Exception(Toolbox.getString("ERR_IMPORT_OVERRANGE"));
                }
                if (dvalue < param.getMinimum())
                {
                    throw new Exception(Toolbox.getString("ERR_IMPORT_UNDERRANGE"));
                }
            }
            // The bytes are stored first, and the write-back sends what getValueBytes returns, so
            // the device receives the stored bytes.
            param.setValueBytes(encodeValue(dvalue));
            param.info.type.valueChanged(param);
            // Parameters marked noWriteBack, and function-block parameters, change only in the
            // local model.
            if (!param.info.noWriteBack
               && !param.isFunctionBlockParameter())
            {
                param.device.writeParameter(param.id, this, param.getValueBytes());
            }
        }
    }


    /**
     * Scalar value transfer types.
     */

    public static class DummyType extends ParameterTransferType
    {
        /**
         * Inherits every default: zero length, NaN on decode and null on encode.
         */
        public DummyType()
        {
            super("XFER_DUMMY");
        }

    }


    public static class Int16Type extends ParameterTransferType
    {
        public Int16Type()
        {
            super("XFER_INT16");
        }


        protected int getDataLength()
        {
            return 2;
        }


        public double decodeValue(byte[] value)
        {
            int n = Device.toInt16(value[0], value[1]);
            // A result above 32767 is folded into the negative range, so 65534 becomes -2 and
            // 32768 becomes -32768.
            return (n > 32767) ? n - 65536 : n;
        }


        public byte[] encodeValue(double value)
        {
            byte[] data = new byte[2];
            // The value is rounded to the nearest integer, and a negative result is lifted by
            // 65536 so that -2 becomes 65534 before highByte and lowByte split it.
            int n = (int) Math.round(value);
            if (n < 0)
            {
                n += 65536;
            }
            data[0] = Device.highByte(n);
            data[1] = Device.lowByte(n);
            return data;
        }

    }


    public static class Uint16Type extends ParameterTransferType
    {
        public Uint16Type()
        {
            super("XFER_UINT16");
        }

        protected int getDataLength()
        {
            return 2;
        }

        public double decodeValue(byte[] value)
        {
            return Device.toInt16(value[0], value[1]);
        }

        public byte[] encodeValue(double value)
        {
            byte[] data = new byte[2];
            int n = (int) Math.round(value);
            // Negative inputs wrap the same way as in Int16Type, so -1 is sent as 65535.
            if (n < 0)
            {
                n += 65536;
            }
            data[0] = Device.highByte(n);
            data[1] = Device.lowByte(n);
            return data;
        }
    }


    public static class Uint16BooleanType extends ParameterTransferType
    {
        public Uint16BooleanType()
        {
            super("XFER_UINT16B");
        }

        protected int getDataLength()
        {
            return 2;
        }

        public double decodeValue(byte[] value)
        {
            int n = Device.toInt16(value[0], value[1]);
            // Any nonzero word reads as 1, so decoding yields only 0 or 1.
            return (n == 0) ? 0 : 1;
        }

        public byte[] encodeValue(double value)
        {
            byte[] data = new byte[2];
            // Encoding keeps the rounded number as it is, so a value of 2 is sent as the word 2.
            int n = (int) Math.round(value);
            data[0] = Device.highByte(n);
            data[1] = Device.lowByte(n);
            return data;
        }
    }


    public static class FloatType extends ParameterTransferType
    {
        public FloatType()
        {
            super("XFER_FLOAT");
        }

        protected int getDataLength()
        {
            return 4;
        }

        public double decodeValue(byte[] value)
        {
            // The bytes are big-endian, with the first byte holding the top eight bits of the IEEE
            // 754 single, so 0x3F 0x80 0x00 0x00 decodes to 1.0.
            int n = ((value[0] & 0xff) << 24)
                   + ((value[1] & 0xff) << 16)
                   + ((value[2] & 0xff) << 8)
                   + (value[3] & 0xff);
            return Float.intBitsToFloat(n);
        }

        public byte[] encodeValue(double value)
        {
            byte[] data = new byte[4];
            // Narrowing to float drops precision past about seven significant digits before the
            // bits are split, most significant byte first.
            int n = Float.floatToIntBits((float) value);
            data[0] = (byte) (n >>> 24);
            data[1] = (byte) ((n >>> 16) & 0xff);
            data[2] = (byte) ((n >>> 8) & 0xff);
            data[3] = (byte) (n & 0xff);
            return data;
        }

    }


    public static class DoubleType extends ParameterTransferType
    {
        public DoubleType()
        {
            super("XFER_DOUBLE");
        }


        protected int getDataLength()
        {
            return 8;
        }


        public double decodeValue(byte[] value)
        {
            // Same big-endian layout as FloatType over eight bytes; the 0xffL masks widen each
            // byte to long before shifting, so shifts past 31 bits keep their bits and no sign
            // extension leaks in.
            long n = ((value[0] & 0xffL) << 56)
                   + ((value[1] & 0xffL) << 48)
                   + ((value[2] & 0xffL) << 40)
                   + ((value[3] & 0xffL) << 32)
                   + ((value[4] & 0xffL) << 24)
                   + ((value[5] & 0xffL) << 16)
                   + ((value[6] & 0xffL) << 8)
                   + (value[7] & 0xffL);
            return Double.longBitsToDouble(n);
        }


        public byte[] encodeValue(double value)
        {
            byte[] data = new byte[8];
            long n = Double.doubleToLongBits(value);
            data[0] = (byte) (n >>> 56);
            data[1] = (byte) ((n >>> 48) & 0xff);
            data[2] = (byte) ((n >>> 40) & 0xff);
            data[3] = (byte) ((n >>> 32) & 0xff);
            data[4] = (byte) ((n >>> 24) & 0xff);
            data[5] = (byte) ((n >>> 16) & 0xff);
            data[6] = (byte) ((n >>> 8) & 0xff);
            data[7] = (byte) (n & 0xff);
            return data;
        }

    }


    /**
     * Transfer one byte of a 16-bit value.
     */

    public static class HighByteType extends ParameterTransferType
    {
        public HighByteType()
        {
            super("XFER_HIGH_BYTE");
        }


        /**
         * The length covers the whole 16-bit word, though extractValue keeps only one byte of it.
         */
        protected int getDataLength()
        {
            return 2;
        }


        public double decodeValue(byte[] value)
        {
            // Masking with 0xff reads the byte as 0 to 255, so 0xFF decodes to 255 rather than -1.
            return value[0] & 0xff;
        }


        public byte[] encodeValue(double value)
        {
            byte[] data = new byte[1];
            // Only the low eight bits of the rounded value survive, so 300 is sent as 44.
            data[0] = Device.lowByte((int) Math.round(value));
            return data;
        }


        public byte[] readRequest(int paddr)  // strip the upper address bits
        {
            // Address 0x0105 becomes 0x05, so the read fetches the whole word at the shared
            // address.
            return super.readRequest(paddr & 0xff);
        }


        protected byte[] extractValue(byte[] data, int offset)
        {
            byte[] value = new byte[1];
            // The first data byte is the high half of the word.
            value[0] = data[offset];
            return value;
        }


        protected void insertValue(Device device, int paddr, byte[] packet, int offset, byte[] value)
        {
            packet[offset] = value[0];
            // The low half comes from the parameter at the masked address; if there is none, that
            // packet byte keeps whatever it held before.
            Parameter lowByte = device.getParameter(paddr & 0xff);
            if (lowByte != null)
            {
                packet[offset+1] = lowByte.getValueBytes()[0];
            }
        }


        /**
         * Builds the word directly instead of calling insertValue. Byte 8 is the new high byte,
         * and byte 9 is the double value of the parameter at the masked address, rounded and cut
         * to a byte; without that parameter, byte 9 stays zero.
         */
        public byte[] writeRequest(Device device, int paddr, byte[] value)
        {
            paddr &= 0xff;
            byte[] data = new byte[16];
            data[3] = (byte) 0x81;  // 1000 0001
            data[4] = 6;
            data[5] = (byte) 0x86;  // 1000 0110 Write Request
            data[6] = Device.highByte(paddr);   // MSB
            data[7] = Device.lowByte(paddr);  // LSB
            data[8] = value[0];
            Parameter lowByte = device.getParameter(paddr);
            if (lowByte != null)
            {
                double low = lowByte.getDoubleValue();
                data[9] = (byte) (int) Math.round(low);
            }
            return data;
        }

    }


    public static class LowByteType extends ParameterTransferType
    {
        public LowByteType()
        {
            super("XFER_LOW_BYTE");
        }

        protected int getDataLength()
        {
            return 2;
        }

        public double decodeValue(byte[] value)
        {
            return value[0] & 0xff;
        }

        public byte[] encodeValue(double value)
        {
            byte[] data = new byte[1];
            data[0] = Device.lowByte((int) Math.round(value));
            return data;
        }


        protected byte[] extractValue(byte[] data, int offset)
        {
            byte[] value = new byte[1];
            // The low half is the second byte of the word.
            value[0] = data[offset+1];
            return value;
        }

        protected void insertValue(Device device, int paddr, byte[] packet, int offset, byte[] value)
        {
            // The high half belongs to the address with bit 8 set, so low-byte address 0x05 pairs
            // with 0x105.
            Parameter lowByte = device.getParameter(paddr | 0x100);
            if (lowByte != null)
            {
                packet[offset] = lowByte.getValueBytes()[0];
            }
            packet[offset+1] = value[0];
        }


        public byte[] writeRequest(Device device, int paddr, byte[] value)
        {
            paddr &= 0xff;
            byte[] data = new byte[16];
            data[3] = (byte) 0x81;  // 1000 0001
            data[4] = 6;
            data[5] = (byte) 0x86;  // 1000 0110 Write Request
            data[6] = Device.highByte(paddr);   // MSB
            data[7] = Device.lowByte(paddr);  // LSB
            // Writing low byte 0x05 resends the rounded value of the parameter at 0x105 as byte 8;
            // without that parameter, byte 8 stays zero.
            Parameter highByte = device.getParameter(paddr | 0x100);
            if (highByte != null)
            {
                double high = highByte.getDoubleValue();
                data[8] = (byte) (int) Math.round(high);
            }
            data[9] = value[0];
            return data;
        }

    }


    /**
     * Move a nybble into or out of a 16-bit value.
     */

    public static class NybbleType extends ParameterTransferType
    {
        /**
         * Selects the four-bit field of the 16-bit word: 3 is the top nybble of the first byte and
         * 0 the bottom nybble of the second.
         */
        private int nybbleIndex = 0;

        public NybbleType(int whichNybble)
        {
            super("XFER_NYBBLE");
            // The assert only runs when assertions are enabled; extractValue sends any index other
            // than 1 to 3 to the default case, the same as index 0.
            assert (whichNybble >= 0) && (whichNybble < 4);
            nybbleIndex = whichNybble;
        }

        public double decodeValue(byte[] value)
        {
            // The extracted byte already holds 0 to 15, so it is returned as it is.
            return value[0];
        }

        public byte[] encodeValue(double value)
        {
            byte[] data = new byte[1];
            // Rounded and cast to one byte; only values 0 to 15 fit in a single nybble.
            data[0] = (byte) (int) Math.round(value);
            return data;
        }


        public byte[] readRequest(int paddr)  // strip the upper address bits
        {
            return super.readRequest(paddr & 0xff);
        }


        protected byte[] extractValue(byte[] data, int offset)
        {
            byte[] value = new byte[1];
            switch (nybbleIndex)
            {
                // Example: for the word 0xAB 0xCD, index 3 gives A, index 2 gives B, index 1 gives
                // C and index 0 gives D.
                case 3:
                    value[0] = (byte) ((data[offset] & 0xf0) >>> 4);
                    break;
                case 2:
                    value[0] = (byte) (data[offset] & 0x0f);
                    break;
                case 1:
                    value[0] = (byte) ((data[offset+1] & 0xf0) >>> 4);
                    break;
                default:
                    value[0] = (byte) (data[offset+1] & 0x0f);
            }
            return value;
        }


        public byte[] writeRequest(Device device, int paddr, byte[] value)
        {
            paddr &= 0xff;
            byte[] data = new byte[16];
            data[3] = (byte) 0x81;  // 1000 0001
            data[4] = 6;
            data[5] = (byte) 0x86;  // 1000 0110 Write Request
            data[6] = Device.highByte(paddr);   // MSB
            data[7] = Device.lowByte(paddr);  // LSB
            // Starts from this nybble shifted into place, then ORs in the other three from
            // parameters at paddr | i << 8, where a missing sibling leaves its nybble zero.
            // Writing 7 to index 2 at 0x05, with 1 at 0x05, 2 at 0x105 and 3 at 0x305, gives
            // 0x3721.
            int newValue = value[0] << 4*nybbleIndex;
            for (int i=0; i<4; ++i)
            {
                if (i != nybbleIndex)
                {
                    Parameter    psurrogate = device.getParameter(paddr | i << 8);
                    if (psurrogate != null)
                    {
                        int surrogateValue = psurrogate.getValueBytes()[0];
                        newValue |= surrogateValue << 4*i;
                    }
                }
            }
            // The word goes out high byte first, matching how extractValue reads nybbles 3 and 2
            // from the first byte.
            data[8] = Device.highByte(newValue);    // MSB
            data[9] = Device.lowByte(newValue);  // LSB
            return data;
        }

    }


    /**
     * Variable length types.
     */

    public static class ByteArrayType extends ParameterTransferType
    {
        public ByteArrayType()
        {
            super("XFER_BYTE_ARRAY");
        }

        /**
         * Lets subclasses such as AsciiStringType keep this packet format under their own resource
         * key.
         */
        public ByteArrayType(String typeName)
        {
            super(typeName);
        }

        /**
         * getDataLength stays 0, and the parseResponse and writeRequest overrides below never call
         * the fixed-length extractValue or insertValue.
         */
        public boolean isVariableLength()
        {
            return true;
        }

        public byte[] readRequest(int paddr)
        {
            byte[] data = new byte[16];
            data[3] = (byte) 0x81;  // 1000 0001
            data[4] = 4;
            // Same layout as the scalar read, but with the sysex read marker in byte 5.
            data[5] = (byte) 0x90;  // 1001 0000 Sysex Read Request
            data[6] = Device.highByte(paddr);   // MSB
            data[7] = Device.lowByte(paddr);  // LSB
            return data;
        }

        public byte[] parseResponse(byte[] data)
        {
            if ((data[3] != (byte) 0x81) ||
                (data[5] != (byte) 0x91)) // Sysex Read Response
            {
                return null;
            }
            // The byte count is big-endian in bytes 6 and 7, and the data follows from byte 8. A
            // count of 0x0010 copies bytes 8 to 23, so the response must be at least 8 plus the
            // count bytes long.
            int byteCount = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
            byte[] value = new byte[byteCount];
            System.arraycopy(data, 8, value, 0, value.length);
            return value;
        }

        public byte[] writeRequest(Device device, int paddr, byte[] value)
        {
            // The packet grows with the value: ten header bytes, with bytes 8 and 9 holding the
            // length high byte first, then the data, so a 5-byte value makes a 15-byte packet.
            // Byte 4 stays 6 whatever the length.
            byte[] data = new byte[value.length+10];
            data[3] = (byte) 0x81;  // 1000 0001
            data[4] = 6;
            data[5] = (byte) 0x92;  // 1001 0010 Sysex Write Request
            data[6] = Device.highByte(paddr);   // MSB
            data[7] = Device.lowByte(paddr);  // LSB
            data[8] = Device.highByte(value.length);   // MSB
            data[9] = Device.lowByte(value.length);  // LSB
            System.arraycopy(value, 0, data, 10, value.length);
            return data;
        }

        public void writeXmlValue(PrintWriter output, byte[] value, Parameter param)
                throws Exception
        {
            // Exported as a hex string from Device.toHex; on import, toBytes reads it back through
            // Device.parseBytes.
            XmlUtilities.printEscaped(output, Device.toHex(value));
        }

        public void writeXmlElement(PrintWriter output, byte[] value, Parameter param)
                throws Exception
        {
            // For byte arrays, the element text is the same as the value text.
            writeXmlValue(output, value, param);
        }

        protected byte[] toBytes(String value) throws Exception
        {
            return Device.parseBytes(value);
        }


        /**
         * Follows the scalar importValue, but with no scaling, default or range checks: the parsed
         * bytes are stored as they are.
         */
        public void importValue(Parameter param, String svalue) throws Exception
        {
            byte[] avalue = toBytes(svalue);
            if (param.device.isOffline())
            {
                try
                {
                    param.setValueBytes(avalue);
                    param.info.type.valueChanged(param);
                }
                catch (UnsupportedOperationException ex)
                {
                    // not supported for this parameter; ignore
                }
            }
            else
            {
                if (!param.isWritable())
                {
                    return;
                }
                if (!param.info.protection.isExportable())
                {
                    throw new Exception(Toolbox.getString("ERR_IMPORT_NOT_EXPORTABLE"));
                }
                if (!param.getSourceConnections().isEmpty())
                {
                    return;  // connected; ignore
                }
                param.setValueBytes(avalue);
                param.info.type.valueChanged(param);
                if (!param.info.noWriteBack
                    && !param.isFunctionBlockParameter())
                {
                    param.device.writeParameter(param.id, this, param.getValueBytes());
                }
            }
        }

    }


    public static class AsciiStringType extends ByteArrayType
    {
        public AsciiStringType()
        {
            super("XFER_ASCII_STRING");
        }

        public void writeXmlValue(PrintWriter output, byte[] value, Parameter param)
                throws Exception
        {
            // The bytes are shown as US-ASCII text, and toBytes encodes imports with the same
            // charset, so characters outside ASCII are replaced on import.
            XmlUtilities.printEscaped(output, new String(value, "US-ASCII"));
        }

        protected byte[] toBytes(String value) throws Exception
        {
            return value.getBytes("US-ASCII");
        }
    }

}
