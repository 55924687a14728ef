/*
 * The product list is static, so every instance shares whatever vende last set; an empty list
 * makes checkBillingAvailability false and capturePayment throw, while reservePayment launches the
 * page without checking it. initialize ignores its arguments, listProductItems returns a copy, and
 * each process method builds its result only from the returned Intent's extras, with a missing
 * transaction-code array giving an empty list and listed entries carrying only a code.
 */
package net.wacapps.napi.android;

import android.app.Activity;
import android.content.Intent;

import net.wacapps.napi.api.NapiException;
import net.wacapps.napi.resource.jaxb.Item;
import net.wacapps.napi.resource.jaxb.ReservedTransaction;
import net.wacapps.napi.resource.jaxb.Transaction;
import net.wacapps.napi.resource.jaxb.TransactionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the WAC payment service, not on this machine: unpaid (billing not available, no products)
 * until a test's own call to vende(...). Its payment page is not here: reservePayment and capturePayment
 * start it with startActivityForResult; the page's result (2001-2008) comes back as an Intent whose extras
 * the process...Results methods read.
 */
public class AndroidWacPaymentService {
	public static final String ACTION_PAYMENT = "net.wacapps.napi.PAYMENT";
	public static final int REQUEST_PAYMENT = 2000;
	public static final String EXTRA_ITEM_ID = "wacapps.net.payment.item";
	public static final String EXTRA_REFERENCE_CODE = "wacapps.net.payment.referenceCode";
	public static final String EXTRA_ACCESS_TOKEN = "wacapps.net.payment.result.accessToken";
	public static final String EXTRA_CODE = "wacapps.net.payment.result.code";
	public static final String EXTRA_AMOUNT = "wacapps.net.payment.result.amount";
	public static final String EXTRA_SERVER_REFERENCE_CODE = "wacapps.net.payment.result.serverReferenceCode";
	public static final String EXTRA_TRANSACTION_CODES = "wacapps.net.payment.result.transactionCodes";

	private static boolean debug = false;
	private static List<Item> productos = new ArrayList<Item>();

	// Only a test calls this
	public static void vende(Item... items) {
		productos = new ArrayList<Item>(Arrays.asList(items));
	}

	public static void setDebug(boolean value) {
		debug = value;
	}

	public static boolean isDebug() {
		return debug;
	}

	public boolean checkBillingAvailability(String appId, String credential, String secret, String devName) {
		return !productos.isEmpty();
	}

	public void initialize(String appId, String credential, String secret, String devName, String redirectUri) {
	}

	public List<Item> listProductItems() {
		return new ArrayList<Item>(productos);
	}

	public void reservePayment(Activity activity, String merchantAppId, String itemId, String referenceCode) {
		activity.startActivityForResult(new Intent(ACTION_PAYMENT)
				.putExtra(EXTRA_ITEM_ID, itemId)
				.putExtra(EXTRA_REFERENCE_CODE, referenceCode), REQUEST_PAYMENT);
	}

	public void capturePayment(Activity activity, ReservedTransaction reserve) throws NapiException {
		if (productos.isEmpty()) throw new NapiException("WAC billing not available");
		activity.startActivityForResult(new Intent(ACTION_PAYMENT)
				.putExtra(EXTRA_ACCESS_TOKEN, reserve.getAccessToken()), REQUEST_PAYMENT);
	}

	public ReservedTransaction processReservePaymentResults(Intent data) {
		return new ReservedTransaction(data.getStringExtra(EXTRA_ACCESS_TOKEN));
	}

	public Transaction processChargePaymentTransactionResults(Intent data) {
		return new Transaction(amountTransaction(data));
	}

	public Transaction processTransactionCheckResults(Intent data) {
		return new Transaction(amountTransaction(data));
	}

	public TransactionList processTransactionListResults(Intent data) {
		List<Transaction.AmountTransaction> lista = new ArrayList<Transaction.AmountTransaction>();
		String[] codes = data.getStringArrayExtra(EXTRA_TRANSACTION_CODES);
		if (codes != null) for (String code : codes) lista.add(new Transaction.AmountTransaction(code, null, null));
		return new TransactionList(lista);
	}

	private static Transaction.AmountTransaction amountTransaction(Intent data) {
		return new Transaction.AmountTransaction(data.getStringExtra(EXTRA_CODE),
				data.getStringExtra(EXTRA_AMOUNT), data.getStringExtra(EXTRA_SERVER_REFERENCE_CODE));
	}
}
