package eu.elnerex.mapi.opi.core;

import java.io.Closeable;
import java.io.IOException;

/**
 * One OPI channel to a terminal. Messages written are framed by the socket; messages read are
 * handed to its connection manager.
 */
public interface OpiSocket extends Closeable {

    void connect() throws IOException;

    boolean isConnected();

    void startListeningForMessages();

    void write(byte[] message) throws IOException;

    @Override
    void close();
}
