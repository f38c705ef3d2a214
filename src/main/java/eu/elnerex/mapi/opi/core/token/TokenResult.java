package eu.elnerex.mapi.opi.core.token;

import eu.elnerex.mapi.core.requests.ResultState;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of a failed token flow, as a TokenServiceDelegate hears it.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class TokenResult {
    private ResultState state;
    private String requestId;
}
