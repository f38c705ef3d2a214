package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The main text to show on the customer display.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class MainTextRequest {
    private final String text;
    private final String textID;
    private final String languageCode;
}
