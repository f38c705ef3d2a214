/*
 * Opens a TCP socket to the terminal's address and port. A dedicated thread decodes framed
 * messages with the Coder and hands each one to the connection manager as a task on the executor.
 * Writes encode, write and flush under the object's lock. If a read fails while the channel is
 * open, it reports TERMINAL_CONNECTION_LOST. A message the manager rejects is reported as a
 * dispatch error and closes this channel. Both paths stop the manager's T2 timers.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiSocket;
import eu.elnerex.mapi.opi.nl.util.Coder;
import eu.elnerex.mapi.opi.nl.xml.XmlDeserializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * Channel 0: the connection the POS opens to the terminal's port. Each message read is handed to
 * the connection manager on the executor, in the order it arrived.
 */
class OutboundOpiSocket implements OpiSocket {

    /**
     * After ten seconds without a connection, `socket.connect` throws and `connect()` passes the
     * IOException to its caller.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    private final ErrorDelegate errorDelegate;
    private final ExternalTerminal terminal;
    private final ExecutorService executorService;
    private final Coder coder;
    private final OpiConnectionManager opiConnectionManager;

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Volatile, so the reader thread sees a close made on another thread.
     */
    private volatile boolean closed;

    OutboundOpiSocket(ErrorDelegate errorDelegate, ExternalTerminal terminal, ExecutorService executorService,
                      Coder coder, OpiConnectionManager opiConnectionManager) {
        this.errorDelegate = errorDelegate;
        this.terminal = terminal;
        this.executorService = executorService;
        this.coder = coder;
        this.opiConnectionManager = opiConnectionManager;
    }

    /** Does nothing when already connected, so a connection can be retried once its other channel is free. */
    @Override
    public void connect() throws IOException {
        if (isConnected()) {
            return;
        }
        // Each call makes a fresh socket and replaces both stream fields, so `write` and the
        // reader use the new connection.
        socket = new Socket();
        socket.connect(new InetSocketAddress(terminal.ipAddress(), terminal.port()), CONNECT_TIMEOUT_MILLIS);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        // Reset so that a reader started after a reconnect keeps looping.
        closed = false;
    }

    @Override
    public boolean isConnected() {
        // A socket that has connected once stays `isConnected()` after closing, so `isClosed` must
        // also be checked.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void startListeningForMessages() {
        new Thread(() -> {
            // A blocked read does not see the flag; closing the socket makes the read throw, and
            // the catch then finds `closed` set and ends the loop without reporting.
            while (!closed) {
                try {
                    byte[] message = coder.decodeMessage(inputStream);
                    // Decoding stays on this thread, and listener work goes to the executor so it
                    // cannot stall reading.
                    executorService.execute(() -> dispatch(message));
                } catch (IOException e) {
                    if (!closed) {
                        MPALogging.log("Channel 0 connection to the terminal lost", e);
                        handleError(MAPIError.TERMINAL_CONNECTION_LOST);
                    }
                    // The timers are cancelled whether or not the loss was reported, and the
                    // reader thread then ends.
                    opiConnectionManager.cancelAllTimers();
                    return;
                }
            }
        }, "Channel 0 message reader").start();
    }

    @Override
    public synchronized void write(byte[] message) throws IOException {
        // Synchronized so frames from concurrent writers do not interleave.
        outputStream.write(coder.encodeMessage(message));
        outputStream.flush();
    }

    @Override
    public void close() {
        closed = true;
        // `doClose` skips a null socket and only logs a failed close.
        opiConnectionManager.doClose(socket);
    }

    private void dispatch(byte[] message) {
        try {
            opiConnectionManager.newTerminalMessageArrived(message);
        } catch (XmlDeserializationException e) {
            MPALogging.log("Received invalid XML message from terminal: " + e, e);
            handleError(MAPIError.RECEIVED_INVALID_XML_FROM_TERMINAL);
        } catch (Exception e) {
            MPALogging.log("Error when new terminal message arrived: " + e, e);
            handleError(MAPIError.SOCKET_CONNECTION_ISSUE);
        }
    }

    /** Reports the error in both forms, stops the timers and closes this channel. */
    private void handleError(MAPIError error) {
        // Both error forms reach the delegate on the main loop, not on the reader or executor
        // thread.
        AndroidMainLoopScheduler.instance().execute(() -> {
            errorDelegate.onError(error);
            errorDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        opiConnectionManager.cancelAllTimers();
        // Closing sets `closed`, so the reader loop stops instead of reporting the same failure
        // again.
        close();
    }
}
