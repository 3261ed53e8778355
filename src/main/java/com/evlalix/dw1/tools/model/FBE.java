/*
 * Declares what an engine must offer to edit a program of steps that execute function blocks, wire
 * their parameters together and set up incoming and outgoing network connections. The nested
 * ProgramStep stores each step as a type, a 13-bit operand and a 16-bit argument, keeping block
 * addresses relative to FUNCTION_BLOCK_BASE and connection indexes relative to
 * CONNECTION_INDEX_BASE. It converts between that form and four raw bytes, a packed int, XML
 * elements and text. An outgoing connection spans three steps: an outgoing step plus a setup pair
 * carrying rate, index, destination index and the four address octets. FbeConnection resolves a
 * block-to-block link through the engine on each call, and FbeErrors turns codes and addresses
 * into messages and parameter info.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.ui.StatusListener;

import java.awt.Component;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public interface FBE extends DEvent.EventListener {

	/**
	 * DecimalFormat multiplies by 100 for the percent sign and keeps one decimal, so 0.125 formats
	 * as "12.5%" and 1.0 as "100.0%".
	 */
	DecimalFormat PERCENT_FORMAT = new DecimalFormat("##0.0%");

	/**
	 * Connection indexes run from 32 to 95; steps store them minus 32, so they fit the 6-bit index
	 * field of a setup-outgoing step.
	 */
	int CONNECTION_INDEX_BASE = 32;
	int CONNECTION_INDEX_RANGE = 64;
	/**
	 * Function block addresses run from 4096 to 5119 (0x1000 to 0x13FF); steps store them minus
	 * 4096, so address 4098 is kept as 2.
	 */
	int FUNCTION_BLOCK_BASE = 4096;
	int FUNCTION_BLOCK_RANGE = 1024;

	Firmware getFirmware();

	Device getDevice();

	int[] getParameterIds();

	List getSteps();

	/**
	 * FbeConnection passes absolute parameter ids here, with FUNCTION_BLOCK_BASE already added
	 * back.
	 */
	Parameter getParameter(int id);

	/**
	 * FbeConnection reports this as its period, so every block-to-block connection of an engine
	 * shares the engine's rate.
	 */
	double getRate();

	int getBlockCount();

	int getConnectionCount();

	String getName();

	boolean isModified();

	boolean isConnectable(FunctionBlock.Definition fbDef);

	boolean isUsed(FunctionBlock.Definition fbDef);

	FunctionBlock.BlockComboModel createBlock(boolean displayAll);

	CapabilitySet getSettings();

	boolean verify() throws Exception;

	void applySteps(Collection steps);

	void configure(Component comp) throws Exception;

	String getParameterName(int param);

	void linkBlocks(int block1, int block2) throws Exception;

	boolean supports(Parameter param);

	/**
	 * ProgramStep.resolveBlock calls this with the step's function kind and the absolute block
	 * address.
	 */
	FunctionBlock findFunctionBlock(int kind, int address) throws Exception;

	int getFunctionBlockIndex(int address) throws Exception;

	void moveBlock(int block, int newIndex) throws Exception;

	void addBlock(FunctionBlock block) throws Exception;

	void removeBlock(FunctionBlock block) throws Exception;

	void reset() throws Exception;

	void swapBlocks(FunctionBlock block1, FunctionBlock block2) throws Exception;

	void removeConnection(int block) throws Exception;

	boolean containsBlock(FunctionBlock block);

	FunctionBlock getBlockAt(int index);

	List convertValues(double[] values);

	void appendSteps(List steps);

	void insertSteps(List steps);

	void setStepsAt(int index, List steps);

	void replaceSteps(int start, List steps);

	Connection.DestinationConnection getSourceAt(int index);

	Connection.SourceConnection findOutgoing(InetAddress address, int param);

	void addOutgoing(InetAddress address, int param, List steps);

	void linkParameters(Parameter source, Parameter dest) throws Exception;

	int readParameter(int param, int destination) throws Exception;

	void setOutgoingParameter(Parameter param, double updatesPerMinute,
			int addressIndex, InetAddress address) throws Exception;

	/**
	 * FbeConnection.disconnect calls this with its source and destination parameter ids, after
	 * clearing the device's user data for that connection.
	 */
	void disconnect(int param, int functionBlock) throws Exception;

	void removeBlockAt(int index) throws Exception;

	void removeParameter(int param) throws Exception;

	void setParameterValue(int param, double value) throws Exception;

	void commit() throws Exception;

	void writeXml(PrintWriter out) throws Exception;

	void load(Element elem, StatusListener lsnr) throws Exception;

	List getConnections();

	String serialize() throws Exception;

	void copyFrom(FBE other) throws Exception;

	boolean isEmpty();

	/** A text summary of the program: the steps and the blocks (for diagnostics). */
	String describe();

	/** Whether the program can be edited (false for a read-only device). */
	boolean hasWritableSteps();

	/**
	 * Link between two parameters of one engine, identified by absolute parameter ids;
	 * ProgramStep.createConnection builds one from a connect step.
	 */
	public static class FbeConnection extends Connection {

		/**
		 * The engine that owns both parameters and supplies the rate and the parameter lookups.
		 */
		private FBE device;
		/**
		 * Absolute ids: a connect step with operand 3 and argument 7 yields source 4099 and
		 * destination 4103.
		 */
		private int sourceIndex;
		private int destinationIndex;

		public FbeConnection(FBE engine, int source, int dest) {
			device = engine;
			sourceIndex = source;
			destinationIndex = dest;
		}

		/**
		 * Read from the engine on each call, so a later rate change shows up here without
		 * rebuilding the connection.
		 */
		public double getPeriod() {
			return device.getRate();
		}

		/**
		 * Looked up through the engine on each call instead of being cached, so it reflects the
		 * engine's current parameter set.
		 */
		public Parameter getSourceParameter() {
			return device.getParameter(sourceIndex);
		}

		public Parameter getTargetParameter() {
			return device.getParameter(destinationIndex);
		}

		/**
		 * Equal only when both ends and the owning engine match, the engine being compared with
		 * its own equals.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof FBE.FbeConnection))
				return false;
			FBE.FbeConnection fbc = (FBE.FbeConnection) o;

			if (!fbc.device.equals(device))
				return false;
			if (fbc.sourceIndex != sourceIndex)
				return false;
			if (fbc.destinationIndex != destinationIndex)
				return false;

			return true;
		}

		public void disconnect() throws Exception {
			// The user data entry is removed only when the device is online and has user data; the
			// engine-level disconnect below runs in every case.
			Device d = device.getDevice();
			if (d.isOnline() && d.getUserData() != null)
				d.getUserData().removeConnectionData(this);
			device.disconnect(sourceIndex, destinationIndex);
		}

		/**
		 * Produces the source parameter, an arrow, the target parameter and a localized suffix
		 * taken from key FBE_CONN.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(getSourceParameter());
			buf.append(" -> ");
			buf.append(getTargetParameter());
			buf.append(Toolbox.getString("FBE_CONN"));
			return buf.toString();
		}

		/**
		 * Reports itself as mapped and not remote in every case.
		 */
		public boolean isMapped() {
			return true;
		}

		public boolean isRemote() {
			return false;
		}

		public void writeXml(Device mod, PrintWriter out) throws Exception {
		}

	}

	/**
	 * Carries a numeric code only; the no-argument super constructor leaves getMessage null, so
	 * the code appears through toString.
	 */
	public static class FbeException extends Exception {

		private final int errorCode;

		public FbeException(int errorCode) {
			this.errorCode = errorCode;
		}

		/**
		 * Prints the localized text under key FBE_ERRCODE_2 followed by the stored code.
		 */
		public String toString() {
			return Toolbox.getString("FBE_ERRCODE_2") + " " + errorCode;
		}

	}

	public static class FbeErrors {

		private static final String DATA_FILE = "com/evlalix/dw1/tools/data/FBE.txt";

		/**
		 * Loaded once, when FbeErrors is first initialized, and shared by every lookupParameter
		 * call.
		 */
		private static final Parameter.ParameterIndex ERROR_PARAMETERS = FileUtilities
				.loadParameters(DATA_FILE, Device.SoftwareVersion.DEFAULT, true);

		/**
		 * Same range as FUNCTION_BLOCK_BASE up to FUNCTION_BLOCK_BASE + FUNCTION_BLOCK_RANGE: 4096
		 * is inside, 5120 is not.
		 */
		public static boolean isFunctionBlockAddress(int address) {
			return (address >= 0x1000) && (address < 0x1400);
		}

		/**
		 * Same range as CONNECTION_INDEX_BASE up to CONNECTION_INDEX_BASE +
		 * CONNECTION_INDEX_RANGE: 32 and 95 are inside, 96 is not.
		 */
		public static boolean isConnectionIndex(int index) {
			return (index >= 32) && (index < 96);
		}

		public static Parameter.ParameterInfo lookupParameter(int address, int param,
				FBE device) {
			// The key puts the address in the upper 16 bits and the parameter in the lower 16, so
			// address 0x1000 with parameter 5 gives 0x10000005; a parameter wider than 16 bits
			// would carry into the address bits.
			return ERROR_PARAMETERS.getInfo((address << 16) + param);
		}

		public static boolean isConnectionError(int error) {
			// Only code 2 counts as a connection error.
			return error == 2;
		}

		/**
		 * Codes 1 to 8 map to their own localized texts; any other code, including 0 or a negative
		 * one, gives the unknown-code text followed by the number.
		 */
		public static String describeError(int error) {
			switch (error) {
			case 1:
				return Toolbox.getString("FBE_ERRCODE_1");
			case 2:
				return Toolbox.getString("FBE_ERRCODE_2");
			case 3:
				return Toolbox.getString("FBE_ERRCODE_3");
			case 4:
				return Toolbox.getString("FBE_ERRCODE_4");
			case 5:
				return Toolbox.getString("FBE_ERRCODE_5");
			case 6:
				return Toolbox.getString("FBE_ERRCODE_6");
			case 7:
				return Toolbox.getString("FBE_ERRCODE_7");
			case 8:
				return Toolbox.getString("FBE_ERRCODE_8");
			default:
				return Toolbox.getString("ERRCODE_UNKNOWN") + " " + error;
			}
		}

	}

	/**
	 * Steps can be changed after construction through setRate and setValue, and equals and
	 * hashCode read the changed fields, so a step must not be changed while it sits in a
	 * hash-based collection.
	 */
	public static class ProgramStep {

		/**
		 * Type codes 0 to 7 fill exactly the 3-bit type field used by encode and the byte
		 * constructor.
		 */
		private static final int TYPE_END = 0;

		private static final int TYPE_EXECUTE = 1;

		private static final int TYPE_CONNECT = 2;

		private static final int TYPE_OUTGOING = 3;

		private static final int TYPE_SETUP_INCOMING = 4;

		private static final int TYPE_SETUP_OUTGOING_1 = 5;

		private static final int TYPE_SETUP_OUTGOING_2 = 6;

		private static final int TYPE_SET = 7;

		/**
		 * Element names read by the Element constructor; writeStep prints the same names as
		 * literals, so renaming a tag means changing both places.
		 */
		private static final String END_TAG = "end";
		
		private static final String EXECUTE_TAG = "execute";
		
		private static final String CONNECT_TAG = "connect";
		
		private static final String OUTGOING_TAG = "outgoing";
		
		private static final String SETUP_INCOMING_TAG = "setup-incoming";
		
		/**
		 * The two setup-outgoing tags are not handled by the Element constructor, because
		 * parseSetupOutgoing reads both elements of the pair together.
		 */
		public static final String SETUP_OUTGOING_1_TAG = "setup-outgoing-1";
		
		public static final String SETUP_OUTGOING_2_TAG = "setup-outgoing-2";
		
		private static final String SET_TAG = "set";

		/**
		 * All fields are zero, so this step encodes to 0.
		 */
		public static final ProgramStep END_STEP = new ProgramStep(
				TYPE_END, 0, 0);

		/**
		 * Executes function kind 1 at relative address 0, that is, absolute address 4096.
		 */
		public static final ProgramStep EXECUTE_FIRST = new ProgramStep(
				TYPE_EXECUTE, 1, 0);

		/**
		 * Sets parameter 4097 (relative 1) to 30; SET_PARAM_B sets the same parameter to 5.
		 */
		public static final ProgramStep SET_PARAM_A = new ProgramStep(TYPE_SET,
				1, 30);

		public static final ProgramStep SET_PARAM_B = new ProgramStep(TYPE_SET,
				1, 5);

		private int type;

		/**
		 * Relative value whose meaning depends on the type: block address, function kind,
		 * connection index, or rate and index packed together.
		 */
		protected int operand;

		protected int argument;
		
		/**
		 * Stores the values unchanged, so callers must already have subtracted the bases.
		 */
		protected ProgramStep(int newType, int func, int arg) {
			type = newType;
			operand = func;
			argument = arg;
		}

		protected ProgramStep(FunctionBlock fb) {
			super();
			type = TYPE_EXECUTE;
			operand = fb.getFunctionKind();
			// Block id 4100 becomes argument 4.
			argument = fb.getBlockId() - 4096;
		}

		// 4-byte step: type in the top 3 bits, 13-bit operand, 16-bit argument
		public ProgramStep(byte[] bin, int offset) {
			super();
			// Masking with 0xFF undoes Java's signed bytes. For bytes 0x22 0x05 0x00 0x10 the type
			// is 1, the operand 0x205 (517) and the argument 16; offset + 3 must lie inside the
			// array.
			type = (bin[offset] & 0xE0) >>> 5;
			operand = (int) (((bin[offset] & 0x1f) << 8) | (((int) bin[offset + 1]) & 0xFF));
			argument = (int) ((((int) bin[offset + 2] & 0xff) << 8) | (((int) bin[offset + 3]) & 0xff));
		}

		public static ProgramStep newExecute(int kind, int fbId) {
			// fbId is absolute, for example 4097 gives argument 1, and kind is stored as it is.
			return new ProgramStep(TYPE_EXECUTE, kind, fbId - 4096);
		}

		public static ProgramStep newSet(int parameterId, int value) {
			// The value is stored whole here, but encode keeps only its low 16 bits.
			return new ProgramStep(TYPE_SET, parameterId - 4096, value);
		}

		public static ProgramStep newConnect(int source, int destination) {
			// Both ends are absolute parameter ids.
			return new ProgramStep(TYPE_CONNECT, source - 4096,
					destination - 4096);
		}

		public static ProgramStep newSetupIncoming(int sourceIndex, int destination) {
			// sourceIndex is stored without subtracting CONNECTION_INDEX_BASE, while
			// getSetupIncomingIndex adds 32, so callers pass an index already relative (0 to 63).
			return new ProgramStep(TYPE_SETUP_INCOMING, sourceIndex,
					destination - 4096);
		}

		public static ProgramStep newOutgoing(int source, int index) {
			// index is stored as given and getOutgoingIndex adds 32 back, so it must already be
			// relative.
			return new ProgramStep(TYPE_OUTGOING, source - 4096, index);
		}

		// operand holds the rate in bits 6..12 and the connection index in bits 0..5
		public static ProgramStep newSetupOutgoing1(int rate, int sourceIndex,
				byte[] address) {
			// The rate keeps 7 bits (0 to 127) and the index 6 bits (0 to 63), which fill the
			// 13-bit operand; rate 10 with index 5 gives (10 << 6) | 5 = 645.
			int arg1 = (int) (((rate & 0x7f) << 6) | (sourceIndex & 0x3f));
			// Checked only when assertions are enabled; a shorter array otherwise fails on the
			// octet reads with an index exception.
			assert address.length == 4;
			// Octets 1 and 2 pack to 0x0102, which is 258.
			int arg2 = (int) (((((int) address[0]) & 0xff) << 8) | (((int) address[1]) & 0xff));
			return new ProgramStep(TYPE_SETUP_OUTGOING_1, arg1, arg2);
		}

		public static ProgramStep newSetupOutgoing2(int destIndex, byte[] address) {
			assert address.length == 4;
			int arg1 = (int) (((((int) address[2]) & 0xff) << 8) | (((int) address[3]) & 0xff));
			// The destination index is stored without subtracting a base, and writeSetupOutgoing
			// prints it unchanged.
			return new ProgramStep(TYPE_SETUP_OUTGOING_2, destIndex, arg1);
		}

		/**
		 * Attributes carry absolute values and the bases are subtracted here; a missing attribute
		 * comes back from DOM as an empty string, so Integer.parseInt throws
		 * NumberFormatException.
		 */
		public ProgramStep(Element elem) throws Exception {
			String tag = elem.getNodeName();
			if (tag.equals(END_TAG)) {
				type = TYPE_END;
				operand = 0;
				argument = 0;
			} else if (tag.equals(EXECUTE_TAG)) {
				type = TYPE_EXECUTE;
				operand = Integer.parseInt(elem.getAttribute("function-block"));
				argument = Integer.parseInt(elem.getAttribute("address")) - 4096;
			} else if (tag.equals(CONNECT_TAG)) {
				type = TYPE_CONNECT;
				operand = Integer.parseInt(elem.getAttribute("source")) - 4096;
				argument = Integer.parseInt(elem.getAttribute("destination")) - 4096;
			} else if (tag.equals(OUTGOING_TAG)) {
				type = TYPE_OUTGOING;
				operand = Integer.parseInt(elem.getAttribute("source")) - 4096;
				// An index of 40 becomes argument 8, and writeStep adds 32 back when saving.
				argument = Integer.parseInt(elem.getAttribute("index")) - 32;
			} else if (tag.equals(SETUP_INCOMING_TAG)) {
				type = TYPE_SETUP_INCOMING;
				operand = Integer.parseInt(elem.getAttribute("index")) - 32;
				argument = Integer.parseInt(elem
						.getAttribute("destination")) - 4096;
			} else if (tag.equals(SET_TAG)) {
				type = TYPE_SET;
				operand = Integer.parseInt(elem.getAttribute("address")) - 4096;
				argument = Integer.parseInt(elem.getAttribute("value"));
			} else {
				throw new Exception("Unrecognized program step: " + tag);
			}
		}

		/**
		 * Appends two steps to list, setup-outgoing-1 then setup-outgoing-2, and the order must be
		 * kept because createOutgoingConnection and writeSetupOutgoing take them as a pair.
		 */
		public static void parseSetupOutgoing(Element setup1,
				Element setup2, List list, Device device) throws Exception {
			assert setup1.getNodeName().equals(SETUP_OUTGOING_1_TAG);
			assert setup2.getNodeName().equals(SETUP_OUTGOING_2_TAG);

			// Only the first-octet attribute is checked; when it is "$local", all four octets come
			// from the device's current local address and the other octet attributes are ignored.
			if (setup1.getAttribute("ip-first-octet").equals("$local")) {
				byte[] address = device.getLocalAddress().getAddress();
				int arg1 = Integer.parseInt(setup1.getAttribute("index")) - 32;
				int arg2 = Integer.parseInt(setup1.getAttribute("period"));
				// Index 37 and period 10 give 5 | (10 << 6) = 645; an index outside 32 to 95
				// wraps, so 96 becomes 0.
				arg1 &= 0x3f;
				arg1 |= (arg2 & 0x7f) << 6;
				arg2 = ((address[0] & 0xff) << 8) | (address[1] & 0xff);
				list.add(new ProgramStep(TYPE_SETUP_OUTGOING_1, arg1, arg2));
				// Taken as written with no base removed, matching how writeSetupOutgoing prints
				// it.
				arg1 = Integer.parseInt(setup2.getAttribute("destination-index"));
				arg2 = ((address[2] & 0xff) << 8) | (address[3] & 0xff);
				list.add(new ProgramStep(TYPE_SETUP_OUTGOING_2, arg1, arg2));
			} else {
				int arg1 = Integer.parseInt(setup1.getAttribute("index")) - 32;
				int arg2 = Integer.parseInt(setup1.getAttribute("period"));
				arg1 &= 0x3f;
				arg1 |= (arg2 & 0x7f) << 6;
				arg2 = ((Integer.parseInt(setup1.getAttribute("ip-first-octet")) & 0xff) << 8)
						| (Integer.parseInt(setup1.getAttribute("ip-second-octet")) & 0xff);
				list.add(new ProgramStep(TYPE_SETUP_OUTGOING_1, arg1, arg2));
				arg1 = Integer.parseInt(setup2.getAttribute("destination-index"));
				arg2 = ((Integer.parseInt(setup2.getAttribute("ip-third-octet")) & 0xff) << 8)
						| (Integer.parseInt(setup2.getAttribute("ip-fourth-octet")) & 0xff);
				list.add(new ProgramStep(TYPE_SETUP_OUTGOING_2, arg1, arg2));
			}
		}

		/**
		 * Compares the full field values, while hashCode uses the masked encode; equal steps
		 * therefore still get equal hashes.
		 */
		public boolean equals(Object other) {
			if (other instanceof ProgramStep) {
				ProgramStep step = (ProgramStep) other;
				return (this.type == step.type)
						&& (this.operand == step.operand)
						&& (this.argument == step.argument);
			}
			return false;
		}

		public int hashCode() {
			return encode();
		}

		public boolean isEnd() {
			return type == TYPE_END;
		}

		public boolean isExecute() {
			return type == TYPE_EXECUTE;
		}

		public boolean isConnect() {
			return type == TYPE_CONNECT;
		}

		public boolean isSetupIncoming() {
			return type == TYPE_SETUP_INCOMING;
		}

		public boolean isOutgoing() {
			return type == TYPE_OUTGOING;
		}

		public boolean isSetupOutgoing1() {
			return type == TYPE_SETUP_OUTGOING_1;
		}

		public boolean isSetupOutgoing2() {
			return type == TYPE_SETUP_OUTGOING_2;
		}

		public boolean isSet() {
			return type == TYPE_SET;
		}

		/**
		 * destination is an absolute address, compared after adding FUNCTION_BLOCK_BASE back to
		 * the stored argument.
		 */
		public boolean isConnectTo(int destination) {
			return (type == TYPE_CONNECT) && ((argument + FUNCTION_BLOCK_BASE) == destination);
		}

		public boolean isSetupIncomingTo(int destination) {
			return (type == TYPE_SETUP_INCOMING) && ((argument + FUNCTION_BLOCK_BASE) == destination);
		}

		public boolean isSetupIncomingIndex(int index) {
			// index is an absolute connection index in the 32 to 95 range.
			return (type == TYPE_SETUP_INCOMING) && ((operand + CONNECTION_INDEX_BASE) == index);
		}

		public boolean isConnectFrom(int source) {
			return (type == TYPE_CONNECT) && ((operand + FUNCTION_BLOCK_BASE) == source);
		}

		public boolean isOutgoingFrom(int source) {
			return (type == TYPE_OUTGOING) && ((operand + FUNCTION_BLOCK_BASE) == source);
		}

		public int encode() {
			// Type 2, operand 3 and argument 7 give 0x40030007; type 7 sets the sign bit, so such
			// codes come out negative.
			return (((type & 7) << 29) | ((operand & 0x1fff) << 16) | ((argument & 0xffff)));
		}

		/**
		 * index is absolute and is turned into an offset from this block's address: argument 2
		 * (block 4098) with index 4100 gives 2, and a negative offset returns false without asking
		 * FunctionBlock.
		 */
		public boolean isExecutableAt(int index, FBE feedbackBits) {
			if (type == TYPE_EXECUTE) {
				index += -FUNCTION_BLOCK_BASE - argument;
				if (index >= 0) {
					return FunctionBlock.isValidIndex(operand, index, feedbackBits);
				}
			}
			return false;
		}

		public boolean matchesConnect(int src, int dest) {
			if (type == TYPE_CONNECT) {
				return (src == (operand + FUNCTION_BLOCK_BASE))
						&& (dest == (argument + FUNCTION_BLOCK_BASE));
			}
			return false;
		}

		/**
		 * Returns -1 for any other step type, and the other getters below do the same, so callers
		 * check for -1 before using the value.
		 */
		public int getConnectSource() {
			if (type == TYPE_CONNECT) {
				return operand + FUNCTION_BLOCK_BASE;
			} else {
				return -1;
			}
		}

		public int getConnectDestination() {
			if (type == TYPE_CONNECT) {
				return argument + FUNCTION_BLOCK_BASE;
			} else {
				return -1;
			}
		}

		public int getSetupIncomingIndex() {
			if (type == TYPE_SETUP_INCOMING) {
				return operand + CONNECTION_INDEX_BASE;
			} else {
				return -1;
			}
		}

		public int getSetupIncomingDestination() {
			if (type == TYPE_SETUP_INCOMING) {
				return argument + FUNCTION_BLOCK_BASE;
			} else {
				return -1;
			}
		}

		/**
		 * Rebuilds the absolute index and destination; returns null for other types.
		 */
		public Connection.DestinationConnection toIncomingConnection(Device device) {
			if (type == TYPE_SETUP_INCOMING) {
				return new Connection.DestinationConnection(device, operand + CONNECTION_INDEX_BASE,
						argument + FUNCTION_BLOCK_BASE);
			} else {
				return null;
			}
		}

		public int getOutgoingIndex() {
			if (type == TYPE_OUTGOING) {
				return argument + CONNECTION_INDEX_BASE;
			} else {
				return -1;
			}
		}

		public int getOutgoingSource() {
			if (type == TYPE_OUTGOING) {
				return operand + FUNCTION_BLOCK_BASE;
			} else {
				return -1;
			}
		}

		/**
		 * Replaces only the rate bits and keeps index bits 0 to 5: operand 645 with setRate(20)
		 * becomes 5 | (20 << 6) = 1285; other types are left unchanged.
		 */
		public void setRate(int rate) {
			if (type == TYPE_SETUP_OUTGOING_1) {
				operand &= 0x3f;
				operand |= (rate & 0x7f) << 6;
			}
		}

		/**
		 * Called on the outgoing step with its setup pair; returns a connection only when the
		 * stored destination index and address equal the given ones, and null otherwise.
		 */
		public Connection.SourceConnection createOutgoingConnection(Device device, ProgramStep step1,
				ProgramStep step2, InetAddress address, int index) {
			if ((type == TYPE_OUTGOING) && (step1.type == TYPE_SETUP_OUTGOING_1)
					&& (step2.type == TYPE_SETUP_OUTGOING_2)) {
				// Ties the outgoing step and its setup pair to the same connection slot.
				assert argument == (step1.operand & 0x3f);
				int destIndex = step2.operand;
				InetAddress destAddress = Device.toInetAddress(step1.argument, step2.argument);
				if (destIndex == index && address.equals(destAddress)) {
					// The rate bits become the period, so operand 645 gives 10.0.
					double period = step1.operand >>> 6;
					return new Connection.SourceConnection(device, argument + CONNECTION_INDEX_BASE,
							operand + FUNCTION_BLOCK_BASE, period, destIndex, destAddress);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		/**
		 * Same as the overload above but without filtering on destination index or address.
		 */
		public Connection.SourceConnection createOutgoingConnection(Device device, ProgramStep step1,
				ProgramStep step2) {
			if ((type == TYPE_OUTGOING) && (step1.type == TYPE_SETUP_OUTGOING_1)
					&& (step2.type == TYPE_SETUP_OUTGOING_2)) {
				assert argument == (step1.operand & 0x3f);
				int index = step2.operand;
				double period = step1.operand >>> 6;
				InetAddress address = Device.toInetAddress(step1.argument, step2.argument);
				return new Connection.SourceConnection(device, argument + CONNECTION_INDEX_BASE,
						operand + FUNCTION_BLOCK_BASE, period, index, address);
			} else {
				return null;
			}
		}

		/**
		 * Both ends are restored to absolute ids; other step types give null.
		 */
		public Connection createConnection(FBE feedbackBits) {
			if (type == TYPE_CONNECT) {
				return new FbeConnection(feedbackBits, operand + FUNCTION_BLOCK_BASE,
						argument + FUNCTION_BLOCK_BASE);
			} else {
				return null;
			}
		}

		/**
		 * True when either end of a connect step is one of the block's parameter ids.
		 */
		public boolean referencesBlock(FunctionBlock block) {
			if (type == TYPE_CONNECT) {
				return block.containsParameterId(operand + FUNCTION_BLOCK_BASE)
						|| block.containsParameterId(argument + FUNCTION_BLOCK_BASE);
			} else {
				return false;
			}
		}

		public boolean usesOutgoingSource(FunctionBlock block) {
			if (type == TYPE_OUTGOING) {
				return block.containsParameterId(operand + FUNCTION_BLOCK_BASE);
			} else {
				return false;
			}
		}

		public boolean usesIncomingDestination(FunctionBlock block) {
			if (type == TYPE_SETUP_INCOMING) {
				return block.containsParameterId(argument + FUNCTION_BLOCK_BASE);
			} else {
				return false;
			}
		}

		public boolean matchesBlock(FunctionBlock block) {
			// Requires both the function kind and the absolute address to match.
			return ((type == TYPE_EXECUTE) && (block.getFunctionKind() == operand) && (block
					.getBlockId() == argument + FUNCTION_BLOCK_BASE));
		}

		public boolean matchesFunctionBlock(FunctionBlock.Definition fbDef) {
			// Matches by kind alone, at any address.
			return (type == TYPE_EXECUTE) && (fbDef.id == operand);
		}

		public FunctionBlock.Definition findBlockInfo(FBE feedbackBits) {
			if (type == TYPE_EXECUTE) {
				return FunctionBlock.getDefinition(operand, feedbackBits);
			} else {
				return null;
			}
		}

		public FunctionBlock resolveBlock(FBE feedbackBits) throws Exception {
			if (type == TYPE_EXECUTE) {
				return feedbackBits.findFunctionBlock(operand,
						argument + FUNCTION_BLOCK_BASE);
			} else {
				return null;
			}
		}

		public FunctionBlock resolveBlockIfIndex(FBE feedbackBits, int index)
				throws Exception {
			// Compares the operand whatever the type, but resolveBlock then returns null for any
			// step that does not execute a block.
			if (operand == index) {
				return resolveBlock(feedbackBits);
			} else {
				return null;
			}
		}

		public FunctionBlock resolveBlockAtAddress(FBE feedbackBits, int id)
				throws Exception {
			// The address test runs for any type; only execute steps get past resolveBlock.
			if ((argument + FUNCTION_BLOCK_BASE) == id) {
				return resolveBlock(feedbackBits);
			} else {
				return null;
			}
		}

		public boolean setsParameter(int param) {
			return (type == TYPE_SET)
					&& (param == (operand + FUNCTION_BLOCK_BASE));
		}

		public int getSetParameterId() {
			// The assertion runs only when assertions are enabled; without it this getter and the
			// two below answer for any type.
			assert type == TYPE_SET;
			return operand + FUNCTION_BLOCK_BASE;
		}

		public Parameter getSetParameter(Device device) {
			assert type == TYPE_SET;
			return device.getParameter(operand + FUNCTION_BLOCK_BASE);
		}

		public int getSetValue() {
			assert type == TYPE_SET;
			return argument;
		}

		/**
		 * Unlike the getters, this refuses non-set steps by throwing instead of asserting.
		 */
		public void setValue(int value) throws Exception {
			if (type == TYPE_SET) {
				argument = value;
			} else {
				throw new Exception("cannot setValue() on Step type " + type);
			}
		}

		/**
		 * Writes one self-closing element, indented by three tabs and with no line end, with
		 * absolute values restored; setup-outgoing steps reach the default branch and throw, so
		 * they must go through writeSetupOutgoing in pairs.
		 */
		public void writeStep(PrintWriter out, FBE device) {
			switch (type) {
			case TYPE_END:
				out.print("\t\t\t");
				out.print('<');
				out.print("end");
				out.print("/>");
				break;
			case TYPE_EXECUTE:
				out.print("\t\t\t");
				out.print('<');
				out.print("execute");
				out.print(" function-block=\"");
				out.print(operand);
				// The function block name is written only when a definition is found; the Element
				// constructor does not read it back.
				FunctionBlock.Definition fbInfo = FunctionBlock.getDefinition(operand, device);
				if (fbInfo != null) {
					out.print("\" function-block-name=\"");
					XmlUtilities.printEscaped(out, fbInfo.name);
				}
				out.print("\" address=\"");
				out.print(argument + FUNCTION_BLOCK_BASE);
				out.print("\"");
				out.print("/>");
				break;
			case TYPE_CONNECT:
				out.print("\t\t\t");
				out.print('<');
				out.print("connect");
				out.print(" source=\"");
				out.print(operand + FUNCTION_BLOCK_BASE);
				out.print("\" destination=\"");
				out.print(argument + FUNCTION_BLOCK_BASE);
				out.print("\"");
				out.print("/>");
				break;
			case TYPE_OUTGOING:
				out.print("\t\t\t");
				out.print('<');
				out.print("outgoing");
				out.print(" source=\"");
				out.print(operand + FUNCTION_BLOCK_BASE);
				out.print("\" index=\"");
				out.print(argument + CONNECTION_INDEX_BASE);
				out.print("\"");
				out.print("/>");
				break;
			case TYPE_SETUP_INCOMING:
				out.print("\t\t\t");
				out.print('<');
				out.print("setup-incoming");
				out.print(" index=\"");
				out.print(operand + CONNECTION_INDEX_BASE);
				out.print("\" destination=\"");
				out.print(argument + FUNCTION_BLOCK_BASE);
				out.print("\"");
				out.print("/>");
				break;
			case TYPE_SET:
				out.print("\t\t\t");
				out.print('<');
				out.print("set");
				out.print(" address=\"");
				out.print(operand + FUNCTION_BLOCK_BASE);
				out.print("\" value=\"");
				out.print(argument);
				out.print("\"");
				out.print("/>");
				break;
			default:
				throw new RuntimeException("unexpected FBE.Step type " + type);
			}
		}

		/**
		 * When both halves of the stored address equal the device's local address, writes "$local"
		 * placeholders, and on reload parseSetupOutgoing puts in whatever local address the device
		 * then reports. The two elements are separated by CRLF, with no line end after the second.
		 */
		public void writeSetupOutgoing(PrintWriter out, ProgramStep step2,
				Device device) {
			assert this.type == TYPE_SETUP_OUTGOING_1;
			assert step2.type == TYPE_SETUP_OUTGOING_2;
			byte[] localaddr = device.getLocalAddress().getAddress();
			int address1 = ((((int) localaddr[0] & 0xff) << 8) | (((int) localaddr[1]) & 0xff));
			int address2 = ((((int) localaddr[2] & 0xff) << 8) | (((int) localaddr[3]) & 0xff));
			if ((address1 == argument) && (address2 == step2.argument)) {
				out.print("\t\t\t");
				out.print('<');
				out.print("setup-outgoing-1");
				out.print(" index=\"");
				// Restores the absolute index from the 6-bit field and the period from the upper 7
				// bits: operand 645 prints index 37 and period 10.
				out.print((operand & 0x3f) + 32);
				out.print("\" period=\"");
				out.print(operand >>> 6);
				out.print("\" ip-first-octet=\"$local\"");
				out.print(" ip-second-octet=\"$local\"");
				out.print("/>");
				out.print("\r\n");
				out.print("\t\t\t");
				out.print('<');
				out.print("setup-outgoing-2");
				out.print(" destination-index=\"");
				out.print(step2.operand);
				out.print("\"");
				out.print(" ip-third-octet=\"$local\"");
				out.print(" ip-fourth-octet=\"$local\"");
				out.print("/>");
			} else {
				out.print("\t\t\t");
				out.print('<');
				out.print("setup-outgoing-1");
				out.print(" index=\"");
				out.print((operand & 0x3f) + 32);
				out.print("\" period=\"");
				out.print(operand >>> 6);
				out.print("\" ip-first-octet=\"");
				// Argument 258 prints octets 1 and 2.
				out.print(argument >>> 8);
				out.print("\"");
				out.print(" ip-second-octet=\"");
				out.print(argument & 0xff);
				out.print("\"");
				out.print("/>");
				out.print("\r\n");
				out.print("\t\t\t");
				out.print('<');
				out.print("setup-outgoing-2");
				out.print(" destination-index=\"");
				out.print(step2.operand);
				out.print("\"");
				out.print(" ip-third-octet=\"");
				out.print(step2.argument >>> 8);
				out.print("\"");
				out.print(" ip-fourth-octet=\"");
				out.print(step2.argument & 0xff);
				out.print("\"");
				out.print("/>");
			}
		}

		public String toString() {
			// Passes no engine, so the name of an execute step depends on how
			// FunctionBlock.getDefinition handles a null engine.
			return describe((FBE) null);
		}

		public String describe(FBE feedbackBits) {
			StringBuffer buf = new StringBuffer();
			switch (type) {
			case TYPE_END:
				buf.append("end");
				return buf.toString();
			case TYPE_EXECUTE:
				buf.append("execute function block ");
				FunctionBlock.Definition fbInfo = FunctionBlock.getDefinition(operand, feedbackBits);
				if (fbInfo != null) {
					buf.append(fbInfo.name);
				} else {
					buf.append(operand);
				}
				buf.append("@");
				buf.append(argument + FUNCTION_BLOCK_BASE);
				return buf.toString();
			case TYPE_CONNECT:
				buf.append("connect from ");
				buf.append(operand + FUNCTION_BLOCK_BASE);
				buf.append(" to ");
				buf.append(argument + FUNCTION_BLOCK_BASE);
				return buf.toString();
			case TYPE_OUTGOING:
				buf.append("send outgoing connection from ");
				buf.append(operand + FUNCTION_BLOCK_BASE);
				buf.append(" via index ");
				buf.append(argument + CONNECTION_INDEX_BASE);
				return buf.toString();
			case TYPE_SETUP_INCOMING:
				buf.append("setup incoming connection index ");
				buf.append(operand + CONNECTION_INDEX_BASE);
				buf.append(" to ");
				buf.append(argument + FUNCTION_BLOCK_BASE);
				return buf.toString();
			// Each setup half shows only its own two octets: operand 645 with argument 258 reads
			// "index 37 with rate 10 at IP address 1.2.x.x".
			case TYPE_SETUP_OUTGOING_1:
				buf.append("setup outgoing connection index ");
				buf.append((operand & 0x3f) + CONNECTION_INDEX_BASE);
				buf.append(" with rate ");
				buf.append(operand >>> 6);
				buf.append(" at IP address ");
				buf.append(argument >>> 8);
				buf.append(".");
				buf.append(argument & 0xff);
				buf.append(".x.x");
				return buf.toString();
			case TYPE_SETUP_OUTGOING_2:
				buf.append("complete setup of outgoing connection to index ");
				buf.append(operand);
				buf.append(" at IP address x.x.");
				buf.append(argument >>> 8);
				buf.append(".");
				buf.append(argument & 0xff);
				return buf.toString();
			case TYPE_SET:
				buf.append("set parameter ");
				buf.append(operand + FUNCTION_BLOCK_BASE);
				buf.append(" to value ");
				buf.append(argument);
				return buf.toString();
			// An unknown type gives an empty string rather than an exception, unlike writeStep.
			default:
				return buf.toString();
			}
		}

	}

}
