package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Result;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An error handed to a delegate: what went wrong and, where the terminal answered, its result.
 */
@Getter
@ToString
@Accessors(fluent = true, chain = true)
public class Error {

    private final MAPIError error;
    @Setter private Result result;

    public Error(MAPIError error) {
        this(error, null);
    }

    public Error(MAPIError error, Result result) {
        this.error = error;
        this.result = result;
    }
}
