package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.requests.ResultState;

/**
 * Receives the outcome of a card read.
 */
public interface CardReadDelegate extends ErrorDelegate, TerminalOutputDelegate {

    void onSuccess(CardReadResult result);

    void onFailure(ResultState resultState);
}
