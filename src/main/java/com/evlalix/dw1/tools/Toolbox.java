/*
 * Starts the desktop tool and acts as its shared static utility layer. main reads the arguments,
 * detects the OS and Java runtime, and loads language strings and build data. It then builds
 * either the editor window or the operator-panel window on the Swing event thread. A daemon
 * preloader indexes the bundled diagram templates, and getUrlTitle and getParameterUrls block
 * until that index is published; openDocument holds a requested document until documentsReady is
 * set. The remaining helpers cover dialogs, checksum-framed hex text, locale-tagged strings,
 * graphics and sound resources, browser launching, page setup and printing, and building an HTML
 * manual into the per-user data directory; nested classes supply file filters, a country record
 * and the panel start-up timer.
 */
package com.evlalix.dw1.tools;

import ch.randelshofer.quaqua.QuaquaManager;

import com.apple.eio.FileManager;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DPanel;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.model.CapabilitySet;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.model.DeviceM5S;
import com.evlalix.dw1.tools.model.DeviceODP;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.Firmware;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.InterfaceLockException;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.SerialFirmware;
import com.evlalix.dw1.tools.model.SerialPort;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.CommandButton;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.MacAppHandler;
import com.evlalix.dw1.tools.ui.ProgressFrame;
import com.evlalix.dw1.tools.ui.UiUtils;
import com.evlalix.dw1.tools.ui.VisibleWindow;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Declared abstract and holding only static members, so it works as a namespace rather than an
 * object; most static state below is written once during start-up and read from any thread
 * afterwards.
 */
public abstract class Toolbox {

	public static final boolean DEBUG_FLAG = false;

	/**
	 * Carriage return plus line feed; the generated manual HTML uses it to end its lines.
	 */
	public static final String NEWLINE = "\r\n";
	/**
	 * Keeps at least one integer digit and between one and eight fraction digits, so 3 formats as
	 * "3.0" and 0.125 as "0.125", and longer fractions are rounded at the eighth place.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(
			"#0.0#######");

	/**
	 * Bundled diagram names passed to VisibleWindow.openDocument at start-up: the directory view
	 * is the fallback, and the panel view is used in panel mode or when the startup-document
	 * preference names it.
	 */
	public static final String DIRECTORY_DOCUMENT = "directory.dvg";
	public static final String PANEL_DOCUMENT = "panel.dvg";

	/**
	 * The demo system file is set as the initial document when the demo capability is on, and
	 * openDocument recognises it by this name so its system load is called with the flag false.
	 */
	public static final String DEMO_SYSTEM_FILE = "demo.dw-system";
	public static final String DEMO_DISCOVER_FILE = "demo.dw-discover";

	/**
	 * The numeric order matters: isWindows, isWindowsNtOrLater and isWindows95Or98 test ranges, so
	 * the Windows values must stay contiguous from OS_WIN95 to OS_WIN7.
	 */
	private static final int OS_OTHER = 0;
	private static final int OS_MAC = 1;
	private static final int OS_WIN95 = 2;
	private static final int OS_WIN98 = 3;
	private static final int OS_WINNT = 4;
	private static final int OS_WIN2000 = 5;
	private static final int OS_WINXP = 6;
	private static final int OS_VISTA = 7;
	private static final int OS_WIN7 = 8;

	/**
	 * Written once by main from the os.name property; until then it stays OS_OTHER, so isMac and
	 * isWindows both return false.
	 */
	private static int osType = OS_OTHER;
	/**
	 * 350,000,000 bytes, about 334 MiB; checkHeapSize compares it with Runtime.maxMemory.
	 */
	private static final long MIN_HEAP_BYTES = 350000000;

	/**
	 * Length caps in characters: the URL limits are applied by openBrowserFallback per platform
	 * before launching a command, and the trace limits are applied by stackTraceOf to the stack
	 * trace that goes into the bug-report link.
	 */
	private static int MAC_URL_LIMIT = 40000;
	private static int NETSCAPE_URL_LIMIT = 10000;
	private static int WINDOWS_CMD_URL_LIMIT = 2000;
	private static int WINDOWS_NT_TRACE_LIMIT = 1200;
	private static int WINDOWS9X_URL_LIMIT = 255;
	private static int WINDOWS9X_TRACE_LIMIT = 120;

	/**
	 * Filled by loadVersionInfo from the bundled version resource; buildType stays null until
	 * then, so getBuildLabel must not run before main has loaded it.
	 */
	private static String versionString = null;
	private static int buildNumber = 0;
	private static String buildTime = null;
	private static String buildType = null;
	private static int buildSerial = 0;

	/**
	 * Set on the event thread once the first window is built; until then openDocument only records
	 * the URL in initialDocument.
	 */
	private static boolean documentsReady = false;

	/**
	 * Holds a single pending document; a second openDocument call before documentsReady replaces
	 * the first.
	 */
	private static URL initialDocument = null;

	/**
	 * Per-user preferences node for this package, read by many keys across the program; shutdown
	 * calls sync on it.
	 */
	public static Preferences prefs = Preferences
			.userNodeForPackage(Toolbox.class);
	private static Logger logger = Logger.getLogger("com.evlalix.dw1.tools");

	/**
	 * Set by checkJavaVersion; both stay false until main has run that check.
	 */
	public static boolean isJava5 = false;
	public static boolean isJava6 = false;

	/**
	 * Poll interval, in milliseconds, of the start-up wait loop in startApplication.
	 */
	private static final int TIMER_TICK_MS = 100;
	/**
	 * Read once at class initialisation, in milliseconds; together these bound how long panel
	 * start-up waits for discovery: at least the delay unless a factory device is present, and no
	 * more than the timeout.
	 */
	private static final long DISCOVERY_DELAY = prefs.getLong(
			"panel-discovery-delay", 1000);
	private static final long DISCOVERY_TIMEOUT = prefs.getLong(
			"panel-discovery-timeout", 10000);

	/**
	 * Tab-separated table whose header row starts with "key" followed by one language code per
	 * column.
	 */
	private static final String LANGUAGE_RESOURCE = "com/evlalix/dw1/tools/data/language.txt";
	/**
	 * Maps string keys to the text of the chosen language column; filled only by
	 * loadLanguageStrings.
	 */
	private static HashMap strings = new HashMap();

	/**
	 * Medium date and time style of the default locale, used for the timestamp in bug reports.
	 */
	private static final DateFormat dateTimeFormat = DateFormat
			.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	private static final String URL_NEWLINE = "%0D%0A";
	private static final String URL_SPACE = "%20";

	private static final int LABEL_PAD_WIDTH = 40;

	/**
	 * Localized attribute strings are alternating locale and text fields joined by this character,
	 * for example "en|Start|de|Starten".
	 */
	private static final String LOCALE_SEPARATOR = "|";
	public static final String DEFAULT_LANGUAGE = "en";

	/**
	 * The per-language countries file is DATA_PATH plus the language plus COUNTRIES_SUFFIX, for
	 * example "de_countries.txt"; the "en" file is the fallback.
	 */
	private static final String DATA_PATH = "com/evlalix/dw1/tools/data/";
	private static final String COUNTRIES_SUFFIX = "_countries.txt";
	private static final String DEFAULT_COUNTRIES_RESOURCE = DATA_PATH
			+ DEFAULT_LANGUAGE + COUNTRIES_SUFFIX;

	/**
	 * Lazy cache filled by getCountries; it stays null if loading fails, so a later call tries
	 * again.
	 */
	private static Country[] countries = null;

	/**
	 * Matched by code against the loaded list, where Country.equals compares codes ignoring case,
	 * and the matching entries are flagged as priority.
	 */
	private static final Country[] PRIORITY_COUNTRIES = { new Country("CU",
			"CUBA"), new Country("IR", "IRAN"), new Country("KP",
			"KOREA, DEMOCRATIC PEOPLE'S REPUBLIC OF"), new Country("SD",
			"SUDAN"), new Country("SY", "SYRIAN ARAB REPUBLIC") };

	/**
	 * Returned by Country.codeOf when it is given null.
	 */
	public static Country DEFAULT_COUNTRY = new Country("US", "UNITED STATES");

	public static final String DVG_EXTENSION = ".dvg";

	/**
	 * Non-negative types are the program's own document kinds and negative ones are external
	 * formats; setMacFileType maps each to a Mac type and creator code.
	 */
	public static final int TYPE_DVG = 0;
	public static final int TYPE_SYSTEM = 1;
	public static final int TYPE_DISCOVER = 2;
	public static final int TYPE_SCRIPT = 3;
	public static final int TYPE_GRAPHICS = 4;
	public static final int TYPE_FIRMWARE = 5;
	public static final int TYPE_CSV = -1;
	public static final int TYPE_TEXT = -2;
	public static final int TYPE_PNG = -3;
	public static final int TYPE_JPG = -4;
	public static final int TYPE_PLX = -5;

	/**
	 * Preferred extensions, which ExtensionFileFilter subclasses report through getExtension and
	 * getChosenFile appends to file names that lack them.
	 */
	public static final String DW_DVG_EXT = ".dw-dvg";
	public static final String DW_SYSTEM_EXT = ".dw-system";
	public static final String DW_DISCOVER_EXT = ".dw-discover";
	public static final String DW_SCRIPT_EXT = ".dw-script";
	public static final String DW_GRAPHICS_EXT = ".dw-graphics";
	public static final String DW_FIRMWARE_EXT = ".dw-firmware";
	public static final String PLX_FIRMWARE_EXT = ".plx-firmware";
	public static final String TXT_EXT = ".txt";
	public static final String CSV_EXT = ".csv";
	public static final String PNG_EXT = ".png";
	public static final String JPG_EXT = ".jpg";

	/**
	 * Further image extensions that the JPEG and BMP filters accept on open but never add on save.
	 */
	public static final String BMP_EXT = ".bmp";
	public static final String JPEG_EXT = ".jpeg";
	public static final String JPE_EXT = ".jpe";
	public static final String DIB_EXT = ".dib";

	public static final String DVG_SUFFIX = ".dvg";
	/**
	 * Short extensions that the open filters also accept next to the long dw- forms.
	 */
	public static final String DWF_EXT = ".dwf";
	public static final String DWD_EXT = ".dwd";
	public static final String DWS_EXT = ".dws";
	public static final String DWX_EXT = ".dwx";
	public static final String DWB_EXT = ".dwb";
	public static final String PLX_EXT = ".plx";

	/**
	 * MIME types reported by each ExtensionFileFilter through getMimeType.
	 */
	public static final String MIME_DVG = "x-application/dw-dvg+xml";
	public static final String MIME_SYSTEM = "x-application/dw-system+xml";
	public static final String MIME_DISCOVER = "x-application/dw-discover+xml";
	public static final String MIME_SCRIPT = "x-application/dw-script+xml";
	public static final String MIME_GRAPHICS = "x-application/dw-graphics";
	public static final String MIME_FIRMWARE = "x-application/dw-firmware";
	public static final String MIME_PLX_FIRMWARE = "x-application/plx-firmware";
	public static final String MIME_TEXT = "text/plain";
	public static final String MIME_CSV = "text/csv";
	public static final String MIME_PNG = "image/png";
	public static final String MIME_JPEG = "image/jpeg";
	public static final String MIME_BMP = "image/x-ms-bmp";

	/**
	 * Creator and type codes passed to FileManager.setFileTypeAndCreator and compared with
	 * FileManager.getFileType in the filters; MAC_TYPE_CSV and MAC_TYPE_TEXT hold the same value.
	 */
	private static final int CREATOR_DVG = 1148675426;
	private static final int CREATOR_CSV = 1378509672;
	private static final int CREATOR_TEXT = 1480803660;
	private static final int MAC_TYPE_DVG = 1146582321;
	private static final int MAC_TYPE_SYSTEM = 1146578481;
	private static final int MAC_TYPE_DISCOVER = 1146577969;
	private static final int MAC_TYPE_SCRIPT = 1146581809;
	private static final int MAC_TYPE_GRAPHICS = 1146583089;
	private static final int MAC_TYPE_FIRMWARE = 1146583345;
	private static final int MAC_TYPE_CSV = 1413830740;
	private static final int MAC_TYPE_TEXT = 1413830740;
	private static final int MAC_TYPE_PNG = 1347307366;
	private static final int MAC_TYPE_JPG = 1246774599;

	/**
	 * Holds key=value lines that loadVersionInfo parses by prefix.
	 */
	private static final String VERSION_RESOURCE = "com/evlalix/dw1/tools/data/version.txt";
	/**
	 * The "jar:" URL prefix of the code source, used by getGraphicsResource to rebuild jar URLs
	 * that lack the entry separator; it stays null if the lookup throws.
	 */
	private static String jarPrefix = null;
	static {
		try {
			// For a code source at file:/app/tools.jar this yields "jar:file:/app/tools.jar!/", so
			// appending a resource path gives a complete jar entry URL.
			jarPrefix = "jar:"
					+ Toolbox.class.getProtectionDomain().getCodeSource()
							.getLocation().toExternalForm() + "!/";
		} catch (Exception e) {
			Toolbox.logException(e);
		}
	}

	private static final String GRAPHICS_PATH = "com/evlalix/dw1/tools/graphics/";
	public static final String BORDERS_DIR = "borders/";
	/**
	 * Directory URL of the border graphics, or null if resolving it failed during class
	 * initialisation.
	 */
	public static final URL BORDERS_BASE_URL;

	static {
		URL url = null;
		try {
			// Resolves one border file through its paper-size symbol and then cuts the URL after
			// its last slash, so ".../borders/name.png" becomes ".../borders/".
			url = Toolbox.resolveGraphicsUrl(
					UserData.PaperSize.resolveSymbol("$AL"), BORDERS_DIR);
			String s = url.toExternalForm();
			int i = s.lastIndexOf('/');
			url = new URL(s.substring(0, i + 1));
		} catch (Exception e) {
			Toolbox.logException(e);
		}
		BORDERS_BASE_URL = url;
	}

	/**
	 * Caches keyed by resource name; entries are never removed, and a failed load is not cached,
	 * so the next call retries it.
	 */
	private static Map iconCache = new HashMap();
	private static Map imageCache = new HashMap();
	/**
	 * MediaTracker needs a Component to track images for; this empty one serves that role and also
	 * acts as the lock that hands out unique tracker IDs.
	 */
	private static final Component mediaComponent = new Component() {
	};
	private static final MediaTracker mediaTracker = new MediaTracker(
			mediaComponent);
	private static int imageCounter = 0;

	private static final String SOUND_PATH = "com/evlalix/dw1/tools/sound/";
	/**
	 * Name of the sound being played, or null when idle; playSound ignores calls while it is set.
	 */
	private static String currentSound = null;

	/**
	 * Bundled list of diagram template names, one per line, read by getIndexUrls.
	 */
	private static String graphicsListFile = "dvglist.txt";
	/**
	 * Milliseconds that getUrlTitle and getParameterUrls sleep between checks while the preloader
	 * has not yet published the index.
	 */
	private static long waitInterval = 300;
	/**
	 * Both stay null until loadDvgIndex publishes finished maps; urlTitles maps template URL to
	 * localized title, and dvgParameterMaps is indexed by device family with parameter id mapped
	 * to an array of template URLs.
	 */
	private static HashMap urlTitles = null;
	private static HashMap[] dvgParameterMaps = null;

	/**
	 * Both are set as a side effect of isManualCurrent, so buildManual must run before
	 * getManualUrl, openManualPage or any manual writer.
	 */
	private static File manualDir = null;
	private static String manualLanguage = null;
	private static final String MANUAL_ZIP_RESOURCE = "com/evlalix/dw1/tools/data/manual.zip";
	private static final String VERSION_FILE_NAME = "version.txt";
	private static final String MANUAL_TEMP_NAME = "manual.tmp";
	private static final String NAME_SEPARATOR = "_";
	private static final String HTML_EXT = ".html";
	private static final String PNG_SUFFIX = ".png";
	private static final String SFD_NAME = "sfd";
	private static final String FBE_INDEX_NAME = "fbe_index";
	private static final String FBE_PREFIX = "fbe";
	private static final String FALLBACK_LANGUAGE = "en";
	private static final String FILE_URL_PREFIX = "file://";
	private static final String HASH_CHAR = "#";
	private static final int BUFFER_SIZE_1K = 1024;
	private static final int IMAGE_WIDTH = 600;
	private static final int IMAGE_HEIGHT = 450;
	/**
	 * manualReady turns true once a current manual is on disk; manualThread and manualProgress are
	 * non-null only while a build is running.
	 */
	private static boolean manualReady = false;
	private static Thread manualThread = null;
	private static ProgressFrame manualProgress = null;
	/**
	 * Sequence in which writeFunctionBlockIndex emits library sections; each entry is an index
	 * into the per-capability-bit lists, and it also fixes how many lists there are.
	 */
	private static final int[] LIBRARY_ORDER = { 5, 1, 2, 4, 3, 0, 6, 7, 8,
			9, 10, 11, 12, 13, 14, 15 };

	/**
	 * Predefined registry hive handles passed as the first argument to readRegistryValue.
	 */
	public static final int REG_HKEY_CURRENT_USER = 0x80000001;
	public static final int REG_HKEY_LOCAL_MACHINE = 0x80000002;

	/**
	 * One shared printer job and page format serve every print and page-setup call.
	 */
	private static PrinterJob printerJob = PrinterJob.getPrinterJob();
	private static PageFormat pageFormat = new PageFormat();

	static {
		// Rebuilds the saved paper from preferences written by showPageSetup; the defaults of 612
		// by 792 in Paper's 1/72-inch units are 8.5 by 11 inches with a full-page imageable area.
		Paper paper = new Paper();
		paper.setSize(prefs.getDouble("paper-width", 612.0),
				prefs.getDouble("paper-height", 792.0));
		paper.setImageableArea(prefs.getDouble("paper-x", 0.0),
				prefs.getDouble("paper-y", 0.0),
				prefs.getDouble("paper-w", 612.0),
				prefs.getDouble("paper-h", 792.0));
		pageFormat.setPaper(paper);
		pageFormat.setOrientation(prefs.getInt("paper-orientation", 0));
		// The printer job may adjust the saved format to what the current printer supports, so the
		// validated copy replaces it.
		pageFormat = printerJob.validatePage(pageFormat);
	}

	/**
	 * The trailing space lets a message be appended directly after the timestamp returned by
	 * formatNow.
	 */
	private static final DateFormat timestampFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS ");

	private static final int PERCENT_CODE = '%';

	/**
	 * Character lists for encodeUrlChars: SPACE_CHARS escapes only spaces, while URL_ESCAPE_CHARS
	 * covers control whitespace and URL-reserved or unsafe punctuation.
	 */
	public static final int[] SPACE_CHARS = new int[] { ' ' };
	public static final int[] URL_ESCAPE_CHARS = new int[] { '\t', '\n', '\r',
			' ', '<', '>', '#', '%', '{', '}', '|', '\\', '^', '~', '[', ']',
			'`', ';', '/', '?', ':', '@', '=', '&', '$', '\"', '\'', '(', ')',
			'!', '*', '+', ',' };

	/**
	 * Start-up order matters: runtime and heap checks come first so an unusable runtime quits
	 * early, OS detection must come before isMac or isWindows are used, and initSubsystems runs
	 * before any window is created; any exception ends in an error dialog and exit status -1.
	 */
	public static void main(String[] args) {
		try {
			// A lone "windowMenus" argument keeps menus inside windows on macOS; because
			// args.length is still 1, the later single-argument branch treats it as a file path,
			// fileToUrl returns null for a missing file, and normal start-up proceeds.
			if ((args.length == 1)
					&& (args[0].equalsIgnoreCase("windowMenus"))) {
				System.setProperty("apple.laf.useScreenMenuBar", "false");
			} else {
				System.setProperty("apple.laf.useScreenMenuBar", "true");
			}

			checkJavaVersion();
			checkHeapSize();
			loadLanguageStrings();
			loadVersionInfo();

			// Exact, case-insensitive name matching; an unrecognised Windows name such as a newer
			// release is logged and treated as OS_WIN7 so the Windows-only paths still apply.
			String osName = System.getProperty("os.name");
			if (osName.startsWith("Windows")) {
				if (osName.equalsIgnoreCase("Windows 95"))
					osType = OS_WIN95;
				else if (osName.equalsIgnoreCase("Windows 98"))
					osType = OS_WIN98;
				else if (osName.equalsIgnoreCase("Windows NT"))
					osType = OS_WINNT;
				else if (osName.equalsIgnoreCase("Windows 2000"))
					osType = OS_WIN2000;
				else if (osName.equalsIgnoreCase("Windows XP"))
					osType = OS_WINXP;
				else if (osName.equalsIgnoreCase("Windows Vista"))
					osType = OS_VISTA;
				else if (osName.equalsIgnoreCase("Windows 7"))
					osType = OS_WIN7;
				else {
					logFine("Unknown Windows ("
							+ osName
							+ "), assuming Windows 7");
					osType = OS_WIN7;
				}
			} else if (osName.startsWith("Mac"))
				osType = OS_MAC;
			if (Capabilities.isDebug()) {
				printDebugHeader();
			}

			// The Quaqua look and feel is optional; if its classes are missing the
			// NoClassDefFoundError is logged and the default look and feel stays.
			if ((isMac()) && (prefs.getBoolean("useQuaqua", true))) {
				try {
					UIManager.setLookAndFeel(QuaquaManager
							.getLookAndFeelClassName());
				} catch (NoClassDefFoundError ex) {
					logFine("Unable to load Quaqua look and feel; using default look and feel");
				}
			}

			if (isMacOsX10_5OrLater()) {
				new MacAppHandler();
			}

			// Windows uses the platform look and feel; an UnsupportedLookAndFeelException is only
			// logged.
			if (isWindows()) {
				try {
					UIManager.setLookAndFeel(UIManager
							.getSystemLookAndFeelClassName());
				} catch (UnsupportedLookAndFeelException e) {
					Toolbox.logException(e);
				}

			}

			initSubsystems();

			// Branches are tested in order, so the first argument is matched against the test and
			// calibration keywords before "panel" is checked in the second argument; "-open" and
			// "-print" both just open the named file, and the "panel" branch fails with an
			// exception when the operator-panel capability is absent.
			if (args.length == 0) {
				if (Capabilities.isDemo()) {
					initialDocument = getGraphicsUrl(DEMO_SYSTEM_FILE);
				}
				startApplication();
			} else if ((args.length >= 1)
					&& (args[0].equalsIgnoreCase("dwM4Stest"))) {
				ProductionTest2.main(args);
			} else if ((args.length >= 2)
					&& (args[0].equalsIgnoreCase("dwM4Scal"))) {
				Calibrator.main(args);
			} else if ((args.length >= 1)
					&& (args[0].equalsIgnoreCase("dwM5Stest"))) {
				M5STest.main(args);
			} else if ((args.length >= 2)
					&& (args[1].equalsIgnoreCase("panel"))) {
				if (Capabilities.hasOperatorPanel()) {
					startPanelApplication();
				} else {
					throw new Exception("No Operator panel capability!");
				}
			} else if ((args.length >= 2)
					&& (args[0].equalsIgnoreCase("-open"))) {
				initialDocument = fileToUrl(args[1]);
				startApplication();
			} else if ((args.length >= 2)
					&& (args[0].equalsIgnoreCase("-print"))) {
				initialDocument = fileToUrl(args[1]);
				startApplication();
			} else if (args.length == 1) {
				initialDocument = fileToUrl(args[0]);
				startApplication();
			} else {
				StringBuffer buffer = new StringBuffer(
						"Unrecognized command-line arguments: ");
				for (int i = 0; i < args.length; ++i) {
					buffer.append(args[i] + " ");
				}
				throw new Exception(buffer.toString());
			}
		} catch (Exception e) {
			showException(e);
			exit(-1);
		}
	}

	/**
	 * Returns null without a dialog when the file does not exist; only a failure while converting
	 * an existing path shows an error.
	 */
	public static URL fileToUrl(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}

			return file.toURI().toURL();
		} catch (Exception e) {
			showException(e);
		}
		return null;
	}

	/**
	 * After documentsReady the document is loaded on the event thread and routed by the name of
	 * the document's last child node, which for these files is the root element; earlier calls
	 * only remember the URL, and startApplication opens it once the first window is ready.
	 */
	public static void openDocument(URL url) {
		if (documentsReady) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						Document doc = XmlUtilities.load(url, true);
						String schemaName = doc.getLastChild().getNodeName();
						if (schemaName.equals("com.evlalix.dvg")) {
							FrameManager.getInstance().getActiveFrame()
									.openDocument(url, null);
						} else if (schemaName.equals("com.evlalix.system")) {
							// The demo system file is recognised by its path ending and loaded
							// with the flag false; any other system file passes true.
							DMenuItem.systemHandler
									.loadSystem(doc, !url.getPath().endsWith(
											"demo.dw-system"), null);
						} else if (schemaName.equals("com.evlalix.discover")) {
							DeviceDiscovery.loadDiscovery(doc);
						} else if (schemaName.equals("com.evlalix.script")) {
							Toolbox.applyAddressSettings(doc);
						} else {
							throw new Exception(
									Toolbox.getString("BAD_FILE_TYPE")
											+ schemaName);
						}
					} catch (Exception e) {
						Toolbox.showException(e);
					}
				}
			});
		} else {
			initialDocument = url;
		}
	}

	/**
	 * The preloader starts before capabilities load so template indexing overlaps the rest of
	 * start-up; a capability load failure is fatal, while a preloader start failure is only
	 * reported.
	 */
	private static void startApplication() {
		Thread preloader = null;

		try {
			preloader = startPreloader();
		} catch (Exception e) {
			showException(e);
		}

		try {
			Capabilities.load();
		} catch (Exception e) {
			showException(e);
			exit(-1);
		}

		// Copied into a final local because the anonymous Runnable below can only capture final
		// variables.
		final Thread preloaderThread = preloader;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					VisibleWindow frame = new VisibleWindow();
					// Masking with -2 clears bit 0, Frame.ICONIFIED, so a window saved while
					// minimised reopens in its other saved states but not minimised.
					frame.setExtendedState(Toolbox.prefs.getInt(
							"UserFrame-state", 0)
							& -2);

					// In panel mode the PreloadTimer waits for the preloader and discovery before
					// opening the panel; otherwise discovery starts here and the startup-document
					// preference picks the first diagram.
					if (Capabilities.isPanelMode()) {
						new PreloadTimer(frame, preloaderThread);
					} else {
						DeviceDiscovery.start();

						// Preference cases: "panel.dvg" opens the panel when the capability exists
						// and the directory otherwise, an empty string opens nothing, a readable
						// file path opens that file, and anything else falls back to the
						// directory.
						String startupFile = Toolbox.prefs.get(
								"startup-document", "directory.dvg");
						if (startupFile.equals("panel.dvg")) {
							if (Capabilities.hasOperatorPanel()) {
								// Uses the same exit test as PreloadTimer: with the defaults the
								// loop ends after at least 1 s once no factory device is listed,
								// or after about 10 s regardless, checking every 100 ms.
								if (DeviceDiscovery.hasPendingDiscovery()) {
									long discoveryStart = System
											.currentTimeMillis();
									// wait until the same condition the preload timer uses is met
									while (!((System.currentTimeMillis() - discoveryStart >= DISCOVERY_DELAY && !DeviceDirectory
											.hasFactoryDevice())
											|| System.currentTimeMillis()
													- discoveryStart > DISCOVERY_TIMEOUT)) {
										Thread.sleep(TIMER_TICK_MS);
									}
								}
								frame.openDocument(PANEL_DOCUMENT, null);
							} else {
								frame.openDocument(DIRECTORY_DOCUMENT, null);
							}
						} else if (startupFile.equals("")) {
							// no-op
						} else if (Toolbox.isReadableFile(startupFile)) {
							try {
								frame.openDocument(
										new File(startupFile).toURI().toURL(),
										null);
							} catch (Exception e) {
								Toolbox.logException(e);
								frame.openDocument(DIRECTORY_DOCUMENT, null);
							}
						} else {
							frame.openDocument(DIRECTORY_DOCUMENT, null);
						}
					}

					// Set only after the start-up document is open, so a queued initial document
					// opens after it rather than racing it.
					Toolbox.documentsReady = true;
					if (Toolbox.initialDocument != null) {
						if (Capabilities.isDebug()) {
							System.out
									.println("initialDocument set to : "
											+ Toolbox.initialDocument);
						}
						Toolbox.openDocument(Toolbox.initialDocument);
					}
				} catch (Exception e) {
					Toolbox.showException(e);
					Toolbox.exit(-1);
				}
			}
		});

		// Both threads start right after the window work is queued, so they run alongside the
		// event-thread start-up.
		startVersionChecker();
		startMemoryLogger();
	}

	/**
	 * Panel-only start-up: panel mode is set before the preloader starts, and all document opening
	 * is left to PreloadTimer; unlike startApplication it does not call Capabilities.load here.
	 */
	private static void startPanelApplication() {
		Thread preloader = null;

		try {
			Capabilities.setPanelMode(true);
			preloader = startPreloader();
		} catch (Exception e) {
			showException(e);
		}

		final Thread preloaderThread = preloader;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					VisibleWindow frame = new VisibleWindow();
					frame.setExtendedState(Toolbox.prefs.getInt(
							"UserFrame-state", 0)
							& -2);

					new PreloadTimer(frame, preloaderThread);
					Toolbox.documentsReady = true;
				} catch (Exception e) {
					Toolbox.showException(e);
					Toolbox.exit(-1);
				}
			}
		});
	}

	/**
	 * Restores saved state for several subsystems; shutdown saves the same pieces, so a new
	 * subsystem with saved state needs an entry in both methods.
	 */
	private static void initSubsystems() throws Exception {
		XmlUtilities.loadRecentFiles();
		com.evlalix.dw1.tools.ui.InfoFrame.ensureLoaded();
		com.evlalix.dw1.tools.ui.ShoppingCart.loadCart();
		com.evlalix.dw1.tools.ui.CouponManager.loadCoupons();
		com.evlalix.dw1.tools.model.SerialPort.init();
		// A static call at least forces HexConverter's class initialisation, as any static method
		// call does.
		com.evlalix.dw1.tools.ui.HexConverter.doNothing();
		com.evlalix.dw1.tools.model.PanelRegistry.loadKeys();
		com.evlalix.dw1.tools.model.USBPort.ensureLoaded();
	}

	/**
	 * Saves state in a fixed order inside one try block, so an exception from one saver skips
	 * every later one, including the final preference sync.
	 */
	public static void shutdown() {
		try {
			XmlUtilities.saveRecentFiles();
			com.evlalix.dw1.tools.ui.InfoFrame.saveBounds();
			com.evlalix.dw1.tools.ui.ShoppingCart.saveCart();
			com.evlalix.dw1.tools.ui.CouponManager.saveCoupons();
			SerialFirmware.saveRecentFiles();
			com.evlalix.dw1.tools.model.SerialPort.shutdown();
			com.evlalix.dw1.tools.ui.HexConverter.savePosition();
			com.evlalix.dw1.tools.model.PanelRegistry.saveKeys();
			com.evlalix.dw1.tools.diagram.DirectoryMenu.saveRecentFiles();

			prefs.sync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void exit(int status) {
		System.exit(status);
	}

	/**
	 * Shows the message through showMessage, which blocks until the user dismisses it, then exits
	 * with status -1.
	 */
	public static void fatalError(String string) {
		showMessage(string);
		exit(-1);
	}

	/**
	 * Handles both version styles: "1.6.0_45" has major 1, so the next token gives version 6;
	 * "11.0.2" has major 11, which is used directly, making isJava5 and isJava6 true.
	 */
	private static void checkJavaVersion() throws Exception {
		boolean isRuntimeCompatible = true;
		StringTokenizer tokens = new StringTokenizer(
				System.getProperty("java.version"), "._-+");
		int major = Integer.parseInt(tokens.nextToken());
		if (major < 1) {
			isRuntimeCompatible = false;
		}
		int version = major > 1 ? major : Integer.parseInt(tokens.nextToken());
		if (version < 4) {
			isRuntimeCompatible = false;
		}

		isJava5 = version >= 5;
		isJava6 = version >= 6;

		if (!isRuntimeCompatible)
			fatalError("Java version 1.4.1 or later is required for Savvy.  Quitting.");
	}

	/**
	 * Compares against the JVM's maximum heap, not the memory currently allocated.
	 */
	private static void checkHeapSize() throws Exception {
		if (Runtime.getRuntime().maxMemory() < MIN_HEAP_BYTES)
			fatalError("The Max Java Heap Size is too small for Savvy. Quitting.");
	}

	public static boolean isMac() {
		return osType == OS_MAC;
	}

	/**
	 * Returns the second os.version field, so "10.6.8" gives 6 and a bare "10" gives 0; any major
	 * version above 10 returns Integer.MAX_VALUE so it counts as later than every 10.x release.
	 */
	private static int macOsMinorVersion() {
		String version = System.getProperty("os.version");
		StringTokenizer tokens = new StringTokenizer(version, "._-+");
		int major = Integer.parseInt(tokens.nextToken());
		if (major > 10) {
			return Integer.MAX_VALUE;
		}
		return tokens.hasMoreTokens() ? Integer.parseInt(tokens.nextToken()) : 0;
	}

	public static boolean isMacOsX10_5OrLater() {
		return isMac() && macOsMinorVersion() >= 5;
	}

	public static boolean isMacOsX10_4OrEarlier() {
		return isMac() && macOsMinorVersion() <= 4;
	}

	/**
	 * Relies on the Windows OS constants occupying the contiguous range from OS_WIN95 to OS_WIN7.
	 */
	public static boolean isWindows() {
		return (osType >= OS_WIN95) && (osType <= OS_WIN7);
	}

	public static boolean isWindows95Or98() {
		return (osType == OS_WIN95) || (osType == OS_WIN98);
	}

	/**
	 * Covers OS_WINNT through OS_WIN7, which includes unrecognised Windows names mapped to OS_WIN7
	 * by main.
	 */
	public static boolean isWindowsNtOrLater() {
		return (osType > OS_WIN98) && (osType <= OS_WIN7);
	}

	/**
	 * Java Web Start sets the javawebstart.version system property for the applications it
	 * launches.
	 */
	public static boolean isWebStart() {
		return System.getProperty("javawebstart.version") != null;
	}

	/**
	 * Layout is a 4-byte big-endian count, then for each array a 4-byte big-endian length followed
	 * by its bytes; {{1,2},{3}} gives 15 bytes: 00 00 00 02, 00 00 00 02, 01 02, 00 00 00 01, 03.
	 */
	public static byte[] packByteArrays(byte[][] arrays) {
		int packedLength = 4;
		int arrayCount = arrays.length;
		for (int i = 0; i < arrayCount; ++i) {
			packedLength += 4;
			packedLength += arrays[i].length;
		}

		byte[] packed = new byte[packedLength];
		int dst = 0;
		for (int i = 0; i < 4; ++i) {
			// Shifting right by 24, 16, 8 and 0 bits emits the most significant byte first.
			packed[(dst++)] = (byte) (arrayCount >>> 8 * (3 - i));
		}

		for (int i = 0; i < arrayCount; ++i) {
			int length = arrays[i].length;
			for (int j = 0; j < 4; ++j) {
				packed[(dst++)] = (byte) (length >>> 8 * (3 - j));
			}

			System.arraycopy(arrays[i], 0, packed, dst, length);
			dst += length;
		}

		return packed;
	}

	/**
	 * Inverse of packByteArrays; it trusts the count and lengths in the input, so a truncated or
	 * altered buffer raises an index exception instead of a descriptive error.
	 */
	public static byte[][] unpackByteArrays(byte[] packed) {
		int src = 0;
		int arrayCount = 0;
		for (int i = 0; i < 4; ++i) {
			// Masking with 0xFF stops a negative byte from sign-extending before it is shifted
			// into place.
			arrayCount |= (packed[(src++)] & 0xFF) << 8 * (3 - i);
		}

		byte[][] unpacked = new byte[arrayCount][];
		for (int i = 0; i < arrayCount; ++i) {
			int length = 0;
			for (int j = 0; j < 4; ++j) {
				length |= (packed[(src++)] & 0xFF) << 8 * (3 - j);
			}

			unpacked[i] = new byte[length];

			System.arraycopy(packed, src, unpacked[i], 0, length);
			src += length;
		}

		return unpacked;
	}

	/**
	 * Produces "****", then 8 hex digits of the Adler-32 checksum, 8 of the magic number and 2 per
	 * data byte, then "****", all upper case; the checksum covers the magic bytes followed by the
	 * data, in the same order getChecksumFrame verifies.
	 */
	public static String buildChecksumFrame(byte[] data, int magicNumber) {
		byte[] magicBytes = new byte[4];
		for (int i = 0; i < 4; ++i) {
			magicBytes[i] = (byte) (magicNumber >>> 8 * (3 - i));
		}

		Adler32 checksum = new Adler32();
		checksum.update(magicBytes);
		checksum.update(data);

		long value = checksum.getValue();
		byte[] checksumBytes = new byte[4];
		for (int i = 0; i < 4; ++i) {
			checksumBytes[i] = (byte) (value >>> 8 * (3 - i));
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("****");
		appendHex(buffer, checksumBytes);
		appendHex(buffer, magicBytes);
		appendHex(buffer, data);
		buffer.append("****");

		return buffer.toString().toUpperCase();
	}

	/**
	 * The mask makes the sign of the byte irrelevant: for 0xAB, stored as -85, the shifted value
	 * ANDed with 0xF is 0xA and the low nibble is 0xB, giving "ab", which callers upper-case.
	 */
	private static void appendHex(StringBuffer buffer, byte[] data) {
		for (int i = 0; i < data.length; ++i) {
			buffer.append(Integer.toHexString(data[i] >>> 4 & 0xF));
			buffer.append(Integer.toHexString(data[i] & 0xF));
		}
	}

	/**
	 * Reverses buildChecksumFrame: surrounding text and stray characters between the star markers
	 * are ignored, the checksum is recomputed over magic and data, and the data bytes are returned
	 * after both the checksum and the magic number match.
	 */
	public static byte[] getChecksumFrame(String hex, int magicNumber)
			throws Exception {
		char[] text = hex.toUpperCase().toCharArray();
		int startPos = -1;
		// startPos ends on the last star of the first run of stars, so a header of any length
		// works and the payload starts right after it.
		for (int i = 0; i < text.length; ++i) {
			if (text[i] == '*')
				startPos = i;
			else if (startPos >= 0) {
				break;
			}

		}

		if (startPos < 0) {
			throw new Exception("Header not found");
		}

		int endPos = -1;
		// The footer is the first star after the payload; later stars are not examined.
		for (int i = startPos + 1; i < text.length; ++i) {
			if (text[i] == '*') {
				endPos = i;
				break;
			}
		}

		if (endPos < 0) {
			throw new Exception("Footer not found");
		}

		StringBuffer buffer = new StringBuffer();
		// Only 0-9 and A-F are kept, so spaces, line breaks or mail quoting inserted into the hex
		// text do not break decoding.
		for (int i = startPos + 1; i < endPos; ++i) {
			if ((text[i] < '0') || (text[i] > '9')) {
				if ((text[i] < 'A') || (text[i] > 'F')) {
					continue;
				}

			}

			buffer.append(text[i]);
		}

		// Every byte needs two hex digits, so an odd count means a digit is missing.
		if (buffer.length() % 2 != 0) {
			throw new Exception("odd length");
		}

		byte[] frame = new byte[buffer.length() / 2];
		for (int i = 0; i < frame.length; ++i) {
			// The low nibble is stored first, then the high nibble scaled by 16 is ORed in; "3F"
			// gives 15 | 48 = 63.
			frame[i] = (byte) hexDigitValue(buffer.charAt(2 * i + 1));
			frame[i] = (byte) (frame[i] | (byte) (16 * hexDigitValue(buffer
					.charAt(2 * i))));
		}

		Adler32 checksum = new Adler32();
		// Skips the four checksum bytes, so the sum covers magic plus data exactly as the builder
		// fed them.
		checksum.update(frame, 4, frame.length - 4);

		long value = checksum.getValue();
		for (int i = 0; i < 4; ++i) {
			if (frame[i] != (byte) (int) (value >>> 8 * (3 - i)))
				throw new Exception("checksum exception");
		}
		for (int i = 0; i < 4; ++i) {
			if (frame[(i + 4)] != (byte) (magicNumber >>> 8 * (3 - i))) {
				throw new Exception("magic number mismatch");
			}
		}

		// The first 8 bytes are the checksum and the magic number; the rest is the payload.
		byte[] data = new byte[frame.length - 8];
		System.arraycopy(frame, 8, data, 0, data.length);
		return data;
	}

	/**
	 * Expects an upper-case hex digit: '7' gives 7, while 'C' gives 19, and subtracting 7 makes
	 * 12, since 'A' is 17 past '0'.
	 */
	private static int hexDigitValue(char digit) {
		int value = digit - '0';
		if (value > 9) {
			value -= 7;
		}
		return value;
	}

	/**
	 * Picks the column of the default locale's language from the header and fills strings with
	 * that column for every key; if the language is not in the header, languageColumn stays 0,
	 * which selects the first language column.
	 */
	private static void loadLanguageStrings() throws Exception {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					Toolbox.class.getClassLoader().getResourceAsStream(
							LANGUAGE_RESOURCE), "UTF-8"));

			String line = reader.readLine();
			// StringTokenizer merges consecutive tabs, so an empty cell shifts the later columns
			// one position left in that row.
			StringTokenizer tokens = new StringTokenizer(line, "\t");
			if (!tokens.nextToken().equals("key")) {
				throw new Exception("bad language resource file");
			}
			String preferredLanguage = Locale.getDefault().getLanguage();

			int languageColumn = 0;
			int nextColumn = 0;
			// With header "key en de" and language "de", "en" fails while nextColumn is 0, then
			// "de" matches with nextColumn 1, so each row skips one value and keeps the next.
			while (tokens.hasMoreTokens()) {
				if (tokens.nextToken().equals(preferredLanguage)) {
					languageColumn = nextColumn;
					break;
				}

				++nextColumn;
			}

			while ((line = reader.readLine()) != null) {
				tokens = new StringTokenizer(line, "\t");
				String key = tokens.nextToken();
				for (int i = 0; i < languageColumn; ++i) {
					tokens.nextToken();
				}
				String value = tokens.nextToken();
				strings.put(key, value);
			}
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Returns null for an unknown key, or for any key before loadLanguageStrings has run.
	 */
	public static String getString(String key) {
		return (String) strings.get(key);
	}

	public static String getVersionString() {
		return versionString;
	}

	/**
	 * Debug mode also copies the message to standard error; otherwise it reaches only the logger
	 * at FINE level.
	 */
	public static void logFine(String message) {
		if (Capabilities.isDebug()) {
			System.err.println(message);
		}
		logger.fine(message);
	}

	public static void logInfo(String message) {
		logger.info(message);
		if (Capabilities.isDebug()) {
			System.err.println(message);
		}
	}

	/**
	 * Prints the full stack trace only in debug mode; the logger receives just the message at FINE
	 * level.
	 */
	public static void logException(Throwable exception) {
		if (Capabilities.isDebug()) {
			exception.printStackTrace();
		}
		logger.fine(exception.getMessage());
	}

	/**
	 * Prints only when the stderr-lock-exceptions preference is true.
	 */
	public static void logStderrIfEnabled(String message) {
		if (prefs.getBoolean("stderr-lock-exceptions", false))
			System.err.println(message);
	}

	public static void showException(Throwable exception) {
		reportException(exception, null);
	}

	/**
	 * Always prints the stack trace and logs the message; a ConcurrentModificationException is
	 * then only logged, and anything else opens an error dialog.
	 */
	public static void reportException(Throwable exception, Component parent) {
		exception.printStackTrace();
		logger.info(exception.getMessage());

		if (exception instanceof ConcurrentModificationException) {
			logException(exception);
		} else {
			showErrorDialog(exception, parent);
		}
	}

	/**
	 * A null parent defaults to the active frame; lock exceptions get a dialog that offers to
	 * force the lock, and other exceptions show their message, class name and a button whose link
	 * carries an encoded stack trace.
	 */
	private static void showErrorDialog(Throwable exception, Component parent) {
		if (parent == null) {
			parent = FrameManager.getInstance().getActiveFrame();
		}

		if (exception instanceof InterfaceLockException) {
			showLockDialog((InterfaceLockException) exception, parent);
		} else {
			String message = exception.getMessage();
			JTextArea messageArea = new JTextArea(message);
			messageArea.setEditable(false);
			messageArea.setColumns(30);
			messageArea.setLineWrap(true);
			messageArea.setWrapStyleWord(true);

			JScrollPane scrollPane = new JScrollPane(messageArea);
			scrollPane.setBorder(BorderFactory.createEtchedBorder());

			String type = exception.getClass().getName();

			// Escaping URL_ESCAPE_CHARS keeps the stack trace's spaces, colons and line breaks
			// from ending or splitting the mailto link.
			String url = getBugReportPrefix()
					+ encodeUrlChars(stackTraceOf(exception),
							URL_ESCAPE_CHARS) + getBugReportSuffix();

			Box bugBox = Box.createHorizontalBox();
			bugBox
					.add(new CommandButton(
							getString("BUTTON_REPORT_BUG"), url));
			bugBox.add(Box.createHorizontalGlue());

			JOptionPane.showMessageDialog(parent, new Object[] { scrollPane,
					type, bugBox }, getString("EXCEPTION"),
					JOptionPane.ERROR_MESSAGE,
					getIcon("wrenchWarn.jpg"));
		}
	}

	/**
	 * Only a Yes answer calls forceLock; a failure there goes back through reportException with
	 * the same parent.
	 */
	private static void showLockDialog(
			InterfaceLockException lockException, Component parent) {
		if (JOptionPane.showConfirmDialog(parent, new Object[] {
				lockException.getMessage(),
				getString("KILL_LOCK_QUESTION") },
				getString("EXCEPTION"), JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE, getIcon("wrenchWarn.jpg")) == JOptionPane.YES_OPTION) {
			try {
				lockException.forceLock();
				showMessage(getString("KILL_LOCK_DONE"));
			} catch (Exception e) {
				reportException(e, parent);
			}
		}
	}

	/**
	 * On Windows the trace is cut to 1200 characters on NT-family systems or 120 on 95 and 98, and
	 * a localized truncation note is appended; other systems keep it whole.
	 */
	public static String stackTraceOf(Throwable exception) {
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		String traceString = writer.toString();
		if ((isWindowsNtOrLater())
				&& (traceString.length() > WINDOWS_NT_TRACE_LIMIT)) {
			traceString = traceString.substring(0,
					WINDOWS_NT_TRACE_LIMIT) + getString("WINDOWS_TRUNCATION");
		} else if ((isWindows95Or98())
				&& (traceString.length() > WINDOWS9X_TRACE_LIMIT)) {
			traceString = traceString.substring(0, WINDOWS9X_TRACE_LIMIT)
					+ getString("WINDOWS_TRUNCATION");
		}

		return traceString;
	}

	public static void showMessage(Object message) {
		showInfo(message, null);
	}

	/**
	 * Debug mode also prints the message to standard output; a null parent defaults to the active
	 * frame.
	 */
	public static void showInfo(Object message, Component parent) {
		if (Capabilities.isDebug()) {
			System.out.println(message);
		}
		if (parent == null) {
			parent = FrameManager.getInstance().getActiveFrame();
		}
		JOptionPane.showMessageDialog(parent, message,
				getString("MESSAGE"),
				JOptionPane.INFORMATION_MESSAGE, getIcon("wrench.jpg"));
	}

	public static void showWarning(Object message) {
		showWarning(message, null);
	}

	public static void showWarning(Object message, Component parent) {
		if (Capabilities.isDebug()) {
			System.out.println(message);
		}
		if (parent == null) {
			parent = FrameManager.getInstance().getActiveFrame();
		}
		JOptionPane.showMessageDialog(parent, message,
				getString("WARNING"),
				JOptionPane.WARNING_MESSAGE, getIcon("wrenchWarn.jpg"));
	}

	/**
	 * Runs the warning later on the event thread, so it is safe to call from background threads;
	 * the dialog is parented to the active frame.
	 */
	public static void showWarningLater(final Object o, Component parent) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showWarning(o);
			}
		});
	}

	/**
	 * Only the second button, index 1, turns demo mode off; closing the dialog returns -1 and
	 * leaves it on.
	 */
	public static void showDemoDialog(String message, Component parent) {
		if (parent == null) {
			parent = FrameManager.getInstance().getActiveFrame();
		}
		String[] options = { getString("BUTTON_CONTINUE"),
				getString("BUTTON_TURN_OFF_DEMO") };
		int answer = JOptionPane.showOptionDialog(parent, message,
				getString("MESSAGE"),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE, getIcon("wrench.jpg"), options,
				options[0]);
		if (answer == 1) {
			Capabilities.setDemo(false);
		}
	}

	/**
	 * The ID field shows the capability ID as upper-case hexadecimal and is read-only so it can be
	 * copied but not changed.
	 */
	public static void showAboutDialog(KeyModifiers modifiers) {
		Box idBox = Box.createHorizontalBox();
		idBox.add(new JLabel("ID:"));
		idBox.add(Box.createHorizontalStrut(5));

		JTextField idField = new JTextField(Integer
				.toHexString(Capabilities.getId()).toUpperCase(), 10);
		idField.setEditable(false);
		idBox.add(idField);
		idBox.add(Box.createHorizontalGlue());

		JPanel textPart = new JPanel();
		textPart.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		Insets insets = new Insets(5, 5, 5, 5);
		constraints.insets = insets;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridx = 0;
		textPart.add(new JLabel(getString("ABOUT_VERSION") + versionString
				+ getString("ABOUT_BUILD") + getBuildLabel()), constraints);
		textPart.add(new JLabel(buildTime), constraints);
		textPart.add(idBox, constraints);

		JPanel imagePart = new JPanel();
		imagePart.add(Capabilities.getLogo());

		JOptionPane.showMessageDialog(modifiers, new Object[] { textPart,
				imagePart }, getString("ABOUT_TITLE"),
				JOptionPane.INFORMATION_MESSAGE, getIcon("wrenchSavvy.gif"));
	}

	/**
	 * Release builds show just the build number; other types show the next number, type and
	 * serial, so build 412, type "beta", serial 3 gives "413-beta-3" because buildNumber + 1 is
	 * summed as integers before any string is joined.
	 */
	public static String getBuildLabel() {
		if (buildType.equals("release")) {
			return Integer.toString(buildNumber);
		}

		return buildNumber + 1 + "-" + buildType + "-" + buildSerial;
	}

	public static void showAboutWebsite(KeyModifiers modifiers) {
		JOptionPane.showMessageDialog(modifiers, new Object[] {
				"drive.web was conceived, designed, and implemented",
				"by Jane Example", new CommandButton("http://author.example/") },
				"About drive.web",
				JOptionPane.INFORMATION_MESSAGE, getIcon("author.jpg"));
	}

	/**
	 * The prompt runs on the event thread; Yes reinstalls from the URL of the available upgrade.
	 */
	public static void checkUpdate() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int choice = JOptionPane.showConfirmDialog(null, Toolbox
						.getString("UPDATE_BODY"), Toolbox
						.getString("UPDATE_TITLE"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, Toolbox
								.getIcon("wrenchWarn.jpg"));
				if (choice == JOptionPane.YES_OPTION) {
					reinstallWebStart(Capabilities.getUpgrade().url);
				}
			}
		});
	}

	public static void checkBetaUpdate() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int choice = JOptionPane.showConfirmDialog(null,
						"This is a beta build.  Do you want to quit savvy and get an update?",
						"Beta Update", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, Toolbox
								.getIcon("wrenchWarn.jpg"));
				if (choice == JOptionPane.YES_OPTION)
					reinstallWebStart("http://vendor.example/tech/beta/beta.jnlp");
			}
		});
	}

	/**
	 * Uninstalls the Web Start application and waits for that to finish, then launches it again
	 * from the same URL without waiting, and exits this process with status 0; a failure shows a
	 * dialog and the current instance keeps running.
	 */
	private static void reinstallWebStart(String url) {
		try {
			Runtime runtime = Runtime.getRuntime();

			Process process = runtime.exec(new String[] { "javaws",
					"-uninstall", url });
			process.waitFor();
			process.exitValue();

			runtime.exec(new String[] { "javaws", url });
			exit(0);
		} catch (Exception e) {
			showException(e);
		}
	}

	/**
	 * The Toolkit may not support querying lock state on some platforms and throws then; any such
	 * failure is ignored and no warning appears.
	 */
	public static void warnCapsLock() {
		try {
			if (Toolkit.getDefaultToolkit().getLockingKeyState(
					KeyEvent.VK_CAPS_LOCK)) {
				showWarning(getString("WARN_CAPS_LOCK"));
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Builds a mailto link whose body starts with a bracketed line of date, OS name, version,
	 * architecture, Java version, locale and build; the free-text fields are percent-encoded, and
	 * %5B and %5D encode the brackets.
	 */
	public static String getBugReportPrefix() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("mailto:bugs@vendor.example?subject=bug%20report&body=%5B");
		buffer.append(encodeUrlChars(dateTimeFormat.format(new Date()),
				URL_ESCAPE_CHARS));
		buffer.append("%20");
		buffer.append(encodeUrlChars(System.getProperty("os.name"),
				URL_ESCAPE_CHARS));
		buffer.append("%20");
		buffer.append(encodeUrlChars(System.getProperty("os.version"),
				URL_ESCAPE_CHARS));
		buffer.append("%20");
		buffer.append(encodeUrlChars(System.getProperty("os.arch"),
				URL_ESCAPE_CHARS));
		buffer.append("%20");
		buffer.append("Java");
		buffer.append("%20");
		buffer.append(encodeUrlChars(System.getProperty("java.version"),
				URL_ESCAPE_CHARS));
		buffer.append("%20");
		buffer.append(Locale.getDefault().toString());
		buffer.append("%20");
		buffer.append(versionString);
		buffer.append("%20");
		buffer.append("build");
		buffer.append("%20");
		buffer.append(getBuildLabel());
		buffer.append("%5D");
		buffer.append("%0D%0A");
		return buffer.toString();
	}

	/**
	 * Adds a line break and the localized prompt asking the user to describe the problem, encoded
	 * for the link.
	 */
	public static String getBugReportSuffix() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("%0D%0A");
		buffer
				.append(encodeUrlChars(getString("DESCRIBE_BUG"),
						URL_ESCAPE_CHARS));
		buffer.append("%0D%0A");
		return buffer.toString();
	}

	/**
	 * Writes the version and build, then every system property and every preference key, each
	 * sorted by name and padded with dots into a 40-character label column.
	 */
	public static void writeDebugReport(PrintWriter writer) throws Exception {
		writer.print("\r\n");
		writer.print(padLabel("savvy version", 40));
		writer.print(versionString);
		writer.print("\r\n");
		writer.print(padLabel("savvy build", 40));
		writer.print(getBuildLabel());
		writer.print("\r\n");
		writer.print("\r\n");
		TreeMap sortedProperties = new TreeMap(System.getProperties());
		for (Iterator iter = sortedProperties.keySet().iterator(); iter
				.hasNext();) {
			String name = (String) iter.next();
			writer.print(padLabel(name, 40));
			writer.print(sortedProperties.get(name));
			writer.print("\r\n");
		}

		writer.print("\r\n");
		String[] preferenceNames = prefs.keys();
		Arrays.sort(preferenceNames);
		for (int i = 0; i < preferenceNames.length; ++i) {
			writer.print(padLabel(preferenceNames[i], 40));
			writer.print(prefs.get(preferenceNames[i], "???"));
			writer.print("\r\n");
		}

		writer.print("\r\n");
	}

	/**
	 * "os.name" plus a space is 8 characters, dots fill it to 40, and one more space follows,
	 * giving a 41-character label.
	 */
	private static String padLabel(String label, int width) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(label);
		buffer.append(" ");
		while (buffer.length() < width) {
			buffer.append(".");
		}
		buffer.append(" ");
		return buffer.toString();
	}

	/**
	 * Chooses text from "locale|value" pairs: an exact two-letter language match wins, and a
	 * four-letter language-plus-country entry wins outright when both parts match; "en" is used
	 * only if nothing has matched before it, and the result is null when neither occurs.
	 */
	public static String selectLocalized(String str) throws Exception {
		if (str.equals(""))
			return str;

		String chosen = null;
		String preferredLanguage = Locale.getDefault().getLanguage();
		String preferredCountry = Locale.getDefault().getCountry();
		StringTokenizer tokens = new StringTokenizer(str, LOCALE_SEPARATOR);
		int tokCount = tokens.countTokens();
		// The pairs must balance, so an odd token count is rejected; since StringTokenizer drops
		// empty fields, an empty value also ends up here.
		if (tokCount % 2 != 0) {
			throw new Exception(getString("ERROR_BAD_LOCALE_STRING")
					+ str);
		}

		while (tokens.hasMoreTokens()) {
			String locale = tokens.nextToken();
			String value = tokens.nextToken();
			// With locale de_DE, "en|Hi|de|Hallo" first takes "Hi" as the fallback and then
			// replaces it with "Hallo"; "de|Hallo|en|Hi" keeps "Hallo" because the later fallback
			// is skipped once something is chosen.
			if (locale.length() == 2) {
				if (locale.equals(preferredLanguage)) {
					chosen = value;
				} else {
					if (chosen != null)
						continue;
					if (locale.equals(FALLBACK_LANGUAGE)) {
						chosen = value;
					}
				}
			} else if (locale.length() == 4) {
				String localeLanguage = locale.substring(0, 2);
				String localeCountry = locale.substring(2, 4);
				if (localeLanguage.equals(preferredLanguage)) {
					chosen = value;
					if (localeCountry.equals(preferredCountry))
						break;
				} else {
					if (chosen != null)
						continue;
					if (localeLanguage.equals(FALLBACK_LANGUAGE)) {
						chosen = value;
					}
				}
			}
			else
			{
				throw new Exception(getString("ERROR_BAD_LOCALE_STRING")
					+ str);
			}
		}

		return chosen;
	}

	/**
	 * Compares codes ignoring case and returns null when no country matches.
	 */
	public static Country findCountry(String code) {
		Country[] list = getCountries();
		for (int i = 0; i < list.length; ++i) {
			if (list[i].code.equalsIgnoreCase(code)) {
				return list[i];
			}
		}

		return null;
	}

	/**
	 * Loads the countries list for the default language, or the "en" list when that resource is
	 * missing, one "code<TAB>name" line per country, then flags the priority countries; a failure
	 * shows an error and returns null.
	 */
	public static Country[] getCountries() {
		if (countries == null) {
			try {
				String resourceName = DATA_PATH
						+ Locale.getDefault().getLanguage() + COUNTRIES_SUFFIX;
				InputStream in = Toolbox.class.getClassLoader()
						.getResourceAsStream(resourceName);
				if (in == null) {
					in = Toolbox.class.getClassLoader().getResourceAsStream(
							DEFAULT_COUNTRIES_RESOURCE);
				}
				if (in == null) {
					throw new Exception("unable to open countries resource file");
				}
				ArrayList list = new ArrayList();

				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(in,
							"UTF-8"));
					String line;

					while ((line = reader.readLine()) != null) {
						StringTokenizer tokens = new StringTokenizer(line, "\t");

						list.add(new Country(tokens.nextToken(), tokens
								.nextToken()));
					}
				} finally {
					if (reader != null)
						reader.close();
				}

				for (int i = 0; i < PRIORITY_COUNTRIES.length; ++i) {
					((Country) list.get(list.indexOf(PRIORITY_COUNTRIES[i])))
							.setPriority(true);
				}

				countries = (Country[]) list
						.toArray(new Country[list.size()]);
			} catch (Exception e) {
				showException(e);
			}
		}

		return countries;
	}

	/**
	 * Appends the filter's extension when the chosen file does not pass the selected filter, so
	 * "plan" saved under the DVG filter becomes "plan.dw-dvg"; names that already pass, and files
	 * under other filter types, are returned unchanged.
	 */
	public static File getChosenFile(JFileChooser chooser) {
		File file = chooser.getSelectedFile();
		FileFilter filter = chooser.getFileFilter();
		if ((!filter.accept(file)) && (filter instanceof ExtensionFileFilter)) {
			ExtensionFileFilter eff = (ExtensionFileFilter) filter;
			String path = file.getAbsolutePath() + eff.getExtension();
			file = new File(path);
		}

		return file;
	}

	/**
	 * Returns the extension without its dot only when it has exactly three letters, so ".txt"
	 * gives "txt" while ".dw-dvg" gives null.
	 */
	public static String getFilterExtension(JFileChooser chooser) {
		FileFilter filter = chooser.getFileFilter();
		if (filter instanceof ExtensionFileFilter) {
			ExtensionFileFilter eff = (ExtensionFileFilter) filter;
			String extension = eff.getExtension();
			if (extension.length() == 4) {
				return extension.substring(1, 4);
			}
		}

		return null;
	}

	/**
	 * Does nothing off the Mac; otherwise types not listed below keep the DVG type, and only CSV
	 * and text change the creator code.
	 */
	public static void setMacFileType(File file, int type) throws Exception {
		if (isMac()) {
			String fileName = file.getAbsolutePath();
			int fileType = MAC_TYPE_DVG;
			int fileCreator = CREATOR_DVG;

			if (type == TYPE_SYSTEM) {
				fileType = MAC_TYPE_SYSTEM;
			} else if (type == TYPE_DISCOVER) {
				fileType = MAC_TYPE_DISCOVER;
			} else if (type == TYPE_SCRIPT) {
				fileType = MAC_TYPE_SCRIPT;
			} else if (type == TYPE_GRAPHICS) {
				fileType = MAC_TYPE_GRAPHICS;
			} else if (type == TYPE_FIRMWARE) {
				fileType = MAC_TYPE_FIRMWARE;
			} else if (type == -1) {
				fileType = MAC_TYPE_CSV;
				fileCreator = CREATOR_CSV;
			} else if (type == -2) {
				fileType = MAC_TYPE_TEXT;
				fileCreator = CREATOR_TEXT;
			} else if (type == -3) {
				fileType = MAC_TYPE_PNG;
			} else if (type == -4) {
				fileType = MAC_TYPE_JPG;
			}

			FileManager.setFileTypeAndCreator(fileName, fileType, fileCreator);
		}
	}

	public static boolean isReadableFile(String path) {
		if (path == null) {
			return false;
		}
		File f = new File(path);
		return (f.exists()) && (f.canRead());
	}

	/**
	 * Each value is the text after its key prefix, and the substring offsets equal the prefix
	 * lengths, for example 13 for "build.number="; unknown lines are skipped and a missing key
	 * leaves its field at the default.
	 */
	private static void loadVersionInfo() throws Exception {
		InputStream in = Toolbox.class.getClassLoader()
				.getResourceAsStream(VERSION_RESOURCE);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null)
				if (line.startsWith("build.number=")) {
					String number = line.substring(13);
					buildNumber = Integer.parseInt(number);
				} else if (line.startsWith("version=")) {
					versionString = line.substring(8);
				} else if (line.startsWith("build.time=")) {
					buildTime = line.substring(11);
				} else if (line.startsWith("build.type=")) {
					buildType = line.substring(11);
				} else if (line.startsWith("build.serial=")) {
					String serial = line.substring(13);
					buildSerial = Integer.parseInt(serial);
				}
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Runs once on a low-priority daemon thread: it reads the remote version file, prompts for a
	 * beta update on any beta build, and otherwise prompts only when the remote build number is
	 * higher; failures are logged only in debug mode.
	 */
	private static void startVersionChecker() {
		Thread checker = new Thread(new Runnable() {
			public final void run() {
				BufferedReader reader = null;
				try {
					int latestBuild = -1;
					String latestVersion = null;
					URL versionURL = new URL(
							"http://vendor.example/tech/ap/v3/version.txt");
					reader = new BufferedReader(new InputStreamReader(versionURL
							.openStream()));
					String line = null;
					while ((line = reader.readLine()) != null)
						if (line.startsWith("build.number=")) {
							String number = line.substring(13);
							latestBuild = Integer.parseInt(number);
						} else if (line.startsWith("version=")) {
							latestVersion = line.substring(8);
						}
					if (buildType.equals("beta"))
						checkBetaUpdate();
					else if (buildNumber < latestBuild)
						checkUpdate();
				} catch (Exception e) {
					if (Capabilities.isDebug()) {
						Toolbox.logException(e);
					}
				} finally {
					try {
						if (reader != null)
							reader.close();
					} catch (Exception exception) {
					}
				}
			}
		});
		checker.setName("application version checker");
		checker.setPriority(1);
		checker.setDaemon(true);
		checker.start();
	}

	/**
	 * The MemoryLogPeriod preference is a sleep time in milliseconds; 0, the default, disables the
	 * logger.
	 */
	private static void startMemoryLogger() {
		final int period = prefs.getInt("MemoryLogPeriod", 0);

		if (period != 0) {
			Thread logger = new Thread(new Runnable() {
				public final void run() {
					try {
						Runtime runtime = Runtime.getRuntime();
						while (true) {
							System.out.println("Free memory: "
									+ runtime.freeMemory() + " out of "
									+ runtime.totalMemory());
							Thread.sleep(period);
						}
					} catch (Exception e) {
						Toolbox.logException(e);
					}
				}
			});
			logger.setName("memory usage checker");
			logger.setPriority(1);
			logger.setDaemon(true);
			logger.start();
		}
	}

	/**
	 * Jar URLs from the class loader that lack the "!/" entry separator are rebuilt from
	 * jarPrefix, so they can be resolved like normal jar entry URLs.
	 */
	public static URL getGraphicsResource(String path) throws Exception {
		URL url = Toolbox.class.getClassLoader().getResource(path);

		if ((url != null) && "jar".equalsIgnoreCase(url.getProtocol())) {
			if ((url.toExternalForm().indexOf("!/") == -1)
					&& (jarPrefix != null)) {
				url = new URL(jarPrefix + path);
			}
		}

		return url;
	}

	public static URL getGraphicsUrl(String name) throws Exception {
		return resolveGraphicsUrl(name, "");
	}

	/**
	 * A name containing a colon is taken as a full URI; any other name becomes a class-path
	 * resource, so "x.png" with subdir "borders/" resolves GRAPHICS_PATH plus "borders/x.png"; a
	 * null name gives null.
	 */
	public static URL resolveGraphicsUrl(String name, String subdir)
			throws Exception {
		URL url = null;
		if (name != null) {
			if (name.indexOf(":") != -1) {
				url = new URI(name).toURL();
			} else {
				url = getGraphicsResource(GRAPHICS_PATH + subdir + name);
			}

		}

		return url;
	}

	/**
	 * A plain string prefix test on the external forms, so a trailing slash on the base decides
	 * whether sibling names with the same start also match.
	 */
	public static boolean isUnderBase(URL url, URL base) {
		String whole = url.toExternalForm();
		String part = base.toExternalForm();
		return whole.indexOf(part) == 0;
	}

	/**
	 * With base ".../graphics/" and URL ".../graphics/a/b.dvg" this returns "a/b.dvg"; a URL
	 * outside the base is returned whole.
	 */
	public static String relativeTo(URL url, URL base) {
		String part = base.toExternalForm();
		String whole = url.toExternalForm();
		if (whole.indexOf(part) == 0) {
			return whole.substring(part.length());
		}
		return whole;
	}

	/**
	 * Names starting with "$" are paper-size symbols resolved through UserData.PaperSize first;
	 * null or empty names give null.
	 */
	public static URL getBorderUrl(String name) throws Exception {
		if ((name != null) && (!name.equals(""))) {
			if (name.startsWith("$")) {
				return resolveGraphicsUrl(
						UserData.PaperSize.resolveSymbol(name), BORDERS_DIR);
			}
			return resolveGraphicsUrl(name, BORDERS_DIR);
		}

		return null;
	}

	/**
	 * A failed load shows an error and returns null, and nothing is cached, so each later call
	 * retries.
	 */
	public static ImageIcon getIcon(String name) {
		ImageIcon icon = (ImageIcon) iconCache.get(name);
		if (icon == null) {
			try {
				icon = new ImageIcon(getGraphicsUrl(name));
				iconCache.put(name, icon);
			} catch (Exception e) {
				showException(e);
			}
		}

		return icon;
	}

	/**
	 * Blocks until the image is fully loaded so callers get usable dimensions; a load error throws
	 * and is not cached, while a name with no resource returns null.
	 */
	public static Image getImage(String name) throws Exception {
		Image image = (Image) imageCache.get(name);
		if (image == null) {
			URL url = getGraphicsUrl(name);
			if (url != null) {
				image = Toolkit.getDefaultToolkit().createImage(url);
				waitForImage(image, url);
	
				imageCache.put(name, image);
			}
		}
	
		return image;
	}

	/**
	 * Each call gets its own tracker ID under the shared lock, so concurrent waits do not wait on
	 * each other's images.
	 */
	private static void waitForImage(Image image, URL url) throws Exception {
		int imageId = 0;
		synchronized (mediaComponent) {
			imageId = imageCounter++;
		}
		mediaTracker.addImage(image, imageId);
		mediaTracker.waitForID(imageId);
		if (mediaTracker.isErrorID(imageId))
			throw new Exception(getString("IMAGE_FAILED") + url);
	}

	public static BufferedImage readImage(String path) throws Exception {
		return ImageIO.read(getGraphicsUrl(path));
	}

	/**
	 * Returns null after showing an error when the image cannot be loaded.
	 */
	public static Cursor getCursor(String name, Point hotSpot) {
		Cursor cursor = null;
		try {
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(
					getImage(name), hotSpot, name);
		} catch (Exception e) {
			showException(e);
		}

		return cursor;
	}

	/**
	 * Uses java.awt.Desktop through reflection so the code still loads on runtimes without that
	 * class; a missing class or any failure of the call falls back to launching a browser command.
	 */
	public static void browseUrl(String urlStr) throws Exception {
		try {
			Class desktopClass = Class.forName("java.awt.Desktop");
			Object desktop = desktopClass.getMethod("getDesktop",
					new Class[0]).invoke(null,
					new Object[0]);
			desktopClass.getMethod(
					"browse",
					new Class[] {
						URI.class
					}).invoke(
					desktop,
					new Object[] {
						new URL(urlStr).toURI()
					});
		} catch (ClassNotFoundException e) {
			openBrowserFallback(urlStr);
		} catch (Exception e) {
			Toolbox.logException(e);
			openBrowserFallback(urlStr);
		}
	}

	/**
	 * Cuts the URL to the platform's command limit, then runs the platform command and waits for
	 * it to exit; on NT-family Windows the empty quoted argument fills start's window-title slot
	 * so the quoted URL is not taken as the title.
	 */
	private static void openBrowserFallback(String url) throws Exception {
		String[] cmdArray;
		switch (osType) {
		case OS_MAC:
			if (url.length() > MAC_URL_LIMIT) {
				url = url.substring(0, MAC_URL_LIMIT);
			}
			// The Mac open command receives the URL with only its spaces percent-encoded.
			cmdArray = new String[] {
				"open", encodeUrlChars(url, SPACE_CHARS)
			};
			break;
		case OS_WIN95:
		case OS_WIN98:
			if (url.length() > WINDOWS9X_URL_LIMIT) {
				url = url.substring(0, WINDOWS9X_URL_LIMIT);
			}
			cmdArray = new String[] {
				"start", url
			};
			break;
		case OS_WINNT:
		case OS_WIN2000:
		case OS_WINXP:
		case OS_VISTA:
		case OS_WIN7:
			if (url.length() > WINDOWS_CMD_URL_LIMIT) {
				url = url.substring(0, WINDOWS_CMD_URL_LIMIT);
			}

			cmdArray = new String[] { "cmd.exe", "/c", "start", "\"\"",
					'"' + url + '"' };
			break;
		default:
			if (url.length() > NETSCAPE_URL_LIMIT) {
				url = url.substring(0, NETSCAPE_URL_LIMIT);
			}
			cmdArray = new String[] {
				"netscape", "-remote", "'openURL(" + url + ")'"
			};
		}

		Process process = Runtime.getRuntime().exec(cmdArray);
		process.waitFor();
		process.exitValue();
	}

	/**
	 * Plays a bundled sound on a daemon thread, streaming it to an audio line in 64 KiB chunks and
	 * draining the line before closing it; a call made while another sound is playing is ignored.
	 */
	public static void playSound(final String name) {
		if (currentSound == null) {
			currentSound = name;
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						BufferedInputStream in = new BufferedInputStream(
								Toolbox.class.getClassLoader()
										.getResourceAsStream(
												SOUND_PATH + name));
						if (in != null) {
							AudioInputStream ain = AudioSystem
									.getAudioInputStream(in);
							AudioFormat format = ain.getFormat();

							DataLine.Info info = new DataLine.Info(
									SourceDataLine.class, format);

							SourceDataLine line = (SourceDataLine) AudioSystem
									.getLine(info);
							line.open(format);

							line.start();
							byte[] data = new byte[65536];

							int nBytesRead = 0;
							while ((nBytesRead = ain.read(data, 0, data.length)) != -1) {
								line.write(data, 0, nBytesRead);
							}

							line.drain();
							line.close();
							currentSound = null;
						}
					} catch (Exception e) {
						Toolbox.logException(e);
					}
				}
			};

			Thread soundPlayer = new Thread(runnable);
			soundPlayer.setDaemon(true);
			soundPlayer.setName("sound player");
			soundPlayer.start();
		}
	}

	/**
	 * For each set-address element, reads the device's current IP settings by MAC address, builds
	 * new ones from the ip, netmask and router attributes, applies and writes them, and then tells
	 * the device directory about the old and new settings.
	 */
	public static void applyAddressSettings(Document doc) throws Exception {
		NodeList addresses = doc.getElementsByTagName("set-address");
		if (addresses.getLength() != 0) {
			for (int i = 0; i < addresses.getLength(); ++i) {
				Element address = (Element) addresses.item(i);
				int mac = Device.parseMacAddress(address.getAttribute("mac"));
				Firmware.IpSettings oldSettings = Firmware
						.readIpSettings(mac);
				Firmware.IpSettings newSettings = new Firmware.IpSettings();
				newSettings.ipAddress = InetAddress.getByName(address
						.getAttribute("ip"));
				newSettings.subnetMask = InetAddress.getByName(address
						.getAttribute("netmask"));
				newSettings.routerAddress = InetAddress.getByName(address
						.getAttribute("router"));

				Device.applyIpSettings(newSettings, true);
				Firmware.writeIpSettings(mac, newSettings);
				DeviceDirectory.changeFirmwareAddress(oldSettings, newSettings);
			}
		}
	}

	/**
	 * Daemon thread at priority 4, just below normal, that builds the diagram-template index and
	 * then reads FunctionBlock.definitions so the definitions are loaded before first use; a
	 * failure shows an error and leaves the index unpublished.
	 */
	private static Thread startPreloader() {
		Thread preloader = new Thread(new Runnable() {
			public final void run() {
				try {
					loadDvgIndex();

					// reading the registry forces the function block definitions to load
					FunctionBlock.DefinitionRegistry definitions = FunctionBlock.definitions;
					if (Capabilities.isDebug()) {
						System.out.println("Preload complete");
					}
				} catch (Exception e) {
					Toolbox.showException(e);
				}
			}
		});
		preloader.setName("Preloader");
		preloader.setPriority(4);

		preloader.setDaemon(true);

		preloader.start();
		return preloader;
	}

	/**
	 * Polls every waitInterval milliseconds until the preloader publishes the titles map, then
	 * returns the title, or null for an unknown URL.
	 */
	public static String getUrlTitle(URL url) {
		while (urlTitles == null) {
			try {
				Thread.sleep(waitInterval);
			} catch (InterruptedException e) {
			}
		}
		return (String) urlTitles.get(url);
	}

	public static DContext.UrlContext[] getParameterUrls(Parameter parameter) {
		return getParameterUrls(parameter, false);
	}

	/**
	 * Waits for the parameter index; function-block parameters delegate to their block, while
	 * device parameters get every template listing the parameter id for the device's family,
	 * optionally minus excluded URLs, plus a "sfd.dvg" entry when the device supports it and has a
	 * saved location.
	 */
	public static DContext.UrlContext[] getParameterUrls(Parameter parameter,
			boolean nodefault) {
		if (parameter == null) {
			return null;
		}
		while (dvgParameterMaps == null) {
			try {
				Thread.sleep(waitInterval);
			} catch (InterruptedException e) {
			}
		}

		// Function-block parameters are indexed by their block, not by the device-family
		// templates.
		if (parameter.isFunctionBlockParameter()) {
			return parameter.functionBlock.getUrlContexts(parameter, nodefault);
		}
		ArrayList list = new ArrayList();
		int type = parameter.device.getFamilyIndex();
		HashMap map = dvgParameterMaps[type];
		// A device family with no indexed templates has no map, and this is reported as an
		// unchecked exception naming the family index.
		if (map == null) {
			throw new RuntimeException("null dvgParameters map for type "
					+ type);
		}
		URL[] temp = (URL[]) map.get(new Integer(parameter.id));
		if (temp != null) {
			for (int i = 0; i < temp.length; ++i) {
				list.add(new DContext.UrlContext(parameter, temp[i]));
			}
		}

		// With nodefault set, every URL the device lists as excluded is removed, including
		// duplicates, and the sfd entry below is not added.
		if (nodefault) {
			URL[] excluded = parameter.device.getExcludedUrls();
			if (excluded != null) {
				for (int i = 0; i < excluded.length; ++i) {
					ListIterator iter = list.listIterator();
					while (iter.hasNext()) {
						if (((DContext.UrlContext) iter.next()).getUrl()
								.equals(excluded[i])) {
							iter.remove();
						}
					}
				}
			}
		}

		if ((!nodefault) && Capabilities.isSupported(parameter.device)
				&& (parameter.device.isSfdCapable())) {
			UserData userData = parameter.device.getUserData();
			FunctionBlock fb = parameter.getFunctionBlock();
			if (((userData != null) && (userData.hasLocation(parameter)))
					|| ((fb != null) && (userData != null) && (userData.hasFunctionBlockLocation(fb)))) {
				list.add(new DContext.UrlContext(fb, "sfd.dvg"));
			}
		}

		return (DContext.UrlContext[]) list
				.toArray(new DContext.UrlContext[list.size()]);
	}

	/**
	 * Returns null for a family with no templates, and is not safe to call before the preloader
	 * has published the index.
	 */
	public static HashMap getDeviceMap(Device device) {
		return dvgParameterMaps[device.getFamilyIndex()];
	}

	/**
	 * Builds both maps in locals and assigns the static fields only when they are complete, so the
	 * waiting getters never see a partly built index.
	 */
	private static void loadDvgIndex() throws Exception {
		URL[] urls = getIndexUrls();

		HashMap titlesMap = new HashMap(urls.length);
		HashMap[] paramsMaps = new HashMap[256];

		for (int i = 0; i < urls.length; ++i) {
			Document doc = XmlUtilities.load(urls[i], false);
			String titleString = doc.getDocumentElement().getAttribute("title");
			titlesMap.put(urls[i], selectLocalized(titleString));

			indexDvgParameters(urls[i], doc, paramsMaps);
		}

		urlTitles = titlesMap;
		dvgParameterMaps = finalizeIndex(paramsMaps);
	}

	/**
	 * A HashSet removes duplicate template names but loses the order of the list file.
	 */
	private static URL[] getIndexUrls() throws Exception {
		ClassLoader loader = Toolbox.class.getClassLoader();
		HashSet temp = new HashSet();
		BufferedReader reader = null;
		try {
			InputStream stream = loader
					.getResourceAsStream(GRAPHICS_PATH + graphicsListFile);
			reader = new BufferedReader(new InputStreamReader(stream));
			String templateName = null;
			while ((templateName = reader.readLine()) != null) {
				URL url = getGraphicsResource(GRAPHICS_PATH
						+ templateName);
				temp.add(url);
			}
		} finally {
			if (reader != null)
				reader.close();
		}

		return (URL[]) temp.toArray(new URL[temp.size()]);
	}

	/**
	 * Only templates whose URL carries a positive family number are indexed; within them, each
	 * object element with symbol "dw_param" and a model attribute adds this URL under every
	 * parameter id the model names.
	 */
	private static void indexDvgParameters(URL url, Document doc,
			HashMap[] maps) throws Exception {
		int type = parseTypeNumber(url);

		if (type > 0) {
			if (maps[type] == null) {
				maps[type] = new HashMap();
			}

			NodeList parameters = doc.getElementsByTagName("object");
			for (int i = 0; i < parameters.getLength(); ++i) {
				Element element = (Element) parameters.item(i);
				if ((element.hasAttribute("symbol"))
						&& (element.getAttribute("symbol").equals("dw_param"))
						&& (element.hasAttribute("model"))) {
					indexParameterLine(element.getAttribute("model"), url,
							maps[type]);
				}
			}
		}
	}

	/**
	 * Scans the URL's path segments for one of exactly six characters starting with "type" and
	 * reads the last two as hex, so ".../type1a/..." gives 26; the last matching segment wins and
	 * -1 means none, which keeps the result within the 256 map slots.
	 */
	private static int parseTypeNumber(URL url) {
		int type = -1;
		StringTokenizer parser = new StringTokenizer(url.toExternalForm(), "/");
		while (parser.hasMoreTokens()) {
			String token = parser.nextToken();
			if ((token.length() == 6) && (token.startsWith("type"))) {
				type = Integer.parseInt(token.substring(4), 16);
			}
		}
		return type;
	}

	/**
	 * Each "P" token is followed by a parameter id, so "P 12 X P 7" maps ids 12 and 7 to the URL;
	 * an id repeated in the model adds the URL twice.
	 */
	private static void indexParameterLine(String model, URL url, HashMap map)
			throws Exception {
		StringTokenizer parser = new StringTokenizer(model, " ");
		while (parser.hasMoreTokens()) {
			String token = parser.nextToken();
			if (token.equals("P")) {
				Integer id = Integer.valueOf(parser.nextToken());
				if (!map.containsKey(id)) {
					map.put(id, new ArrayList());
				}
				((ArrayList) map.get(id)).add(url);
			}
		}
	}

	/**
	 * Replaces each ArrayList value with a URL array in place, which HashMap entries allow during
	 * iteration because the keys do not change.
	 */
	private static HashMap[] finalizeIndex(HashMap[] maps)
			throws Exception {
		for (int i = 0; i < maps.length; ++i) {
			if (maps[i] != null) {
				Iterator it = maps[i].entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					ArrayList temp = (ArrayList) entry.getValue();
					entry.setValue((URL[]) temp
							.toArray(new URL[temp.size()]));
				}
			}
		}

		return maps;
	}

	public static Symbol loadDiagram(URL url) {
		return loadDiagram(url, null);
	}

	/**
	 * Returns null after logging when loading or parsing fails, so callers must handle a missing
	 * diagram.
	 */
	public static Symbol loadDiagram(URL url, DContext dContext) {
		Symbol contents = null;
		try {
			Document doc = XmlUtilities.load(url, false);
			contents = DVGDocument.load(doc, dContext);
		} catch (Exception e) {
			logException(e);
		}
		return contents;
	}

	public static Symbol loadDiagramByName(String name) {
		try {
			return loadDiagram(getGraphicsUrl(name));
		} catch (Exception e) {
			logException(e);
			return null;
		}
	}

	public static void openManual() throws Exception {
		showManualPage(null);
	}

	/**
	 * The page name is "fbe_" plus the block's definition id, resolved by openManualPage to the
	 * language-prefixed file.
	 */
	public static void openBlockManual(FunctionBlock functionBlock)
			throws Exception {
		showManualPage(FBE_PREFIX + NAME_SEPARATOR + functionBlock.definition.id);
	}

	/**
	 * Reuses the manual on disk when isManualCurrent accepts it; otherwise a daemon thread, at
	 * normal priority when in the foreground and lowest otherwise, extracts the bundled zip,
	 * writes a page per visible block, then the index, and writes the version file last.
	 */
	private static void buildManual(final boolean inForeground)
			throws Exception {
		if (isManualCurrent()) {
			manualReady = true;
		} else {
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						PrintWriter writer = null;
						// invokeAndWait makes sure the progress frame exists before the worker
						// uses it below.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								Toolbox.manualProgress = new ProgressFrame(-1, Toolbox
										.getString("TITLE_MANUAL_CREATE"),
												inForeground);
							}
						});

						try {
							Toolbox.manualProgress
									.logMessage(Toolbox
											.getString("MANUAL_PROG_STAGE_1"));
							// mkdir creates only the last level; the parent data directory comes
							// from getDataDirectory, which isManualCurrent has already called.
							Toolbox.manualDir.mkdir();

							ZipInputStream zipIn = new ZipInputStream(Toolbox.class
								.getClassLoader()
								.getResourceAsStream(MANUAL_ZIP_RESOURCE));

							ArrayList entries = new ArrayList();

							ZipEntry entry = null;
							byte[] buffer = new byte[BUFFER_SIZE_1K];

							while ((entry = zipIn.getNextEntry()) != null) {
								String zipName = entry.getName();
								entries.add(zipName);
								// Every entry name is placed directly under manualDir, so the zip
								// is expected to hold only top-level files.
								File entryFile = new File(Toolbox.manualDir, zipName);
								FileOutputStream fos = new FileOutputStream(
										entryFile);
								int count;

								while ((count = zipIn.read(buffer)) > 0) {
									fos.write(buffer, 0, count);
								}

								fos.close();
							}

							zipIn.close();
							Toolbox.manualProgress
									.logMessage(Toolbox
											.getString("MANUAL_PROG_STAGE_2"));

							Toolbox.manualProgress.setProgress(1);
							int complete = 0;

							// A phantom device on an empty serial address and default model gives
							// the page writer an FBE engine to host temporary block instances for
							// rendering.
							Device device = DeviceM5S
									.createPhantom(new SerialPort.SPAddress(""),
											new Device.Model(0, "", 0, CapabilitySet.DEFAULT),
											Device.SoftwareVersion.CURRENT,
											Firmware.getLatestVersion());

							Iterator i = FunctionBlock.definitions
									.values().iterator();

							while (i.hasNext()) {
								// When the progress frame reports a match for this step the build
								// is abandoned: manualDir is cleared and the thread returns before
								// the version file is written, so the next request rebuilds.
								if (Toolbox.manualProgress.matchesRange(
										complete++,
										FunctionBlock.definitions
												.values().size())) {
									Toolbox.manualDir = null;
									return;
						 		}
								FunctionBlock.Definition available = (FunctionBlock.Definition) i
										.next();
								// Only visible definitions with a category get a page, matching
								// the blocks listed by the index.
								if (available.protection.isVisible()) {
									if (available.category != null) {
										Toolbox.writeBlockManualPage(available,
												device);
									}
								}
							}

							device.release();

							Toolbox.manualProgress.logMessage("");
							Toolbox.manualProgress.setProgress(-1);
							Toolbox.writeFunctionBlockIndex();

							// Written only after every page and the index succeed, so an
							// interrupted build never passes isManualCurrent.
							Toolbox.writeManualVersion();

							Toolbox.manualReady = true;
						} finally {
							// Runs on success, failure or abort, clearing the progress frame and
							// thread so showManualPage can start or open again.
							Toolbox.manualProgress.reset();
							Toolbox.manualProgress = null;
							Toolbox.manualThread = null;
							if (writer != null)
								writer.close();
						}
					} catch (Exception e) {
						Toolbox.showException(e);
					}
				}
			};
			manualThread = new Thread(runnable);
			manualThread.setName("manual initializer");
			manualThread.setPriority(inForeground ? 5 : 1);
			manualThread.setDaemon(true);
			manualThread.start();
		}
	}

	/**
	 * With no build running it opens the page if the manual is ready, or else starts a build and
	 * calls itself again, which then takes one of the other branches; while a build runs a
	 * separate thread shows progress, waits for the build to finish and opens the page only if it
	 * succeeded.
	 */
	public static void showManualPage(final String extraPage) throws Exception {
		if (manualThread == null) {
			if (manualReady) {
				openManualPage(extraPage);
			} else {
				buildManual(true);
				showManualPage(extraPage);
			}
		} else {
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						if (Toolbox.manualProgress != null) {
							Toolbox.manualProgress.setVisible(true);
						}
						if (Toolbox.manualThread != null) {
							Toolbox.manualThread.join();
						}
						if (Toolbox.manualReady)
							Toolbox.openManualPage(extraPage);
					} catch (Exception e) {
						Toolbox.showException(e);
					}
				}
			};
			new Thread(runnable).start();
		}
	}

	/**
	 * Fails if manualDir is null, which is the case until isManualCurrent has run.
	 */
	public static URL getManualUrl() throws Exception {
		return manualDir.toURI().toURL();
	}

	/**
	 * Groups definitions by capability bit, one list per bit except bit 14, then writes one
	 * section per non-empty list in LIBRARY_ORDER, with category headings and a link to each
	 * block's page marked where it is in only the library or only the catalog.
	 */
	private static void writeFunctionBlockIndex() throws Exception {
		PrintWriter writer = null;
		try {
			ArrayList[] libraries = new ArrayList[LIBRARY_ORDER.length];
			for (int i = 0; i < libraries.length; ++i) {
				libraries[i] = new ArrayList();
			}

			Iterator iterator = FunctionBlock.definitions.values()
					.iterator();
			while (iterator.hasNext()) {
				FunctionBlock.Definition available = (FunctionBlock.Definition) iterator
						.next();
				int working = available.capabilities;
				for (int i = 0; i < libraries.length; ++i) {
					// A definition with several capability bits appears in each matching section.
					if ((i != 14)
							&& ((working & 1 << i) != 0)) {
						libraries[i].add(available);
					}
				}
			}

			writer = Toolbox
					.openManualWriter(manualLanguage + NAME_SEPARATOR
							+ FBE_INDEX_NAME + HTML_EXT, "", Toolbox
							.getString("TITLE_FB_INDEX"));

			for (int i = 0; i < libraries.length; ++i) {
				int libraryNumber = LIBRARY_ORDER[i];
				if (!libraries[libraryNumber].isEmpty()) {
					writer.print("<h2>"
							+ escapeHtml(CapabilitySet
									.fbeLibName(libraryNumber))
							+ Toolbox.getString("LABEL_LIBRARY"));
					writer.print("</h2>" + NEWLINE);
					Iterator groups = FunctionBlock.categorize(
							libraries[libraryNumber]).iterator();
					while (groups.hasNext()) {
						FunctionBlock.Category fbc = (FunctionBlock.Category) groups
								.next();

						writer.print("<h3>" + escapeHtml(fbc.name) + "</h3>"
								+ NEWLINE);

						writer.print("<ul>\r\n");
						Iterator iter = fbc.blocks.iterator();
						while (iter.hasNext()) {
							FunctionBlock.Definition definition = (FunctionBlock.Definition) iter
									.next();
							writer
									.print("<li><a href=\"" + manualLanguage
											+ NAME_SEPARATOR + FBE_PREFIX
											+ NAME_SEPARATOR + definition.id
											+ HTML_EXT + "\">");
							writer.print(escapeHtml(definition.category)
									+ "</a>");
							if ((definition.inLibrary) && (!definition.inCatalog)) {
								writer
										.print("<small>"
												+ escapeHtml(getString("ANNOTATION_DWM4_ONLY"))
												+ "</small>");
							}

							else if ((!definition.inLibrary) && (definition.inCatalog)) {
								writer
										.print("<small>"
												+ escapeHtml(getString("ANNOTATION_DWM5_ONLY"))
												+ "</small>");
							}

							writer.print("</li>" + NEWLINE);
						}

						writer.print("</ul>" + NEWLINE);
					}

					writer.print("<br />" + NEWLINE);
				}
			}

			Toolbox.writeManualFooter(writer, null, null, null, null);
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * Sets manualDir and manualLanguage, preferring a language-plus-country page such as
	 * "deAT.html", then a language page, then "en"; the manual is current only when the saved
	 * build number, serial and language all match this run.
	 */
	private static boolean isManualCurrent() throws Exception {
		manualDir = new File(getDataDirectory(), MANUAL_TEMP_NAME);

		ZipInputStream zipIn = new ZipInputStream(Toolbox.class.getClassLoader()
				.getResourceAsStream(MANUAL_ZIP_RESOURCE));

		ArrayList entries = new ArrayList();

		ZipEntry entry = null;
		while ((entry = zipIn.getNextEntry()) != null) {
			entries.add(entry.getName());
		}
		zipIn.close();

		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		if (entries.contains(language + country + HTML_EXT)) {
			manualLanguage = language + country;
		} else if (entries.contains(language + HTML_EXT)) {
			manualLanguage = language;
		} else {
			manualLanguage = FALLBACK_LANGUAGE;
		}

		File versionFile = new File(manualDir, VERSION_FILE_NAME);
		if ((!versionFile.exists()) || (!versionFile.canRead())) {
			return false;
		}

		int savedBuild = -1;
		int savedSerial = -1;
		String savedLanguage = null;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(versionFile));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("build.number=")) {
					savedBuild = Integer.parseInt(line.substring(13));
				} else if (line.startsWith("build.serial=")) {
					savedSerial = Integer.parseInt(line.substring(13));
				} else if (line.startsWith("language=")) {
					savedLanguage = line.substring(9);
				}
			}
		} finally {
			if (reader != null)
				reader.close();
		}

		return (buildNumber == savedBuild) && (buildSerial == savedSerial)
				&& (manualLanguage.equals(savedLanguage));
	}

	private static void writeManualVersion() throws Exception {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(new File(manualDir,
					VERSION_FILE_NAME)));
			writer.println("build.number=" + buildNumber);
			writer.println("build.serial=" + buildSerial);
			writer.println("language=" + manualLanguage);
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * "fbe_12" becomes the manual folder URL plus "en_fbe_12.html", "intro#setup" becomes
	 * "en_intro.html#setup", and null opens the language's main page.
	 */
	private static void openManualPage(String extraPage) throws Exception {
		String manualPath = getManualUrl().toString();

		String url = null;
		if (extraPage != null) {
			int hashIndex = extraPage.indexOf(HASH_CHAR);
			if (hashIndex == -1) {
				url = manualPath + manualLanguage + NAME_SEPARATOR + extraPage
						+ HTML_EXT;
			} else {
				url = manualPath + manualLanguage + NAME_SEPARATOR
						+ extraPage.substring(0, hashIndex) + HTML_EXT
						+ HASH_CHAR + extraPage.substring(hashIndex + 1);
			}
		} else {
			url = manualPath + manualLanguage + HTML_EXT;
		}
		browseUrl(url);
	}

	/**
	 * Same naming as openManualPage but relative, for links between pages in the manual folder.
	 */
	private static String manualPageFileName(String extraPage) {
		assert (extraPage != null);
		int hashIndex = extraPage.indexOf(HASH_CHAR);
		if (hashIndex == -1) {
			return manualLanguage + NAME_SEPARATOR + extraPage + HTML_EXT;
		}

		return manualLanguage + NAME_SEPARATOR
				+ extraPage.substring(0, hashIndex) + HTML_EXT + HASH_CHAR
				+ extraPage.substring(hashIndex + 1);
	}

	/**
	 * Writes a block's page: description, availability, a rendered image of its symbol, then a
	 * rendering of its icon diagram bound to a temporary instance added to the phantom device's
	 * engine, then one row per shown parameter; writeManualFooter closes the writer.
	 */
	private static void writeBlockManualPage(FunctionBlock.Definition definition,
			Device device) throws Exception {
		PrintWriter writer = Toolbox.openManualWriter(manualLanguage
				+ NAME_SEPARATOR + FBE_PREFIX + NAME_SEPARATOR + definition.id
				+ HTML_EXT, definition.name, definition.category);

		writer.print("<table cellpadding=\"5\" width=\"100%\">\r\n");

		writer.print("<col width=\"200\" />\r\n");
		writer.print("<col width=\"*\" />\r\n");

		writer.print("<tr>\r\n");
		writer.print("<td align=\"right\"><strong>"
				+ getString("LABEL_MANUAL_DESCRIPTION")
				+ "</strong></td>" + NEWLINE);
		writer.print("<td align=\"left\">");
		if (definition.description.length() == 0)
			writer.print(getString("LABEL_COMING_SOON"));
		else {
			writer.print(definition.description);
		}

		if (definition.manualPage != null) {
			writer.print("<br /><strong><a href=\""
					+ manualPageFileName(definition.manualPage) + "\">");
			writer.print(getString("LABEL_MANUAL_ADDITIONAL"));
			writer.print("</a></strong>" + NEWLINE);
		}
		writer.print("</td>\r\n");
		writer.print("</tr>\r\n");

		writer.print("<tr>\r\n");
		writer.print("<td align=\"right\"><strong>"
				+ getString("LABEL_MANUAL_AVAILABILITY")
				+ "</strong></td>" + NEWLINE);
		writer.print("<td align=\"left\">" + NEWLINE);
		writer.print("<ul>\r\n");
		if ((definition.inLibrary) && (!definition.inCatalog)) {
			writer.print("<li>" + NEWLINE);
			writer.print(getString("LABEL_DWM4_ONLY") + NEWLINE);
			writer.print("</li>" + NEWLINE);
		} else if ((!definition.inLibrary) && (definition.inCatalog)) {
			writer.print("<li>" + NEWLINE);
			writer.print(getString("LABEL_DWM5_ONLY") + NEWLINE);
			writer.print("</li>" + NEWLINE);
		}

		writer.print("<li>" + NEWLINE);
		writer.print(getString("LABEL_REQUIRES_LIB")
				+ escapeHtml(CapabilitySet.describeLibs(definition)) + NEWLINE);
		writer.print("</li>" + NEWLINE);
		if (definition.hasRequirements()) {
			writer.print("<li>" + NEWLINE);
			writer.print(getString("LABEL_REQUIRES")
					+ escapeHtml(definition.getRequirementText()) + NEWLINE);
			writer.print("</li>" + NEWLINE);
		}

		if (definition.isEnabled()) {
			writer.print("<li>" + NEWLINE);
			writer.print(getString("LABEL_SINGLETON") + NEWLINE);
			writer.print("</li>" + NEWLINE);
		}

		writer.print("</ul>" + NEWLINE);
		writer.print("</td>" + NEWLINE);
		writer.print("</tr>\r\n");

		// Rendered at the fixed manual size of 600 by 450 pixels, and the image tag uses the
		// rendered width and height.
		BufferedImage image = definition.getSymbol().renderImage(IMAGE_WIDTH,
				IMAGE_HEIGHT);
		String imageName = FBE_PREFIX + NAME_SEPARATOR + definition.id
				+ NAME_SEPARATOR + SFD_NAME + PNG_SUFFIX;
		ImageIO.write(image, "png", new File(manualDir, imageName));

		writer.print("<tr>\r\n");
		writer.print("<td align=\"right\"><strong>"
				+ getString("LABEL_MANUAL_SFD_IMAGE")
				+ "</strong></td>" + NEWLINE);
		writer.print("<td align=\"center\"><img src=\"" + imageName + "\"" +
			" alt=\"" + escapeHtml(String.valueOf(definition.id)) + "\"" +
			" width=\"" + image.getWidth() + "\"" +
			" height=\"" + image.getHeight() + "\"" +
			" /></td>" + NEWLINE);
		writer.print("</tr>\r\n");

		FBE engine = device.getFbe();
		// The instance occupies a slot only long enough to render its diagram and is removed from
		// the engine once the image is written.
		int instanceIndex = engine.getFunctionBlockIndex(definition.parameterCount);
		FunctionBlock instance = new FunctionBlock(engine, definition, instanceIndex);
		engine.addBlock(instance);
		instance.refreshParameters();

		URL graphicUrl = Toolbox.getGraphicsUrl(definition.iconName);
		DVGDocument all = DVGDocument.create(
			XmlUtilities.load(graphicUrl, false),
			new DContext(device, instance),
			graphicUrl, null);
		image = all.createScaledImage(IMAGE_WIDTH, IMAGE_HEIGHT);

		imageName = FBE_PREFIX + NAME_SEPARATOR + definition.id + PNG_SUFFIX;
		ImageIO.write(image, "png", new File(manualDir, imageName));
		engine.removeBlock(instance);

		writer.print("<tr>\r\n");
		writer.print("<td align=\"right\"><strong>"
				+ getString("LABEL_MANUAL_IMAGE")
				+ "</strong></td>"
				+ NEWLINE);
		writer.print("<td align=\"center\"><img src=\"" + imageName + "\"" +
			" alt=\"" + escapeHtml(String.valueOf(definition.id)) + "\"" +
			" width=\"" + image.getWidth() + "\"" +
			" height=\"" + image.getHeight() + "\"" +
			" /></td>" + NEWLINE);
		writer.print("</tr>\r\n");

		writer.print("</table>\r\n");

		writer.print("<h4>" + getString("LABEL_PARAMETER") + "</h4>"
				+ NEWLINE);
		writer.print("<table cellpadding=\"5\" width=\"100%\">\r\n");

		writer.print("<col width=\"200\" />\r\n");
		writer.print("<col width=\"*\" />\r\n");

		for (int i = 0; i < definition.parameterCount; ++i) {
			Parameter.ParameterInfo info = FBE.FbeErrors.lookupParameter(
					definition.id, i, null);
			writeParameterRow(info, writer);
		}

		writer.print("</table>\r\n");

		Toolbox.writeManualFooter(writer, FBE_INDEX_NAME, Toolbox
				.getString("TITLE_FB_INDEX"), null, null);
	}

	/**
	 * Hidden parameters produce no row; shown ones list direction, access, auto-init, type and
	 * transfer type, a scaled range when the type has a scale, the description and any enum
	 * mapping.
	 */
	private static void writeParameterRow(Parameter.ParameterInfo info, PrintWriter writer)
			throws Exception {
		if (info.protection.isShown()) {
			writer.print("<tr>\r\n");
			writer.print("<td align=\"right\"><strong>"
					+ escapeHtml(info.name) + "</strong></td>" + NEWLINE);
			writer.print("<td align=\"left\">" + NEWLINE);
			writer.print(info.direction + ", ");
			writer.print(getString(info.writable ? "LABEL_PARM_READ_WRITE"
					: "LABEL_PARM_READ_ONLY")
					+ ", ");

			if (info.defaultOnInit) {
				writer.print(getString("LABEL_PARM_AUTOINIT") + ", ");
			}
			writer.print(info.type + " <small>(" + info.transferType + ")</small>"
					+ "<br />" + NEWLINE);

			// The range shows the raw limits times the first scale factor, so a maximum of 1000
			// with scale 0.1 displays as 100 followed by the unit label.
			if (info.type.hasScale()) {
				writer.print(info.formats[0]
						.format(info.minValues[0]
								* info.scaleFactors[0])
								+ " "
								+ info.extraLabels[0]);
				writer.print(getString("LABEL_TO"));
				writer.print(info.formats[0]
						.format(info.maxValues[0]
								* info.scaleFactors[0])
								+ " "
								+ info.extraLabels[0]);
				writer.print("<br />" + NEWLINE);
			}

			if (!info.description.equals(""))
				writer.print("<br />" + info.description + "<br />" + NEWLINE);
			if (info.enumMapping != null) {
				writer.print(info.enumMapping.describe());
			}

			writer.print("</td>" + NEWLINE);
			writer.print("</tr>\r\n");
		}
	}

	/**
	 * Opens a UTF-8 file in manualDir and writes the XHTML head and title banner; the caller
	 * writes the body and must finish with writeManualFooter, which closes the writer.
	 */
	private static PrintWriter openManualWriter(String fileName, String subtitle,
			String title) throws Exception {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(new File(manualDir, fileName)), "UTF-8"));
		writer
				.print("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
						+ NEWLINE);
		writer
				.print("<!-- this document was automatically created by drive.web savvy -->"
						+ NEWLINE);
		writer
				.print("<html xmlns=\"http://www.w3.org/1999/xhtml\">" + NEWLINE);
		writer.print("<head>" + NEWLINE);
		writer
				.print("<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\" />"
						+ NEWLINE);
		writer.print("<title>drive.web Manual: " + subtitle + " " + title
				+ "</title>" + NEWLINE);

		writer
				.print("<link href=\"basic.css\" type=\"text/css\" rel=\"stylesheet\" />"
						+ NEWLINE);
		writer
				.print("<link rel=\"shortcut icon\" href=\"favicon.ico\" type=\"image/x-icon\" />"
						+ NEWLINE);

		writer
				.print("<style type=\"text/css\" media=\"screen\">@import \"style.css\";</style>"
						+ NEWLINE);
		writer
				.print("<style type=\"text/css\" media=\"print\">@import \"print.css\";</style>"
						+ NEWLINE);

		writer.print("</head>" + NEWLINE);

		writer.print("<body>" + NEWLINE);

		writer.print("<div id=\"pagetopic\">" + NEWLINE);
		writer.print("<a name=\"top\"></a>" + NEWLINE);
		writer.print("<table width=\"100%\" cellpadding=\"5\">" + NEWLINE);
		writer.print("<col width=\"10%\" />" + NEWLINE);
		writer.print("<col width=\"*\" />" + NEWLINE);
		writer.print("<tr>" + NEWLINE);

		writer.print("<td align=\"center\">" + NEWLINE);
		writer.print("<a href=\""
				+ manualLanguage
				+ HTML_EXT
				+ "\"><img src=\"wrench.jpg\" alt=\"\" width=\"64\" height=\"64\" /></a>"
				+ NEWLINE);
		writer.print("</td>" + NEWLINE);

		writer.print("<td align=\"left\">" + NEWLINE);
		if (subtitle.equals(""))
			writer.print("<div class=\"page-title-top\">drive.web</div>");
		writer.print("<div class=\"page-title-middle\">" + escapeHtml(subtitle)
				+ "</div>" + NEWLINE);
		writer.print("<div class=\"page-title-bottom\">" + escapeHtml(title)
				+ "</div>" + NEWLINE);
		writer.print("</td>" + NEWLINE);

		writer.print("</tr>" + NEWLINE);
		writer.print("</table>" + NEWLINE);
		writer.print("</div>" + NEWLINE);

		return writer;
	}

	/**
	 * A null page name leaves that side's cell empty; the centre cell always links to the table of
	 * contents, and the writer is closed here.
	 */
	private static void writeManualFooter(PrintWriter writer, String prevPageName,
			String prevPageTitle, String nextPageName, String nextPageTitle)
			throws Exception {
		writer.print("<div id=\"footer\">" + NEWLINE);

		writer.print("<table class=\"nav\" width=\"100%\">" + NEWLINE);
		writer.print("<col width=\"33%\" />" + NEWLINE);
		writer.print("<col width=\"33%\" />" + NEWLINE);
		writer.print("<col width=\"33%\" />" + NEWLINE);
		writer.print("<tr>" + NEWLINE);

		if (prevPageName == null) {
			writer.print("<td align=\"left\"></td>" + NEWLINE);
		} else {
			writer.print("<td align=\"left\">&lt;- <a href=\"" + manualLanguage
					+ NAME_SEPARATOR + prevPageName + HTML_EXT + "\">"
					+ prevPageTitle + "</a></td>" + NEWLINE);
		}

		writer.print("<td align=\"center\"><a href=\"" + manualLanguage + HTML_EXT
				+ "\">" + getString("LABEL_MANUAL_TOC") + "</a></td>" + NEWLINE);

		if (nextPageName == null)
			writer.print("<td align=\"right\"></td>" + NEWLINE);
		else {
			writer.print("<td align=\"right\">&lt;- <a href=\"" + manualLanguage
					+ NAME_SEPARATOR + nextPageName + HTML_EXT + "\">"
					+ nextPageTitle + "</a></td>" + NEWLINE);
		}

		writer.print("</tr>" + NEWLINE);
		writer.print("</table>" + NEWLINE);
		writer.print("</div>" + NEWLINE);

		writer.print("</body>" + NEWLINE);
		writer.print("</html>" + NEWLINE);

		writer.close();
	}

	/**
	 * Deletes everything below the directory, depth first, but leaves the directory itself.
	 */
	private static void deleteRecursively(File directory) {
		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; ++i) {
			if (files[i].isDirectory()) {
				deleteRecursively(files[i]);
			}
			files[i].delete();
		}
	}

	/**
	 * The base folder is Application Support on the Mac, the registry AppData folder on Windows,
	 * falling back to the home folder if the read fails, and the home folder elsewhere; the
	 * subfolder name comes from the driveweb-dir preference.
	 */
	public static File getDataDirectory() throws Exception {
		File rootDir = null;
		if (isMac()) {
			rootDir = new File(System.getProperty("user.home"),
					"Library/Application Support");
			rootDir.mkdir();
		} else if (isWindows()) {
			try {
				rootDir = new File(readWindowsAppData());
			} catch (Exception e) {
				Toolbox.logException(e);
				rootDir = new File(System.getProperty("user.home"));
			}
		} else {
			rootDir = new File(System.getProperty("user.home"));
		}
		File dataDir = new File(rootDir, Toolbox.prefs.get(
				"driveweb-dir", "drive.web"));
		if (!dataDir.exists()) {
			if (dataDir.isFile()) {
				throw new Exception(Toolbox.getString("ERROR_TEMP_DIR_IS_FILE")
						+ dataDir.getAbsolutePath());
			}

			dataDir.mkdir();
		}

		return dataDir;
	}

	/**
	 * Reads the AppData value of the current user's Shell Folders registry key, with both names
	 * passed as null-terminated bytes.
	 */
	public static String readWindowsAppData() throws Exception {
		return readRegistryValue(
				REG_HKEY_CURRENT_USER,
				toNullTerminatedBytes("Software\\"
						+ "\\Microsoft\\"
						+ "\\Windows\\"
						+ "\\CurrentVersion\\"
						+ "\\Explorer\\"
						+ "\\Shell Folders"), toNullTerminatedBytes("AppData"));
	}

	/**
	 * Calls the private native registry methods of the JDK's Windows preferences class through
	 * reflection, so it works only where that class exists; the key is closed before the null
	 * check so the handle is released in both cases.
	 */
	public static String readRegistryValue(int hive, byte[] path, byte[] key)
			throws Exception {
		Class clazz = Class.forName("java.util.prefs.WindowsPreferences");

		Method open = clazz.getDeclaredMethod("WindowsRegOpenKey",
				new Class[] {
						Integer.TYPE, byte[].class, Integer.TYPE
				});
		open.setAccessible(true);
		int[] result = (int[]) open.invoke(null, new Object[] {
				new Integer(hive), path,
				new Integer(1)
		});
		// The open call returns the key handle at index 0 and an error code at index 1, where 0
		// means success.
		if (result[1] != 0) {
			throw new Exception("Unable to open registry path");
		}
		int phkresult = result[0];

		Method getVal = clazz.getDeclaredMethod("WindowsRegQueryValueEx",
				new Class[] {
						Integer.TYPE, byte[].class
				});
		getVal.setAccessible(true);
		Object obj = getVal.invoke(null, new Object[] { new Integer(phkresult),
				key });

		Method close = clazz.getDeclaredMethod("WindowsRegCloseKey",
				new Class[] {
					Integer.TYPE
				});
		close.setAccessible(true);
		close.invoke(null, new Object[] {
			new Integer(phkresult)
		});

		if (obj == null) {
			throw new Exception("Unable to find registry key");
		}

		// The returned bytes end with a terminating zero, which is dropped before converting to a
		// String.
		byte[] valueWithZeroByte = (byte[]) obj;
		byte[] nullTerminatedValue = new byte[valueWithZeroByte.length - 1];
		System.arraycopy(valueWithZeroByte, 0, nullTerminatedValue,
				0, valueWithZeroByte.length - 1);
		return new String(nullTerminatedValue);
	}

	/**
	 * Each character is cast to a byte, keeping only its low 8 bits, and a zero is appended, so
	 * "ab" gives {97, 98, 0}.
	 */
	public static byte[] toNullTerminatedBytes(String str) {
		byte[] result = new byte[str.length() + 1];
		for (int i = 0; i < str.length(); ++i) {
			result[i] = (byte) str.charAt(i);
		}
		result[str.length()] = 0;
		return result;
	}

	public static PageFormat getPageFormat() {
		return pageFormat;
	}

	/**
	 * Stores the dialog's result, widens the imageable area to the whole paper, and saves each
	 * value under the keys the class initialiser reads on the next start; Windows brings the frame
	 * back to the front afterwards.
	 */
	public static void showPageSetup(JFrame frame) {
		pageFormat = printerJob.pageDialog(pageFormat);
		resetImageableArea();

		Paper paper = pageFormat.getPaper();
		prefs.putDouble("paper-width", paper.getWidth());
		prefs.putDouble("paper-height", paper.getHeight());
		prefs.putDouble("paper-x", paper.getImageableX());
		prefs.putDouble("paper-y", paper.getImageableY());
		prefs.putDouble("paper-w", paper.getImageableWidth());
		prefs.putDouble("paper-h", paper.getImageableHeight());
		prefs.putInt("paper-orientation", pageFormat.getOrientation());

		if (isWindows()) {
			frame.toFront();
		}
	}

	/**
	 * Sets margins to zero and lets the printer job validate the format, which can shrink the area
	 * back to what the printer can print.
	 */
	private static void resetImageableArea() {
		Paper paper = pageFormat.getPaper();
		paper.setImageableArea(0.0D, 0.0D, paper.getWidth(), paper.getHeight());
		pageFormat.setPaper(paper);
		pageFormat = printerJob.validatePage(pageFormat);
	}

	public static void printDocument(Pageable document, String jobName, JFrame frame) {
		printDocument(document, jobName, false, frame);
	}

	/**
	 * With skipDialog the job prints at once; otherwise cancelling the print dialog prints
	 * nothing, and print errors are shown in a dialog.
	 */
	public static void printDocument(Pageable document, String jobName,
			boolean skipDialog, JFrame frame) {
		printerJob.setPageable(document);
		printerJob.setJobName(jobName);
		if ((skipDialog) || (printerJob.printDialog())) {
			try {
				printerJob.print();
			} catch (PrinterException e) {
				showException(e);
			}
		}
		if (isWindows())
			frame.toFront();
	}

	public static String formatNow() {
		return timestampFormat.format(new Date());
	}

	/**
	 * Bit 1 of the modifiers is the Shift mask, and XOR lets Shift invert the setter-autoclose
	 * preference: with the preference true, a Shift click returns false.
	 */
	public static boolean shouldAutoClose(ActionEvent event) {
		boolean override = false;
		if (event != null) {
			override = (event.getModifiers() & 1) == 1;
		}

		return override ^ prefs.getBoolean("setter-autoclose", false);
	}

	/**
	 * "%41b" decodes to "Ab"; a malformed escape is logged and the original string is returned
	 * unchanged.
	 */
	public static String decodePercent(String str) {
		String result = str;
		StringReader reader = null;
		try {
			reader = new StringReader(str);
			StringWriter writer = new StringWriter();
			int c = 0;
			while ((c = reader.read()) != -1) {
				if (c == PERCENT_CODE) {
					char[] chars = new char[2];
					reader.read(chars, 0, 2);
					c = Integer.parseInt(new String(chars), 16);
				}

				writer.write(c);
			}

			result = writer.toString();
		} catch (Exception e) {
			logException(e);
		} finally {
			if (reader != null)
				reader.close();
		}

		return result;
	}

	/**
	 * Each matching character becomes "%" plus two lower-case hex digits, so "a b" with
	 * SPACE_CHARS gives "a%20b"; the index then skips the two inserted digits so they are not
	 * checked again.
	 */
	public static String encodeUrlChars(String str, int[] specialChars) {
		StringBuffer buffer = new StringBuffer(str);
		for (int i = 0; i < buffer.length(); ++i) {
			char c = buffer.charAt(i);
			for (int j = 0; j < specialChars.length; ++j) {
				if (c == specialChars[j]) {
					buffer.replace(i, i + 1, "%");
					buffer.insert(i + 1, hexByte(c));
					i += 2;

					break;
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Pads single digits, so 9 gives "09" and 60 gives "3c".
	 */
	private static String hexByte(int c) {
		if (c < 16) {
			return "0" + Integer.toHexString(c);
		}
		if (c < 256) {
			return Integer.toHexString(c);
		}

		return "20";
	}

	/**
	 * Returns null for a null URL or any non-file protocol; the path is percent-decoded, so
	 * "/My%20Docs/a.dvg" becomes "/My Docs/a.dvg".
	 */
	public static File urlToFile(URL url) throws Exception {
		File result = null;
		if ((url != null) && (url.getProtocol().equals("file"))) {
			result = new File(decodePercent(url.getFile()));
		}

		return result;
	}

	public static void dumpFlavors(Transferable transferable) {
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; ++i) {
			System.out.println(flavors[i]);
		}
	}

	/**
	 * Escapes the four characters that matter in element text and double-quoted attributes;
	 * apostrophes pass through unchanged.
	 */
	public static String escapeHtml(String str) {
		StringBuffer buffer = new StringBuffer();
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			if (chars[i] == '<')
				buffer.append("&lt;");
			else if (chars[i] == '>')
				buffer.append("&gt;");
			else if (chars[i] == '&')
				buffer.append("&amp;");
			else if (chars[i] == '\"')
				buffer.append("&quot;");
			else {
				buffer.append(chars[i]);
			}
		}
		return buffer.toString();
	}

	public static void noop() {
	}

	/**
	 * Prints one line with OS, architecture, Java version and build label between markers; main
	 * calls it only in debug mode.
	 */
	private static void printDebugHeader() throws Exception {
		System.out
				.println("\n--- BEGIN DEBUG HOOK ---------------------------------------------------");

		System.out.println(" INFO: " + System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch") + ", Java "
				+ System.getProperty("java.version") + ", savvy build "
				+ getBuildLabel());

		System.out
				.println("--- END DEBUG HOOK -----------------------------------------------------\n");
	}

	/**
	 * Runs the model table check only when a file named odpModelCheck.txt exists in the working
	 * directory.
	 */
	private static void validateOdpModelFile() throws Exception {
		File modelFile = new File("odpModelCheck.txt");
		if (modelFile.exists()) {
			DeviceODP.DeviceODPv220.validateModelTable(modelFile);
		}
	}

	private static void listLookAndFeels() throws Exception {
		System.out.println("Installed LookAndFeel's:");
		UIManager.LookAndFeelInfo[] lfInfos = UIManager.getInstalledLookAndFeels();
		for (int i = 0; i < lfInfos.length; ++i) {
			System.out.println(lfInfos[i]);
		}
		System.out.println("");
	}

	/**
	 * Prints each network interface with its display name, system name and addresses.
	 */
	private static void listNetworkInterfaces() throws Exception {
		System.out.println("");
		Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface netInterface = (NetworkInterface) interfaces
					.nextElement();
			System.out.println("Interface: " + netInterface.getDisplayName()
					+ " (" + netInterface.getName() + ")");
			Enumeration addresses = netInterface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = (InetAddress) addresses.nextElement();
				System.out.println("  " + address.getHostAddress());
			}
			System.out.println("");
		}
	}

	/**
	 * Shows an undecorated "preloading" box and fires once after 100 ms on the event thread to
	 * join the preloader thread; it then starts discovery and repeats every 100 ms until the
	 * discovery wait ends, and finally opens the panel diagram.
	 */
	private static class PreloadTimer extends Timer implements ActionListener {
		private KeyModifiers frame;
		private Thread loader;
		private JDialog dialog;
		private JLabel label;
		private long startTime;

		private PreloadTimer(KeyModifiers frame, Thread loader) {
			super(100, null);
			this.frame = frame;
			this.loader = loader;
			dialog = new JDialog();
			dialog.setSize(200 + 100, 100);
			dialog.setResizable(false);
			dialog.setUndecorated(true);
			dialog.setBackground(UiUtils.WHITE_COLOR);
			dialog.getContentPane().setLayout(null);

			label = new JLabel(Toolbox.getString("NOTE_PRELOAD"));
			label.setBounds(50 + 40, 40, 100 + 40, 20);
			dialog.getContentPane().add(label);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			dialog.setLocation((screenSize.width - 200) / 2,
					(screenSize.height - 100) / 2);
			dialog.setVisible(true);
			addActionListener(this);
			setRepeats(false);
			start();
		}

		public void actionPerformed(ActionEvent event) {
			// The first firing joins the loader on the event thread, then switches the note,
			// records the discovery start time and turns on repeating; an interrupted join just
			// restarts the single-shot timer.
			if (loader != null) {
				stop();
				try {
					loader.join();
					loader = null;
					label.setText(Toolbox.getString("NOTE_INITIALIZING"));
					startTime = System.currentTimeMillis();
					DeviceDiscovery.start();
					DeviceDiscovery.refresh();
					setRepeats(true);
					start();
				} catch (InterruptedException e) {
					start();
				}
			} else if (((System.currentTimeMillis() - startTime >= DISCOVERY_DELAY && !DeviceDirectory
					.hasFactoryDevice()))
					|| System.currentTimeMillis() - startTime > DISCOVERY_TIMEOUT) {
				dialog.dispose();
				frame.openDocument(PANEL_DOCUMENT, null);

				DVGDocument panel = frame.getDocument();
				// With force-panel set, the panel jumps to the page named by the panel-initial
				// preferences.
				if ((Toolbox.prefs.getBoolean("force-panel", false))
						&& (panel instanceof DPanel)) {
					((DPanel) panel)
							.selectPage(Toolbox.prefs.get(
									"panel-initial-name", ""), Toolbox.prefs
									.getInt("panel-initial-page", 0));
				}
				stop();
			}
		}
	}

	/**
	 * Adds the default extension and MIME type to a chooser filter so getChosenFile can complete
	 * names on save.
	 */
	public static abstract class ExtensionFileFilter extends FileFilter {
		public abstract String getExtension();

		public abstract String getMimeType();
	}

	/**
	 * Accepts directories so the chooser can navigate, then matches extensions case-insensitively,
	 * including the bare ".dvg" suffix, and on the Mac also the DVG type code; any exception
	 * counts as not accepted.
	 */
	public static class DvgFileFilter extends Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.DW_DVG_EXT)) {
					return true;
				}

				if (name.endsWith(Toolbox.DVG_SUFFIX)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == Toolbox.MAC_TYPE_DVG);
			}
			catch (Exception e)
			{
			 	return false;
			}
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_USER");
		}

		public String getExtension() {
			return DW_DVG_EXT;
		}

		public String getMimeType() {
			return MIME_DVG;
		}
	}

	/**
	 * Accepts directories, the long extension or the short ".dwf" form, and on the Mac the system
	 * type code.
	 */
	public static class SystemFileFilter extends Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.DW_SYSTEM_EXT)) {
					return true;
				}

				if (name.endsWith(Toolbox.DWF_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_SYSTEM);
			}
			catch (Exception e)
			{
			 	return false;
			}
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_SYSTEM");
		}

		public String getExtension() {
			return DW_SYSTEM_EXT;
		}

		public String getMimeType() {
			return MIME_SYSTEM;
		}
	}

	/**
	 * Accepts directories, the long extension or the short ".dwd" form, and on the Mac the
	 * discover type code.
	 */
	public static class DiscoverFileFilter extends
			Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.DW_DISCOVER_EXT)) {
					return true;
				}

				if (name.endsWith(Toolbox.DWD_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_DISCOVER);
			}
			catch (Exception e)
			{
			 	return false;
			}
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_DISCOVER");
		}

		public String getExtension() {
			return DW_DISCOVER_EXT;
		}

		public String getMimeType() {
			return MIME_DISCOVER;
		}
	}

	/**
	 * Accepts directories, the long extension or the short ".dws" form, and on the Mac the script
	 * type code.
	 */
	public static class ScriptFileFilter extends
			Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.DW_SCRIPT_EXT)) {
					return true;
				}

				if (name.endsWith(Toolbox.DWS_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_SCRIPT);
			} catch (Exception e) {
			}
			return false;
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_SCRIPT");
		}

		public String getExtension() {
			return DW_SCRIPT_EXT;
		}

		public String getMimeType() {
			return MIME_SCRIPT;
		}
	}

	/**
	 * Accepts directories, the graphics extension, and on the Mac the graphics type code; there is
	 * no short form.
	 */
	public static class GraphicsFileFilter extends
			Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.DW_GRAPHICS_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_GRAPHICS);
			} catch (Exception e) {
			}
			return false;
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_BACKING_STORE");
		}

		public String getExtension() {
			return DW_GRAPHICS_EXT;
		}

		public String getMimeType() {
			return MIME_GRAPHICS;
		}
	}

	/**
	 * Accepts directories, the long extension or the short ".dwb" form, and on the Mac the
	 * firmware type code.
	 */
	public static class FirmwareFileFilter extends Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.DW_FIRMWARE_EXT)) {
					return true;
				}

				if (name.endsWith(Toolbox.DWB_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_FIRMWARE);
			} catch (Exception e) {
			}
			return false;
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_FIRMWARE");
		}

		public String getExtension() {
			return DW_FIRMWARE_EXT;
		}

		public String getMimeType() {
			return MIME_FIRMWARE;
		}
	}

	/**
	 * Matches by extension only, either long or short form, with no Mac type code check.
	 */
	public static class PlxFirmwareFileFilter extends
			Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.PLX_FIRMWARE_EXT)) {
					return true;
				}

				if (name.endsWith(Toolbox.PLX_EXT)) {
					return true;
				}

				return false;
			} catch (Exception e) {
			}
			return false;
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_FIRMWARE_PLX");
		}

		public String getExtension() {
			return PLX_FIRMWARE_EXT;
		}

		public String getMimeType() {
			return MIME_PLX_FIRMWARE;
		}
	}

	/**
	 * On the Mac the text type code equals the CSV one, so this filter also accepts typed CSV
	 * files there.
	 */
	public static class TextFileFilter extends Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.TXT_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_TEXT);
			} catch (Exception e) {
			}
			return false;
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_TEXT");
		}

		public String getExtension() {
			return TXT_EXT;
		}

		public String getMimeType() {
			return MIME_TEXT;
		}
	}

	public static class CsvFileFilter extends Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.CSV_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_CSV);
			} catch (Exception e) {
			}
			return false;
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_CSV");
		}

		public String getExtension() {
			return CSV_EXT;
		}

		public String getMimeType() {
			return MIME_CSV;
		}
	}

	/**
	 * Accepts directories, ".png" names, and on the Mac the PNG type code.
	 */
	public static class PngFileFilter extends Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.PNG_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_PNG);
			} catch (Exception e) {
			}
			return false;
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_PNG");
		}

		public String getExtension() {
			return Toolbox.PNG_EXT;
		}

		public String getMimeType() {
			return MIME_PNG;
		}
	}

	/**
	 * Accepts ".jpg", ".jpeg" and ".jpe" names, but getChosenFile appends only ".jpg".
	 */
	public static class JpgFileFilter extends Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.JPG_EXT)) {
					return true;
				}

				if (name.endsWith(Toolbox.JPEG_EXT)) {
					return true;
				}

				if (name.endsWith(Toolbox.JPE_EXT)) {
					return true;
				}

				return (Toolbox.isMac())
						&& (FileManager.getFileType(f.getAbsolutePath()) == MAC_TYPE_JPG);
			} catch (Exception e) {
			}
			return false;
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_JPG");
		}

		public String getExtension() {
			return Toolbox.JPG_EXT;
		}

		public String getMimeType() {
			return MIME_JPEG;
		}
	}

	/**
	 * Accepts ".bmp" and ".dib" names only.
	 */
	public static class BmpFileFilter extends Toolbox.ExtensionFileFilter {
		public boolean accept(File f) {
			try {
				if (f.isDirectory()) {
					return true;
				}

				String name = f.getName().toLowerCase();

				if (name.endsWith(Toolbox.BMP_EXT)) {
					return true;
				}

				return name.endsWith(Toolbox.DIB_EXT);
			}
			catch (Exception e)
			{
			 	return false;
			}
		}

		public String getDescription() {
			return Toolbox.getString("FILE_FILTER_BMP");
		}

		public String getExtension() {
			return Toolbox.BMP_EXT;
		}

		public String getMimeType() {
			return MIME_BMP;
		}
	}

	/**
	 * Two-field country record; equality compares codes ignoring case, which getCountries relies
	 * on to find priority entries with indexOf, and toString returns the name for display in
	 * lists.
	 */
	public static class Country {
		public final String code;
		public final String name;
		private boolean priority = false;

		private Country(String code, String name) {
			this.code = code;
			this.name = name;
		}

		private void setPriority(boolean priority) {
			this.priority = priority;
		}

		private boolean isPriority() {
			return this.priority;
		}

		public String toString() {
			return this.name;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof Country)) {
				return false;
			}

			Country other = (Country) obj;

			return this.code.equalsIgnoreCase(other.code);
		}

		public int hashCode() {
			return this.code.hashCode();
		}

		/**
		 * A null country falls back to the default country's code.
		 */
		public static String codeOf(Country country) {
			return country == null ? Toolbox.DEFAULT_COUNTRY.code
					: country.code;
		}
	}
}
