/*
 * Turns a millisecond timestamp into text in one of five fixed formats and offers a shared Swing
 * radio-button panel for choosing one. Each constant's index equals its position in VALUES, so
 * fromIndex, the button array and selectedIndex all agree, and selected() maps the checked button
 * back to its format. Pattern formats go through SimpleDateFormat, while the others print offset
 * plus millis divided by scale. The panel and buttons are static and built once, so selectedIndex
 * returns -1 until createPanel has run.
 */
package com.evlalix.dw1.tools;

import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Selectable timestamp formats, with a panel of radio buttons to choose one.
 */
public class TimestampFormat
{
	/**
	 * Seconds since the epoch: scale 1000 and no offset, so 1500 ms prints "1.5".
	 */
	public final static TimestampFormat POSIX =
		new ExcelFormat(0, 1000, 0, false,
						"TS_NAME_POSIX", "TS_DESC_POSIX");

	public final static TimestampFormat TIME =
		new PatternFormat(1, "HH:mm:ss.SSS", "TS_NAME_TIME", "TS_DESC_TIME");

	public final static TimestampFormat DATETIME =
		new PatternFormat(2, "yyyy-MM-dd HH:mm:ss.SSS z",
						  "TS_NAME_DATETIME", "TS_DESC_DATETIME");

	/**
	 * A fractional day count: with a zero zone offset, 0 ms prints "25569.0" and 43200000 ms
	 * prints "25569.5".
	 */
	public final static TimestampFormat EXCEL_1900 =
		new ExcelFormat(3, 24 * 60 * 60 * 1000, 25569, true,
						"TS_NAME_EXCEL_1900", "TS_DESC_EXCEL_1900");

	public final static TimestampFormat EXCEL_1904 =
		new ExcelFormat(4, 24 * 60 * 60 * 1000, 24107, true,
						"TS_NAME_EXCEL_1904", "TS_DESC_EXCEL_1904");

	/**
	 * The order must match each constant's index, because fromIndex and the button positions rely
	 * on it.
	 */
	private final static TimestampFormat[] VALUES = new TimestampFormat[]
	{
		POSIX,
		TIME,
		DATETIME,
		EXCEL_1900,
		EXCEL_1904
	};

	public int index;
	public String label;
	public String description;

	/**
	 * Shared by every createPanel call: the first call builds the panel and its buttons, and later
	 * calls reuse them.
	 */
	private static JComponent panel = null;
	private static JRadioButton[] buttons = null;
	private static ButtonGroup group = null;

	private TimestampFormat(int index, String label, String description)
	{
		this.index = index;
		this.label = Toolbox.getString(label);
		this.description = Toolbox.getString(description);
	}

	/**
	 * Each constant here is a subclass that overrides this, so the plain "ms" form is only a
	 * fallback.
	 */
	public String format(long millis) {
		return Long.toString(millis) + "ms";
	}

	public String toString() {
		return label;
	}

	public static TimestampFormat fromIndex(int index)
	{
		if (index < 0 || index >= VALUES.length)
		{
			return null;
		}

		return VALUES[index];
	}

	public static String timeNow()
	{
		return TIME.format(System.currentTimeMillis());
	}

	public static String dateTimeNow()
	{
		return DATETIME.format(System.currentTimeMillis());
	}

	/**
	 * Returns a new wrapper on each call around the same inner panel, and adding that panel to the
	 * wrapper detaches it from any earlier one. A selected value out of range leaves the current
	 * choice unchanged.
	 */
	public static JComponent createPanel(int selected)
	{
		if (panel == null)
		{
			buttons = new JRadioButton[VALUES.length];
			group = new ButtonGroup();

			panel = new JPanel(new GridBagLayout());
			panel.setBackground(UiUtils.WHITE_COLOR);
			panel.setBorder(BorderFactory.createEtchedBorder());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(2, 5, 2, 5);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;

			for (int i = 0; i < buttons.length; i++)
			{
				buttons[i] = new JRadioButton(VALUES[i].label);
				buttons[i].setBackground(UiUtils.WHITE_COLOR);
				buttons[i].setToolTipText(VALUES[i].description);
				group.add(buttons[i]);
				panel.add(buttons[i], gbc);
			}
		}

		if (selected >= 0 && selected < buttons.length)
		{
			buttons[selected].setSelected(true);
		}

		JPanel outer = new JPanel();
		outer.add(panel);
		return outer;
	}

	public static int selectedIndex()
	{
		int index = -1;

		if (buttons != null)
		{
			// return -1 if no button selected
			for (int i = 0; i < buttons.length; i++)
			{
				if (buttons[i].isSelected())
				{
					index = i;
					break;
				}
			}
		}

		return index;
	}

	public static TimestampFormat selected()
	{
		return fromIndex(selectedIndex());
	}

	private static class PatternFormat extends TimestampFormat
	{
		private DateFormat formatter;

		private PatternFormat(int index, String pattern,
							  String label, String description)
		{
			super(index, label, description);
			formatter = new SimpleDateFormat(pattern);
		}

		public String format(long millis)
		{
			return formatter.format(new Date(millis));
		}
	}

	private static class ExcelFormat extends TimestampFormat
	{
		private double scale;
		private double offset;
		private boolean useTimeZone;

		private ExcelFormat(int index, double scale, double offset,
							boolean useTimeZone, String label, String description) 
		{
			super(index, label, description);
			this.scale = scale;
			this.offset = offset;
			this.useTimeZone = useTimeZone;
		}

		public String format(long millis)
		{
			if (useTimeZone)
			{
				TimeZone tz = TimeZone.getDefault();
				// Shifts UTC millis to local wall-clock time before scaling, so in a zone one hour
				// ahead, 0 ms becomes 3600000.
				millis += tz.getOffset(millis);
			}

			return Double.toString(offset + millis / scale);
		}
	}
}
