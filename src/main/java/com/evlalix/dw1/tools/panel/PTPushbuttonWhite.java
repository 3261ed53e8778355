/*
 * A white pushbutton tile for a boolean parameter. It inherits actuation from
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
 * Simple white pushbutton to drive a parameter.
 */
public class PTPushbuttonWhite extends ParameterActuatorTile
{
	private static final Color whiteColor = new Color(0xFFFFFF);
	private static final Color greyColor = new Color(0xB0B0B0);
	/**
	 * Pure white for the idle state; one shared instance is used for both colour slots.
	 */
	private static final ShapeStyle baseStyle = new ShapeStyle(whiteColor, whiteColor, ShapeStyle.ZERO_WIDTH_STROKE);
	/**
	 * Grey is used for the on state, so activating the button darkens it instead of lightening it.
	 */
	private static final ShapeStyle highlightStyle = new ShapeStyle(greyColor, greyColor, ShapeStyle.ZERO_WIDTH_STROKE);
	
	public static int getID()
	{
		return 0x0D;
	}
	
	public static boolean isRecommended(final Parameter parameter)
	{
		// Both must hold: a BOOLEAN type and a parameter that canDrag().
		return (parameter.info.type == ParameterType.BOOLEAN) && parameter.canDrag();
	}
	
	/**
	 * Creates a new instance.
	 */
	public PTPushbuttonWhite(final UserData.PanelTileD tileData, final Parameter parameter)
	{
		super(tileData, parameter);
	}
	
	@Override
	public String toString()
	{
		return "White Pushbutton panel tile " + parameter.toString();
	}
	
	protected ShapeStyle getInnerOffStyle()
	{
		return baseStyle;
	}
	
	protected ShapeStyle getInnerOnStyle()
	{
		// Returns the same static instance on every call, so all white tiles share one style
		// object.
		return highlightStyle;
	}
}
