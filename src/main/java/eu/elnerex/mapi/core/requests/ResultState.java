package eu.elnerex.mapi.core.requests;

/**
 * The outcome of a request. toString is the OPI wire text, e.g. "Success".
 */
public enum ResultState {
    SUCCESS("Success"),
    FAILURE("Failure"),
    ABORTED("Aborted"),
    UNKNOWN("Unknown");

    private final String value;

    ResultState(String value) {
        this.value = value;
    }

    /**
     * Matches the wire text ignoring case. Null or unknown text, including OPI results such as
     * "TimedOut" or "Busy" that have no constant here, gives UNKNOWN.
     */
    public static ResultState from(String value) {
        for (ResultState state : values()) {
            if (state.value.equalsIgnoreCase(value)) {
                return state;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
