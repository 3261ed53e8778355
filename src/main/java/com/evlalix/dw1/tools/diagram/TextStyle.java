/*
 * Pairs a text color with an AWT Font for diagram labels. The values are either parsed from a
 * document element's color, face, name and size attributes or given directly, as the shared
 * constants below do. As with ShapeStyle, Node2 registers element-built styles under their id, and
 * toString reports that id or a hex hash code.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Element;

public class TextStyle extends Node2
{
  /**
   * All constants use the logical "sansserif" family and pass a null element and document, so none
   * is registered with a document.
   */
  public static final TextStyle PLAIN_12 = new TextStyle(Color.black, new Font("sansserif", Font.PLAIN, 12));
  public static final TextStyle BOLD_12_GREEN = new TextStyle(new Color(0x33cc), new Font("sansserif", Font.BOLD, 12));
  public static final TextStyle PLAIN_7 = new TextStyle(Color.black, new Font("sansserif", Font.PLAIN, 7));
  public static final TextStyle BOLD_10 = new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 10));
  public static final TextStyle BOLD_9 = new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 9));
  public static final TextStyle BOLD_10_GRAY = new TextStyle(new Color(0xaaaaaa), new Font("sansserif", Font.BOLD, 10));
  public static final TextStyle BOLD_14_GRAY = new TextStyle(new Color(0xaaaaaa), new Font("sansserif", Font.BOLD, 14));
  public static final TextStyle BOLD_24 = new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 24));
  public static final TextStyle PLAIN_12_ALT = new TextStyle(Color.black, new Font("sansserif", Font.PLAIN, 12));
  public static final TextStyle BOLD_20_GREEN = new TextStyle(new Color(0x33cc), new Font("sansserif", Font.BOLD, 20));
  public static final TextStyle ITALIC_8_LIGHT = new TextStyle(new Color(0xf0f0f0), new Font("sansserif", Font.ITALIC, 8));
  public static final TextStyle BOLD_24_ALT = new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 24));

  public static final TextStyle BOLD_ITALIC_9_GRAY = new TextStyle(new Color(0x808080), new Font("sansserif", Font.BOLD|Font.ITALIC, 9));
  public static final TextStyle ITALIC_10_GREEN = new TextStyle(new Color(0xe0), new Font("sansserif", Font.ITALIC, 10));
  public static final TextStyle BOLD_ITALIC_10 = new TextStyle(Color.black, new Font("sansserif", Font.BOLD|Font.ITALIC, 10));
  public static final TextStyle BOLD_12 = new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 12));
  public static final TextStyle BOLD_12_ALT = new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 12));

  private Color color;
  private Font font;

  public TextStyle(Element element, DVGDocument doc) throws Exception
  {
    super(element, doc);

    // Uses the same hex ARGB parsing as ShapeStyle: Long handles 8-digit values, and a 6-digit
    // value gives alpha 0, so the text color is fully transparent.
    color = new Color((int)Long.parseLong(getAttr("color"), 16), true);
    int faceVal;
    String faceAttribute = getAttr("face");
    // The face must be one of four exact lowercase words; anything else throws before the font is
    // built.
    if (faceAttribute.equals("plain"))
    {
      faceVal = Font.PLAIN;
    }
    else if (faceAttribute.equals("bold"))
    {
      faceVal = Font.BOLD;
    }
    else if (faceAttribute.equals("italic"))
    {
      faceVal = Font.ITALIC;
    }
    else if (faceAttribute.equals("bold-italic"))
    {
      // Font styles are bit flags, so OR-ing BOLD and ITALIC gives a bold italic font.
      faceVal = Font.BOLD|Font.ITALIC;
    }
    else
    {
      throw new DvgException(Toolbox.getString("DVG_INVALID_FONT"));
    }
    // The name goes to Font unchanged. The size is parsed as an integer, so a value such as "10.5"
    // throws NumberFormatException.
    font = new Font(getAttr("name"), faceVal, Integer.parseInt(getAttr("size")));
  }

  public TextStyle(Color color, Font font)
  {
    super(null, null);

    this.color = color;
    this.font = font;
  }

  Color getColor()
  {
    return color;
  }

  Font getFont()
  {
    return font;
  }

  public String toString()
  {
    StringBuffer ret = new StringBuffer();
    ret.append("DFont: ");
    ret.append(getId());
    return ret.toString();
  }

}
