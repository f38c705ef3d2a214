package eu.elnerex.mapi.core.payment;

/**
 * Height or width of a text line.
 */
public enum TextlineFormatting {
    SINGLE,
    DOUBLE;

    /** "Double" in any case gives DOUBLE; anything else, null included, gives SINGLE. */
    public static TextlineFormatting findByValue(String value) {
        return value != null && value.trim().equalsIgnoreCase("double") ? DOUBLE : SINGLE;
    }
}
