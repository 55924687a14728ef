package net.wacapps.napi.resource.jaxb;

import java.util.List;

/**
 * Stand-in for the WAC payment API (not on this machine): the list of the user's payments.
 */
public class TransactionList {
	private final PaymentTransactionList paymentTransactionList;

	public TransactionList(List<Transaction.AmountTransaction> amountTransaction) {
		paymentTransactionList = new PaymentTransactionList(amountTransaction);
	}

	public PaymentTransactionList getPaymentTransactionList() {
		return paymentTransactionList;
	}

	public static class PaymentTransactionList {
		private final List<Transaction.AmountTransaction> amountTransaction;

		PaymentTransactionList(List<Transaction.AmountTransaction> amountTransaction) {
			this.amountTransaction = amountTransaction;
		}

		public List<Transaction.AmountTransaction> getAmountTransaction() {
			return amountTransaction;
		}
	}
}
