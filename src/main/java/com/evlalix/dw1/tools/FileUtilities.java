/*
 * Reads tab-separated text resources from the class path, decoded as UTF-8 with one record per
 * line, and builds model objects from them: device parameter rows, function block definitions,
 * parameter definitions and a bank availability map. Each public loader opens its resource, hands
 * every line to a private parser and collects the results. An exception from any line goes to
 * Toolbox.showException, ends the reading, and leaves in the result whatever was gathered before
 * it. Parsers read columns strictly in order through FieldTokenizer, which keeps empty columns, so
 * one missing column shifts every later field. Localized columns hold several variants;
 * findLocaleIndex chooses which one selectLocaleField returns.
 */
package com.evlalix.dw1.tools;

import com.evlalix.dw1.tools.model.CapabilitySet;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceFunctionBlock;
import com.evlalix.dw1.tools.model.DeviceYaskawaF7;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterTransferType;
import com.evlalix.dw1.tools.model.ParameterType;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
*
* NAME
*		FileUtilities -- file loading utilities
*
*
* COMMENTS
*
*	These methods load resource files and create the structures that
*	describe devices, function blocks and their parameters.
*
*/


public abstract class FileUtilities
{
    private static final boolean	verbose = false;
	private static final boolean	lenient = false;
	private static final boolean	checkVersion = false;


/*************************************/
/* Device Parameter Table File Tools */
/*************************************/

private static final String TAB_DELIMITER = "\t";
/**
 * Separates the per-locale variants inside one column. The locale list column uses the same
 * separator, so variant i of a text column belongs to locale entry i.
 */
private static final String GROUP_DELIMITER = "\035";
/**
 * Separates list items inside one column, such as ranges, legends, capabilities or enum entries.
 * VERTICAL_TAB_CHAR is the same character, used where it is stripped instead of split.
 */
private static final String VERTICAL_TAB_DELIMITER = "\013";  // newline substitute
private static final char VERTICAL_TAB_CHAR = '\013';


/**
 * Builds an array of device rows indexed by row id. It parses every line of filename, drops rows
 * that need a newer software version than the device, then attaches each parameter in the device's
 * parameter index to the row whose id equals the parameter's bank. Returns an empty array when no
 * row survives.
 */
public static DeviceFunctionBlock.DevInfo[] loadParameterRows(
	final String	filename,
	final Device device )
{
	// Being a TreeMap, it keeps rows sorted by id, so lastKey below is the largest id; a later
	// line with the same id replaces the earlier row.
	final TreeMap	dirMap = new TreeMap();

	{
		String infoLine = null;
		try
		{
			BufferedReader reader = null;
			try
			{
				// A missing resource makes getResourceAsStream return null, and the reader
				// constructor then throws; that lands in the catch below and leaves the map empty.
				reader =
					new BufferedReader(
						new InputStreamReader(
							FileUtilities.class.
								getClassLoader().
									getResourceAsStream( filename ),
							"UTF-8" ));

				infoLine = null;
				while ( (infoLine = reader.readLine()) != null )
				{
					final DeviceFunctionBlock.DevInfo info = parseParameterRow( infoLine );

					// skip rows that need a newer software version
					final Device.SoftwareVersion version =
						device.getSoftwareVersion();
					// A row is kept when the device reports no version, or when the row's required
					// version (its last column, extra) is at most the device's number; e.g. device
					// version 3 keeps rows with extra 0 to 3 and skips extra 4.
					if ( version != Device.SoftwareVersion.NONE )
						if ( version.number < info.extra ) continue;

					dirMap.put( new Integer(info.id), info );
				}
			}
			finally
			{
				if ( reader != null ) reader.close();
			}
		}
		catch (Exception e)
		{
			// infoLine still holds the line that failed to parse, or null if opening the resource
			// or the first read failed.
			System.err.println(
				"Exception while processing " + infoLine );
			Toolbox.showException( e );
		}
	}

	// attach each parameter to the row of its bank
	for ( final Iterator it =
			((Collection)device.getParameterStore().getIndex().getParameters()).iterator();
				it.hasNext(); )
	{
		final Parameter.ParameterInfo uslInfo = (Parameter.ParameterInfo)it.next();

		// Parameters whose bank has no row, because it is absent from the file or was skipped for
		// version, stay unattached.
		final DeviceFunctionBlock.DevInfo rowInfo = (DeviceFunctionBlock.DevInfo)dirMap.get(new Integer(uslInfo.bank));
		if (rowInfo != null)
			rowInfo.addParameter( uslInfo );
	}

	// rows are stored at their index; indices missing from the file stay null

	if ( dirMap.isEmpty() ) return new DeviceFunctionBlock.DevInfo[0];

	// The length is the largest id plus one; e.g. ids 0, 2 and 5 give length 6, with slots 1, 3
	// and 4 left null.
	final DeviceFunctionBlock.DevInfo[] dir = new DeviceFunctionBlock.DevInfo[((Integer)dirMap.lastKey()).intValue() + 1];
	for ( final Iterator it = dirMap.values().iterator(); it.hasNext(); )
	{
		final DeviceFunctionBlock.DevInfo info = (DeviceFunctionBlock.DevInfo)it.next();
		// Holds because the map has exactly one entry per id.
		assert dir[info.id] == null;
		dir[info.id] = info;
	}

	return dir;
}


// resourceLine contains one tab-separated row line

private static DeviceFunctionBlock.DevInfo parseParameterRow( final String resourceLine )
	throws Exception
{
	// Columns are read in fixed order: bank, group, locale list, title, tip, category, image,
	// overview, four bounds numbers, port count, port pair count, hardware tag and required
	// version. A line with too few columns throws NoSuchElementException from the tokenizer.
	final FieldTokenizer t = new FieldTokenizer( resourceLine, TAB_DELIMITER );

	// device directory
	int				iBank			= -1;
	String			sGroup			= null;
	String			sTitle			= null;
	String			sTip			= null;
	int				iCategory		= -1;
	String			sImage			= null;
	String			sOverview		= null;
	Rectangle2D.Double	dBounds		= null;
	int				iPortCount		= -1;
	int				iPortPairCount	= -1;
	String			hwTag			= null;
	int				extra = 0;

	int				iLocaleIndex	= -1;


	iBank			= Integer.parseInt( t.nextToken() );
	sGroup			= t.nextToken();
	// The locale list must come before the title and tip, because it chooses which variant of
	// those two columns is kept.
	iLocaleIndex	= findLocaleIndex( t.nextToken() );
	sTitle			= selectLocaleField( t.nextToken(), iLocaleIndex, GROUP_DELIMITER );
	sTip			= selectLocaleField( t.nextToken(), iLocaleIndex, GROUP_DELIMITER );
	iCategory		= Integer.parseInt( t.nextToken() );
	sImage			= t.nextToken();
	sOverview		= t.nextToken();
	// The four numbers are taken as x, y, width and height, the order Rectangle2D.Double expects.
	dBounds			= new Rectangle2D.Double(
						Double.parseDouble( t.nextToken() ),
						Double.parseDouble( t.nextToken() ),
						Double.parseDouble( t.nextToken() ),
						Double.parseDouble( t.nextToken() ) );
	iPortCount		= Integer.parseInt( t.nextToken() );
	iPortPairCount	= Integer.parseInt( t.nextToken() );
	hwTag  			= t.nextToken();
	// An empty hardware tag is stored as null.
	if ( hwTag.equals( "" ) ) hwTag = null;
	extra			= Integer.parseInt( t.nextToken() );

	return new DeviceFunctionBlock.DevInfo( iBank, sGroup, sTitle, sTip, iCategory,
						sImage, sOverview, dBounds,
						iPortCount, iPortPairCount, hwTag, extra );
}



/*****************************************/
/* Function Block Capabilities File Tool */
/*****************************************/


public static FunctionBlock.DefinitionRegistry
	loadFunctionBlockSet(
		final String filename )
{
	// Loads every line of filename as one function block definition and adds it to a new registry.
	// A malformed line throws, stops the loop, and leaves the earlier definitions in the returned
	// registry.
	final FunctionBlock.DefinitionRegistry specForType =
		new FunctionBlock.DefinitionRegistry();

	try
	{
		BufferedReader reader = null;
		try
		{
			reader =
				new BufferedReader(
					new InputStreamReader(
						FileUtilities.class.
							getClassLoader().
								getResourceAsStream( filename ),
						"UTF-8" ));

			String spec		= null;
			while ((spec = reader.readLine()) != null)
			{
				specForType.add( parseFunctionBlockSpec( spec ) );
			}
		}
		finally
		{
			if ( reader != null ) reader.close();
		}
	}
	catch (Exception e)
	{
		Toolbox.showException( e );
	}

	return specForType;
}


// fbSpec contains one function block spec line

private static FunctionBlock.Definition
	parseFunctionBlockSpec( final String fbSpec )
		throws Exception
{
	// Parses one function block line in column order. An unknown protection, capability or
	// hardware value throws an Exception naming the bad text, and a short line throws from the
	// tokenizer.
	final FieldTokenizer t = new FieldTokenizer( fbSpec, TAB_DELIMITER );

	int				iType			= -1;
	String			sName			= null;
	String			sTitle			= null;
	String			sTip			= null;
	String			sCategory		= null;
	FunctionBlock.Protection prot	= null;
	String			sProt			= null;
	int				iFeatures		= -1;
	String			sImage			= null;
	String			sTooltip		= null;
	Rectangle2D.Double	dBounds		= null;
	String[]		sFbCap			= null; // to be converted
	int				iFbCap			= 0;
	int				iPageWidth		= -1;
	int				iColor			= 0;
	String			sImage1			= null;
	String			sHardware		= null;
	boolean			b_dwM4			= false;
	boolean			b_dwM5			= false;
	boolean			bSingleton		= false;
	ArrayList		ESet			= new ArrayList();
	int 			iRowHeight		=-1;

	int				iLocaleIndex	= -1;

	iType			= Integer.parseInt( t.nextToken() );
	sName			= t.nextToken();
	iLocaleIndex	= findLocaleIndex( t.nextToken() );
	sTitle			= selectLocaleField( t.nextToken(), iLocaleIndex, GROUP_DELIMITER );
	sTip			= selectLocaleField( t.nextToken(), iLocaleIndex, GROUP_DELIMITER );
	sCategory		= selectLocaleField( t.nextToken(), iLocaleIndex, GROUP_DELIMITER );
	// Vertical tabs in the chosen category text are removed rather than used to split it.
	sCategory		= removeChar( sCategory, VERTICAL_TAB_CHAR );
	sProt			= t.nextToken();

	// Only the exact texts Normal and System are accepted; case and spacing must match.
	if ( sProt.equals( "Normal" ) )
	{
		prot = FunctionBlock.PROT_NORMAL;
	}
	else if ( sProt.equals( "System" ) )
	{
		prot = FunctionBlock.PROT_SYSTEM;
	}
	else
	{
		throw new Exception(
			"Unknown protection " + sProt );
	}

	
	iFeatures		= Integer.parseInt( t.nextToken() );
	sImage			= t.nextToken();
	sTooltip		= t.nextToken();
	dBounds			= new Rectangle2D.Double(
						Double.parseDouble( t.nextToken() ),
						Double.parseDouble( t.nextToken() ),
						Double.parseDouble( t.nextToken() ),
						Double.parseDouble( t.nextToken() ) );
	// two columns that are not used here
	t.nextToken();
	t.nextToken();
	// The capability column is a vertical-tab list of numbers; an empty column gives no items and
	// leaves iFbCap at 0.
	sFbCap			= splitStrings( t.nextToken(), VERTICAL_TAB_DELIMITER );


	// each capability number n adds the bit value 1 << n

	for ( int i = 0; i < sFbCap.length; i++ )
	{
		// E.g. the items "3" and "5" give 8 + 32 = 40. An item outside 0 to 14, an empty item from
		// a trailing separator included, throws.
		if (sFbCap[i].equals("0"))
		{
			iFbCap += 1;
			continue;
		}
		if (sFbCap[i].equals("1"))
		{
			iFbCap += 2;
			continue;
		}
		if (sFbCap[i].equals("2"))
		{
			iFbCap += 4;
			continue;
		}

		if (sFbCap[i].equals("3"))
		{
			iFbCap += 8;
			continue;
		}
		if (sFbCap[i].equals("4"))
		{
			iFbCap += 16;
			continue;
		}
		if (sFbCap[i].equals("5"))
		{
			iFbCap += 32;
			continue;
		}

		if (sFbCap[i].equals("6"))
		{
			iFbCap += 64;
			continue;
		}
		if (sFbCap[i].equals("7"))
		{
			iFbCap += 128;
			continue;
		}

		if (sFbCap[i].equals("8"))
		{
			iFbCap += 256;
			continue;
		}
		if (sFbCap[i].equals("9"))
		{
			iFbCap += 512;
			continue;
		}

		if (sFbCap[i].equals("10"))
		{
			iFbCap += 1024;
			continue;
		}
		if (sFbCap[i].equals("11"))
		{
			iFbCap += 2048;
			continue;
		}

		if (sFbCap[i].equals("12"))
		{
			iFbCap += 4096;
			continue;
		}
		if (sFbCap[i].equals("13"))
		{
			iFbCap += 8192;
			continue;
		}
		if (sFbCap[i].equals("14"))
		{
			iFbCap += 16384;
			continue;
		}

		// error condition
		throw new Exception( "Unknown fbCapability " + sFbCap[i] );
	}

	iPageWidth		= Integer.parseInt( t.nextToken() );
	// Integer.decode accepts a 0x or # hexadecimal form as well as plain decimal, so colours can
	// be written either way.
	iColor			= Integer.decode( t.nextToken() );
	sImage1			= t.nextToken();
	// An empty second image column is stored as null.
	if ( sImage1.equals( "" ) ) sImage1 = null;

	sHardware			= t.nextToken();

	// The hardware column sets which of the two hardware flags hold; an unknown value throws.
	if ( sHardware.equals( "dwM4" ) )
	{
		b_dwM4 = true;
	}
	else if ( sHardware.equals( "dwM5" ) )
	{
		b_dwM5 = true;
	}
	else if ( sHardware.equals( "General" ) )
	{
		// general blocks run on both hardware types
		b_dwM4 = true;
		b_dwM5 = true;
	}
	else
	{
		throw new Exception(
			"Unknown hardware " + sHardware );
	}


	// Only the exact text Singleton sets the flag; any other text, empty included, leaves it
	// false.
	if ( t.nextToken().equals( "Singleton" ) ) bSingleton = true;


	// Both requirement columns add to the same ESet list, the M4 list first and then the M5 list.
	CapabilitySet.
		parseM4Requirements( ESet, splitStrings( t.nextToken(), VERTICAL_TAB_DELIMITER ));

	CapabilitySet.
		parseM5Requirements( ESet, splitStrings( t.nextToken(), VERTICAL_TAB_DELIMITER ));

	// Row height is the last column read; any further columns on the line are ignored.
	iRowHeight = Integer.parseInt( t.nextToken() );

	// the drawing that holds the block's symbol is the one its title opens; the next column names its manual page
	return new FunctionBlock.Definition(
		iType, sName, sTitle, sTip, sCategory, prot, iFeatures, sImage, sImage, sTooltip,
		dBounds, iFbCap, iPageWidth, iColor, sImage1,
		bSingleton, ESet, b_dwM4, b_dwM5, iRowHeight
	);
}


/*****************************/
/* Parameter Definition Tool */
/*****************************/

// indexComparator identifies a comparator for the map

public static Parameter.ParameterIndex loadParameters(
	final String in,
	final Device.SoftwareVersion version, final Comparator indexComparator )
{
	// Registers each parameter by index only, without bank registration.
	return loadParameters( in, version, indexComparator, false );
}


public static Parameter.ParameterIndex loadParameters(
	final String in,
	final Device.SoftwareVersion version, final boolean registerWithBank )
{
	// Passes a null comparator, which is then set on the index as is.
	return loadParameters( in, version, null, registerWithBank );
}


/**
 * Parses every line of the resource in into a new ParameterIndex, registering each result by bank
 * or plainly as registerWithBank says. version must not be null, since its number is read for
 * every line.
 */
public static Parameter.ParameterIndex loadParameters(
	final String in,
	final Device.SoftwareVersion version, final Comparator indexComparator,
	final boolean registerWithBank )
{
	final Parameter.ParameterIndex e = new Parameter.ParameterIndex();

	try
	{
		BufferedReader reader = null;
		try
		{
			reader =
				new BufferedReader(
					new InputStreamReader(
						FileUtilities.class.
							getClassLoader().
								getResourceAsStream( in ),
						"UTF-8" ));

			String param	= null;
			while ( (param = reader.readLine()) != null )
			{
				// Returns null for lines that are not include lines or that are gated to a higher
				// version; see parseParameterSpec.
				final Parameter.ParameterInfo pi = parseParameterSpec( param, version.number );

				if ( registerWithBank )
					e.registerWithBank( pi );
				else
					e.register( pi );
			}
		}
		finally
		{
			if ( reader != null ) reader.close();
		}
	}
	catch (Exception ee)
	{
		Toolbox.showException( ee );
	}

	// The comparator is set only after all lines are registered.
	e.setComparator( indexComparator );

	return e;
}


// pSpec is one line from the parameter spec file

private static Parameter.ParameterInfo parseParameterSpec(
	final String pSpec, final int softwareVersion )
		throws Exception
{
	// Parses one parameter line in strict column order into a ParameterInfo. Every keyword column
	// is matched exactly and an unknown value throws an Exception naming it; only the trailing
	// matrix column is optional.
	final FieldTokenizer t = new FieldTokenizer( pSpec, TAB_DELIMITER );

	// create a ParameterInfo
	int index = -1;
	String sIndex = null;

	ParameterType	type	= null;
	Parameter.EnumMapping		enuml	= null;
	double[]		ranges	= null;
	DecimalFormat[]		formats	= null;

	String[]		sLegend				= null;
	String			sEngineeringInterpretation	= null;
	String			sHoverText			= null;
	String			sDisplayValues		= null;
	String			sUnits				= null;

	double			resolution				= 1.0;
	double			autoMaxima				= -1.0;

	Parameter.Protection		prot	= null;
	String			sProt	= null;

	double[]		bounds1	= null;
	double[]		bounds2	= null;
	double[]		bounds3	= null;

	ParameterTransferType transferType	= null;
	String				sType	= null;

	boolean			bSerial	= false;
	boolean			bTransient = false;
	boolean			bHard	= false;
	boolean			bIncoming	= false;
	boolean			bOutgoing	= false;
	boolean			bDefaultOnInit	= false;
	int				bank	= -1;

	int				iLocaleIndex		= -1;

	Parameter.Direction		direction	= null;
	String			sDirection	= null;

	Parameter.Orientation		graphicsOrientation	= null;
	String			sGraphicsOrientation	= null;

	double			graphicsX			= Double.NaN;
	double			graphicsY			= Double.NaN;

	int[][]			matrix				= null;
	String 			sMatrix 			= null;
		//////////
		// only "include" lines are read; the index may carry a "v<version>" suffix
	sIndex = t.nextToken();
	// Lines whose first column is not include are skipped by returning null.
	if ( !sIndex.equals( "include" ) ) return null;

	final String sIndex2 = t.nextToken();
	// A version suffix is a lowercase v; e.g. "120v3" with software version 3 or higher gives
	// index 120, while with version 2, or with "120v0", the line returns null.
	final int iVersionPos = sIndex2.indexOf( 'v' );
	sIndex = sIndex2;

	if ( iVersionPos != -1 )
	{
		final int iVersion =
			Integer.parseInt(
				sIndex2.substring( iVersionPos + 1 ) );
		if ( iVersion <= softwareVersion && iVersion > 0 )
		{
			index = iVersion;

			sIndex = sIndex2.substring( 0, iVersionPos );
		}
		else
		{
			return null;
		}
	}

	// Without a suffix the whole column must be an integer, or parseInt throws.
	index = Integer.parseInt( sIndex );

	final String sType2 = t.nextToken();

	// Maps the type keyword to its ParameterType; the match is case sensitive.
	if ( sType2.equals( "Boolean" ) )
		type = ParameterType.BOOLEAN;
	else if ( sType2.equals( "Enumerated" ) )
		type = ParameterType.ENUMERATED;
	else if ( sType2.equals( "Combo" ) )
		type = ParameterType.COMBO;
	else if ( sType2.equals( "ResettableEnum" ) )
		type = ParameterType.RESETTABLE_ENUM;
	else if ( sType2.equals( "Analog" ) )
		type = ParameterType.NUMERIC;
	else if ( sType2.equals( "ResettableAnalog" ) )
		type = ParameterType.RESETTABLE_ANALOG;
	else if ( sType2.equals( "Hexadecimal" ) )
		type = ParameterType.HEXADECIMAL;
	else if ( sType2.equals( "E40002" ) )
		type = ParameterType.E40002;
	else if ( sType2.equals( "E40003" ) )
		type = ParameterType.E40003;
	else if ( sType2.equals( "E40004" ) )
		type = ParameterType.E40004;
	else if ( sType2.equals( "E40009" ) )
		type = ParameterType.E40009;
	else if ( sType2.equals( "E40231" ) )
		type = ParameterType.E40231;
	else if ( sType2.equals( "PLBitField8" ) )
		type = ParameterType.PLBITFIELD8;
	else if ( sType2.equals( "PLBitField16" ) )
		type = ParameterType.PLBITFIELD16;
	else if ( sType2.equals( "PLgoto" ) )
		type = ParameterType.PLGOTO;
	else if ( sType2.equals( "PLgetfrom" ) )
		type = ParameterType.PLGETFROM;
	else if ( sType2.equals( "PLarmatureCurrent" ) )
		type = ParameterType.PLARMATURE_CURRENT;
	else if ( sType2.equals( "PLfieldCurrent" ) )
		type = ParameterType.PLFIELD_CURRENT;
	else if ( sType2.equals( "Momentary" ) )
		type = ParameterType.MOMENTARY;
	else if ( sType2.equals( "Association" ) )
		type = ParameterType.ASSOCIATION;
	else if ( sType2.equals( "OptionalAssociation" ) )
		type = ParameterType.OPTIONAL_ASSOCIATION;
	else if ( sType2.equals( "AsciiString" ) )
		type = ParameterType.ASCII_STRING;
	else if ( sType2.equals( "EMailAddress" ) )
		type = ParameterType.EMAIL_ADDRESS;
	else if ( sType2.equals( "MooreMachineProg16" ) )
		type = ParameterType.MOORE_MACHINE_PROG16;
	else if ( sType2.equals( "MooreMachineProg8" ) )
		type = ParameterType.MOORE_MACHINE_PROG8;
	else if ( sType2.equals( "CalculatorProgram" ) )
		type = ParameterType.CALCULATOR_PROGRAM;
	else if ( sType2.equals( "ComboLogicProgram" ) )
		type = ParameterType.COMBO_LOGIC_PROGRAM;

	else if ( sType2.equals( "Dummy" ) )
		type = ParameterType.SCALAR_DUMMY;
	else if ( sType2.equals( "BooleanWriteOnly" ) )
		type = ParameterType.BOOLEAN_WRITE_ONLY;
	else if ( sType2.equals( "EnumeratedWriteOnly" ) )
		type = ParameterType.ENUMERATED_WRITE_ONLY;
	else if ( sType2.equals( "AnalogWriteOnly" ) )
		type = ParameterType.ANALOG_WRITE_ONLY;
	else if ( sType2.equals( "ODPspeed" ) )
		type = ParameterType.ODP_SPEED;
	else if ( sType2.equals( "ODPrating" ) )
		type = ParameterType.ODP_RATING;
	else if ( sType2.equals( "ODPmomentary" ) )
		type = ParameterType.ODP_MOMENTARY;
	else if ( sType2.equals( "ODPswFreq" ) )
		type = ParameterType.ODP_SW_FREQ;
	else if ( sType2.equals( "ODP2ramp" ) )
		type = ParameterType.ODP2_RAMP;
	else if ( sType2.equals( "BitField4" ) )
		type = ParameterType.BITFIELD4;
	else if ( sType2.equals( "BitField5" ) )
		type = ParameterType.BITFIELD5;
	else if ( sType2.equals( "BitField8" ) )
		type = ParameterType.BITFIELD8;
	else if ( sType2.equals( "BitField16" ) )
		type = ParameterType.BITFIELD16;
	else if ( sType2.equals( "YaskawaA102" ) )
		type = ParameterType.YASKAWA_A102;
	else if ( sType2.equals( "YaskawaA102B" ) )
		type = ParameterType.YASKAWA_A102B;
	else if ( sType2.equals( "YaskawaA102E" ) )
		type = ParameterType.YASKAWA_A102E;
	else if ( sType2.equals( "YaskawaA102O204" ) )
		type = ParameterType.YASKAWA_A102O204;
	else if ( sType2.equals( "YaskawaC110" ) )
		type = ParameterType.YASKAWA_C110;
	else if ( sType2.equals( "YaskawaC110E" ) )
		type = ParameterType.YASKAWA_C110E;
	else if ( sType2.equals( "YaskawaC601" ) )
		type = ParameterType.YASKAWA_C601;
	else if ( sType2.equals( "YaskawaC601B" ) )
		type = ParameterType.YASKAWA_C601B;
	else if ( sType2.equals( "YaskawaC601C602" ) )
		type = ParameterType.YASKAWA_C601C602;
	else if ( sType2.equals( "YaskawaC601C602E" ) )
		type = ParameterType.YASKAWA_C601C602E;
	else if ( sType2.equals( "YaskawaE301" ) )
		type = ParameterType.YASKAWA_E301;
	else if ( sType2.equals( "YaskawaO103S" ) )
		type = ParameterType.YASKAWA_O103S;
	else if ( sType2.equals( "YaskawaO103O209S" ) )
		type = ParameterType.YASKAWA_O103O209S;
	else if ( sType2.equals( "YaskawaO204" ) )
		type = ParameterType.YASKAWA_O204;
	else if ( sType2.equals( "YaskawaO204E" ) )
		type = ParameterType.YASKAWA_O204E;
	else if ( sType2.equals( "YaskawaO204C601E" ) )
		type = ParameterType.YASKAWA_O204C601E;
	else if ( sType2.equals( "YaskawaO204O209" ) )
		type = ParameterType.YASKAWA_O204O209;
	else if ( sType2.equals( "YaskawaO204O209A102" ) )
		type = ParameterType.YASKAWA_O204O209A102;
	else if ( sType2.equals( "YaskawaO204O209E103A102" ) )
		type = ParameterType.YASKAWA_O204O209E103A102;
	else if ( sType2.equals( "YaskawaO204O209E103A102C601" ) )
		type = ParameterType.YASKAWA_O204O209E103A102C601;
	else if ( sType2.equals( "YaskawaO204O209E301" ) )
		type = ParameterType.YASKAWA_O204O209E301;
	else if ( sType2.equals( "YaskawaO209" ) )
		type = ParameterType.YASKAWA_O209;
	else if ( sType2.equals( "YaskawaO209B" ) )
		type = ParameterType.YASKAWA_O209B;
	else if ( sType2.equals( "YaskawaO209E" ) )
		type = ParameterType.YASKAWA_O209E;
	else if ( sType2.equals( "YaskawaSpecialU103" ) )
		type = ParameterType.YASKAWA_SPECIAL_U103;
	else if ( sType2.equals( "MbmSpeed" ) )
		type = ParameterType.MBM_SPEED;
	else if ( sType2.equals( "MbmConfig" ) )
		type = ParameterType.MBM_CONFIG;
	else if ( sType2.equals( "MbmTimeout" ) )
		type = ParameterType.MBM_TIMEOUT;
	else if ( sType2.equals( "MbmSilence" ) )
		type = ParameterType.MBM_SILENCE;
	else if ( sType2.equals( "Dummy" ) )
		type = ParameterType.SCALAR_DUMMY;
	else
	{
		throw new Exception( "Unknown type " + sType2 );
	}


	// This locale list selects the variant for every localized column that follows on the line:
	// enumerations, legend, interpretation and hover text.
	iLocaleIndex		= findLocaleIndex( t.nextToken() );
	enuml				= parseEnumerations( t.nextToken(), iLocaleIndex );
	ranges				= parseDoubles( t.nextToken(), VERTICAL_TAB_DELIMITER );
	formats				= parseDecimalFormats( t.nextToken(), VERTICAL_TAB_DELIMITER );
	sLegend				=
		splitStrings(
			selectLocaleField( t.nextToken(), iLocaleIndex, GROUP_DELIMITER ),
			VERTICAL_TAB_DELIMITER );
	// An empty legend column yields a zero-length array, so it is replaced by one empty legend.
	if ( sLegend.length == 0 ) sLegend = new String[] { "" };

	sEngineeringInterpretation
						= selectLocaleField( t.nextToken(), iLocaleIndex, GROUP_DELIMITER );
	// Vertical tabs are stripped from the hover text instead of splitting it.
	sHoverText		=
						removeChar(
							selectLocaleField( t.nextToken(), iLocaleIndex, GROUP_DELIMITER ),
							VERTICAL_TAB_CHAR );
	sUnits				= t.nextToken();
	sDisplayValues		= t.nextToken();
	resolution			= Double.parseDouble( t.nextToken() );

		// handling of autoMaximum is different: allow "auto" as string

	final String sAutoMaxima		= t.nextToken();

	// "auto" stores -1, the same value autoMaxima starts with; any other text must parse as a
	// number.
	if ( sAutoMaxima.equals( "auto" ) )
		autoMaxima = -1;
	else
		autoMaxima = Double.parseDouble( sAutoMaxima );

	sProt				= t.nextToken();

	if ( sProt.equals( "Operate" ) )
		prot = Parameter.PROTECTION_OPERATE;
	else if ( sProt.equals( "Engineer" ) )
		prot = Parameter.PROTECTION_ENGINEER;
	else if ( sProt.equals( "Phantom" ) )
		prot = Parameter.PROTECTION_PHANTOM;
	else if ( sProt.equals( "Reserved" ) )
		prot = Parameter.PROTECTION_RESERVED;
	else if ( sProt.equals( "Factory" ) )
		prot = Parameter.PROTECTION_FACTORY;
	else if ( sProt.equals( "Hidden" ) )
		prot = Parameter.PROTECTION_HIDDEN;
	else if ( sProt.equals( "Import" ) )
		prot = Parameter.PROTECTION_IMPORT;
	else if ( sProt.equals( "NoExport" ) )
		prot = Parameter.PROTECTION_NO_EXPORT;
	else if ( sProt.equals( "Dummy" ) )
		prot = Parameter.PROTECTION_DUMMY;
	else
	{
		throw new Exception( "Unknown protection " + sProt );
	}

	// Each bounds column is a vertical-tab list of numbers, where unparsable items become NaN.
	bounds1				= parseDoubles( t.nextToken(), VERTICAL_TAB_DELIMITER );
	bounds2				= parseDoubles( t.nextToken(), VERTICAL_TAB_DELIMITER );
	bounds3				= parseDoubles( t.nextToken(), VERTICAL_TAB_DELIMITER );

	sType			= t.nextToken();

	// Maps the transfer keyword to its transfer constant as listed; an unknown keyword throws.
	if ( sType.equals( "UINT16" ) )
		transferType = Parameter.TRANSFER_DOUBLE;
	else if ( sType.equals( "INT16" ) )
		transferType = Parameter.TRANSFER_RAW;
	else if ( sType.equals( "FLOAT" ) )
		transferType = Parameter.TRANSFER_SCALED;
	else if ( sType.equals( "DOUBLE" ) )
		transferType = Parameter.TRANSFER_BOOL;
	else if ( sType.equals( "UINT16B" ) )
		transferType = Parameter.TRANSFER_ENUM;
	else if ( sType.equals( "HIGH_BYTE" ) )
		transferType = Parameter.TRANSFER_HIGH_BYTE;
	else if ( sType.equals( "LOW_BYTE" ) )
		transferType = Parameter.TRANSFER_ADDITIVE;
	else if ( sType.equals( "NYBBLE_0" ) )
		transferType = Parameter.TRANSFER_BYTE0;
	else if ( sType.equals( "NYBBLE_1" ) )
		transferType = Parameter.TRANSFER_BYTE1;
	else if ( sType.equals( "NYBBLE_2" ) )
		transferType = Parameter.TRANSFER_BYTE2;
	else if ( sType.equals( "NYBBLE_3" ) )
		transferType = Parameter.TRANSFER_BYTE3;
	else if ( sType.equals( "ASCII_STRING" ) )
		transferType = Parameter.TRANSFER_TIME;
	else if ( sType.equals( "BYTE_ARRAY" ) )
		transferType = Parameter.TRANSFER_HEX;
	else if ( sType.equals( "DUMMY" ) )
		transferType = Parameter.TRANSFER_STRING;
	else
	{
		throw new Exception(
			"Unknown transfer type " + sType );
	}

	// Each flag column is true only when its text equals the given phrase exactly; any other text,
	// empty included, gives false.
	bHard				= t.nextToken().equals( "Writable" );
	bSerial				= t.nextToken().equals( "Serial Writable" );
	bTransient			= t.nextToken().equals( "Transient" );
	bIncoming			= t.nextToken().equals( "Incoming Connection Allowed" );
	bOutgoing			= t.nextToken().equals( "Outgoing Connections Allowed" );
	bDefaultOnInit      = t.nextToken().equals( "Default on Hard Initialization" );
	// The bank is what loadParameterRows later matches against row ids to attach this parameter.
	bank				= Integer.parseInt( t.nextToken() );
		//////////
  
	sDirection			= t.nextToken();

		// careful with the spelling
	if (sDirection.equals("Input"))
		direction = Parameter.DIRECTION_INPUT;
	else if (sDirection.equals("Output"))
		direction = Parameter.DIRECTION_OUTPUT;
	else if (sDirection.equals("Internal"))
		direction = Parameter.DIRECTION_INTERNAL;
	else
	{
		throw new Exception(
			"Unknown parameter direction " + sDirection );
	}
		//////////
 
	sGraphicsOrientation   = t.nextToken();

		// careful with the spelling
	if (sGraphicsOrientation.equals("Left"))
		graphicsOrientation = Parameter.ORIENTATION_LEFT;
	else if (sGraphicsOrientation.equals("Right"))
		graphicsOrientation = Parameter.ORIENTATION_RIGHT;
	else if (sGraphicsOrientation.equals("Top"))
		graphicsOrientation = Parameter.ORIENTATION_TOP;
	else if (sGraphicsOrientation.equals("Bottom"))
		graphicsOrientation = Parameter.ORIENTATION_BOTTOM;
	else
	{
		throw new Exception(
			"Unknown graphics orientation type " + sGraphicsOrientation );
	}
		//////////
 
	graphicsX = Double.parseDouble( t.nextToken() );
	graphicsY = Double.parseDouble( t.nextToken() );

		//////////

	if ( t.hasMoreTokens() )
	{
		sMatrix				= t.nextToken();

		if ( sMatrix.equals( "" ) || sMatrix.equals( " " ) )
		{
			matrix = null;
		}
		else
		{
			matrix = parseIntMatrix( sMatrix );
		}

	}

	final Parameter.ParameterInfo pi = new Parameter.ParameterInfo(
		index, type, enuml, ranges, formats, sLegend, sEngineeringInterpretation,  sHoverText,
		sUnits, sDisplayValues, resolution, autoMaxima,
		prot, bounds1, bounds2, bounds3,
		transferType,
		bHard, bSerial, bTransient, bIncoming, bOutgoing, bDefaultOnInit, bank,
		direction, graphicsOrientation,
		graphicsX, graphicsY, matrix );


	return pi;
}

/**
 * Returns the position of the locale in a group-separated list of two-letter language or
 * four-letter language+country codes. A language match with the default locale wins over the "en"
 * fallback, a later language match replaces an earlier one, and a full language and country match
 * ends the search. Returns -1 when neither the default language nor en is found.
 */
private static int findLocaleIndex( final String fieldContainingLocales )
	throws Exception
{
	// locales are two-letter languages or four-letter language+country codes;
	// a language match wins, a full match ends the search, "en" is the fallback

	int locale = -1;

	final String defaultLanguage	= Locale.getDefault().getLanguage();
	final String defaultCountry	= Locale.getDefault().getCountry();

	// An empty field counts 0 tokens and throws below; any other text has at least one entry.
	FieldTokenizer t = new FieldTokenizer( fieldContainingLocales, GROUP_DELIMITER );
	final int nLocales = t.countTokens();
	if ( nLocales == 0 ) throw new Exception( "no locales defined" );

	for ( int i = 0; i < nLocales; i ++ )
	{
		final String localeString = t.nextToken();
		final int n = localeString.length();

		// Empty entries are skipped but still take an index, keeping positions aligned with the
		// text columns.
		if ( n == 0 ) continue;
		if ( n == 2 )
		{
			if ( localeString.equals( defaultLanguage ) )
				locale = i;
			else if ( locale == -1 )
				if ( localeString.equals ("en" ) ) locale = i; // default
		}
		else if ( n == 4 )
		{
			// perfect match, and also use language defaulting

			final String fieldLanguage =
				localeString.substring( 0, 2 );
			final String fieldCountry =
				localeString.substring( 2, 4 );

			if ( fieldLanguage.equals( defaultLanguage ) )
			{
				locale = i;
				// E.g. default de_AT with entries en, deDE, deAT: en gives 0, deDE gives 1, deAT
				// gives 2 and stops, so 2 is returned.
				if ( fieldCountry.equals( defaultCountry ) ) break;
			}
			else if ( locale == -1 )
				if ( fieldLanguage.equals( "en" ) ) locale = i; // default
		}
		else throw new Exception( "bad locale string " + localeString );
	}
	return locale;
}


// pick the entry for the locale index; a field with too few entries is returned whole
private static String selectLocaleField(
	final String fieldContainingTilde,
	final int locale, final String groupDelimiter )
{
	String lField = null;

	final FieldTokenizer t = new FieldTokenizer( fieldContainingTilde, groupDelimiter );

	// E.g. with locale 2 and a field holding only one variant, the whole field is returned
	// unchanged; an empty field with locale 0 returns the empty string.
	if ( locale >= t.countTokens() ) return fieldContainingTilde;

	// Reads up to the wanted variant; with locale -1 the loop does not run and null is returned.
	for ( int i = 0; i <= locale; i++ ) lField = t.nextToken();

	return lField;
}


/**
 * Splits on the delimiter, keeping empty items; an empty or null string gives a zero-length array.
 */
private static String[] splitStrings(
	final String splitString2, final String delimiter )
{
	final FieldTokenizer t = new FieldTokenizer( splitString2, delimiter );
	final int count = t.countTokens();

	final String[] e = new String[count];
	for ( int i = 0; i < count; i++ ) e[i] = t.nextToken();

	return e;
}


/**
 * Parses a delimited list of numbers; an item that is not a number, an empty one included, becomes
 * NaN instead of failing the line.
 */
private static double[] parseDoubles(
	final String parseString, final String delimiter )
		throws Exception
{
	FieldTokenizer t = new FieldTokenizer( parseString, delimiter );
	final int nTokens = t.countTokens();
	final double[] rangelets = new double[nTokens];

	for ( int i = 0; i < nTokens; i++ )
	{
		try
		{
			rangelets[i] = Double.parseDouble( t.nextToken() );
		}
		catch ( final NumberFormatException e )
		{
			rangelets[i] = Double.NaN;
		}
	}

	return rangelets;
}


/**
 * Unlike parseDoubles, any unparsable item throws NumberFormatException.
 */
private static int[] parseInts(
	final String parseString, final String delimiter )
		throws Exception
{
	FieldTokenizer t = new FieldTokenizer( parseString, delimiter );
	final int nTokens = t.countTokens();
	final int[] rangelets = new int[nTokens];

	for ( int i = 0; i < nTokens; i++ )
	{
		rangelets[i] = Integer.parseInt( t.nextToken() );
	}

	return rangelets;
}


/**
 * Each item is a DecimalFormat pattern; an invalid pattern throws IllegalArgumentException from
 * the DecimalFormat constructor.
 */
private static DecimalFormat[] parseDecimalFormats(
	final String toParse, final String delimiter )
		throws Exception
{
	final FieldTokenizer ft = new FieldTokenizer( toParse, delimiter );
	final int nTokens = ft.countTokens();
	final DecimalFormat[] decimalFormats = new DecimalFormat[nTokens];

	for ( int i = 0; i < nTokens; i++ )
		decimalFormats[i] = new DecimalFormat( ft.nextToken() );
	return decimalFormats;
}


// rows are separated by vertical tabs, values by spaces; "*" stands for Integer.MIN_VALUE

private static int[][] parseIntMatrix( final String toParse )
	throws Exception
{
	// E.g. "1 2", a vertical tab, then "3 *" gives the rows {1, 2} and {3, Integer.MIN_VALUE};
	// rows may differ in length.
	FieldTokenizer t = new FieldTokenizer( toParse, VERTICAL_TAB_DELIMITER );
	final int nTokens = t.countTokens();
	final int[][] rangelets = new int[nTokens][];

	for ( int i = 0; i < nTokens; i++ )
	{
		FieldTokenizer t2 = new FieldTokenizer( t.nextToken(), " " );

		final int nTokens2 = t2.countTokens();
		final int[] rangelets2 = new int[nTokens2];
		for ( int j = 0; j < nTokens2; j++ )
		{
			final String token = t2.nextToken();

			if ( token.equals( "*" ) )
				rangelets2[j] = Integer.MIN_VALUE;
			else
				rangelets2[j] = Integer.parseInt( token );
		}
		rangelets[i] = rangelets2;
	}

	return rangelets;
}



/**
 * Builds an EnumMapping from the chosen locale variant. E.g. "0=Off", a vertical tab, then "1=On"
 * gives the entries (0.0, Off) and (1.0, On); a null variant returns null and an empty one gives a
 * mapping with no entries.
 */
private static Parameter.EnumMapping parseEnumerations(
	final String parseString, final int iLocaleIndex )
	throws Exception
{
	// entries are "value=label" pairs separated by vertical tabs

	String enumString = selectLocaleField( parseString, iLocaleIndex, GROUP_DELIMITER );

	if ( enumString == null ) return null;

	final FieldTokenizer t = new FieldTokenizer( enumString, VERTICAL_TAB_DELIMITER );
	final Parameter.EnumMapping.EnumEntry[] entry = new Parameter.EnumMapping.EnumEntry[t.countTokens()];

	for ( int i = 0; i < entry.length; i++ )
	{
		final String parseElement = t.nextToken();
		FieldTokenizer t2 = new FieldTokenizer( parseElement, "=" );
		// A label containing = splits into more than two parts and is rejected along with a
		// missing =.
		if ( t2.countTokens() != 2 )
		{
			throw new Exception(
				"bad entry in enumerations [" + parseElement + "]; (" +
				parseString + "); index = " + iLocaleIndex );
		}
		final double	doubleValue = Double.parseDouble( t2.nextToken() );
		final String	stringValue = t2.nextToken();
		entry[i] = new Parameter.EnumMapping.EnumEntry( doubleValue, stringValue );
	}

	return new Parameter.EnumMapping( entry );
}




/**
 * Returns value with every occurrence of removedOne dropped; value must not be null.
 */
private static String removeChar( final String value, final char removedOne )
{
	StringBuffer buffer = new StringBuffer();
	final char[] chars = value.toCharArray();

	for ( int i = 0; i < chars.length; i++ )
		if ( chars[i] != removedOne ) buffer.append( chars[i] );

	return buffer.toString();
}




// load the file containing the type/parameters/availability map
public static HashMap loadType08Availability()
{
	// Keyed by bank. A line with only bank and block type maps to a ParameterMask, and a longer
	// line maps to a ParameterFilter built from four space-separated int lists; a later line for
	// the same bank replaces the earlier entry.
	final HashMap paramAvail = new HashMap();

	try
	{
		BufferedReader reader = null;
		try
		{
			reader =
				new BufferedReader(
					new InputStreamReader(
						FileUtilities.class.
							getClassLoader().
								getResourceAsStream(
									"com/evlalix/dw1/tools/data/type08avail.txt" ),
						"UTF-8" ));

			String line	= null;
			while ( (line = reader.readLine()) != null )
			{
				// StringTokenizer skips empty fields, unlike FieldTokenizer, so consecutive tabs
				// count as one separator here.
				final StringTokenizer entry = new StringTokenizer( line, "\t" );
				final int iBank = Integer.parseInt( entry.nextToken() );
				final int iFunctionBlockType = Integer.parseInt( entry.nextToken() );


				// When anything follows the type, four more list columns are required, or
				// nextToken throws and loading stops.
				if (entry.hasMoreTokens())
				{
					final DeviceYaskawaF7.ParameterFilter t08avail =
						new DeviceYaskawaF7.ParameterFilter(
							iBank,
							iFunctionBlockType,
							parseIntList( entry.nextToken() ),
							parseIntList( entry.nextToken() ),
							parseIntList( entry.nextToken() ),
							parseIntList( entry.nextToken() ) );

					paramAvail.put( new Integer( iBank ), t08avail );
				}
				else
				{
					paramAvail.put( new Integer( iBank ),
						new DeviceYaskawaF7.ParameterMask( iBank, iFunctionBlockType ) );
				}
			}
		}
		finally
		{
			if ( reader != null ) reader.close();
		}
	}
	catch (Exception e)
	{
		Toolbox.showException( e );
	}

	return paramAvail;
}


/**
 * Parses space-separated integers; a string that is empty or only spaces returns null rather than
 * an empty array.
 */
private static int[] parseIntList( final String parseable )
	throws Exception
{
	final StringTokenizer s = new StringTokenizer( parseable, " " );

	int ii = s.countTokens();
	if ( ii == 0 ) return null;

	final int[] intList = new int[ii];
	for ( ii = 0; ii < intList.length; ii++)
	{
		intList[ii] = Integer.parseInt( s.nextToken() );
	}

	return intList;
}


/**********************/
/* Tokenizer that keeps empty fields between delimiters */
/**********************/

public static class FieldTokenizer
{
	/**
	 * Splits text on a single character, returning the empty strings between adjacent delimiters;
	 * e.g. "a", tab, tab, "b" gives "a", "" and "b".
	 */
	private String text;
	private char delimiter;
	/**
	 * Index of the delimiter that ended the last token, starting at -1; Integer.MAX_VALUE marks
	 * that the final token has been returned.
	 */
	private int position = -1;

	protected FieldTokenizer( final String text, final String delimiter )
	{
		this.text = text;
		// Only the first character of the delimiter string is used.
		this.delimiter = delimiter.charAt( 0 );
	}

	public String nextToken() throws NoSuchElementException
	{
		// After the final token, further calls throw instead of returning empty strings.
		if ( position == Integer.MAX_VALUE )
		{
			throw new NoSuchElementException(text);
		}

		final int newPosition = position;
		// Searches from just past the previous delimiter; if none is found, the rest of the text
		// is the final token.
		position = text.indexOf( delimiter, newPosition + 1 );
		if ( position == -1 )
		{
			// final position
			position = Integer.MAX_VALUE;
			return text.substring( newPosition + 1 );
		}

		return text.substring( newPosition + 1, position );
	}

	/**
	 * Counts all tokens in the text, the number of delimiters plus one, regardless of how many
	 * were already read. Null or empty text counts 0, although nextToken on empty text still
	 * returns one empty token.
	 */
	public int countTokens()
	{
		if ( text == null || text.equals( "" ) ) return 0;

		int count = 1;
		int nextPos = -1;

		while ( (nextPos = text.indexOf( delimiter, nextPos + 1 )) != -1 )
			count++;

		return count;
	}

	/**
	 * True until the final token has been returned, so it is true for a fresh tokenizer even on
	 * empty text.
	 */
	public boolean hasMoreTokens()
 	{
		return position != Integer.MAX_VALUE;
	}
}

}
