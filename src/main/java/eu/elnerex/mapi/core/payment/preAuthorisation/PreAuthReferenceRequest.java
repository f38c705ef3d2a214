/*
 * Immutable pair of a version and the terminal's authorisation reference, set once through the
 * all-args constructor in that field order.
 */
package eu.elnerex.mapi.core.payment.preAuthorisation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal's reference to a pre-authorisation.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class PreAuthReferenceRequest {
    private final String version;
    private final String authReference;
}
