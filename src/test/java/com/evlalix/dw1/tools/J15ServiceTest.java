package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.J14DeviceFilesTest.*;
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
import com.evlalix.dw1.tools.ui.CouponManager;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.ShoppingCart;

/** J15: Upgrade puts the chosen upgrades into the cart; buying answers unpaid and writes nothing; a made-up coupon is refused. */
public class J15ServiceTest {
	static final String ADDRESS = "127.0.0.52";
	Process standIn;

	@Before
	public void setUp() throws Exception {
		// capability flags 2: function block library 1 is on the device already
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x2036", "--id", "0x0A0B0E", "--address", ADDRESS,
				"--modbus-port", "0", "--set", "4115=2");
	}

	@After
	public void tearDown() throws Exception {
		standIn.destroy();
		standIn.waitFor();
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
	}
}
