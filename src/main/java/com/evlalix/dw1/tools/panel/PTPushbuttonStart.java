/*
 * A start pushbutton: it draws everything its green parent draws, then appends one black mark so
 * it looks different from a plain green button.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.util.ArrayList;

public class PTPushbuttonStart extends PTPushbuttonGreen
{
	/**
	 * A single static style, shared by every start tile, for the mark's stroke.
	 */
	private static final ShapeStyle startMarkStyle = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, ShapeStyle.SOLID_10); 

	public static int getID()
	{
		return 0x16;
	}
	
	public static boolean isRecommended(final Parameter parameter)
	{
		// Uses the same test as the pushbuttons: BOOLEAN type and canDrag() must both be true.
		return (parameter.info.type == ParameterType.BOOLEAN) && parameter.canDrag();
	}
	
	public PTPushbuttonStart(UserData.PanelTileD tileData, Parameter parameter)
	{
		super(tileData, parameter);
	}

	public String toString()
	{
		return "Start Pushbutton panel tile " + parameter.toString();
	}

	protected void addShapes(ArrayList displayList, DVGDocument drawContext)
	{
		super.addShapes(displayList, drawContext);
		// Added after super.addShapes, so the mark follows the parent's shapes in the list; the
		// path runs straight from (96,100) to (96,140).
		displayList.add(new DvgShape("M 96 100 L 96 140", startMarkStyle));
	}
}
