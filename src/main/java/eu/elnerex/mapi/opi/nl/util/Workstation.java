package eu.elnerex.mapi.opi.nl.util;

/**
 * The workstation id a state machine uses until its builder sets one.
 */
public final class Workstation {

    private Workstation() {
    }

    public static String id() {
        return eu.elnerex.mapi.core.Workstation.id(null);
    }
}
