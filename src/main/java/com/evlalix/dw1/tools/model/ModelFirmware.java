package com.evlalix.dw1.tools.model;

/**
 * Firmware of a phantom (offline) device: an in-memory image of the interface, made from the
 * device's model. Parameter values live in a DoubleValueMap; the function block engine (when the
 * model carries a CapabilitySet) is an Fbe2000 working on the same values. Names, group and panel
 * texts are kept here as the real firmware keeps them in its configuration page.
 */
public class ModelFirmware extends Firmware {

	private final Device.Model model;
	private final DoubleValueMap values = new DoubleValueMap();
	private FBE blockEngine = null;
	private UserData userData = null;
	private byte[] rawData = new byte[2048];

	private String name = "";
	private String label = "";
	private String description = "";
	private String unit = "";
	private String password = "";
	private boolean locked = false;

	public ModelFirmware(Device device, Device.Model model, int version) {
		super(device, version);
		this.model = model;
		if (model != null && model.attributes != null) {
			blockEngine = new Fbe2000(this, model.attributes, values);
			if (device != null) {
				device.setFbe(blockEngine);
			}
		}
		if ((version & 0xFF00) >= 0x1000) {
			userData = (version & 0xFF00) >= 0x2000 ? new UserData2000(this) : new UserData1000(this);
		}
	}

	public String toString() {
		return "ModelFirmware 0x" + Integer.toHexString(version) + " " + device;
	}

	public Device.Model getModel() {
		return model;
	}

	/** The value map of the image (parameter id -> value). */
	public DoubleValueMap getValues() {
		return values;
	}

	/** Set a parameter's value in the image. */
	public void setParameter(int parameterId, double value) {
		values.setValue(parameterId, value);
	}

	/** A parameter's value in the image, NaN when it was never set. */
	public double getParameter(int parameterId) {
		return values.getValue(parameterId);
	}

	public boolean hasParameter(int parameterId) {
		return values.hasValue(parameterId);
	}

	public int readValue(int parameterId, int index) throws Exception {
		double v = values.getValue(parameterId);
		return Double.isNaN(v) ? 0 : (int) v;
	}

	// a phantom has no serial number on the wire
	public int getParamCount() {
		return 0;
	}

	public String getModelName() {
		return name;
	}

	public void setModelName(String text) throws Exception {
		name = text == null ? "" : text;
	}

	public String getSerial() {
		return password;
	}

	public void setValue(String text, boolean lock) throws Exception {
		password = text == null ? "" : text;
		locked = lock;
	}

	public boolean isLocked() {
		return locked;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String text) throws Exception {
		label = text == null ? "" : text;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String text) throws Exception {
		description = text == null ? "" : text;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String text) throws Exception {
		unit = text == null ? "" : text;
	}

	public boolean isWritable() {
		return true;
	}

	public boolean isEditable() {
		return true;
	}

	public boolean supportsPolling() {
		return false;
	}

	public FBE getBlockInfo() {
		return blockEngine;
	}

	public UserData getUserData() {
		return userData;
	}

	/** The user data bytes of the image. */
	public byte[] getRawData() {
		byte[] copy = new byte[rawData.length];
		System.arraycopy(rawData, 0, copy, 0, rawData.length);
		return copy;
	}

	public void setRawData(byte[] data) throws Exception {
		if (data.length > rawData.length) {
			throw new Exception("user data too long: " + data.length + " > " + rawData.length);
		}
		rawData = new byte[rawData.length];
		System.arraycopy(data, 0, rawData, 0, data.length);
	}

	public int getCounter() {
		return userData == null ? 0 : 2048;
	}

	public int getOutputBase() {
		return (version & 0xFF00) >= 0x1000 ? 32 : 0;
	}

	public int getInputBase() {
		return (version & 0xFF00) >= 0x1000 ? 32 : 0;
	}

	public String getStatusText() throws Exception {
		return "phantom device, firmware 0x" + Integer.toHexString(version) + (model == null ? "" : ", model " + model.id);
	}
}
