/*
 * Carries OPI messages between one terminal and the registered listeners over TCP, each message
 * UTF-8 encoded and framed by the coder. connect opens the main socket and starts a daemon reader
 * thread on it; a request with ElmeTunnelCallback="false" also opens a server on the compatibility
 * port, whose accepted connections each get their own reader. Every message read on any connection
 * goes to every listener, and sendToTerminal picks the main socket or the last device-request
 * connection to write to. disconnect, t2Timeout and a lost main connection clear all three socket
 * fields and close them; failures reach listeners as MAPIError values.
 */
package eu.elnerex.mapi.opi.core.terminal.client;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.nl.util.Coder;
import eu.elnerex.mapi.opi.nl.util.OpiLengthCoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The TCP client of one OPI DE terminal. Requests go out on the connection to the terminal's
 * port, where the answers come back. A request that does not ask for device requests on the same
 * connection (ElmeTunnelCallback "false") makes the client listen on the terminal's compatibility
 * port, where the terminal then connects for each device request; the device response goes back
 * on that connection.
 */
public class TerminalClient implements OpiService {

    private final ExternalTerminal terminal;
    private final SocketFactory socketFactory;
    /**
     * One instance frames outgoing messages for every sender and splits the input stream of every
     * reader thread into messages.
     */
    private final Coder coder = new OpiLengthCoder();
    /**
     * Copy-on-write lets a flow add or remove itself while a reader thread is iterating in
     * forEach.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The socket fields are read by reader and acceptor threads without a lock, hence volatile;
     * deviceRequestConnection is the compatibility-port connection that last brought a
     * DeviceRequest, or null when that request came on the main socket.
     */
    private volatile Socket socket;
    private volatile ServerSocket deviceRequestServer;
    private volatile Socket deviceRequestConnection;

    public TerminalClient(ExternalTerminal terminal, SocketFactory socketFactory) {
        this.terminal = terminal;
        this.socketFactory = socketFactory;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void connect() {
        // Connecting while the main socket is open does nothing; a null or closed socket leads to
        // a new connection.
        if (socket != null && !socket.isClosed()) {
            return;
        }
        try {
            Socket connected = socketFactory.createSocket(terminal.ipAddress(), terminal.port());
            // The field is set before the reader starts, so the reader's socket == connection
            // check matches this connection.
            socket = connected;
            read(connected, true, "OPI DE terminal reader");
        } catch (IOException e) {
            MPALogging.log("Failed to connect to the terminal: " + e, e);
            // After a failed connect the socket stays null, so a later send throws "Not connected"
            // and is reported as TERMINAL_CONNECTION_LOST.
            notifyError(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL);
        }
    }

    @Override
    public void sendToTerminal(String message) {
        try {
            Socket target = socket;
            // The server is opened before the request goes out, so it is listening before the
            // terminal can connect back; the request itself still goes on the main socket.
            if (message.contains("ElmeTunnelCallback=\"false\"")) {
                listenForDeviceRequests();
            } else if (message.contains("<DeviceResponse") && deviceRequestConnection != null) {
                target = deviceRequestConnection;
            }
            if (target == null) {
                throw new IOException("Not connected");
            }
            OutputStream out = target.getOutputStream();
            // Locking on the target socket keeps frames from different threads from interleaving
            // on one connection.
            synchronized (target) {
                out.write(coder.encodeMessage(message.getBytes(StandardCharsets.UTF_8)));
                out.flush();
            }
        } catch (IOException e) {
            MPALogging.log("Failed to send to the terminal: " + e, e);
            notifyError(MAPIError.TERMINAL_CONNECTION_LOST);
        }
    }

    @Override
    public void t2Timeout() {
        // Disconnecting first means listeners hear RESPONSE_TIMEOUT with every socket already
        // closed.
        disconnect();
        notifyError(MAPIError.RESPONSE_TIMEOUT);
    }

    @Override
    public synchronized void disconnect() {
        // The fields are cleared before closing, so the main reader that fails on its closed
        // socket finds socket != connection and raises no second error, and the accept loop ends
        // on its closed server.
        Closeable[] open = {socket, deviceRequestServer, deviceRequestConnection};
        socket = null;
        deviceRequestServer = null;
        deviceRequestConnection = null;
        for (Closeable closeable : open) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                MPALogging.log("Failed to close " + closeable, e);
            }
        }
    }

    private synchronized void listenForDeviceRequests() throws IOException {
        // At most one server is open per client until disconnect clears the field.
        if (deviceRequestServer != null) {
            return;
        }
        ServerSocket server = socketFactory.createServerSocket(terminal.compatibilityPort());
        deviceRequestServer = server;
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    // Connections from the terminal are read with terminalConnection false, so
                    // losing one is never reported.
                    read(server.accept(), false, "OPI DE device request reader");
                } catch (IOException e) {
                    // accept throws once disconnect has closed the server, ending this thread.
                    return;
                }
            }
        }, "OPI DE device request listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Hands each message read to the listeners; a broken terminal connection is reported once. */
    private void read(Socket connection, boolean terminalConnection, String name) {
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // decodeMessage blocks until a whole message has arrived; any IOException,
                    // such as from a closed socket, ends the loop.
                    String message = new String(coder.decodeMessage(connection.getInputStream()), StandardCharsets.UTF_8);
                    if (message.contains("<DeviceRequest")) {
                        // The device response goes back where its request came from.
                        deviceRequestConnection = terminalConnection ? null : connection;
                    }
                    listeners.forEach(listener -> listener.messageReceived(message));
                }
            } catch (IOException e) {
                // Only the current main connection reports a loss; a main socket already replaced
                // or cleared by disconnect ends silently.
                if (terminalConnection && socket == connection) {
                    MPALogging.log("Connection to the terminal lost: " + e);
                    disconnect();
                    notifyError(MAPIError.TERMINAL_CONNECTION_LOST);
                }
            }
        }, name);
        reader.setDaemon(true);
        reader.start();
    }

    private void notifyError(MAPIError error) {
        // Runs on the caller's thread or on a reader thread, whichever hit the error.
        listeners.forEach(listener -> listener.errorOccurred(error));
    }
}
