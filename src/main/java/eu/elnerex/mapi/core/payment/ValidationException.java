package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Thrown when a request fails validation before anything is sent to the terminal.
 */
@Getter
@Accessors(fluent = true)
public class ValidationException extends Exception {

    private final MAPIError errorCode;

    public ValidationException(MAPIError errorCode) {
        super(errorCode.description());
        this.errorCode = errorCode;
    }
}
