/*
 * Serves the terminal's inbound channel. A dedicated thread accepts each terminal connection on a
 * server socket and hands it to the executor. There, one message is decoded, its request id is
 * mapped to that connection, and the message is passed to the connection manager. Replies given to
 * write go back over the connection that carried the matching request id, or over the most
 * recently accepted connection when none matches, and each mapping serves one reply. connect must
 * run before startListeningForMessages. An accept or read error stops listening, and unless the
 * server socket was closed it also reports the error and closes everything.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.opi.core.OpiSocket;
import eu.elnerex.mapi.opi.core.util.OpiMessageAnalyzer;
import eu.elnerex.mapi.opi.nl.util.Coder;
import eu.elnerex.mapi.opi.nl.util.IllegalXmlCharacterStripper;
import eu.elnerex.mapi.opi.nl.xml.XmlDeserializationException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class InboundOpiSocket implements OpiSocket {

    private final ExecutorService executorService;
    private final ErrorDelegate paymentDelegate;
    private final Coder coder;
    private final int port;
    private final OpiConnectionManager opiConnectionManager;

    /**
     * Tracks which connection is handling which request. Required for multiplexed conversations, where several
     * intermediate responses need to be delivered over several different connections that were opened by the terminal.
     */
    private final Map<String, ConnectionInformation> requestConnectionMap = new ConcurrentHashMap<>();

    /**
     * Every accepted socket is kept until its reply is written, so close() can close those still
     * waiting, whether or not a request was mapped to them. A replied one that is still the most
     * recent is closed when the next connection is accepted, or by close().
     */
    private final Set<ConnectionInformation> openedConnections = ConcurrentHashMap.newKeySet();

    private final OpiMessageAnalyzer opiMessageAnalyzer = new OpiMessageAnalyzer();

    /**
     * Fallback target for replies with no registered connection. The reader thread replaces it on
     * each accept while writers read it, hence volatile.
     */
    private volatile ConnectionInformation mostRecentConnection;
    /**
     * Set by close and cleared by connect, so writes after close are dropped with a log line
     * instead of throwing.
     */
    private volatile boolean closed;

    private ServerSocket channel1ServerSocket;

    private Thread channel1TerminalMessageReader;

    public InboundOpiSocket(
            ErrorDelegate paymentDelegate,
            int port,
            ExecutorService executorService,
            Coder coder,
            OpiConnectionManager opiConnectionManager
    ) {
        this.coder = coder;
        this.executorService = executorService;
        this.paymentDelegate = paymentDelegate;
        this.port = port;
        this.opiConnectionManager = opiConnectionManager;
    }

    @Override
    public void connect() throws IOException {
        channel1ServerSocket = new ServerSocket(port);
        // Reopening after close requires connect again, which binds a fresh server socket and lets
        // writes through once more.
        closed = false;
    }

    @Override
    public boolean isConnected() {
        return channel1ServerSocket != null && channel1ServerSocket.isBound() && !channel1ServerSocket.isClosed();
    }

    @Override
    public void startListeningForMessages() {
        // The latch is released just before the reader's first accept, so this returns once the
        // reader is about to wait for a connection; an interrupt while waiting is rethrown
        // unchecked.
        var listenerHasStarted = new CountDownLatch(1);
        channel1TerminalMessageReader = createTerminalMessageReader(listenerHasStarted);
        channel1TerminalMessageReader.start();
        try {
            listenerHasStarted.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write(byte[] message) throws IOException {
        if (closed) {
            MPALogging.log("Channel 1 socket is closed, discarding message to terminal");
            return;
        }

        var connectionInformation = resolveConnectionForResponse(message);
        if (connectionInformation != null && connectionInformation.outputStream != null) {
            connectionInformation.outputStream.write(coder.encodeMessage(message));
            connectionInformation.outputStream.flush();
            // The connection carried one request and this is its reply, so it is closed. The most
            // recent one stays open as the fallback until the next connection is accepted.
            if (openedConnections.remove(connectionInformation) && connectionInformation != mostRecentConnection) {
                opiConnectionManager.doClose(connectionInformation.socket);
            }
        } else {
            // Reached when no mapping exists and either no connection has been accepted yet or
            // close has cleared it. The failure is posted to the main loop twice, once as the raw
            // error and once wrapped in an Error object.
            MPALogging.log("Failed to send message to terminal using channel 1: no OutputStream available");
            AndroidMainLoopScheduler.instance().execute(() -> {
                paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
            });
        }
    }

    @Override
    public void close() {
        closed = true;

        if (channel1TerminalMessageReader != null) {
            // The interrupt stops the loop at its next check. Closing the server socket next makes
            // a pending accept throw SocketException, which ends the loop too.
            channel1TerminalMessageReader.interrupt();
        }

        opiConnectionManager.doClose(channel1ServerSocket);
        opiConnectionManager.doClose(openedConnections.stream().map(it -> it.socket).toArray(Closeable[]::new));
        // The most recent connection may already have left openedConnections after its reply, so
        // it is closed separately.
        if (mostRecentConnection != null) {
            opiConnectionManager.doClose(mostRecentConnection.socket);
        }
        openedConnections.clear();
        requestConnectionMap.clear();
        mostRecentConnection = null;
    }

    private Thread createTerminalMessageReader(CountDownLatch listenerHasStarted) {
        return new Thread(() -> {
            var continueListening = new AtomicBoolean(true);

            // continueListening is an AtomicBoolean because executor tasks clear it through
            // handleError from other threads.
            while (!Thread.currentThread().isInterrupted() && continueListening.get()) {
                try {
                    MPALogging.log("Waiting for channel 1 terminal connection");
                    listenerHasStarted.countDown();
                    var deviceRequestSocket = channel1ServerSocket.accept();
                    MPALogging.log("Channel 1: terminal connected");

                    var connection = new ConnectionInformation(deviceRequestSocket);
                    openedConnections.add(connection);
                    var previousConnection = mostRecentConnection;
                    mostRecentConnection = connection;
                    // A previous connection that already has its reply was kept only as the
                    // fallback.
                    if (previousConnection != null && !openedConnections.contains(previousConnection)) {
                        opiConnectionManager.doClose(previousConnection.socket);
                    }

                    // Each accepted connection is read once, on the executor. The request id is
                    // mapped before the manager sees the message, so a reply written while that
                    // message is handled already finds its connection.
                    executorService.execute(() -> {
                        try {
                            var message = coder.decodeMessage(connection.inputStream);
                            registerConnectionForRequest(message, connection);
                            opiConnectionManager.newTerminalMessageArrived(message);
                        } catch (XmlDeserializationException e) {
                            MPALogging.log("Received invalid XML message from terminal (illegal characters): " + e, e);
                            // A failure on any single connection stops the whole listener, not
                            // just this connection.
                            handleError(MAPIError.RECEIVED_INVALID_XML_FROM_TERMINAL, continueListening);
                        } catch (Exception e) {
                            MPALogging.log("Error when new terminal message arrived: " + e, e);
                            handleError(MAPIError.SOCKET_CONNECTION_ISSUE, continueListening);
                        }
                    });

                } catch (SocketException e) {
                    // Treated as the server socket having been closed: timers are cancelled and
                    // listening ends without an error being reported to the delegate.
                    MPALogging.log("Channel 1 server socket closed");
                    opiConnectionManager.cancelAllTimers();
                    continueListening.set(false);
                } catch (Exception e) {
                    MPALogging.log("Failed to handle a message received from the terminal on Channel 1:", e);
                    handleError(MAPIError.TERMINAL_CONNECTION_LOST, continueListening);
                }
            }
        }, "Channel 1 message reader");
    }

    /**
     * Posts the error on the main loop twice, as the MAPIError and wrapped in an Error, then
     * cancels timers, closes every socket and stops the loop. Because close also closes the server
     * socket, a reader blocked in accept exits as well.
     */
    private void handleError(MAPIError error, AtomicBoolean continueListening) {
        AndroidMainLoopScheduler.instance().execute(() -> {
            paymentDelegate.onError(error);
            paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });

        opiConnectionManager.cancelAllTimers();
        close();
        continueListening.set(false);
    }

    private void registerConnectionForRequest(byte[] message, ConnectionInformation connection) {
        // Unit separators are stripped only for this incoming lookup; outgoing replies are parsed
        // as they are.
        var messageText = IllegalXmlCharacterStripper.stripUnitSeparators(new String(message, StandardCharsets.UTF_8));

        Optional<String> requestId;
        try {
            requestId = extractRequestId(messageText);
        } catch (XmlDeserializationException e) {
            MPALogging.log("Failed to extract requestId from incoming channel 1 message, connection not registered: " + e, e);
            return;
        }

        // A message without a request id leaves the connection unmapped, so its reply goes to the
        // most recent connection. A repeated id replaces the earlier mapping: two requests with id
        // A arriving on c1 and then c2 leave A mapped to c2.
        requestId.ifPresent(id -> requestConnectionMap.put(id, connection));
    }

    private ConnectionInformation resolveConnectionForResponse(byte[] message) {
        Optional<String> requestId;
        try {
            requestId = extractRequestId(new String(message, StandardCharsets.UTF_8));
        } catch (XmlDeserializationException e) {
            MPALogging.log("Failed to extract requestId from outgoing channel 1 message: " + e, e);
            requestId = Optional.empty();
        }

        if (requestId.isPresent()) {
            // Removing the entry means each mapping serves one reply. If several responses share
            // request id A, the first goes to A's connection and later ones fall back to
            // mostRecentConnection, unless the terminal sends A again on a new connection, which
            // registers it afresh.
            var connectionInformation = requestConnectionMap.remove(requestId.get());
            if (connectionInformation != null) {
                return connectionInformation;
            }
        }

        MPALogging.log("No channel 1 connection registered for RequestID " + requestId.orElse("<none>") + ", falling back to most recent connection");
        // May be null before any connection is accepted or after close, which sends write into its
        // error branch.
        return mostRecentConnection;
    }

    private Optional<String> extractRequestId(String message) {
        // The single analyzer is shared by executor tasks registering requests and by writers
        // resolving replies, so calls to it are serialized.
        synchronized (opiMessageAnalyzer) {
            return opiMessageAnalyzer.extractRequestId(message);
        }
    }

    /**
     * Holds one accepted socket and its streams, fetched once at accept time. No equals or
     * hashCode is defined, so set and map membership is by identity.
     */
    static class ConnectionInformation {
        private final Socket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        ConnectionInformation(Socket socket) throws IOException {
            this.socket = socket;
            this.outputStream = socket.getOutputStream();
            this.inputStream = socket.getInputStream();
        }
    }
}
