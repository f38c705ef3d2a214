package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.api.request.TokenPurpose;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A card token and what it was issued for.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class TrackingToken {
    private TokenPurpose tokenPurpose;
    private String token;
}
