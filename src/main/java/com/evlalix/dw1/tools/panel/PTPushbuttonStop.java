/*
 * A stop pushbutton: it draws everything its red parent draws, then appends one outlined mark so
 * it looks different from a plain red button.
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

public class PTPushbuttonStop extends PTPushbuttonRed
{
	/**
	 * A single static style, shared by every stop tile, for the mark's stroke.
	 */
	private static final ShapeStyle stopMarkStyle = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, ShapeStyle.SOLID_10);

	public static int getID()
	{
		return 0x17;
	}
	
	public static boolean isRecommended(final Parameter parameter)
	{
		// Requires a BOOLEAN parameter that canDrag(); with either missing, the tile is not
		// recommended.
		return (parameter.info.type == ParameterType.BOOLEAN) && parameter.canDrag();
	}
	
	public PTPushbuttonStop(UserData.PanelTileD tileData, Parameter parameter)
	{
		super(tileData, parameter);
	}

	public String toString()
	{
		return "Stop Pushbutton panel tile " + parameter.toString();
	}

	protected void addShapes(ArrayList displayList, DVGDocument drawContext)
	{
		super.addShapes(displayList, drawContext);
		// The mark is appended after the parent's shapes, so it follows them in the display list.
		displayList.add(new DvgShape("O 76 100 40", stopMarkStyle));
	}
}
