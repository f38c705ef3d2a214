package eu.elnerex.mapi.opi.core.terminal.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the sockets a terminal client uses; a caller may hand in another to change how.
 */
public class SocketFactory {

    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    /** A socket connected to the terminal. */
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
        return socket;
    }

    /** A server socket on which the terminal connects to send its device requests. */
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }
}
