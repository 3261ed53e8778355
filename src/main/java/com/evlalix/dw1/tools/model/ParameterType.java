package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.CalculatorFBDialog;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.LogicTableDialog;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

/**
 * How a parameter's value is shown and edited. Each constant is
 * the type of the parameter table lines that name it.
 */
public class ParameterType
{
	// kinds of values
	private static final int KIND_SCALAR = 0;
	private static final int KIND_FLAG = 1;
	private static final int KIND_ENUM = 2;
	private static final int KIND_POINTER = 3;
	private static final int KIND_TEXT = 4;
	private static final int KIND_PROGRAM = 5;

	public static final ScalarParameterType BOOLEAN = new ScalarParameterType("Boolean", KIND_FLAG, false);
	public static final ScalarParameterType BOOLEAN_WRITE_ONLY = new ScalarParameterType("BooleanWriteOnly", KIND_FLAG, false);
	public static final ScalarParameterType MOMENTARY = new ScalarParameterType("Momentary", KIND_FLAG, false);
	public static final ScalarParameterType ENUMERATED = new ScalarParameterType("Enumerated", KIND_ENUM, false);
	public static final ScalarParameterType ENUMERATED_WRITE_ONLY = new ScalarParameterType("EnumeratedWriteOnly", KIND_ENUM, false);
	public static final ScalarParameterType COMBO = new ScalarParameterType("Combo", KIND_ENUM, false);
	public static final ScalarParameterType RESETTABLE_ENUM = new ScalarParameterType("ResettableEnum", KIND_ENUM, false);
	public static final ScalarParameterType NUMERIC = new ScalarParameterType("Analog", KIND_SCALAR, true);
	public static final ScalarParameterType RESETTABLE_ANALOG = new ScalarParameterType("ResettableAnalog", KIND_SCALAR, true);
	public static final ScalarParameterType ANALOG_WRITE_ONLY = new ScalarParameterType("AnalogWriteOnly", KIND_SCALAR, true);
	public static final ScalarParameterType HEXADECIMAL = new ScalarParameterType("Hexadecimal", KIND_SCALAR, false);
	public static final ScalarParameterType E40002 = new ScalarParameterType("E40002", KIND_SCALAR, true);
	public static final ScalarParameterType E40003 = new ScalarParameterType("E40003", KIND_SCALAR, true);
	public static final ScalarParameterType E40004 = new ScalarParameterType("E40004", KIND_SCALAR, true);
	public static final ScalarParameterType E40009 = new ScalarParameterType("E40009", KIND_SCALAR, true);
	public static final ScalarParameterType E40231 = new ScalarParameterType("E40231", KIND_SCALAR, true);
	public static final ScalarParameterType BITFIELD4 = new ScalarParameterType("BitField4", KIND_SCALAR, false);
	public static final ScalarParameterType BITFIELD5 = new ScalarParameterType("BitField5", KIND_SCALAR, false);
	public static final ScalarParameterType BITFIELD8 = new ScalarParameterType("BitField8", KIND_SCALAR, false);
	public static final ScalarParameterType BITFIELD16 = new ScalarParameterType("BitField16", KIND_SCALAR, false);
	public static final ScalarParameterType PLBITFIELD8 = new ScalarParameterType("PLBitField8", KIND_SCALAR, false);
	public static final ScalarParameterType PLBITFIELD16 = new ScalarParameterType("PLBitField16", KIND_SCALAR, false);
	/** holds the id of the parameter it sends its value to */
	public static final ScalarParameterType PLGOTO = new ScalarParameterType("PLgoto", KIND_POINTER, false);
	/** holds the id of the parameter it takes its value from */
	public static final ScalarParameterType PLGETFROM = new ScalarParameterType("PLgetfrom", KIND_POINTER, false);
	public static final ScalarParameterType PLARMATURE_CURRENT = new ScalarParameterType("PLarmatureCurrent", KIND_SCALAR, true);
	public static final ScalarParameterType PLFIELD_CURRENT = new ScalarParameterType("PLfieldCurrent", KIND_SCALAR, true);
	public static final ScalarParameterType ODP_SPEED = new ScalarParameterType("ODPspeed", KIND_SCALAR, true);
	public static final ScalarParameterType ODP_RATING = new ScalarParameterType("ODPrating", KIND_SCALAR, true);
	public static final ScalarParameterType ODP_MOMENTARY = new ScalarParameterType("ODPmomentary", KIND_FLAG, false);
	public static final ScalarParameterType ODP_SW_FREQ = new ScalarParameterType("ODPswFreq", KIND_SCALAR, true);
	public static final ScalarParameterType ODP2_RAMP = new ScalarParameterType("ODP2ramp", KIND_SCALAR, true);
	public static final ScalarParameterType MBM_SPEED = new ScalarParameterType("MbmSpeed", KIND_SCALAR, true);
	public static final ScalarParameterType MBM_CONFIG = new ScalarParameterType("MbmConfig", KIND_SCALAR, false);
	public static final ScalarParameterType MBM_TIMEOUT = new ScalarParameterType("MbmTimeout", KIND_SCALAR, true);
	public static final ScalarParameterType MBM_SILENCE = new ScalarParameterType("MbmSilence", KIND_SCALAR, true);
	public static final ScalarParameterType SCALAR_DUMMY = new ScalarParameterType("Dummy", KIND_SCALAR, false);

	// Yaskawa types are named after the parameters that decide their availability
	public static final ScalarParameterType YASKAWA_A102 = new ScalarParameterType("YaskawaA102", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_A102B = new ScalarParameterType("YaskawaA102B", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_A102E = new ScalarParameterType("YaskawaA102E", KIND_ENUM, false);
	public static final ScalarParameterType YASKAWA_A102O204 = new ScalarParameterType("YaskawaA102O204", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_C110 = new ScalarParameterType("YaskawaC110", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_C110E = new ScalarParameterType("YaskawaC110E", KIND_ENUM, false);
	public static final ScalarParameterType YASKAWA_C601 = new ScalarParameterType("YaskawaC601", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_C601B = new ScalarParameterType("YaskawaC601B", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_C601C602 = new ScalarParameterType("YaskawaC601C602", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_C601C602E = new ScalarParameterType("YaskawaC601C602E", KIND_ENUM, false);
	public static final ScalarParameterType YASKAWA_E301 = new ScalarParameterType("YaskawaE301", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O103S = new ScalarParameterType("YaskawaO103S", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O103O209S = new ScalarParameterType("YaskawaO103O209S", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O204 = new ScalarParameterType("YaskawaO204", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O204E = new ScalarParameterType("YaskawaO204E", KIND_ENUM, false);
	public static final ScalarParameterType YASKAWA_O204C601E = new ScalarParameterType("YaskawaO204C601E", KIND_ENUM, false);
	public static final ScalarParameterType YASKAWA_O204O209 = new ScalarParameterType("YaskawaO204O209", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O204O209A102 = new ScalarParameterType("YaskawaO204O209A102", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O204O209E103A102 = new ScalarParameterType("YaskawaO204O209E103A102", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O204O209E103A102C601 = new ScalarParameterType("YaskawaO204O209E103A102C601", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O204O209E301 = new ScalarParameterType("YaskawaO204O209E301", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O209 = new ScalarParameterType("YaskawaO209", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O209B = new ScalarParameterType("YaskawaO209B", KIND_SCALAR, true);
	public static final ScalarParameterType YASKAWA_O209E = new ScalarParameterType("YaskawaO209E", KIND_ENUM, false);
	public static final ScalarParameterType YASKAWA_SPECIAL_U103 = new ScalarParameterType("YaskawaSpecialU103", KIND_SCALAR, true);

	/** the value selects a function block (0 = none) */
	public static final ChoiceType ASSOCIATION = new ChoiceType("Association", false);
	public static final ChoiceType OPTIONAL_ASSOCIATION = new ChoiceType("OptionalAssociation", true);

	public static final ParameterType ASCII_STRING = new ParameterType("AsciiString", KIND_TEXT);
	public static final ParameterType EMAIL_ADDRESS = new ParameterType("EMailAddress", KIND_TEXT);
	public static final ParameterType MOORE_MACHINE_PROG16 = new ParameterType("MooreMachineProg16", KIND_PROGRAM);
	public static final ParameterType MOORE_MACHINE_PROG8 = new ParameterType("MooreMachineProg8", KIND_PROGRAM);
	public static final ParameterType CALCULATOR_PROGRAM = new ParameterType("CalculatorProgram", KIND_PROGRAM);
	public static final ParameterType COMBO_LOGIC_PROGRAM = new ParameterType("ComboLogicProgram", KIND_PROGRAM);


	/** @return the string without the given character */
	public static String removeChar(String value, char removed)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
			if (value.charAt(i) != removed)
				buffer.append(value.charAt(i));
		return buffer.toString();
	}


	private final String name;
	private final int kind;

	private ParameterType(String name, int kind)
	{
		this.name = name;
		this.kind = kind;
	}

	/** @return the name the parameter tables use */
	public String toString()
	{
		return name;
	}

	/** @return whether values are chosen from a list of labelled values */
	public boolean isEnumerated()
	{
		return kind == KIND_ENUM || kind == KIND_FLAG;
	}

	/** @return whether the value is a number with a range and a display scale */
	public boolean hasScale()
	{
		return false;
	}

	/** @return whether a trend shows the value as levels (one per enumerated value) */
	public boolean isLookup(Parameter parameter)
	{
		return isEnumerated() || parameter.info.enumMapping != null && !parameter.info.enumMapping.isEmpty() && !parameter.hasRange();
	}

	/** @return whether the value is a number that can be plotted */
	public boolean isTrendable(Parameter parameter)
	{
		return kind != KIND_TEXT && kind != KIND_PROGRAM && !parameter.info.transferType.isVariableLength();
	}

	/** @return the raw amount one step of an editor changes the value by */
	public double getStepSize(Parameter parameter)
	{
		double step = parameter.info.resolution;
		return (Double.isNaN(step) || step <= 0) ? 1.0 : step;
	}

	/** @return whether the value names another parameter of the device, which a user can jump to */
	public boolean canJumpTo(Parameter parameter)
	{
		double target = parameter.getDoubleValue();
		return kind == KIND_POINTER && !Double.isNaN(target)
			&& parameter.device.getParameter((int) target) != null;
	}

	/** @return whether the user can point the value at another parameter or block */
	public boolean canMove(Parameter parameter)
	{
		return kind == KIND_POINTER && parameter.isWritable();
	}

	/**
	 * @return the value a function block's parameter holds before it is read:
	 * the default of the table line
	 */
	public double computeValue(FunctionBlock block, Parameter.ParameterInfo info)
	{
		if (info.ranges.length > 2 && !Double.isNaN(info.ranges[2]))
			return info.ranges[2];
		return (info.ranges.length > 0 && !Double.isNaN(info.ranges[0])) ? Math.max(0.0, info.ranges[0]) : 0.0;
	}

	/** The value of a parameter of this type changed: tell its listeners. */
	public void valueChanged(Parameter parameter)
	{
		parameter.fireEvent(new DEvent(parameter, Parameter.VALUE_CHANGED));
	}

	/** @return an item that shows the value and asks for a new one */
	public JMenuItem createValueItem(final Parameter parameter, final MouseEvent event, boolean disabled)
	{
		if (this == CALCULATOR_PROGRAM || this == COMBO_LOGIC_PROGRAM)
			return createProgramItem(parameter, event, disabled);
		JMenuItem item = new JMenuItem(parameter.getDisplayName() + " = " + parameter.getFormattedValue());
		item.setEnabled(!disabled && parameter.isWritable());
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object input = JOptionPane.showInputDialog(event.getComponent(), parameter.getFullName(),
					parameter.formatValue(parameter.getDoubleValue(), false));
				if (input == null)
					return;
				try
				{
					parameter.setValue(parameter.parseValue(input.toString()));
				}
				catch (Exception ex)
				{
					Toolbox.showException(ex);
				}
			}
		});
		return item;
	}

	/** @return an item that opens the program's editor (calculator or logic table), which writes the program */
	private JMenuItem createProgramItem(final Parameter parameter, final MouseEvent event, boolean disabled)
	{
		JMenuItem item = new JMenuItem(parameter.getDisplayName() + "...");
		item.setEnabled(!disabled && parameter.isWritable());
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					KeyModifiers frame = UiUtils.getToolWindow(event.getComponent());
					if (parameter.device.isOnline())
						parameter.fetchDoubleValue(); // the editor starts from the program the device holds (a byte-array read)
					if (ParameterType.this == CALCULATOR_PROGRAM)
						new CalculatorFBDialog(frame, parameter);
					else
						new LogicTableDialog(frame, parameter);
				}
				catch (Exception ex)
				{
					Toolbox.showException(ex);
				}
			}
		});
		return item;
	}

	/** @return a menu of the labelled values to choose from, or a disabled item if there are none */
	public JMenuItem createModeItem(final Parameter parameter, MouseEvent event, boolean disabled)
	{
		Parameter.EnumMapping.EnumEntry[] entries = parameter.getEnumValues();
		JMenu menu = new JMenu(parameter.getDisplayName());
		menu.setEnabled(!disabled && parameter.isWritable() && entries.length > 0);
		ButtonGroup group = new ButtonGroup();
		double current = parameter.getDoubleValue();
		for (int i = 0; i < entries.length; i++)
		{
			final double value = entries[i].getValue();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(entries[i].getLabel(), value == current);
			group.add(item);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						parameter.setValue(value);
					}
					catch (Exception ex)
					{
						Toolbox.showException(ex);
					}
				}
			});
			menu.add(item);
		}
		return menu;
	}

	/** @return a disabled item that shows the range of the value */
	public JMenuItem createLimitItem(Parameter parameter, MouseEvent event, boolean disabled)
	{
		JMenuItem item = new JMenuItem(parameter.formatValue(parameter.getMinimum(), true, false)
			+ Toolbox.getString("LABEL_TO") + parameter.formatValue(parameter.getMaximum(), true, false));
		item.setEnabled(false);
		return item;
	}


	/**
	 * Types whose value is one number.
	 */
	public static class ScalarParameterType extends ParameterType
	{
		/** the value that means "use the default"; it is accepted outside the range */
		public final double defaultValue;
		private final boolean scaled;

		private ScalarParameterType(String name, int kind, boolean scaled)
		{
			this(name, kind, scaled, Double.NaN);
		}

		private ScalarParameterType(String name, int kind, boolean scaled, double defaultValue)
		{
			super(name, kind);
			this.scaled = scaled;
			this.defaultValue = defaultValue;
		}

		public boolean hasScale()
		{
			return scaled;
		}
	}


	/**
	 * Types whose value selects a function block; 0 selects none.
	 */
	public static class ChoiceType extends ScalarParameterType
	{
		private final boolean optional;

		private ChoiceType(String name, boolean optional)
		{
			super(name, KIND_ENUM, false, 0.0);
			this.optional = optional;
		}

		/** @return whether no block may be chosen */
		public boolean isOptional()
		{
			return optional;
		}

		/** @return the entry for "no block", value 0 */
		public Parameter.EnumMapping.EnumEntry getUnsetChoice()
		{
			return new Parameter.EnumMapping.EnumEntry(0.0, Toolbox.getString("LABEL_NONE"));
		}
	}
}
