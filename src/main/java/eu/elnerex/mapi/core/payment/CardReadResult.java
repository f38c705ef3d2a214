/*
 * Builder-made result handed to CardReadDelegate.onSuccess; any field never set on the builder
 * stays null.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.requests.ResultState;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of a card read.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class CardReadResult {
    private ResultState state;
    private String cardCircuit;
    private String cardPAN;
    private String cardUID;
}
