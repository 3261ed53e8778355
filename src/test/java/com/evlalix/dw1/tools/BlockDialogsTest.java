package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.DebugToolsTest.click;
import static com.evlalix.dw1.tools.DebugToolsTest.find;
import static com.evlalix.dw1.tools.DebugToolsTest.item;
import static com.evlalix.dw1.tools.DebugToolsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.ui.VisibleWindow;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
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
 * The block dialogs on a dwM4-S stand-in's SFD. The function block dialog opens from the SFD menu's
 * Add Block entry and adds the chosen block (Calculator, Logic Table) to the engine; the placed blocks'
 * parameter menus open the calculator, the logic table and (on a logic input) the value label editor,
 * which write the program bytes to the device or the labels to its user data; the program editors open on what
 * the device holds.
 */
public class BlockDialogsTest {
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
		VisibleWindow main = DebugToolsTest.startProgram();
		Device device = DebugToolsTest.discover(IP);
		SwingUtilities.invokeAndWait(() -> main.openDocument("sfd.dvg", new DContext(device)));
		waitFor(() -> item(main.getJMenuBar(), "MENU_ADD_BLOCK") != null, "the SFD menu");

		// calculator program (the Calculator block's parameter 14): Input 0 + Input 1 -> Output 0, written to the device
		FunctionBlock calculator = place(main, device, "Calculator");
		Parameter calc = calculator.getParameter(calculator.getBlockId() + 14);
		JDialog c = openFromMenu(main, calc, calc.getDisplayName() + "...", "TITLE_CALCULATOR_FB");
		for (String op : new String[] { "Push Input 0", "Push Input 1", "Add", "Pop to Output 0" })
			click(c, op);
		click(c, Toolbox.getString("BUTTON_OK"));
		waitFor(() -> !c.isShowing(), "calculator closed");
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x40, 0x20 }, device.readParameter(calc.id, calc.info.transferType));
		// a program the device holds that this run has not seen (changed at the device, or after a restart) is what the dialog shows
		device.writeParameter(calc.id, calc.info.transferType, new byte[] { 0x01, 0x20 });
		JDialog c2 = openFromMenu(main, calc, calc.getDisplayName() + "...", "TITLE_CALCULATOR_FB");
		assertEquals("Push Input 1", ((JList) find(c2, JList.class, 0)).getModel().getElementAt(0).toString());
		click(c2, Toolbox.getString("BUTTON_CANCEL"));

		// logic table (the Logic Table block's parameter 10): row 1 (in0 = 1) sets out0, written as the 32 table bytes
		FunctionBlock logicBlock = place(main, device, "Logic Table");
		Parameter logic = logicBlock.getParameter(logicBlock.getBlockId() + 10);
		JDialog l = openFromMenu(main, logic, logic.getDisplayName() + "...", "TITLE_COMBO_LOGIC");
		SwingUtilities.invokeAndWait(() -> ((JTable) find(l, JTable.class, 0)).setValueAt(Boolean.TRUE, 1, 9));
		click(l, Toolbox.getString("BUTTON_OK"));
		waitFor(() -> !l.isShowing(), "logic table closed");
		byte[] table = device.readParameter(logic.id, logic.info.transferType);
		assertEquals(32, table.length);
		assertEquals(0x10, table[0]);
		table[0] = 0x01; // row 0 sets out0, at the device
		device.writeParameter(logic.id, logic.info.transferType, table);
		JDialog l2 = openFromMenu(main, logic, logic.getDisplayName() + "...", "TITLE_COMBO_LOGIC");
		assertEquals(Boolean.TRUE, ((JTable) find(l2, JTable.class, 0)).getValueAt(0, 9));
		click(l2, Toolbox.getString("BUTTON_CANCEL"));

		// value labels of the logic block's Input 0 (0 = Off, 1 = On): 1 relabelled "High", kept in the device's user data
		Parameter in0 = logicBlock.getParameter(logicBlock.getBlockId());
		JDialog e = openFromMenu(main, in0, Toolbox.getString("TITLE_USER_ENUM") + "...", "TITLE_USER_ENUM");
		SwingUtilities.invokeAndWait(() -> ((JTextComponent) find(e, JTextComponent.class, 1)).setText("High"));
		SwingUtilities.invokeLater(() -> click(e, Toolbox.getString("BUTTON_OK")));
		waitFor(() -> !e.isShowing(), "label editor closed");
		assertEquals("High", device.getUserData().getEnumerations(in0).get(Double.valueOf(1)));
	}

	/** Adds the named block with the SFD menu's Add Block dialog; returns the placed block. */
	static FunctionBlock place(VisibleWindow main, Device device, String name) throws Exception {
		SwingUtilities.invokeLater(item(main.getJMenuBar(), "MENU_ADD_BLOCK")::doClick);
		JDialog fb = dialog("FB_DIALOG_TITLE");
		JComboBox groups = (JComboBox) find(fb, JComboBox.class, 0);
		FunctionBlock.Definition[] added = new FunctionBlock.Definition[1];
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < groups.getItemCount(); i++)
				for (Object d : ((FunctionBlock.Category) groups.getItemAt(i)).blocks.toArray())
					if (name.equals(((FunctionBlock.Definition) d).name)) {
						groups.setSelectedIndex(i);
						((JList) find(fb, JList.class, 0)).setSelectedValue(added[0] = (FunctionBlock.Definition) d, false);
					}
		});
		int at = device.getFbe().getFunctionBlockIndex(added[0].parameterCount);
		click(fb, Toolbox.getString("BUTTON_OK"));
		waitFor(() -> !fb.isShowing(), "function block dialog closed");
		FunctionBlock block = device.getFbe().getBlockAt(at);
		assertEquals(added[0], block.definition);
		return block;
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
