package eu.elnerex.mapi.core.payment;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One card circuit a terminal supports.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class CardCircuits {
    private CardCircuit cardCircuit;
}
