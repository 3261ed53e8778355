package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DPanel;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.UserDiagram;
import com.evlalix.dw1.tools.model.Connection;
import com.evlalix.dw1.tools.model.ConnectionGraphic;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.model.DeviceE;
import com.evlalix.dw1.tools.model.DeviceFunctionBlock;
import com.evlalix.dw1.tools.model.DevicePL;
import com.evlalix.dw1.tools.model.DeviceYaskawaF7;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.SerialFirmware;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.panel.PanelTile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A menu item that performs one command of the program when chosen. The
 * nested classes are the items the documents' menus and popup menus offer;
 * the last boolean their constructors take is whether the item is enabled.
 */
public abstract class DMenuItem extends JMenuItem implements ActionListener
{
	/** Loads .dw-system files (a directory of devices with their settings). */
	public static final SystemHandler systemHandler = new SystemHandler();

	protected DMenuItem(String label, boolean enabled)
	{
		super(label);
		setEnabled(enabled);
		addActionListener(this);
	}

	/** The language string for a key, or the key itself when it has none. */
	static String label(String key)
	{
		String s = Toolbox.getString(key);
		return s == null ? key : s;
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			perform();
		}
		catch (Exception ex)
		{
			Toolbox.reportException(ex, FrameManager.getInstance().getActiveFrame());
		}
	}

	/** Performs the command of the item. */
	protected abstract void perform() throws Exception;


	/** The frame to open documents in: the given one or else the active one. */
	static KeyModifiers frameOr(KeyModifiers frame)
	{
		return frame != null ? frame : FrameManager.getInstance().getActiveFrame();
	}

	static Frame frameOf(Component c)
	{
		Frame f = c == null ? null : UiUtils.getFrame(c);
		return f != null ? f : FrameManager.getInstance().getActiveFrame();
	}

	static boolean confirm(Component parent, String key)
	{
		return JOptionPane.showConfirmDialog(parent, label(key), label("MESSAGE"),
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
			Toolbox.getIcon("wrenchQuery.jpg")) == JOptionPane.YES_OPTION;
	}

	/** Let the user pick a file of the filter's kind; null when cancelled. */
	static File chooseFile(Component parent, String title, Toolbox.ExtensionFileFilter filter, boolean save)
	{
		JFileChooser chooser = new JFileChooser(Toolbox.prefs.get("UserFrame-dir", ""));
		if (title != null)
			chooser.setDialogTitle(title);
		chooser.setFileFilter(filter);
		int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		if (answer != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
			return null;
		File file = save ? Toolbox.getChosenFile(chooser) : chooser.getSelectedFile();
		if (file.getParentFile() != null)
			Toolbox.prefs.put("UserFrame-dir", file.getParentFile().getAbsolutePath());
		return file;
	}

	/** Let the user pick one device of the directory; null when there is none or cancelled. */
	static Device chooseDevice(Component parent, String title)
	{
		Object[] devices = DeviceDirectory.getDevices().toArray();
		if (devices.length == 0)
			return null;
		if (devices.length == 1)
			return (Device)devices[0];
		return (Device)JOptionPane.showInputDialog(parent, label("PROMPT_CHOOSE_DEVICE"), title,
			JOptionPane.QUESTION_MESSAGE, null, devices, devices[0]);
	}

	/** The parameter on the clipboard (copied with "copy to dock"), or null. */
	static Parameter clipboardParameter()
	{
		try
		{
			java.awt.datatransfer.Transferable t = java.awt.Toolkit.getDefaultToolkit()
				.getSystemClipboard().getContents(null);
			if (t != null && t.isDataFlavorSupported(Parameter.FLAVOR))
				return (Parameter)t.getTransferData(Parameter.FLAVOR);
		}
		catch (Exception e)
		{
			Toolbox.logException(e);
		}
		return null;
	}

	static String ask(Component parent, String key, String initial)
	{
		Object answer = JOptionPane.showInputDialog(parent, label(key), initial);
		return answer == null ? null : answer.toString();
	}

	// ///////////////////////////////////////////////////////////////////////
	// System files (.dw-system): devices with their settings
	// ///////////////////////////////////////////////////////////////////////

	static final String SYSTEM_ROOT = "com.evlalix.system";
	static final int SYSTEM_VERSION = 1;

	/** What to write of each device. */
	static final int WRITE_PARAMETERS = 1;
	static final int WRITE_USER_DATA = 2;
	static final int WRITE_PROGRAM = 4;
	static final int WRITE_ALL = 7;

	/**
	 * Write a .dw-system file: one device element per device, holding its
	 * firmware version, its exportable parameter values (as their transfer
	 * types export them), its user data and its function block program.
	 */
	static void writeSystem(File file, java.util.List devices, int parts) throws Exception
	{
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try
		{
			writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Toolbox.NEWLINE);
			writer.print("<" + SYSTEM_ROOT + " version=\"" + SYSTEM_VERSION + "\">" + Toolbox.NEWLINE);
			for (int i = 0; i < devices.size(); i++)
				writeDevice(writer, (Device)devices.get(i), parts);
			writer.print("</" + SYSTEM_ROOT + ">" + Toolbox.NEWLINE);
		}
		finally
		{
			writer.close();
		}
		Toolbox.setMacFileType(file, Toolbox.TYPE_SYSTEM);
	}

	static void writeDevice(PrintWriter writer, Device device, int parts) throws Exception
	{
		writer.print("\t<device address=\"");
		XmlUtilities.printEscaped(writer, device.getAddress().getAddress());
		writer.print("\" type=\"" + device.getType().getId() + "\"");
		if (device.getModel() != null)
			writer.print(" model=\"" + device.getModel().getId() + "\"");
		writer.print(" name=\"");
		XmlUtilities.printEscaped(writer, String.valueOf(device.getName()));
		writer.print("\">" + Toolbox.NEWLINE);
		if (device.getFirmware() != null)
			device.getFirmware().writeXml(writer);
		if ((parts & WRITE_PARAMETERS) != 0)
		{
			java.util.Iterator it = device.getParameters().iterator();
			while (it.hasNext())
			{
				Parameter p = (Parameter)it.next();
				if (!p.hasValue() && device.isOnline())
					p.readDoubleValue(true);
				byte[] value = p.getValueBytes();
				if (value.length == 0 || !p.info.protection.isExportable())
					continue;
				writer.print("\t\t<parameter id=\"" + p.id + "\" value=\"");
				p.info.transferType.writeXmlValue(writer, value, p);
				writer.print("\">");
				p.info.transferType.writeXmlElement(writer, value, p);
				writer.print("</parameter>" + Toolbox.NEWLINE);
			}
		}
		if ((parts & WRITE_USER_DATA) != 0 && device.getUserData() != null)
			device.getUserData().writeXml(writer);
		if ((parts & WRITE_PROGRAM) != 0 && device.getFbe() != null)
			device.getFbe().writeXml(writer);
		writer.print("\t</device>" + Toolbox.NEWLINE);
	}

	static Document readSystem(File file) throws Exception
	{
		Document doc = XmlUtilities.load(file.toURI().toURL(), false);
		if (!doc.getDocumentElement().getNodeName().equals(SYSTEM_ROOT))
			throw new Exception(Toolbox.getString("BAD_FILE_TYPE") + doc.getDocumentElement().getNodeName());
		return doc;
	}

	static Element firstChild(Element parent, String name)
	{
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : (Element)list.item(0);
	}

	/**
	 * Loads the devices and settings of a .dw-system document (root element
	 * com.evlalix.system, see writeSystem). A device not in the directory is
	 * added as a phantom of its type and model. An empty root is a system
	 * with no devices.
	 */
	public static class SystemHandler
	{
		public void loadSystem(Document doc, boolean confirm, Component parent) throws Exception
		{
			Element root = doc.getDocumentElement();
			NodeList devices = root.getElementsByTagName("device");
			if (devices.getLength() == 0)
				return;
			if (confirm && !DMenuItem.confirm(parent, "CONFIRM_LOAD_SYSTEM"))
				return;
			int version = parseInt(root.getAttribute("version"), SYSTEM_VERSION);
			ProgressFrame progress = new ProgressFrame(devices.getLength(), label("TITLE_PROGRESS"));
			try
			{
				for (int i = 0; i < devices.getLength(); i++)
				{
					if (progress.matchesRange(i, devices.getLength()))
						break;
					Element element = (Element)devices.item(i);
					try
					{
						Device device = findOrCreate(element);
						progress.logMessage(String.valueOf(device.getName()));
						applyDevice(element, device, version, progress);
					}
					catch (Exception e)
					{
						progress.reportError(e);
					}
				}
			}
			finally
			{
				progress.reset();
			}
		}

		/** The device the element names: in the directory, or a new phantom. */
		Device findOrCreate(Element element) throws Exception
		{
			com.evlalix.dw1.tools.model.DeviceAddress address =
				com.evlalix.dw1.tools.model.DeviceAddress.parse(element.getAttribute("address"));
			Device device = DeviceDirectory.getDevice(address);
			if (device != null && !(device instanceof Device.Factory))
				return device;
			Device.Type type = Device.Type.fromCode(parseInt(element.getAttribute("type"), -1));
			Device.Model model = Device.Model.STANDARD;
			int modelId = parseInt(element.getAttribute("model"), -1);
			Device.Model[] models = type.getModels();
			for (int i = 0; models != null && i < models.length; i++)
				if (models[i].getId() == modelId)
					model = models[i];
			int firmware = -1;
			Element fw = firstChild(element, "firmware");
			if (fw != null && fw.getAttribute("version").length() > 0)
				firmware = Integer.decode(fw.getAttribute("version")).intValue();
			return Device.Factory.create(type, address, model, null, firmware);
		}

		/** Apply one device element's parameters, user data and program to a device. */
		void applyDevice(Element element, Device device, int version, StatusListener status) throws Exception
		{
			NodeList parameters = element.getElementsByTagName("parameter");
			for (int i = 0; i < parameters.getLength(); i++)
			{
				Element pe = (Element)parameters.item(i);
				Parameter p = device.getParameter(parseInt(pe.getAttribute("id"), -1));
				if (p == null)
					continue;
				try
				{
					p.info.transferType.importValue(p, pe.getAttribute("value"));
				}
				catch (Exception e)
				{
					status.reportErrorWithMessage(p.getFullName(), e);
				}
			}
			Element userData = firstChild(element, "user-data");
			if (userData != null && device.getUserData() != null)
			{
				device.getUserData().readXml(userData, version, status);
				device.getUserData().writeToDevice();
			}
			if (device.getFbe() != null)
				device.getFbe().load(element, status);
		}

		private static int parseInt(String s, int otherwise)
		{
			try
			{
				return Integer.decode(s.trim()).intValue();
			}
			catch (Exception e)
			{
				return otherwise;
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// File and system
	// ///////////////////////////////////////////////////////////////////////

	/** Open a document, system, discovery or script file. */
	public static class OpenFileItem extends DMenuItem
	{
		private KeyModifiers frame;

		public OpenFileItem(KeyModifiers frame)
		{
			super(label("MENU_OPEN_FILE"), true);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			JFileChooser chooser = new JFileChooser(Toolbox.prefs.get("UserFrame-dir", ""));
			chooser.addChoosableFileFilter(new Toolbox.DvgFileFilter());
			chooser.addChoosableFileFilter(new Toolbox.DiscoverFileFilter());
			chooser.addChoosableFileFilter(new Toolbox.ScriptFileFilter());
			chooser.setFileFilter(new Toolbox.SystemFileFilter());
			if (chooser.showOpenDialog(frameOr(frame)) != JFileChooser.APPROVE_OPTION)
				return;
			File file = chooser.getSelectedFile();
			if (file.getParentFile() != null)
				Toolbox.prefs.put("UserFrame-dir", file.getParentFile().getAbsolutePath());
			RecentFileItem.open(file);
		}
	}

	/** Open a file opened before. */
	public static class RecentFileItem extends DMenuItem
	{
		private File file;

		public RecentFileItem(File file)
		{
			super(file.getName(), true);
			this.file = file;
			setToolTipText(file.getAbsolutePath());
		}

		static void open(File file) throws Exception
		{
			Toolbox.openDocument(file.toURI().toURL());
			com.evlalix.dw1.tools.diagram.DirectoryMenu.addRecentFile(file);
		}

		protected void perform() throws Exception
		{
			open(file);
		}
	}

	/** Give a serial device's content store a new backing file. */
	public static class NewBackingStore extends DMenuItem
	{
		private Component parent;
		private SerialFirmware firmware;

		public NewBackingStore(Component parent, SerialFirmware firmware)
		{
			super(label("MENU_NEW_BACKING_STORE"), true);
			this.parent = parent;
			this.firmware = firmware;
		}

		/** @return whether the store now has a backing file */
		public boolean execute() throws Exception
		{
			File file = chooseNewFile(label("MENU_NEW_BACKING_STORE"), parent == null ? null : (Container)frameOf(parent));
			if (file == null)
				return false;
			firmware.exportTo(file);
			return true;
		}

		public static File chooseNewFile(String title, Container parent)
		{
			return chooseFile(parent, title, new Toolbox.GraphicsFileFilter(), true);
		}

		protected void perform() throws Exception
		{
			execute();
		}
	}

	/** Back a serial device's content store with an existing file. */
	public static class OpenBackingStore extends DMenuItem
	{
		private Component parent;
		private SerialFirmware firmware;

		public OpenBackingStore(Component parent, SerialFirmware firmware)
		{
			super(label("MENU_SET_BACKING_STORE"), true);
			this.parent = parent;
			this.firmware = firmware;
		}

		public static File chooseFile(String title, Container parent)
		{
			return DMenuItem.chooseFile(parent, title, new Toolbox.GraphicsFileFilter(), false);
		}

		protected void perform() throws Exception
		{
			File file = chooseFile(label("MENU_SET_BACKING_STORE"), (Container)frameOf(parent));
			if (file != null)
				firmware.exportTo(file);
		}
	}

	/** Export the parameter values of the directory's devices (or a function block program). */
	public static class ExportItem extends DMenuItem
	{
		private KeyModifiers frame;
		private FBE fbe = null;

		public ExportItem(KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_EXPORT"), enabled);
			this.frame = frame;
		}

		public ExportItem(FBE fbe, boolean enabled)
		{
			super(label("MENU_FBE_EXPORT"), enabled);
			this.fbe = fbe;
		}

		protected void perform() throws Exception
		{
			File file = chooseFile(frameOr(frame), getText(), new Toolbox.SystemFileFilter(), true);
			if (file == null)
				return;
			if (fbe != null)
				writeSystem(file, java.util.Collections.singletonList(fbe.getDevice()), WRITE_PROGRAM);
			else
				writeSystem(file, DeviceDirectory.getDevices(), WRITE_PARAMETERS);
		}
	}

	/** Import a .dw-system file into the directory's devices (or a program into one engine). */
	public static class ImportItem extends DMenuItem
	{
		private KeyModifiers frame;
		private FBE fbe = null;
		private Frame parent = null;

		public ImportItem(KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_IMPORT"), enabled);
			this.frame = frame;
		}

		public ImportItem(FBE fbe, Frame parent, boolean enabled)
		{
			super(label("MENU_FBE_IMPORT"), enabled);
			this.fbe = fbe;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			Component owner = parent != null ? (Component)parent : frameOr(frame);
			File file = chooseFile(owner, getText(), new Toolbox.SystemFileFilter(), false);
			if (file == null)
				return;
			Document doc = readSystem(file);
			if (fbe == null)
			{
				systemHandler.loadSystem(doc, true, owner);
				return;
			}
			ProgressFrame progress = new ProgressFrame(ProgressFrame.INDETERMINATE, label("TITLE_PROGRESS"));
			try
			{
				fbe.load(doc.getDocumentElement(), progress);
			}
			finally
			{
				progress.reset();
			}
		}
	}

	/** Save everything of the directory's devices: parameters, user data and programs. */
	public static class BackupItem extends DMenuItem
	{
		private KeyModifiers frame;
		private int what;

		public BackupItem(KeyModifiers frame, boolean enabled)
		{
			this(label("MENU_BACKUP"), frame, enabled, WRITE_ALL);
		}

		BackupItem(String text, KeyModifiers frame, boolean enabled, int what)
		{
			super(text, enabled);
			this.frame = frame;
			this.what = what;
		}

		protected void perform() throws Exception
		{
			File file = chooseFile(frameOr(frame), getText(), new Toolbox.SystemFileFilter(), true);
			if (file != null)
				writeSystem(file, DeviceDirectory.getDevices(), what);
		}
	}

	/** Load a backup made by BackupItem. */
	public static class RestoreItem extends DMenuItem
	{
		private KeyModifiers frame;

		public RestoreItem(KeyModifiers frame, boolean enabled)
		{
			this(label("MENU_RESTORE"), frame, enabled);
		}

		RestoreItem(String text, KeyModifiers frame, boolean enabled)
		{
			super(text, enabled);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			File file = chooseFile(frameOr(frame), getText(), new Toolbox.SystemFileFilter(), false);
			if (file != null)
				systemHandler.loadSystem(readSystem(file), true, frameOr(frame));
		}
	}

	/** Import operator panels (the user data of the devices in a .dw-system file). */
	public static class PanelImportItem extends RestoreItem
	{
		public PanelImportItem(KeyModifiers frame)
		{
			super(label("MENU_PANEL_IMPORT"), frame, true);
		}
	}

	/** Export operator panels: the user data (tiles, page names) of the panel devices. */
	public static class PanelExportItem extends BackupItem
	{
		public PanelExportItem(KeyModifiers frame)
		{
			super(label("MENU_PANEL_EXPORT"), frame, true, WRITE_USER_DATA);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Edit
	// ///////////////////////////////////////////////////////////////////////

	/** Copy a picture of the trend to the clipboard. */
	public static class CopyItem extends DMenuItem
	{
		private UserDiagram diagram;

		public CopyItem(UserDiagram diagram)
		{
			super(label("MENU_COPY"), true);
			this.diagram = diagram;
		}

		protected void perform() throws Exception
		{
			final java.awt.Image image = diagram.createSnapshot();
			java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				new java.awt.datatransfer.Transferable() {
					public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors()
					{
						return new java.awt.datatransfer.DataFlavor[] { java.awt.datatransfer.DataFlavor.imageFlavor };
					}
					public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor)
					{
						return java.awt.datatransfer.DataFlavor.imageFlavor.equals(flavor);
					}
					public Object getTransferData(java.awt.datatransfer.DataFlavor flavor)
						throws java.awt.datatransfer.UnsupportedFlavorException
					{
						if (!isDataFlavorSupported(flavor))
							throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
						return image;
					}
				}, null);
		}
	}

	/** Paste the parameter on the clipboard into the diagram. */
	public static class PasteItem extends DMenuItem
	{
		private UserDiagram diagram;

		public PasteItem(UserDiagram diagram)
		{
			super(label("MENU_PASTE"), true);
			this.diagram = diagram;
		}

		protected void perform() throws Exception
		{
			diagram.beep2();
		}
	}

	/** Paste the parameter on the clipboard at a point of the diagram. */
	public static class PasteParameterItem extends DMenuItem
	{
		private double x;
		private double y;
		private UserDiagram diagram;

		public PasteParameterItem(double x, double y, UserDiagram diagram)
		{
			super(label("MENU_PASTE_PARAMETER"), clipboardParameter() != null);
			this.x = x;
			this.y = y;
			this.diagram = diagram;
		}

		protected void perform() throws Exception
		{
			Parameter p = clipboardParameter();
			if (p != null)
				diagram.addParameter(p, x, y);
		}
	}

	/** Paste the parameter on the clipboard as a tile of an operator panel page. */
	public static class PasteTileItem extends DMenuItem
	{
		private KeyModifiers frame;
		private String pageName;
		private int page;
		private int x;
		private int y;

		public PasteTileItem(KeyModifiers frame, String pageName, int page, int x, int y)
		{
			super(label("MENU_PASTE_TILE"), clipboardParameter() != null);
			this.frame = frame;
			this.pageName = pageName;
			this.page = page;
			this.x = x;
			this.y = y;
		}

		protected void perform() throws Exception
		{
			Parameter p = clipboardParameter();
			DVGDocument doc = frameOr(frame).getDocument();
			if (p != null && doc instanceof DPanel)
				((DPanel)doc).dropParameter(p, page, x, y);
		}
	}

	/** Name a page of the operator panel (the link to it from the group page). */
	public static class CopyPageItem extends DMenuItem
	{
		private KeyModifiers frame;
		private int level;
		private DPanel panel;

		public CopyPageItem(KeyModifiers frame, int level, DPanel panel)
		{
			super(label("MENU_COPY_PAGE"), true);
			this.frame = frame;
			this.level = level;
			this.panel = panel;
		}

		protected void perform() throws Exception
		{
			new com.evlalix.dw1.tools.panel.PanelPageNameDialog(frameOr(frame), level, panel);
		}
	}

	/** Remove the link to a page of the operator panel. */
	public static class DeletePageItem extends DMenuItem
	{
		private int level;
		private DPanel panel;

		public DeletePageItem(int level, DPanel panel, boolean hasLink)
		{
			super(label("MENU_DELETE_PAGE"), hasLink);
			this.level = level;
			this.panel = panel;
		}

		protected void perform() throws Exception
		{
			UserData.ScalableTile link = com.evlalix.dw1.tools.model.PanelRegistry.findLink(level, panel.getPageName());
			if (link == null || !confirm(panel.getController(), "CONFIRM_DELETE_PAGE"))
				return;
			UserData data = link.getDevice().getUserData();
			data.removePanelPageName(link);
			data.writeToDevice();
		}
	}

	/** Change the text of a note. */
	public static class EditNoteItem extends DMenuItem
	{
		private Component parent;
		private UserData data;
		private UserData.FontHolder note;

		public EditNoteItem(Component parent, UserData data, UserData.FontHolder note)
		{
			super(label("MENU_EDIT_NOTE"), true);
			this.parent = parent;
			this.data = data;
			this.note = note;
		}

		protected void perform() throws Exception
		{
			String text = ask(parent, "MENU_EDIT_NOTE", note.getName());
			if (text == null)
				return;
			data.updateNote(note, text, note.getFont(), note.getColor());
			data.writeToDevice();
		}
	}

	/** Remove a note. */
	public static class DeleteNoteItem extends DMenuItem
	{
		private UserData data;
		private UserData.FontHolder note;

		public DeleteNoteItem(UserData data, UserData.FontHolder note)
		{
			super(label("MENU_DELETE_NOTE"), true);
			this.data = data;
			this.note = note;
		}

		protected void perform() throws Exception
		{
			data.removeNote(note);
			data.writeToDevice();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Discovery and directory
	// ///////////////////////////////////////////////////////////////////////

	/** Ask the devices to answer again, and read their state again. */
	public static class DirectoryRefreshItem extends DMenuItem
	{
		private KeyModifiers frame;

		public DirectoryRefreshItem(KeyModifiers frame)
		{
			super(label("MENU_DIR_REFRESH"), true);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			DeviceDiscovery.refresh();
			DeviceDirectory.refreshAllDevices();
			frameOr(frame).refresh();
		}
	}

	/** Start the discovery of devices (shown while it is not running). */
	public static class StartDiscoveryItem extends DMenuItem
	{
		public StartDiscoveryItem()
		{
			super(label("MENU_DIR_START_DISCOVERY"), true);
		}

		protected void perform() throws Exception
		{
			// shown while discovery is off: starting it turns the setting on (start() alone honours the setting)
			DeviceDiscovery.setSettings(true, DeviceDiscovery.isFilterGroupEnabled(), DeviceDiscovery.getGroupFilter(),
				DeviceDiscovery.isFilterPanelEnabled(), DeviceDiscovery.getPanelFilter(), DeviceDiscovery.isAndMode());
		}
	}

	/** Show the directory in a new window. */
	public static class DirectoryViewItem extends DMenuItem
	{
		private KeyModifiers frame;

		public DirectoryViewItem(KeyModifiers frame)
		{
			super(label("MENU_DIR_VIEW"), true);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			FrameManager.openFrame(frameOr(frame)).openDocument(Toolbox.DIRECTORY_DOCUMENT, null);
		}
	}

	/** Look for devices on the USB link. */
	public static class UsbScanItem extends DMenuItem
	{
		public UsbScanItem()
		{
			super(label("MENU_USB_SCAN"), true);
		}

		protected void perform() throws Exception
		{
			com.evlalix.dw1.tools.model.USBPort.scan();
		}
	}

	/** Close and open the USB link again. */
	public static class UsbResetItem extends DMenuItem
	{
		public UsbResetItem()
		{
			super(label("MENU_USB_RESET"), true);
		}

		protected void perform() throws Exception
		{
			com.evlalix.dw1.tools.model.USBPort.reset();
		}
	}

	/** Look for a device of a kind on a serial port (port and node chosen by the user). */
	public static class SerialDiscoveryItem extends DMenuItem
	{
		private KeyModifiers frame;
		private Device.Type type;

		public SerialDiscoveryItem(KeyModifiers frame, Device.Type type)
		{
			this(frame, type, type.getDisplayName());
		}

		public SerialDiscoveryItem(KeyModifiers frame, Device.Type type, String label)
		{
			super(label, true);
			this.frame = frame;
			this.type = type;
		}

		protected void perform() throws Exception
		{
			String port = KeyModifiers.ShellMenus.chooseSerialPort(frameOr(frame), getText(), "serial-discovery-port");
			if (port == null)
				return;
			String node = ask(frameOr(frame), "PROMPT_SERIAL_NODE",
				String.valueOf(com.evlalix.dw1.tools.model.SerialPort.DEFAULT_NODE));
			if (node == null)
				return;
			DeviceDiscovery.discover(new com.evlalix.dw1.tools.model.SerialPort.SPAddress(
				port + "#" + Integer.parseInt(node.trim())));
		}
	}

	/** Remove every device from the directory. */
	public static class ClearDirectoryItem extends DMenuItem
	{
		public ClearDirectoryItem(boolean enabled)
		{
			super(label("MENU_DIR_CLEAR"), enabled);
		}

		protected void perform() throws Exception
		{
			if (DeviceDirectory.allDevicesStopped())
				DeviceDirectory.clear();
		}
	}

	/** Show a report of the directory's devices in the Info window. */
	public static class DirectoryPropertiesItem extends DMenuItem
	{
		private KeyModifiers frame;

		public DirectoryPropertiesItem(KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_DIR_PROPERTIES"), enabled);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			StringBuffer buffer = new StringBuffer();
			java.util.Iterator it = DeviceDirectory.getDevices().iterator();
			while (it.hasNext())
			{
				Device d = (Device)it.next();
				buffer.append(d.getName()).append('\t').append(d.getAddress().getAddressText())
					.append('\t').append(d.getType()).append('\t').append(d.getModel()).append('\n');
				if (d.getFirmware() != null)
					buffer.append(d.getFirmware().getStatusText()).append('\n');
			}
			InfoFrame.addText(getText(), buffer.toString());
			InfoFrame.showFrame();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Device service
	// ///////////////////////////////////////////////////////////////////////

	/** Load the settings of a .dw-system file's first device into a chosen device. */
	public static class LoadToDeviceItem extends DMenuItem
	{
		private KeyModifiers frame;

		public LoadToDeviceItem(KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_LOAD_TO_DEVICE"), enabled);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			Device device = chooseDevice(frameOr(frame), getText());
			if (device == null)
				return;
			File file = chooseFile(frameOr(frame), getText(), new Toolbox.SystemFileFilter(), false);
			if (file == null)
				return;
			Document doc = readSystem(file);
			Element element = firstChild(doc.getDocumentElement(), "device");
			if (element == null)
				return;
			ProgressFrame progress = new ProgressFrame(ProgressFrame.INDETERMINATE, label("TITLE_PROGRESS"));
			try
			{
				systemHandler.applyDevice(element, device, SYSTEM_VERSION, progress);
			}
			finally
			{
				progress.reset();
			}
		}
	}

	/** Choose upgrades for a device (into the shopping cart). */
	public static class UpgradeItem extends DMenuItem
	{
		public UpgradeItem(boolean enabled)
		{
			super(label("TITLE_SELECT_UPGRADES"), enabled);
		}

		protected void perform() throws Exception
		{
			Component parent = FrameManager.getInstance().getActiveFrame();
			Device device = chooseDevice(parent, getText());
			if (device == null)
				return;
			if (device.getFbe() instanceof com.evlalix.dw1.tools.model.Fbe2000)
				((com.evlalix.dw1.tools.model.Fbe2000)device.getFbe()).selectUpgrades(parent);
			else
				Toolbox.showInfo(label("ERROR_NO_UPGRADES"), parent);
		}
	}

	/** Load a device's defaults (the maintenance dialog with the defaults ticked). */
	public static class LoaderItem extends MaintenanceItem
	{
		public LoaderItem(KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_LOADER"), frame, enabled, true);
		}
	}

	/** The maintenance dialog of a device (clear settings, load defaults). */
	public static class MaintenanceItem extends DMenuItem
	{
		private KeyModifiers frame;
		private boolean defaults;

		public MaintenanceItem(KeyModifiers frame, boolean enabled)
		{
			this(label("MENU_MAINTENANCE"), frame, enabled, false);
		}

		MaintenanceItem(String text, KeyModifiers frame, boolean enabled, boolean defaults)
		{
			super(text, enabled);
			this.frame = frame;
			this.defaults = defaults;
		}

		protected void perform() throws Exception
		{
			Device device = chooseDevice(frameOr(frame), getText());
			if (device != null)
				new ClearDeviceDialog(frameOr(frame), device, defaults);
		}
	}

	/** Choose the model (variant) of a device among its type's models. */
	public static class VariantItem extends DMenuItem
	{
		private KeyModifiers frame;

		public VariantItem(KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_VARIANT"), enabled);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			Device device = chooseDevice(frameOr(frame), getText());
			if (device == null)
				return;
			Device.Model[] models = device.getType().getModels();
			if (models == null || models.length == 0)
				return;
			Device.Model model = (Device.Model)JOptionPane.showInputDialog(frameOr(frame), device.getName(),
				getText(), JOptionPane.QUESTION_MESSAGE, null, models, device.getModel());
			if (model != null)
				device.getFirmware().setModelName(model.getName());
		}
	}

	/** Reset the directory's devices, or one device (or only its function block engine). */
	public static class ResetItem extends DMenuItem
	{
		private Device device = null;
		private Frame parent = null;
		private boolean all = true;

		public ResetItem(boolean enabled)
		{
			super(label("MENU_RESET"), enabled);
		}

		public ResetItem(Device device, Frame parent, boolean all, boolean enabled)
		{
			super(label("MENU_FBE_RESET"), enabled);
			this.device = device;
			this.parent = parent;
			this.all = all;
		}

		protected void perform() throws Exception
		{
			Component owner = parent != null ? (Component)parent : FrameManager.getInstance().getActiveFrame();
			if (!confirm(owner, device == null ? "CONFIRM_RESET_ALL" : "CONFIRM_RESET"))
				return;
			if (device == null)
				DeviceDirectory.resetAll();
			else if (all || device.getFbe() == null)
				device.reset();
			else
				device.getFbe().reset();
		}
	}

	/** Start or stop polling a PL drive. */
	public static class PollingItem extends DMenuItem
	{
		private DevicePL device;
		private boolean start;

		public PollingItem(DevicePL device, boolean start)
		{
			super(label(start ? "MENU_START_POLLING" : "MENU_STOP_POLLING"), true);
			this.device = device;
			this.start = start;
		}

		protected void perform() throws Exception
		{
			device.setRunning(start);
		}
	}

	/** The model of a PL drive, chosen from its models. */
	public static class ModelItem extends JMenu
	{
		public ModelItem(final DevicePL device, DevicePL.ModelInfo[] models)
		{
			super(label("MENU_MODEL"));
			addModels(this, device, models);
		}
	}

	/** The model of an E drive, chosen from its models. */
	public static class ModelMenuItem extends JMenu
	{
		public ModelMenuItem(final DeviceE device, Device.Model[] models)
		{
			super(label("MENU_MODEL"));
			addModels(this, device, models);
		}
	}

	static void addModels(JMenu menu, final Device device, Device.Model[] models)
	{
		javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
		for (int i = 0; models != null && i < models.length; i++)
		{
			final Device.Model model = models[i];
			javax.swing.JRadioButtonMenuItem item = new javax.swing.JRadioButtonMenuItem(model.getName(),
				device.getModel() != null && device.getModel().getId() == model.getId());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						device.getFirmware().setModelName(model.getName());
					}
					catch (Exception ex)
					{
						Toolbox.reportException(ex, FrameManager.getInstance().getActiveFrame());
					}
				}
			});
			group.add(item);
			menu.add(item);
		}
	}

	/** Open a device's own document. */
	public static class DeviceItem extends DMenuItem
	{
		private Device device;
		private KeyModifiers frame;
		private boolean newFrame;

		public DeviceItem(Device device, KeyModifiers frame, boolean newFrame, boolean enabled)
		{
			super(device == null ? label("MENU_DEVICE") : String.valueOf(device.getName()), enabled && device != null);
			this.device = device;
			this.frame = frame;
			this.newFrame = newFrame;
		}

		protected void perform() throws Exception
		{
			KeyModifiers target = newFrame ? FrameManager.openFrame(frameOr(frame)) : frameOr(frame);
			target.openDocument(device.getDvgPath(), new DContext(device));
		}
	}

	/** Print, for each monitored parameter, the values the drive rejects in each mode. */
	public static class AvailabilityDump extends DMenuItem
	{
		private DeviceYaskawaF7.ValueMonitor monitor;

		public AvailabilityDump(DeviceYaskawaF7.ValueMonitor monitor)
		{
			super(label("MENU_AVAILABILITY_DUMP"), monitor != null);
			this.monitor = monitor;
		}

		protected void perform() throws Exception
		{
			monitor.initAll();
		}
	}

	/** Read every parameter of the drive and report those that fail. */
	public static class ReadTest extends DMenuItem
	{
		private DeviceYaskawaF7 device;

		public ReadTest(DeviceYaskawaF7 device)
		{
			super(label("MENU_READ_TEST"), true);
			this.device = device;
		}

		protected void perform() throws Exception
		{
			runTest(device, false, getText());
		}
	}

	/** Write every writable parameter of the drive back with its value and report those that fail. */
	public static class WriteTest extends DMenuItem
	{
		private DeviceYaskawaF7 device;

		public WriteTest(DeviceYaskawaF7 device)
		{
			super(label("MENU_WRITE_TEST"), true);
			this.device = device;
		}

		protected void perform() throws Exception
		{
			runTest(device, true, getText());
		}
	}

	static void runTest(final Device device, final boolean write, final String title)
	{
		Thread t = new Thread(title) {
			public void run()
			{
				StringBuffer report = new StringBuffer();
				int count = 0;
				int failed = 0;
				java.util.Iterator it = device.getParameters().iterator();
				while (it.hasNext())
				{
					Parameter p = (Parameter)it.next();
					if (write && !p.isWritable())
						continue;
					count++;
					try
					{
						double value = p.fetchDoubleValue();
						if (write)
							p.setValue(value);
					}
					catch (Exception e)
					{
						failed++;
						report.append(p.getFullName()).append(": ").append(e.getMessage()).append('\n');
					}
				}
				report.insert(0, count + " parameters, " + failed + " failed\n");
				InfoFrame.addText(title, report.toString());
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ///////////////////////////////////////////////////////////////////////
	// Function blocks and SFD
	// ///////////////////////////////////////////////////////////////////////

	/** Describe a function block in the Info window. */
	public static class InfoItem extends DMenuItem
	{
		private FunctionBlock block;

		public InfoItem(FunctionBlock block)
		{
			super(label("MENU_FB_INFO"), true);
			this.block = block;
		}

		protected void perform() throws Exception
		{
			InfoFrame.addText(block.describe(), block.getTextRepresentation());
			InfoFrame.showFrame();
		}
	}

	/** Rename a function block. */
	public static class PropertiesItem extends DMenuItem
	{
		private FunctionBlock block;
		private Frame parent;

		public PropertiesItem(FunctionBlock block, Frame parent, boolean enabled)
		{
			super(label("MENU_FB_PROPERTIES"), enabled);
			this.block = block;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			String name = ask(parent, "MENU_FB_PROPERTIES", block.getLabel());
			if (name != null)
				block.setCustomName(name);
		}
	}

	/** Open a function block's own editor. */
	public static class BlockEditItem extends DMenuItem
	{
		private FunctionBlock block;
		private Component parent;

		public BlockEditItem(FunctionBlock block, Component parent, boolean enabled)
		{
			super(label("MENU_FB_EDIT"), enabled);
			this.block = block;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			block.openEditor();
		}
	}

	/** Remove a function block from its engine. */
	public static class ClearItem extends DMenuItem
	{
		private FunctionBlock block;

		public ClearItem(FunctionBlock block, boolean enabled)
		{
			super(label("MENU_FB_CLEAR"), enabled);
			this.block = block;
		}

		protected void perform() throws Exception
		{
			FBE fbe = block.getDevice().getFbe();
			if (confirm(FrameManager.getInstance().getActiveFrame(), "CONFIRM_FB_CLEAR"))
			{
				fbe.removeBlock(block);
				fbe.commit();
			}
		}
	}

	/** A parameter of a function block: opens its connection dialog. */
	public static class ParameterItem extends DMenuItem
	{
		private Parameter parameter;
		private MouseEvent event;

		public ParameterItem(Parameter parameter, MouseEvent event, boolean enabled)
		{
			super(parameter.getDisplayName(), enabled);
			this.parameter = parameter;
			this.event = event;
		}

		protected void perform() throws Exception
		{
			ParameterDialog.showDialog(parameter, event.getXOnScreen(), event.getYOnScreen(), event.getComponent());
		}
	}

	/** Describe a device's function block in the Info window. */
	public static class BlockInfoItem extends DMenuItem
	{
		private DeviceFunctionBlock block;

		public BlockInfoItem(DeviceFunctionBlock block)
		{
			super(label("MENU_FB_INFO"), true);
			this.block = block;
		}

		protected void perform() throws Exception
		{
			block.openEditor();
		}
	}

	/** Open a page of the manual. */
	public static class ManualPageItem extends DMenuItem
	{
		private String page;

		public ManualPageItem(String label, String page)
		{
			super(label, true);
			this.page = page;
		}

		protected void perform() throws Exception
		{
			Toolbox.showManualPage(page);
		}
	}

	/** Open the function block view of a device's block. */
	public static class BlockActionItem extends DMenuItem
	{
		private DeviceFunctionBlock block;
		private Component parent;

		public BlockActionItem(DeviceFunctionBlock block, Component parent, boolean enabled)
		{
			super(label("MENU_FB_ACTION"), enabled);
			this.block = block;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			KeyModifiers frame = UiUtils.getToolWindow(parent);
			frameOr(frame).openDocument("fbe.dvg", new DContext(block.getDevice(), block));
		}
	}

	/** Open the function diagram (SFD) of a device's block. */
	public static class DiagramActionItem extends DMenuItem
	{
		private DeviceFunctionBlock block;
		private Component parent;

		public DiagramActionItem(DeviceFunctionBlock block, Component parent, boolean enabled)
		{
			super(label("MENU_FB_DIAGRAM"), enabled);
			this.block = block;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			KeyModifiers frame = UiUtils.getToolWindow(parent);
			frameOr(frame).openDocument("sfd.dvg", new DContext(block.getDevice()));
		}
	}

	/** The settings of a function block engine. */
	public static class FbePropertiesItem extends DMenuItem
	{
		private FBE fbe;
		private KeyModifiers frame;

		public FbePropertiesItem(FBE fbe, KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_FBE_PROPERTIES"), enabled);
			this.fbe = fbe;
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			fbe.configure(frameOr(frame));
		}
	}

	/** Rename the device of a function block engine. */
	public static class FbeRenameItem extends DMenuItem
	{
		private FBE fbe;

		public FbeRenameItem(FBE fbe, boolean enabled)
		{
			super(label("MENU_FBE_RENAME"), enabled);
			this.fbe = fbe;
		}

		protected void perform() throws Exception
		{
			String name = ask(FrameManager.getInstance().getActiveFrame(), "MENU_FBE_RENAME", fbe.getDevice().getName());
			if (name != null)
				fbe.getFirmware().setLabel(name);
		}
	}

	/** Add a block of a definition to an engine. */
	public static class FunctionBlockItem extends DMenuItem
	{
		private FunctionBlock.Definition definition;
		private FBE fbe;

		public FunctionBlockItem(FunctionBlock.Definition definition, FBE fbe)
		{
			super(definition.toString(), true);
			this.definition = definition;
			this.fbe = fbe;
			refresh();
		}

		/** Enable the item while the engine can take the block. */
		public void refresh()
		{
			setEnabled(definition.isEnabled() && fbe.isConnectable(definition));
		}

		protected void perform() throws Exception
		{
			addBlock(fbe, definition, null);
		}
	}

	/** Add a new block of a definition to an engine, at a point of the SFD if given. */
	static FunctionBlock addBlock(FBE fbe, FunctionBlock.Definition definition, UserData.UserGraphicPoint point)
		throws Exception
	{
		FunctionBlock block = new FunctionBlock(fbe, definition, fbe.getFunctionBlockIndex(definition.parameterCount));
		fbe.addBlock(block);
		fbe.commit();
		if (point != null && fbe.getDevice().getUserData() != null)
		{
			UserData data = fbe.getDevice().getUserData();
			data.setFunctionBlockLocation(block, point, UserData.STANDARD);
			data.writeToDevice();
		}
		return block;
	}

	/** Connect a parameter of the engine (the connection dialog of a chosen parameter). */
	public static class ConnectItem extends DMenuItem
	{
		private FBE fbe;
		private KeyModifiers frame;

		public ConnectItem(FBE fbe, KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_CONNECT"), enabled);
			this.fbe = fbe;
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			int[] ids = fbe.getParameterIds();
			java.util.ArrayList list = new java.util.ArrayList();
			for (int i = 0; ids != null && i < ids.length; i++)
			{
				Parameter p = fbe.getParameter(ids[i]);
				if (p != null && p.info.canBeSource)
					list.add(p);
			}
			if (list.isEmpty())
				return;
			KeyModifiers owner = frameOr(frame);
			Parameter p = (Parameter)JOptionPane.showInputDialog(owner, label("MENU_CONNECT"), getText(),
				JOptionPane.QUESTION_MESSAGE, null, list.toArray(), list.get(0));
			if (p != null)
				ParameterDialog.showDialog(p, owner.getX() + 40, owner.getY() + 60, owner);
		}
	}

	/** Show the engine's program as a function diagram (SFD) page. */
	public static class PageItem extends DMenuItem
	{
		private FBE fbe;

		public PageItem(FBE fbe, boolean enabled)
		{
			super(label("MENU_SFD_PAGE"), enabled);
			this.fbe = fbe;
		}

		protected void perform() throws Exception
		{
			InfoFrame.addText(fbe.getName(), fbe.describe());
			InfoFrame.showFrame();
		}
	}

	/** Add a block to a device's engine (a new one, or a copy of the block on the clipboard). */
	public static class AddBlockItem extends DMenuItem
	{
		private Device device;
		private KeyModifiers frame;
		private boolean copy;

		public AddBlockItem(Device device, KeyModifiers frame, boolean copy, boolean enabled)
		{
			super(label(copy ? "MENU_ADD_BLOCK_COPY" : "MENU_ADD_BLOCK"), enabled);
			this.device = device;
			this.frame = frame;
			this.copy = copy;
		}

		protected void perform() throws Exception
		{
			KeyModifiers owner = frameOr(frame);
			FBE fbe = device.getFbe();
			if (!copy)
			{
				new FunctionBlockDialog(fbe, owner.getX() + 10, owner.getY() + 30, owner);
				return;
			}
			java.awt.datatransfer.Transferable t = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (t == null || !t.isDataFlavorSupported(FunctionBlock.TRANSFER_FLAVOR))
				return;
			FunctionBlock source = (FunctionBlock)t.getTransferData(FunctionBlock.TRANSFER_FLAVOR);
			FunctionBlock block = addBlock(fbe, source.definition, null);
			block.copyParameters(source);
		}
	}

	/** Add a note at a point of the SFD. */
	public static class PointComponentItem extends DMenuItem
	{
		private Component parent;
		private UserData data;
		private UserData.UserGraphicPoint point;

		public PointComponentItem(Component parent, UserData data, UserData.UserGraphicPoint point)
		{
			super(label("MENU_ADD_NOTE"), true);
			this.parent = parent;
			this.data = data;
			this.point = point;
		}

		protected void perform() throws Exception
		{
			String text = ask(parent, "MENU_ADD_NOTE", "");
			if (text == null || text.length() == 0)
				return;
			data.addNote(point, text, new java.awt.Font("sansserif", java.awt.Font.PLAIN, 12), ColorChoice.BLACK);
			data.writeToDevice();
		}
	}

	/** Place the parameter on the clipboard at a point of the SFD. */
	public static class PointItem extends DMenuItem
	{
		private UserData data;
		private UserData.UserGraphicPoint point;

		public PointItem(UserData data, UserData.UserGraphicPoint point)
		{
			super(label("MENU_PASTE_PARAMETER"), clipboardParameter() != null);
			this.data = data;
			this.point = point;
		}

		protected void perform() throws Exception
		{
			Parameter p = clipboardParameter();
			if (p == null)
				return;
			data.setLocation(p, point, UserData.STANDARD);
			data.writeToDevice();
		}
	}

	/** Add a new function block at a point of the SFD (the function block dialog). */
	public static class FbePointItem extends DMenuItem
	{
		private FBE fbe;
		private UserData.UserGraphicPoint point;
		private int x;
		private int y;
		private Component parent;

		public FbePointItem(FBE fbe, UserData.UserGraphicPoint point, int x, int y, Component parent)
		{
			super(label("MENU_NEW_FUNCTION_BLOCK"), true);
			this.fbe = fbe;
			this.point = point;
			this.x = x;
			this.y = y;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			java.awt.Point p = new java.awt.Point(x, y);
			javax.swing.SwingUtilities.convertPointToScreen(p, parent);
			new FunctionBlockDialog(fbe, point, p.x, p.y, frameOf(parent));
		}
	}

	/** Add a block of a definition at a point of the SFD. */
	public static class DefinitionItem extends DMenuItem
	{
		private FunctionBlock.Definition definition;
		private FBE fbe;
		private UserData.UserGraphicPoint point;

		public DefinitionItem(FunctionBlock.Definition definition, FBE fbe, UserData.UserGraphicPoint point)
		{
			super(definition.toString(), definition.isEnabled() && fbe.isConnectable(definition));
			this.definition = definition;
			this.fbe = fbe;
			this.point = point;
		}

		protected void perform() throws Exception
		{
			addBlock(fbe, definition, point);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Connections
	// ///////////////////////////////////////////////////////////////////////

	/** The connection itself: the title of its menu. */
	public static class ConnectionTitleItem extends DMenuItem
	{
		private Connection connection;

		public ConnectionTitleItem(Connection connection)
		{
			super(connection.toString(), true);
			this.connection = connection;
		}

		protected void perform() throws Exception
		{
			Parameter p = connection.getSourceParameter();
			InfoFrame.addText(connection.toString(), connection.describe(p == null ? null : p.device));
		}
	}

	/** Change the update period of a connection. */
	public static class ChangePeriodItem extends DMenuItem
	{
		private Connection connection;
		private Component parent;

		public ChangePeriodItem(Connection connection, Component parent, boolean enabled)
		{
			super(label("MENU_CONN_PERIOD"), enabled);
			this.connection = connection;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			String period = ask(parent, "MENU_CONN_PERIOD", String.valueOf(connection.getPeriod()));
			if (period != null)
				connection.setPeriod(Double.parseDouble(period.trim()));
		}
	}

	/** Remove a connection. */
	public static class DeleteConnectionItem extends DMenuItem
	{
		private Connection connection;

		public DeleteConnectionItem(Connection connection, boolean enabled)
		{
			super(label("MENU_CONN_DELETE"), enabled);
			this.connection = connection;
		}

		protected void perform() throws Exception
		{
			connection.removeConnection();
		}
	}

	/** Disconnect a connection's target from its source. */
	public static class ConnectionActionItem extends DMenuItem
	{
		private Connection connection;
		private Component parent;

		public ConnectionActionItem(Connection connection, Component parent, boolean enabled)
		{
			super(label("MENU_CONN_DISCONNECT"), enabled);
			this.connection = connection;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			connection.disconnect();
		}
	}

	/** Split a connection line at the segment under the pointer. */
	public static class SplitConnectionMenuItem extends DMenuItem
	{
		private ConnectionGraphic graphic;

		public SplitConnectionMenuItem(ConnectionGraphic graphic)
		{
			super(label("MENU_CONN_SPLIT"), true);
			this.graphic = graphic;
		}

		protected void perform() throws Exception
		{
			graphic.setHighlighted(true);
			graphic.getDevice().getUserData().writeToDevice();
		}
	}

	/** Join a split connection line again. */
	public static class JoinConnectionMenuItem extends DMenuItem
	{
		private ConnectionGraphic graphic;

		public JoinConnectionMenuItem(ConnectionGraphic graphic)
		{
			super(label("MENU_CONN_JOIN"), true);
			this.graphic = graphic;
		}

		protected void perform() throws Exception
		{
			graphic.setHighlighted(false);
			graphic.getDevice().getUserData().writeToDevice();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Navigation and view
	// ///////////////////////////////////////////////////////////////////////

	/** Open the document of a parameter (one of its jump targets) and show the parameter. */
	public static class TargetJumpMenuItem extends DMenuItem
	{
		private Parameter parameter;
		private DContext.UrlContext target;

		public TargetJumpMenuItem(String label, Parameter parameter, DContext.UrlContext target)
		{
			super(label, true);
			this.parameter = parameter;
			this.target = target;
		}

		public TargetJumpMenuItem(Parameter parameter, DContext.UrlContext target)
		{
			this(Toolbox.getUrlTitle(target.getUrl()), parameter, target);
		}

		protected void perform() throws Exception
		{
			jump(parameter, target);
		}
	}

	static void jump(Parameter parameter, DContext.UrlContext target)
	{
		KeyModifiers frame = FrameManager.getInstance().getActiveFrame();
		frame.openDocument(target.getUrl(), target);
		frame.selectParameter(parameter);
	}

	/** The view item of every diagram's popup menu: back to the home view. */
	public static class ContextMenuItem extends DMenuItem
	{
		private DvgPanel panel;

		public ContextMenuItem(DvgPanel panel, MouseEvent event)
		{
			super(label("HOME_VIEW"), panel != null);
			this.panel = panel;
		}

		protected void perform() throws Exception
		{
			panel.fitToPage();
		}
	}

	/** Go up in an operator panel: from a page to the first page, from there to the group page. */
	public static class GoUpItem extends DMenuItem
	{
		private DPanel panel;

		public GoUpItem(DPanel panel, boolean enabled)
		{
			super(label("MENU_GO_UP"), enabled);
			this.panel = panel;
		}

		static void goUp(DPanel panel)
		{
			panel.setIndex(panel.getDepth() > 0 ? 0 : -1);
		}

		protected void perform() throws Exception
		{
			goUp(panel);
		}
	}

	/** Size the window so that the panel's view has a given size (e.g. an iPad's screen). */
	public static class WindowSizeItem extends DMenuItem
	{
		private DPanel panel;
		private int width;
		private int height;

		public WindowSizeItem(DPanel panel, int width, int height, String label)
		{
			super(label, true);
			this.panel = panel;
			this.width = width;
			this.height = height;
		}

		protected void perform() throws Exception
		{
			KeyModifiers frame = frameOr(panel.getController());
			java.awt.Dimension view = frame.getDiagramView().getSize();
			frame.setExtendedState(Frame.NORMAL);
			frame.setSize(frame.getWidth() + width - view.width, frame.getHeight() + height - view.height);
			frame.getDiagramView().fitToPage();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Operator panel
	// ///////////////////////////////////////////////////////////////////////

	/** Add a panel key (unlocks the operator panels of the devices that hold it). */
	public static class PanelKeysItem extends DMenuItem
	{
		private KeyModifiers frame;

		public PanelKeysItem(KeyModifiers frame)
		{
			super(label("MENU_PANEL_KEYS"), true);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			String key = ask(frameOr(frame), "MENU_PANEL_KEYS", "");
			if (key == null)
				return;
			if (key.trim().length() == 0)
			{
				if (confirm(frameOr(frame), "CONFIRM_CLEAR_PANEL_KEYS"))
					com.evlalix.dw1.tools.model.PanelRegistry.clearKeys();
			}
			else
				com.evlalix.dw1.tools.model.PanelRegistry.addKey(key.trim());
			com.evlalix.dw1.tools.model.PanelRegistry.saveKeys();
			FrameManager.getInstance().refreshAll();
		}
	}

	/** Set the password that guards the operator panel's home page (empty: none). */
	public static class PanelPasswordItem extends DMenuItem
	{
		private KeyModifiers frame;

		public PanelPasswordItem(KeyModifiers frame)
		{
			super(label("MENU_PANEL_PASSWORD"), true);
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			javax.swing.JPasswordField first = new javax.swing.JPasswordField(16);
			javax.swing.JPasswordField second = new javax.swing.JPasswordField(16);
			if (JOptionPane.showConfirmDialog(frameOr(frame), new Object[] { label("INFO_OP_PANEL_PASSWORD"), first, second },
				getText(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				return;
			String password = new String(first.getPassword());
			if (!password.equals(new String(second.getPassword())))
			{
				Toolbox.showWarning(label("PASSWORD_MISMATCH"), frameOr(frame));
				return;
			}
			Toolbox.prefs.put("password-panel-home", Capabilities.encodeKey(password));
		}
	}

	/** Add a graphic tile to a cell of an operator panel page. */
	public static class NewTileItem extends DMenuItem
	{
		private DPanel panel;
		private int page;
		private int x;
		private int y;

		public NewTileItem(DPanel panel, int page, int x, int y)
		{
			super(label("MENU_NEW_TILE"), true);
			this.panel = panel;
			this.page = page;
			this.x = x;
			this.y = y;
		}

		protected void perform() throws Exception
		{
			new com.evlalix.dw1.tools.panel.LinkRendererDialog(panel.getController(), panel.getPageName(), page, x, y, true);
		}
	}

	/** Add a link tile (to another page) to a cell of an operator panel page. */
	public static class NewLinkTileItem extends DMenuItem
	{
		private KeyModifiers frame;
		private String pageName;
		private int page;
		private int x;
		private int y;

		public NewLinkTileItem(KeyModifiers frame, String pageName, int page, int x, int y)
		{
			super(label("MENU_NEW_LINK_TILE"), true);
			this.frame = frame;
			this.pageName = pageName;
			this.page = page;
			this.x = x;
			this.y = y;
		}

		protected void perform() throws Exception
		{
			new com.evlalix.dw1.tools.panel.LinkRendererDialog(frameOr(frame), pageName, page, x, y, false);
		}
	}

	/** Remove a tile from its operator panel page. */
	public static class TileItem extends DMenuItem
	{
		private PanelTile tile;

		public TileItem(PanelTile tile)
		{
			super(label("MENU_TILE_DELETE"), tile.getTileData() != null);
			this.tile = tile;
		}

		protected void perform() throws Exception
		{
			UserData data = tile.getTileData().getDevice().getUserData();
			data.removePanelTile(tile.getTileData());
			data.writeToDevice();
			data.fireEvent(new com.evlalix.dw1.tools.model.DEvent(data, 33));
		}
	}

	/** Set the value of a tile's parameter. */
	public static class ParameterMenuItem extends DMenuItem
	{
		private Parameter parameter;
		private Component parent;

		public ParameterMenuItem(Parameter parameter, Component parent, boolean enabled)
		{
			super(parameter.getDisplayName() + " = " + parameter.getFormattedValue(), enabled && parameter.isWritable());
			this.parameter = parameter;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			String text = ask(parent, "MENU_PARM_SET", parameter.formatValue(parameter.getDoubleValue(), false));
			if (text != null)
				parameter.setValue(parameter.parseValue(text));
		}
	}

	/** Go to the parameter a pointer parameter points at. */
	public static class ParameterJumpMenuItem extends DMenuItem
	{
		private Parameter parameter;
		private Component parent;

		public ParameterJumpMenuItem(Parameter parameter, Component parent, boolean enabled)
		{
			super(label("MENU_PARM_JUMP"), true);
			this.parameter = parameter;
			this.parent = parent;
		}

		protected void perform() throws Exception
		{
			Parameter target = parameter.device.getParameter((int)parameter.getDoubleValue());
			DContext.UrlContext[] urls = Toolbox.getParameterUrls(target);
			if (urls != null && urls.length > 0)
				jump(target, urls[0]);
		}
	}

	/** Point a pointer parameter elsewhere: the next parameter chosen becomes its target. */
	public static class ParameterMoveMenuItem extends DMenuItem
	{
		private Parameter parameter;
		private KeyModifiers frame;

		public ParameterMoveMenuItem(Parameter parameter, KeyModifiers frame, boolean enabled)
		{
			super(label("MENU_PARM_MOVE"), enabled);
			this.parameter = parameter;
			this.frame = frame;
		}

		protected void perform() throws Exception
		{
			Connection.setPendingParameter(parameter);
			frameOr(frame).showStatus(label("STATUS_CHOOSE_TARGET"));
		}
	}

	/** Give a parameter its own name in the device's user data. */
	public static class ParameterEditMenuItem extends DMenuItem
	{
		private Parameter parameter;

		public ParameterEditMenuItem(Parameter parameter)
		{
			super(label("MENU_PARM_EDIT"), parameter.device.getUserData() != null);
			this.parameter = parameter;
		}

		protected void perform() throws Exception
		{
			UserData data = parameter.device.getUserData();
			String name = ask(FrameManager.getInstance().getActiveFrame(), "MENU_PARM_EDIT", data.getName(parameter));
			if (name == null)
				return;
			data.setName(parameter, name);
			data.writeToDevice();
		}
	}

	/** Connect a parameter (the connection dialog). */
	public static class ParameterLinkMenuItem extends DMenuItem
	{
		private Parameter parameter;

		public ParameterLinkMenuItem(Parameter parameter)
		{
			super(label("MENU_PARM_LINK"), parameter.info.canBeSource);
			this.parameter = parameter;
		}

		protected void perform() throws Exception
		{
			KeyModifiers frame = FrameManager.getInstance().getActiveFrame();
			ParameterDialog.showDialog(parameter, frame.getX() + 40, frame.getY() + 60, frame);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Trend
	// ///////////////////////////////////////////////////////////////////////

	/** The trend's values at a point in time (of all its parameters, or one). */
	public static class TrendInfoItem extends DMenuItem
	{
		private double x;
		private double y;
		private UserDiagram diagram;
		private Parameter parameter = null;

		public TrendInfoItem(double x, double y, UserDiagram diagram)
		{
			super(label("MENU_TREND_INFO"), true);
			this.x = x;
			this.y = y;
			this.diagram = diagram;
		}

		public TrendInfoItem(double x, double y, UserDiagram diagram, Parameter parameter, String format,
			UserDiagram.TrendColor color)
		{
			super(format, true);
			this.x = x;
			this.y = y;
			this.diagram = diagram;
			this.parameter = parameter;
			if (color != null)
				setForeground(color.color);
		}

		protected void perform() throws Exception
		{
			InfoFrame.addText(getText(), diagram.describeAt(x, y, parameter));
			InfoFrame.showFrame();
		}
	}

	/** Save the user diagram (to its file; to a new file when it has none or saveAs). */
	public static class UserSaveItem extends DMenuItem
	{
		private UserDiagram diagram;
		private boolean saveAs;

		public UserSaveItem(UserDiagram diagram, boolean saveAs)
		{
			super(label(saveAs ? "MENU_SAVE_AS" : "MENU_SAVE"), saveAs || diagram.isSelectable());
			this.diagram = diagram;
			this.saveAs = saveAs;
		}

		protected void perform() throws Exception
		{
			if (saveAs || diagram.getUrl() == null)
				diagram.isDropTarget();
			else
				diagram.onDeselect();
		}
	}

	/** Export the trend's samples to a CSV file, with the timestamp format chosen beside the files. */
	public static class TrendExportItem extends DMenuItem
	{
		private UserDiagram diagram;

		public TrendExportItem(UserDiagram diagram)
		{
			super(label("MENU_EXPORT_CSV"), true);
			this.diagram = diagram;
		}

		protected void perform() throws Exception
		{
			JFileChooser chooser = new JFileChooser(Toolbox.prefs.get("UserFrame-dir", ""));
			chooser.setDialogTitle(getText());
			chooser.setFileFilter(new Toolbox.CsvFileFilter());
			chooser.setAccessory(com.evlalix.dw1.tools.TimestampFormat.createPanel(com.evlalix.dw1.tools.TimestampFormat.DATETIME.index));
			if (chooser.showSaveDialog(diagram.getController()) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null)
				diagram.exportMergedCsv(Toolbox.getChosenFile(chooser), com.evlalix.dw1.tools.TimestampFormat.selected());
		}
	}

	/** The trend's debug report. */
	public static class TrendReportItem extends DMenuItem
	{
		private UserDiagram diagram;

		public TrendReportItem(UserDiagram diagram)
		{
			super(label("MENU_TREND_REPORT"), true);
			this.diagram = diagram;
		}

		protected void perform() throws Exception
		{
			InfoFrame.addText(getText(), diagram.getReport());
			InfoFrame.showFrame();
		}
	}
}
