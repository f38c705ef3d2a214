package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The workstation id sent with every OPI request.
 */
public final class Workstation {

    /** Used when the terminal carries no workstation id. */
    public static final String DEFAULT_ID = "POS";

    private static final int MAX_LENGTH = 16;

    private Workstation() {}

    /** The given id, or DEFAULT_ID when it is null or empty. */
    public static String id(String workstationId) {
        return workstationId == null || workstationId.isEmpty() ? DEFAULT_ID : workstationId;
    }

    /** Refuses a workstation id longer than 16 characters. A missing id passes. */
    public static void validateWorkstationId(ExternalTerminal terminal) throws ValidationException {
        if (terminal.workstationId() != null && terminal.workstationId().length() > MAX_LENGTH) {
            throw new ValidationException(MAPIError.WORKSTATION_ID_INVALID);
        }
    }
}
