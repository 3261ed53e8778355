/*
 * Draws a bitmap with its top-left corner at an origin and a single uniform scale, taken either
 * from a diagram element or from constructor arguments. The same translate-then-scale pair drives
 * draw, getBounds2 and getTransform, so the drawn pixels, the reported box and the transform
 * chained onto the second parent all agree.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

/**
 * image element, placed at an origin and drawn at a scale
 */
public class DImage extends DItem
{
    /** base path of the bundled graphics */
    private static final String RESOURCE_PATH =
            "com/evlalix/dw1/tools/graphics/";
        
    private double originX;
    private double originY;
    private double scale;
    
    private Image image;
    
    public DImage( Element el, DVGDocument parent_, float offset_x, float offset_y ) 
        throws Exception
    {
        super( el, parent_ );
        
        // The caller's offsets shift only the position; the scale attribute is used as given and
        // applies to both axes.
        originX = Double.parseDouble( getAttr( "x" ) ) + offset_x;
        originY = Double.parseDouble( getAttr( "y" ) ) + offset_y;
        scale = Double.parseDouble( getAttr( "scale" ) );
        
        image = Toolbox.getImage( getAttr( "resource" ) );
    }
        
    public DImage( double ox_, double oy_, double scale_, Image image_ )
    {
        super( null, null );
        
        originX = ox_;
        originY = oy_;
        scale = scale_;
        image = image_;
    }
    
    /** draw image */
    public void draw( Graphics2D g2, boolean mono )
        throws DvgException
    {
        if ( ! visible )
            return;
        
        // if mono is specified, we have no use for color         
        AffineTransform tx = new AffineTransform();
        // Translate first, then scale, so image pixel (px,py) lands at (originX + scale*px,
        // originY + scale*py) and the origin itself is not scaled.
        tx.translate( originX, originY ); 
        tx.scale( scale, scale ); 
        g2.drawImage( image, tx, null );
    }
        
    public Image getImage()
    {
        return image;
    }
        
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append( "DImage: " );
        sb.append( image );
        
        return sb.toString();
    }
       
    
    /** bounding box in local coords */
    public Area getBounds2()
    {
        // The box size is the image size times the scale, e.g. a 200x100 image at scale 0.5 gives
        // a 100x50 box at the origin; Image.getWidth(null) returns -1 while the size is not yet
        // known.
        return new Area( 
               new Rectangle2D.Double(
                   originX, 
                   originY, 
                   scale * image.getWidth( null ),
                   scale * image.getHeight( null ) ) );
    }
       
    /** transform for this element */
    public AffineTransform getTransform()
    {
        // Needs parent2 to have been bound through setSelected2; the parent's transform is
        // extended by this element's own translate and scale, in the same order draw uses.
        AffineTransform tx_ = parent2.getTransform();
        tx_.translate( originX, originY );
        tx_.scale( scale, scale );
        
        return tx_;
    }
}
