/*
 * Shows a parameter's enumeration entries in a combo box and draws the entries the parameter
 * cannot take as disabled. The renderer checks each entry again every time it is drawn. An entry
 * outside the parameter's minimum and maximum is disabled unless it equals the default of a scalar
 * parameter type. The device's isValueAllowed is checked last and can disable any entry.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * This combo box lists all possible enumeration items a parameter
 * can support; items outside the parameter's range or not allowed
 * by its device are rendered disabled.
 */
public class ParameterComboBox extends JComboBox {
    
    private Parameter parameter;
    
    public ParameterComboBox(Parameter parameter) {
        super(parameter.getEnumValues());
        this.parameter = parameter;
        setRenderer(new ParameterItemRenderer());
    }
    
    private class ParameterItemRenderer extends BasicComboBoxRenderer {

        public ParameterItemRenderer() {
            setOpaque(true);
        }
        
        public Component getListCellRendererComponent(JList c, Object o, int i, boolean isSelected, boolean cellHasFocus) {
            Component rendered = super.getListCellRendererComponent(c, o, i, isSelected, cellHasFocus);
            // Every item comes from getEnumValues and is cast to EnumEntry here, so any other item
            // type fails when it is drawn.
            Parameter.EnumMapping.EnumEntry entry = (Parameter.EnumMapping.EnumEntry)o;
            double maybeValue = entry.getValue();
            boolean valid = true;
            if (maybeValue < parameter.getMinimum() || maybeValue > parameter.getMaximum())
                valid = false;
            if (parameter.info.type instanceof ParameterType.ScalarParameterType) {
                ParameterType.ScalarParameterType stype = (ParameterType.ScalarParameterType)parameter.info.type;
                if (maybeValue == stype.defaultValue)   //The default value is always allowed
                    valid = true;
            }
            // Checked last, so the device can reject even the default: with range 0 to 10 and
            // default 12, entry 12 is enabled only if the device allows it.
            if (!parameter.device.isValueAllowed(parameter, maybeValue))
                valid = false;
            // Only the item's appearance changes; the list of items is not filtered.
            rendered.setEnabled(valid);
            return rendered;
        }
    }
}
