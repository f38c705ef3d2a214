package eu.elnerex.mapi.opi.api.payment.response;

import eu.elnerex.mapi.opi.api.payment.OpiPaymentApi;

/**
 * Receives the outcome of an OPI payment.
 */
public interface PaymentDelegate extends OpiPaymentApi.PaymentDelegate {
}
