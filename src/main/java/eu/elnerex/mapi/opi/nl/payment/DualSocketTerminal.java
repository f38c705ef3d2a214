/*
 * Talks to a terminal over two sockets: an outbound one, and an inbound server socket on the
 * terminal's compatibility port. When the terminal supplies a communication delegate, this is
 * cloud mode, and sockets are skipped while writes go through that delegate. onWrite starts a
 * timeout for each message before sending it. Card service messages use the outbound socket and
 * all others use the inbound one. A failed write reports a lost connection and closes, and a
 * timeout closes as well.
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

class DualSocketTerminal extends OpiConnectionManager {

    private final OpiSocket channel0Socket;

    private final OpiSocket channel1ServerSocket;
    private final boolean isCloudConnect;

    /**
     * Takes ready-made sockets; this form never enters cloud mode.
     */
    DualSocketTerminal(
            OpiSocket channel0Socket,
            OpiSocket channel1ServerSocket) {
        this.channel0Socket = channel0Socket;
        this.channel1ServerSocket = channel1ServerSocket;
        this.isCloudConnect = false;
    }

    public DualSocketTerminal(
            ErrorDelegate errorDelegate,
            ExternalTerminal terminal,
            ExecutorService executorService){
        // Both sockets are created even in cloud mode, where connect, listening and close leave
        // them untouched.
        channel0Socket = new OutboundOpiSocket(errorDelegate, terminal, executorService, new OpiLengthCoder(), this);
        channel1ServerSocket = new InboundOpiSocket(errorDelegate, terminal.compatibilityPort(), executorService, new OpiLengthCoder(), this);
        if(terminal.communicationDelegate() != null){
            this.isCloudConnect = true;
            this.opiCommunicationDelegate = terminal.communicationDelegate();
        }
        else{
            this.isCloudConnect = false;
        }
    }

    @Override
    public void connect() throws IOException {
        if(!isCloudConnect) {
            channel0Socket.connect();
            channel1ServerSocket.connect();
        }
    }

    @Override
    public boolean isConnected() {
        // In cloud mode the delegate is treated as always connected.
        if(!isCloudConnect)
            return channel0Socket.isConnected() && channel1ServerSocket.isConnected();
        return true;
    }

    @Override
    public void startListeningForMessages() {
        if(!isCloudConnect) {
            channel0Socket.startListeningForMessages();
            channel1ServerSocket.startListeningForMessages();
        }
    }

    @Override
    public void close() {
        super.close();
        if(!isCloudConnect)
            doClose(channel0Socket, channel1ServerSocket);
    }

    @Override
    protected void timeOut() {
        super.timeOut();
        close();
    }

    @Override
    protected void onWrite(byte[] message, long timeout) {
        try {
            // The timer is registered before the write, so the timeout is already running even if
            // the write itself fails.
            registerAndStartTimer(new String(message), timeout);
            if(!isCloudConnect) {
                if(opiMessageAnalyzer.isCardServiceMessage(new String(message)))
                    channel0Socket.write(message);
                else
                    channel1ServerSocket.write(message);
            }
            else {
                opiCommunicationDelegate.write(message);
            }

        } catch (IOException e) {
            // Only an IOException leads to a lost-connection broadcast and close. An
            // IllegalStateException is logged with the request type, if one can be extracted, and
            // the connection stays open.
            broadcastToDelegates(MAPIError.TERMINAL_CONNECTION_LOST);
            close();
        }
        catch (IllegalStateException illegalStateException) {
            ElkLogger.instance().logException(illegalStateException, opiMessageAnalyzer.extractRequestType(new String(message)).orElse(null));
        }
    }
}
