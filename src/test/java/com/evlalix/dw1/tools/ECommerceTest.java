package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.evlalix.dw1.tools.ui.CouponManager;
import com.evlalix.dw1.tools.ui.ShoppingCart;

/** Coupon codes are refused, a stored coupon that fails its check is never applied, and an unpaid cart stays. */
public class ECommerceTest {

	static final String ITEM = "EModbus TCP|120.0|658188|0|1";

	/** A stored coupon of the form CouponManager keeps: count, then each coupon's bytes and code. */
	static byte[] storedCoupon(String code) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeShort(8);
		out.write(new byte[] { 'E', 0x0A, 0x0B, 0x0C, 0, 0, 0, 1 });
		out.writeUTF(code);
		return bytes.toByteArray();
	}

	@After
	public void forgetCart() throws Exception {
		Toolbox.prefs.remove("ShoppingCart-contents");
		Toolbox.prefs.remove("CouponManager-contents");
		Toolbox.prefs.flush();
	}

	@Test
	public void codesAreRefusedAndTheCartIsKept() throws Exception {
		Toolbox.prefs.put("ShoppingCart-contents", ITEM + "\n");
		ShoppingCart.loadCart();
		assertEquals(120.0, ECommerce.cartTotal(), 0);

		for (String codes : new String[] { "", "AAAA-BBBB-CCCC", "0" }) {
			try {
				ECommerce.redeemCodes(codes);
				fail("accepted: " + codes);
			} catch (Exception expected) {
			}
		}
		assertTrue(ECommerce.isPendingEmpty());

		// a stored coupon is checked again when read: it stays stored, never pending
		Toolbox.prefs.putByteArray("CouponManager-contents", storedCoupon("AAAA-BBBB-CCCC"));
		CouponManager.loadCoupons();
		assertTrue(ECommerce.isPendingEmpty());
		assertArrayEquals(storedCoupon("AAAA-BBBB-CCCC"), ECommerce.writeState());

		// the payment service answers unpaid: a warning, and the cart as it was
		Thread closer = closeDialogs();
		ECommerce.redeemScrip("SCRIP-1");
		closer.interrupt();
		assertEquals(ITEM + "\n", ECommerce.exportCart());
		assertTrue(ECommerce.isPendingEmpty());
	}

	/** Closes the warning the unpaid answer shows (it is modal). */
	static Thread closeDialogs() {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(200);
					SwingUtilities.invokeLater(() -> {
						for (Window w : Window.getWindows()) {
							if (w instanceof JDialog && w.isShowing()) {
								w.dispose();
							}
						}
					});
				}
			} catch (InterruptedException done) {
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}
