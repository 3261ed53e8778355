package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.J19DebugToolsTest.click;
import static com.evlalix.dw1.tools.J19DebugToolsTest.find;
import static com.evlalix.dw1.tools.J19DebugToolsTest.item;
import static com.evlalix.dw1.tools.J19DebugToolsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterTransferType;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.ui.VisibleWindow;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J20: the block dialogs on a dwM4-S stand-in's SFD. The calculator, logic table and value label
 * editors open from a block parameter's menu, are edited, and write the program bytes to the device or
 * the labels to its user data; the function block dialog opens from the SFD menu's Add Block entry and
 * adds the chosen block to the engine. The block library (data/FBs.txt, data/FBE.txt) has no calculator
 * or logic block, so their parameters are made here as such a block's table line would describe them.
 */
public class J20BlockDialogsTest {
	static final String IP = "127.0.0.71";
	Process standIn;

	@Before
	public void setUp() throws Exception {
		Toolbox.prefs.putBoolean("demo", false);
		Toolbox.prefs.put("password-admin", "");
		TestSupport.useLoopback(IP);
		Toolbox.prefs.flush();
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0D", "--address", IP, "--modbus-port", "0");
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog)
					w.dispose();
		});
		standIn.destroyForcibly().waitFor();
	}

	@Test
	public void blockDialogsOpenEditAndWrite() throws Exception {
		VisibleWindow main = J19DebugToolsTest.startProgram();
		Device device = J19DebugToolsTest.discover(IP);
		SwingUtilities.invokeAndWait(() -> main.openDocument("sfd.dvg", new DContext(device)));
		waitFor(() -> item(main.getJMenuBar(), "MENU_ADD_BLOCK") != null, "the SFD menu");

		// calculator program: Input 0 + Input 1 -> Output 0, written to the device
		Parameter calc = parameter(device, 0x1100, ParameterType.CALCULATOR_PROGRAM, null);
		JDialog c = openFromMenu(main, calc, calc.getDisplayName() + "...", "TITLE_CALCULATOR_FB");
		for (String op : new String[] { "Push Input 0", "Push Input 1", "Add", "Pop to Output 0" })
			click(c, op);
		click(c, Toolbox.getString("BUTTON_OK"));
		waitFor(() -> !c.isShowing(), "calculator closed");
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x40, 0x20 }, device.readParameter(0x1100, calc.info.transferType));

		// logic table: row 1 (in0 = 1) sets out0, written as the 32 table bytes
		Parameter logic = parameter(device, 0x1110, ParameterType.COMBO_LOGIC_PROGRAM, null);
		JDialog l = openFromMenu(main, logic, logic.getDisplayName() + "...", "TITLE_COMBO_LOGIC");
		SwingUtilities.invokeAndWait(() -> ((JTable) find(l, JTable.class, 0)).setValueAt(Boolean.TRUE, 1, 9));
		click(l, Toolbox.getString("BUTTON_OK"));
		waitFor(() -> !l.isShowing(), "logic table closed");
		byte[] table = device.readParameter(0x1110, logic.info.transferType);
		assertEquals(32, table.length);
		assertEquals(0x10, table[0]);

		// value labels: add 5 = "Five", kept in the device's user data
		Parameter mode = parameter(device, 0x1120, ParameterType.ENUMERATED,
				new Parameter.EnumMapping(new Parameter.EnumMapping.EnumEntry[] { new Parameter.EnumMapping.EnumEntry(0, "Off") }));
		JDialog e = openFromMenu(main, mode, Toolbox.getString("TITLE_USER_ENUM") + "...", "TITLE_USER_ENUM");
		SwingUtilities.invokeAndWait(() -> { // the row of "Off", then the new entry's value and text
			((JTextComponent) find(e, JTextComponent.class, 1)).setText("5");
			((JTextComponent) find(e, JTextComponent.class, 2)).setText("Five");
		});
		SwingUtilities.invokeLater(e.getRootPane().getDefaultButton()::doClick);
		SwingUtilities.invokeLater(() -> click(e, Toolbox.getString("BUTTON_OK")));
		waitFor(() -> !e.isShowing(), "label editor closed");
		assertEquals("Five", device.getUserData().getEnumerations(mode).get(Double.valueOf(5)));

		// Add Block (SFD menu): the function block dialog lists the blocks the engine can take; OK adds one
		SwingUtilities.invokeLater(item(main.getJMenuBar(), "MENU_ADD_BLOCK")::doClick);
		JDialog fb = dialog("FB_DIALOG_TITLE");
		JList list = (JList) find(fb, JList.class, 0);
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		FunctionBlock.Definition added = (FunctionBlock.Definition) list.getSelectedValue();
		int at = device.getFbe().getFunctionBlockIndex(added.parameterCount);
		click(fb, Toolbox.getString("BUTTON_OK"));
		waitFor(() -> !fb.isShowing(), "function block dialog closed");
		assertEquals(added, device.getFbe().getBlockAt(at).definition);
	}

	/** A writable parameter of the device with the given type (byte arrays for the programs). */
	static Parameter parameter(Device device, int id, ParameterType type, Parameter.EnumMapping labels) {
		Parameter.ParameterInfo base = device.getParameter(0x1008).info;
		ParameterTransferType transfer = labels == null ? new ParameterTransferType.ByteArrayType() : base.transferType;
		return new Parameter(device, new Parameter.ParameterInfo(id, type, labels, null, null, new String[] { type.toString() },
				"", "", "", "", Double.NaN, Double.NaN, base.protection, null, null, null, transfer, true, true, false,
				false, false, false, 1, base.direction, base.orientation, 0, 0, null));
	}

	/** Chooses an entry of the parameter's menu on the SFD and returns the dialog it opens. */
	static JDialog openFromMenu(VisibleWindow main, Parameter p, String entry, String titleKey) throws Exception {
		JPopupMenu[] menu = new JPopupMenu[1];
		SwingUtilities.invokeAndWait(() -> menu[0] = p.buildPopupMenu(new MouseEvent(main.getDiagramView(),
				MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 20, 20, 1, true)));
		for (Component k : menu[0].getComponents())
			if (k instanceof JMenuItem && entry.equals(((JMenuItem) k).getText()))
				SwingUtilities.invokeLater(((JMenuItem) k)::doClick);
		return dialog(titleKey);
	}

	static JDialog dialog(String titleKey) throws Exception {
		String title = Toolbox.getString(titleKey);
		JDialog[] d = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
					d[0] = (JDialog) w;
			return d[0] != null;
		}, "dialog " + title);
		return d[0];
	}

}
