/*
 * Carries an OPI exchange over one outbound channel-0 socket. Connecting and listening are passed
 * straight to that socket. Each message written first registers its request and starts its timer
 * through the base class. A timeout or a failed write ends the exchange by closing the socket.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.opi.core.OpiSocket;
import eu.elnerex.mapi.opi.nl.util.OpiLengthCoder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * A connection over channel 0 alone, for a flow that must not take the channel-1 port of the flow
 * already running, such as an abort on a new connection.
 */
class SingleSocketTerminal extends OpiConnectionManager {

    private final OpiSocket channel0Socket;

    SingleSocketTerminal(ErrorDelegate errorDelegate, ExternalTerminal terminal, ExecutorService executorService) {
        channel0Socket = new OutboundOpiSocket(errorDelegate, terminal, executorService, new OpiLengthCoder(), this);
    }

    @Override
    public void connect() throws IOException {
        channel0Socket.connect();
    }

    @Override
    public boolean isConnected() {
        return channel0Socket.isConnected();
    }

    @Override
    public void startListeningForMessages() {
        channel0Socket.startListeningForMessages();
    }

    @Override
    public void close() {
        super.close();
        // The base class cleanup runs first, and then the channel-0 socket is closed.
        doClose(channel0Socket);
    }

    @Override
    protected void timeOut() {
        super.timeOut();
        // Once the base class has handled the timeout, the connection is closed, which ends the
        // flow on this channel.
        close();
    }

    @Override
    protected void onWrite(byte[] message, long timeout) {
        try {
            // Registering comes before the write, so the request's timer is already running when
            // its bytes are sent.
            registerAndStartTimer(new String(message), timeout);
            channel0Socket.write(message);
        } catch (IOException e) {
            // A failed write tells every registered delegate that the connection is lost, and then
            // closes the socket.
            broadcastToDelegates(MAPIError.TERMINAL_CONNECTION_LOST);
            close();
        } catch (IllegalStateException illegalStateException) {
            // An IllegalStateException from registering or writing is only logged, tagged with the
            // request type found in the message, or null if none is found. The connection stays
            // open.
            ElkLogger.instance().logException(illegalStateException, opiMessageAnalyzer.extractRequestType(new String(message)).orElse(null));
        }
    }
}
