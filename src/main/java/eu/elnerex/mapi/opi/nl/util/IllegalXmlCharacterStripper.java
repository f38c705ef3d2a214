/*
 * Removes every ASCII unit separator character (0x1F) from a message and returns the rest
 * unchanged.
 */
package eu.elnerex.mapi.opi.nl.util;

public final class IllegalXmlCharacterStripper {

    private static final String UNIT_SEPARATOR_REGEX = "\\x1F";

    public static String stripUnitSeparators(final String message) {
        return message.replaceAll(UNIT_SEPARATOR_REGEX, "");
    }

}
