/*
 * A Result subclass for token flows; its only constructor is private and builder-annotated, so
 * instances come from TokenResult.builder().
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.requests.ResultState;

import lombok.Builder;
import lombok.ToString;

/**
 * The outcome of a token flow.
 */
@ToString(callSuper = true)
public class TokenResult extends Result {

    /**
     * Private, so callers must go through the generated builder; builder fields left unset arrive
     * here as null.
     */
    @Builder
    private TokenResult(ResultState state, RequestType requestType, String requestId,
                        AuthorisationResponse authorisationResponse, String cardLanguageCode,
                        TrackingToken trackingToken) {
        // Assigns inherited Result fields directly, so Result must keep them visible to
        // subclasses.
        this.state = state;
        this.requestType = requestType;
        this.requestId = requestId;
        this.authorisationResponse = authorisationResponse;
        this.cardLanguageCode = cardLanguageCode;
        this.trackingToken = trackingToken;
    }
}
