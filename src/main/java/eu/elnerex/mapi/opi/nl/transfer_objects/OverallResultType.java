package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

/**
 * The OverallResult of an OPI response.
 */
public enum OverallResultType {
    SUCCESS("Success"),
    FAILURE("Failure"),
    ABORTED("Aborted"),
    TIMED_OUT("TimedOut"),
    BUSY("Busy"),
    DEVICE_UNAVAILABLE("DeviceUnavailable"),
    LOGGED_OUT("LoggedOut"),
    FORMAT_ERROR("FormatError"),
    PARSING_ERROR("ParsingError"),
    VALIDATION_ERROR("ValidationError"),
    MISSING_MANDATORY_DATA("MissingMandatoryData"),
    PRINT_LAST_TICKET("PrintLastTicket"),
    PARTIAL_FAILURE("PartialFailure");

    private final String value;

    OverallResultType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Compares against the wire spelling exactly and case-sensitively. Null or unknown text gives
     * an empty Optional.
     */
    public static Optional<OverallResultType> findByValue(String value) {
        for (OverallResultType item : values()) {
            if (item.value().equals(value)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
