package eu.elnerex.mapi.opi;

/**
 * The OPI DE name for an administration delegate.
 */
public interface PaymentAdministrationDelegate extends eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate {
}
