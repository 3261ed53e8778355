/*
 * A yellow pushbutton tile for a boolean parameter. It inherits actuation from
 * ParameterActuatorTile and only supplies an ID, a recommendation test, a toString label and its
 * inner off and on styles.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

/**
 * Simple yellow pushbutton to drive a parameter.
 */
public class PTPushbuttonYellow extends ParameterActuatorTile
{
	private static final Color yellowColor = new Color(0xFFF008);
	private static final Color greyColor = new Color(0xE0E020);
	/**
	 * The off style uses the bright yellow for both colour slots.
	 */
	private static final ShapeStyle baseStyle = new ShapeStyle(yellowColor, yellowColor, ShapeStyle.ZERO_WIDTH_STROKE);
	/**
	 * The on style is built from greyColor, which is set to a slightly darker yellow here, so the
	 * two states differ by shade.
	 */
	private static final ShapeStyle highlightStyle = new ShapeStyle(greyColor, greyColor, ShapeStyle.ZERO_WIDTH_STROKE);
	
	public static int getID()
	{
		return 0x0E;
	}
	
	public static boolean isRecommended(final Parameter parameter)
	{
		// Both must hold: a BOOLEAN type and a parameter that canDrag().
		return (parameter.info.type == ParameterType.BOOLEAN) && parameter.canDrag();
	}
	
	/**
	 * Creates a new instance.
	 */
	public PTPushbuttonYellow(final UserData.PanelTileD tileData, final Parameter parameter)
	{
		super(tileData, parameter);
	}
	
	@Override
	public String toString()
	{
		return "Yellow Pushbutton panel tile " + parameter.toString();
	}
	
	protected ShapeStyle getInnerOffStyle()
	{
		return baseStyle;
	}
	
	protected ShapeStyle getInnerOnStyle()
	{
		// Returns the same static instance on every call, so all yellow tiles share one style
		// object.
		return highlightStyle;
	}
}
