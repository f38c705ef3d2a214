package eu.elnerex.mapi.opi.ch;

/**
 * Administration for OPI CH terminals. Nothing sets the CH dialect apart from the DE one, so CH
 * terminals are served by the OPI DE flows.
 */
public class PaymentAdministrationService extends eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationService {

    private static PaymentAdministrationService instance;

    public static synchronized PaymentAdministrationService instance() {
        if (instance == null) {
            instance = new PaymentAdministrationService();
        }
        return instance;
    }
}
