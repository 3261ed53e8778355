package com.evlalix.dw1.tools;

import com.evlalix.dw1.tools.model.Fbe2000;
import com.evlalix.dw1.tools.ui.CouponManager;
import com.evlalix.dw1.tools.ui.ShoppingCart;
import com.evlalix.payment.PaymentService;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * The shopping cart of upgrades (kept by ShoppingCart in Toolbox.prefs), the
 * pending coupons redeemed from codes (kept by CouponManager), and the
 * payment calls, which go to the vendor's payment service.
 *
 * A coupon code is accepted only as the code implies: it must be the receipt
 * (getReceipt, i.e. Capabilities.encodeCoupon) of an item in the cart; a
 * stored coupon's bytes must decode to an item (UpgradeCoupon.decodeItem
 * demands the 'E' type byte) whose receipt is its code. Only an item that
 * passed this check is ever applied to a device.
 */
public class ECommerce {
	private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("US$#0.00");

	/** type byte of the device upgrade items (Fbe2000.UpgradeCoupon) */
	private static final char UPGRADE_TYPE = 'E';

	/** the items in the shopping cart, kept sorted */
	private static final List<CartItem> cart = new ArrayList<CartItem>();

	/** the coupons redeemed from codes that passed the check */
	private static final List<Pending> pending = new ArrayList<Pending>();

	/** stored coupons that did not pass the check when read back; kept, never applied */
	private static final List<Stored> unchecked = new ArrayList<Stored>();

	private ECommerce() {
	}

	//////////////////////////////////////////////////////////////////////////
	// the cart

	public static void addItem(CartItem item) {
		synchronized (cart) {
			if (!cart.contains(item)) {
				cart.add(item);
				Collections.sort(cart);
			}
		}
		refreshCart();
	}

	public static void removeItem(CartItem item) {
		synchronized (cart) {
			cart.remove(item);
		}
		refreshCart();
	}

	public static double cartTotal() {
		double total = 0;
		synchronized (cart) {
			for (CartItem item : cart) {
				total += item.price;
			}
		}
		return total;
	}

	public static boolean isCartEmpty() {
		synchronized (cart) {
			return cart.isEmpty();
		}
	}

	/** iterates over a snapshot of the cart, so rows may remove items meanwhile */
	public static Iterator cartIterator() {
		synchronized (cart) {
			return new ArrayList<CartItem>(cart).iterator();
		}
	}

	/** reads the cart as written by exportCart: one item a line, type byte first */
	public static void importCart(String contents) {
		synchronized (cart) {
			cart.clear();
			StringTokenizer st = new StringTokenizer(contents == null ? "" : contents, "\n");
			while (st.hasMoreTokens()) {
				String line = st.nextToken().trim();
				try {
					if (line.length() > 1 && line.charAt(0) == UPGRADE_TYPE) {
						CartItem item = Fbe2000.UpgradeCoupon.fromString(line.substring(1));
						if (!cart.contains(item)) {
							cart.add(item);
						}
					}
					else if (line.length() > 0) {
						Toolbox.logFine("ECommerce: unknown cart item dropped: " + line);
					}
				}
				catch (Exception e) {
					Toolbox.logException(e);
				}
			}
			Collections.sort(cart);
		}
		refreshCart();
	}

	/** the cart as text (never null): one item a line, its type byte then its item code */
	public static String exportCart() {
		StringBuffer sb = new StringBuffer();
		synchronized (cart) {
			for (CartItem item : cart) {
				sb.append((char)item.getEncoded()[0]).append(item.getItemCode()).append('\n');
			}
		}
		return sb.toString();
	}

	//////////////////////////////////////////////////////////////////////////
	// payment: the vendor's payment service

	public static void processCreditCard(CustomerInfo customer, long cardNumber, int month, int year, int zip) {
		if (!canPay()) {
			return;
		}
		if (cardNumber <= 0) {
			Toolbox.showWarning("Please enter the credit card number.");
			return;
		}
		if (zip < 0) {
			Toolbox.showWarning("Please enter the 5-digit ZIP code of the card's billing address.");
			return;
		}
		onAnswer(PaymentService.chargeCard(customer.toFields(), cartCodes(), cartTotal(), cardNumber, month, year, zip));
	}

	public static void printCoupons(CustomerInfo customer) {
		if (canPay()) {
			onAnswer(PaymentService.orderCoupons(customer.toFields(), cartCodes(), cartTotal()));
		}
	}

	public static void redeemScrip(String scrip) {
		if (!canPay()) {
			return;
		}
		if (scrip == null || scrip.trim().length() == 0) {
			Toolbox.showWarning("Please enter the scrip to pay with.");
			return;
		}
		onAnswer(PaymentService.redeemScrip(scrip.trim(), cartCodes(), cartTotal()));
	}

	private static boolean canPay() {
		if (cartTotal() <= 0) {
			Toolbox.showWarning(Toolbox.getString("SHOPPING_CART_EMPTY"));
			return false;
		}
		return true;
	}

	private static String[] cartCodes() {
		synchronized (cart) {
			String codes[] = new String[cart.size()];
			for (int i = 0; i < codes.length; ++i) {
				CartItem item = cart.get(i);
				codes[i] = (char)item.getEncoded()[0] + item.getItemCode();
			}
			return codes;
		}
	}

	/**
	 * Unpaid: the cart stays as it is. Paid: the receipts the service sends
	 * are redeemed like codes typed by hand (so they must pass the check),
	 * which moves the items paid for from the cart to the pending coupons.
	 */
	private static void onAnswer(PaymentService.Answer answer) {
		if (!answer.paid) {
			Toolbox.showWarning(answer.message);
			return;
		}
		StringBuffer codes = new StringBuffer();
		for (int i = 0; i < answer.receipts.length; ++i) {
			codes.append(answer.receipts[i]).append('\n');
		}
		try {
			redeemCodes(codes.toString());
			ShoppingCart.clearCoupon();
			Toolbox.showMessage(answer.message);
			CouponManager.showWindow();
		}
		catch (Exception e) {
			Toolbox.reportException(e, null);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// pending coupons

	/**
	 * Redeem the codes in the text (separated by white space or commas): each
	 * must be the receipt of an item in the cart, which then leaves the cart
	 * for the pending coupons. Every code must pass, else none is taken.
	 */
	public static void redeemCodes(String text) throws Exception {
		List<String> codes = new ArrayList<String>();
		List<CartItem> items = new ArrayList<CartItem>();
		StringTokenizer st = new StringTokenizer(text == null ? "" : text, " \t\r\n,;");
		while (st.hasMoreTokens()) {
			String code = st.nextToken();
			items.add(findReceipt(code));
			codes.add(code);
		}
		if (codes.isEmpty()) {
			throw new Exception("No coupon code entered.");
		}
		synchronized (pending) {
			for (int i = 0; i < codes.size(); ++i) {
				addPending(items.get(i), codes.get(i));
			}
		}
		synchronized (cart) {
			cart.removeAll(items);
		}
		refreshCart();
		refreshCoupons();
	}

	/** the cart item whose receipt is this code */
	private static CartItem findReceipt(String code) throws Exception {
		Exception why = null;
		Iterator i = cartIterator();
		while (i.hasNext()) {
			CartItem item = (CartItem)i.next();
			try {
				if (code.equals(item.getReceipt())) {
					return item;
				}
			}
			catch (Exception e) {
				why = e;
			}
		}
		throw new Exception("Coupon code not valid: " + code
				+ (why == null || why.getMessage() == null ? "" : " (" + why.getMessage() + ")"), why);
	}

	/**
	 * The check of a stored coupon: its bytes must decode to an item
	 * (decodeItem demands the 'E' type byte) whose receipt is its code.
	 */
	private static CartItem checkCoupon(byte[] data, String code) throws Exception {
		CartItem item = Fbe2000.UpgradeCoupon.decodeItem(data);
		if (!code.equals(item.getReceipt())) {
			throw new Exception("Coupon code not valid: " + code);
		}
		return item;
	}

	/** adds an item that passed the check, merged with a pending one for the same device */
	private static void addPending(CartItem item, String code) {
		for (Pending p : pending) {
			if (p.codes.contains(code)) {
				return;
			}
		}
		for (Pending p : pending) {
			if (p.item.overlaps(item)) {
				p.item = p.item.mergeWith(item);
				p.add(item, code);
				return;
			}
		}
		Pending p = new Pending(item);
		p.add(item, code);
		pending.add(p);
		Collections.sort(pending);
	}

	/**
	 * Apply the pending coupons ticked in the coupon list; those applied to
	 * their device leave the list.
	 */
	public static void prunePending() {
		List<Pending> todo = new ArrayList<Pending>();
		synchronized (pending) {
			for (Pending p : pending) {
				JCheckBox box = p.item.checkBox;
				if (box != null && box.isEnabled() && box.isSelected()) {
					todo.add(p);
				}
			}
		}
		for (Pending p : todo) {
			try {
				if (p.item.applyItem()) {
					synchronized (pending) {
						pending.remove(p);
					}
				}
			}
			catch (Exception e) {
				Toolbox.reportException(e, null);
			}
		}
		refreshCoupons();
	}

	public static boolean isPendingEmpty() {
		synchronized (pending) {
			return pending.isEmpty();
		}
	}

	public static Iterator pendingIterator() {
		List<CartItem> items = new ArrayList<CartItem>();
		synchronized (pending) {
			for (Pending p : pending) {
				items.add(p.item);
			}
		}
		return items.iterator();
	}

	/**
	 * Read the coupons written by writeState; each is checked again, and one
	 * that does not pass is kept as it was but never applied.
	 */
	public static void readState(byte[] state) {
		synchronized (pending) {
			pending.clear();
			unchecked.clear();
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(state == null ? new byte[4] : state));
				for (int n = in.readInt(); n > 0; --n) {
					byte data[] = new byte[in.readUnsignedShort()];
					in.readFully(data);
					String code = in.readUTF();
					try {
						addPending(checkCoupon(data, code), code);
					}
					catch (Exception e) {
						Toolbox.logException(e);
						unchecked.add(new Stored(data, code));
					}
				}
			}
			catch (IOException e) {
				Toolbox.logException(e);
			}
		}
		refreshCoupons();
	}

	/** the pending coupons (never null): each as its bytes (getEncoded) and its code */
	public static byte[] writeState() {
		List<Stored> all = new ArrayList<Stored>();
		synchronized (pending) {
			for (Pending p : pending) {
				all.addAll(p.parts);
			}
			all.addAll(unchecked);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(all.size());
			for (Stored s : all) {
				out.writeShort(s.data.length);
				out.write(s.data);
				out.writeUTF(s.code);
			}
			out.flush();
		}
		catch (IOException e) {
			Toolbox.logException(e);
		}
		return bytes.toByteArray();
	}

	//////////////////////////////////////////////////////////////////////////

	private static void refreshCart() {
		ShoppingCart.refreshAll();
	}

	private static void refreshCoupons() {
		CouponManager.refreshCoupons();
	}

	/** a coupon as stored: its bytes and its code */
	private static class Stored {
		final byte data[];
		final String code;

		Stored(byte[] data, String code) {
			this.data = data;
			this.code = code;
		}
	}

	/** a checked item (merged from the items of one device) and the coupons it came from */
	private static class Pending implements Comparable {
		CartItem item;
		final List<String> codes = new ArrayList<String>();
		final List<Stored> parts = new ArrayList<Stored>();

		Pending(CartItem item) {
			this.item = item;
		}

		void add(CartItem part, String code) {
			codes.add(code);
			parts.add(new Stored(part.getEncoded(), code));
		}

		public int compareTo(Object o) {
			return item.compareTo(((Pending)o).item);
		}
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * An item that can be bought (in the cart) or redeemed (pending coupon).
	 */
	public static abstract class CartItem implements Comparable {
		protected final String description;
		protected final double price;
		/** the tick box of the coupon list row (createCheckRow) */
		protected JCheckBox checkBox;

		protected CartItem(String description, double price) {
			this.description = description;
			this.price = price;
		}

		public String getLabel() {
			return description + " (" + PRICE_FORMAT.format(price) + ")";
		}

		/** a cart row: the item, its price and a button that removes it */
		public Component createRemoveRow() {
			Box row = Box.createHorizontalBox();
			row.add(Box.createHorizontalStrut(5));
			row.add(new JLabel(toString()));
			row.add(Box.createHorizontalGlue());
			row.add(new JLabel(PRICE_FORMAT.format(price)));
			row.add(Box.createHorizontalStrut(5));
			JButton remove = new JButton("Remove");
			remove.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					removeItem(CartItem.this);
				}
			});
			row.add(remove);
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
			return row;
		}

		/** a coupon list row: a tick box to choose the coupon for applying */
		public Component createCheckRow() {
			Box row = Box.createHorizontalBox();
			checkBox = new JCheckBox(toString());
			onCheckRowCreated();
			row.add(Box.createHorizontalStrut(5));
			row.add(checkBox);
			row.add(Box.createHorizontalGlue());
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
			return row;
		}

		public String toString() {
			return description;
		}

		/** the item as one line of text (without '\n'), read back by its class */
		protected abstract String getItemCode();

		/** called when checkBox is made, to enable it or not */
		protected void onCheckRowCreated() {
		}

		/** writes the item to its device; true when done */
		protected abstract boolean applyItem() throws Exception;

		/** the item as bytes, its type byte first */
		public abstract byte[] getEncoded();

		/** the code that redeems this item */
		public abstract String getReceipt() throws Exception;

		public abstract CartItem mergeWith(CartItem ci);

		public abstract boolean overlaps(CartItem ci);

		public int compareTo(Object o) {
			return compareItems(this, (CartItem)o);
		}

		/** orders items of different kinds: by kind, then description, then price */
		public static int compareItems(CartItem a, CartItem b) {
			int rv = a.getClass().getName().compareTo(b.getClass().getName());
			if (rv == 0) {
				rv = String.valueOf(a.description).compareTo(String.valueOf(b.description));
			}
			if (rv == 0) {
				rv = Double.compare(a.price, b.price);
			}
			return rv;
		}
	}

	/**
	 * The buyer's contact details, for the payment service.
	 */
	public static class CustomerInfo {
		public final String name;
		public final String title;
		public final String email;
		public final String phone;
		public final String address;
		public final String city;
		public final String state;
		public final String zip;
		public final Toolbox.Country country;

		public CustomerInfo(String name, String title, String email, String phone, String address, String city,
				String state, String zip, Toolbox.Country country) {
			this.name = name;
			this.title = title;
			this.email = email;
			this.phone = phone;
			this.address = address;
			this.city = city;
			this.state = state;
			this.zip = zip;
			this.country = country;
		}

		String[] toFields() {
			return new String[] { name, title, email, phone, address, city, state, zip,
					Toolbox.Country.codeOf(country) };
		}
	}
}
