package eu.elnerex.mapi.core.terminal;

/**
 * How the library reaches a terminal: over the local network, or through a cloud connection that
 * the integrator hands in as an OpiCommunicationDelegate.
 */
public enum TerminalAccessedBy {
    LOCAL,
    CLOUD
}
