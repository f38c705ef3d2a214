/*
 * A builder-made card detection request. Fields the builder leaves unset stay null.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Asks the terminal to detect a card and return its token.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class CardDetectionRequest {
    private Environment environment;
    private TokenPurpose tokenPurpose;
    private Money amount;
    /**
     * Both include flags are primitives, so they default to false when not set.
     */
    private boolean includeFlexo;
    private boolean includeCardTunnel;
    private TokenItem tokenItem;
    private String requestId;
}
