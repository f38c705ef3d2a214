package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;

/**
 * Receives the outcome of a token flow (card UID, pre-authorisation, financial advice).
 */
public interface TokenDelegate extends ErrorDelegate, TerminalOutputDelegate {

    void onTokenSuccess(TokenResult tokenResult);
}
