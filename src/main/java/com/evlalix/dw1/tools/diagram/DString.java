/*
 * Draws one line of text at a baseline point with left, center or right alignment, shrinking it
 * evenly to fit a width when one is set. The text is fixed or driven by a model expression, which
 * resolveModel turns into a source object and initial text; when that source is a
 * DEvent.EventListener this item registers on it, and handleEvent later replaces the text through
 * setText, which repaints the union of old and new bounds. Element-built items get their font by
 * name when setSelected2 binds the second parent, and attachProvider resolves a model that has no
 * source yet.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceFunctionBlock;
import com.evlalix.dw1.tools.model.Firmware;
import com.evlalix.dw1.tools.model.NumberedItem;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * text element, optionally bound to a model value
 */
public class DString extends DItem implements DEvent.EventListener2
{
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    
    /**
     * draw passes originY straight to drawString as the baseline, and alignment is measured from
     * originX.
     */
    private float originX;
    private float originY;
    /**
     * Zero means no width limit; otherwise text wider than this is scaled down to fit.
     */
    private float width;
    
    private String text = "";
    private TextStyle font = null;
    private int align;
    private String model = null;
    private DiagramTool source = null;
    /**
     * -1 means the whole value is shown; otherwise a single character is picked, with DIGIT_FLAG
     * added when the index counts from the left.
     */
    private int digitIndex = -1;
    /**
     * Adding the flag marks a left-counted index and subtracting it recovers the index, e.g. "B 2"
     * stores 2 + 0x8000 = 32770.
     */
    private static final int DIGIT_FLAG = 0x8000;
    
    /**
     * Built without a document and with width 0, so it is center aligned and never shrunk; its
     * font is already set, so setSelected2 does no lookup.
     */
    public static final DString LABEL_SAVE = new DString( 60, 32, TextStyle.BOLD_20_GREEN, Toolbox.getString( "SAVE" ) );

    // TEST:
    public static final DString SAMPLE_LINE_1 = new DString( 60, 18, TextStyle.ITALIC_8_LIGHT, "Lorem ipsum dolor sit amet" );
    public static final DString SAMPLE_LINE_2 = new DString( 60, 27, TextStyle.ITALIC_8_LIGHT, "consectetur adipisicing elit" );
    public static final DString SAMPLE_LINE_3 = new DString( 60, 36, TextStyle.ITALIC_8_LIGHT, "sed do eiusmod tempor inci" );
    
    public DString( Element el, DVGDocument parent_, float offset_x, float offset_y )
        throws Exception
    {
        super( el, parent_ );
        
        // The caller's offsets move only the origin; width is used as given.
        originX = Float.parseFloat( getAttr( "x" ) ) + offset_x;
        originY = Float.parseFloat( getAttr( "y" ) ) + offset_y;
        width = Float.parseFloat( getAttr( "width" ) );
        
        // localize
        text = Toolbox.selectLocalized( getAttr( "text" ) );
        
        String val = getAttr( "halign" );
        if ( val.equals( "left" ) )
        {
            align = ALIGN_LEFT;
        }
        else if ( val.equals( "right" ) )
        {
            align = ALIGN_RIGHT;
        }
        else if ( val.equals( "center" ) )
        {
            align = ALIGN_CENTER;
        }
        else
        {
            throw new DvgException( Toolbox.getString( "DVG_INVALID_HALIGN" ) );
        }
        
        // The model is resolved here against the document context, while the font stays null until
        // setSelected2 looks it up.
        if ( hasAttr( "model" ) )
        {
            model = getAttr( "model" );
            
            source = resolveModel();
            
            // Only event-source models get a listener; a null source fails instanceof and is
            // skipped.
            if ( source instanceof DEvent.EventListener )
            {
                ((DEvent.EventListener) source).addListener( this );   
            }
        }
    }
    
    public DString( DVGDocument parent_, float x, float y, float w, TextStyle font_, int align_, DiagramTool source_, String text_ )
    {
        super( null, parent_ );
        
        originX = x;
        originY = y;
        width = w;
        font = font_;
        align = align_;
        source = source_;
        
        // clearParent removes this registration again.
        if ( source instanceof DEvent.EventListener )
        {
            ((DEvent.EventListener) source).addListener( this );   
        }
        
        text = text_;
    }
    
    public DString( DVGDocument parent_, float x, float y, float w, TextStyle font_, int align_, String text_ )
    {
        this( parent_, x, y, w, font_, align_, null, text_ );
    }
    
    public DString( float x, float y, float w, TextStyle font_, int align_, String text_ )
    {
        this( null, x, y, w, font_, align_, null, text_ );
    }
    
    public DString( float x, float y, TextStyle font_, int align_, String text_ )
    {
        // Width 0 turns off shrinking.
        this( null, x, y, 0, font_, align_, null, text_ );
    }
    
    /** convenience: center align */
    public DString( float x, float y, TextStyle font_, String text_ )
    {
        this( null, x, y, 0, font_, ALIGN_CENTER, null, text_ );
    }
    
    /** bind to font */
    public void setSelected2( DItem parent_, boolean traverseRule_ )
    {
        super.setSelected2( parent_, traverseRule_ );
        
        // The font is looked up only when none was given, using the font attribute as a symbol
        // name in the document.
        if ( font == null )
        {
            font = (TextStyle) parent.lookupSymbol( getAttr( "font" ) );
        }
    }
    
    /** stop listening to the model source */
    void clearParent()
    {
        // Undoes the listener registration made when the model source was set.
        if ( source instanceof DEvent.EventListener )
        {
            ((DEvent.EventListener) source).removeListener( this );
        }
    }    
    
    private DiagramTool resolveModel()
        throws Exception
    {
        // Tokens are read left to right; A, B and b only change state and loop, every other letter
        // ends the parse by returning or throwing, and running out of tokens throws at the end.
        StringTokenizer tokens = new StringTokenizer( model );
        // Device changes made by A go into this DContext built from the document's context.
        DContext ctx = new DContext( parent.getContext() );
        
        DeviceFunctionBlock fb = null;
        int fbBase = 0;
        
        while ( tokens.hasMoreTokens() )
        {
            switch ( tokens.nextToken().charAt( 0 ) )
            {
            case 'A':
                // A addr
                // device from addr
                ctx.setDevice( DeviceDirectory.getOrCreateDevice( DeviceAddress.parse( tokens.nextToken() ) ) );
                break;
                
            case 'B':
                // B digit
                // digit counted from the left
                digitIndex = Integer.decode( tokens.nextToken() ).intValue() + DIGIT_FLAG;
                break;
                
            case 'b':
                // b digit
                // digit counted from the right
                digitIndex = Integer.decode( tokens.nextToken() );
                break;
                
            // D and F put the name in front of the localized text, so that text acts as a suffix,
            // and return the context object as the source.
            case 'D':
                // device from context
                if ( ctx.hasDevice() )
                {
                    text = ctx.getDevice().getDisplayName() + text;
                    return ctx.getDevice();
                }
                else
                {
                    text = "Unknown Device" + text;
                    return null;
                }
                
            case 'F':
                // F
                // fb from context
                if ( ctx.hasFunctionBlock() )
                {
                    text = ctx.getFunctionBlock().toString() + text;
                    return ctx.getFunctionBlock();
                }
                else
                {
                    text = "Unknown Function Block" + text;
                    return null;
                }
                
            // T takes the function block id as base and falls through into N, e.g. block id 100
            // and "T 3" name parameter 103; a plain N uses base 0.
            case 'T':
                // T 
                // relative from fb
                if ( ctx.hasFunctionBlock() )
                {
                    fbBase = ctx.getFunctionBlock().getBlockId();
                }
                
            case 'N':
                // N offset
                // parameter name
                {
                    int paramId = fbBase + Integer.parseInt( tokens.nextToken() );
                    
                    if ( ctx.hasDevice() )
                    {
                        Parameter p = ctx.getDevice().getParameter( paramId );
                        if ( digitIndex == -1 )
                        {
                            text = p.info.name;
                        }
                        else
                        {
                            // With a digit index set, the digit's name is shown instead of the
                            // parameter's name.
                            text = formatParameterDigit( p, digitIndex );
                        }
                    }
                    else
                    {
                        // Without a device the raw model string is shown; every N or T path
                        // returns no source, so this text is never updated by events.
                        text = model;
                    }
                }
                return null;
                
            // With a device but no matching block, control falls through R into P, which reads the
            // next token as the offset; without a device it stops here.
            case 'G':
                {
                    // G name
                    // search device
                    String fbName = tokens.nextToken();
                    
                    if ( ctx.hasDevice() )
                    {
                        fb = ctx.getDevice().findFunctionBlock( fbName );
                        if ( fb != null )
                        {
                            text = fb.toString() + text;
                            return fb;
                        }
                    }
                    else
                    {
                        text = "Unknown Function Block" + text;
                        return null;
                    }
                }
                // no such function block: continue as a relative parameter
                
            case 'R':
                // R offset
                // parameter relative to the fb, if any
                if ( ctx.hasFunctionBlock() )
                {
                    // R sets the base from the context's function block when there is one and
                    // falls through into P; a plain P addresses the parameter absolutely.
                    fbBase = ctx.getFunctionBlock().getBlockId();
                }
                
            case 'P':
                // P offset
                // parameter value
                {
                    int paramId = fbBase + Integer.parseInt( tokens.nextToken() );
                    
                    if ( ctx.hasDevice() )
                    {
                        Parameter p = ctx.getDevice().getParameter( paramId );
                        if ( digitIndex != -1 )
                        {
                            // E.g. a formatted value "12.34" with "b 1" gives "3".
                            text = formatDigit( digitIndex, p.getFormattedValue() );
                        }
                        else
                        {
                            text = p.getFormattedValue();
                        }
                        // The parameter becomes the source, and is listened to only if it is a
                        // DEvent.EventListener.
                        return p;
                    }
                    else
                    {
                        // Without a device a digit display shows "?", otherwise the raw model
                        // string.
                        text = digitIndex == -1 ? model : "?";
                        return null;
                    }
                }
                
            case 'U':
                // U index
                // user data
                {
                    // The text keeps its localized value; only the source is a new NumberedItem.
                    int userIndex = Integer.parseInt( tokens.nextToken() );
                    return new NumberedItem( userIndex );
                }
                
            default:
                throw new DvgException( Toolbox.getString( "DVG_INVALID_MODEL" ) );
            }
        }
        
        // Reached for an empty model or one made only of A, B and b tokens.
        throw new DvgException( Toolbox.getString( "DVG_INVALID_MODEL" ) );
    }
    
    private String formatParameterDigit(Parameter p, int digitIndex_) 
    {
        // Both counting directions pass the bare index to getDigitName; the flag only changes the
        // result in formatDigit.
        if ( digitIndex_ >= DIGIT_FLAG )
        {
            digitIndex_ -= DIGIT_FLAG;
        }

        return p.info.getDigitName( digitIndex_ );
    }
    
    /** draw string */
    public void draw( Graphics2D g2, boolean mono )
        throws DvgException
    {
        if ( ! visible )
            return;
        
        // font must be set by now, by a constructor or by setSelected2.
        Font f = font.getFont();
        FontRenderContext ctx = g2.getFontRenderContext();
        Rectangle2D.Float frc = (Rectangle2D.Float) f.getStringBounds( text, ctx );
        
        // Scaling is done on a copy so the caller's graphics state is unchanged; the copy is
        // disposed at the end.
        Graphics2D g_ = (Graphics2D) g2.create();
    
        // shrink to fit the width, if one is set
        float scale = 1;
        if ( ( width != 0 ) && ( frc.width > width ) )
        {
            // Both axes shrink by the same factor, e.g. width 50 and a measured width of 100 give
            // scale 0.5.
            scale = ( width / frc.width );
            g_.scale( scale, scale );
        }
        
        float x;
        // Positions are divided by the scale so they land on the unscaled origin: with scale 0.5
        // and originX 60, x is 120 in scaled space; centering starts at 120 - 100/2 = 70, i.e. 35
        // on screen, so the text spans 35 to 85 around 60.
        switch ( align )
        {
        // Any unknown align value is drawn as left aligned.
        default:
        case ALIGN_LEFT:
            x = originX / scale;
            break;
            
        case ALIGN_CENTER:
            x = ( originX / scale ) - ( frc.width / 2 );
            break;
            
        case ALIGN_RIGHT:
            x = ( originX / scale ) - frc.width;
            break;
        }

        UiUtils.setPaintFlattened( g_, mono, font.getColor() );
        
        g_.setFont( f );

        g_.drawString( text, x, originY / scale );

        g_.dispose();
    }
    
    /** attach the model source, resolving it if not yet done */
    public void attachProvider( ParentProvider pp )
    {
        // The parent is set first so resolveModel can use the provider's document context.
        setParent( pp.getParent() );
 
        if ( source != null )
        {
            // An already resolved source is only attached, and the text is not recomputed.
            source.attach( pp );
        }
        else if ( model != null )
        {
            try
            {
                // The localized text is reloaded first so prefixes from a resolve that returned no
                // source are not stacked onto it again.
                text = Toolbox.selectLocalized( getAttr( "text" ) );
                source = resolveModel();
                
                if ( source instanceof DEvent.EventListener )
                {
                    ((DEvent.EventListener) source).addListener( this );   
                }
            }
            catch ( Exception ex )
            {
                // Failures are logged, not thrown; the item keeps the reloaded text and source
                // stays null.
                Toolbox.logException( ex );
            }
        }
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append( "DString: " );
        sb.append( text );
        
        return sb.toString();
    }
    
    /** update text on event */
    public boolean handleEvent( DEvent e )
    {
        Parameter p = null;
        
        // Events are matched by numeric type code; returns true when the event was handled by
        // setting new text, false otherwise.
        switch ( e.getType() )
        {
        case 9:
            setText( ((Firmware) e.getSource()).getModelName() );
            return true;
          
        case 19:
            setText( ((UserData.FunctionBlockHolder) e.getSource()).getName() );
            return true;
            
        case Parameter.VALUE_CHANGED:
        case 30:
            {
                Object o = e.getSource();
                // The value can come from a format holder wrapping a parameter or from the
                // parameter itself; any other source leaves p null and the method returns false.
                if ( o instanceof UserData.FormatHolder )
                {
                    p = ((UserData.FormatHolder) o).getParameter();
                }
                else if ( o instanceof Parameter )
                {
                    p = (Parameter) o;
                }
                    
                if ( p != null )
                {
                    String value = p.getFormattedValue();
                    if ( digitIndex != -1 )
                    {
                        // Applies the same digit selection as the initial text from resolveModel.
                        value = formatDigit( digitIndex, value );
                    }
                    setText( value );
                    return true;
                }                    
            }
            return false;
            
        case 22:
            {
                setText( ((UserData.FormatHolder) e.getSource()).getName() );
            }
            return true;
            
        case 24:
            {
                setText( ((NumberedItem) e.getSource()).toString() );
            }
            return true;
            
        case 37:
            {
                setText( ((UserData.FormatHolder) e.getSource()).getParameter().getFormattedValue() );
            }
            return true;
            
        default:
            ;
        }
        
        return false;
    }
    
    /** event type */
    public DEvent.EventKind getEventType()
    {
        // Tells the event system which kinds of events this listener takes.
        return DEvent.TEXT_EVENTS;
    }

    /**
     * single digit of the value; counted from the left when flagged, else from the right
     */
    private String formatDigit( int digitIndex, String value )
    {
        // Decimal points are removed first, so "12.34" is treated as "1234".
        String format = ParameterType.removeChar( value, '.' );
        // An index past the end, counted either way, gives "?" instead of an exception.
        if ( digitIndex >= DIGIT_FLAG )
        {
            digitIndex -= DIGIT_FLAG;
            if ( digitIndex >= format.length() )
            {
                return "?";
            }
            else
            {
                return format.substring( digitIndex, digitIndex + 1 );
            }
        }
        else if ( digitIndex >= format.length() )
        {
            return "?";
        }
        else
        {
            // Right-counted index 0 is the last character: for "1234" and index 1, dx is 3 and the
            // result is "3".
            int dx = format.length() - digitIndex;
            return format.substring( dx - 1, dx );
        }
    }
    
    /**
     * @param text_ the text to set
     */
    public void setText( String text_ )
    {
        // Null or unchanged text does nothing, which avoids needless repaints.
        if (text_ != null && ! text_.equals( text ) )
        {
            // Bounds are taken before and after the change and joined, so the repaint covers both
            // old and new text; without a document parent the text still changes but nothing is
            // repainted.
            Area a = getBounds2();
            
            text = text_;
    
            if ( parent != null )
            {
                a.add( getBounds2() );
                parent.repaintRegion( this, a );
            }
        }
    }
        
    /** bounding box in local coords */
    public Area getBounds2()
    {
        Rectangle2D r = null;
        
        // TextLayout rejects an empty string, so empty or null text gets a 1x1 box at (0,0)
        // instead.
        if ( text != null && text.length() != 0 )
        {
            Font font_;
            if ( font == null )
            {
                Toolbox.logFine( "null font in " + this );
                // Falls back to TextStyle.PLAIN_12 so bounds can still be measured before the font
                // is bound.
                font_ = TextStyle.PLAIN_12.getFont();
            }
            else
            {
                font_ = font.getFont();
            }
            // Uses an identity transform with antialiasing and fractional metrics, independent of
            // any Graphics2D, so it can differ slightly from the metrics draw measures with.
            FontRenderContext ctx = new FontRenderContext( null, true, true );
            TextLayout layout = new TextLayout( text, font_, ctx );
            Rectangle2D b0 = layout.getBounds();
    
            if ( ( width != 0 ) && ( b0.getWidth() > width ) )
            {
                // scale 
                double scale = width / b0.getWidth();
                           
                // scaled down to fit the width
                double y = originY - ( b0.getHeight() * scale ); 
                
                double x;
                switch ( align )
                {
                default:
                case ALIGN_LEFT:
                    x = originX;
                    break;
                    
                case ALIGN_CENTER:
                    // Shrunk text is exactly width wide, so centering puts its left edge width/2
                    // before the origin.
                    x = originX - ( width / 2 );
                    break;
                    
                case ALIGN_RIGHT:
                    x = originX - ( width );
                    break;
                }

                // When shrunk the box is exactly width wide and its height is scaled too, e.g.
                // width 50 against a layout width of 100 halves the height.
                r = new Rectangle2D.Double( x, y, width, ( b0.getHeight() + layout.getDescent() ) * scale );

            }
            else
            {
                // The box top is the baseline minus the layout height; the descent is added below
                // so letters reaching under the baseline are covered.
                double y = originY - ( b0.getHeight() );
    
                double x;
                switch ( align )
                {
                default:
                case ALIGN_LEFT:
                    x = originX;
                    break;
                    
                case ALIGN_CENTER:
                    x = originX - ( b0.getWidth() / 2 );
                    break;
                    
                case ALIGN_RIGHT:
                    x = originX - ( b0.getWidth() );
                    break;
                }
    
                r = new Rectangle2D.Double( x, y, b0.getWidth(), b0.getHeight() + layout.getDescent() );
            }
        }
        else
        {
            r = new Rectangle2D.Double( 0, 0, 1, 1 );
        }
        
        return new Area( r );
    }
       
    /** transform for this element */
    public AffineTransform getTransform()
    {
        // Only the origin is applied, not the fit scale; parent2 must have been bound through
        // setSelected2 first.
        AffineTransform tx_ = parent2.getTransform();
        tx_.translate( originX, originY );
        
        return tx_;
    }    
}
