package eu.elnerex.mapi.core.payment;

/**
 * Asked when the terminal needs the customer's signature.
 */
public interface SignatureDelegate {

    /** Given to the integrator; calling signatureTaken lets the flow go on. */
    interface SignatureAsked {
        void signatureTaken();
    }

    /** By default the flow goes on at once. */
    default void askCustomerSignature(SignatureAsked signatureAsked) {
        signatureAsked.signatureTaken();
    }
}
