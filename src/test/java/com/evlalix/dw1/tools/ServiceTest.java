package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.TestSupport.find;
import static com.evlalix.dw1.tools.DeviceFilesTest.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DevicePL;
import com.evlalix.dw1.tools.model.Firmware;
import com.evlalix.dw1.tools.ui.CouponManager;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.ShoppingCart;

/** Upgrade puts the chosen upgrades into the cart; buying answers unpaid and writes nothing; a made-up coupon is
 * refused; Loader and Maintenance clear the device; a PL drive's polling stops and starts; an E2 drive's setup
 * parameters are loaded. */
public class ServiceTest {
	static final String ADDRESS = "127.0.0.52";
	Process standIn, drive;

	@Before
	public void setUp() throws Exception {
		// capability flags 2: function block library 1 is on the device already
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x2036", "--id", "0x0A0B0E", "--address", ADDRESS,
				"--modbus-port", "0", "--set", "4115=2");
	}

	@After
	public void tearDown() throws Exception {
		for (Process p : new Process[] { standIn, drive })
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
	}

	static <T> T window(Class<T> type) {
		for (Frame f : Frame.getFrames())
			if (type.isInstance(f))
				return type.cast(f);
		return null;
	}

	@Test
	public void upgradeBuyAndCoupon() throws Exception {
		Device device = startAndDiscover(ADDRESS);
		double capabilities = device.getParameter(4115).fetchDoubleValue();
		double total = ECommerce.cartTotal();
		final boolean[] fb1 = new boolean[2];
		Consumer<JDialog> pickFb2 = dialog -> {
			JCheckBox box1 = (JCheckBox) button(dialog, Toolbox.getString("SHOPPING_CART_FB1"));
			fb1[0] = box1.isSelected();
			fb1[1] = box1.isEnabled();
			button(dialog, Toolbox.getString("SHOPPING_CART_FB2")).setSelected(true);
			find(dialog, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
		};
		choose(new DMenuItem.UpgradeItem(true), withDevice(device, pickFb2));
		assertTrue("the device's library 1 is shown as present", fb1[0] && !fb1[1]);
		assertEquals(total + 198.0, ECommerce.cartTotal(), 0.001);
		ShoppingCart cart = window(ShoppingCart.class);
		assertTrue(cart.isShowing());

		// pay by coupon order: the payment stand-in answers unpaid; the cart stays, nothing reaches the device
		seen.setLength(0);
		answer(JOptionPane.OK_OPTION);
		onEventThread(() -> {
			JComboBox<?> type = (JComboBox<?>) named(cart, "type");
			type.setSelectedIndex(type.getItemCount() - 1);
			button(cart, "buy").doClick();
		});
		assertTrue(seen.toString(), seen.toString().contains("nothing was paid"));
		assertEquals(total + 198.0, ECommerce.cartTotal(), 0.001);
		assertTrue(ECommerce.isPendingEmpty());
		assertEquals(capabilities, device.getParameter(4115).fetchDoubleValue(), 0);

		// a code typed by hand is refused with a message: no code passes
		CouponManager.showWindow();
		CouponManager coupons = window(CouponManager.class);
		seen.setLength(0);
		answer(JOptionPane.OK_OPTION);
		onEventThread(() -> {
			find(coupons, JTextArea.class).setText("E0A0B0E0200");
			button(coupons, "add").doClick();
		});
		assertTrue(seen.toString(), seen.toString().contains("Coupon code not valid"));
		assertTrue(ECommerce.isPendingEmpty());
		assertEquals(total + 198.0, ECommerce.cartTotal(), 0.001);

		// Loader opens the maintenance dialog with the defaults ticked; Maintenance "Set all" clears the name and group
		Firmware firmware = device.getFirmware();
		firmware.setModelName("pump");
		firmware.setLabel("line2");
		for (int i = 0; i < 50 && !"pump".equals(device.getName()); i++)
			device.refresh(); // the cached name follows the device's change counters
		assertEquals("pump", device.getName());
		final boolean[] defaults = new boolean[1];
		choose(new DMenuItem.LoaderItem(null, true), withDevice(device, (Consumer<JDialog>) dialog -> {
			defaults[0] = button(dialog, Toolbox.getString("CB_LOAD_DEFAULT_GRAPHICS")).isSelected()
					&& button(dialog, Toolbox.getString("CB_DEFAULT_FBE_PROGRAM")).isSelected();
			button(dialog, Toolbox.getString("BUTTON_CANCEL")).doClick();
		}));
		assertTrue(defaults[0]);
		choose(new DMenuItem.MaintenanceItem(null, true), withDevice(device, (Consumer<JDialog>) dialog -> {
			button(dialog, Toolbox.getString("BUTTON_SET_ALL")).doClick();
			button(dialog, Toolbox.getString("BUTTON_OK")).doClick();
		}, JOptionPane.OK_OPTION));
		for (int i = 0; i < 50 && (firmware.getModelName() != null || !"0".equals(firmware.getLabel())); i++) {
			Thread.sleep(200);
			device.refresh();
		}
		assertNull(firmware.getModelName());
		assertEquals("0", firmware.getLabel());

		// a PL drive's Stop / Start Polling items
		drive = TestSupport.startStandIn("--type", "PL", "--id", "0x0A0B93", "--address", "127.0.0.93", "--modbus-port", "0",
				"--set", "789=602", "--set", "679=13", "--set", "680=100");
		DevicePL pl = (DevicePL) startAndDiscover("127.0.0.93");
		for (int i = 0; i < 50 && !pl.isRunning(); i++)
			Thread.sleep(100); // a drive starts polling just after it is ready
		assertTrue(pl.isRunning());
		choose(new DMenuItem.PollingItem(pl, false));
		assertFalse(pl.isRunning());
		choose(new DMenuItem.PollingItem(pl, true));
		assertTrue(pl.isRunning());
	}

	@Test
	public void setupParameters() throws Exception {
		drive = TestSupport.startStandIn("--type", "ODE2", "--id", "0x0A0B94", "--address", "127.0.0.94", "--modbus-port", "0",
				"--set", "94=100", "--set", "96=0x1000", "--set", "91=0x2140", "--set", "109=1", "--set", "908=5");
		Device e2 = startAndDiscover("127.0.0.94");
		// Maintenance, "Setup parms" ticked, OK, Proceed to the warning: the drive's setup table is written (908 = 17)
		choose(new DMenuItem.MaintenanceItem(null, true), withDevice(e2, (Consumer<JDialog>) dialog -> {
			button(dialog, Toolbox.getString("CB_SETUP_PARMS")).doClick();
			button(dialog, Toolbox.getString("BUTTON_OK")).doClick();
		}, Toolbox.getString("BUTTON_PROCEED")));
		for (int i = 0; i < 50 && e2.getParameter(908).fetchDoubleValue() != 17; i++)
			Thread.sleep(200);
		assertEquals(17, e2.getParameter(908).fetchDoubleValue(), 0);
	}
}
