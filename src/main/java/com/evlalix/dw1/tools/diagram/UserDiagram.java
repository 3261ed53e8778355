/*
 * Implements a user-built page of device parameters that shows either as a layout of parameter
 * tiles or as a scrolling trend graph of up to seven of them. Each placed parameter becomes a
 * DUserEntry, which keeps its position, its device address and parameter id, and, once bound to a
 * live Parameter, a ring buffer of timestamped values filled from value-change events. Drag and
 * drop, clipboard and menu actions add, move or remove entries and mark the page modified.
 * rebuildView turns the entry list into a fresh symbol tree after every change, and a Swing timer
 * repeats that rebuild while the trend is live. Saving writes the entries as XML objects with "A
 * <address> P <id>" model strings in the form placeSymbol parses, and CSV export copies the trend
 * list under the lock rebuildView holds, then writes on a worker thread.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.TimestampFormat;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.DeleteEntryLink;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DynamicsManager;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.ProgressFrame;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Document;

/**
 * Dynamics custom display page.
 */
public class UserDiagram extends DVGDocument
  implements DEvent.EventListener2, ActionListener, MenuListener {

  /**
   * Layout unit for the page, returned by getSpacing; the trend graph is four of these tall, so
   * GRAPH_HEIGHT is 400.
   */
  public static final double SPACING = 100.0;
  private static final int DEFAULT_PRECISION = 3;

  private JMenu menu;
  private JMenuItem showParamsItem;
  private JMenuItem showTrendItem;
  private JMenuItem runTrendItem;
  private JMenuItem holdTrendItem;
  private JMenuItem copyItem;
  private JMenuItem pasteItem;
  private JMenu timeSpanMenu;
  private JRadioButtonMenuItem[] timeSpanItems;

  /**
   * Every placed entry in placement order; that order decides which bound entries get the seven
   * trend colours and the order in which objects are written by writeFile.
   */
  private ArrayList entries = new ArrayList();
  /**
   * Refilled on each trend rebuild with just the bound entries that got a colour, so position i
   * here matches TREND_COLORS[i]; the popup menu, cursor readout, describeAt and both exports read
   * it.
   */
  private ArrayList trendEntries = new ArrayList();
  /**
   * Where a save without a dialog writes; while it is null, isGraphical sends the user through the
   * Save-as dialog instead.
   */
  private File file = null;
  private boolean modified = false;
  private boolean trendMode = false;
  /**
   * Zero while the trend is live; otherwise the moment Hold was chosen, which currentTime returns
   * so the graph stays frozen with that moment at its right edge.
   */
  private long holdTime = 0;
  /**
   * Starts at TIME_SPANS[4], the 300 s span, unless the constructor finds a matching period in the
   * model string.
   */
  private TimeSpan timeSpan = TIME_SPANS[DEFAULT_TIME_SPAN_INDEX];
  /**
   * The timer reports to actionPerformed, which tells its ticks apart from menu choices by
   * comparing the event source with this field.
   */
  private Timer timer = new Timer(timeSpan.refreshDelay, this);
  /**
   * Graph coordinates of the hover point; NaN while the pointer is outside the graph, which blanks
   * the cursor readout.
   */
  private double cursorX = Double.NaN;
  private double cursorY = Double.NaN;
  /**
   * Where the drop indicator is drawn in parameter mode; NaN hides it, since rebuildView only adds
   * the indicator when dropX is a number.
   */
  private double dropX = Double.NaN;
  private double dropY = Double.NaN;

  /**
   * Fixed once when the class loads, from the current date with the hour, minute, second and
   * millisecond fields cleared; rebuildView measures time from it to line the grid up, and it is
   * never refreshed.
   */
  private static final long START_OF_DAY;
  private static final DateFormat TIME_FORMAT =
    new SimpleDateFormat(Toolbox.getString("DOCK_TIME_PATTERN_S"));
  /**
   * Used for the timestamps in describeAt and the cursor readout.
   */
  private static final DateFormat MILLIS_FORMAT =
    new SimpleDateFormat(Toolbox.getString("DOCK_TIME_PATTERN_MS"));

  static {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    calendar.set(Calendar.HOUR, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    START_OF_DAY = calendar.getTime().getTime();
  }

  // TIME SPANS

  private static final int DEFAULT_TIME_SPAN_INDEX = 4;
  // title, span in seconds, refresh delay in ms, grid divisions
  private static final TimeSpan[] TIME_SPANS = {
        new TimeSpan(Toolbox.getString("TS0"),    10,   500, 5),
        new TimeSpan(Toolbox.getString("TS1"),    20,   500, 10),
        new TimeSpan(Toolbox.getString("TS2"),    60,   500, 12),
        new TimeSpan(Toolbox.getString("TS3"),   120,   500, 12),
        new TimeSpan(Toolbox.getString("TS4"),   300,   500, 5 ),
        new TimeSpan(Toolbox.getString("TS5"),   600,   500, 10),
        new TimeSpan(Toolbox.getString("TS6"),  1200,  1000, 20),
        new TimeSpan(Toolbox.getString("TS7"),  3600,  1000, 12),
        new TimeSpan(Toolbox.getString("TS8"),  7200,  1000, 12),
        new TimeSpan(Toolbox.getString("TS9"), 18000, 10000, 5 ),
        new TimeSpan(Toolbox.getString("TS10"), 36000, 10000, 10),
        new TimeSpan(Toolbox.getString("TS11"), 86400, 10000, 24),
        new TimeSpan(Toolbox.getString("TS12"), 172800, 10000, 24)
  };
  
  /**
   * One choice of the span menu: how much time the trend graph's width covers, how often the live
   * trend refreshes, and how many vertical grid lines it gets.
   */
  private static class TimeSpan {

    private final String title;
    private final int periodMs;
    private final int refreshDelay;
    private final int gridDivisions;

    private TimeSpan(String title,
                     int seconds,
                     int refreshDelay,
                     int divisions) {
      this.title = title;
      // Kept in milliseconds to match sample times; the longest span, 172800 s, gives 172,800,000,
      // well inside int range. The constructor matches a saved "T <ms>" model against this value.
      this.periodMs = seconds * 1000;
      this.refreshDelay = refreshDelay;
      this.gridDivisions = divisions;
    }

    public String toString() {
      return title;
    }

  }

  /**
   * Supports drawing up to 7 trend lines concurrently.
   */
  public static class TrendColor {

    public final Color color;
    public final String label;

    private TrendColor(Color color, String label) {
      this.color = color;
      this.label = label;
    }

    public String toString() {
      return label;
    }

  }
  
  /**
   * Indexed by DUserEntry.sampleIndex; rebuildView stops handing out colours after the seventh, so
   * further entries get no trend line.
   */
  private static final TrendColor[] TREND_COLORS
    = new TrendColor[] {
        new TrendColor(new Color( 0x0000ee ), Toolbox.getString("TREND_COLOR_0")),
  	    new TrendColor(new Color( 0x00dd00 ), Toolbox.getString("TREND_COLOR_1")),
        new TrendColor(new Color( 0xff66ff ), Toolbox.getString("TREND_COLOR_2")),
        new TrendColor(new Color( 0xff9966 ), Toolbox.getString("TREND_COLOR_3")),
        new TrendColor(new Color( 0xcccc33 ), Toolbox.getString("TREND_COLOR_4")),
        new TrendColor(new Color( 0xee0000 ), Toolbox.getString("TREND_COLOR_5")),
        new TrendColor(new Color( 0xbbbbbb ), Toolbox.getString("TREND_COLOR_6")),
      };

  /**
   * Reads the page mode from the model attribute: exactly "U" gives parameter tiles, anything else
   * a trend. For "T 300000", substring(2) yields 300000, which matches TIME_SPANS[4]; a period
   * with no exact match, or text that is not a number, keeps the default span.
   */
  UserDiagram( Document doc, URL source, String model, DvgPanel panel )
    throws Exception {
    super( doc, null, source, panel );
    if ( model.equals( "U" ) )
    { // "U" form shows parameters
      trendMode = false;
    }
    else
    { // otherwise trend mode
    	trendMode = true;
    	// elements "T <period-ms>"
    	if ( model.length() > 2 )
    	{
    		try
    		{
    			int periodMS = Integer.parseInt(model.substring(2));
    			// search time spans for a matching period
    			for ( int i = 0; i < TIME_SPANS.length; i++ ) {
    				if ( periodMS == TIME_SPANS[i].periodMs ) {
    					timeSpan = TIME_SPANS[i];
    					break; // for i
    				}
    			}
    		}
    		catch( NumberFormatException nfe )
    		{
    			// keeps the default time span
    		}
    	}
    }
    // Runs after the span is chosen, because buildMenu ticks the radio item whose span is the
    // current one by identity.
    buildMenu();
    // Directory events arrive in handleEvent, where address-only entries get bound; clearParent
    // removes this listener again.
    DeviceDirectory.addListener(this);
    file = Toolbox.urlToFile(source);
  }

  /**
   * Lets the superclass load first; only when showZoom is true does it start the live timer (in
   * trend mode) and build and paint the view.
   */
  void loadElements(boolean showZoom) throws Exception {
    super.loadElements(showZoom);

    if (showZoom) {
      if (trendMode) {
        timer.start();
      }
      rebuildView();
      repaint();
    }
  }

  /**
   * Tears the page down: each entry drops its listeners and sample buffers, the directory listener
   * goes, and the timer is stopped and set to null, so setTrendMode, setTimeSpan and a trend draw,
   * which use timer directly, must not run afterwards.
   */
  public void clearParent() {
    for (Iterator it = entries.iterator(); it.hasNext();) {
      ((DUserEntry)it.next()).release();
    }
    DeviceDirectory.removeListener(this);
    timer.stop();
    timer = null;
    menu.removeMenuListener(this);
    menu = null;
    super.clearParent();
  }

  /** Stops the trend refresh timer. */
  public void stopExecution() {
    // timer is null once clearParent has run, hence the check.
    if (timer != null) {
      timer.stop();
    }
  }

  /**
   * XOR makes this a no-op when the mode is not changing. The delay goes back to the span's own
   * value because draw may have raised it, and fitToPage follows since the two modes build
   * different content.
   */
  public void setTrendMode(boolean mode) {
    if (mode ^ this.trendMode) {
      this.trendMode = mode;
      timer.setDelay(timeSpan.refreshDelay);
      if (this.trendMode) {
        timer.start();
      }
      else {
        timer.stop();
      }
      rebuildView();
      getPanel().fitToPage();
    }
  }

  /**
   * Only changes the span and the refresh delay; the caller rebuilds, as actionPerformed does, and
   * the radio selection is left alone.
   */
  public void setTimeSpan(TimeSpan span) {
    this.timeSpan = span;
    timer.setDelay(this.timeSpan.refreshDelay);
  }

  /**
   * Asks whether unsaved changes may be dropped: Yes saves, to the current file through onDeselect
   * or through the Save-as dialog when there is none, returning that dialog's result; No discards
   * by clearing the modified flag; Cancel or closing the dialog returns false. An unmodified page
   * always returns true.
   */
  public boolean isGraphical() {
    if (modified) {
      switch(JOptionPane.showConfirmDialog(null,
        Toolbox.getString("DIALOG_USER_CHANGES"),
        Toolbox.getString("DIALOG_USER_CHANGES_TITLE"),
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        Toolbox.getIcon("wrenchQuery.jpg"))
        ) {
        case JOptionPane.YES_OPTION:
          if (file != null) {
            onDeselect();
          }
          else {
            return isDropTarget();
          }
          return true;
        case JOptionPane.NO_OPTION:
          setModified(false);
          return true;
        case JOptionPane.CANCEL_OPTION:
          return false;
      }
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Besides the flag, sets the root pane's "windowModified" client property, which the macOS look
   * and feel shows as an unsaved-changes mark on the window.
   */
  protected void setModified(boolean modified) {
    this.modified = modified;
    getController().getRootPane().putClientProperty(
      "windowModified", modified ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Null until the page has a file; once isDropTarget's save has set file, this returns its URL. A
   * conversion failure is logged and also yields null.
   */
  public URL getUrl() {
    URL url = null;
    try {
      if (file != null) {
        url = file.toURI().toURL();
      }
    }
    catch (MalformedURLException mue) {
      Toolbox.logException(mue);
    }
    return url;
  }

  /**
   * False for a page with no file and true when there are unsaved changes; otherwise the answer
   * comes from XmlUtilities.isRecentFileMoved for this file and the controller's bounds.
   */
  public boolean isSelectable() {
    if (file == null) {
      return false;
    }
    if (modified) {
      return true;
    }
    return XmlUtilities.isRecentFileMoved(file, getController().getBounds());
  }

  public boolean isMovable() {
    return true;
  }

  /**
   * Saves to the current file when modified; isGraphical only calls it once file is set.
   */
  public void onDeselect() {
    if (modified) {
      writeFile(file);
    }
  }

  /**
   * When creating a new DvgDocument, special case this to present a
   * "Save as..." dialog to the user.  When the new file is saved, all future
   * calls to getUrl will succeed and return the new URL.
   */
  public boolean isDropTarget() {
    URL url = null;

    // Opens in the directory last used for these pages, kept under the UserFrame-dir preference
    // and updated whenever the dialog is approved.
    JFileChooser chooser = new JFileChooser
      ( Toolbox.prefs.get( "UserFrame-dir", "" ) );
    chooser.setFileFilter( new Toolbox.DvgFileFilter());
    if( chooser.showSaveDialog( getController()) == JFileChooser.APPROVE_OPTION ) {
      Toolbox.prefs.put( "UserFrame-dir", chooser.getCurrentDirectory().getAbsolutePath());
      File newFile = Toolbox.getChosenFile( chooser );
      // An existing file is only overwritten after OK; any other answer abandons the save and
      // returns false.
      if( newFile.exists()) {
        if( JOptionPane.showConfirmDialog(null,
          Toolbox.getString("DIALOG_OVERWRITE"),
          Toolbox.getString("DIALOG_OVERWRITE_TITLE"),
          JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.WARNING_MESSAGE,
          Toolbox.getIcon("wrenchWarn.jpg")) != JOptionPane.OK_OPTION ) {
          return false;
        }
      }
      // On success writeFile also points file at the new target and clears modified, which is what
      // lets getUrl return a URL from then on.
      writeFile(newFile);
      getController().setTitle(newFile.getName());
      return true;
    }
    return false;
  }

  /**
   * Writes the page as a small XML document: the root's model attribute records the mode as "U" or
   * "T <periodMs>", the form the constructor reads, and each entry becomes an object with its x, y
   * and getModelString text. PrintWriter hides I/O errors, so checkError turns them into an
   * IOException; any failure is shown to the user, and file and modified only change after a
   * complete write.
   */
  private void writeFile(File target) {

    try {
      PrintWriter writer = null;

      try {
        writer = new PrintWriter( new OutputStreamWriter (
                                    new FileOutputStream( target ),
                                    "UTF-8" ));
        writer.print( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
        writer.print( "\r\n" );
        writer.print( "<!DOCTYPE com.evlalix.dvg SYSTEM \"http://driveweb.com/tech/dtd/dvg-1.dtd\">" );
        writer.print( "\r\n" );
        writer.print( "<com.evlalix.dvg symbol=\"dwg\" rule=\"base-rule\" title=\"|en|" );
        XmlUtilities.printEscaped(writer, target.getName());
        writer.print("\" model=\"");
        if (trendMode) {
          writer.print("T ");
          XmlUtilities.printEscaped(
            writer, Integer.toString(timeSpan.periodMs));
        }
        else {
          writer.print("U");
        }
        writer.print("\">");
        writer.print( "\r\n" );
        writer.print( "\t<symbol id=\"dwg\">" );
        writer.print( "\r\n" );
        // Entries are written in list order.
        for ( Iterator it = entries.iterator(); it.hasNext();) {
          DUserEntry entry = (DUserEntry)it.next();
          writer.print("\t\t<object x=\"");
          writer.print(entry.x);
          writer.print("\" y=\"");
          writer.print(entry.y);
          writer.print("\" ");
          writer.print("symbol=\"dw_param_user\" rule=\"base-rule\" ");
          writer.print("model=\"");
          writer.print(entry.getModelString());
          writer.print( "\"/>" );
          writer.print( "\r\n" );
        }
        writer.print("\t</symbol>");
        writer.print( "\r\n" );
        writer.print("\t<symbol id=\"dw_param_user\"/>");
        writer.print( "\r\n" );
        writer.print("\t<style id=\"base-style\" fill=\"ffffffff\" pen=\"ff000000\" width=\"1\" cap=\"round\" join=\"round\"/>");
        writer.print( "\r\n" );
        writer.print("\t<font id=\"base-font\" color=\"ff000000\" face=\"plain\" name=\"SansSerif\" size=\"12\"/>");
        writer.print( "\r\n" );
        writer.print("\t<rule id=\"base-rule\" composite=\"src-over\"/>");
        writer.print( "\r\n" );
        writer.print("</com.evlalix.dvg>");
        writer.print( "\r\n" );
        if (writer.checkError()) {
          throw new IOException("Error writing " + target.getName());
        }

        // Success path: marks the file type, makes target the current file, clears the unsaved
        // mark, then evicts the URL through XmlUtilities and records the file as recent with the
        // controller's bounds.
        Toolbox.setMacFileType( target, 0 );
        file = target;
        setModified(false);
        XmlUtilities.evict(target.toURI().toURL());
        XmlUtilities.addRecentFile( target, getController().getBounds());
      } finally {
         // Closed on both paths; the outer catch sees errors from opening, writing and the
         // checkError test alike.
         if( writer != null ) {
             writer.close();
         }
      }

    }
    catch( Exception e ) {
      Toolbox.showException( e );
    }

  }

  /**
   * Only Parameters become entries here; the entry is added without a rebuild, without marking the
   * page modified, and without the duplicate check that drag and drop use.
   */
  public void placeTool(DiagramTool obj, double x, double y) {
    if (obj instanceof Parameter) {
      Parameter param = (Parameter)obj;
      entries.add(new DUserEntry(param, x, y));
    }
    else {
      Toolbox.logFine("DUser tried to register a non-parameter object");
    }
  }

  public void placeSymbol(String model, double x, double y)
    throws Exception {
    // Parses a model string in the form getModelString writes, choosing on the first character of
    // each token: A takes the next token as a host for InetAddress.getByName, B skips its value, N
    // or P takes the parameter id. For "A <host> P 12" the result is an address-only entry for
    // parameter 12; any other key throws, and a key with no token after it makes the tokenizer
    // throw NoSuchElementException.
    StringTokenizer izer = new StringTokenizer(model);
    DeviceAddress.AddressKey address = null; // temp device address
    int paramId = 0;

    while (izer.hasMoreTokens()) {
      switch(izer.nextToken().charAt(0)) {
        case 'A':
          address = new DeviceAddress.AddressKey(
            InetAddress.getByName(izer.nextToken()));
          break;
        case 'B':
          izer.nextToken(); // value ignored
          break;
        case 'N':
        case 'P':
          paramId = Integer.parseInt(izer.nextToken());
          break;
        default:
          throw new Exception("invalid model string in DUser.placeSymbol()");
      }
    }

    // The entry starts unbound; handleEvent binds it once the device is found with its directory
    // loaded.
    entries.add(new DUserEntry(address, paramId, x, y));
  }

  /**
   * Only parameter mode takes drops; the trend rejects every drag. A parameter already on this
   * page follows the pointer as a move, a new one or one carried by Parameter.FLAVOR shows the
   * copy cursor and the drop indicator, and anything else is rejected.
   */
  public void onDragOver(double x, double y, DropTargetDragEvent e) {

    if (!trendMode) {
      DiagramTool tool = DynamicsManager.getDragItem();
      if (tool instanceof Parameter) {
        DUserEntry entry = findEntry(tool);
        if (entry == null) {
          e.acceptDrag(DnDConstants.ACTION_COPY);
          DynamicsManager.setCursor(DynamicsManager.copyCursor);
          setDropPoint(x, y);
        }
        else {
          // moves the existing entry along with the drag
          e.acceptDrag(DnDConstants.ACTION_MOVE);
          DynamicsManager.setCursor( DynamicsManager.defaultCursor);
          // The entry moves unsnapped and the page is not marked modified yet; onDrop snaps it
          // into place, or onDragExit puts it back.
          moveEntry(x, y, entry, e);
        }
      }
      else {
        if (e.isDataFlavorSupported(Parameter.FLAVOR)) {
          setDropPoint(x, y);
          e.acceptDrag(DnDConstants.ACTION_COPY);
          DynamicsManager.setCursor(DynamicsManager.copyCursor);
        }
        else {
          e.rejectDrag();
          DynamicsManager.setCursor(DynamicsManager.moveCursor);
        }
      }
    }
    else {
      e.rejectDrag();
      DynamicsManager.setCursor(DynamicsManager.moveCursor);
    }
    repaint();
  }

  public void onDragMove(double x, double y, DropTargetDragEvent e) {
  }

  /**
   * Undoes a move when a parameter dragged from this page leaves it: the entry returns to the grab
   * position, converted to the tile's origin by the same icon offsets that dropXToModel subtracts.
   */
  public void onDragExit(DropTargetEvent e) {
    if (DynamicsManager.getDragView() == this) {
      DiagramTool tool = DynamicsManager.getDragItem();
      if (tool instanceof Parameter) {
        Parameter param = (Parameter)tool;
        if (param == DynamicsManager.getDragItem()) {
          DUserEntry entry = findEntry(param);
          if (entry != null) {
            // puts the entry back at the grab position
            entry.x = DynamicsManager.getGrabOffsetX() - ICON_OFFSET_X;
            entry.y = DynamicsManager.getGrabOffsetY() - ICON_OFFSET_Y;
            rebuildView();
          }
        }
      }
    }
    repaint();
  }

  public DiagramTool findDropTarget(double x, double y) {
    return null;
  }

  /**
   * Makes the same choices as onDragOver: an entry already present is snapped into place, a new
   * parameter from the drag source is added, a transferable carrying Parameter.FLAVOR is unpacked,
   * and everything else, including any drop in trend mode, is rejected.
   */
  public void onDrop(double x, double y, DropTargetDropEvent e) {

    if (!trendMode) {
      DiagramTool tool = DynamicsManager.getDragItem();
      if (tool instanceof Parameter) {
        Parameter p = (Parameter)tool;
        DUserEntry entry = findEntry(p);
        if (entry == null) {
          e.acceptDrop(DnDConstants.ACTION_COPY);
          addParameterAt(x, y, p, e);
        }
        else {
          // Repositions existing entry
          e.acceptDrop(DnDConstants.ACTION_MOVE);
          placeEntry(x, y, entry, e);
        }
      }
      else {
        if (e.isDataFlavorSupported(Parameter.FLAVOR)) {
          e.acceptDrop(DnDConstants.ACTION_COPY);
          dropParameterTransfer(x, y, e);
        }
        else {
          e.rejectDrop();
        }
      }
    }
    else {
      e.rejectDrop();
    }
  }

  public void onEvent(EventObject e) {
    // clears the drop indicator
    setDropPoint(Double.NaN, Double.NaN);
  }

  // UTILITY methods

  private void setDropPoint(double x, double y) {
    // Passing NaN removes the indicator, as onEvent does; a rebuild is needed because the
    // indicator is part of the symbol tree.
    this.dropX = x;
    this.dropY = y;
    rebuildView();//to put the icon in
    repaint();
  }

  /**
   * Matches by identity, so drag and drop add a parameter at most once. Always null in trend mode
   * or for something that is not a Parameter.
   */
  private DUserEntry findEntry(DiagramTool param) {
    DUserEntry entry = null;

    if ((!trendMode) && (param instanceof Parameter)) {
      Parameter param2 = (Parameter)param;
      for (Iterator it = entries.iterator(); it.hasNext();) {
        DUserEntry entry2 = (DUserEntry)it.next();
        if (entry2.parameter == param2) {
          entry = entry2;
          break;
        }
      }
    }

    return entry;

  }

  /**
   * Converts the pointer position to the tile origin, so the parameter icon stays under the
   * pointer while dragging.
   */
  private void moveEntry(double x, double y,
                          DUserEntry entry, DropTargetDragEvent e) {
    entry.x = dropXToModel(x);
    entry.y = dropYToModel(y);
    rebuildView();
    repaint();
  }

  /**
   * Last step of a move: the same conversion as moveEntry, then snapping, the modified flag, and
   * completing the drop as a success.
   */
  private void placeEntry(double x, double y, DUserEntry entry,
                           DropTargetDropEvent e) {
    entry.x = snapToGrid(dropXToModel(x));
    entry.y = snapToGrid(dropYToModel(y));
    setModified(true);
    rebuildView();
    repaint();
    e.dropComplete(true);
  }

  /**
   * A failed transfer, or a payload that is not a Parameter, ends the drop as failed and shows the
   * exception.
   */
  private void dropParameterTransfer(double x, double y,
                                      DropTargetDropEvent e) {
    try {
      addParameterAt(x, y,
        (Parameter)e.getTransferable().getTransferData(
          Parameter.FLAVOR), e);
    }
    catch (Exception ex) {
      e.dropComplete(false);
      Toolbox.showException(ex);
    }
  }

  /**
   * Snaps the raw drop coordinates, without the icon offsets used for moves, adds the entry and
   * marks the page modified. The first entry on a page triggers fitToPage so the view zooms to it;
   * later ones only repaint.
   */
  private void addParameterAt(double x, double y,
                               Parameter param, DropTargetDropEvent e) {
    x = snapToGrid(x);
    y = snapToGrid(y);
    entries.add(new DUserEntry(param, x, y));
    setModified(true);
    rebuildView();
    if (entries.size() == 1) {
      getPanel().fitToPage();
    }
    else {
      repaint();
    }
    e.dropComplete(true);
  }

  /**
   * DynamicsManager.adjustX maps the drop x into page coordinates; subtracting ICON_OFFSET_X (39)
   * gives the tile's left edge, since the parameter icon sits that far in.
   */
  private double dropXToModel(double x) {
    return DynamicsManager.adjustX(x) - ICON_OFFSET_X;
  }

  private double dropYToModel(double y) {
    return DynamicsManager.adjustY(y) - ICON_OFFSET_Y;
  }

  /**
   * Rounds to the nearest multiple of the user-snap-grid preference, 10 by default. Math.rint
   * rounds halves to even: 123.4 gives 120, 125 gives 120 and 135 gives 140.
   */
  private double snapToGrid(double x) {
    double grid = Toolbox.prefs.getDouble("user-snap-grid", 10.0);
    return grid * Math.rint(x / grid);
  }

  /**
   * Also reached from an entry's own handleEvent when its parameter disappears from the device;
   * release detaches the entry's listeners before the view is rebuilt without it.
   */
  public void removeEntry(DUserEntry entry) {
    entries.remove(entry);
    entry.release();
    rebuildView();
    repaint();
    setModified(true);
  }

  /**
   * Turns the entries of a changed device back into address-only ones, keeping the address and id
   * taken from the old parameter. The page is not marked modified because getModelString gives the
   * same text either way, and handleEvent rebinds them once the directory is loaded.
   */
  public void onDeviceChanged(Device device) {

    boolean changed = false;
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      DUserEntry entry = (DUserEntry)it.next();
      if ((entry.parameter != null) &&
          (entry.parameter.device == device)){
        entry.unbindParameter();
        changed = true;
      }
    }
    if (changed) {
      rebuildView();
      repaint();
    }
  }

  // Removes the entries of the given function block.
  public void onBlockChanged(FunctionBlock block) {
    boolean changed = false;
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      DUserEntry entry = (DUserEntry)it.next();
      if ((entry.parameter != null) &&
        (entry.parameter.functionBlock == block)){
        // Removed through the iterator so the loop can keep walking the list; unlike a device
        // change this alters what would be saved, hence setModified.
        it.remove();
        entry.release();
        changed = true;
      }
    }
    if (changed) {
      rebuildView();
      repaint();
      setModified(true);
    }
  }

  // context menu

  private static final double ENTRY_SPACING_X = 180.0;
  private static final double ENTRY_SPACING_Y = 80.0;

  /**
   * Scans slots row by row, four columns 180 apart and rows 80 apart, and takes the first slot not
   * within a tile's size of any entry. With tiles at (0,0) and (180,0), both those slots are taken
   * and (360,0) is used; the loop ends because the entries are finite.
   */
  public void placeAtFreeSlot(Parameter param) {
    int column = 0;
    int row = 0;
    while (overlapsEntry(column * ENTRY_SPACING_X, row * ENTRY_SPACING_Y)) {
      if (++column >= 4) {
        column = 0;
        row++;
      }
    }
    entries.add(new DUserEntry(param,
      column * ENTRY_SPACING_X, row * ENTRY_SPACING_Y));
    rebuildView();
    getPanel().fitToPage();
    setModified(true);
  }

  /**
   * True when a tile placed at (x, y) would touch an existing one: tiles are 173 by 73, as in
   * isHitBy, so origins must differ by more than 173 across or more than 73 down to be free.
   */
  private boolean overlapsEntry(double x, double y) {
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      DUserEntry entry = (DUserEntry)it.next();
      if (x >= entry.x - 173.0 &&
          x <= entry.x + 173.0 &&
          y >= entry.y - 73.0 &&
          y <= entry.y + 73.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Places a Parameter found on the system clipboard at the next free slot; an empty clipboard,
   * another data type or any other failure falls back to the superclass's beep2.
   */
  public void beep2() {
    Transferable transfer =
      Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
    try {
      placeAtFreeSlot((Parameter)transfer.getTransferData(Parameter.FLAVOR));
    }
    catch (Exception e) {
      super.beep2();
    }
  }

  /**
   * The given position is ignored; the parameter always goes to the next free slot.
   */
  public void addParameter(Parameter param, double x, double y) {
    placeAtFreeSlot(param);
  }

  /**
   * Creates the items once; menuSelected lays them out each time the menu opens. The span items
   * share one ButtonGroup, so only one can be selected.
   */
  private void buildMenu() {
    menu = new JMenu(Toolbox . getString("USER_MENU_TITLE"));
    menu.addMenuListener(this);
    showParamsItem = new JMenuItem(Toolbox . getString("USER_MENU_SHOW_PARAMS"));
    showParamsItem.addActionListener(this);
    showTrendItem = new JMenuItem(Toolbox . getString("USER_MENU_SHOW_TREND"));
    showTrendItem.addActionListener(this);
    runTrendItem = new JMenuItem(Toolbox . getString("USER_MENU_RUN_TREND"));
    runTrendItem.addActionListener(this);
    holdTrendItem = new JMenuItem(Toolbox . getString("USER_MENU_HOLD_TREND"));
    holdTrendItem.addActionListener(this);
    copyItem = new DMenuItem.CopyItem(this);
    pasteItem = new DMenuItem.PasteItem(this);
    timeSpanMenu = new JMenu(Toolbox . getString("MENU_TIMESPAN"));
    timeSpanItems = new JRadioButtonMenuItem[TIME_SPANS.length];
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < TIME_SPANS.length; i++) {
      timeSpanItems[i] = new JRadioButtonMenuItem(TIME_SPANS[i].title);
      group.add(timeSpanItems[i]);
      if (timeSpan == TIME_SPANS[i]) {
        timeSpanItems[i].setSelected(true);
      }
      timeSpanItems[i].addActionListener(this);
      timeSpanMenu.add(timeSpanItems[i]);
    }
  }

  public JMenu getMenu() {
    return menu;
  }

  // MenuListener methods

  public void menuCanceled(MenuEvent e) {
  }

  public void menuDeselected(MenuEvent e) {
  }

  /**
   * Refills the menu on every opening so it matches the current state: trend mode offers Hold
   * while live and Run while held, plus the span submenu, copy and paste; the parameter page
   * offers the switch to the trend. The two save items are new on each opening, and export appears
   * only in trend mode.
   */
  public void menuSelected(MenuEvent e) {
    menu.removeAll();
    if (trendMode) {
      menu.add(showParamsItem);
      menu.addSeparator();
      menu.add(holdTime == 0 ? holdTrendItem : runTrendItem);
      menu.add(timeSpanMenu);
      menu.addSeparator();
      menu.add(copyItem);
      menu.add(pasteItem);
    }
    else {
      menu.add(showTrendItem);
    }
    menu.addSeparator();
    menu.add(new DMenuItem.UserSaveItem(this, false));
    menu.add(new DMenuItem.UserSaveItem(this, true));
    if (trendMode) {
      menu.add(new DMenuItem.TrendExportItem(this));
    }
  }

  /**
   * Handles both timer ticks and menu choices. Ticks do nothing while the trend is held or the
   * page shows parameters; live ticks queue a rebuild, repaint and readout refresh with
   * invokeLater. Every other source, the span items included, ends in a rebuild, and so does a
   * Hold or Run that does not apply in the current state.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    if (source == timer) {
      if (isLive()) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            rebuildView();
            repaint();
            updateCursorReadout();
          }
        });
      }
    }
    else if (source == showParamsItem) {
      setTrendMode(false);
    }
    else if (source == showTrendItem) {
      setTrendMode(true);
    }
    else if (source == holdTrendItem && isLive()) {
      // Freezing this moment makes currentTime, and with it the graph, the readout and both
      // exports, stop here.
      holdTime = System.currentTimeMillis();
      rebuildView();
      repaint();
    }
    else if (source == runTrendItem && !isLive()) {
      holdTime = 0;
      rebuildView();
      repaint();
    }
    else {
      for (int i = 0; i < TIME_SPANS.length; i++) {
        if (source == timeSpanItems[i]) {
          setTimeSpan(TIME_SPANS[i]);
          break;
        }
      }
      rebuildView();
      repaint();
    }
  }

  // TREND methods

  private boolean isLive() {
    return trendMode && holdTime == 0;
  }

  private long currentTime() {
    return isLive() ? System.currentTimeMillis() : holdTime;
  }

  /**
   * The graph spans x from -600 to 0 and y from -200 to 200, with x = 0 standing for currentTime
   * and older times to the left.
   */
  private boolean isInsideGraph(double x, double y) {
    return trendMode
      && (x >= -TREND_WIDTH) && (x <= 0) && (y >= -GRAPH_HEIGHT / 2) && (y
                                                                         <= GRAPH_HEIGHT / 2);

  }

  /**
   * Points outside the graph reset the cursor to NaN so the readout clears the status line.
   */
  public void onHover(double x, double y) {
    if (!isInsideGraph(x, y)) {
      cursorX = Double.NaN;
      cursorY = Double.NaN;
    }
    else {
      this.cursorX = x;
      this.cursorY = y;
    }
    updateCursorReadout();
  }

  /**
   * Builds a fresh popup for each click. In trend mode it adds one info item per trended entry in
   * colour order, with a range label: a lookup parameter's range is its maximum plus one, others
   * use the larger of |minimum| and |maximum|, the scale yGain maps to the graph's top edge, so a
   * minimum of -50 and maximum of 100 shows ±100. The report item appears only when
   * Capabilities.isDebug() holds.
   */
  public void showPopupMenu(Point2D dest, MouseEvent e) {
    JPopupMenu menu = new JPopupMenu();
    menu.add(new DMenuItem.ContextMenuItem(getPanel(), e));

    menu.addSeparator();
    menu.add(new DMenuItem.PasteParameterItem(dest.getX(), dest.getY(), this));
    if (trendMode) {
      menu.addSeparator();
      menu.add(new DMenuItem.TrendInfoItem(dest.getX(), dest.getY(), this));
      menu.addSeparator();
      int count = 0;
      for (Iterator it = trendEntries.iterator(); it.hasNext();) {
        DUserEntry entry = (DUserEntry)it.next();
        double scale = 0.0;
        if (entry.parameter.info.type.isLookup(entry.parameter)) {
          scale = entry.parameter.getMaximum() + 1.0;
        }
        else {
          scale = Math.max(
            Math.abs(entry.parameter.getMinimum()),
            Math.abs(entry.parameter.getMaximum()));
        }
        String format = entry.parameter.getQualifiedName() + " [Range: \u00B1"
          + entry.parameter.formatValue(scale, true, false) + "]\n";
        menu.add(new DMenuItem.TrendInfoItem(dest.getX(), dest.getY(), this, entry.parameter,
          format, TREND_COLORS[count++]));
      }
      menu.addSeparator();
      if( Capabilities.isDebug())
      {
        menu.add(new DMenuItem.TrendReportItem( this ));
      }
    }
    UiUtils.showPopupAtMouse(menu, e);
  }

  /**
   * Maps graph x to a time: with the 300 s span, x = -300 is 150,000 ms before currentTime. It
   * lists each trended parameter's value there, or only param's when param is not null; values
   * before an entry's first sample are left out, and parameters that can't be trended are named
   * with a note instead.
   */
  public String describeAt(double x, double y, Parameter param) {
    long time = (long)(currentTime() + timeSpan.periodMs * x / TREND_WIDTH);
    StringBuffer buffer = new StringBuffer();
    buffer.append(MILLIS_FORMAT.format(new Date(time)));
    buffer.append(" : \n");
    for (Iterator it = trendEntries.iterator(); it.hasNext();) {
      DUserEntry entry = (DUserEntry)it.next();
      Parameter lparam = entry.parameter;
      if(lparam.info.type.isTrendable(lparam)) {
        double value = entry.valueAt(time);
        if (!Double.isNaN(value) &&
          (param == null || param == lparam)) {
          buffer.append(lparam.getQualifiedName());
          buffer.append(" = ");
          buffer.append(lparam.formatValue(value));
          buffer.append("\n");
        }
      }
      else {
        buffer.append(lparam.getQualifiedName());
        buffer.append(Toolbox.getString("INFO_NOT_TRENDABLE"));
        buffer.append("\n");
      }
    }
    return buffer.toString();
  }

  /** The trend entries as they are now, safe from rebuildView on the event thread. */
  private synchronized ArrayList copyTrendEntries() {
    return new ArrayList(trendEntries);
  }

  /**
   * Writes a quoted header of parameter names, then one row per periodMS step from spanMS before
   * currentTime up to it, each cell the value in effect at that moment; spanMS 60000 and periodMS
   * 1000 give 60 rows. The work runs on its own thread over a copy of the trend list, a true from
   * matchesRange stops it early, and errors, a periodMS of zero included, are shown to the user.
   */
  public void exportSamplesCsv(final File target,
                                int periodMS,
                                final int spanMS) {
    Runnable exporter = new Runnable() {
      public void run() {
        try {
          // The copy is taken under the lock rebuildView holds, so this thread never sees the list
          // while it is being refilled.
          ArrayList columns = copyTrendEntries();
          ProgressFrame frame = new ProgressFrame(1);
          PrintWriter out = null;
          try {
            out = new PrintWriter(new FileOutputStream(target));
            out.print('\"');
            for (Iterator it = columns.iterator(); it.hasNext();) {
              DUserEntry entry = (DUserEntry)it.next();
              out.print(entry.parameter.getQualifiedName());
              if (it.hasNext()) {
                out.print("\",\"");
              }
            }
            out.print('\"');
            out.print("\r\n");

            int exported = 0;
            int total = spanMS / periodMS;
            long end = currentTime();
            long start = end - spanMS;
            for (long count = start; count < end; count += periodMS) {
              if (frame.matchesRange(exported++, total)) {
                return;
              }
              out.print('\"');
              for (Iterator it = columns.iterator(); it.hasNext();) {
                DUserEntry entry = (DUserEntry)it.next();
                out.print(entry.parameter.formatValue(
                  entry.valueAt(count), false));
                if (it.hasNext()) {
                  out.print("\",\"");
                }
              }
              out.print('\"');
              out.print("\r\n");
            }
          }
          finally {
            frame.reset();
            if (out != null) {
              out.close();
            }
          }
        }
        catch (Exception e) {
          Toolbox.showException(e);
        }
      }

    };
    Thread worker = new Thread(exporter);
    worker.setName("csv exporter");
    worker.start();
  }

  /**
   * Merges each trended entry's full sample history into one time-ordered table: each sample makes
   * one row with its timestamp, its own column gets the new value, and every other column repeats
   * its last written value, staying empty before its first. For A sampled at t1 = 5 and t3 = 6 and
   * B at t2 = 9, the rows are (t1: 5, empty), (t2: 5, 9), (t3: 6, 9).
   */
  public void exportMergedCsv(final File target, final TimestampFormat formatter) {
    Runnable exporter = new Runnable() {
      public void run() {
        try {
          ArrayList columns = copyTrendEntries();
          ProgressFrame frame = new ProgressFrame(3);
          PrintWriter out = null;
          try {
            out = new PrintWriter(new FileOutputStream(target));
            ArrayList data = new ArrayList(); // full list of samples
            ArrayList parameters = new ArrayList(); // to repeat values that don't exist at some times
            int count = 0;
            for (Iterator it = columns.iterator(); it.hasNext();) {
              if (frame.matchesRange(count++, columns.size())) {
                return;
              }
              DUserEntry entry = (DUserEntry)it.next();
              ArrayList samples = entry.collectSamples();
              // Entries with no samples yield null and get no column.
              if (samples != null) {
                data.addAll(samples);
                parameters.add(new ExportRow(entry.parameter));
              }
            }
            frame.isSupported(1);
            // Collections.sort is stable, so samples with equal times keep the column order they
            // were collected in.
            Collections.sort(data, TIME_ORDER);
            out.print('\"');
            out.print(Toolbox.getString("EXPORT_HEADER_TIMESTAMP"));
            for (Iterator it = parameters.iterator(); it.hasNext();) {
              ExportRow row = (ExportRow)it.next();
              out.print("\",\"");
              out.print(row.parameter.getQualifiedName());
            }
            out.print('\"');
            out.print("\r\n");

            frame.isSupported(2);
            count = 0;
            for (Iterator it = data.iterator(); it.hasNext();) {
              if (frame.matchesRange(count++, data.size())) {
                return;
              }
              ExportSample sample = (ExportSample)it.next();
              out.print('\"');
              out.print(formatter.format(sample.time));
              for (Iterator row_it = parameters.iterator(); row_it.hasNext();) {
                out.print("\",\"");
                ExportRow row = (ExportRow)row_it.next();
                if (sample.parameter.equals(row.parameter)) {
                  out.print(sample.parameter.formatValue(sample.value, false));
                  row.exported = true;
                  row.lastValue = sample.value;
                }
                else {
                  if (row.exported) {
                    out.print(row.parameter.formatValue(row.lastValue, false));
                  }
                }
              }
              out.print('\"');
              out.print("\r\n");
            }
          }
          finally {
            frame.reset();
            if (out != null) {
              out.close();
            }
          }
        }
        catch (Exception e) {
          Toolbox.showException(e);
        }
      }

    };
    Thread worker = new Thread(exporter);
    worker.setName("csv exporter");
    worker.start();
  }

  /**
   * Compares with explicit tests rather than subtracting, so long times never have to fit an int
   * result.
   */
  public static final Comparator TIME_ORDER = new Comparator() {
    public int compare(Object arg0, Object arg1) {
      long time0 = ((ExportSample)arg0).time;
      long time1 = ((ExportSample)arg1).time;
      if (time0 < time1) {
        return -1;
      }
      else if (time1 < time0) {
        return 1;
      }
      return 0;
    }
  };

  private static class ExportSample {

    private long time;
    private double value;
    private Parameter parameter;

    private ExportSample(long time, double value, Parameter parameter) {
      this.time = time;
      this.value = value;
      this.parameter = parameter;
    }

  }

  /**
   * Per-column state for the merged export: exported turns true once the column has a value, and
   * lastValue is repeated in rows that belong to other parameters.
   */
  private static class ExportRow {

    private boolean exported = false;
    private double lastValue = 0;
    private Parameter parameter;

    private ExportRow(Parameter parameter) {
      this.parameter = parameter;
    }
  }

  // view rebuilder

  private static final double ICON_OFFSET_X = 39.0;
  /**
   * With ICON_OFFSET_X, where the parameter icon sits inside a tile relative to the entry's x and
   * y; the other offsets place the device icon, the name and block text, the delete link and, for
   * unbound entries, the gray address and id text.
   */
  private static final double ICON_OFFSET_Y = 27.0;
  private static final double DEVICE_OFFSET_X = 5.0;
  private static final double DEVICE_OFFSET_Y = 5.0;
  private static final double TITLE_OFFSET_X = 39.0;
  private static final double TITLE_OFFSET_Y = 17.0;
  private static final double NAME_OFFSET_Y = 12.0;
  private static final double TYPE_OFFSET_Y = 22.0;
  private static final double CHILD_OFFSET_X = 8.0;
  private static final double CHILD_OFFSET_Y = 52.0;
  private static final float TEXT_WIDTH = (float)SPACING * 1.0f;

  private static final int ROWS_MAX = 30;

  private static final double VALUE_OFFSET_X = 86.0;
  private static final double VALUE_OFFSET_Y = 23.0;
  private static final float VALUE_ROW_SPACING = 33.0f;
  /**
   * Replaces the whole symbol tree: hit targets are cleared, the old root detached, and a new item
   * list built for the current mode. It is synchronized so copyTrendEntries never sees
   * trendEntries half refilled, and it runs on every live timer tick.
   */
  private synchronized void rebuildView() {
    clearTargets();
    if (rootSymbol != null) {
      rootSymbol.clearParent();
    }
    ArrayList items = new ArrayList();

    if (trendMode) {

      long time = currentTime();

      items.add(BACKGROUND_SHAPE);
      items.add(GRID_LINE);

      // grid lines aligned to the reference time
      int divider = 0;
      // Grid lines sit at whole multiples of divider counted from START_OF_DAY and drift left as
      // time passes. For the 300 s span with 5 divisions divider is 60000 ms; 45 s past such a
      // boundary, modulus is 45000 and the lines fall at x = -90, -210, -330, -450 and -570.
      int startofDay = (int)(time - START_OF_DAY);
      int x = 0;
      divider = timeSpan.periodMs / timeSpan.gridDivisions;

      int modulus = startofDay % divider;

      for (x = 0; x < timeSpan.gridDivisions; x++)
      {
        double offsetX = -TREND_WIDTH * (divider * x + modulus)/ timeSpan.periodMs;
        items.add(new DvgShape(
            new Line2D.Double(offsetX, -GRAPH_HEIGHT / 2, offsetX, GRAPH_HEIGHT / 2),
            ShapeStyle.PALETTE_IF_DASH_1_4,
            true));
      }
      
      // Colours go out in list order, skipping unbound entries, until the seven run out; each
      // entry that got one becomes an item of the tree and draws its own line.
      trendEntries.clear();
      int color = 0;
      for (Iterator it = entries.iterator();
           it.hasNext() && color < TREND_COLORS.length;) {
        DUserEntry entry = (DUserEntry)it.next();
        if (entry.assignSample(color, time)) {
          color++;
          trendEntries.add(entry);
          items.add(entry);
        }
      }
    }
    else {
      // Parameter mode: each entry gets a tile outline and a delete link registered as a hit
      // target, then either gray address and id text while unbound, or its device name, the block
      // description when there is one, the device icon and the parameter icon.
      for (Iterator it = entries.iterator(); it.hasNext();) {
        DUserEntry entry = (DUserEntry)it.next();
        items.add(new DObject(
          entry.x, entry.y, Symbol.DAMPER_SYMBOL, DRule.NO_TRANSFORM));
        DObject obj = new DObject(this,
                                      entry.x + CHILD_OFFSET_X,
                                      entry.y + CHILD_OFFSET_Y,
                                      new DeleteEntryLink(entry, this),
                                      DRule.NO_TRANSFORM);
        addTarget(obj);
        items.add(obj);
        // Unbound entries have no parameter to show, so continue skips the rest of the tile.
        if (entry.isAddressOnly()) {
          float x = (float)(entry.x + VALUE_OFFSET_X);
          float y = (float)(entry.y + VALUE_OFFSET_Y);
          items.add(new DString(x, y,
                                  TextStyle.BOLD_10_GRAY,
                                  entry.address.toString()));
          items.add(new DString(x,
                                  y + VALUE_ROW_SPACING,
                                  TextStyle.BOLD_14_GRAY,
                                 Integer.toString(entry.paramId)));
          continue;
        }

        // With a function block the device name takes the upper line and the block description the
        // lower; without one, the device name alone sits a little lower at TITLE_OFFSET_Y.
        FunctionBlock block = entry.parameter.getFunctionBlock();
        if (block != null) {
          float textX = (float)(entry.x + TITLE_OFFSET_X);
          float textY = (float)(entry.y + NAME_OFFSET_Y);
          items.add(new DString(this,
                                  textX, textY,
                                  TEXT_WIDTH, TextStyle.BOLD_10, 0,
                                  entry.parameter.device,
                                  entry.parameter.device.getDisplayName()));
          textY = (float)(entry.y + TYPE_OFFSET_Y);
          items.add(new DString(this,
                                  textX, textY,
                                  TEXT_WIDTH, TextStyle.BOLD_9, 0,
                                  block, block.describe()));
        }
        else {
          float textX = (float)(entry.x + TITLE_OFFSET_X);
          float textY = (float)(entry.y + TITLE_OFFSET_Y);
          items.add(new DString(this,
                                  textX, textY,
                                  TEXT_WIDTH, TextStyle.BOLD_10, 0,
                                  entry.parameter.device,
                                  entry.parameter.device.getDisplayName()));
        }

        DObject dob = new DObject(this,
                                      entry.x + DEVICE_OFFSET_X,
                                      entry.y + DEVICE_OFFSET_Y,
                                      entry.parameter.device,
                                      DRule.SCALE_TENTH_B);
        addTarget(dob);
        items.add(dob);
        dob = new DObject(this,
                              entry.x + ICON_OFFSET_X,
                              entry.y + ICON_OFFSET_Y,
                              entry.parameter,
                              DRule.DEFAULT);
        addTarget(dob);
        items.add(dob);
      }

      // shows the drop indicator at the drop position
      if (!Double.isNaN(dropX)) {
        items.add(new DObject(
          dropX, dropY, Symbol.DAMPER_SYMBOL, DRule.NO_TRANSFORM));
      }

    }
    rootSymbol = new Symbol(items);
    rootSymbol.setSelected2(this, true);
  }

  /**
   * Reports the trend value nearest to the mouse cursor.
   */
  private void updateCursorReadout() {

    StringBuffer buf = new StringBuffer();

    if (!Double.isNaN(cursorX)) {

      // Same x-to-time mapping as describeAt.
      long time = (long)(currentTime()
        + timeSpan.periodMs * cursorX / TREND_WIDTH);

      buf.append(MILLIS_FORMAT.format(new Date(time)));

      // points closer than 4 units to the cursor are candidates
      double bestDistance = CURSOR_TOLERANCE;
      DUserEntry bestEntry = null;
      double bestValue = 0;

      for (Iterator it = trendEntries.iterator(); it.hasNext();) {
        DUserEntry entry = (DUserEntry)it.next();
        double value = entry.valueAt(time);
        if (!Double.isNaN(value)) {
          // Compares in graph units: with a yGain of -2 a value of 30 plots at y = -60, so a
          // cursor at y = -62 is 2 away and qualifies; the nearest candidate wins.
          double candidateDistance = Math.abs(
            value * entry.yGain(GRAPH_HEIGHT / 2) - cursorY);
          if (candidateDistance < bestDistance) {
            bestDistance = candidateDistance;
            bestEntry = entry;
            bestValue = value;
          }
        }
      }

      if (bestEntry != null) {
        buf.append(" : ");
        buf.append(bestEntry.parameter.getQualifiedName());
        buf.append(" = ");
        buf.append(bestEntry.parameter.formatValue(bestValue));
      }

    }

    // The text is empty when the cursor is outside the graph, which clears the previous readout;
    // with no trend close enough it shows only the time.
    KeyModifiers dvgFrame = getController();
    if (dvgFrame != null) {
      dvgFrame.showStatus(buf.toString());
    }
  }

  public double getSpacing() {
    return SPACING;
  }

  /**
   * For event types 4 and 5, binds each address-only entry whose device is found with its
   * directory loaded; an id the device doesn't know is logged and leaves the entry unbound, though
   * the view is still rebuilt. Type 29 only rebuilds, other types go to the superclass, and the
   * handled ones return true.
   */
  public boolean handleEvent(DEvent e) {
    switch (e.getType()) {
      case 4:
      case 5: {
        // binds address-only entries once their device is known
        boolean changed = false;
        for (Iterator it = entries.iterator(); it.hasNext();) {
          DUserEntry entry = (DUserEntry)it.next();
          if (entry.isAddressOnly()) {
            Device device = DeviceDirectory.getDevice(entry.address);
            if (device != null && device.isDirectoryLoaded()) {
              Parameter param = device.findParameter(entry.paramId);
              if (param == null) {
                Toolbox.logFine("bad parameter id encountered in DUser.directoryChanged() for "
                  + device + ", " + entry.paramId);
              }
              else {
                entry.bindParameter(param);
              }
              changed = true;
            }
          }
        }
        if (changed) {
          rebuildView();
          repaint();
        }
        return true;
      }
      case 29:
        rebuildView();
        repaint();
        return true;
      default:
        return super.handleEvent(e);
    }
  }

  public DEvent.EventKind getEventType() {
    return DEvent.BROADCAST;
  }

  public void draw(Graphics2D g, boolean hiSpeed) throws DvgException {
    if (visible) {
      if (trendMode && !hiSpeed) {
        long startTime = System.currentTimeMillis();
        super.draw(g, hiSpeed);
        // bumps the refresh period to triple the render time
        // if rendering takes too long
        int ms = (int)(System.currentTimeMillis() - startTime);
        // With a 500 ms refresh, a 200 ms render gives 600 > 500 and the delay becomes 600 ms; a
        // later 100 ms render gives 300 and restores 500 ms. hiSpeed draws never change the delay.
        if (ms * 3 > timeSpan.refreshDelay) {
          timer.setDelay(ms * 3);
        }
        else {
          timer.setDelay(timeSpan.refreshDelay);
        }
      }
      else {
        super.draw(g, hiSpeed);
      }
    }
  }

  /**
   * Concatenates appendDebug output for the entries in list order, one block each, separated by
   * blank lines.
   */
  public String getReport() {
    StringBuffer buf = new StringBuffer();
    int color = 0;
    for (Iterator it = entries.iterator();
         it.hasNext() && color < TREND_COLORS.length;) {
      DUserEntry entry = (DUserEntry)it.next();
      entry.appendDebug(buf);
      buf.append("\n\n");
    }
    return buf.toString();
  }
  
  /**
   * One placed parameter. It is always known by address and paramId, which are saved and used to
   * rebind; while bound it also holds the Parameter and records each of its values with a
   * timestamp in a ring buffer. As an item of the symbol tree it draws its own trend line.
   */
  public class DUserEntry extends DItem implements DEvent.EventListener2 {

    DeviceAddress address;
    int paramId;
    Parameter parameter = null;
    double x;
    double y;
    private final DecimalFormat format = new DecimalFormat("##.0");

    /**
     * Capacity of the ring buffer; the two arrays take about 800,000 bytes per entry, and once
     * full each new sample overwrites the oldest.
     */
    private static final int SAMPLE_COUNT = 50000;
    private double[] values = new double[SAMPLE_COUNT];
    private long[] times = new long[SAMPLE_COUNT];
    private int count = 0; // number of samples held
    /**
     * Starts at 0 and advances before each write, so until the buffer wraps the samples occupy
     * slots 1 to count and slot 0 keeps time 0; indexAtTime relies on this.
     */
    private int head = 0; // index of the newest sample
    int sampleIndex = -1; // trend colour index used in draw()
    long sampleTime = 0; // reference time for drawing

    /**
     * An UnknownParameter only contributes its address and id, leaving the entry unbound. A known
     * parameter is bound at once, and for a function-block parameter the entry also listens to the
     * block's owner.
     */
    private DUserEntry(Parameter param, double x, double y) {
      super(null, UserDiagram.this);
      this.x = x;
      this.y = y;
      if (param instanceof Parameter.UnknownParameter) {
        Parameter.UnknownParameter unknown =
          (Parameter.UnknownParameter)param;
        address = unknown.getAddress();
        paramId = unknown.getId();
      }
      else {
        address = param.device.getAddress();
        paramId = param.id;
        bindParameter(param);
        if( param.isFunctionBlockParameter()) {
          param.functionBlock.owner.addListener( this );
        }
      }
    }

    /**
     * Address-only entry, as placeSymbol creates; it gets no samples until bindParameter.
     */
    private DUserEntry(DeviceAddress address, int paramId, double x, double y) {
      super(null, UserDiagram.this);
      this.address = address;
      this.paramId = paramId;
      this.x = x;
      this.y = y;
    }

    /**
     * Records the current value as a first sample, so a trend has a line before any change
     * arrives, then listens for value changes. Null leaves the entry as it was.
     */
    public void bindParameter(Parameter parameter) {
      if (parameter != null) {
        this.parameter = parameter;
        addSample(parameter.getDoubleValue());
        parameter.addListener(this);
      }
    }

    /**
     * Keeps the address and id from the parameter so the entry can still be saved and later
     * rebound; the sample buffer is kept.
     */
    public void unbindParameter() {
      if (parameter != null) {
        this.address = parameter.device.getAddress();
        this.paramId = ((Parameter)parameter).id;
        parameter.removeListener(this);
        parameter = null;
      }
    }

    public boolean isAddressOnly() {
      return parameter == null;
    }

    /**
     * Drops the listeners and the buffers; addSample checks values for null, so a value event
     * arriving after release is ignored.
     */
    private void release() {
      super.clearParent();
      if (parameter != null) {
        parameter.removeListener(this);
        if( parameter.isFunctionBlockParameter()) {
          parameter.functionBlock.owner.removeListener( this );
        }
      }
      values = null;
      times = null;
    }

    /**
     * A tile spans 173 by 73 from its x and y, the size overlapsEntry also uses, and the parameter
     * must be this entry's own instance.
     */
    public boolean isHitBy(Parameter parameter, double x, double y) {
      if (this.parameter != parameter) {
        return false;
      }
      if (x < this.x || x > this.x + 173.0) {
        return false;
      }
      if (y < this.y || y > this.y + 73.0) {
        return false;
      }
      return true;
    }

    /**
     * Builds a model string suitable for feeding back into the XML
     * constructor.
     */
    public String getModelString() {
      // Both branches give "A <address text> P <id>"; the bound branch reads them from the
      // parameter and its device.
      if (parameter != null) {
        return "A " + parameter.device.getAddress().getAddressText()
          + " P " + ((Parameter)parameter).id;
      }
      else {
        return "A " + address.getAddressText() + " P " + paramId;
      }
    }

    public String toString() {
      if (parameter != null) {
        return "DUser.Entry: " + parameter.toString() + " @ ("
          + x + ", " + y + ")";
      }
      else {
        return "DUser.Entry: " + address.getAddressText() + "/" + paramId
          + " @ (" + x + ", " + y + ")";
      }
    }

    public String getLabel() {
      if( isAddressOnly()) {
        return address.toString() + "  " + Integer.toString( paramId );
      }
      else {
        return parameter.getQualifiedName();
      }
    }

    public boolean handleEvent(DEvent e) {

      switch(e.getType()) {

        case 7:
          // removes the entry when its parameter is gone from the device
          if (parameter != null &&
              parameter.device.findParameter(parameter.id) == null) {
            removeEntry(this);
          }
          return true;

        case Parameter.VALUE_CHANGED:
          // records the new value
          if (parameter != null) {
            addSample(parameter.getDoubleValue());
          }
          return true;

        default:
          return false;
      }
    }

    public DEvent.EventKind getEventType() {
      return DEvent.BROADCAST;
    }

    /**
     * Assigns the trend colour index and reference time; false if unbound.
     */
    public boolean assignSample(int index, long time) {
      if (parameter == null) {
        return false;
      }
      sampleIndex = index;
      sampleTime = time;
      return true;
    }

    /**
     * Draw line segments
     */
    public void draw(Graphics2D g, boolean unused) throws DvgException {
      if (visible) {
        if(!parameter.info.type.isTrendable(parameter)) {
          return; // not trendable
        }
        g.setStroke(TREND_STROKE.createStroke(g, unused));
        UiUtils.setPaintFlattened( g, unused, TREND_COLORS[sampleIndex].color );

        // Time maps to x with xGain = 600 / periodMs: for the 300 s span that is 0.002 per ms, so
        // a sample 30 s before sampleTime sits at x = -60. Values map through yGain, and a NaN
        // gain draws nothing.
        double xGain = TREND_WIDTH / timeSpan.periodMs;
        double yGain = yGain( GRAPH_HEIGHT / 2);
        if (Double.isNaN(yGain)) {
          return;
        }
        double inc = 1 / g.getTransform().getScaleX();

        // Holds the same lock as addSample, so head and the slots can't move during the walk.
        synchronized(values) {

          // A head time of 0 means no sample was ever added.
          if (times[head] == 0) {
            return;
          }

          // Implicitly snaps first to last before earliest sample, then
          // starts at oldest data point.
          int index = indexAtTime(sampleTime - timeSpan.periodMs);
          Line2D.Double segment = new Line2D.Double();
          // Three starts: -1 (the full buffer has nothing as old as the window) starts at the
          // oldest sample at its own x; a slot with time 0 (not yet full, nothing that old) starts
          // at the slot after it; otherwise the sample in effect at the window's left edge starts
          // at x = -600.
          if (index == -1) {
            index = nextIndex(head);
            segment.x2 = xGain * (times[index] - sampleTime);
            segment.y2 = yGain * values[index];
          }
          else if (times[index] == 0) {
            int temp = nextIndex(index);
            segment.x2 = xGain * (times[temp] - sampleTime);
            segment.y2 = yGain * values[temp];
          }
          else {
            segment.x2 = xGain * -timeSpan.periodMs;
            segment.y2 = yGain * values[index];
          }
          segment.x1 = segment.x2;
          segment.y1 = segment.y2;
          // Draws a staircase: a horizontal run at the previous value to the next sample's x, then
          // a vertical step to its value, until the newest sample or one past sampleTime is
          // reached.
          while (index != head && times[index] <= sampleTime) {
            index = nextIndex(index);
            segment.x2 = xGain * (times[index] - sampleTime);
            g.draw(segment);
            segment.x1 = segment.x2;
            segment.y2 = yGain * values[index];
            g.draw(segment);
            segment.y1 = segment.y2;
          }
          // Carries the last value on to the right edge at x = 0.
          segment.x2 = 0;
          g.draw(segment);
          segment.y2 = yGain * values[index];
          g.draw(segment);

        }
      }
    }

    /**
     * Runs the same walk as draw but writes each sample and segment as text, leaving out steps
     * less than 0.5 units wide; it needs a bound parameter, since parameter.toString() is called
     * first.
     */
    public void appendDebug(StringBuffer buf) {

      buf.append(parameter.toString());
      buf.append("\n------------\n\n");

      double xGain = TREND_WIDTH / timeSpan.periodMs;
      double yGain = yGain( GRAPH_HEIGHT / 2);
      double inc = 0.5;

      buf.append("xGain is " + xGain + "\n");
      buf.append("yGain is " + yGain + "\n\n");
      synchronized(values) {

        if (times[head] == 0) {
          return;
        }
        // Implicitly snaps first to last before earliest sample, then
        // starts at oldest data point.
        int index = indexAtTime(sampleTime - timeSpan.periodMs);
        Line2D.Double segment = new Line2D.Double();
        if (index == -1) {
          index = nextIndex(head);
          segment.x2 = xGain * (times[index] - sampleTime);
          segment.y2 = yGain * values[index];
        }
        else if (times[index] == 0) {
          int temp = nextIndex(index);
          segment.x2 = xGain * (times[temp] - sampleTime);
          segment.y2 = yGain * values[temp];
        }
        else {
          segment.x2 = xGain * -timeSpan.periodMs;
          segment.y2 = yGain * values[index];
        }
        segment.x1 = segment.x2;
        segment.y1 = segment.y2;
        while (index != head && times[index] <= sampleTime) {
          index = nextIndex(index);
          double x = xGain * (times[index] - sampleTime);
          buf.append( "\n" + values[index] + " @ "
                       + (times[index] - sampleTime)
                       + "\n");
          double dx = x - segment.x1;
          if (dx > inc) {
            segment.x2 =x;
            appendSegment(segment, buf);
            segment.x1 = segment.x2;
            segment.y2 = yGain * values[index];
            appendSegment(segment, buf);
            segment.y1 = segment.y2;
          }
        }
        buf.append("\nlast point\n");
        segment.x2 = 0;
        appendSegment(segment, buf);
        segment.y2 = yGain * values[index];
        appendSegment(segment, buf);
      }
    }

    public void appendSegment(Line2D.Double segment,
                              StringBuffer buf) {
      buf.append("  (" + segment.x1
                    + ", " + segment.y1 + ") -> ("
                    + segment.x2 + ", " + segment.y2 + ")\n");
    }

    /**
     * Steps forward with wrap-around: 49999 goes to 0.
     */
    private int nextIndex(int index) {
      if (++index == SAMPLE_COUNT) {
        index -= SAMPLE_COUNT;
      }
      return index;
    }

    private int prevIndex(int index) {
      if (--index == -1) {
        index += SAMPLE_COUNT;
      }
      return index;
    }

    /**
     * Writes the value in the slot after head, overwriting the oldest sample once 50000 are held.
     * A sample in the same millisecond as the newest is stored 1 ms later, so two at 1000 become
     * 1000 and 1001 and neighbouring samples never share a time for indexAtTime.
     */
    public void addSample(double value) {
      if (this.values != null) {
        long time = System.currentTimeMillis();
        synchronized (this.values) {
          if (++count > SAMPLE_COUNT) {
            count = SAMPLE_COUNT;
          }
          if (time == times[head]) {
            time++; // keep the referenced time unique for search
          }
          head = nextIndex(head);
          values[head] = value;
          times[head] = time;
        }
      }
    }

    /**
     * Gives the value of the last sample at or before time, so the trend is a step function; NaN
     * when the entry is unbound, has no samples, or time is before its oldest sample.
     */
    public double valueAt(long time) {
      if (parameter == null) {
        return Double.NaN;
      }

      synchronized (values) {
        if (times[head] == 0) {
          // zero time means this never got assigned
          return Double.NaN;
        }

        int index = indexAtTime( time );
        if( index == -1 || times[ index ] == 0) {
          return Double.NaN;
        }
        else {
          return values[ index ];
        }
      }
    }

    // binary search over the ring buffer, oldest sample first
    private int indexAtTime( long time ) {
      // bottom is the slot of the oldest sample, slot 1 until the buffer wraps and then the slot
      // after head, and mid counts positions from it. For times 1000, 2000 and 3000 in slots 1 to
      // 3, a query for 2500 ends with min = 2 and returns slot 2 (2000); a query for 500 ends with
      // min = 0 and gives slot 0, whose time 0 callers treat as before the data.
      int bottom = count < SAMPLE_COUNT ? 1 : nextIndex(head);
      int min = 0;
      int max = count - 1;
      while (min <= max) {
        int mid = (min + max) >> 1;
        long other = times[wrapIndex(bottom, mid)];
        if (other < time) {
          min = mid + 1;
        }
        else if (other > time) {
          max = mid - 1;
        }
        else {
          return wrapIndex(bottom, mid);
        }
      }

      // min - 1 is the last position with a time below the query. When the full buffer has nothing
      // that old, that position wraps to head, which is newer than the query, so -1 is returned.
      int index = wrapIndex( bottom, min - 1);
      if (times[index] > time) {
        index = -1;
      }
      return index;
    }

    /**
     * Adds the offset to bottom and wraps once either way, enough for offsets from -1 to
     * SAMPLE_COUNT - 1.
     */
    private int wrapIndex(int bottom, int index) {
      index += bottom;
      if (index < 0) {
        index += SAMPLE_COUNT;
      }
      else if (index >= SAMPLE_COUNT) {
        index -= SAMPLE_COUNT;
      }
      return index;
    }

    /**
     * Returns the samples oldest first as ExportSample objects, or null when unbound or empty; it
     * starts after head, skips slots never written (time 0), and stops at head.
     */
    private ArrayList collectSamples() {
      ArrayList result = null;
      if (parameter != null) {
        synchronized (values) {
          if (times[head] != 0) {
            result = new ArrayList();
            int index = nextIndex(head);
            while (times[index] == 0) {
              index = nextIndex(index);
            }
            for (int i = 0; i < SAMPLE_COUNT; i++) {
              result.add(new ExportSample(times[index], values[index], parameter));
              if (index == head) {
                break;
              }
              index = nextIndex(index);
            }
          }
        }
      }
      return result;
    }

    /**
     * Negative because Java2D's y grows downward, so larger values plot higher. With scale 200, a
     * range of -50 to 100 gives -200 / 100 = -2, putting 100 at the top edge (y = -200); a lookup
     * with maximum 3 gives -50.
     */
    public double yGain( double scale )
    {
      if(parameter.info.type.isLookup(parameter)) {
        // lookup values run from zero to the maximum
        return -scale / (parameter.getMaximum() + 1.0);
      }
      // symmetric range about zero
      return -scale
        / Math.max(
        Math.abs( parameter.getMinimum()),
        Math.abs( parameter.getMaximum()));
    }

  }

  // CONSTANTS

  private static final double TREND_WIDTH = 600.0;
  /**
   * The trend graph is 600 wide and 400 tall, centred on y = 0, with its right edge at x = 0 for
   * the newest time.
   */
  private static final double GRAPH_HEIGHT = 4.0 * SPACING;

  /**
   * Frame of the graph area, from (-600, -200), 600 wide and 400 tall; rebuildView adds it first
   * in trend mode.
   */
  private static final DvgShape BACKGROUND_SHAPE = new DvgShape(
    new Rectangle2D.Double(-TREND_WIDTH, -GRAPH_HEIGHT / 2,
                         TREND_WIDTH, GRAPH_HEIGHT),
    ShapeStyle.WHITE_BLACK_SCREEN);

  /**
   * The zero-value line across the middle of the graph.
   */
  private static final DvgShape GRID_LINE = new DvgShape(
    new Line2D.Double(-TREND_WIDTH, 0, 0.0, 0.0),
    ShapeStyle.PALETTE_IF_DASH_1_4,
    true
    );

  private static final float LINE_WIDTH = 1.0f;

  private static final ShapeStyle.StrokeSpec TREND_STROKE = new ShapeStyle.StrokeSpec(
    LINE_WIDTH, 1, 1, true);

  /**
   * Largest distance in graph units at which updateCursorReadout still reports a trend under the
   * cursor.
   */
  private static final double CURSOR_TOLERANCE = 4.0;

}
