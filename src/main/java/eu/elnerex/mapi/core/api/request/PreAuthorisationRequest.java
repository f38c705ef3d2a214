package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * Reserves an amount on a card; a financial advice completes it later.
 */
@SuperBuilder
@Getter
@Accessors(fluent = true)
public class PreAuthorisationRequest {
    private Environment environment;
    private TokenPurpose tokenPurpose;
    private Money amount;
    private String requestId;
}
