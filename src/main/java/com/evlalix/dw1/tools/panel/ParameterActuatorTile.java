/*
 * Draws a parameter as a push-button tile and writes the parameter from mouse presses. Pressing
 * the left button inside the inner area sets the value to 1.0. Releasing inside it, or selecting
 * the tile, sets it back to 0.0. When isTriggered holds, only the press is written, so the value
 * stays at 1.0. Two shared static paths become an outer and an inner graphic in addShapes, and
 * updateDisplay recolours both by whether the value is nonzero. Subclasses supply the inner
 * colours.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public abstract class ParameterActuatorTile extends PTParameter
{
  // Shape definitions
  protected static GeneralPath outerShape = null;
  protected static GeneralPath innerShape = null;

  static
  {
    try
    {
      // If parsing throws, the exception is only logged and both paths keep their null initial
      // values.
      outerShape = DvgShape.parsePath("S 36 60 120 120 40 40");
      innerShape = DvgShape.parsePath("S 46 70 100 100 20 20");
    }
    catch (Exception e)
    {
      Toolbox.logException(e);
    }
  }

  /**
   * Built from the inner path but never added to the drawn list; it exists only for the bounds
   * tests in the mouse handlers.
   */
  private DvgShape hitArea;

  protected DvgShape outerGraphic = null;
  protected DvgShape innerGraphic = null;

  /**
   * True from a press that wrote the parameter until the matching release or selection, so those
   * only undo a press made here.
   */
  private boolean actuated = false;

  /* Default style of tile components when off. */
  private final static Color offColor = new Color (0xCCCCCC);
  private final static ShapeStyle offStyle =
    new ShapeStyle (offColor, offColor, ShapeStyle.ZERO_WIDTH_STROKE);
  
  /* Default style of tile components when on. */
  private final static Color onColor = new Color (0xFFCC33);
  private final static ShapeStyle onStyle =
    new ShapeStyle (onColor, onColor, ShapeStyle.ZERO_WIDTH_STROKE);


  public ParameterActuatorTile(UserData.PanelTileD td, Parameter param)
  {
    super(td, param);

    hitArea = new DvgShape(innerShape, backgroundStyle);
  }

  protected void addShapes(ArrayList list, DVGDocument doc)
  {
    super.addShapes(list, doc);

    // New graphics are made on each call, replacing the references that updateDisplay recolours.
    outerGraphic = new DvgShape(outerShape, getOffStyle(), doc);
    innerGraphic = new DvgShape(innerShape, getInnerOffStyle(), doc);

    list.add(outerGraphic);
    list.add(innerGraphic);

    // Colours the new graphics to match the current value straight away.
    if (parameter != null) refresh();
  }

  protected void updateDisplay()
  {
    // Before addShapes has run there is nothing to recolour, so the call does nothing.
    if (outerGraphic != null &&
        innerGraphic != null)
    {
      // Any nonzero value counts as on, for example 0.5 or -1.0.
      boolean value = (parameter.getDoubleValue() != 0);

      outerGraphic.setStyle(value ? getOnStyle() : getOffStyle());
      innerGraphic.setStyle(value ? getInnerOnStyle() : getInnerOffStyle());
    }
  }

  // mouse events
  public void onMouseDragged(Point2D p, MouseEvent e, DObject tool)
  {
    // A drag inside the inner area only shows a hint; elsewhere the superclass handles it.
    if (hitArea.getBounds2().contains(p) && parameter.canDrag())
    {
      tool.showStatus(Toolbox.getString("NOTE_CLICK_TO_ACTUATE"));
    }
    else super.onMouseDragged(p, e, tool);
  }

  public void onSelect(DObject tool)
  {
    // turn off actuation
    if (actuated) setActuated(false);
    
    super.onSelect(tool);
  }

  // mouse press/release/click
  public void onMousePressed(Point2D p, MouseEvent e, DObject tool)
  {
    // All three tests must pass: left button, point inside the inner area, parameter draggable.
    if (UiUtils.isLeftClick(e) &&
        hitArea.getBounds2().contains(p) && 
        parameter.canDrag())
    {
      setActuated(true);
    }
  }

  public void onMouseReleased(Point2D p, MouseEvent e, DObject tool)
  {
    // A release outside the inner area leaves actuated true; a later release inside it or a
    // selection clears it.
    if (actuated &&
        hitArea.getBounds2().contains(p) &&
        parameter.canDrag())
    {
      // turn off actuation when mouse is released
      setActuated(false);
    }
  }

  private void setActuated(boolean b)
  {
    try
    {
      // For a triggered block a release writes nothing, so the value written by the press remains.
      if (isTriggered())
      {
        // only set the value high, never back to zero
        if (b) parameter.setValue(1.0);
      }
      else
      {
        parameter.setValue(b ? 1.0 : 0.0);
      }

      // Reached only if setValue did not throw, so the flag follows the last write that succeeded.
      actuated = b;
    }
    catch (Exception ex)
    {
      Toolbox.showException(ex);
    }
  }

  /**
   * Determines if the owning function block is of type 0xE3
   * and its block id matches this parameter's id.
   */
  private boolean isTriggered()
  {
    // A parameter with no owning block is never triggered.
    FunctionBlock owner = parameter.getFunctionBlock();

    return (owner != null &&
            owner.definition.id == ((short) 0xE3) &&
            owner.blockId == parameter.id);
  }

  protected ShapeStyle getOffStyle()
  {
    return offStyle;
  }
  
  protected ShapeStyle getOnStyle()
  {
    return onStyle;
  }
  
  protected abstract ShapeStyle getInnerOffStyle();
  protected abstract ShapeStyle getInnerOnStyle();
}
