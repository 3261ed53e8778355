/*
 * Connection models a link from a source Parameter to a target Parameter and has three kinds. A
 * SourceConnection is held by the sending device and a DestinationConnection by the receiving one;
 * each finds its counterpart in DeviceDirectory by device address and ref, and answers its missing
 * endpoint, period and removal through that counterpart. A FixedConnection holds both parameters
 * directly and cannot be changed. The base class supplies text descriptions, a context popup menu
 * and Transferable support for clipboard or drag transfer. Static members hold a shared event
 * dispatcher and a "pending parameter": setPendingParameter starts a connection from one parameter
 * and applyPendingParameter finishes it on another.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.ui.DMenuItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.net.InetAddress;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public abstract class Connection extends DiagramTool implements Transferable {
    /**
     * Flag read and written only through isMarked and setMarked; it starts false and nothing else
     * here changes it.
     */
    private boolean marked;
    /**
     * Upper bound applied by computeRawPeriod; 0x3e8 is 1000.
     */
    private static final int MAX_RATIO = 0x3e8;
    /**
     * Flavor whose representation class is Connection itself; getTransferData returns the
     * connection object for it.
     */
    public static DataFlavor FLAVOR;
    /**
     * Order reported by getTransferDataFlavors: this class's own flavor first, then the two text
     * flavors.
     */
    private static DataFlavor FLAVORS[];
    /**
     * One dispatcher shared by every connection; addListener, removeListener and fireEvent all
     * delegate to it.
     */
    private static DEvent.EventDispatcher listeners;
    /**
     * Source parameter remembered between setPendingParameter and applyPendingParameter;
     * getPendingParameter drops it once its device is no longer in DeviceDirectory.
     */
    private static Parameter pendingParameter;

    public Connection() {
        marked = false;
    }

    public abstract Parameter getSourceParameter();

    public abstract Parameter getTargetParameter();

    /**
     * Period in milliseconds, as toString and describe print it with an "ms" suffix.
     */
    public abstract double getPeriod();

    /**
     * A subclass that returns true must also override setPeriod, which throws here; buildPopupMenu
     * offers the change-period item only when this returns true.
     */
    public boolean isPeriodEditable() {
        return false;
    }

    public void setPeriod(double d) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Here removal only disconnects this side; SourceConnection and DestinationConnection also
     * disconnect their counterpart.
     */
    public void removeConnection() throws Exception {
        disconnect();
    }

    public void disconnect() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Pairs two connection objects as the same link; the base never matches, and subclasses
     * compare ref with the device address, or both parameters.
     */
    public boolean matches(Connection connection) {
        return false;
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * For the remote halves one endpoint comes from a DeviceDirectory lookup, so a missing
     * counterpart makes this false.
     */
    public boolean isComplete() {
        return getSourceParameter() != null && getTargetParameter() != null;
    }

    public boolean isShared() {
        return false;
    }

    public void setMarked(boolean flag) {
        marked = flag;
    }

    public String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        Parameter parameter = getSourceParameter();
        if (parameter != null) {
            stringbuffer.append(parameter.getQualifiedName());
        } else {
            stringbuffer.append("?");
        }
        stringbuffer.append(" @");
        stringbuffer.append(getPeriod());
        stringbuffer.append("ms -> ");
        Parameter parameter1 = getTargetParameter();
        if (parameter1 != null) {
            stringbuffer.append(parameter != null ? parameter1.getNameRelativeTo(parameter.device) : parameter1.getQualifiedName());
        } else {
            stringbuffer.append(getEndpointLabel());
        }
        return stringbuffer.toString();
    }

    /**
     * Like toString, but both names are relative to the given device, and the period is dropped
     * when the source is unknown, giving "? -> target".
     */
    public String describe(Device device) {
        StringBuffer stringbuffer = new StringBuffer();
        Parameter parameter = getSourceParameter();
        if (parameter != null) {
            stringbuffer.append(parameter.getNameRelativeTo(device));
            stringbuffer.append(" @");
            stringbuffer.append(getPeriod());
            stringbuffer.append("ms -> ");
        } else {
            stringbuffer.append("? -> ");
        }
        Parameter parameter1 = getTargetParameter();
        if (parameter1 != null) {
            stringbuffer.append(parameter1.getNameRelativeTo(device));
        } else {
            stringbuffer.append(getEndpointLabel());
        }
        return stringbuffer.toString();
    }

    /**
     * Label for an unknown target; SourceConnection extends it with the remote address and ref.
     */
    public String getEndpointLabel() {
        return "?";
    }

    /**
     * Writes nothing; the two remote subclasses each write one element line.
     */
    public void writeXml(Device device, PrintWriter printwriter) throws Exception {
    }

    // Period as a multiple of the base period, limited to 1..1000
    protected static int computeRawPeriod(double d, double d1) {
        // Example: period 25 with base 10 rounds 2.5 up to 3; period 4 with base 10 rounds to 0
        // and becomes 1; period 20000 with base 10 gives 2000, which is clipped to 1000.
        int i = (int) Math.round(d / d1);
        if (i > MAX_RATIO) {
            i = MAX_RATIO;
        }
        if (i == 0) {
            i = 1;
        }
        return i;
    }

    /**
     * Compares device references, not addresses; false when either endpoint is unknown.
     */
    public boolean isSameDevice() {
        Parameter parameter = getSourceParameter();
        if (parameter == null) {
            return false;
        }
        Parameter parameter1 = getTargetParameter();
        if (parameter1 == null) {
            return false;
        }
        return parameter.device == parameter1.device;
    }

    public abstract boolean isRemote();

    public abstract boolean isMapped();

    /**
     * Used by isMapped in both remote subclasses, with ref or index; a mapped connection is
     * skipped by writeXml.
     */
    public static boolean isSkipped(int i) {
        return FBE.FbeErrors.isConnectionIndex(i);
    }

    public JPopupMenu createPopupMenu(MouseEvent mouseevent) {
        return buildPopupMenu(mouseevent, null);
    }

    /**
     * Items in order: title, optional change-period, optional delete, optional action, the
     * caller's extra item, a separator, then jump items for the source and then the target.
     */
    public JPopupMenu buildPopupMenu(MouseEvent mouseevent, DMenuItem dmenuitem) {
        JPopupMenu jpopupmenu = new JPopupMenu();
        Parameter parameter = getSourceParameter();
        Parameter parameter1 = getTargetParameter();
        jpopupmenu.add(new DMenuItem.ConnectionTitleItem(this));
        // Change period needs a known source and protection allowing both endpoints; the target
        // may be unknown. The item is enabled only when the source device is unlocked.
        if (isPeriodEditable() && parameter != null && parameter.info.protection.allows(parameter) && (parameter1 == null || parameter1.info.protection.allows(parameter1))) {
            jpopupmenu.add(new DMenuItem.ChangePeriodItem(this, mouseevent.getComponent(), isActive(parameter)));
        }
        // Delete appears when protection allows every known endpoint, and is enabled only when no
        // known endpoint's device is locked.
        if ((parameter == null || parameter.info.protection.allows(parameter)) && (parameter1 == null || parameter1.info.protection.allows(parameter1))) {
            jpopupmenu.add(new DMenuItem.DeleteConnectionItem(this, (parameter == null || !parameter.device.isLocked()) && (parameter1 == null || !parameter1.device.isLocked())));
        }
        if (DSFD.isFromFunctionPanel(mouseevent)) {
            // The action item is enabled by the target device's lock state, or by the source's
            // when the target is unknown.
            jpopupmenu.add(new DMenuItem.ConnectionActionItem(this, mouseevent.getComponent(), parameter1 != null ? isActive(parameter1) : isActive(parameter)));
        }
        if (dmenuitem != null) {
            jpopupmenu.add(dmenuitem);
        }
        jpopupmenu.addSeparator();
        if (parameter != null) {
            // A single URL adds one item labelled MENU_PARM_JUMP_IN; several URLs go into a
            // submenu with one item each; a null or empty result adds nothing.
            DContext.UrlContext aurlcontext[] = Toolbox.getParameterUrls(parameter);
            if (aurlcontext != null && aurlcontext.length > 0) {
                if (aurlcontext.length == 1) {
                    jpopupmenu.add(new DMenuItem.TargetJumpMenuItem(Toolbox.getString("MENU_PARM_JUMP_IN"), parameter, aurlcontext[0]));
                } else {
                    JMenu jmenu = new JMenu(Toolbox.getString("MENU_PARM_JUMP_IN_SUBMENU"));
                    for (int i = 0; i < aurlcontext.length; i++) {
                        jmenu.add(new DMenuItem.TargetJumpMenuItem(parameter, aurlcontext[i]));
                    }

                    jpopupmenu.add(jmenu);
                }
            }
        }
        if (parameter1 != null) {
            // Same handling for the target, using the JUMP_OUT strings.
            DContext.UrlContext aurlcontext1[] = Toolbox.getParameterUrls(parameter1);
            if (aurlcontext1 != null && aurlcontext1.length > 0) {
                if (aurlcontext1.length == 1) {
                    jpopupmenu.add(new DMenuItem.TargetJumpMenuItem(Toolbox.getString("MENU_PARM_JUMP_OUT"), parameter1, aurlcontext1[0]));
                } else {
                    JMenu jmenu1 = new JMenu(Toolbox.getString("MENU_PARM_JUMP_OUT_SUBMENU"));
                    for (int j = 0; j < aurlcontext1.length; j++) {
                        jmenu1.add(new DMenuItem.TargetJumpMenuItem(parameter1, aurlcontext1[j]));
                    }

                    jpopupmenu.add(jmenu1);
                }
            }
        }
        return jpopupmenu;
    }

    /**
     * False for a null parameter as well as for a locked device.
     */
    private boolean isActive(Parameter parameter) {
        return parameter != null && !parameter.device.isLocked();
    }

    public final DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    /**
     * Accepts exactly the three flavors held in FLAVORS.
     */
    public final boolean isDataFlavorSupported(DataFlavor dataflavor) {
        if (dataflavor.equals(FLAVOR)) {
            return true;
        }
        if (dataflavor.equals(DataFlavor.stringFlavor)) {
            return true;
        }
        return dataflavor.equals(DataFlavor.getTextPlainUnicodeFlavor());
    }

    /**
     * This class's own flavor yields the connection itself and the string flavor yields
     * toString(). The plain-text Unicode flavor yields toString() encoded with Java's "Unicode"
     * charset, which is UTF-16 with a byte-order mark. An encoding failure is logged and reported
     * as an unsupported flavor.
     */
    public final Object getTransferData(DataFlavor dataflavor) throws UnsupportedFlavorException {
        if (dataflavor.equals(FLAVOR)) {
            return this;
        }
        if (dataflavor.equals(DataFlavor.stringFlavor)) {
            return toString();
        }
        if (dataflavor.equals(DataFlavor.getTextPlainUnicodeFlavor())) {
            try {
                return new ByteArrayInputStream(toString().getBytes("Unicode"));
            } catch (Exception exception) {
                Toolbox.logException(exception);
                throw new UnsupportedFlavorException(dataflavor);
            }
        } else {
            throw new UnsupportedFlavorException(dataflavor);
        }
    }

    /**
     * Static, so a listener hears events for all connections rather than one instance.
     */
    public static void addListener(DEvent.EventListener2 eventlistener) {
        listeners.addListener(eventlistener);
    }

    public static void removeListener(DEvent.EventListener2 eventlistener) {
        listeners.removeListener(eventlistener);
    }

    public static void fireEvent(DEvent devent) {
        listeners.fireEvent(devent);
    }

    public static void setPendingParameter(Parameter parameter) {
        pendingParameter = parameter;
    }

    public static Parameter getPendingParameter() {
        // Clears the remembered parameter when its device's address no longer resolves in
        // DeviceDirectory, so a parameter from a device that has gone is not returned.
        if (pendingParameter != null && DeviceDirectory.getDevice(pendingParameter.device.getAddress()) == null) {
            pendingParameter = null;
        }
        return pendingParameter;
    }

    /**
     * Goes through getPendingParameter, so it may clear a stale value as a side effect.
     */
    public static boolean hasPendingParameter() {
        return getPendingParameter() != null;
    }

    /**
     * Needs a pending parameter: with none set, the call throws NullPointerException. Only a
     * PLGOTO source is cleared after connecting; other types stay pending, so later calls connect
     * the same source again. If connectTo throws, the parameter stays pending.
     */
    public static void applyPendingParameter(Parameter parameter) throws Exception {
        pendingParameter.connectTo(parameter);
        if (pendingParameter.info.type == ParameterType.PLGOTO) {
            pendingParameter = null;
        }
    }

    static {
        // Runs once at class load, so the flavors and the dispatcher exist before any static
        // method uses them.
        FLAVOR = new DataFlavor(Connection.class, null);
        FLAVOR.setHumanPresentableName(Toolbox.getString("CONNECTION_FLAVOR"));
        FLAVORS = (new DataFlavor[] {
                FLAVOR, DataFlavor.stringFlavor, DataFlavor.getTextPlainUnicodeFlavor()
        });
        listeners = new DEvent.EventDispatcher("Connection");
        pendingParameter = null;
    }

    /**
     * Receiving half held by device: ref identifies the link and portId selects the local target
     * parameter. Source-side values come from the connection that DeviceDirectory.findConnection
     * returns for this device's address and ref.
     */
    public static class DestinationConnection extends Connection {
        private Device device;
        private int ref;
        protected int portId;

        public Parameter getSourceParameter() {
            // Null when no counterpart is found, which makes isComplete false and makes toString
            // print "?".
            Connection connection = DeviceDirectory.findConnection(device.getAddress().getInetAddress(), ref);
            if (connection != null) {
                return connection.getSourceParameter();
            } else {
                return null;
            }
        }

        public boolean isShared() {
            // Shared when more than one connection is collected for this address and ref.
            return DeviceDirectory.collectConnections(device.getAddress().getInetAddress(), ref).size() > 1;
        }

        public Parameter getTargetParameter() {
            return device.getParameter(portId);
        }

        public double getPeriod() {
            Connection connection = DeviceDirectory.findConnection(device.getAddress().getInetAddress(), ref);
            if (connection != null) {
                return connection.getPeriod();
            } else {
                // 0.0 when the source half cannot be found.
                return 0.0D;
            }
        }

        public boolean isPeriodEditable() {
            return true;
        }

        public void setPeriod(double d) throws Exception {
            Connection connection = DeviceDirectory.findConnection(device.getAddress().getInetAddress(), ref);
            if (connection != null) {
                connection.setPeriod(d);
            } else {
                // With no counterpart to delegate to, the change fails with a localised message.
                throw new Exception(Toolbox.getString("ERR_CHANGE_PERIOD_NO_SOURCE"));
            }
        }

        /**
         * Removes this half first, then the source half found in DeviceDirectory; if disconnect
         * throws, the source half is left in place.
         */
        public void removeConnection() throws Exception {
            disconnect();
            disconnectSource();
        }

        void disconnectSource() throws Exception {
            Connection connection = DeviceDirectory.findConnection(device.getAddress().getInetAddress(), ref);
            if (connection != null) {
                connection.disconnect();
            }
        }

        public void disconnect() throws Exception {
            // Removes the entry by ref, then drops any user data kept for this connection.
            device.removeDestinationConnection(ref);
            if (device.getUserData() != null) {
                device.getUserData().removeConnectionData(this);
            }
        }

        /**
         * Pairs with a SourceConnection whose ref and stored address equal this ref and this
         * device's address.
         */
        public boolean matches(Connection connection) {
            if (connection instanceof SourceConnection) {
                SourceConnection sourceconnection = (SourceConnection) connection;
                return ref == sourceconnection.ref && sourceconnection.address.equals(device.getAddress().getInetAddress());
            } else {
                return false;
            }
        }

        public int getRef() {
            return ref;
        }

        public boolean isMapped() {
            // Mapping is tested on ref here, whereas SourceConnection tests its index.
            return isSkipped(ref);
        }

        public boolean isRemote() {
            return true;
        }

        /**
         * A mapped connection is omitted. Otherwise one self-closing dst-conn line is written with
         * ref, port id and the escaped target name, ended by CRLF. This needs a non-null target
         * parameter.
         */
        public void writeXml(Device device1, PrintWriter printwriter) throws Exception {
            if (isMapped()) {
                return;
            }
            printwriter.print("\t\t<dst-conn ref=\"");
            printwriter.print(ref);
            printwriter.print("\" id=\"");
            printwriter.print(portId);
            printwriter.print("\" dst-name=\"");
            XmlUtilities.printEscaped(printwriter, getTargetParameter().info.name);
            printwriter.print("\"/>");
            printwriter.print("\r\n");
        }

        protected DestinationConnection(Device device1, int i, int j) {
            device = device1;
            ref = i;
            portId = j;
        }
    }

    /**
     * Sending half: portId selects the local source parameter and index is its slot on the device,
     * used by setPeriod and disconnect. Ref and address name the receiving side in
     * DeviceDirectory, and period is the stored milliseconds.
     */
    public static class SourceConnection extends Connection {
        private Device device;
        private int index;
        private int portId;
        private double period;
        private int ref;
        private InetAddress address;

        public Parameter getSourceParameter() {
            return device.getParameter(portId);
        }

        public Parameter getTargetParameter() {
            Connection connection = null;
            Connection connection1;
            // Uses DeviceDirectory.getConnection, where DestinationConnection uses findConnection.
            if ((connection1 = DeviceDirectory.getConnection(address, ref)) != null) {
                return connection1.getTargetParameter();
            } else {
                return null;
            }
        }

        public double getPeriod() {
            double d = period;
            // Applies only to function block ports that have an engine with a nonzero, non-NaN
            // rate; otherwise the stored period is returned.
            if (Parameter.isFunctionBlockId(portId)) {
                FBE blockengine = device.getFbe();
                if (blockengine != null) {
                    double d1 = blockengine.getRate();
                    // Round down to a multiple of the block engine rate, at least one rate
                    if (!Double.isNaN(d1) && d1 != 0.0D) {
                        // Example: period 25 with rate 10 floors 2.5 to 2, giving 20; period 5
                        // with rate 10 floors to 0, which is replaced by 10.
                        d = d1 * Math.floor(period / d1);
                        if (d == 0.0D) {
                            d = d1;
                        }
                    }
                }
            }
            return d;
        }

        public boolean isPeriodEditable() {
            return true;
        }

        public void setPeriod(double d) throws Exception {
            // Delegates to the device, using this connection's slot index.
            device.setSourceConnectionPeriod(index, d);
        }

        /**
         * Removes this half first, then the destination half found in DeviceDirectory.
         */
        public void removeConnection() throws Exception {
            disconnect();
            disconnectSource();
        }

        void disconnectSource() throws Exception {
            Connection connection1;
            if ((connection1 = DeviceDirectory.getConnection(address, ref)) != null) {
                connection1.disconnect();
            }
        }

        public void disconnect() throws Exception {
            device.removeSourceConnection(index);
            if (device.getUserData() != null) {
                device.getUserData().removeConnectionData(this);
            }
        }

        public boolean matches(Connection connection) {
            if (connection instanceof DestinationConnection) {
                DestinationConnection destinationconnection = (DestinationConnection) connection;
                return ref == destinationconnection.ref && address.equals(destinationconnection.device.getAddress().getInetAddress());
            } else {
                return false;
            }
        }

        /**
         * Produces "? (host-address ref)", using the numeric address and the ref of the unknown
         * receiving side.
         */
        public String getEndpointLabel() {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("? (");
            stringbuffer.append(address.getHostAddress());
            stringbuffer.append(" ");
            stringbuffer.append(ref);
            stringbuffer.append(")");
            return stringbuffer.toString();
        }

        public int getIndex() {
            return index;
        }

        public int getRef() {
            return ref;
        }

        public InetAddress getAddress() {
            return address;
        }

        public boolean isMapped() {
            return isSkipped(index);
        }

        public boolean isRemote() {
            return true;
        }

        /**
         * raw-period is the period converted by computeRawPeriod against the device's rate unit,
         * followed by the exact ms period. ip-address is "$local" when the remote address equals
         * the address of the device being written, and the numeric host address otherwise.
         */
        public void writeXml(Device device1, PrintWriter printwriter) throws Exception {
            if (isMapped()) {
                return;
            }
            printwriter.print("\t\t<src-conn id=\"");
            printwriter.print(portId);
            printwriter.print("\" src-name=\"");
            XmlUtilities.printEscaped(printwriter, getSourceParameter().info.name);
            printwriter.print("\" raw-period=\"");
            printwriter.print(computeRawPeriod(period, device.getRateUnit()));
            printwriter.print("\" ms-period=\"");
            printwriter.print(period);
            printwriter.print("\" ip-address=\"");
            if (address.equals(device1.getAddress().getInetAddress())) {
                printwriter.print("$local");
            } else {
                printwriter.print(address.getHostAddress());
            }
            printwriter.print("\" ref=\"");
            printwriter.print(ref);
            printwriter.print("\"/>");
            printwriter.print("\r\n");
        }

        protected SourceConnection(Device device1, int i, int j, double d, int k, InetAddress inetaddress) {
            device = device1;
            index = i;
            portId = j;
            period = d;
            ref = k;
            address = inetaddress;
        }
    }

    /**
     * Holds both parameters directly; its period is the source device's rate unit, and it cannot
     * be retimed or disconnected. getPeriod and toString need a non-null source.
     */
    public static class FixedConnection extends Connection {
        private Parameter source;
        private Parameter target;

        public Parameter getSourceParameter() {
            return source;
        }

        public Parameter getTargetParameter() {
            return target;
        }

        public double getPeriod() {
            return source.device.getRateUnit();
        }

        public boolean isPeriodEditable() {
            return false;
        }

        public void setPeriod(double d) throws Exception {
            throw new UnsupportedOperationException();
        }

        public void disconnect() throws Exception {
            throw new UnsupportedOperationException();
        }

        public boolean matches(Connection connection) {
            if (connection instanceof FixedConnection) {
                FixedConnection fixedconnection = (FixedConnection) connection;
                // Matches only when both endpoints are the very same parameter objects.
                return fixedconnection.source == source && fixedconnection.target == target;
            } else {
                return false;
            }
        }

        /**
         * Unlike the base, omits the period and appends the localised FIXED_CONN text; an unknown
         * target prints " ?" after the arrow.
         */
        public String toString() {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append(source.getQualifiedName());
            stringbuffer.append(" -> ");
            if (target == null) {
                stringbuffer.append(" ?");
            } else {
                stringbuffer.append(target.getNameRelativeTo(source.device));
            }
            stringbuffer.append(Toolbox.getString("FIXED_CONN"));
            return stringbuffer.toString();
        }

        public void writeXml(Device device, PrintWriter printwriter) throws Exception {
        }

        public boolean isMapped() {
            return false;
        }

        public boolean isRemote() {
            return false;
        }

        public FixedConnection(Parameter parameter, Parameter parameter1) {
            source = parameter;
            target = parameter1;
        }
    }

}
