package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The meter values of a charging session that German calibration law asks to print, as hex text.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class GermanEichrecht {
    private final String publicKey;
    private final String signedMeterValue;
}
