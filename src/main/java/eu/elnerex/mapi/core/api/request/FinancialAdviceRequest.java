package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * Completes an earlier pre-authorisation with the final amount. The pre-authorisation is named by
 * its token item.
 */
@SuperBuilder
@Getter
@Accessors(fluent = true)
public class FinancialAdviceRequest {
    private Money amount;
    private TokenItem tokenItem;
    private String requestId;
}
