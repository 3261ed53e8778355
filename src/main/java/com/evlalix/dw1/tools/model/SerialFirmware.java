/*
 * Stores a device's name, group, panel name and panel key as length-prefixed UTF-8 strings in a
 * 256-byte header, followed by an 8192-byte user data segment. Each setter writes into the header,
 * sets a change flag and calls saveBackingStore. That rewrites the whole file when one is
 * attached, and otherwise marks the firmware in-memory only. The flags become device events only
 * when notifyChanges runs, which getMode and reset trigger. exportTo attaches a file, and a static
 * list of recently used files, persisted in preferences, feeds BackingStoreChooser.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.DMenuItem;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JComboBox;

/**
 * Firmware for devices which don't reply across the network.  The header and user data are held in memory and, when a
 * backing store file is set, written to that file on every change.
 */
public class SerialFirmware extends Firmware
{
  //! Size of header structure in bytes
  private static final int HEADER_SIZE = 256;

  //! Size of data segment in bytes
  private static final int DATA_SIZE = 8192;

  //! Legacy numeric group offset
  private static final int LEGACY_GROUP_OFFSET = 0;

  //! Name length offset
  private static final int NAME_LENGTH_OFFSET = 1;

  //! Group length offset
  private static final int GROUP_OFFSET = 168;

  //! Panel name length offset
  private static final int PANEL_NAME_OFFSET = 212;

  //! Panel key length offset
  private static final int PANEL_KEY_OFFSET = 234;

  //! Character set for the data in the header
  private static final String CHARSET = "UTF-8";

  /**
   * Header layout from these limits: name bytes 2..80, group bytes 169..211, panel name bytes
   * 213..233 and panel key bytes 235..255, so the last field ends exactly at byte 255.
   */
  private static final int MAX_NAME_LENGTH = 79;
  private static final int MAX_GROUP_LENGTH = 44;
  private static final int MAX_PANEL_NAME_LENGTH = 22;
  private static final int MAX_PANEL_KEY_LENGTH = 22;


  /**
   * Null means no file is attached; saves then only mark the firmware in-memory only.
   */
  private File backingStore = null;

  /**
   * Set by the setters and by loadBackingStore, cleared one by one in notifyChanges.
   */
  private boolean nameChanged = false;
  private boolean groupChanged = false;
  private boolean panelNameChanged = false;
  private boolean panelKeyChanged = false;
  private boolean dataChanged = false;

  private byte[] header = new byte[HEADER_SIZE];
  private byte[] data = new byte[DATA_SIZE];

  private UserData userData;

  /**
   * Becomes true when a save happens with no file attached, and false once a file has been written
   * or read.
   */
  private boolean inMemoryOnly = false;


  // ====================================================================
  // STATIC ACCESSORS
  // ====================================================================

  private static final String RECENT_FILES_KEY = "recent-graphic-data-files";
  private static final String TAB_SEPARATOR = "\t";
  /**
   * Static and shared by every instance and by BackingStoreChooser, whose item indices depend on
   * its order.
   */
  private static ArrayList recentFiles = new ArrayList();

  static
  {
    // Loads the tab-separated paths saved by saveRecentFiles, keeping only files that still exist.
    StringTokenizer tok = new StringTokenizer(Toolbox.prefs.get(RECENT_FILES_KEY, ""), TAB_SEPARATOR);
    while (tok.hasMoreTokens())
    {
      try
      {
        File f = new File(tok.nextToken());

        if (f.exists())
        {
          recentFiles.add(f);
        }
      }
      catch (Exception e)
      {
        Toolbox.logException(e);
      }
    }
  }

  protected SerialFirmware(Device device, int type) throws Exception
  {
    super(device, type);
    this.userData = new UserData1000(this);
  }

  public String toString()
  {
    return "SerialFirmware " + device;
  }

  public int getParamCount()
  {
    return 0;
  }

  public String getModelName()
  {
    String str = null;

    try
    {
      // The length byte is masked to 0..255; a length of 0 or above 79 gives null rather than
      // text.
      int len = header[NAME_LENGTH_OFFSET] & 0xFF;

      if (len > 0 && len <= MAX_NAME_LENGTH)
      {
        str = new String(header, NAME_LENGTH_OFFSET + 1, len, CHARSET);
      }
    }
    catch (Exception e)
    {
      Toolbox.logException(e);
    }

    return str;
  }

  /**
   * Set the name. If the name is blank, set the length of the stored name to 0.
   *
   * @throws Exception string is too long to fit
   */
  public void setModelName(String s) throws Exception
  {
    // Blanking only zeroes the length byte; the old bytes stay but are never read.
    if (s.equals(""))
    {
      // Blank out the name
      header[NAME_LENGTH_OFFSET] = 0;
    }
    else
    {
      byte stringData[] = s.getBytes(CHARSET);

      // The limit counts UTF-8 bytes, not characters: 40 two-byte characters make 80 bytes and are
      // rejected.
      if (stringData.length > MAX_NAME_LENGTH)
      {
        throw new Exception(Toolbox.getString("ERR_NAME_TOO_LONG"));
      }

      //
      // Store the name and the length of the name
      //
      header[NAME_LENGTH_OFFSET] = (byte) stringData.length;
      // Offset 2 is directly after the length byte at offset 1; any longer earlier name beyond the
      // new length is left in place but ignored by the length-driven read.
      System.arraycopy(stringData, 0, header, 2, stringData.length);
    }

    // The file is written now; listeners hear of the change only in the next notifyChanges.
    nameChanged = true;
    saveBackingStore();
  }

  public String getSerial()
  {
    return null;
  }

  public void setValue(String value, boolean onSort) throws Exception
  {
    // Nothing to set
  }

  public boolean supportsPolling()
  {
    return true;
  }

  /**
   * Return the group as a string. A non-zero legacy numeric group takes precedence over the stored group string.
   */
  public String getLabel()
  {
    String result = "0";

    try
    {
      // Examples: legacy byte 5 with group string "Lobby" gives "5"; legacy 0 with "Lobby" gives
      // "Lobby"; legacy 0 with no string gives "0".
      int group = header[LEGACY_GROUP_OFFSET] & 0xFF;
      String byteModel = Integer.toString(group);

      // Read the group string, if its length is in range
      int len = header[GROUP_OFFSET] & 0xFF;
      // A stored length of 44 or more is not read, so the result stays "0" unless the legacy byte
      // is non-zero.
      if (len > 0 && len < MAX_GROUP_LENGTH)
      {
        result = new String(header, GROUP_OFFSET + 1, len, CHARSET);
      }

      if (len == 0)
      {
        // No group string stored, use the legacy value
        result = byteModel;
      }
      else if (group != 0 && !result.equals(byteModel))
      {
        // A non-zero legacy group wins over a differing group string
        result = byteModel;
      }
    }
    catch (Exception e)
    {
      Toolbox.logException(e);
    }

    return result;
  }

  /**
   * Set the group label on this object. A numeric label is also stored in the legacy group field.
   *
   * @throws Exception label is too long to store in the given area
   */
  public synchronized void setLabel(String label) throws Exception
  {
    if (label.equals(""))
    {
      header[GROUP_OFFSET] = 0;
    }
    else
    {
      byte groupData[] = label.getBytes(CHARSET);

      // Allows at most 43 bytes, one fewer than the constant, whereas the name check allows
      // exactly 79.
      if (groupData.length >= MAX_GROUP_LENGTH)
      {
        throw new Exception(Toolbox.getString("ERR_GROUP_TOO_LONG"));
      }

      //
      // Store the group and the length of the group
      //
      header[GROUP_OFFSET] = (byte) groupData.length;
      System.arraycopy(groupData, 0, header, GROUP_OFFSET + 1, groupData.length);
    }

    //
    // Legacy group field
    //
    header[LEGACY_GROUP_OFFSET] = (byte) 0;
    try
    {
      // The cast keeps the low 8 bits, so "300" stores 44 and "-1" reads back as 255 through the
      // 0xFF mask.
      header[LEGACY_GROUP_OFFSET] = (byte) Integer.parseInt(label);
    }
    catch (NumberFormatException e)
    {
    }

    groupChanged = true;
    saveBackingStore();
  }

  public boolean hasClock()
  {
    return true;
  }

  public String getDescription()
  {
    String str = "";
    try
    {
      // Returns an empty string when unset, whereas getModelName returns null in that case.
      int len = header[PANEL_NAME_OFFSET] & 0xFF;

      if (len > 0 && len < MAX_PANEL_NAME_LENGTH)
      {
        str = new String(header, PANEL_NAME_OFFSET + 1, len, CHARSET);
      }
    }
    catch (Exception e)
    {
      Toolbox.logException(e);
    }

    return str;
  }

  /**
   * Set the panel name for this object.
   *
   * @throws Exception string is too long to fit
   */
  public synchronized void setDescription(String s) throws Exception
  {
    if (s.equals(""))
    {
      // Blank out the name
      header[PANEL_NAME_OFFSET] = 0;
    }
    else
    {
      byte stringData[] = s.getBytes(CHARSET);

      // At most 21 bytes fit before the panel key length byte at offset 234.
      if (stringData.length >= MAX_PANEL_NAME_LENGTH)
      {
        throw new Exception(Toolbox.getString("ERR_PANEL_NAME_TOO_LONG"));
      }

      //
      // Store the name and the length of the name
      //
      header[PANEL_NAME_OFFSET] = (byte) stringData.length;
      System.arraycopy(stringData, 0, header, PANEL_NAME_OFFSET + 1, stringData.length);
    }

    panelNameChanged = true;
    saveBackingStore();
  }

  public String getUnit()
  {
    String str = "";
    try
    {
      int len = header[PANEL_KEY_OFFSET] & 0xFF;

      if (len > 0 && len < MAX_PANEL_KEY_LENGTH)
      {
        str = new String(header, PANEL_KEY_OFFSET + 1, len, CHARSET);
      }
    }
    catch (Exception e)
    {
      Toolbox.logException(e);
    }

    return str;
  }

  /**
   * Set the panel key.
   *
   * @throws Exception string is too long to fit
   */
  public synchronized void setUnit(String s) throws Exception
  {
    if (s.equals(""))
    {
      header[PANEL_KEY_OFFSET] = 0;
    }
    else
    {
      byte stringData[] = s.getBytes(CHARSET);

      // At most 21 bytes fit, ending at the last header byte, 255.
      if (stringData.length >= MAX_PANEL_KEY_LENGTH)
      {
        throw new Exception(Toolbox.getString("ERR_PANEL_KEY_TOO_LONG"));
      }

      //
      // Store the key and the length of the key
      //
      header[PANEL_KEY_OFFSET] = (byte) stringData.length;
      System.arraycopy(stringData, 0, header, PANEL_KEY_OFFSET + 1, stringData.length);
    }

    panelKeyChanged = true;
    saveBackingStore();
  }

  public int getOutputBase()
  {
    return 0;
  }

  public int getInputBase()
  {
    return 0;
  }

  public void setEnabled(boolean doEnable) throws Exception
  {
    // Nothing to enable
  }

  public void setOutput(int pin, int duration, int pulse, InetAddress a) throws Exception
  {
    throw new UnsupportedOperationException(Toolbox.getString("ERR_OUTCONN_NOT_SUPPORTED") + ' ' + pin + " -> " + a.getHostAddress() + " [" + pulse + ']');
  }

  public int readValue(int group, int pin) throws Exception
  {
    throw new UnsupportedOperationException(Toolbox.getString("ERR_INCONN_NOT_SUPPORTED") + " [" + group + "] -> " + pin);
  }

  public int getCounter()
  {
    return 0x800;
  }


  // ====================================================================
  // USER DATA
  // ====================================================================

  public UserData getUserData()
  {
    return userData;
  }

  public byte[] getRawData()
  {
    return data;
  }

  public void setRawData(byte[] newData) throws Exception
  {
    // The array reference is replaced, not copied into, so the next save writes newData.length
    // bytes after the header.
    this.data = newData;
    this.dataChanged = true;
    saveBackingStore();
  }


  // ====================================================================
  // TIME
  // ====================================================================

  public int getMode() throws Exception
  {
    // Report pending changes to listeners
    notifyChanges();

    // Pending changes are flushed first, which makes each mode poll deliver the deferred events.
    return -1;
  }

  public synchronized void reset() throws Exception
  {
    // Report pending changes to listeners
    notifyChanges();
  }

  public void notifyChanges() throws Exception
  {
    // Fires 9, 11, 34 and 35 for name, group, panel name and panel key, clearing each flag right
    // after its event. A data change instead reloads the user data from the raw bytes.
    if (nameChanged)
    {
      // Inform listeners
      device.fireEvent(new DEvent(this, 9));
      nameChanged = false;
    }

    if (groupChanged)
    {
      // Inform listeners
      device.fireEvent(new DEvent(this, 11));
      groupChanged = false;
    }

    if (panelNameChanged)
    {
      // Inform listeners
      device.fireEvent(new DEvent(this, 34));
      panelNameChanged = false;
    }

    if (panelKeyChanged)
    {
      // Inform listeners
      device.fireEvent(new DEvent(this, 35));
      panelKeyChanged = false;
    }

    if (dataChanged)
    {
      userData.loadFromDevice();
      dataChanged = false;
    }
  }


  // ====================================================================
  // MISCELLANEOUS METHODS
  // ====================================================================

  public String getStatusText() throws Exception
  {
    StringBuffer buf = new StringBuffer();

    buf.append("\n\n");
    buf.append("-- User Info ---------------------------------------------\n");
    buf.append("Name:         ").append(getModelName()).append('\n');
    buf.append("Legacy Group: ").append(header[LEGACY_GROUP_OFFSET] & 0xFF).append('\n');
    buf.append("Group:        ").append(getLabel()).append(" (byte length ").append(header[GROUP_OFFSET]).append('\n');
    buf.append("Panel Name:   ").append(getDescription()).append(" (byte length ").append(header[PANEL_NAME_OFFSET]).append(")\n");

    // The panel key appears only when Capabilities.showPasswords() allows it.
    if (Capabilities.showPasswords())
    {
      buf.append("Panel Key: ").append(getUnit()).append(" (byte length ").append(header[PANEL_KEY_OFFSET]).append(")\n");
    }

    buf.append("\n\n");
    buf.append("-- User Data Information ------------------------------\n");
    buf.append("User Data storage used: ");
    buf.append(FBE.PERCENT_FORMAT.format(getUserData().getScale())).append('\n');

    if (backingStore != null)
    {
      buf.append("Backing store: ").append(backingStore.getCanonicalPath()).append('\n');
    }
    else
    {
      buf.append("No backing store\n");
    }

    return buf.toString();
  }

  public boolean isConnected()
  {
    // Link is always there
    return true;
  }

  public boolean isOpen()
  {
    // True only while a file is attached.
    return backingStore != null;
  }

  public File getFile()
  {
    return backingStore;
  }

  public boolean isEditable()
  {
    // Returns the in-memory flag, so this is true after a save with no file attached and false
    // once a file has been read or written.
    return this.inMemoryOnly;
  }


  // ====================================================================
  // FILE BACKED CONTENT STORE
  // ====================================================================

  public boolean isValid() throws Exception
  {
    // Runs the new-backing-store menu action with no parent and returns its result.
    return (new DMenuItem.NewBackingStore(null, this)).execute();
  }

  public void exportTo(File output) throws Exception
  {
    // A missing file is created first, so the checks below catch files that can't be created or
    // accessed.
    boolean newFile = !output.exists();

    if (newFile)
    {
      output.createNewFile();
    }

    if (!output.exists())
    {
      throw new ModelException(Toolbox.getString("BACKING_STORE_NO_EXIST"));
    }

    if (!output.canRead())
    {
      throw new ModelException(Toolbox.getString("BACKING_STORE_NO_READ"));
    }

    if (!output.canWrite())
    {
      throw new ModelException(Toolbox.getString("BACKING_STORE_NO_WRITE"));
    }

    File previousStore = this.backingStore;
    this.backingStore = output;

    // A new file receives the current in-memory contents. An existing file is instead read into
    // memory, replacing the current header and data, and on failure the previous file is attached
    // again.
    if (newFile)
    {
      saveBackingStore();
    }
    else
    {
      try
      {
        loadBackingStore();
      }
      catch (Exception e)
      {
        this.backingStore = previousStore;
        throw e;
      }
    }

    // The file is added to the recent list once, since File.equals compares paths.
    if (!recentFiles.contains(output))
    {
      recentFiles.add(output);
    }

    // Event 28 fires after every successful attach, whether the file was new or existing.
    device.fireEvent(new DEvent(this, 28));
  }

  private void loadBackingStore() throws Exception
  {
    // Files shorter than the 256-byte header are rejected before being opened.
    if (backingStore.length() < HEADER_SIZE)
    {
      throw new Exception(Toolbox.getString("BACKING_STORE_BAD_SIZE"));
    }

    DataInputStream ois = null;

    try
    {
      ois = new DataInputStream(new FileInputStream(backingStore));

      // The header must be filled in one read, or loading fails.
      if (ois.read(header, 0, header.length) != header.length)
      {
        throw new Exception(Toolbox.getString("BACKING_STORE_BAD_READ"));
      }

      ois.read(data, 0, data.length);

      setInMemoryOnly(false);
    }
    finally
    {
      if (ois != null)
      {
        ois.close();
      }
    }

    // All flags are set so that the next notifyChanges fires all four events and reloads the user
    // data from the new bytes.
    nameChanged = true;
    groupChanged = true;
    dataChanged = true;
    panelNameChanged = true;
    panelKeyChanged = true;
  }

  private void saveBackingStore() throws Exception
  {
    if (backingStore != null)
    {
      DataOutputStream oos = null;

      try
      {
        // FileOutputStream truncates the file, so every change rewrites the header and data in
        // full.
        oos = new DataOutputStream(new FileOutputStream(backingStore));

        oos.write(header, 0, header.length);
        oos.write(data, 0, data.length);

        oos.flush();

        setInMemoryOnly(false);
      }
      finally
      {
        if (oos != null)
        {
          oos.close();
        }
      }
    }
    else
    {
      setInMemoryOnly(true);
    }
  }

  private void setInMemoryOnly(boolean mem)
  {
    // Event 17 fires only on a real transition, not on every save.
    if (mem != inMemoryOnly)
    {
      this.inMemoryOnly = mem;
      device.fireEvent(new DEvent(this, 17));
    }
  }

  /**
   * Return the list of files known and available on the system.
   */
  public static ArrayList getRecentFiles()
  {
    // Missing files are pruned, and the live shared list is returned, so changes by callers are
    // seen by every chooser.
    Iterator it = recentFiles.iterator();
    while (it.hasNext())
    {
      if (!((File) it.next()).exists())
      {
        it.remove();
      }
    }

    return recentFiles;
  }

  public static void saveRecentFiles()
  {
    StringBuffer buf = new StringBuffer();

    Iterator it = recentFiles.iterator();
    while (it.hasNext())
    {
      File f = (File) it.next();

      try
      {
        // A path that can't be made canonical is logged and skipped.
        buf.append(f.getCanonicalPath());
        if (it.hasNext())
        {
          buf.append(TAB_SEPARATOR);
        }
      }
      catch (Exception e)
      {
        Toolbox.logException(e);
      }
    }

    Toolbox.prefs.put(RECENT_FILES_KEY, buf.toString());
  }


  // ====================================================================
  // STORE CHOOSER MODEL
  // ====================================================================

  public static class BackingStoreChooser extends JComboBox implements ItemListener
  {
    private final Container parentContainer;
    private final String dialogTitle;

    /**
     * Item layout: 0 is new store, 1 is existing store, 2 is blank, and from 3 on, recentFiles
     * entry i appears at index i + 3.
     */
    public BackingStoreChooser(Container parent, String title)
    {
      this.parentContainer = parent;
      this.dialogTitle = title;

      //
      // Build list
      //

      addItem(Toolbox.getString("MENU_NEW_BACKING_STORE"));
      addItem(Toolbox.getString("MENU_SET_BACKING_STORE"));
      addItem("");
      Iterator it = recentFiles.iterator();

      while (it.hasNext())
      {
        File f = (File) it.next();

        if (f.exists())
        {
          addItem(f.getName());
        }
        else
        {
          // Missing files are removed from recentFiles too, so the index offset of 3 stays aligned
          // with the list.
          it.remove();
        }
      }

      // The selection is set before the listener is registered, so it doesn't trigger a dialog.
      setSelectedIndex(2);

      //
      // Register for events
      //

      addItemListener(this);
    }

    public File getSelectedFile()
    {
      int idx = getSelectedIndex();

      // The two actions and the blank item have no file.
      if (idx < 3)
      {
        return null;
      }

      return (File) recentFiles.get(idx - 3);
    }

    /**
     * @see ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e)
    {
      // Only want to act on newly-selected option
      if (e.getStateChange() != ItemEvent.SELECTED)
        return;

      // Reselecting a file or the blank entry, which the handlers below do themselves, falls
      // through without action.
      switch (getSelectedIndex())
      {
      case 0:
        createNewStore();
        break;

      case 1:
        chooseExistingStore();
        break;
      }
    }

    private void createNewStore()
    {
      try
      {
        applySelection(DMenuItem.NewBackingStore.chooseNewFile(dialogTitle, parentContainer));
      }
      catch (Exception e)
      {
        Toolbox.showException(e);
        // After an error the blank entry is selected again so the action item isn't left chosen.
        setSelectedIndex(2);
      }
    }

    private void chooseExistingStore()
    {
      try
      {
        applySelection(DMenuItem.OpenBackingStore.chooseFile(dialogTitle, parentContainer));
      }
      catch (Exception e)
      {
        Toolbox.showException(e);
        setSelectedIndex(2);
      }
    }

    private void applySelection(File f)
    {
      if (f == null)
      {
        // A cancelled dialog returns null and resets to the blank entry.
        setSelectedIndex(2);
      }
      else
      {
        int found = recentFiles.indexOf(f);

        if (found == -1)
        {
          found = recentFiles.size();
          recentFiles.add(f);
          addItem(f.getName());
        }

        // Example: with two recent files, a new file gets found = 2, is appended to both lists,
        // and item 5 is selected.
        setSelectedIndex(found + 3);
        invalidate();
        if (parentContainer != null)
        {
          parentContainer.validate();
        }
      }
    }
  }

}
