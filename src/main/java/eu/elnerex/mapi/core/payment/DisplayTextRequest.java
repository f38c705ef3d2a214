package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A text to show on the customer display.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class DisplayTextRequest {
    private final String text;
}
