package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;

/**
 * Hands every error, in both forms, to each of its delegates in the order given.
 */
public class ErrorDelegateMulticaster implements ErrorDelegate {

    private final ErrorDelegate[] delegates;

    public ErrorDelegateMulticaster(ErrorDelegate... delegates) {
        this.delegates = delegates;
    }

    @Override
    public void onError(Error error) {
        for (ErrorDelegate delegate : delegates) {
            delegate.onError(error);
        }
    }

    @Override
    public void onError(MAPIError error) {
        for (ErrorDelegate delegate : delegates) {
            delegate.onError(error);
        }
    }
}
