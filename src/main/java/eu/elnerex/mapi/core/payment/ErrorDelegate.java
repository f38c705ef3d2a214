package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;

/**
 * The error channel shared by every delegate. Most errors are reported through both forms.
 */
public interface ErrorDelegate {

    void onError(Error error);

    default void onError(MAPIError error) {}
}
