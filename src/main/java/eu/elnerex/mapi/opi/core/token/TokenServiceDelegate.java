package eu.elnerex.mapi.opi.core.token;

import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;

/**
 * A token delegate that also hears a failed token flow as a TokenResult.
 */
public interface TokenServiceDelegate extends TokenDelegate {

    void onTokenError(TokenResult tokenResult);
}
