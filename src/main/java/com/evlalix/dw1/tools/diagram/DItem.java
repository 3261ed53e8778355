package com.evlalix.dw1.tools.diagram;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import org.w3c.dom.Node;

public abstract class DItem extends DiagramNode
{
    /**
     * Draw implementations return early when this is false. Bounds are still reported.
     */
    protected boolean visible = true;

    /** parent2 */
    DItem parent2 = null;
    
    public DItem( Node node_, DVGDocument parent_ )
    {
        super( node_, parent_ );
    }
    
    /**
     * drop our reference to the 2nd parent
     */
    void clearParent()
    {
        super.clearParent();
        
        parent2 = null;
    }
    
    /** draw this item; throws if a feature is unsupported */
    public abstract void draw( Graphics2D g2, boolean mono ) throws DvgException;
    
    /** bounding box in local coords; null==unbounded */
    public Area getBounds2()
    {
        return null;
    }
    
    /** bind to 2nd parent */
    public void setSelected2( DItem parent_, boolean traverseRule_ )
    {
        // The base class ignores traverseRule_. Subclasses such as DString override this to bind
        // things that need the parent.
        parent2 = parent_;
    }
    
    /**
     * @return 2nd parent
     */
    public DItem getParent2()
    {
        return parent2;
    }
    
    
    /**
     * @return the visible
     */
    public boolean isVisible()
    {
        return visible;
    }
    /**
     * @param visible the visible to set
     */
    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }
    
    public String describeChain()
    {
        StringBuffer sb = new StringBuffer();
        DItem i = this;
        // Walks parent2 links to the root and ends with "X". The chain must not loop, or this
        // never returns.
        while ( i != null )
        {
            sb.append( i );
            sb.append( " -> " );
            i = i.getParent2();
        }
        sb.append( "X" );
        
        return sb.toString();
    }
    
    /** transform for this element */
    public AffineTransform getTransform()
    {
        // A null parent2 anywhere up the chain throws NullPointerException.
        return parent2.getTransform();
    }    
}
