/*
 * Static registry of the panel page tiles and link tiles of all devices, plus the set of unlocked
 * keys that decides which of them are shown. UserData events sent through postEvent are handled on
 * the Swing event thread, where registerData swaps in a device's current pages and links, and
 * listeners then receive a type 33 event; key changes and removals fire the same type. Visibility
 * queries return fresh copies filtered by each device's firmware unit key, which buildReport sorts
 * and formats and addMissingLinks uses to prune links whose page is gone.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.panel.PanelTile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Maintains info about all the known panels.
 */
public abstract class PanelRegistry {

	private static final boolean debugLogging = false;

	private static ArrayList panelTiles = new ArrayList(); //of UserData.PanelTileD

	private static ArrayList links = new ArrayList(); // of UserData.ScalableTile

	/**
	 * Unlocked firmware unit keys; a device whose unit key is empty needs none.
	 */
	private static HashSet panelKeys = new HashSet(); //of String keys

	/**
	 * Dispatcher named "PanelData" through which every registry change reaches listeners.
	 */
	private static DEvent.EventDispatcher notifier = new DEvent.EventDispatcher("PanelData");

	/**
	 * Returns a list of UserData.PanelTileD tiles for pages shown in unlocked panels.
	 */
	public static ArrayList getVisibleTiles() {
		// Builds a new list under the panelTiles lock, so callers can iterate or modify it freely.
		ArrayList out = new ArrayList();
		synchronized (panelTiles) {
			for (Iterator it = panelTiles.iterator(); it.hasNext();) {
				UserData.PanelTileD tile = (UserData.PanelTileD) it.next();
				Device dev = tile.getDevice();
				if (dev == null) {
					continue;
				}
				Firmware fw = dev.getFirmware();
				if (fw == null) {
					continue;
				}
				String key = fw.getUnit();
				// An empty unit key counts as shared and is always shown; otherwise the key must
				// be unlocked, and the tile must also pass isTileAvailable.
				if (key.length() == 0 || panelKeys.contains(key)) {//either a shared panel or unlocked
					if (isTileAvailable(dev, tile)) {
						out.add(tile);
					}
				}
			}
		}
		return out;
	}

	/**
	   * Returns true if the device itself supports panels or the tile is supported.
	   */
	  public static boolean isTileAvailable(Device d, UserData.PanelTileD tile)
	  {
		  // A device whose settings report an operating panel makes all its tiles available;
		  // otherwise each tile is judged by PanelTile.isSupported.
		  if(d.hasSettings() && d.getSettings().hasOpPanel())
			  return true;

		  if(PanelTile.isSupported(tile))
			  return true;

		  return false;
	  }



	/**
	 * Returns a list of UserData.ScalableTile for the links shown in the panels.
	 */
	public static ArrayList getVisibleLinks() {
		ArrayList out = new ArrayList();
		synchronized (links) {
			for (Iterator it = links.iterator(); it.hasNext();) {
				UserData.ScalableTile tile = (UserData.ScalableTile) it.next();
				Device dev = tile.getDevice();
				if (dev == null) {
					continue;
				}
				Firmware fw = dev.getFirmware();
				if (fw == null) {
					continue;
				}
				String key = fw.getUnit();
				// Links follow the same key rule as tiles but skip the availability check.
				if (key.length() == 0 || panelKeys.contains(key)) {//either a shared panel or unlocked
					out.add(tile);
				}
			}
		}
		return out;
	}

	/**
	 * Returns true if this device has been unlocked
	 */
	public static boolean isUnlocked(Firmware fw) {
		String key = fw.getUnit();
		return (key.length() == 0 || panelKeys.contains(key));
	}

	/**
	 * Returns the link to the page with specified number and title
	 *
	 */
	public static UserData.ScalableTile findLink(int pageNo, String textTitle) {
		if (textTitle == null) {
			return null;
		}
		synchronized (links) {
			for (Iterator it = links.iterator(); it.hasNext();) {
				UserData.ScalableTile tile = (UserData.ScalableTile) it.next();
				// Matches by page number and firmware description, ignoring key visibility; the
				// first match in registration order wins.
				if (tile.getPage() == pageNo) {
					Device dev = tile.getDevice();
					if (dev == null) {
						continue;
					}
					Firmware fw = dev.getFirmware();
					if (fw == null) {
						continue;
					}
					if (textTitle.equals(fw.getDescription())) {
						return tile; //OK to return even if hidden
					}
				}
			}
		}
		return null;

	}

	public static String getPageTitle(int pageNo) {
		// Page 0 is the home page; any other page gets the link label followed by its number, e.g.
		// page 3 gives that label plus "3".
		return pageNo == 0 ? Toolbox.getString("PANEL_HOME") : Toolbox.getString("PANEL_TILE_LINK") + pageNo;
	}

	public static boolean hasLink(int pageNo, String textTitle) {
		return findLink(pageNo, textTitle) != null;
	}

	public static String getLinkLabel(int pageNo, String textTitle) {
		UserData.ScalableTile tile = findLink(pageNo, textTitle);
		if (tile != null) {
			return tile.getName();
		} else {
			return getPageTitle(pageNo);
		}
	}

	/**
	 * Removes the pages and links of the device.
	 */
	  public static void removeDeviceEntries(Device dev)
	  {
		    UserData ud = dev.getUserData();
		    if(ud != null)
		    {
		      boolean modified = false;

		      synchronized(panelTiles)
		      {
		          // The non-short-circuit |= lets both lists be cleaned; listeners hear of it only
		          // if either list actually lost an element.
		          modified |= panelTiles.removeAll(ud.getPages());
		      }
		      synchronized(links)
		      {
		          modified |= links.removeAll(ud.getTiles());
		      }

		      if(modified) notifyListeners(new DEvent("PanelData", 33));
		    }
	  }

	  /**
	   * Checks if a corresponding panel tile exists.
	   */
	  public static boolean hasParameterTile(Parameter p)
	  {
	    // Only visible tiles count, so a parameter used only by a tile of a locked panel is
	    // reported as having none.
	    ArrayList visibleTiles = getVisibleTiles();

	    for(Iterator i = visibleTiles.iterator();i.hasNext();)
	    {
	    	UserData.PanelTileD tile = (UserData.PanelTileD) i.next();
	      if(tile.getDevice().equals(p.device) && tile.usesParameter(p)) return true;
	    }

	    return false;
	  }



	   /**
	     * Handles the visible links for which no visible page tile exists.
	     */
	  public static void addMissingLinks() throws Exception
	  {
		// Both lists are copies, so removeLink below can shrink the registry while these loops run
		// without disturbing them.
		ArrayList pageTiles = getVisibleTiles();

		ArrayList allLinks = getVisibleLinks();

		for(Iterator i=allLinks.iterator();i.hasNext();)
		{
			UserData.ScalableTile lnk = (UserData.ScalableTile) i.next();
			Device d = lnk.getDevice();
		    if(d == null) continue;
		    UserData ud = d.getUserData();
		    if(ud == null) continue;

		    String pageTitle = d.getFirmware().getDescription();
		    boolean found = false;
		    //
		    for(Iterator j=pageTiles.iterator();j.hasNext();)
		    {
		    	UserData.PanelTileD tile = (UserData.PanelTileD) j.next();
		      // A link is kept when some visible tile shares its firmware description and either
		      // has the link's page or is a type 2 tile whose id equals that page.
		      if(   pageTitle.equals(tile.getDevice().getFirmware().getDescription())  &&
		             (   (tile.getPage() == lnk.getPage())
		              || ((tile.getType() == 2) && (tile.getId() == lnk.getPage()))
		             )
		       )
		      {
		        found = true;
		        break;
		      }
		    }
		    //
		    if(!found)
		    {
	            // The page name is dropped from the user data and written to the device before the
	            // link leaves the registry; if the write throws, the method stops and this link
	            // stays registered.
	            ud.removePanelPageName(lnk);
	            ud.writeToDevice();
		        removeLink(lnk);
		    }
		}
	  }

	/**
	 * Replaces the registered pages and links of the data's device.
	 */
	private static void registerData(UserData ud) {
		// In restricted mode data from an inaccessible device is not registered at all, leaving
		// that device's earlier entries in place.
		if(Capabilities.isRestricted() && !ud.getDevice().isAccessible())
			return;

		synchronized (panelTiles) {
			for (Iterator it = panelTiles.iterator(); it.hasNext();) {
				UserData.PanelTileD pd1 = (UserData.PanelTileD) it.next();
				// Old entries are matched by device identity, not equals, and then replaced by the
				// data's current pages.
				if (pd1.getDevice() == ud.getDevice())
					it.remove();
			}
			panelTiles.addAll(ud.getPages());
		}

		synchronized (links) {
			for (Iterator it = links.iterator(); it.hasNext();) {
				UserData.ScalableTile pd1 = (UserData.ScalableTile) it.next();
				if (pd1.getDevice() == ud.getDevice())
					it.remove();
			}
			links.addAll(ud.getTiles());
		}
	}

	private static void removeLink(UserData.ScalableTile lnk)
	{
		synchronized (links) {
			links.remove(lnk);
		}
	}

	/**
	 * Handles the event on the event dispatch thread.
	 */
	public static void postEvent(final DEvent event) {
		// Runs at once when already on the event thread and otherwise queues the call, so registry
		// updates and listener calls made this way happen on that thread.
		if (SwingUtilities.isEventDispatchThread())
			handleEvent(event);
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleEvent(event);
				}
			});

	}

	/**
	 * Forwards the event or registers the data of its source.
	 */
	private static void handleEvent(DEvent event) {
		if (debugLogging)
			System.out.println("PanelData handle event: " + event);
		// Type 22 is passed on unchanged; types 33 to 35 carry a UserData source whose data is
		// registered and then announced as a type 33 registry event; other types are ignored.
		switch (event.getType()) {
		case 22:
			notifyListeners(event);
			break;
		case 33:
		case 34:
		case 35: {
			UserData ud = (UserData) event.getSource();
			registerData(ud);
			notifyListeners(new DEvent("PanelData", 33));
		}
		break;
		}
	}

	public static void addListener(DEvent.EventListener2 listener) {
		if (debugLogging)
			System.out.println("PanelData registering listener: " + listener);
		notifier.addListener(listener);
	}

	public static void removeListener(DEvent.EventListener2 listener) {
		if (debugLogging)
			System.out.println("PanelData unregistering listener: " + listener);
		notifier.removeListener(listener);
	}

	private static void notifyListeners(DEvent event) {
		if (debugLogging)
			System.out.println("PanelData notifying listeners: " + event);
		notifier.fireEvent(event);
	}

	/**
	 * Registers a key with the registry, thus making some panels visible
	 */
	public static boolean addKey(String key) {
		// A duplicate key returns false and fires no event.
		boolean out = panelKeys.add(key);
		if (out)
			notifyListeners(new DEvent("PanelData", 33));
		return out;
	}

	/**
	 * Clears a previously unlocked key
	 */
	public static boolean removeKey(String key) {
		boolean out = panelKeys.remove(key);
		if (out)
			notifyListeners(new DEvent("PanelData", 33));
		return out;
	}

	/**
	 * Clears all unlocked keys
	 */
	public static void clearKeys() {
		if (!panelKeys.isEmpty()) {
			panelKeys.clear();
			notifyListeners(new DEvent("PanelData", 33));
		}
	}

	public static boolean hasKey(String key) {
		return panelKeys.contains(key);
	}

	/**
	 * Loads the previously entered keys
	 */
	public static void loadKeys() throws Exception {
		String raw = Toolbox.prefs.get("panel-keys", "");
		// Keys are stored encoded and separated by whitespace; an empty or missing preference
		// loads nothing, and keys already present stay.
		StringTokenizer tokens = new StringTokenizer(raw);
		while (tokens.hasMoreTokens())
			panelKeys.add(Capabilities.decodeKey(tokens.nextToken()));
	}

	public static void saveKeys() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = panelKeys.iterator(); it.hasNext();) {
			// Each encoded key is followed by a space, which the whitespace tokenizer in loadKeys
			// skips, so the round trip holds as long as encoded keys contain no whitespace.
			sb.append(Capabilities.encodeKey((String) it.next())).append(" ");
		}
		Toolbox.prefs.put("panel-keys", sb.toString());
	}

	private static final Comparator sortOrder = new Comparator() { //of UserData.DeviceRef
		public int compare(Object obj1, Object obj2) {
		  UserData.DeviceRef pd1 = (UserData.DeviceRef) obj1;
		  UserData.DeviceRef pd2 = (UserData.DeviceRef) obj2;
		  // Orders by firmware description with the locale collator, then by Device.ORDER, then by
		  // page; two page tiles on the same page go by Y then X, while any same-page pair
		  // involving a link stays equal.
		  int res = Collator.getInstance().compare(pd1.getDevice().getFirmware().getDescription(), pd2.getDevice().getFirmware().getDescription());
		  if(res == 0)
		  {
		    res = Device.ORDER.compare(pd1.getDevice(), pd2.getDevice());
		    if(res == 0)
		    {
		      if(pd1.getPage() > pd2.getPage())
		        res = 1;
		      else if(pd1.getPage() < pd2.getPage())
		        res = -1;
		      else if(pd1 instanceof UserData.PanelTileD && pd2 instanceof UserData.PanelTileD)
		      {
		    	  UserData.PanelTileD pv1 = (UserData.PanelTileD) pd1;
		    	  UserData.PanelTileD pv2 = (UserData.PanelTileD) pd2;
		        if(pv1.getY() > pv2.getY())
		          res = 1;
		        else if(pv1.getY() < pv2.getY())
		          res = -1;
		        else if(pv1.getX() > pv2.getX())
		          res = 1;
		        else if(pv1.getX() < pv2.getX())
		          res = -1;
		      }
		    }
		  }
		  return res;
		}
	};


	/**
	 * Generates a text report
	 * @return String
	 */
	public static String buildReport() {

	  StringBuffer out = new StringBuffer();
	  ArrayList allTiles = getVisibleLinks();
	  allTiles.addAll(getVisibleTiles());
	  // Collections.sort is stable and links are added first, so on equal keys links come before
	  // page tiles.
	  Collections.sort(allTiles, sortOrder);

	  String panelName = null;
	  Device prevDevice = null;
	  int prevPageIdx = -1;

	  for(Iterator i=allTiles.iterator();i.hasNext();)
	  {
		  UserData.DeviceRef pd = (UserData.DeviceRef) i.next();
		String curPanelName = pd.getDevice().getFirmware().getDescription();
	    // A new description starts a panel section underlined with asterisks of the title's length
	    // and resets the device and page trackers, so a device is announced again under each
	    // panel.
	    if(!curPanelName.equals(panelName))
	    {
	      panelName = curPanelName;
	      prevDevice = null;
	      prevPageIdx = -1;
	      out.append("\n\n");
	      String title = Toolbox.getString("OP_PANEL_NAME")+" \""+panelName+"\"";
	      out.append(title);
	      out.append("\n");
	      for(int j=0;j<title.length();j++)
	        out.append('*');
	      out.append("\n");
	    }
	    Device curDevice = pd.getDevice();
	    // Each device gets a title underlined with equals signs and restarts page tracking.
	    if(!curDevice.equals(prevDevice))
	    {
	      prevDevice = curDevice;
	      prevPageIdx = -1;
	      out.append("\n");
	      String title = prevDevice.toString();
	      out.append(title);
	      out.append("\n");

	      for(int j=0;j<title.length();j++)
	        out.append('=');
	      out.append("\n");
	    }
	    int curPageIdx = pd.getPage();
	    if(prevPageIdx != curPageIdx)
	    {
	      prevPageIdx = curPageIdx;
	      out.append("\n");
	      // The page header is written only when the first item of a page is a tile; a link that
	      // opens the page suppresses it for the tiles that follow on that page.
	      if(!(pd instanceof UserData.ScalableTile))
	      {
	        out.append(Toolbox.getString("PAGE"));
	        out.append(" ");
	        out.append(prevPageIdx);
	        out.append("\n-------\n");
	      }
	    }
	    out.append(pd.getDescription());
	    out.append("\n");
	  }

	  return out.toString();
	}

}
