/*
 * Immutable pair set through the all-arguments constructor, in declared field order, and read
 * through fluent getters such as trackingToken().
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A pre-authorisation the terminal still holds open.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class OpenPreAuthorisation {
    private final TrackingToken trackingToken;
    private final PreAuthReferenceRequest preAuthReference;
}
