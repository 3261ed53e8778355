/*
 * Slider look-and-feel that paints the thumb as a fixed 48 by 48 rounded button with three grip
 * bars. All other slider painting comes from BasicSliderUI, and createUI is the static factory
 * Swing calls to install it.
 */
package com.evlalix.dw1.tools.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

public class RoundThumbSliderUI extends BasicSliderUI
{
  public RoundThumbSliderUI(JSlider slider)
  {
    super(slider);
  }

  public static ComponentUI createUI(JComponent b)
  {
    return new RoundThumbSliderUI((JSlider) b);
  }

  protected Dimension getThumbSize()
  {
    // The inset and bar coordinates in paintThumb assume this size.
    return new Dimension(48, 48);
  }

  public void paintThumb(Graphics g)
  {
    Rectangle r = thumbRect;
    int w = r.width;
    int h = r.height;

    // Draws relative to the thumb's corner; the translate at the end leaves the Graphics as it was
    // received.
    g.translate(r.x, r.y);

    g.setColor(Color.BLACK);
    g.fillRoundRect(1, 1, w - 2, h - 2, 18, 18);

    g.setColor(Color.WHITE);
    // White inset by 4 over black inset by 1 leaves a black ring 3 pixels wide.
    g.fillRoundRect(4, 4, w - 8, h - 8, 16, 16);

    g.setColor(Color.DARK_GRAY);
    // Bars span x 10 to 38, centred in the 48-pixel width, at y 14, 22 and 30.
    g.fillRect(10, 14, 28, 4);
    g.fillRect(10, 22, 28, 4);
    g.fillRect(10, 30, 28, 4);

    g.translate(-r.x, -r.y);
  }

}
