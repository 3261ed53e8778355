package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public class CapabilitySet
{
    /**
     * Library bits live only in the capabilities field, and toString and describeLibs read only
     * its low 16 bits. The same numeric values reappear as HW_BIT_* and EXT_BIT_*, so a constant
     * means something only together with the field it is tested against.
     */
    public static final int LIB_BIT_0     = 0x0001;
    public static final int LIB_BIT_1     = 0x0002;
    public static final int LIB_BIT_2     = 0x0004;
    public static final int LIB_BIT_3     = 0x0008;
    public static final int LIB_BIT_4     = 0x0010;
    public static final int LIB_BIT_5     = 0x0020;
    public static final int LIB_BIT_6     = 0x0040;
    public static final int LIB_BIT_7     = 0x0080;
    public static final int LIB_BIT_8     = 0x0100;
    public static final int LIB_BIT_9     = 0x0200;
    public static final int LIB_BIT_10    = 0x0400;
    public static final int LIB_BIT_11    = 0x0800;
    public static final int LIB_BIT_12    = 0x1000;
    public static final int LIB_BIT_13    = 0x2000;
    public static final int LIB_BIT_14    = 0x4000;
    public static final int LIB_BIT_15    = 0x8000;

    public static final int HW_BIT_0      = 0x00000001;
    public static final int HW_BIT_1      = 0x00000002;
    public static final int HW_BIT_2      = 0x00000004;
    public static final int HW_BIT_3      = 0x00000008;
    public static final int HW_BIT_4      = 0x00000010;
    public static final int HW_BIT_5      = 0x00000020;
    public static final int HW_BIT_6      = 0x00000040;
    public static final int HW_BIT_7      = 0x00000080;
    public static final int HW_BIT_8      = 0x00000100;
    public static final int HW_BIT_9      = 0x00000200;
    public static final int HW_BIT_10     = 0x00000400;
    public static final int HW_BIT_11     = 0x00000800;
    public static final int HW_BIT_12     = 0x00001000;
    public static final int HW_BIT_13     = 0x00002000;
    public static final int HW_BIT_14     = 0x00004000;
    public static final int HW_BIT_15     = 0x00008000;
    /**
     * FLAG_BIT_31 is 0x80000000, a negative int; every test of it uses "!= 0", so the sign does
     * not matter.
     */
    public static final int FLAG_BIT_16   = 0x00010000;
    public static final int FLAG_BIT_17   = 0x00020000;
    public static final int FLAG_BIT_18   = 0x00040000;
    public static final int FLAG_BIT_19   = 0x00080000;
    public static final int FLAG_BIT_20   = 0x00100000;
    public static final int FLAG_BIT_21   = 0x00200000;
    public static final int FLAG_BIT_22   = 0x00400000;
    public static final int FLAG_BIT_23   = 0x00800000;
    public static final int FLAG_BIT_24   = 0x01000000;
    public static final int FLAG_BIT_25   = 0x02000000;
    public static final int FLAG_BIT_26   = 0x04000000;
    public static final int FLAG_BIT_27   = 0x08000000;
    public static final int FLAG_BIT_28   = 0x10000000;
    public static final int FLAG_BIT_29   = 0x20000000;
    public static final int FLAG_BIT_30   = 0x40000000;
    public static final int FLAG_BIT_31   = 0x80000000;

    /**
     * Selects the 4-bit code in firmware bits 16–19; after masking, a value 1–15 shifted left by
     * 16 matches exactly one TYPE_* constant, and 0 means no code.
     */
    public static final int TYPE_MASK_LOW = 0xF0000;

    /**
     * These are values of the masked field, not single bits: TYPE_C (0x30000) contains the bits of
     * TYPE_A and TYPE_B, so they must be compared with ==, never tested with &.
     */
    public static final int TYPE_A      = 0x10000;
    public static final int TYPE_B      = 0x20000;
    public static final int TYPE_C      = 0x30000;
    public static final int TYPE_D      = 0x40000;
    public static final int TYPE_E      = 0x50000;
    public static final int TYPE_F      = 0x60000;
    public static final int TYPE_G      = 0x70000;
    public static final int TYPE_H      = 0x80000;
    public static final int TYPE_I      = 0x90000;
    public static final int TYPE_J      = 0xA0000;
    public static final int TYPE_K      = 0xB0000;
    public static final int TYPE_L      = 0xC0000;
    public static final int TYPE_M      = 0xD0000;
    public static final int TYPE_N      = 0xE0000;
    public static final int TYPE_O      = 0xF0000;
    /**
     * Single-bit flags in firmware bits 20–23, which sit between the two 4-bit code fields;
     * toString prints them through the loop from 20 to 23.
     */
    public static final int BIT_20      = 0x100000;
    public static final int BIT_21      = 0x200000;
    public static final int BIT_22      = 0x400000;
    public static final int BIT_23      = 0x800000;

    /**
     * Selects the second 4-bit code, in firmware bits 24–27; KIND_* values are matched by equality
     * just like TYPE_*.
     */
    public static final int KIND_MASK_HIGH = 0xF000000;

    public static final int KIND_A = 0x1000000;
    public static final int KIND_B = 0x2000000;
    public static final int KIND_C = 0x3000000;
    public static final int KIND_D = 0x4000000;
    public static final int KIND_E = 0x5000000;
    public static final int KIND_F = 0x6000000;
    public static final int KIND_G = 0x7000000;
    public static final int KIND_H = 0x8000000;
    public static final int KIND_I = 0x9000000;
    public static final int KIND_J = 0xA000000;
    public static final int KIND_K = 0xB000000;
    public static final int KIND_L = 0xC000000;
    public static final int KIND_M = 0xD000000;
    public static final int KIND_N = 0xE000000;
    public static final int KIND_O = 0xF000000;

    /**
     * Same values as FLAG_BIT_28..31; these names are used when testing firmwareCaps, such as
     * BIT_29 in hasSpecialA and BIT_31 in hasSecondaryFlag.
     */
    public static final int BIT_28 = 0x10000000;
    public static final int BIT_29 = 0x20000000;
    public static final int BIT_30 = 0x40000000;
    public static final int BIT_31 = 0x80000000;

    /**
     * Firmware flag bits 0–15, tested against firmwareCaps; toString prints each set one under the
     * key "FBE_FW_" plus its index.
     */
    public static final int EXT_BIT_0     = 0x0001;
    public static final int EXT_BIT_1     = 0x0002;
    public static final int EXT_BIT_2     = 0x0004;
    public static final int EXT_BIT_3     = 0x0008;
    public static final int EXT_BIT_4     = 0x0010;
    public static final int EXT_BIT_5     = 0x0020;
    public static final int EXT_BIT_6     = 0x0040;
    public static final int EXT_BIT_7     = 0x0080;
    public static final int EXT_BIT_8     = 0x0100;
    public static final int EXT_BIT_9     = 0x0200;
    public static final int EXT_BIT_10    = 0x0400;
    public static final int EXT_BIT_11    = 0x0800;
    public static final int EXT_BIT_12    = 0x1000;
    public static final int EXT_BIT_13    = 0x2000;
    public static final int EXT_BIT_14    = 0x4000;
    public static final int EXT_BIT_15    = 0x8000;
    public static final int EXT_BITS_ABOVE_15 = EXT_BIT_0 | EXT_BIT_5; // 0x0021

    /**
     * Zero in any field means nothing set; toString and writeXml both leave out the owner when it
     * equals NONE.
     */
    public static final int NONE = 0;

    public static final int LOW15_MASK = 0x7FFF;

    /**
     * Shared default instance: library bits 0–13 set (0x3FFF), no owner, and firmware 0x04000003,
     * which is flags 0 and 1 plus port-2 code KIND_D. Because hardware includes FLAG_BIT_27, both
     * hasLocalEncoder and hasRemoteEncoder return true for it, while hasCommsServer is false
     * because no type/kind A and no bit 30 or 31 is set.
     */
    public static final CapabilitySet DEFAULT = new CapabilitySet(
            0x3FFF,
            0,
            HW_BIT_1 | HW_BIT_2 | HW_BIT_3 | HW_BIT_4 | HW_BIT_5 | HW_BIT_15 | FLAG_BIT_27 | FLAG_BIT_31,
            EXT_BIT_0 | EXT_BIT_1 | KIND_D
            );

    /**
     * The four fields default to NONE so that the Element constructor leaves any absent attribute
     * at zero.
     */
    private int capabilities = NONE;
    private int owner        = NONE;
    private int hardwareCaps = NONE;
    private int firmwareCaps = NONE;

    /**
     * Exact match on the masked nibble, e.g. 0x30000 & 0xF0000 = 0x30000 makes isTypeC true but
     * isTypeA false even though bit 16 is set.
     */
    public static boolean isTypeA(int value) {
        return (value & TYPE_MASK_LOW) == TYPE_A;
    }

    public static boolean isTypeB(int value) {
        return (value & TYPE_MASK_LOW) == TYPE_B;
    }

    public static boolean isTypeC(int value) {
        return (value & TYPE_MASK_LOW) == TYPE_C;
    }

    public static boolean isTypeD(int value) {
        return (value & TYPE_MASK_LOW) == TYPE_D;
    }

    public static boolean isTypeE(int value) {
        return (value & TYPE_MASK_LOW) == TYPE_E;
    }

    public static boolean isTypeH(int value) {
        return (value & TYPE_MASK_LOW) == TYPE_H;
    }

    /**
     * Plain single-bit test of bit 20, independent of the type code in bits 16–19.
     */
    public static boolean hasBit20(int value) {
        return (value & BIT_20) == BIT_20;
    }

    /**
     * Unlike isTypeD, this is a single-bit test of bit 18 (TYPE_D's only bit), so it is also true
     * for codes such as 0xC0000 (TYPE_L) or 0x70000 (TYPE_G). DriveRequirement applies it to
     * hardwareCaps.
     */
    public static boolean hasBit18Type(int value) {
        return (value & TYPE_D) == TYPE_D;
    }

    /**
     * Same bit-20 test as hasBit20; DriveRequirement uses this name for the hardware word and the
     * other for the firmware word.
     */
    public static boolean hasBit20Alt(int value) {
        return (value & BIT_20) == BIT_20;
    }

    /**
     * Compares the bits 24–27 code by equality, so KIND_C (0x3000000) does not count as KIND_A.
     */
    public static boolean isKindA(int value) {
        return (value & KIND_MASK_HIGH) == KIND_A;
    }

    public static boolean isKindB(int value) {
        return (value & KIND_MASK_HIGH) == KIND_B;
    }

    public static boolean isKindD(int value) {
        return (value & KIND_MASK_HIGH) == KIND_D;
    }

    public static boolean isKindC(int value) {
        return (value & KIND_MASK_HIGH) == KIND_C;
    }

    public static boolean isKindE(int value) {
        return (value & KIND_MASK_HIGH) == KIND_E;
    }

    public static boolean isKindH(int value) {
        return (value & KIND_MASK_HIGH) == KIND_H;
    }

    /**
     * Stores the four raw words unchanged; nothing is checked, so any combination of bits is
     * accepted.
     */
    public CapabilitySet(int capabilities, int owner, int hardwareCaps, int firmwareCaps)
    {
     this.capabilities = capabilities;
     this.owner        = owner;
     this.hardwareCaps = hardwareCaps;
     this.firmwareCaps = firmwareCaps;
    }

    /**
     * Builds one block of lines per field, each headed by a looked-up label. Every set bit becomes
     * an indented line whose text comes from a key formed from the bit index.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append(Toolbox.getString("LABEL_FB_CAPABILITIES"));
        sb.append("\n");
        for (int i = 0; i < 16; i++) {
            // Shift binds tighter than &, so this reads capabilities & (1 << i); the loop stops at
            // bit 15, so higher library bits are never printed.
            if ((capabilities & 1 << i) != 0) {
                sb.append("   ");
                sb.append(fbeLibName(i));
                sb.append("\n");
            }
        }
        if (owner != NONE) {
            sb.append("\n");
            sb.append(Toolbox.getString("LABEL_FB_OWNER"));
            sb.append(": ");
            sb.append(owner);
            sb.append("\n");
        }
        sb.append("\n");
        sb.append(Toolbox.getString("LABEL_HW_CAPABILITIES"));
        sb.append("\n");
        // All 32 hardware bits are listed, including the 16–31 range that the firmware word treats
        // as codes, because hardware has no code fields.
        for (int i = 0; i < 32; i++) {
            if ((hardwareCaps & 1 << i) != 0) {
                sb.append("   ");
                sb.append(Toolbox.getString("FBE_HW_" + i));
                sb.append("\n");
            }
        }
        sb.append("\n");
        sb.append(Toolbox.getString("LABEL_FW_CAPABILITIES"));
        sb.append("\n");
        // Only bits 0–15 are printed one by one here; bits 16–19 and 24–27 are decoded below as
        // codes, so that a value like 0x30000 gives one code line rather than two bit lines.
        for (int i = 0; i < 16; i++) {
            if ((firmwareCaps & 1 << i) != 0) {
                sb.append("   ");
                sb.append(Toolbox.getString("FBE_FW_" + i));
                sb.append("\n");
            }
        }
        // Masks and shifts the port-1 code down to 0–15, e.g. 0x00030000 gives 3 and the key
        // "FBE_FW_SER1_3"; code 0 prints nothing.
        int fw16Type = (firmwareCaps & TYPE_MASK_LOW) >>> 16;
        if (fw16Type != 0) {
            sb.append("   ");
            sb.append(Toolbox.getString("FBE_FW_SER1_" + fw16Type));
            sb.append("\n");
        }
        // Bits 20–23 are independent flags and keep their absolute index in the key, e.g.
        // "FBE_FW_21".
        for (int i = 20; i < 24; i++) {
            if ((firmwareCaps & 1 << i) != 0) {
                sb.append("   ");
                sb.append(Toolbox.getString("FBE_FW_" + i));
                sb.append("\n");
            }
        }
        // The unsigned shift of the masked value gives 0–15; for DEFAULT's 0x04000003 it yields 4,
        // so "FBE_FW_SER2_4" is printed after the lines for flags 0 and 1.
        int fw24Type = (firmwareCaps & KIND_MASK_HIGH) >>> 24;
        if (fw24Type != 0) {
            sb.append("   ");
            sb.append(Toolbox.getString("FBE_FW_SER2_" + fw24Type));
            sb.append("\n");
        }
        // Bits 28–31 are printed last as flags; bit 31 works here because 1 << 31 is the negative
        // int 0x80000000, which still has that bit.
        for (int i = 28; i < 32; i++) {
            if ((firmwareCaps & 1 << i) != 0) {
                sb.append("   ");
                sb.append(Toolbox.getString("FBE_FW_" + i));
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Both operands test firmwareCaps: bit 13 of the low flag half or bit 29 of the high flags.
     */
    public boolean hasSpecialA() {
        return (firmwareCaps & EXT_BIT_13) != 0 || (firmwareCaps & BIT_29) != 0;
    }

    public boolean hasSpecialB() {
        return (firmwareCaps & BIT_30) != 0;
    }

    /**
     * True for firmware flag 0, or for code A in either port field; DEFAULT is true here through
     * flag 0.
     */
    public boolean hasPrimaryFlag() {
        return (firmwareCaps & EXT_BIT_0) != 0 || isTypeA(firmwareCaps) || isKindA(firmwareCaps);
    }

    /**
     * Checks firmware flag 1 or the top bit 31.
     */
    public boolean hasSecondaryFlag() {
        return (firmwareCaps & EXT_BIT_1) != 0 || (firmwareCaps & BIT_31) != 0;
    }

    public boolean hasAnyPrimary() {
        return hasPrimaryFlag() || hasSecondaryFlag();
    }

    /**
     * Widens hasAnyPrimary with bit 30 via hasSpecialB, so any one of these bits makes it true.
     */
    public boolean hasAnyFlag() {
        return hasAnyPrimary() || hasSpecialB();
    }

    public boolean isFirmwareTypeD() {
        return isTypeD(firmwareCaps);
    }

    public boolean isFirmwareTypeC() {
        return isTypeC(firmwareCaps);
    }

    public boolean isFirmwareTypeE() {
        return isTypeE(firmwareCaps);
    }

    public boolean isFirmwareTypeH() {
        return isTypeH(firmwareCaps);
    }

    /**
     * Accepts code B in either port field, unlike the isFirmwareType* methods, which look only at
     * bits 16–19.
     */
    public boolean hasFirmwareTypeB() {
        return isTypeB(firmwareCaps) || isKindB(firmwareCaps);
    }

    /**
     * Checks port-1 codes D, C, E and H only; the DriveRequirement test adds the bit-20 and
     * hardware checks on top of these.
     */
    public boolean hasFirmwareType() {
        return isFirmwareTypeD() || isFirmwareTypeC() || isFirmwareTypeE() || isFirmwareTypeH();
    }

    /**
     * These three read hardwareCaps, not firmwareCaps, even though they share constant names with
     * the firmware flag bits.
     */
    public boolean hasFlagBit26() {
        return (hardwareCaps & FLAG_BIT_26) != 0;
    }

    public boolean hasFlagBit27() {
        return (hardwareCaps & FLAG_BIT_27) != 0;
    }

    public boolean hasFlagBit31() {
        return (hardwareCaps & FLAG_BIT_31) != 0;
    }

    /** Modbus TCP server licensed (protocol flag bit 31, as Fbe2000's upgrade dialog reads it). */
    public boolean hasModbusTcp() {
        return (firmwareCaps & FLAG_BIT_31) != 0;
    }

    /** EtherNet/IP server licensed (protocol flag bit 30). */
    public boolean hasEipServer() {
        return (firmwareCaps & FLAG_BIT_30) != 0;
    }

    /** Modbus RTU on a serial port: port 1 of type A or port 2 of kind A. */
    public boolean hasModbusRtu() {
        return isTypeA(firmwareCaps) || isKindA(firmwareCaps);
    }

    /** The features below are the function block requirements of the same name. */
    public boolean hasCommsServer() {
        // A new Requirement object is built on each call; they keep no state beyond a message key,
        // so the cost is only the allocation.
        return new Requirement.CommsServerRequirement().matches(firmwareCaps, hardwareCaps);
    }

    public boolean hasModbusDevice() {
        return new Requirement.ModbusSlaveRequirement().matches(firmwareCaps, hardwareCaps);
    }

    public boolean hasModbusMaster() {
        return new Requirement.ModbusMasterRequirement().matches(firmwareCaps, hardwareCaps);
    }

    /**
     * True if either a device or master requirement matches; the two requirement classes look at
     * different type/kind codes, so each adds cases the other lacks.
     */
    public boolean hasModbus() {
        return hasModbusDevice() || hasModbusMaster();
    }

    public boolean hasLocalEncoder() {
        return new Requirement.EncoderRequirement().matches(firmwareCaps, hardwareCaps);
    }

    public boolean hasRemoteEncoder() {
        return new Requirement.DualEncoderRequirement().matches(firmwareCaps, hardwareCaps);
    }

    /** Operator panel licensed (protocol flag bit 29, as Fbe2000's upgrade dialog reads it). */
    public boolean hasOpPanel() {
        return (firmwareCaps & FLAG_BIT_29) != 0;
    }

    /** Serial port 1 has a type: its I/O parameters are used. */
    public boolean supportsSerialIo() {
        return (firmwareCaps & TYPE_MASK_LOW) != 0;
    }

    /** Serial port 2 (the option port) has a kind. */
    public boolean supportsOptionPort() {
        return (firmwareCaps & KIND_MASK_HIGH) != 0;
    }

    /** Communication parameters apply when either serial port is present. */
    public boolean supportsCommParams() {
        return supportsSerialIo() || supportsOptionPort();
    }

    /** Nothing is set (no libraries, owner or capabilities). */
    public boolean isEmpty() {
        return capabilities == NONE && owner == NONE && hardwareCaps == NONE && firmwareCaps == NONE;
    }

    /** No capability flag for a temperature sensor is known (none of the flags or requirements names one). */
    public boolean hasTemperatureSensor() {
        return false;
    }

    /** Title box of the owner's (vendor's) branding. */
    public int getTitleBoxCode() {
        return owner;
    }

    public int getCapabilities() {
        return capabilities;
    }

    public int getOwner() {
        return owner;
    }

    public int getHardwareCaps() {
        return hardwareCaps;
    }

    public int getFirmwareCaps() {
        return firmwareCaps;
    }

    public boolean hasFlagBit15() {
        return (hardwareCaps & HW_BIT_15) != 0;
    }

    /**
     * Output starts with a quote that closes an attribute value the caller has left open and ends
     * inside the last value's quotes, so the caller must write the closing quote. Values are
     * signed decimal, e.g. FLAG_BIT_31 alone prints as -2147483648, which Integer.parseInt in the
     * Element constructor reads back to the same bits.
     */
    public void writeXml(PrintWriter out) throws Exception {
        out.print("\" fbe-capability=\"");
        out.print(capabilities);
        out.print("\" hardware-capability=\"");
        out.print(hardwareCaps);
        out.print("\" firmware-capability=\"");
        out.print(firmwareCaps);
        // The owner attribute is written only when non-zero; on reading, a missing attribute
        // leaves owner at NONE, so zero survives the round trip.
        if (owner != NONE) {
            out.print("\" fb-owner=\"");
            out.print(owner);
        }
    }

    /**
     * Reads the same four attribute names that writeXml emits; the attributes can appear in any
     * order.
     */
    public CapabilitySet(Element el) throws Exception
    {
        String s;

        s = el.getAttribute("fbe-capability");
        // DOM getAttribute gives an empty string for an absent attribute, so this leaves the field
        // at NONE; the null test adds a further guard.
        if (s != null && !s.equals("")) {
            // A non-numeric value throws NumberFormatException, which leaves this constructor, so
            // no partly read instance is returned.
            capabilities = Integer.parseInt(s);
        }

        s = el.getAttribute("hardware-capability");
        if (s != null && !s.equals("")) {
            hardwareCaps = Integer.parseInt(s);
        }

        s = el.getAttribute("firmware-capability");
        if (s != null && !s.equals("")) {
            firmwareCaps = Integer.parseInt(s);
        }

        s = el.getAttribute("fb-owner");
        if (s != null && !s.equals("")) {
            owner = Integer.parseInt(s);
        }
    }

    /**
     * These hold the same fragments that writeXml prints as inline literals.
     */
    private static final String ATTR_FBE_CAPABILITY_END = "\" fbe-capability=\"";
    private static final String ATTR_HARDWARE_CAPABILITY_END = "\" hardware-capability=\"";
    private static final String ATTR_FIRMWARE_CAPABILITY_END = "\" firmware-capability=\"";
    private static final String ATTR_FB_OWNER_END   = "\" fb-owner=\"";

    /**
     * The key uses the bit index, not the mask: bit 2 (value 4) looks up "FBE_LIB_2".
     */
    public static String fbeLibName(int value)
    {
        return Toolbox.getString("FBE_LIB_" + value);
    }

    /**
     * Joins the names of the set library bits of fb.capabilities with the looked-up "or" text as
     * separator, adding no spaces of its own; e.g. capabilities 0x5 yields the name for bit 0, the
     * separator, then the name for bit 2. With no bits set it returns an empty string.
     */
    public static String describeLibs(FunctionBlock.Definition fb)
    {
        StringBuffer sb = new StringBuffer();
        String or = Toolbox.getString("LABEL_OR");
        boolean started = false;
        for (int i = 0; i < 16; i++) {
            // The flag delays the separator until after the first name, so none appears before the
            // first name or after the last.
            if ((fb.capabilities & 1 << i) != 0) {
               if (started) {
                   sb.append(or);
               }
               sb.append(fbeLibName(i));
               started = true;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the index of the lowest set bit, e.g. 0x0010 gives 4; for a mask with several bits
     * only the lowest is used. It forms the message keys of FirmwareFlag and HardwareFlag.
     */
    private static int bitIndex(int mask)
    {
        for (int i = 0; i < 32; i++) {
            if ((mask & 1 << i) != 0) {
                return i;
            }
        }
        // Reached only when mask is zero, so building a flag requirement from NONE fails here.
        throw new RuntimeException("invalid bitfield " + mask);
    }

    /**
     * Appends to the caller's list rather than replacing it; duplicate names add duplicate
     * entries, and a null entry in the array throws from equals.
     */
    public static void parseM4Requirements(ArrayList requiredCapabilities, String[] requiredResources) throws Exception
    {
        for (int i = 0; i < requiredResources.length; i++) {
            if (requiredResources[i].equals("UIP")) {
                requiredCapabilities.add(new Requirement.HardwareFlag(HW_BIT_1));
            }
            else if (requiredResources[i].equals("AOP")) {
                requiredCapabilities.add(new Requirement.HardwareFlag(HW_BIT_2));
            }
            else if (requiredResources[i].equals("DIO")) {
                requiredCapabilities.add(new Requirement.HardwareFlag(HW_BIT_3));
            }
            else if (requiredResources[i].equals("ENC1")) {
                requiredCapabilities.add(new Requirement.HardwareFlag(HW_BIT_4));
            }
            else if (requiredResources[i].equals("ENC2")) {
                requiredCapabilities.add(new Requirement.HardwareFlag(HW_BIT_5));
            }
            else if (requiredResources[i].equals("Modbus")) {
                // One name adds two flag requirements; since matchesAll needs only one match,
                // firmware bit 0 or bit 1 alone satisfies it.
                requiredCapabilities.add(new Requirement.FirmwareFlag(EXT_BIT_0));
                requiredCapabilities.add(new Requirement.FirmwareFlag(EXT_BIT_1));
            }
            else if (requiredResources[i].equals("ModbusMaster")) {
                requiredCapabilities.add(new Requirement.FirmwareFlag(EXT_BIT_6));
                requiredCapabilities.add(new Requirement.FirmwareFlag(EXT_BIT_7));
            }
            else {
                // Entries added for earlier names stay in the list when this throws.
                throw new Exception("Unknown dwM4 required resource flag " + requiredResources[i]);
            }
        }
    }

    /**
     * Maps each name to exactly one requirement object. Apart from IO, which is a plain hardware
     * bit test, these are composite checks that mix firmware codes with hardware bits.
     */
    public static void parseM5Requirements(ArrayList requiredCapabilities, String[] requiredResources) throws Exception
    {
        for (int i = 0; i < requiredResources.length; i++) {
            if (requiredResources[i].equals("IO")) {
                requiredCapabilities.add(new Requirement.HardwareFlag(FLAG_BIT_31));
            }
            else if (requiredResources[i].equals("ModbusMaster")) {
                requiredCapabilities.add(new Requirement.ModbusMasterRequirement());
            }
            else if (requiredResources[i].equals("ModbusSlave")) {
                requiredCapabilities.add(new Requirement.ModbusSlaveRequirement());
            }
            else if (requiredResources[i].equals("Encoder")) {
                requiredCapabilities.add(new Requirement.EncoderRequirement());
            }
            else if (requiredResources[i].equals("DualEncoder")) {
                requiredCapabilities.add(new Requirement.DualEncoderRequirement());
            }
            else if (requiredResources[i].equals("DigitalInputs")) {
                requiredCapabilities.add(new Requirement.DigitalInputsRequirement());
            }
            else if (requiredResources[i].equals("Drive")) {
                requiredCapabilities.add(new Requirement.DriveRequirement());
            }
            else if (requiredResources[i].equals("CommsServer")) {
                requiredCapabilities.add(new Requirement.CommsServerRequirement());
            }
            else if (requiredResources[i].equals("FreqIO")) {
                requiredCapabilities.add(new Requirement.FreqIoRequirement());
            }
            else if (requiredResources[i].equals("XDIO")) {
                requiredCapabilities.add(new Requirement.XdioRequirement());
            }
            else {
                throw new Exception("Unknown dwM5 required resource flag " + requiredResources[i]);
            }
        }
    }

    // True when there are no requirements or at least one of them is met.
    public static boolean matchesAll(ArrayList requirements, int firmwareCaps, int hardwareCaps) {
        // A null or empty list counts as met, so a block with no listed needs is allowed on any
        // set.
        if (requirements == null || requirements.isEmpty()) {
            return true;
        }
        // Returns at the first match; every element must be a Requirement or the cast throws
        // ClassCastException.
        for (Iterator i = requirements.iterator(); i.hasNext();) {
            Requirement req = (Requirement)i.next();
            if (req.matches(firmwareCaps, hardwareCaps)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each requirement pairs a message key for display with a test on a firmware/hardware word
     * pair. The private constructor, here and in every subclass, means only code nested in
     * CapabilitySet can create requirements, such as the parse methods and the has* methods.
     */
    public static abstract class Requirement
    {
        /**
         * Holds a key, not display text; toString looks it up through Toolbox.getString on each
         * call.
         */
        private final String label;

        private Requirement(String label) {
            this.label = label;
        }

        public String toString() {
            return Toolbox.getString(label);
        }

        /**
         * Both words are passed to every implementation so that the list can be tested uniformly,
         * even though some implementations read only one of them.
         */
        public abstract boolean matches(int firmwareCaps, int hardwareCaps);

        public static class XdioRequirement extends Requirement
        {
            private XdioRequirement() {
                super("FBE_REQ_XDIO");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                // Needs port-2 code E and hardware bit 28; FreqIo and DigitalInputs below use the
                // same bit with codes C and H.
                return CapabilitySet.isKindE(firmwareCaps) && (hardwareCaps & FLAG_BIT_28) != 0;
            }
        }

        public static class FreqIoRequirement extends Requirement
        {
            private FreqIoRequirement() {
                super("FBE_REQ_FREQ_IO");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                return CapabilitySet.isKindC(firmwareCaps) && (hardwareCaps & FLAG_BIT_28) != 0;
            }
        }

        public static class DigitalInputsRequirement extends Requirement
        {
            private DigitalInputsRequirement() {
                super("FBE_REQ_DIGITAL_INPUTS");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                return CapabilitySet.isKindH(firmwareCaps) && (hardwareCaps & FLAG_BIT_28) != 0;
            }
        }

        public static class CommsServerRequirement extends Requirement
        {
            private CommsServerRequirement() {
                super("FBE_REQ_COMMS_SERVER");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                // Code A on either port, or firmware bit 31 or 30; any one suffices.
                return CapabilitySet.isTypeA(firmwareCaps)
                        || CapabilitySet.isKindA(firmwareCaps)
                        || (firmwareCaps & FLAG_BIT_31) != 0
                        || (firmwareCaps & FLAG_BIT_30) != 0;
            }
        }

        public static class DriveRequirement extends Requirement
        {
            private DriveRequirement() {
                super("FBE_REQ_DRIVE");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                // The first five terms read firmware (port-1 codes D, C, E, H or bit 20); the last
                // two read hardware bits 18 and 20 using the same helper methods.
                return CapabilitySet.isTypeD(firmwareCaps)
                        || CapabilitySet.hasBit20(firmwareCaps)
                        || CapabilitySet.isTypeC(firmwareCaps)
                        || CapabilitySet.isTypeE(firmwareCaps)
                        || CapabilitySet.isTypeH(firmwareCaps)
                        || CapabilitySet.hasBit18Type(hardwareCaps)
                        || CapabilitySet.hasBit20Alt(hardwareCaps);
            }
        }

        public static class DualEncoderRequirement extends Requirement
        {
            private DualEncoderRequirement() {
                super("FBE_REQ_DUAL_ENC");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                // Needs port-2 code D and hardware bit 27 only; EncoderRequirement also accepts
                // bit 26, so any set meeting this one meets that one as well.
                return CapabilitySet.isKindD(firmwareCaps) && (hardwareCaps & FLAG_BIT_27) != 0;
            }
        }

        public static class EncoderRequirement extends Requirement
        {
            private EncoderRequirement() {
                super("FBE_REQ_ENC");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                // With DEFAULT's firmware (kind D) and hardware bit 27, both clauses hold.
                return CapabilitySet.isKindD(firmwareCaps)
                        && ((hardwareCaps & FLAG_BIT_26) != 0 || (hardwareCaps & FLAG_BIT_27) != 0);
            }
        }

        public static class ModbusSlaveRequirement extends Requirement
        {
            private ModbusSlaveRequirement() {
                super("FBE_REQ_MBUS_SLAVE");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                // The same tests as CommsServerRequirement without bit 30, so any set matching
                // this one also matches that one.
                return CapabilitySet.isTypeA(firmwareCaps)
                        || CapabilitySet.isKindA(firmwareCaps)
                        || (firmwareCaps & FLAG_BIT_31) != 0;
            }
        }

        public static class ModbusMasterRequirement extends Requirement
        {
            private ModbusMasterRequirement() {
                super("FBE_REQ_MBUS_MASTER");
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                // Port-2 code B or port-1 codes B, C, D, E or H; there are no bit tests and no
                // hardware checks.
                return CapabilitySet.isTypeB(firmwareCaps)
                        || CapabilitySet.isKindB(firmwareCaps)
                        || CapabilitySet.isTypeD(firmwareCaps)
                        || CapabilitySet.isTypeC(firmwareCaps)
                        || CapabilitySet.isTypeE(firmwareCaps)
                        || CapabilitySet.isTypeH(firmwareCaps);
            }
        }

        /**
         * Matches when the single firmware bit is set; the display key comes from its index, e.g.
         * EXT_BIT_6 gives "FBE_FW_6", the same key toString uses for that bit.
         */
        public static class FirmwareFlag extends Requirement
        {
            private final int bitValue;

            private FirmwareFlag(int bitValue) {
                // bitIndex runs before the field is stored, so a zero mask throws during
                // construction.
                super("FBE_FW_" + bitIndex(bitValue));
                this.bitValue = bitValue;
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                return (firmwareCaps & bitValue) != 0;
            }
        }

        /**
         * Same pattern for hardwareCaps; e.g. HW_BIT_4 gets the key "FBE_HW_4" and is tested only
         * against the hardware word.
         */
        public static class HardwareFlag extends Requirement
        {
            private final int bitValue;

            private HardwareFlag(int bitValue) {
                super("FBE_HW_" + bitIndex(bitValue));
                this.bitValue = bitValue;
            }

            public boolean matches(int firmwareCaps, int hardwareCaps)
            {
                return (hardwareCaps & bitValue) != 0;
            }
        }
    }

}
