/*
 * Stand-in for the vendor's payment service, which ECommerce (the shopping
 * cart's Buy button) calls to charge a credit card, order coupons by mail or
 * redeem scrip. The real service is not reachable from these machines, so this
 * stand-in never charges anything and always answers unpaid: the cart stays
 * as it is and no coupon code (receipt) is ever issued.
 */
package com.evlalix.payment;

public final class PaymentService {
	private static final String UNPAID = "The payment service is not available: nothing was paid or charged,"
			+ " and the cart is kept as it is.";

	private PaymentService() {
	}

	/** The service's answer: paid or not, a message for the buyer, the receipts (coupon codes) of a payment. */
	public static final class Answer {
		public final boolean paid;
		public final String message;
		public final String[] receipts;

		public Answer(boolean paid, String message, String[] receipts) {
			this.paid = paid;
			this.message = message;
			this.receipts = receipts;
		}
	}

	/** customer: name, title, email, phone, address, city, state, zip, country code; items: the cart's item codes. */
	public static Answer chargeCard(String[] customer, String[] items, double total, long cardNumber, int month,
			int year, int zip) {
		return unpaid();
	}

	public static Answer orderCoupons(String[] customer, String[] items, double total) {
		return unpaid();
	}

	public static Answer redeemScrip(String scrip, String[] items, double total) {
		return unpaid();
	}

	private static Answer unpaid() {
		return new Answer(false, UNPAID, new String[0]);
	}
}
