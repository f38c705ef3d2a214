package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.api.response.CardSlotNo;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A command tunnelled to the card in one slot. The card slot is required.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class TunnelRequest {
    private CardSlotNo cardSlotNo;
    private String command;
}
