/*
 * Shows the license RTF text in a read-only editor pane whose preferred viewport size the caller
 * supplies. A static loader reads the license resource for the default locale's language, falls
 * back to English, and caches the text for the superclass constructor.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.Locale;

import javax.swing.JEditorPane;
import javax.swing.Scrollable;

/**
 * Custom viewer class that presents our RTF-formatted license text,
 * in the language of the current locale where available.
 */
public class LicenseViewer
	extends JEditorPane
	implements Scrollable
{
	private Dimension preferredSize;
	private static final String resourcePrefix = "com/evlalix/dw1/tools/data/";
	private static final String licenseSuffix = "_license.rtf";
	private static final String englishLicensePath = resourcePrefix + "en" + licenseSuffix;
	/**
	 * Filled by the first successful load, so later viewers reuse the cached text instead of
	 * rereading the resource.
	 */
	private static String licenseText = null;
	
	public LicenseViewer(Dimension d)
	{
		super("text/rtf", loadLicenseText());
		preferredSize = d;
		setEditable(false);
	}
	
	public Dimension getPreferredScrollableViewportSize()
	{
		return preferredSize;
	}
	
	public int getScrollableUnitIncrement(Rectangle visibleRect,
										  int orientation,
										  int direction)
	{
		// Fixed pixel steps, the same for both orientations and directions.
		return 20;	
	}
	
	public int getScrollableBlockIncrement(Rectangle visibleRect,
		                                   int orientation,
										   int direction)
	{
		return 100;
	}
	
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}
	
	/**
	 * Tracking width but not height wraps lines to the viewport and leaves only vertical
	 * scrolling.
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		return true;	
	}
	
	private static String loadLicenseText()
	{
		while (licenseText == null)
		{
			try
			{
				InputStream is;
				
				// First try to get a language-specific file for our 
				// current locale. If that's not found, fall back to English.
				is = Toolbox.class.getClassLoader().getResourceAsStream(
					resourcePrefix + Locale.getDefault().getLanguage() + licenseSuffix);

				// No resource for this language, for example resourcePrefix + "fr_license.rtf", so
				// the English file is tried.
				if (is == null)
					is = Toolbox.class.getClassLoader().getResourceAsStream(englishLicensePath);
				if (is == null)
					throw new Exception("unable to open license resource file");

				StringBuffer buf = new StringBuffer();
				try
				{
					byte[] b = new byte[4096];
					int bytes;
					// Each chunk is decoded with the platform default charset, using only the
					// bytes this read filled.
					while ((bytes = is.read(b)) != -1)
						buf.append(new String(b, 0, bytes));
				}
				finally
				{
					if (is != null)
						is.close();
				}
				licenseText = buf.toString();
			}
			catch (Exception e)
			{
				Toolbox.showException(e);
			}
		}
		
		return licenseText;
	}
}
