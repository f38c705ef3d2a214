package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.MAPIError;

/**
 * A connection to an OPI DE terminal that state machines share. Every message the terminal sends
 * and every error of the connection reach each listener; a listener picks what is meant for it.
 * None of the methods throws: failures reach the listeners as errors.
 */
public interface OpiService {

    interface Listener {
        void messageReceived(String message);

        void errorOccurred(MAPIError error);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** Connects unless already connected; a failure reaches the listeners as FAILED_TO_CONNECT_TO_TERMINAL. */
    void connect();

    void sendToTerminal(String message);

    /** The terminal did not answer in time: the connection is dropped and the listeners hear RESPONSE_TIMEOUT. */
    void t2Timeout();

    void disconnect();
}
