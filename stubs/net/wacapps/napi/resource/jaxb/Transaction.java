/*
 * The constructor of AmountTransaction always nests the code and amount in a new PaymentAmount and
 * ChargingInformation, so getPaymentAmount().getChargingInformation() is never null, even when
 * both strings are null.
 */
package net.wacapps.napi.resource.jaxb;

/**
 * Stand-in for the WAC payment API (not on this machine): a charged payment, as the payment page returns it.
 */
public class Transaction {
	private final AmountTransaction amountTransaction;

	public Transaction(AmountTransaction amountTransaction) {
		this.amountTransaction = amountTransaction;
	}

	public AmountTransaction getAmountTransaction() {
		return amountTransaction;
	}

	public static class AmountTransaction {
		private final String serverReferenceCode;
		private final PaymentAmount paymentAmount;

		public AmountTransaction(String code, String amount, String serverReferenceCode) {
			this.serverReferenceCode = serverReferenceCode;
			this.paymentAmount = new PaymentAmount(new ChargingInformation(code, amount));
		}

		public String getServerReferenceCode() {
			return serverReferenceCode;
		}

		public PaymentAmount getPaymentAmount() {
			return paymentAmount;
		}
	}

	public static class PaymentAmount {
		private final ChargingInformation chargingInformation;

		PaymentAmount(ChargingInformation chargingInformation) {
			this.chargingInformation = chargingInformation;
		}

		public ChargingInformation getChargingInformation() {
			return chargingInformation;
		}
	}

	public static class ChargingInformation {
		private final String code;
		private final String amount;

		ChargingInformation(String code, String amount) {
			this.code = code;
			this.amount = amount;
		}

		public String getCode() {
			return code;
		}

		public String getAmount() {
			return amount;
		}
	}
}
