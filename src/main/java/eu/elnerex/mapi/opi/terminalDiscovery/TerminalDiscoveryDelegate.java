package eu.elnerex.mapi.opi.terminalDiscovery;

/**
 * A discovery delegate that is also told, without details, that discovery could not run.
 */
public interface TerminalDiscoveryDelegate extends eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate {

    void onError();
}
