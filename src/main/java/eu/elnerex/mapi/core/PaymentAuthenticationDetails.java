package eu.elnerex.mapi.core;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What the terminal asks of the cashier after an authorisation.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class PaymentAuthenticationDetails {
    private final Boolean requestCustomerIdentification;
    private final Boolean requestCustomerSignature;
    private final Boolean requestMerchantSignature;
}
