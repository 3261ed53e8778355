/*
 * Holds one rendering rule: an affine transform, an optional mask shape and an AlphaComposite
 * blend mode. The element constructor builds the transform by applying the space-separated
 * operations of the transform attribute in order, parses the mask path, and maps the composite
 * name onto a standard AlphaComposite instance, throwing DvgException for an unknown operation or
 * name. The programmatic constructors and the shared constants give common transforms without a
 * document, and equals compares rules by value over all three parts.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.AlphaComposite;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * rule definition: transform + mask + blend mode
 */
public class DRule extends Node2
{
    /**
     * Starts as identity, so an element without a transform attribute leaves coordinates
     * unchanged.
     */
    private AffineTransform transform = new AffineTransform();
    private Shape mask = null;
    private AlphaComposite composite;
    
    public DRule( Element el, DVGDocument parent )
        throws Exception
    {
        super( el, parent );
        
        if ( hasAttr( "transform" ) )
        {
            // Each operation is concatenated onto the transform built so far, so later operations
            // act in the space left by earlier ones; for example "X 10 0 S 2 2" maps x=1 to 10 +
            // 2*1 = 12.
            StringTokenizer tokens = new StringTokenizer( getAttr( "transform" ), " " );
            while ( tokens.hasMoreTokens() )
            {
                // Only the first character of a token selects the operation, and the following
                // tokens are consumed as its numbers; a missing or non-numeric operand makes the
                // tokenizer or Double.parseDouble throw.
                char type = tokens.nextToken().charAt( 0 );
                switch ( type )
                {
                case 'K':
                case 'k':
                    // K x y - shear transformation
                    transform.shear( Double.parseDouble( tokens.nextToken() ), Double.parseDouble( tokens.nextToken() ) );
                    break;
                    
                case 'R':
                case 'r':
                    // R angle x y - rotate by angle about point (x,y)
                    transform.rotate( Double.parseDouble( tokens.nextToken() ), Double.parseDouble( tokens.nextToken() ), Double.parseDouble( tokens.nextToken() ) );
                    break;
                    
                case 'S':
                case 's':
                    // S x y - [M  x  0   0  y] scale transformation
                    transform.scale( Double.parseDouble( tokens.nextToken() ), Double.parseDouble( tokens.nextToken() ) );
                    break;
                        
                case 'X':
                case 'x':
                    // X x y - [M  1  0 dx  0  1  dy] translation
                    transform.translate( Double.parseDouble( tokens.nextToken() ), Double.parseDouble( tokens.nextToken() ) );
                    break;
                        
                default:
                    throw new DvgException( Toolbox.getString( "DVG_INVALID_TRANSFORM" ) + " (" + type + ") " + getAttr( "transform" ) );
                }
            }
        }
        if ( hasAttr( "mask" ) )
        { 
            mask = DvgShape.parsePath( getAttr( "mask" ) );
        }
        
        // Names match case-sensitively, one to one, onto the AlphaComposite singletons without
        // extra alpha, e.g. "dst-out" gives AlphaComposite.DstOut; any other string is rejected.
        String compName = getAttr( "composite" );
        if ( compName.equals( "src-over" ) )
        {
            composite = AlphaComposite.SrcOver;
        }
        else if ( compName.equals( "src" ) )
        {
            composite = AlphaComposite.Src;
        }
        else if ( compName.equals( "src-in" ) )
        {
            composite = AlphaComposite.SrcIn;
        }
        else if ( compName.equals( "src-out" ) )
        {
            composite = AlphaComposite.SrcOut;
        }
        else if ( compName.equals( "dst-over" ) )
        {
            composite = AlphaComposite.DstOver;
        }
        else if ( compName.equals( "dst-in" ) )
        {
            composite = AlphaComposite.DstIn;
        }
        else if ( compName.equals( "dst-out" ) )
        {
            composite = AlphaComposite.DstOut;
        }
        else if ( compName.equals( "clear" ) )
        {
            composite = AlphaComposite.Clear;
        }
        else if ( compName.equals( "src-atop" ) )
        {
            composite = AlphaComposite.SrcAtop;
        }
        else if ( compName.equals( "dst-atop" ) )
        {
            composite = AlphaComposite.DstAtop;
        }
        else if ( compName.equals( "dst" ) )
        {
            composite = AlphaComposite.Dst;
        }
        else if ( compName.equals( "xor" ) )
        {
            composite = AlphaComposite.Xor;
        }
        else
        {
            throw new DvgException( Toolbox.getString( "DVG_INVALID_COMPOSITE" ) );
        }
    }
        
    public DRule( AffineTransform t, Shape s, AlphaComposite c )
    {
        super( null, null );
        
        // The given objects are stored themselves, so later changes made to t or s through other
        // references show up in this rule.
        transform = t;
        mask = s;
        composite = c;
    }
    
    public DRule( AffineTransform t )
    {
        super( null, null );
        transform = t;
        // With no explicit mode the rule uses source-over, and the mask keeps its null default.
        composite = AlphaComposite.SrcOver;
    }
   
    public boolean equals( Object o )
    {
        if ( ! ( o instanceof DRule ) )
        {
            return false;
        }
        
        DRule r = (DRule) o;
        
        // AffineTransform.equals compares matrix entries, so distinct instances such as FLIP_Y and
        // FLIP_Y_MATRIX, or SCALE_UNIT and IDENTITY, count as equal rules.
        if ( ! transform.equals( r.transform ) )
        {
            return false;
        }
        // Two null masks match; otherwise the mask's own equals decides.
        if ( mask == null ? r.mask != null : ! mask.equals( r.mask ) )
        {
            return false;
        }
        if ( ! composite.equals( r.composite ) )
        {
            return false;
        }
        
        return true;
    }
   
    /**
     * Every alias below that is assigned IDENTITY shares this one instance, so they compare equal
     * with == as well as equals.
     */
    public static final DRule IDENTITY = new DRule( new AffineTransform() );
    public static final DRule FLIP_Y = new DRule( AffineTransform.getScaleInstance( 1, -1 ) );

    public static final DRule DEFAULT = IDENTITY;
    public static final DRule NORMAL = IDENTITY;
    public static final DRule PLAIN = IDENTITY;
    public static final DRule UNSCALED = IDENTITY;
    public static final DRule NO_OP = IDENTITY;
    public static final DRule NO_TRANSFORM = IDENTITY;
    public static final DRule DRIVE = IDENTITY;
    public static final DRule PANEL = IDENTITY;
    
    public static final DRule SCALE_TENTH = new DRule( AffineTransform.getScaleInstance( 0.1, 0.1 ) );
    public static final DRule SCALE_TENTH_B = new DRule( AffineTransform.getScaleInstance( 0.1, 0.1 ) );
    public static final DRule SCALE_QUARTER = new DRule( AffineTransform.getScaleInstance( 0.25, 0.25 ) );
    public static final DRule SCALE_UNIT = new DRule( AffineTransform.getScaleInstance( 1, 1 ) );
    public static final DRule SCALE_TWELFTH = new DRule( AffineTransform.getScaleInstance( 0.12, 0.12 ) );

    public static final DRule UNROTATED = IDENTITY;
    public static final DRule ORIGIN = IDENTITY;
    /**
     * AffineTransform's six-argument constructor takes m00, m10, m01, m11, m02, m12, so this
     * matrix maps (x,y) to (-y,x); for example (1,0) goes to (0,1).
     */
    public static final DRule ROTATE_90 = new DRule( new AffineTransform( 0, 1, -1, 0, 0, 0 ) );
    public static final DRule ROTATE_180 = new DRule( new AffineTransform( -1, 0, 0, -1, 0, 0 ) );
    public static final DRule ROTATE_MINUS_90 = new DRule( new AffineTransform( 0, -1, 1, 0, 0, 0 ) );

    public static final DRule FLIP_X = new DRule( new AffineTransform( -1, 0, 0, 1, 0, 0 ) );
    /**
     * Maps (x,y) to (-y,-x), mirroring across the line y = -x, while FLIP_DIAGONAL below maps
     * (x,y) to (y,x).
     */
    public static final DRule FLIP_ANTI_DIAGONAL = new DRule( new AffineTransform( 0, -1, -1, 0, 0, 0 ) );
    public static final DRule FLIP_Y_MATRIX = new DRule( new AffineTransform( 1, 0, 0, -1, 0, 0 ) );
    public static final DRule FLIP_DIAGONAL = new DRule( new AffineTransform( 0, 1, 1, 0, 0, 0 ) );
    
    private static final AffineTransform CENTERED_SCALE = AffineTransform.getScaleInstance( 0.4, 0.4 );
    /**
     * The static block runs before SCALED_OFFSET is initialized because it comes first in the
     * class; translating after scaling gives (x,y) -> (0.4*(x+3), 0.4*(y+3)), so the origin lands
     * at (1.2,1.2).
     */
    static
    {
        CENTERED_SCALE.translate( 3, 3 );        
    }
    public static final DRule SCALED_OFFSET = new DRule( CENTERED_SCALE );
    
    /** transform */
    AffineTransform getTransform()
    {
        // Returns the stored instance rather than a copy, so changing the result changes this
        // rule, including the shared constants.
        return transform;
    }
    
    /** mask */
    Shape getMask()
    {
        return mask;
    }
    
    /** blend mode */
    AlphaComposite getComposite()
    {
        return composite;
    }
    
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append( "DRule: " );
        // Only the id is shown; transform, mask and composite are left out.
        sb.append( getId() );
        
        return sb.toString();
    }
}
