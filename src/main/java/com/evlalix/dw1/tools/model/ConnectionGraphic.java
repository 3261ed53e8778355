/*
 * Draws one connection between two parameters on a diagram page and lets the user inspect, reroute
 * and split it. The constructor resolves the target parameter, the connection, its source
 * parameter and both end positions. createTool then picks a mode from which ends lie on the
 * current page, and builds either one routed curve or one or two stub curves that end in text
 * labels. The mode, curves, labels and hover handles built there are shared state that hover,
 * click, popup and drag handling read later, so createTool must run before them. Dragging goes
 * through positionAt, which records the grabbed part, and then moveSegment, which writes new
 * offsets into the connection settings and stores them back through the user data.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.model.UserData.UserGraphicPoint;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Stroke;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Each instance handles one connection; hover, click, popup and drag behaviour are supplied
 * through the callbacks below.
 */
public class ConnectionGraphic extends DiagramTool
{
	/**
	 * Ten units wide with butt ends. The stroked outline of a route gives a wide, invisible target
	 * that is easier to hit than the thin visible line, and the same outline is merged into the
	 * hover highlight.
	 */
	private static final Stroke hitStroke = new BasicStroke(10,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER);

	private DVGDocument document;
	private UserData data;
	private UserData.ConnectionSettings settings;
	/**
	 * Either parameter may stay null when no connection is found; toString and the label helpers
	 * print "?" for a null end.
	 */
	private Parameter fromParameter = null;
	private Parameter toParameter = null;
	private Connection connection = null;
	/**
	 * A null position makes that end absent on every page, because createTool only counts an end
	 * whose position is non-null and on the current page.
	 */
	private UserData.UserGraphicPoint fromPos= null;
	private UserData.UserGraphicPoint toPos = null;

	/**
	 * Set only by createTool; hover, click, popup, split and drag handling all branch on it, so it
	 * reflects the page that was built last.
	 */
	private int mode = MODE_IDLE;
	/**
	 * BOTH, TO_ONLY and FROM_ONLY draw stubs that end in labels, and SEGMENT draws one full curve.
	 * TO_ONLY is used when only the source is on this page, and its label names the target;
	 * FROM_ONLY is the reverse.
	 */
	private static final int
		MODE_IDLE = 0,
		MODE_SEGMENT = 1,
		MODE_BOTH= 2,
		MODE_TO_ONLY = 3,
		MODE_FROM_ONLY = 4;
	/**
	 * Route that starts at the source. In SEGMENT mode it runs all the way to the target;
	 * otherwise it ends at the to-label. Its middle offsets are stored under keys 1 to 3.
	 */
	private GraphicRoute curve = null;
	/**
	 * Route from the from-label into the target. Its offsets are stored 128 higher (keys 129 to
	 * 131), so they never collide with the first route's keys.
	 */
	private GraphicRoute reverseCurve = null;
	/**
	 * Names the target, but it is anchored at the source stub's end point.
	 */
	private DObject toLabel = null;
	private DObject fromLabel = null;

//-----------------------------
// CONSTRUCTOR

	public ConnectionGraphic(DVGDocument document, UserData data, UserData.ConnectionSettings settings)
	{
		this.document = document;
		this.data = data;
		this.settings = settings;

		// When a parameter is given, the first of its connections is used; a parameter with no
		// connections leaves connection null.
		toParameter = settings.getParameter();
		if (toParameter != null)
		{
			List list = toParameter.getConnections();
			if (list != null && list.size() >= 1)
				connection = (Connection)list.get(0);
		}
		else try
		{
			// Without a parameter, the connection is looked up by destination address and
			// reference. Any failure is logged and leaves connection, and therefore fromParameter,
			// null.
			connection = data.getDevice().findConnection(settings.getDestinationAddress(),settings.getDestinationReference());
		}
		catch (Exception ex) 
		{
			Toolbox.logException(ex);
		}

		if (connection != null)
			fromParameter = connection.getSourceParameter();

		fromPos = data.getOrientation(fromParameter);
		toPos = data.getOrientation(toParameter);
	}

	public Device getDevice()
	{
		return data.getDevice();
	}

	/**
	 * Also used as the hover text for the body region: the connection's own description when it is
	 * known, otherwise "source -> target" with "?" for a missing end.
	 */
	public String toString()
	{
		Device device = data.getDevice();
		if (connection != null)
			return connection.describe(device);
		else
			return (fromParameter == null ? "?" : fromParameter.getNameRelativeTo(device))
				+" -> "+(toParameter == null ? "?" : toParameter.getNameRelativeTo(device));
	}

	/**
	 * A parameter on this device shows its own name; a parameter of another device is shown only
	 * by that device's name.
	 */
	private String getParameterLabel(Parameter parameter)
	{
		if (parameter == null) return "?";
		if (parameter.device.equals(data.getDevice()))		// parameters of other devices show their device name
			return parameter.getDisplayName();
		else 
			return parameter.device.getName();
	}

	/**
	 * Builds the second label line. For a parameter on this device it is a grid cell such as "C1",
	 * prefixed with a page reference when the point lies on another page. For another device it is
	 * the parameter's display name.
	 */
	private String getLocationLabel(Parameter p, UserGraphicPoint point)
	{
		if (p == null)
			return "?";
		
		if (p.device.equals(data.getDevice()))
		{
			if (point == null)
				return "-";
			
			StringBuffer buffer = new StringBuffer();
			// Page numbers are shown one-based: a point on page index 2 seen from page 0 gets the
			// "PAGE" string, a space, "3" and a comma.
			if (point.page != getPageIndex())
			{
				buffer.append(Toolbox.getString("PAGE"));
				buffer.append(" ");
				buffer.append(point.page+1);
				buffer.append(", ");
			}

			// One grid cell is 500 times the document width factor. Example: factor 1 and point
			// (1200, 300) give indexes 2 and 0, so the text is "C1".
			double width = 500.0f * data.getWidth();

			int gindex = (int)(point.x / width);
			// Indexes below zero or past the thirteenth cell give "?" instead of reading outside
			// the table.
			if (gindex >=0 && gindex < gridLetters.length)
				buffer.append(gridLetters[gindex]);
			else
				buffer.append("?");

			gindex = (int)(point.y / width);
			if (gindex >=0 && gindex < gridNumbers.length)
				buffer.append(gridNumbers[gindex]);
			else
				buffer.append("?");
			
			return buffer.toString();
		}
		else
		{
			return p.getDisplayName();
		}	

	}

	/**
	 * Pages are addressed by the DSFD document's depth; any other document counts as page 0.
	 */
	private int getPageIndex()
	{
		int index = 0;
		if (document instanceof DSFD)
			index = ((DSFD)document).getDepth();
		return index;
	}

//------------------------------
// HIGHLIGHT

	public void onMouseDragged(Point2D point, MouseEvent event, DObject image)
	{
		// The region is found using the handles from the previous hover shape, and then the shape
		// is rebuilt with that region highlighted.
		int region = getRegion(point,image);
		image.showStatus(getHoverText(region));
		image.setOverlay(buildHoverShape(region,image));
		image.setCursorOnCanvas(getHoverCursor(region));
	}

	/**
	 * Clears the status text, cursor and overlay left behind by hovering.
	 */
	public void onSelect(DObject image)
	{
		image.showStatus("");
		image.setCursorOnCanvas(null);
		image.setOverlay(null);
	}

//-----------------------------
// COMMANDS

	public void onMouseReleased(Point2D point, MouseEvent event, DObject image)
	{
		int region = getRegion(point,image);
		switch (region)
		{
			case REGION_BODY:			// jump to the parameter of a clicked label
			{
				Parameter p = null;
				UserData.UserGraphicPoint pos = null;
				// Only the stub modes have labels. In SEGMENT and IDLE modes neither p nor pos is
				// set, so a body click does nothing.
				switch (mode)
				{
					case MODE_BOTH:
						// In MODE_BOTH the to-label is tested first, so it wins where the two
						// labels overlap.
						if (toLabel.containsPoint(point))
						{
							p = toParameter;
							// Non-null only when the target has a known position, possibly on
							// another page.
							pos = getToEndPoint();
						}
						else if (fromLabel.containsPoint(point))
						{
							p = fromParameter;
							pos = getFromEndPoint();
						}
						break;
					case MODE_TO_ONLY:
						if (toLabel.containsPoint(point))
						{
							p = toParameter;
							pos = getToEndPoint();
						}
						break;
					case MODE_FROM_ONLY:
						if (fromLabel.containsPoint(point))
						{
							p = fromParameter;
							pos = getFromEndPoint();
						}
						break;
				}

				// A known position wins: the DSFD document is placed at the far end point. The
				// cast assumes this tool lives in a DSFD document.
				if (pos != null)
				{
					DSFD doc = (DSFD)this.document;
					doc.placeAt(pos);
				}
				else if (p != null)
				{
					// Without a position, if the parameter's device has user data holding this
					// same connection, that device's diagram is opened and set to the connection.
					if (p.device.getUserData() != null 
						&& p.device.getUserData().hasConnection(connection))
					{
						KeyModifiers window = FrameManager.getInstance().getActiveFrame();
						window.openDocument("sfd.dvg",new DContext(p.device));
						DSFD doc = (DSFD)window.getDocument();
						// If the frame returns no document, the jump is skipped and a stack trace
						// is printed.
						if (doc != null)
							doc.setLocationToConnection(connection);
						else {
							System.out.println("NULL document");
							Thread.dumpStack();
						}
					}
					else
					{
						// Otherwise the parameter's URL contexts decide what happens: none does
						// nothing, one is opened directly and the parameter is selected, and
						// several are offered in a popup with one jump item each.
						DContext.UrlContext[] urls = Toolbox.getParameterUrls(p);
						if (urls != null && urls.length > 0)
						{
							if (urls.length == 1)
							{
								KeyModifiers window = FrameManager.getInstance().getActiveFrame();
								window.openDocument(urls[0].getUrl(),urls[0]);
								window.selectParameter(p);
							}
							else 
							{
								JPopupMenu menu = new JPopupMenu();
								for (int i = 0; i < urls.length; i++)
								{
									menu.add(new DMenuItem.TargetJumpMenuItem(p,urls[i]));
								}
								UiUtils.showPopupAtMouse(menu,event);
							}
						}
					}
				}
				
				break;
			}
			case REGION_TO:		// handle: show the connection menu
			case REGION_FROM:	// handle: show the connection menu
				onPopupTrigger(point,event);
				break;
			// getRegion only returns the three regions above, so this branch is not reached
			// through it.
			default:
				throw new RuntimeException("invalid region in ConnectionGraphic.mouseClicked()");
		}
	}

	/**
	 * Does nothing without a resolved connection. With edit capability, SEGMENT mode adds a split
	 * item and BOTH mode a join item to the connection's own menu; the stub-only modes pass no
	 * extra item.
	 */
	public void onPopupTrigger(Point2D point, MouseEvent event)
	{
		if (connection != null)
		{
			DMenuItem subMenu = null;
			if (Capabilities.canEditConnections())
			{
				if (mode == MODE_SEGMENT)
					subMenu = new DMenuItem.SplitConnectionMenuItem(this);
				else if (mode == MODE_BOTH)
					subMenu = new DMenuItem.JoinConnectionMenuItem(this);
			}
			JPopupMenu menu = connection.buildPopupMenu(event,subMenu);
			UiUtils.showPopupAtMouse(menu,event);
		}
	}

	/**
	 * Acts as the split toggle. Turning it on in SEGMENT mode marks the settings as split, and
	 * turning it off in BOTH mode joins them; both cases store the settings. The mode itself
	 * changes only at the next createTool.
	 */
	public void setHighlighted(boolean flag)
	{
		if (flag)
		{
			if (mode == MODE_SEGMENT)
			{
				settings.setSplit(true);
				data.setConnectionData(settings);
			}
		}
		else
		{
			if (mode == MODE_BOTH)
			{
				settings.setSplit(false);
				data.setConnectionData(settings);
			}
		}
	}

//------------------------------
// PAINTING

	public Symbol createTool(DVGDocument doc)
	{
		// An end counts as here only if it has a position on the page being built; a different
		// page and a null position both make it absent.
		int page = getPageIndex();
		boolean fromHere = fromPos != null && fromPos.page == page;
		boolean toHere = toPos != null && toPos.page == page;
		ArrayList items = new ArrayList();

		// Example: both ends on page 0 with split set give MODE_BOTH and two labelled stubs. A
		// source on page 0 and a target on page 1 give MODE_TO_ONLY, and the stub's label shows
		// "PAGE 2" plus a grid cell.
		if (fromHere && toHere)
		{
			if (settings.isSplit())
			{
				mode = MODE_BOTH;
				buildFromCurve(items);
				buildToCurve(items);
			}
			else 
			{
				mode = MODE_SEGMENT;
				buildSingleCurve(items);
			}
		}
		else if (fromHere)
		{
			mode = MODE_TO_ONLY;
			buildFromCurve(items);
		}
		else if (toHere)
		{
			mode = MODE_FROM_ONLY;
			buildToCurve(items);
		}
		else
		{
			// The returned symbol is empty, and positionAt grabs nothing in this mode.
			mode = MODE_IDLE;
			curve = null;
		}
		return new Symbol(items);
	}

	/**
	 * The full route uses both parameters' orientation and direction plus the three stored middle
	 * offsets. The invisible hit outline is added before the visible path with arrows.
	 */
	private void buildSingleCurve(ArrayList items)
	{
		curve = new GraphicRoute(
			fromPos.x,fromPos.y,fromParameter.info.orientation,fromParameter.info.direction,
			toPos.x,toPos.y,toParameter.info.orientation,toParameter.info.direction,
			settings.getOffset(1),
			settings.getOffset(2),
			settings.getOffset(3));
		items.add(new DvgShape(hitStroke.createStrokedShape(curve.getPath()),ShapeStyle.DEFAULT_ALIAS));
		// A target fed by more than one source is drawn in the PALETTE_IF_DARK_RED style instead
		// of PALETTE_IF_224.
		items.add(new DvgShape(curve.getPathWithArrows(),toParameter.hasMultipleSources()
			? ShapeStyle.PALETTE_IF_DARK_RED
			: ShapeStyle.PALETTE_IF_224,true));
	}

	/**
	 * The stub ends at the source's end point, faces opposite to the source's orientation and is
	 * treated as an input there. The label at that point names the target and gives its location.
	 */
	private void buildFromCurve(ArrayList items)
	{
		Parameter.Orientation o = fromParameter.info.orientation.opposite();
		UserGraphicPoint point = this.getFromEndPoint();
		curve = new GraphicRoute(
			fromPos.x,fromPos.y,fromParameter.info.orientation,fromParameter.info.direction,
			point.x,point.y,o,Parameter.DIRECTION_INPUT,
			settings.getOffset(1),
			settings.getOffset(2),
			settings.getOffset(3));
		toLabel = new DObject(point.x,point.y,
			buildLabel(
				getParameterLabel(toParameter),
				getLocationLabel(toParameter,getToEndPoint()),
				o),
			getLabelTransform());
		items.add(toLabel);
		items.add(new DvgShape(hitStroke.createStrokedShape(curve.getPath()),ShapeStyle.DEFAULT_ALIAS));
		items.add(new DvgShape(curve.getPathWithArrows(),ShapeStyle.PALETTE_IF_224,true));
	}

	/**
	 * Mirror of buildFromCurve: it starts at the target's end point as an output and runs into the
	 * target, with offsets under keys 129 to 131. Unlike the source stub, it takes the
	 * multiple-sources style.
	 */
	private void buildToCurve(ArrayList items)
	{
		Parameter.Orientation o = toParameter.info.orientation.opposite();
		UserGraphicPoint point = this.getToEndPoint();
		reverseCurve = new GraphicRoute(
			point.x,point.y,o,Parameter.DIRECTION_OUTPUT,
			toPos.x,toPos.y,toParameter.info.orientation,toParameter.info.direction,
			settings.getOffset(129),
			settings.getOffset(130),
			settings.getOffset(131));
		fromLabel = new DObject(point.x,point.y,
			buildLabel(
				getParameterLabel(fromParameter),
				getLocationLabel(fromParameter,getFromEndPoint()),
				o),
			getLabelTransform());
		items.add(fromLabel);
		items.add(new DvgShape(hitStroke.createStrokedShape(reverseCurve.getPath()),ShapeStyle.DEFAULT_ALIAS));
		items.add(new DvgShape(reverseCurve.getPathWithArrows(),toParameter.hasMultipleSources()
			? ShapeStyle.PALETTE_IF_DARK_RED
			: ShapeStyle.PALETTE_IF_224,true));
	}

	private UserGraphicPoint getFromEndPoint()
	{
		return computeFromPoint(fromParameter,fromPos,settings);
	}

	/**
	 * Static, so it needs no instance. The end point is the position plus the user's source offset
	 * plus a two-margin step for the opposite orientation. Example: x 100, source offset 30 and
	 * opposite orientation RIGHT give x 130 minus two margins. It returns null when the parameter
	 * or the position is missing.
	 */
	public static UserGraphicPoint computeFromPoint(Parameter param, UserGraphicPoint pos, UserData.ConnectionSettings settings)
	{
		if (param == null || pos == null)
			return null;
		return new UserData.UserGraphicPoint(
			pos.x + settings.getSourceX() + orientationOffsetX(param.info.orientation.opposite()),
			pos.y + settings.getSourceY() + orientationOffsetY(param.info.orientation.opposite()),
			pos.page);
	}

	private UserGraphicPoint getToEndPoint()
	{
		return computeToPoint(toParameter,toPos,settings);
	}

	/**
	 * Same computation for the target end, using the destination offsets.
	 */
	public static UserGraphicPoint computeToPoint(Parameter param, UserGraphicPoint pos, UserData.ConnectionSettings settings)
	{
		if (param == null || pos == null)
			return null;
		return new UserData.UserGraphicPoint(
			pos.x + settings.getDestX() + orientationOffsetX(param.info.orientation.opposite()),
			pos.y + settings.getDestY() + orientationOffsetY(param.info.orientation.opposite()),
			pos.page);
	}

	/**
	 * Starts from the same point as getFromEndPoint and moves into the label; it assumes
	 * fromParameter and fromPos are non-null.
	 */
	private Point2D getFromHandlePoint()
	{
		Parameter.Orientation o = fromParameter.info.orientation.opposite();
		double x = fromPos.x + settings.getSourceX() + orientationOffsetX(o);
		double y = fromPos.y + settings.getSourceY() + orientationOffsetY(o);
		return offsetByOrientation(x,y,o);
	}

	private Point2D getToHandlePoint()
	{
		Parameter.Orientation o = toParameter.info.orientation.opposite();
		double x = toPos.x + settings.getDestX() + orientationOffsetX(o);
		double y = toPos.y + settings.getDestY() + orientationOffsetY(o);
		return offsetByOrientation(x,y,o);
	}

	/**
	 * Fixed offsets place the handle inside the label box that buildLabel lays out for the same
	 * orientation. For RIGHT the box spans x-140 to x, and the handle sits at x-137.
	 */
	private Point2D offsetByOrientation(double x, double y, Parameter.Orientation o)
	{
		if (o == Parameter.ORIENTATION_RIGHT)
			return new Point2D.Double(x - 137, y + 2);
		else if (o == Parameter.ORIENTATION_LEFT)
			return new Point2D.Double(x + 127, y + 2);
		else if (o == Parameter.ORIENTATION_TOP)
			return new Point2D.Double(x + 57, y + 17);
		else if (o == Parameter.ORIENTATION_BOTTOM)
			return new Point2D.Double(x + 57, y - 13);
		else
			throw new RuntimeException("unexpected orientation: "+o);
	}

	/**
	 * Uniform scale by the document's left margin value with no translation, so each label scales
	 * around its anchor.
	 */
	private DRule getLabelTransform()
	{
		return new DRule(new AffineTransform(data.getMarginLeft(),0,0,data.getMarginLeft(),0,0),null,AlphaComposite.SrcOver);
	}

	/**
	 * The background box is placed on the side of the anchor that o selects: left for RIGHT, right
	 * for LEFT, below for TOP and above for BOTTOM. It holds two text lines, the parameter first
	 * and the location second.
	 */
	private Symbol buildLabel(String param, String location, Parameter.Orientation o)
	{
		ArrayList items = new ArrayList();
		
		// built-in fixed background
		if (o == Parameter.ORIENTATION_RIGHT) 
		{
			items.add(new DvgShape("S -140 -15 140 30 5 5",ShapeStyle.LIGHT_BLUE_IF));
			items.add(new DString(-5,-3,130,TextStyle.ITALIC_10_GREEN,2,param));
			items.add(new DString(-5,10,130,TextStyle.ITALIC_10_GREEN,2,location));
		}
		else if (o == Parameter.ORIENTATION_LEFT)
		{
			items.add(new DvgShape("S 0 -15 140 30 5 5",ShapeStyle.LIGHT_BLUE_IF));
			items.add(new DString(5,-3,130,TextStyle.ITALIC_10_GREEN,0,param));
			items.add(new DString(5,10,130,TextStyle.ITALIC_10_GREEN,0,location));
		}
		else if (o == Parameter.ORIENTATION_TOP)
		{
			items.add(new DvgShape("S -70 0 140 30 5 5",ShapeStyle.LIGHT_BLUE_IF));
			items.add(new DString(0,12,130,TextStyle.ITALIC_10_GREEN,1,param));
			items.add(new DString(0,25,130,TextStyle.ITALIC_10_GREEN,1,location));
			
		}
		else if (o == Parameter.ORIENTATION_BOTTOM)
		{
			items.add(new DvgShape("S -70 -30 140 30 5 5",ShapeStyle.LIGHT_BLUE_IF));
			items.add(new DString(0,-18,130,TextStyle.ITALIC_10_GREEN,1,param));
			items.add(new DString(0,-5,130,TextStyle.ITALIC_10_GREEN,1,location));
		}
		else
			throw new RuntimeException("unexpected orientation: "+o);

		return new Symbol(items);
	}

	/**
	 * Minus two margins for RIGHT, plus two for LEFT, and zero for the vertical orientations.
	 */
	private static double orientationOffsetX(Parameter.Orientation o)
	{
		if (o == Parameter.ORIENTATION_RIGHT)
			return -2.0 * GraphicRoute.margin;
		else if (o == Parameter.ORIENTATION_LEFT)
			return 2.0 * GraphicRoute.margin;
		else
			return 0;
	}

	/**
	 * Plus two margins for TOP, minus two for BOTTOM, and zero for the horizontal orientations.
	 */
	private static double orientationOffsetY(Parameter.Orientation o)
	{
		if (o == Parameter.ORIENTATION_TOP)
			return 2.0 * GraphicRoute.margin;
		else if (o == Parameter.ORIENTATION_BOTTOM)
			return -2.0 * GraphicRoute.margin;
		else
			return 0;
	}

//----------------------------------
// HIGHLIGHTING & DRAGGING

	public int getRegion(Point2D p, DObject c)
	{
		// Handles come from the last buildHoverShape call, so before any hover, or where a handle
		// was cleared, the result is BODY. The from handle reports REGION_TO and the to handle
		// REGION_FROM; buildHoverShape and the click handling use the same pairing.
		int region = REGION_BODY;
		if (p != null)
		{
			if (fromHandle != null && fromHandle.getShape().contains(p))
				region = REGION_TO;
			else if (toHandle != null && toHandle.getShape().contains(p))
				region = REGION_FROM;
		}
		return region;
	}

	/**
	 * Builds the overlay from a highlighted union of hit outlines and label bounds, plus handles
	 * that open the menu. The handle under the pointer is drawn in PALETTE_Z and the others in
	 * PALETTE_Y. The handle fields reset here are what getRegion tests next.
	 */
	private DItem buildHoverShape(int region, DObject e)
	{
		ArrayList items = new ArrayList();
		Point2D dot = null;
		Point2D dot2 = null;

		switch (mode)
		{
			case MODE_IDLE:
			{
				// Hovering is only expected after createTool has drawn something, and idle mode
				// has no curve to outline.
				throw new RuntimeException("invalid type in ConnectionGraphic.getHoverShape()");
			}
			case MODE_SEGMENT:
			{
				// Only one handle, placed at the route's label position; the to handle is cleared
				// so getRegion cannot report REGION_FROM.
				toHandle = null;

				Area area = new Area(hitStroke.createStrokedShape(curve.buildPath(false,true,true)));
				items.add(new DvgShape(area,ShapeStyle.PALETTE_FOR_IF));
				Point2D p = curve.getLabelPosition();
				fromHandle = new DvgShape("O 0 0 10",region == REGION_TO ? ShapeStyle.PALETTE_Z : ShapeStyle.PALETTE_Y,p);
				items.add(fromHandle);
				items.add(new DvgShape("M 2.5 3.5 L 7.5 3.5 L 5 7.5 Z",ShapeStyle.PALETTE_P,p));
				
				break;
			}
			case MODE_BOTH:
			{
				//the label areas
				Area area = toLabel.getBounds2();
				area.add(fromLabel.getBounds2());

				//the line segments
				area.add(new Area(hitStroke.createStrokedShape(curve.buildPath(false,true,false))));
				area.add(new Area(hitStroke.createStrokedShape(reverseCurve.buildPath(false,false,true))));
				items.add(new DvgShape(area,ShapeStyle.PALETTE_FOR_IF));
				
				// Each stub gets its own handle inside its label.
				Point2D p = getFromHandlePoint();
				fromHandle = new DvgShape("O 0 0 10",region == REGION_TO ? ShapeStyle.PALETTE_Z : ShapeStyle.PALETTE_Y,p);
				items.add(fromHandle);
				items.add(new DvgShape("M 2.5 3.5 L 7.5 3.5 L 5 7.5 Z",ShapeStyle.PALETTE_P,p));

				Point2D p2 = getToHandlePoint();
				toHandle = new DvgShape("O 0 0 10",
					region == REGION_FROM ? ShapeStyle.PALETTE_Z : ShapeStyle.PALETTE_Y,p2);
				items.add(toHandle);
				items.add(new DvgShape("M 2.5 3.5 L 7.5 3.5 L 5 7.5 Z",ShapeStyle.PALETTE_P,p2));

				break;
			}
			case MODE_TO_ONLY:
			{
				// label area
				Area area = toLabel.getBounds2();

				//line segment
				area.add(new Area(hitStroke.createStrokedShape(curve.buildPath(false,true,false))));
				items.add(new DvgShape(area,ShapeStyle.PALETTE_FOR_IF));
				
				Point2D p = getFromHandlePoint();
				fromHandle = new DvgShape("O 0 0 10",region == REGION_TO ? ShapeStyle.PALETTE_Z : ShapeStyle.PALETTE_Y,p);
				items.add(fromHandle);
				items.add(new DvgShape("M 2.5 3.5 L 7.5 3.5 L 5 7.5 Z",ShapeStyle.PALETTE_P,p));

				toHandle = null;

				break;
			}
			case MODE_FROM_ONLY:
			{
				// label area & line segment
				Area area = fromLabel.getBounds2();
				area.add(new Area(hitStroke.createStrokedShape(reverseCurve.buildPath(false,false,true))));
				items.add(new DvgShape(area,ShapeStyle.PALETTE_FOR_IF));

				fromHandle = null;

				Point2D p2 = getToHandlePoint();
				toHandle = new DvgShape("O 0 0 10",
					region == REGION_FROM ? ShapeStyle.PALETTE_Z : ShapeStyle.PALETTE_Y,p2);
				items.add(toHandle);
				items.add(new DvgShape("M 2.5 3.5 L 7.5 3.5 L 5 7.5 Z",ShapeStyle.PALETTE_P,p2));

				break;
			}
		}
		return new DObject(0,0,new Symbol(items),DRule.IDENTITY);
	}

	/**
	 * Handles show a finger cursor, and the body leaves the cursor as it is.
	 */
	private Cursor getHoverCursor(int region)
	{
		switch (region)
		{
			case REGION_BODY:
				return null;	//leave alone
			case REGION_TO:
			case REGION_FROM:
				return UiUtils.FINGER_CURSOR;
			default:
				throw new RuntimeException("invalid region in ConnectionGraphic.getHoverCursor()");
		}
	}

	/**
	 * The body shows the connection text, and the handles show the menu hint string.
	 */
	private String getHoverText(int region)
	{
		switch (region)
		{
			case REGION_BODY:
				return toString();
			case REGION_TO:
			case REGION_FROM:
				return Toolbox.getString("LABEL_MENU");
			default:
				throw new RuntimeException("invalid region in ConnectionGraphic.getHoverString()");
		}
	}

	/**
	 * getRegion never returns REGION_NONE; in activePart it means nothing is grabbed.
	 */
	private static final int REGION_BODY = 1, REGION_TO = 2, REGION_FROM = 3, REGION_NONE = 0;
	/**
	 * Label drags use codes from 256 up, above the segment ranges: first route below 128, reverse
	 * route 128 to 255.
	 */
	private static final int DRAG_TO_END = 256, DRAG_FROM_END = 257;

	/**
	 * Set by positionAt and read by moveSegment and createTransferable.
	 */
	private int activePart = REGION_NONE;
	/**
	 * Set by buildHoverShape and read by getRegion.
	 */
	private DvgShape fromHandle = null;
	private DvgShape toHandle = null;
	private static final String[]
		gridLetters = new String[] {"A","B","C","D","E","F","G","H","I","J","K","L","M"},
		gridNumbers = new String[] {"1","2","3","4","5","6","7","8","9","10","11","12","13"};

	/**
	 * Difference between a segment's drawn coordinate and its stored offset at the grab, so
	 * moveSegment keeps the segment under the pointer.
	 */
	private double grabOffset = 0;
	/**
	 * Pointer position minus the label's end offset at grab time.
	 */
	private double grabX = 0;
	private double grabY = 0;

	/**
	 * Returns this tool when something draggable is under (x, y), otherwise null.
	 */
	public DiagramTool positionAt(double x, double y)
	{
		switch (mode)
		{
			case MODE_IDLE:
			{
				activePart = REGION_NONE;
				break;
			}
			case MODE_SEGMENT:
			{
				// Only middle segments can be dragged; any other hit resets activePart to none.
				activePart = curve.findHitSegment(x, y);
				if (curve.isMiddleSegment(activePart))
					grabOffset = curve.getCoordinate(activePart) - settings.getOffset(activePart);
				else
					activePart = REGION_NONE;
				break;
			}
			case MODE_BOTH:
			{
				activePart = pickToPart(x,y);
				// Zero equals REGION_NONE, so the from side is tried only when the to side found
				// nothing.
				if (activePart == 0) {
					activePart = pickFromPart(x, y);
				}
				break;
			}
			case MODE_TO_ONLY:
			{
				activePart = pickToPart(x, y);
				break;
			}
			case MODE_FROM_ONLY:
			{
				activePart = pickFromPart(x, y);
				break;
			}
		}
		return (activePart != REGION_NONE) ? (DiagramTool)this : null;
	}

	/**
	 * The to-label drags the source offsets because it sits at the source stub's end. Example:
	 * source offset 10 and a press at x 100 give grabX 90. Otherwise a middle segment of the first
	 * route is returned with its grab offset, or 0 if none is hit.
	 */
	private int pickToPart(double x, double y)
	{
		if (toLabel.containsPoint(x,y)) {
			grabX = x - settings.getSourceX();
			grabY = y - settings.getSourceY();
			return DRAG_TO_END;
		}

		int part = curve.findHitSegment(x,y);
		if (curve.isMiddleSegment(part)) {
			grabOffset = curve.getCoordinate(part) - settings.getOffset(part);
			return part;
		}
		else
			return 0;
	}

	/**
	 * Mirror on the reverse route: the from-label moves the destination offsets, and segments are
	 * returned shifted by 128.
	 */
	private int pickFromPart(double x, double y)
	{
		if (fromLabel.containsPoint(x,y)) {
			grabX = x - settings.getDestX();
			grabY = y - settings.getDestY();
			return DRAG_FROM_END;
		}

		int part = reverseCurve.findHitSegment(x,y);
		if (reverseCurve.isMiddleSegment(part)) {
			grabOffset = reverseCurve.getCoordinate(part) - settings.getOffset(128+part);
			return 128 + part;
		}
		else
			return 0;
	}

	/**
	 * Read-only devices report no modifiers; all others report 2.
	 */
	public int getModifiers()
	{
		return getDevice().isReadOnly() ? 0 : 2;
	}

	/**
	 * Connection text plus the grabbed part code, for example " segment 257" for a from-label
	 * drag.
	 */
	public Transferable createTransferable()
	{
		return new StringSelection(toString()+" segment "+activePart);
	}

	/**
	 * Route segments get new offsets, and label drags move the end offsets. Snapping rounds
	 * segment offsets to whole units and label positions through the grid. The settings are stored
	 * even when no part matched.
	 */
	public void moveSegment(double newX, double newY, boolean snap)
	{
		// below 128: segment of the first route, below 256: segment of the reverse route, else a label position
		if (activePart < 128)
		{
			// Example: a grab offset of 180 and a drag to oriented coordinate 230 store offset 50
			// under the segment key.
			double newCoord = curve.toOrientedCoord(activePart,newX,newY) - grabOffset;
			settings.setOffset(activePart,snap ? Math.rint(newCoord) : newCoord);
		}
		else if (activePart < 256)
		{
			// The curve gets the local segment number, but the offset is stored under the shifted
			// key, matching buildToCurve's 129 to 131.
			double newCoord = reverseCurve.toOrientedCoord(activePart-128,newX,newY) - grabOffset;
			settings.setOffset(activePart,snap ? Math.rint(newCoord) : newCoord);
		}
		else if (activePart == DRAG_TO_END)
		{
			if (snap)
			{
				// Continuing the grab example, a drag to x 130 gives a source x of 40, the old 10
				// moved by the 30-unit drag, before snapping.
				double x = data.snapToGrid(newX - grabX);
				double y = data.snapToGrid(newY - grabY);
				settings.setSource(x,y);
			}
			else
				settings.setSource(newX - grabX, newY - grabY);
		}
		else if (activePart == DRAG_FROM_END)
		{
			if (snap)
			{
				double x = data.snapToGrid(newX - grabX);
				double y = data.snapToGrid(newY - grabY);
				settings.setDestination(x,y);
			} else
				settings.setDestination(newX - grabX, newY - grabY);
		}
		else
		{
			// Reached when activePart is REGION_NONE or another unknown code; the settings are
			// still stored below.
			System.out.println("WARNING: did not move segment "+activePart+" to ("+newX+", "+newY+")");
		}
		data.setConnectionData(settings);
	}

	public int getCursor()
	{
		return 100;
	}
}
