/*
 * STAND-IN PAYMENT TERMINAL. This is a test double that plays an OPI payment terminal on
 * 127.0.0.1 for the library's tests and the README example. It is not a terminal and talks to no
 * card or bank: it approves what it is asked, computing its answers from the requests it gets.
 * It is written from what the library sends and expects.
 */
package eu.elnerex.mapi.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listens on 127.0.0.1 on the terminal's port. Every connection is read on its own thread and
 * every request is answered on a thread of its own, so an abort is heard while a payment waits for
 * the card. Each message is the XML text behind its 4-byte big-endian length.
 * <p>
 * Start: {@code java -cp stubs/target/classes eu.elnerex.mapi.stubs.StandInTerminal nl|de <port> <compatibilityPort> [cardWaitMillis]}
 */
public final class StandInTerminal implements Closeable {

    static final String LOOPBACK = "127.0.0.1";

    private final int port;
    private final OpiTerminal dialect;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    /**
     * @param dialect           "nl" or "de"
     * @param port              where the terminal listens (channel 0)
     * @param compatibilityPort where the POS listens for device requests (channel 1)
     * @param cardWaitMillis    how long a payment waits for the card before it is approved
     */
    public StandInTerminal(String dialect, int port, int compatibilityPort, long cardWaitMillis) {
        this.port = port;
        this.dialect = new OpiTerminal(dialect.equals("de"), compatibilityPort, cardWaitMillis);
    }

    public StandInTerminal start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(LOOPBACK));
        Thread acceptor = new Thread(this::accept, "Stand-in terminal on " + port);
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int port() {
        return port;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket connection : connections) {
            connection.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection.socket);
                Thread reader = new Thread(() -> read(connection), "Stand-in connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Connection connection) {
        try {
            while (true) {
                Xml request = Xml.parse(connection.receive());
                if (request.name().equals("DeviceResponse")) {
                    connection.deviceResponses.add(request);
                    continue;
                }
                Thread handler = new Thread(() -> dialect.handle(request, connection), "Stand-in request");
                handler.setDaemon(true);
                handler.start();
            }
        } catch (IOException e) {
            connections.remove(connection.socket);
            dialect.connectionClosed(connection);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !List.of("nl", "de").contains(args[0])) {
            System.err.println("usage: StandInTerminal nl|de <port> <compatibilityPort> [cardWaitMillis]");
            System.exit(2);
        }
        long cardWait = args.length > 3 ? Long.parseLong(args[3]) : 2000;
        new StandInTerminal(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), cardWait).start();
        System.out.println("Stand-in terminal (" + args[0] + ") listening on " + LOOPBACK + ":" + args[1]);
        Thread.currentThread().join();
    }

    /** One framed TCP connection. */
    static final class Connection implements Closeable {
        final Socket socket;
        /** Device responses that come back on this connection, for the request waiting for them. */
        final BlockingQueue<Xml> deviceResponses = new LinkedBlockingQueue<>();
        private final DataInputStream in;
        private final DataOutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        static Connection open(int port) throws IOException {
            return new Connection(new Socket(LOOPBACK, port));
        }

        Xml nextDeviceResponse() {
            try {
                return deviceResponses.poll(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }

        String receive() throws IOException {
            byte[] message = new byte[in.readInt()];
            in.readFully(message);
            return new String(message, StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        synchronized void send(Object message) {
            byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
            try {
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                System.err.println("Stand-in terminal: could not send, " + e);
            }
        }
    }
}
