/*
 * Builder-made holder for a card's reply to a tunnelled command, read through fluent getters; any
 * field left unset on the builder stays null.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.api.response.CardSlotNo;
import eu.elnerex.mapi.core.api.response.CardStatus;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The card's answer to a tunnelled command.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class TunnelResponse {
    private CardSlotNo cardSlotNo;
    private String response;
    private CardStatus cardStatus;
}
