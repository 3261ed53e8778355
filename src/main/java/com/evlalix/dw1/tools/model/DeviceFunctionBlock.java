/*
 * Lets a block described by the device, a DevInfo, be drawn and used as a diagram function block.
 * The DevInfo supplies the identifier, the display order, the ids of the parameters the block owns
 * and an optional control parameter id. Live Parameter objects are always read from the wrapped
 * Device by id. The control parameter drives isUnset, which picks the outline style and the
 * Active/Inactive line in the text that openEditor shows. Popup actions depend on editing being
 * enabled globally and on the device not being read-only.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.InfoFrame;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPopupMenu;

public class DeviceFunctionBlock extends FunctionBlock {

    private Device device;

    /**
     * Sorts by DevInfo.order, lowest first, and equal orders compare as 0. An argument that is not
     * a DeviceFunctionBlock is checked first and sorts ahead of the other. Both definitions must
     * be DevInfo or the casts throw.
     */
    public static final Comparator ORDER = new Comparator() {
        public int compare(Object ob1, Object ob2) {
            if (!(ob1 instanceof DeviceFunctionBlock)) {
                return -1;
            }
            if (!(ob2 instanceof DeviceFunctionBlock)) {
                return 1;
            }
            DeviceFunctionBlock fb1 = (DeviceFunctionBlock) ob1;
            DeviceFunctionBlock fb2 = (DeviceFunctionBlock) ob2;
            DevInfo di1 = (DevInfo) fb1.definition;
            DevInfo di2 = (DevInfo) fb2.definition;
            if (di1.order > di2.order) {
                return 1;
            }
            if (di1.order < di2.order) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * The device is kept for every parameter lookup. The definition must be a DevInfo, because
     * most methods here cast it.
     */
    public DeviceFunctionBlock(Device device, DevInfo devInfo) {
        super(null, devInfo, -1);
        this.device = device;
    }

    /**
     * Two blocks are equal only when they hold the very same definition object, which is an
     * identity check, whichever Device each one wraps.
     */
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof DeviceFunctionBlock)) {
            return false;
        }

        DeviceFunctionBlock fb2 = (DeviceFunctionBlock) otherObject;
        return definition == fb2.definition;
    }

    public Device getDevice() {
        return device;
    }

    public int getParameterCount() {
        return definition.parameterCount;
    }

    /**
     * Answers with blockId, not with the functionKind given to the DevInfo constructor.
     */
    public int getFunctionKind() {
        return ((DevInfo) definition).blockId;
    }

    public int getBlockId() {
        return ((DevInfo) definition).blockId;
    }

    public void saveIfNeeded() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * A block with no control parameter always counts as unset, so it always gets the first style.
     */
    protected ShapeStyle getOutlineMode() {
        return isUnset() ? ShapeStyle.PALETTE_CHAR_LONG : ShapeStyle.PALETTE_Q_NULL;
    }

    protected Color getTextColor() {
        return UiUtils.NAVY_TEXT;
    }

    public boolean isSystemBlock() {
        return false;
    }

    /**
     * A paramId of 0 means the block has no control parameter.
     */
    public boolean hasDynamicParameter() {
        return ((DevInfo) definition).paramId != 0;
    }

    /**
     * Result by case: paramId 0 gives true; a paramId the device does not know gives false;
     * otherwise the result is true exactly when that parameter has at least one entry in
     * getDestConnections. For example, paramId 12 with one destination connection gives true.
     */
    public boolean isUnset() {
        DevInfo info = (DevInfo) definition;
        int paramId = info.paramId;
        if (paramId == 0) {
            return true;
        }
        Parameter param = device.getParameter(paramId);
        if (param == null) {
            return false;
        }
        return !param.getDestConnections().isEmpty();
    }

    protected boolean canNavigate() {
        return Capabilities.isEditingEnabled() && !device.isReadOnly();
    }

    /**
     * Events from the function panel first try the parameter under the pointer and use that
     * parameter's own menu. Failing that, the menu has block info, the manual page when the
     * definition has one and, with editing on, block and diagram actions. Events from any other
     * source get only info and, with editing on, block actions. canNavigate tells the action items
     * whether navigation is allowed.
     */
    public void onPopupTrigger(Point2D pos, MouseEvent e) {
        JPopupMenu menu;
        if (DSFD.isFromFunctionPanel(e)) {
            Parameter param = findParameterAt(pos);
            if (param != null) {
                menu = param.buildPopupMenu(e);
            } else {
                menu = new JPopupMenu();
                menu.add(new DMenuItem.BlockInfoItem(this));
                if (definition.manualPage != null) {
                    menu.add(new DMenuItem.ManualPageItem(Toolbox.getString("MENU_SHOW_MANUAL_PAGE"), definition.manualPage));
                }
                if (Capabilities.isEditingEnabled()) {
                    menu.addSeparator();
                    menu.add(new DMenuItem.BlockActionItem(this, e.getComponent(), canNavigate()));
                    menu.add(new DMenuItem.DiagramActionItem(this, e.getComponent(), canNavigate()));
                }
            }
        } else {
            menu = new JPopupMenu();
            menu.add(new DMenuItem.BlockInfoItem(this));
            if (Capabilities.isEditingEnabled()) {
                menu.addSeparator();
                menu.add(new DMenuItem.BlockActionItem(this, e.getComponent(), canNavigate()));
            }
        }
        UiUtils.showPopupAtMouse(menu, e);
    }

    /**
     * The manual page reference passed along may be null.
     */
    public void openEditor() throws Exception {
        InfoFrame.addLinkedText(describe(), getTextRepresentation(), definition.manualPage);
    }

    public String getIdentifierString() {
        return ((DevInfo) definition).identifier;
    }

    public String getLabel() {
        return getIdentifierString();
    }

    /**
     * Produces the identifier line and the description line. Blocks with a control parameter get a
     * third line: Active when isUnset is true, Inactive otherwise.
     */
    public String getTextRepresentation() {
        StringBuffer sb = new StringBuffer();
        sb.append(getIdentifierString());
        sb.append("\n");
        sb.append(definition.description);
        if (hasDynamicParameter()) {
            sb.append("\n");
            sb.append(isUnset() ? "Active" : "Inactive");
        }
        return sb.toString();
    }

    /**
     * Looks the id up on the Device, so it answers for any id the device has, not only the ids
     * listed in this block's DevInfo. Use containsParameterId to test membership.
     */
    public Parameter getParameter(int paramId) {
        return device.getParameter(paramId);
    }

    public boolean containsParameterId(int paramId) {
        DevInfo devInfo = (DevInfo) definition;
        return devInfo.containsParam(paramId);
    }

    public void restoreState(Map sessionState) {
    }

    public void saveState(Map sessionState) {
    }

    /**
     * Describes a device block: its ids, display order and control parameter id, plus parameter
     * infos added after construction through addParameter.
     */
    public static class DevInfo extends FunctionBlock.Definition {

        public final int blockId;
        public final String identifier;
        public final int order;
        public final int paramId;
        /**
         * Holds the byteCount constructor argument.
         */
        public final int extra;
        /**
         * Keyed by the boxed ParameterInfo.id, so a second info with the same id replaces the
         * first.
         */
        private HashMap paramsById = new HashMap();

        public DevInfo(int functionKind, String categoryName, String infoText, String description,
            int blockId, String identifier, String manualRef, Rectangle2D textBounds,
            int order, int paramId, String name, int byteCount) {
            super(functionKind, categoryName, infoText, description, blockId, identifier,
                manualRef, textBounds, name);
            this.blockId = blockId;
            this.identifier = identifier;
            this.order = order;
            this.paramId = paramId;
            this.extra = byteCount;
        }

        public void addParameter(Parameter.ParameterInfo pInfo) {
            paramsById.put(new Integer(pInfo.id), pInfo);
        }

        public boolean containsParam(int paramId) {
            return paramsById.get(new Integer(paramId)) != null;
        }

        /**
         * Iterates in HashMap order, not in id order. resolve uses the info returned by the latest
         * next, so it must follow at least one call to next. It reads the parameter from the given
         * block's device, not from the info.
         */
        public ParameterIterator parameterIterator() {
            return new ParameterIterator() {
                Iterator iterator = paramsById.values().iterator();
                Parameter.ParameterInfo current = null;

                public boolean hasNext() {
                    return iterator.hasNext();
                }

                public Parameter.ParameterInfo next() {
                    current = (Parameter.ParameterInfo) iterator.next();
                    return current;
                }

                public Parameter resolve(FunctionBlock block) {
                    return block.getDevice().getParameter(current.id);
                }
            };
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("FunctionBlockDevice.DevInfo : ");
            sb.append(blockId);
            sb.append(", ");
            sb.append(identifier);
            return sb.toString();
        }
    }
}
