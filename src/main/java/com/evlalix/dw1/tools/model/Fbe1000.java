package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.StatusListener;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The function block engine of the 1000 series firmware. The program is a
 * list of steps (FBE.ProgramStep) held in the firmware's program blocks:
 * the first step executes the system block at 4096, execute steps place the
 * other blocks, connect/setup/outgoing steps join their parameters and set
 * steps preset parameter values. Every edit is written to the device at once.
 */
public class Fbe1000 implements FBE {
    /** the most steps the program blocks hold */
    private static final int MAX_STEPS = 512;
    /** the XML element holding the program */
    private static final String XML_TAG = "fbe-program";
    /** event type of a program change (as fired by the firmware) */
    private static final int PROGRAM_CHANGED = 7;

    /** the firmware holding the program */
    protected Firmware firmware;
    /** parameter values of an engine without a device behind it, or null */
    protected DoubleValueMap listener;
    /** the listeners of this engine */
    protected DEvent.EventDispatcher events;

    /** the program, without its end step */
    private ArrayList steps = new ArrayList();
    /** the blocks executed by the program, in program order */
    private ArrayList blocks = new ArrayList();
    /** whether the program was changed here since it was read */
    private boolean modified = false;
    /** whether the device's program could not be read in full; edits are refused until it is */
    private boolean unread = false;

    public Fbe1000(Firmware firmware) {
        this.firmware = firmware;
        events = new DEvent.EventDispatcher(this);
        rebuildBlocks();
    }

    protected Fbe1000() {
    }

    public String toString() {
        return new StringBuffer().append("FBE1000 ").append(firmware == null ? null : firmware.device).toString();
    }

    // ---------------------------------------------------------------- program

    /** The step that follows the system block in a cleared program. */
    protected FBE.ProgramStep getEndStep() {
        return FBE.ProgramStep.SET_PARAM_A;
    }

    /** Reads the program from the firmware again and rebuilds the list of blocks. */
    public synchronized void rebuildBlocks() {
        ArrayList list = new ArrayList();
        if (firmware != null) {
            try {
                for (int i = 0; i < MAX_STEPS; ++i) {
                    FBE.ProgramStep step = firmware.getBlockInfoAt(i);
                    if (step == null || step.isEnd()) {
                        break;
                    }
                    list.add(step);
                }
            } catch (RuntimeException ex) {
                Toolbox.logException(ex);
                unread = true;
                return; // keep the program held so far rather than a part of it
            }
        }
        if (list.isEmpty()) {
            list.add(FBE.ProgramStep.EXECUTE_FIRST);
            list.add(getEndStep());
        }
        steps = list;
        unread = false;
        modified = false;
        buildBlocks();
    }

    /** Rebuilds the block list from the execute steps. */
    private void buildBlocks() {
        ArrayList found = new ArrayList();
        for (Iterator i = steps.iterator(); i.hasNext(); ) {
            FBE.ProgramStep step = (FBE.ProgramStep)i.next();
            if (!step.isExecute()) {
                continue;
            }
            try {
                FunctionBlock block = step.resolveBlock(this);
                if (block != null) {
                    found.add(block);
                    if (listener != null) {
                        block.fillValues(listener);
                    }
                }
            } catch (Exception ex) {
                Toolbox.logException(ex);
            }
        }
        blocks = found;
        if (listener != null) {
            // without a device, the values the program presets are the values
            for (Iterator i = steps.iterator(); i.hasNext(); ) {
                FBE.ProgramStep step = (FBE.ProgramStep)i.next();
                if (step.isSet()) {
                    listener.setValue(step.getSetParameterId(), step.getSetValue());
                }
            }
        }
    }

    /** Takes a changed program: rebuilds the blocks, writes it to the device and tells the listeners. */
    private void programChanged(ArrayList newSteps) throws Exception {
        synchronized (this) {
            if (unread) {
                throw new Exception("the device's program could not be read in full");
            }
            steps = newSteps;
            modified = true;
            buildBlocks();
        }
        commit();
    }

    public List getConnections() {
        return new ArrayList(steps);
    }

    public List getSteps() {
        return new ArrayList(blocks);
    }

    public synchronized void applySteps(Collection collection) {
        // the 1000 series has no capability settings that hide parameters: all stay
    }

    public synchronized void appendSteps(List list) {
        try {
            ArrayList newSteps = new ArrayList(steps);
            newSteps.addAll(list);
            programChanged(newSteps);
        } catch (Exception ex) {
            Toolbox.showException(ex);
        }
    }

    /** Inserts the steps right after the system block. */
    public synchronized void insertSteps(List list) {
        try {
            ArrayList newSteps = new ArrayList(steps);
            newSteps.addAll(Math.min(1, newSteps.size()), list);
            programChanged(newSteps);
        } catch (Exception ex) {
            Toolbox.showException(ex);
        }
    }

    /** Overwrites the steps from the given index on with the list. */
    public synchronized void setStepsAt(int index, List list) {
        try {
            ArrayList newSteps = new ArrayList(steps);
            for (int i = 0; i < list.size(); ++i) {
                if (index + i < newSteps.size()) {
                    newSteps.set(index + i, list.get(i));
                } else {
                    newSteps.add(list.get(i));
                }
            }
            programChanged(newSteps);
        } catch (Exception ex) {
            Toolbox.showException(ex);
        }
    }

    /** Replaces the steps from the given index to the end with the list. */
    public synchronized void replaceSteps(int start, List list) {
        try {
            ArrayList newSteps = new ArrayList(steps.subList(0, Math.min(start, steps.size())));
            newSteps.addAll(list);
            programChanged(newSteps);
        } catch (Exception ex) {
            Toolbox.showException(ex);
        }
    }

    /** A set step for each value, in the order of the parameter ids. */
    public List convertValues(double[] values) {
        int[] ids = getParameterIds();
        ArrayList list = new ArrayList();
        for (int i = 0; i < values.length && i < ids.length; ++i) {
            if (!Double.isNaN(values[i])) {
                list.add(FBE.ProgramStep.newSet(ids[i], (int)Math.round(values[i])));
            }
        }
        return list;
    }

    /** Writes the program to the device (an engine without a device only tells its listeners). */
    public void commit() throws Exception {
        List list;
        synchronized (this) {
            list = new ArrayList(steps);
        }
        if (listener == null && firmware != null) {
            firmware.downloadProgram(list);
            synchronized (this) {
                modified = false;
            }
        }
        fireEvent(new DEvent(this, PROGRAM_CHANGED));
    }

    /** Clears the program down to the system block (the user data is cleared apart, see ClearDeviceDialog). */
    public void reset() throws Exception {
        ArrayList newSteps = new ArrayList();
        newSteps.add(FBE.ProgramStep.EXECUTE_FIRST);
        newSteps.add(getEndStep());
        unread = false; // a whole new program
        programChanged(newSteps);
    }

    public boolean isModified() {
        return modified;
    }

    public synchronized boolean isEmpty() {
        for (Iterator i = blocks.iterator(); i.hasNext(); ) {
            if (!((FunctionBlock)i.next()).isSystemBlock()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasWritableSteps() {
        Device device = getDevice();
        if (device != null && device.isReadOnly()) {
            return false;
        }
        return listener != null || firmware instanceof Firmware1000;
    }

    // ---------------------------------------------------------------- identity

    public Firmware getFirmware() {
        return firmware;
    }

    public Device getDevice() {
        return firmware == null ? null : firmware.device;
    }

    private UserData getUserData() {
        Device device = getDevice();
        return device == null ? null : device.getUserData();
    }

    public String getName() {
        return toString();
    }

    /** The engine period: the value of the system block's rate parameter. */
    public double getRate() {
        Parameter parameter = getParameter(FUNCTION_BLOCK_BASE + 1);
        return parameter == null ? Double.NaN : parameter.getDoubleValue();
    }

    /** The number of connection indexes of the engine. */
    public int getConnectionCount() {
        return CONNECTION_INDEX_RANGE;
    }

    // the 1000 series stores no capability settings
    protected int getCapabilityFlags() {
        return 0;
    }

    protected int getOwnerId() {
        return 0;
    }

    protected int getHardwareFlags() {
        return 0;
    }

    protected int getProtocolFlags() {
        return 0;
    }

    public CapabilitySet getSettings() {
        return new CapabilitySet(getCapabilityFlags(), getOwnerId(), getHardwareFlags(), getProtocolFlags());
    }

    /** There are no capabilities to edit on this engine. */
    public boolean verify() throws Exception {
        return false;
    }

    public void configure(Component comp) throws Exception {
        JOptionPane.showMessageDialog(comp, describe(), getName(), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Why the upgrade bits cannot be applied: the 1000 series takes no upgrades. */
    public String getParameterName(int upgrades) {
        return Toolbox.getString("ERR_HW_NOT_CAPABLE");
    }

    public void linkBlocks(int capabilities, int upgrades) throws Exception {
        throw new Exception(Toolbox.getString("ERR_HW_NOT_CAPABLE"));
    }

    public boolean supports(Parameter param) {
        return true;
    }

    // ---------------------------------------------------------------- blocks

    public synchronized int getBlockCount() {
        return blocks.size();
    }

    public synchronized int[] getParameterIds() {
        int n = 0;
        for (Iterator i = blocks.iterator(); i.hasNext(); ) {
            n += ((FunctionBlock)i.next()).getParameterCount();
        }
        int[] ids = new int[n];
        int k = 0;
        for (Iterator i = blocks.iterator(); i.hasNext(); ) {
            FunctionBlock block = (FunctionBlock)i.next();
            for (int j = 0; j < block.getParameterCount(); ++j) {
                ids[k++] = block.getBlockId() + j;
            }
        }
        return ids;
    }

    public Parameter getParameter(int id) {
        FunctionBlock block = findBlockFor(id);
        return block == null ? null : block.getParameter(id);
    }

    /** The block holding the parameter id, or null. */
    private synchronized FunctionBlock findBlockFor(int id) {
        for (Iterator i = blocks.iterator(); i.hasNext(); ) {
            FunctionBlock block = (FunctionBlock)i.next();
            if (block.containsParameterId(id)) {
                return block;
            }
        }
        return null;
    }

    /** The block at the given address, or null. */
    public synchronized FunctionBlock getBlockAt(int address) {
        for (Iterator i = blocks.iterator(); i.hasNext(); ) {
            FunctionBlock block = (FunctionBlock)i.next();
            if (block.getBlockId() == address) {
                return block;
            }
        }
        return null;
    }

    public synchronized boolean containsBlock(FunctionBlock block) {
        return blocks.contains(block);
    }

    /** The block of this kind at this address: the one in the program, or a new one. */
    public synchronized FunctionBlock findFunctionBlock(int kind, int address) throws Exception {
        for (Iterator i = blocks.iterator(); i.hasNext(); ) {
            FunctionBlock block = (FunctionBlock)i.next();
            if (block.getBlockId() == address && block.getFunctionKind() == kind) {
                return block;
            }
        }
        FunctionBlock.Definition definition = FunctionBlock.getDefinition(kind, this);
        if (definition == null) {
            throw new Exception("unknown function block " + kind + " at " + address);
        }
        return new FunctionBlock(this, definition, address);
    }

    /** Whether the block may be placed in this engine (the menus list these). */
    public boolean isConnectable(FunctionBlock.Definition fbDef) {
        return fbDef.protection.isEditable() && fbDef.protection.isVisible() && fbDef.isEnabled()
            && fbDef != FunctionBlock.getDefinition(FunctionBlock.SYSTEM_KIND, this);
    }

    /** Whether one more block of this definition can be added now. */
    public boolean isUsed(FunctionBlock.Definition fbDef) {
        if (!isConnectable(fbDef) || !hasWritableSteps()) {
            return false;
        }
        try {
            getFunctionBlockIndex(fbDef.parameterCount);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public FunctionBlock.BlockComboModel createBlock(boolean displayAll) {
        return FunctionBlock.categorize(this, displayAll);
    }

    /** Whether the ids [address, address + count) lie in the block range and are free. */
    private synchronized boolean isFree(int address, int count) {
        if (address < FUNCTION_BLOCK_BASE || address + count > FUNCTION_BLOCK_BASE + FUNCTION_BLOCK_RANGE) {
            return false;
        }
        for (Iterator i = blocks.iterator(); i.hasNext(); ) {
            FunctionBlock block = (FunctionBlock)i.next();
            int start = block.getBlockId();
            int end = start + block.getParameterCount();
            if (address < end && start < address + count) {
                return false;
            }
        }
        return true;
    }

    /** The lowest free address for a block with this many parameters. */
    public synchronized int getFunctionBlockIndex(int count) throws Exception {
        for (int address = FUNCTION_BLOCK_BASE; address + count <= FUNCTION_BLOCK_BASE + FUNCTION_BLOCK_RANGE; ++address) {
            if (isFree(address, count)) {
                return address;
            }
        }
        throw new Exception("no free function block address");
    }

    /** Checks that a block with this many parameters can be placed at the chosen address. */
    public synchronized void moveBlock(int address, int count) throws Exception {
        if (!isFree(address, count)) {
            throw new Exception("function block address in use: " + address);
        }
    }

    public void addBlock(FunctionBlock block) throws Exception {
        ArrayList newSteps;
        synchronized (this) {
            if (!isFree(block.getBlockId(), block.getParameterCount())) {
                throw new Exception("function block address in use: " + block.getBlockId());
            }
            newSteps = new ArrayList(steps);
            newSteps.add(FBE.ProgramStep.newExecute(block.getFunctionKind(), block.getBlockId()));
        }
        programChanged(newSteps);
    }

    /** The program without the steps that go; an outgoing connection's step takes its two setup steps with it. */
    private synchronized ArrayList stepsWithout(java.util.function.Predicate<FBE.ProgramStep> gone,
            java.util.function.Predicate<FBE.ProgramStep> outgoing) {
        ArrayList newSteps = new ArrayList();
        for (int i = 0; i < steps.size(); ++i) {
            FBE.ProgramStep step = (FBE.ProgramStep)steps.get(i);
            if (gone.test(step)) {
                continue;
            }
            if (outgoing.test(step)) {
                i += 2; // with its two setup steps
                continue;
            }
            newSteps.add(step);
        }
        return newSteps;
    }

    public void removeBlock(FunctionBlock block) throws Exception {
        programChanged(stepsWithout(
                step -> step.matchesBlock(block) || step.referencesBlock(block) || step.usesIncomingDestination(block),
                step -> step.usesOutgoingSource(block)));
        if (listener != null) {
            block.removeValues(listener);
        }
        UserData userData = getUserData();
        if (userData != null) {
            userData.removeFunctionBlock(block);
        }
    }

    public void removeBlockAt(int address) throws Exception {
        FunctionBlock block = getBlockAt(address);
        if (block != null) {
            removeBlock(block);
        }
    }

    /** Swaps the places of the two blocks in the execution order. */
    public void swapBlocks(FunctionBlock block1, FunctionBlock block2) throws Exception {
        ArrayList newSteps;
        synchronized (this) {
            newSteps = new ArrayList(steps);
            int i1 = -1;
            int i2 = -1;
            for (int i = 0; i < newSteps.size(); ++i) {
                FBE.ProgramStep step = (FBE.ProgramStep)newSteps.get(i);
                if (step.matchesBlock(block1)) {
                    i1 = i;
                } else if (step.matchesBlock(block2)) {
                    i2 = i;
                }
            }
            if (i1 < 0 || i2 < 0) {
                throw new Exception("block not in the program: " + (i1 < 0 ? block1 : block2));
            }
            Object step1 = newSteps.get(i1);
            newSteps.set(i1, newSteps.get(i2));
            newSteps.set(i2, step1);
        }
        programChanged(newSteps);
    }

    // ---------------------------------------------------------------- connections and values

    /** The incoming connection set up at the connection index, or null. */
    public synchronized Connection.DestinationConnection getSourceAt(int index) {
        for (Iterator i = steps.iterator(); i.hasNext(); ) {
            FBE.ProgramStep step = (FBE.ProgramStep)i.next();
            if (step.isSetupIncomingIndex(index)) {
                return step.toIncomingConnection(getDevice());
            }
        }
        return null;
    }

    /** The outgoing connection sending to the index at the address, or null. */
    public synchronized Connection.SourceConnection findOutgoing(InetAddress address, int index) {
        for (int i = 0; i + 2 < steps.size(); ++i) {
            FBE.ProgramStep step = (FBE.ProgramStep)steps.get(i);
            if (step.isOutgoing()) {
                Connection.SourceConnection c = step.createOutgoingConnection(getDevice(),
                    (FBE.ProgramStep)steps.get(i + 1), (FBE.ProgramStep)steps.get(i + 2), address, index);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Puts the steps of an outgoing connection to the index at the address in the program, replacing an old one. */
    public void addOutgoing(InetAddress address, int index, List list) {
        try {
            ArrayList newSteps = withoutOutgoing(address, index);
            newSteps.addAll(list);
            programChanged(newSteps);
        } catch (Exception ex) {
            Toolbox.showException(ex);
        }
    }

    /** The program without the outgoing connection to the index at the address. */
    private synchronized ArrayList withoutOutgoing(InetAddress address, int index) {
        ArrayList newSteps = new ArrayList();
        for (int i = 0; i < steps.size(); ++i) {
            FBE.ProgramStep step = (FBE.ProgramStep)steps.get(i);
            if (step.isOutgoing() && i + 2 < steps.size()
                && step.createOutgoingConnection(getDevice(), (FBE.ProgramStep)steps.get(i + 1),
                    (FBE.ProgramStep)steps.get(i + 2), address, index) != null) {
                i += 2;
                continue;
            }
            newSteps.add(step);
        }
        return newSteps;
    }

    /** Sends the parameter to the index at the address, updatesPerMinute times a minute. */
    public void setOutgoingParameter(Parameter param, double updatesPerMinute, int index, InetAddress address) throws Exception {
        int slot = -1;
        synchronized (this) {
            for (int n = 0; n < CONNECTION_INDEX_RANGE && slot < 0; ++n) {
                boolean used = false;
                for (Iterator i = steps.iterator(); i.hasNext(); ) {
                    FBE.ProgramStep step = (FBE.ProgramStep)i.next();
                    if (step.getOutgoingIndex() == n + CONNECTION_INDEX_BASE || step.isSetupIncomingIndex(n + CONNECTION_INDEX_BASE)) {
                        used = true;
                        break;
                    }
                }
                if (!used) {
                    slot = n;
                }
            }
        }
        if (slot < 0) {
            throw new Exception("no free function block address");
        }
        int rate = (int)Math.max(1, Math.min(127, Math.round(updatesPerMinute)));
        byte[] bytes = address.getAddress();
        ArrayList list = new ArrayList();
        list.add(FBE.ProgramStep.newOutgoing(param.id, slot));
        list.add(FBE.ProgramStep.newSetupOutgoing1(rate, slot, bytes));
        list.add(FBE.ProgramStep.newSetupOutgoing2(index, bytes));
        ArrayList newSteps = withoutOutgoing(address, index);
        newSteps.addAll(list);
        programChanged(newSteps);
    }

    /** Connects the source parameter to the destination; a destination has one source. */
    public void linkParameters(Parameter source, Parameter dest) throws Exception {
        ArrayList newSteps = stepsWithout(step -> step.isConnectTo(dest.id), step -> false);
        newSteps.add(FBE.ProgramStep.newConnect(source.id, dest.id));
        programChanged(newSteps);
    }

    /** Removes the connection from source to destination. */
    public void disconnect(int source, int destination) throws Exception {
        programChanged(stepsWithout(step -> step.matchesConnect(source, destination), step -> false));
    }

    /** Removes every connection to or from the parameter. */
    public void removeConnection(int param) throws Exception {
        programChanged(stepsWithout(
                step -> step.isConnectTo(param) || step.isConnectFrom(param) || step.isSetupIncomingTo(param),
                step -> step.isOutgoingFrom(param)));
    }

    /** The value the program presets for the parameter, or the given default. */
    public synchronized int readParameter(int param, int dflt) throws Exception {
        for (Iterator i = steps.iterator(); i.hasNext(); ) {
            FBE.ProgramStep step = (FBE.ProgramStep)i.next();
            if (step.setsParameter(param)) {
                return step.getSetValue();
            }
        }
        return dflt;
    }

    /** Presets the parameter to the value in the program. */
    public void setParameterValue(int param, double value) throws Exception {
        ArrayList newSteps = stepsWithout(step -> step.setsParameter(param), step -> false);
        newSteps.add(FBE.ProgramStep.newSet(param, (int)Math.round(value)));
        if (listener != null) {
            listener.setValue(param, value);
        }
        programChanged(newSteps);
    }

    /** Drops the preset of the parameter from the program. */
    public void removeParameter(int param) throws Exception {
        programChanged(stepsWithout(step -> step.setsParameter(param), step -> false));
    }

    // ---------------------------------------------------------------- files

    public synchronized void writeXml(PrintWriter out) throws Exception {
        out.print("\t\t<" + XML_TAG + ">");
        out.print("\r\n");
        for (int i = 0; i < steps.size(); ++i) {
            FBE.ProgramStep step = (FBE.ProgramStep)steps.get(i);
            if (step.isSetupOutgoing1() && i + 1 < steps.size()) {
                step.writeSetupOutgoing(out, (FBE.ProgramStep)steps.get(++i), getDevice());
            } else {
                step.writeStep(out, this);
            }
            out.print("\r\n");
        }
        out.print("\t\t</" + XML_TAG + ">");
        out.print("\r\n");
    }

    /** Reads the program written by writeXml (the element itself or its parent) and writes it to the device. */
    public void load(Element elem, StatusListener lsnr) throws Exception {
        if (!elem.getNodeName().equals(XML_TAG)) {
            NodeList list = elem.getElementsByTagName(XML_TAG);
            if (list.getLength() == 0) {
                return;
            }
            elem = (Element)list.item(0);
        }
        ArrayList newSteps = new ArrayList();
        NodeList children = elem.getChildNodes();
        Element pending = null;
        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element)node;
            try {
                if (child.getNodeName().equals(FBE.ProgramStep.SETUP_OUTGOING_1_TAG)) {
                    pending = child;
                } else if (child.getNodeName().equals(FBE.ProgramStep.SETUP_OUTGOING_2_TAG)) {
                    if (pending != null) {
                        FBE.ProgramStep.parseSetupOutgoing(pending, child, newSteps, getDevice());
                    }
                    pending = null;
                } else {
                    FBE.ProgramStep step = new FBE.ProgramStep(child);
                    if (step.isEnd()) {
                        break;
                    }
                    newSteps.add(step);
                }
            } catch (Exception ex) {
                if (lsnr == null) {
                    throw ex;
                }
                lsnr.reportError(ex);
            }
        }
        if (newSteps.isEmpty()) {
            newSteps.add(FBE.ProgramStep.EXECUTE_FIRST);
            newSteps.add(getEndStep());
        }
        unread = false; // a whole new program
        programChanged(newSteps);
    }

    public String serialize() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writeXml(pw);
        pw.flush();
        return sw.toString();
    }

    public void copyFrom(FBE other) throws Exception {
        unread = false; // a whole new program
        programChanged(new ArrayList(other.getConnections()));
    }

    public synchronized String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("-- Function Block Engine ---------------------------------\n");
        for (int i = 0; i < steps.size(); ++i) {
            buffer.append(i);
            buffer.append(": ");
            buffer.append(((FBE.ProgramStep)steps.get(i)).describe(this));
            buffer.append("\n");
        }
        buffer.append(blocks.size());
        buffer.append(" blocks, ");
        buffer.append(steps.size());
        buffer.append(" steps\n\n");
        return buffer.toString();
    }

    // ---------------------------------------------------------------- events

    public boolean addListener(DEvent.EventListener2 l) {
        return events.addListener(l);
    }

    public boolean removeListener(DEvent.EventListener2 l) {
        return events.removeListener(l);
    }

    /** Passes the event on; a change reported by the firmware rereads the program first. */
    public void fireEvent(DEvent e) {
        if (firmware != null && e.getSource() == firmware && e.getType() == PROGRAM_CHANGED) {
            rebuildBlocks();
        }
        events.fireEvent(e);
    }

    public void fireUpdate() {
        events.fireEvent(new DEvent(this, PROGRAM_CHANGED));
    }
}
