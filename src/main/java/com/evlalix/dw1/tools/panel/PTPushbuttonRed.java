/*
 * A red pushbutton tile for a boolean parameter. Its actuating behaviour comes from
 * ParameterActuatorTile; this class adds only a fixed ID, a recommendation test, a toString label
 * and its two inner styles.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

/**
 * Simple red pushbutton to drive a parameter.
 */
public class PTPushbuttonRed extends ParameterActuatorTile
{
	private static final Color redColor4 = new Color(0xF6161E);
	/**
	 * Built once and shared by every red tile; both colour arguments are the same red.
	 */
	private static final ShapeStyle baseStyle = new ShapeStyle(redColor4, redColor4, ShapeStyle.ZERO_WIDTH_STROKE);
	
	private static final Color lightRedColor = new Color(0xF6868E);
	private static final ShapeStyle highlightStyle = new ShapeStyle(lightRedColor, lightRedColor, ShapeStyle.ZERO_WIDTH_STROKE);
	
	public static int getID()
	{
		return 0x0B;
	}
	
	public static boolean isRecommended(final Parameter parameter)
	{
		// Both conditions must hold: the parameter type must be BOOLEAN and canDrag() must be
		// true.
		return (parameter.info.type == ParameterType.BOOLEAN) && parameter.canDrag();
	}
	
	/**
	 * Creates a new instance.
	 */
	public PTPushbuttonRed(final UserData.PanelTileD tileData, final Parameter parameter)
	{
		super(tileData, parameter);
	}
	
	@Override
	public String toString()
	{
		return "Red Pushbutton panel tile " + parameter.toString();
	}
	
	protected ShapeStyle getInnerOffStyle()
	{
		return baseStyle;
	}
	
	/**
	 * Returns a paler red for the on state, so on and off differ only in shade.
	 */
	protected ShapeStyle getInnerOnStyle()
	{
		return highlightStyle;
	}
}
